/*
 * Wraps a driver's error text with no message id, and getMessage returns that raw text.
 */
package com.brinonix.services.server.db;

public class DriverException extends DBException {
	private static final long serialVersionUID = 1L;

	private String message;
	
	public DriverException(String message, Throwable cause) {
		super((String)null, new String[] {message}, cause);
		this.message = message;
	}

	@Override
	public String getMessage() {
		return message;
	}
}
