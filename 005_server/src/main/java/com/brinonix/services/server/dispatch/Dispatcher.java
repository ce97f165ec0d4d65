package com.brinonix.services.server.dispatch;

import com.brinonix.services.server.dispatch.handler.BufferedConnection;
import com.brinonix.services.server.dispatch.handler.DispatchHandler;

import java.io.IOException;
import java.net.Socket;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Dispatcher
extends Thread
{
    static final Logger log = Logger.getLogger(Dispatcher.class.getName());
    
    /**
     * Tasks posted by other threads. The list is guarded by its own monitor, not the dispatcher's,
     * and only the dispatcher thread drains it, at the top of each loop pass.
     */
    private ArrayList<Runnable> todo = new ArrayList<Runnable>();

    /**
     * Opens the selector eagerly and rethrows the checked IOException unchecked, because this runs
     * while the static instance field is being initialized.
     */
    private Dispatcher()
    {
        super("ServicesLayer[Dispatcher]");
        setDaemon(true);
        try {
            this.selector = SelectorProvider.provider().openSelector();
        } catch (IOException ioe) {
            throw new RuntimeException("Selector initialization failed", ioe);
        }
    }

    public static final Dispatcher instance = new Dispatcher();

    final Selector selector;

    /**
     * On the dispatcher thread the channel is registered at once, and ClosedChannelException can
     * reach the caller. From any other thread the registration is queued and runs on the next loop
     * pass, and a failure there is only logged.
     */
    public synchronized void addChannel(
            final SelectableChannel  sc,
            final int                ops,
            final DispatchHandler handler)
      throws ClosedChannelException
    {
        if (Thread.currentThread() == this) {
            log.finest("Dispatcher: immediate: addChannel: "+handler.getClass().getName());
            sc.register(selector, ops, handler);
            return;
        }
        Runnable runnable = new Runnable() { 
            public void run() {
                try {
                    log.finest("Dispatcher: doing: addChannel: "+handler.getClass().getName());
                    sc.register(selector, ops, handler);
                } catch (Exception e) {
                    log.log(Level.SEVERE, "Unable to register with selector", e);
                }
            }
        };
        log.finest("Dispatcher: todo: addChannel: "+handler.getClass().getName());
        synchronized(this.todo) {
            this.todo.add(runnable);
        }
        // Makes a blocked select() return, even with no ready keys, so the queued task runs
        // without waiting for I/O.
        selector.wakeup();
    }

    public synchronized void updateOps(
            final SelectableChannel  sc,
            final int                ops)
    {
        // The key is looked up on the calling thread, before the code decides whether to apply the
        // change now or queue it.
        final SelectionKey sk = sc.keyFor(selector);
        if (Thread.currentThread() == this) {
            log.finest("Dispatcher: immediate: updateOps: "+ops);
            sk.interestOps(ops);
            return;
        }
        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    log.finest("Dispatcher: doing: updateOps: "+ops);
                    sk.interestOps(ops);
                } catch (Exception e) {
                    log.log(Level.SEVERE, "Unable to update interest ops", e);
                }
            }
        };
        log.finest("Dispatcher: todo: updateOps: "+ops);
        synchronized(this.todo) {
            this.todo.add(runnable);
        }
        selector.wakeup();
    }

    @Override
    public void run()
    {
        // Sanity check

        if (Thread.currentThread() != this) {
            throw new IllegalStateException("Do not call run() directly!");
        }

        for(;;) {

            // Do the needful by the registered tasks

            synchronized(this.todo) {
                int size = this.todo.size();
                if (size > 0) {
                    // Takes a snapshot and clears the list under the lock, then runs the tasks in
                    // the order they were posted.
                    Runnable[] list = this.todo.toArray(new Runnable[size]);
                    this.todo.clear();
                    for(int i=0; i<size; i++) {
                        list[i].run();
                    }
                }
            }

            // If the shutdown flag is up shut down everything

            if (closeRequested) {
                Set<SelectionKey> keys = selector.keys();
                if (keys != null && keys.size() > 0) {
                    for (SelectionKey key : keys) {
                        Object att = key.attachment();
                        if (att != null && att instanceof DispatchHandler) {
                            ((DispatchHandler)att).dispatcherClosing();
                        }
                    }
                }
                try {
                    selector.close();
                } catch (IOException ioe) {
                    log.log(Level.WARNING, "selector.close()", ioe);
                }
                return;
            }

            // Scan for new signals

            try {
                // Zero ready keys usually means a wakeup() from addChannel, updateOps or close.
                // Continuing runs the new tasks and rechecks the close flag.
                if (selector.select() == 0) {
                    Thread.yield();
                    continue;
                }
            } catch (IOException ioe) {
                log.log(Level.SEVERE, "selector.select()", ioe);
            }

            // Iterate over the signalled selection keys and process accordingly 

            Iterator<SelectionKey> iter = selector.selectedKeys().iterator();
            while (iter.hasNext()) {
                SelectionKey sk = iter.next();
                // The key must be removed from the selected set, or it would be handed to its
                // handler again on the next pass.
                iter.remove();
                try {
                    DispatchHandler dh = (DispatchHandler)sk.attachment();
                    log.finest("Dispatcher: "+dh.getClass().getName()+" ops:"+sk.readyOps());
                    dh.signal(this);
                } catch (Exception e) {
                    // EOF is a shared sentinel compared by identity, so a normal end of stream
                    // closes the channel without a warning. Any other exception is logged first.
                    if (e != BufferedConnection.EOF) {
                        log.log(Level.WARNING, "!!!", e);
                    }
                    this.shutdown(sk);
                }
            }
        }
    }

    /**
     * Shuts down output, then input, then closes the socket, ignoring each failure. It then closes
     * the channel and cancels the key so the selector drops it.
     */
    protected void shutdown(SelectionKey sk)
    {
        SelectableChannel sc = sk.channel();
        if (sc instanceof SocketChannel) {
            Socket s = ((SocketChannel)sc).socket();
            try { if (! s.isOutputShutdown()) s.shutdownOutput(); } catch (IOException ioe) { /* ignore */ }
            try { if (! s.isInputShutdown())   s.shutdownInput();  } catch (IOException ioe) { /* ignore */ }
            try { if (! s.isClosed())          s.close();          } catch (IOException ioe) { /* ignore */ }
        }
        try {
            if (sc.isOpen()) {
                sc.close();
            }
        } catch (IOException ioe) { /* ignore */ }
        sk.cancel();
    }

    private volatile boolean closeRequested = false;

    /**
     * Returns at once; the handlers are notified and the selector closed later, on the dispatcher
     * thread.
     */
    public void close() {
        closeRequested = true;
        selector.wakeup();
    }
}
