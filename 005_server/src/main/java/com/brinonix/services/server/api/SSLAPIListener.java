package com.brinonix.services.server.api;

import com.brinonix.services.server.dispatch.Dispatcher;
import com.brinonix.services.server.dispatch.handler.DispatchHandler;
import com.brinonix.services.server.dispatch.handler.SecureBufferedConnection;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Accepts API clients over SSL, like APIListener. Port 0 (no -s) listens nowhere.
 */
public class SSLAPIListener implements DispatchHandler
{
    private static final Logger log = Logger.getLogger(SSLAPIListener.class.getName());

    private final ServerSocketChannel ssc;

    public SSLAPIListener(Dispatcher disp, String host, int port, int backlog) throws IOException
    {
        if (port == 0)
        {
            ssc = null;
            return;
        }
        if (port < 1 || port > 0xFFFF)
            throw new IllegalArgumentException("Invalid port: " + port);
        InetAddress iaddr = (host == null) ? null : InetAddress.getByName(host);
        ssc = ServerSocketChannel.open();
        ssc.configureBlocking(false);
        ssc.socket().bind(new InetSocketAddress(iaddr, port), backlog);
        disp.addChannel(ssc, SelectionKey.OP_ACCEPT, this);
    }

    public void signal(Dispatcher disp)
    {
        try
        {
            SocketChannel sc = ssc.accept();
            if (sc != null)
            {
                sc.configureBlocking(false);
                new APIServerConnection(new SecureBufferedConnection(disp, sc));
            }
        }
        catch (Exception e)
        {
            log.log(Level.SEVERE, "Error initializing new SSL connection", e);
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
