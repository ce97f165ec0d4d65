package com.brinonix.services.server.dispatch.handler;

import com.brinonix.services.common.io.IBufferedConnection;
import com.brinonix.services.common.io.IBufferedConnectionCallback;
import com.brinonix.services.server.dispatch.Dispatcher;
import com.brinonix.services.server.dispatch.ThreadPool;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.logging.Logger;

public class BufferedConnection implements DispatchHandler, Runnable, IBufferedConnection {
    
    public static final IOException EOF = new IOException("BufferedConnection.fill: EOF");
    private static final Logger log = Logger.getLogger(BufferedConnection.class.getName());

    protected final Dispatcher disp;
    protected final SocketChannel sc;

    protected volatile IOException ex = null;

    protected ByteBuffer rbuf;
    protected ByteBuffer wbuf;
    
    private IBufferedConnectionCallback callback = null; 

    /**
     * fill > 0 means we've stopped reading in favor of the callback, and we're waiting for that many bytes.
     * fill == 0 means no fill() is in progress; newly read data is handed to the callback.
     * fill < 0 means we've stopped reading because we're trying to write the contents of the write buffer, and
     *   we're waiting for those contents to be written.
     */
    protected int fill = 0;

    /**
     * Creates a new BufferedConnection.
     * 
     * @param disp Dispatcher filling this connection.
     * @param sc SocketChannel for communicating with a remote client or server, must not be null.
     * @throws IOException on I/O error.
     */
    public BufferedConnection(Dispatcher disp, SocketChannel sc)
            throws IOException {
        this.disp = disp;
        this.sc = sc;

        // Make the socket nonblocking
        sc.configureBlocking(false);

        // Create byte buffers equal to the socket's read / send buffer size
        Socket sock = sc.socket();
        rbuf = ByteBuffer.allocate(sock.getReceiveBufferSize());
        wbuf = ByteBuffer.allocate(sock.getSendBufferSize());
        
        log.finest("Created a new BufferedConnection");
    }

    /**
     * Sets the callback for the buffered connection. The first callback submitted causes the connection
     * to be added to its Dispatcher, which commences dispatching the connection.
     * @param callback the new callback (cannot be null).
     * @throws IOException
     */
    public void setCallback(IBufferedConnectionCallback callback) throws IOException {
        if (callback == null) {
            throw new NullPointerException("callback");
        }

        boolean wasNull = this.callback == null;
        
        this.callback = callback;
        
        if (wasNull) {
            disp.addChannel(sc, SelectionKey.OP_READ, this);
        }

        log.finest("Attached to a " + callback.getClass().getName());      
    }
    
    public ByteBuffer getReadBuffer() {
        return rbuf;
    }
    
    public ByteBuffer getWriteBuffer() {
        return wbuf;
    }
    
    /**
     * DispatchHandler implementation.
     */
    public synchronized void signal(Dispatcher disp) throws IOException {

        if(ex != null)
            throw ex;  // rethrow an exception that occurred on another thread

        if(fill < 0) {
            // Finish writing contents of the write buffer.
            sc.write(wbuf);
            if(!wbuf.hasRemaining()) {
                // The write buffer has been emptied; go back into read mode.
                disp.updateOps(sc, 0);
                notify();  // wake callback blocked in flush()
            }
        } else {
            // Attempt to fill the read buffer.
            int got = sc.read(rbuf);
            if(got == 0) {
                // We selected the channel because something was going to happen
                // that should have filled the read bufer, but nothing ended 
                // up happaning.
                return;
            }
            if(got < 0) {
                // The stream might be properly terminted, or not, depending on
                // if we were expecting more data.
                if(fill > 0) {
                    ex = EOF;
                    notify();  // wake callback blocked in fill()
                    throw EOF;
                } else {
                    close();
                    return;
                }
            }
            if(fill == 0) {
                rbuf.flip();
                // We've got new data to process.  
                disp.updateOps(sc, 0);  // stop reading for now
                ex = null;
               
                ThreadPool.getDefault().run(this);
            } else {
                // We're in the middle of a fill().
                int have = rbuf.position();
                if(have >= fill || have == rbuf.capacity()) {
                    // The read buffer has been filled, or is full.
                    disp.updateOps(sc, 0);  // stop reading for now
                    notify();  // wake callback blocked in fill()
                }
            }
        }
    }

    /** 
     * Runnable implementation for doing the callback's work in the thread pool;
     * scheduled from signal().
     **/
    public final synchronized void run() {
        try {
            // Call the delegate code.
            callback.process();
        } catch(IOException ioe) {
            ex = ioe;
        } catch(ThreadDeath td) {
            ex = new IOException(td.toString());
            ex.initCause(td);
            throw td;
        } catch(Throwable e) {
            ex = new IOException(e.toString());
            ex.initCause(e);
        } finally {
            fill = 0;
            rbuf.compact();
            disp.updateOps(sc, SelectionKey.OP_READ);
        }
    }

    public int fill(int want) throws IOException {
        int have = rbuf.remaining();  // how much data is there now?
        if(have >= want || have == rbuf.capacity())
            return have;
        
        rbuf.compact();
        
        // Read up to capacity bytes from the channel
        int got = sc.read(rbuf);
        if(got < 0)
            throw EOF;
        
        // Callback blocks on wait until we have at least "want" bytes
        while((have = rbuf.position()) < want && rbuf.hasRemaining()) {
            fill = want;
            disp.updateOps(sc, SelectionKey.OP_READ);

            try {
                wait();
            } catch(InterruptedException ie) {
                Thread.interrupted();
            }
            if(ex != null)
                throw ex;
        }

        // Read buffer now contains have bytes.  The flip method will position
        // at 0.
        rbuf.flip();
        
       return have;
    }

    public void flush() throws IOException {
        if (wbuf.position() == 0) return;
        
        wbuf.flip();
        sc.write(wbuf);
        
        while(wbuf.hasRemaining()) {
            fill = -1;
            
            // Register write interest for the selector so that the connection becomes writeable
            disp.updateOps(sc, SelectionKey.OP_WRITE);
    
            try {
                wait();
            } catch(InterruptedException ie) {
                Thread.interrupted();
            }
        }

        wbuf.clear();
    }

    public void close() {
        try {
            sc.socket().shutdownOutput();
        } catch (IOException ignore) {};
        
        try {
            sc.socket().shutdownInput();
        } catch (IOException ignore) {};
        
        try {
            sc.socket().close();
        } catch (IOException ignore) {};
        
        try {
            sc.close();
        } catch (IOException ignore) {};
    }
    
    /**
     * Closes the connection when the dispatcher is closing.
     */
    public void dispatcherClosing() {
        close();
    }
}
