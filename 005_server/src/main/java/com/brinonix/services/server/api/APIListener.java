/*
 * Listens for API clients on a non-blocking TCP server socket registered with the dispatcher for
 * accept events. Each signal accepts at most one pending connection and wraps it in a
 * BufferedConnection and an APIServerConnection, which installs itself as the connection's
 * callback. dispatcherClosing closes the listening socket.
 */
package com.brinonix.services.server.api;

import com.brinonix.services.server.dispatch.Dispatcher;
import com.brinonix.services.server.dispatch.handler.BufferedConnection;
import com.brinonix.services.server.dispatch.handler.DispatchHandler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

public class APIListener implements DispatchHandler
{
    private static final Logger log = Logger.getLogger(APIListener.class.getName());

    public static final int DEFAULT_PORT = 3966;
    
    private final ServerSocketChannel ssc;

    public APIListener(Dispatcher disp, String host, int port, int backlog) throws IOException
    {
        // Port 0 is replaced by DEFAULT_PORT, so this constructor never binds an ephemeral port;
        // values outside 1..65535 are rejected.
        if (port == 0)
            port = DEFAULT_PORT;
        if (port < 1 || port > 0xFFFF)
            throw new IllegalArgumentException("Invalid port: " + port);
        // A null host gives a null address, which InetSocketAddress treats as the wildcard, so the
        // socket listens on all interfaces.
        InetAddress iaddr = (host == null) ? null : InetAddress.getByName(host);
        InetSocketAddress isa = new InetSocketAddress(iaddr, port);
        ssc = ServerSocketChannel.open();
        ssc.configureBlocking(false);
        ssc.socket().bind(isa, backlog);
        disp.addChannel(ssc, SelectionKey.OP_ACCEPT, this);
    }

    public void signal(Dispatcher disp)
    {
        try
        {
            // In non-blocking mode accept returns null when no connection is pending, and the
            // signal then does nothing.
            SocketChannel sc = ssc.accept();
            if (sc != null)
            {
                sc.configureBlocking(false);
                BufferedConnection conn = new BufferedConnection(disp, sc);
                new APIServerConnection(conn); // The connection will take care of itself
            }
        }
        catch (Exception e)
        {
            // Errors are logged and not rethrown, so a failed accept or connection setup does not
            // propagate to the dispatcher.
            log.log(Level.SEVERE, "Error initializing new connection", e);
        }
    }

    public void dispatcherClosing()
    {
        try
        {
            if (ssc != null)
                ssc.close();
        }
        catch (IOException ioe)
        {
            log.log(Level.SEVERE, "Exception during shutdown", ioe);
        }
    }
}
