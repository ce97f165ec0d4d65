package com.brinonix.services.server.dispatch.handler;

import com.brinonix.services.server.dispatch.Dispatcher;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EchoListener implements DispatchHandler {
    private static final Logger log = Logger.getLogger(EchoListener.class.getName());

    public static final int DEFAULT_PORT = 56789;

    private final ServerSocketChannel ssc;

    public EchoListener(Dispatcher disp, String host, int port, int backlog)
            throws IOException {

        if (port == 0) port = DEFAULT_PORT;
        
        // Check for valid port range
        if(!(port >= 1 && port <= 65535))
            throw new IllegalArgumentException("Invalid port: " + port);

        // Create socket address for the listen port
        InetAddress iaddr = (host == null) ? null : InetAddress.getByName(host);
            // A null address is the wildcard address.
        InetSocketAddress isa = new InetSocketAddress(iaddr, port);
        
        // Create a new server socket channel and
        // register interest in the ACCEPT event with the dispatcher
        ssc = ServerSocketChannel.open();
        ssc.configureBlocking(false);
        ssc.socket().bind(isa, backlog);
        disp.addChannel(ssc, SelectionKey.OP_ACCEPT, this);
    }
    
    public void signal(Dispatcher disp) {
        log.finest("EchoListener called");
        try {
            // The dispatcher has informed us that a client has connected; 
            // accept the connection
            SocketChannel sc = ssc.accept();
            if(sc != null) {
                // Configure the socket channel for nonblocking I/O
                log.finest("EchoListener accepted a connection");
                sc.configureBlocking(false);
                // Allocate and register a new EchoConnection for the connection
                new EchoConnection(disp, sc);
            }
        } catch(IOException ioe) {
            log.log(Level.SEVERE, "!!!", ioe);
        }
    }
    
    public void dispatcherClosing() {
        try {
            if (ssc != null) ssc.close();
        } catch (IOException ioe) {
            log.log(Level.SEVERE, "Exception during shutdown", ioe);
        }
    }
}
