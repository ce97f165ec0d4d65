/*
 * Echoes every byte read from a nonblocking client socket straight back to it. The constructor
 * registers for reads, and each signal either finishes a pending echo or reads into the single
 * buffer and writes it back. A partial write sets writing and swaps interest to OP_WRITE until the
 * buffer drains, then reading resumes.
 */
package com.brinonix.services.server.dispatch.handler;

import com.brinonix.services.server.dispatch.Dispatcher;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EchoConnection implements DispatchHandler {
    private static final Logger log = Logger.getLogger(EchoConnection.class.getName());
    
    /**
     * True while buf is flipped and still holds unsent bytes; signal must drain it before reading
     * again.
     */
    private boolean writing = false;
    private ByteBuffer buf;
    private SocketChannel sc;
    
    public EchoConnection(Dispatcher disp, SocketChannel sc) throws IOException {
        this.sc = sc;
        buf = ByteBuffer.allocateDirect(sc.socket().getReceiveBufferSize());
        log.finest("EchoConnection: established");
        disp.addChannel(sc, SelectionKey.OP_READ, this);
    }
    
    public void signal(Dispatcher disp) throws IOException {
        log.finest("signalled");
        if(writing) {
            log.finest("  writing");
            sc.write(buf);
            if(buf.hasRemaining()) {
                log.finest("  (not done)");
                // Still not all written...
                return;
            } else {
                log.finest("  (done)");
            }
            // All written...
            writing = false;
            // Once drained, reset the buffer for reading and fall through to read within this same
            // signal.
            buf.clear();
            disp.updateOps(sc, SelectionKey.OP_READ);
        }
        
        int got = sc.read(buf);
        log.finest("reading: got=" + got);
        if(got == -1) {
            sc.close();
            return;
        }
        if(got > 0) {
            buf.flip();
            sc.write(buf);
            if(buf.hasRemaining()) {
                log.finest("  echo blocked");
                // Not fully written...
                writing = true;
                // Reading pauses until the selector reports the socket writable, so unsent bytes
                // are never overwritten.
                disp.updateOps(sc, SelectionKey.OP_WRITE);
            } else {
                log.finest("  echo completed");
                buf.clear();
            }
        }
    }

    public void dispatcherClosing() {
        try {
            if (sc != null) sc.close();
        } catch (IOException ioe) {
            log.log(Level.SEVERE, "Exception during shutdown", ioe);
        }
    }
}
