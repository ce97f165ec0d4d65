package com.brinonix.services.common.api;

import com.brinonix.services.common.ServiceException;

/**
 * The peer broke the wire format of the API.
 */
public class ProtocolException extends ServiceException {

	private static final long serialVersionUID = 1L;

	public ProtocolException(String id) {
		super(id);
	}

	public ProtocolException(String id, String arg, Throwable cause) {
		super(id, arg, cause);
	}
}
