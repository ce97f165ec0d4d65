package com.brinonix.services.server.dispatch.handler;

import com.brinonix.services.common.ssl.BrinoNixSSLEngine;
import com.brinonix.services.common.ssl.BrinoNixSSLEngineFactory;
import com.brinonix.services.server.dispatch.Dispatcher;
import com.brinonix.services.server.dispatch.ThreadPool;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.logging.Logger;

public final class SecureBufferedConnection extends BufferedConnection {
	private static final Logger log = Logger.getLogger(SecureBufferedConnection.class.getName());
	private BrinoNixSSLEngine serverEngine;
	
    public SecureBufferedConnection(Dispatcher disp, SocketChannel sc)
            throws IOException {
    	super(disp,sc);
    	serverEngine = BrinoNixSSLEngineFactory.getInstance().buildServerSSLEngine(sc);
    	serverEngine.init();
    	//  adjust the buffers to accomodate ssl packet sizes and data sizes
        rbuf = ByteBuffer.allocate(serverEngine.getSession().getPacketBufferSize());
        wbuf = ByteBuffer.allocate(serverEngine.getSession().getApplicationBufferSize());
        log.finest("Created a new SecureBufferedConnection");
    }

    public final synchronized void signal(Dispatcher disp) throws IOException {

        if(ex != null)
            throw ex;  // rethrow an exception that occurred on another thread

        if(fill < 0) {
            // Finish writing contents of the write buffer.
            serverEngine.write(wbuf);
            if(!wbuf.hasRemaining()) {
                // The write buffer has been emptied; go back into read mode.
                disp.updateOps(sc, 0);
                notify();  // wake callback blocked in flush()
            }
        } else {
            // Attempt to fill the read buffer.
            int got = serverEngine.read(rbuf);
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
    
    public int fill(int want) throws IOException {
    	// ssl requires a larger buffer because of packet data & data unwrapping
        int have = rbuf.remaining();  // how much data is there now?
        if(have >= want || have == rbuf.capacity())
            return have;

        rbuf.compact();

        // Read up to capacity bytes from the channel
        int got = serverEngine.read(rbuf);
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

    public final void flush() throws IOException {
        if (wbuf.position() == 0) return;
        
        wbuf.flip();
        serverEngine.write(wbuf);
        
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

  
    /**
     * Closes the secure engine, then lets the base class close the socket channel.
     */
    public void close() {
    	try {
    		serverEngine.close();
    	} catch (IOException ignore) {};
    	super.close();
    }

}
