package com.brinonix.services.common.api;

import java.io.IOException;

import com.brinonix.services.common.io.IBufferedConnection;

/**
 * The API over a buffered connection.
 */
public abstract class APIConnection {

	protected final IBufferedConnection buffer;

	private AbstractProtocolImpl proto = null;

	protected APIConnection(IBufferedConnection buffer) throws IOException {
		this.buffer = buffer;
	}

	/**
	 * Installs the wire format; there is one, so this needs no data yet.
	 */
	public void guessProtocol() throws IOException, ProtocolException {
		if (proto == null) {
			proto = new PlainProtocolImpl(buffer);
		}
	}

	public AbstractProtocolImpl getProtocolImpl() {
		return proto;
	}

	public void writeEntry(String key, Object value) throws IOException {
		proto.writeEntry(key, value);
	}
}
