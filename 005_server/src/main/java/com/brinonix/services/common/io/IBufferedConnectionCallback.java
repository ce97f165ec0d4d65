package com.brinonix.services.common.io;

import java.io.IOException;

import com.brinonix.services.common.api.ProtocolException;

/**
 * Handles the data that arrived in a connection's read buffer.
 */
public interface IBufferedConnectionCallback {

	void process() throws IOException, ProtocolException;
}
