package com.brinonix.services.common.api;

import java.io.IOException;

import com.brinonix.services.common.ServiceException;

/**
 * A wire format of the API: reads requests, writes responses (a header, entries, a footer).
 */
public abstract class AbstractProtocolImpl {

	/**
	 * @param nonBlocking true to return null when the buffer holds no complete request, false to
	 *        wait for it
	 * @return the next request, or null
	 */
	public abstract APIRequest readRequest(boolean nonBlocking) throws IOException, ServiceException;

	/**
	 * Opens a response, dropping any response still open.
	 */
	public abstract void writeHeader(int code, int flags) throws IOException;

	public abstract void writeEntry(String key, Object value) throws IOException;

	/**
	 * Closes the open response and sends it.
	 */
	public abstract void writeFooter() throws IOException, ProtocolException;

	/**
	 * Refuses every later request; called when the stream can no longer be parsed.
	 */
	public abstract void invalidate();
}
