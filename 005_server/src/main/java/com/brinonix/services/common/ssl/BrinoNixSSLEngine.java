package com.brinonix.services.common.ssl;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLSession;

/**
 * An SSLEngine over a non-blocking SocketChannel: read unwraps what the socket has (and drives the
 * handshake), write wraps and sends.
 */
public final class BrinoNixSSLEngine {

	private final SSLEngine engine;
	private final SocketChannel sc;
	private ByteBuffer netIn;
	private ByteBuffer netOut;

	BrinoNixSSLEngine(SSLEngine engine, SocketChannel sc) {
		this.engine = engine;
		this.sc = sc;
	}

	public void init() throws IOException {
		SSLSession s = engine.getSession();
		netIn = ByteBuffer.allocate(s.getPacketBufferSize());
		netOut = ByteBuffer.allocate(s.getPacketBufferSize());
		engine.beginHandshake();
	}

	public SSLSession getSession() {
		return engine.getSession();
	}

	/**
	 * @return the application bytes put into appDst, -1 at the end of the stream
	 */
	public int read(ByteBuffer appDst) throws IOException {
		int got = sc.read(netIn);
		int start = appDst.position();
		netIn.flip();
		try {
			for (;;) {
				HandshakeStatus hs = engine.getHandshakeStatus();
				if (hs == HandshakeStatus.NEED_TASK) {
					runTasks();
				} else if (hs == HandshakeStatus.NEED_WRAP) {
					wrap(ByteBuffer.allocate(0));
				} else {
					SSLEngineResult r = engine.unwrap(netIn, appDst);
					if (r.getStatus() == Status.CLOSED) {
						return (appDst.position() > start) ? appDst.position() - start : -1;
					}
					if (r.getStatus() != Status.OK || (r.bytesConsumed() == 0 && r.bytesProduced() == 0
							&& engine.getHandshakeStatus() != HandshakeStatus.NEED_TASK
							&& engine.getHandshakeStatus() != HandshakeStatus.NEED_WRAP)) {
						break;
					}
				}
			}
		} finally {
			netIn.compact();
		}
		int n = appDst.position() - start;
		return (n == 0 && got < 0) ? -1 : n;
	}

	/**
	 * Wraps and sends all of appSrc.
	 * @return the bytes taken from appSrc
	 */
	public int write(ByteBuffer appSrc) throws IOException {
		int n = appSrc.remaining();
		do {
			wrap(appSrc);
		} while (appSrc.hasRemaining());
		return n;
	}

	private void wrap(ByteBuffer src) throws IOException {
		SSLEngineResult r = engine.wrap(src, netOut);
		if (r.getStatus() == Status.CLOSED && r.bytesProduced() == 0 && src.hasRemaining()) {
			throw new EOFException("SSL engine closed");
		}
		if (r.getHandshakeStatus() == HandshakeStatus.NEED_TASK) {
			runTasks();
		}
		netOut.flip();
		try {
			// The engine's data must leave in order, so wait here for a full socket buffer.
			while (netOut.hasRemaining()) {
				if (sc.write(netOut) == 0) {
					Thread.sleep(1);
				}
			}
		} catch (InterruptedException e) {
			throw new IOException(e);
		} finally {
			netOut.clear();
		}
	}

	private void runTasks() {
		Runnable task;
		while ((task = engine.getDelegatedTask()) != null) {
			task.run();
		}
	}

	public void close() throws IOException {
		engine.closeOutbound();
		if (sc.isOpen()) {
			while (!engine.isOutboundDone()) {
				wrap(ByteBuffer.allocate(0));
			}
		}
	}
}
