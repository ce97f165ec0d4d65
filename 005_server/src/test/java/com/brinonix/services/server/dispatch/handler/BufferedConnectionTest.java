/*
 * Checks that fill(10), called inside a BufferedConnection's callback after one byte has arrived,
 * waits while the other nine arrive over several reads, and ends with the EOF exception when the
 * peer closes instead. Each run opens a loopback server socket, wraps the connecting SocketChannel
 * in a BufferedConnection on the shared Dispatcher, and writes from the accepted peer socket. The
 * callback's single result goes through a one-slot queue.
 */
package com.brinonix.services.server.dispatch.handler;

import static org.junit.Assert.assertEquals;

import com.brinonix.services.common.io.IBufferedConnectionCallback;
import com.brinonix.services.server.dispatch.Dispatcher;
import com.brinonix.services.server.dispatch.ThreadPool;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class BufferedConnectionTest {

    /** fill(10) after the first byte must wake once the other 9 arrive in later reads. */
    @Test(timeout = 20000)
    public void fillWaitsAcrossSeveralReads() throws Exception {
        // "10" is fill's return value and "abcdefghij" is every byte left in the read buffer: 'a'
        // first, then the nine sent later.
        assertEquals("10:abcdefghij", fillTen(false));
    }

    /** A peer that closes while fill(10) waits must end the fill with EOF, not leave it waiting. */
    @Test(timeout = 20000)
    public void fillEndsWhenThePeerCloses() throws Exception {
        // The callback stores only the exception's message, so the expected value is EOF's
        // message.
        assertEquals(BufferedConnection.EOF.getMessage(), fillTen(true));
    }

    /** Sends one byte, then the other 9 (or closes), and returns what fill(10) gave the callback. */
    private static String fillTen(boolean close) throws Exception {
        // The default pool and the Dispatcher are shared across the JVM, so they are created or
        // started only if that has not happened yet, and a second test reuses them.
        if (ThreadPool.getDefault() == null) ThreadPool.setDefault(new ThreadPool(1, 4, 10000));
        if (!Dispatcher.instance.isAlive()) Dispatcher.instance.start();
        // Capacity one fits the single result; a second add from a repeated callback would throw
        // IllegalStateException.
        final BlockingQueue<String> got = new ArrayBlockingQueue<String>(1);
        // Port 0 picks any free port. accept returns the peer end of the client channel opened in
        // the same statement.
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                SocketChannel client = SocketChannel.open(new InetSocketAddress(InetAddress.getLoopbackAddress(), ss.getLocalPort()));
                Socket peer = ss.accept()) {
            final BufferedConnection conn = new BufferedConnection(Dispatcher.instance, client);
            conn.setCallback(new IBufferedConnectionCallback() {
                public void process() throws java.io.IOException {
                    try {
                        int have = conn.fill(10);
                        byte[] b = new byte[conn.getReadBuffer().remaining()];
                        conn.getReadBuffer().get(b);
                        got.add(have + ":" + new String(b, "US-ASCII"));
                    } catch (java.io.IOException e) {
                        got.add(e.getMessage());
                    }
                }
            });
            // The lone first byte plus the 300 ms pause should let fill start with one byte before
            // the rest or the close arrives.
            peer.getOutputStream().write('a');
            Thread.sleep(300);
            if (close)
                peer.close();
            else
                for (char c : "bcdefghij".toCharArray()) {
                    peer.getOutputStream().write(c);
                    // The 20 ms gaps spread the nine bytes over separate reads.
                    Thread.sleep(20);
                }
            // poll returns null after 10 s, so a fill that never ends fails the assertion rather
            // than hanging; the test timeout bounds the rest.
            return got.poll(10, TimeUnit.SECONDS);
        }
    }
}
