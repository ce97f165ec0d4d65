package com.brinonix.services.common.io;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A connection with a read buffer (in read mode) and a write buffer (in write mode).
 */
public interface IBufferedConnection {

	void setCallback(IBufferedConnectionCallback callback) throws IOException;

	ByteBuffer getReadBuffer();

	ByteBuffer getWriteBuffer();

	/**
	 * Waits until the read buffer holds want bytes, or is full.
	 * @return the bytes now in the read buffer
	 */
	int fill(int want) throws IOException;

	/** Writes out the write buffer and empties it. */
	void flush() throws IOException;

	void close();
}
