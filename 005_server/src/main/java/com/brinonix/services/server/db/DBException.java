/*
 * Exception for the database layer that passes every constructor form on to ServiceException. It
 * takes either a ready MessageDBO or a message id with optional arguments and an optional cause.
 */
package com.brinonix.services.server.db;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.dbo.MessageDBO;

public class DBException extends ServiceException {
	private static final long serialVersionUID = 1L;

	public DBException(MessageDBO msg) {
		super(msg, null);
	}
	
	public DBException(MessageDBO msg, Throwable cause) {
		super(msg, cause);
	}

	/**
	 * The String[] cast picks the super constructor that takes an argument array, here with no
	 * arguments and no cause.
	 */
	public DBException(String id) {
		super(id, (String[])null, null);
	}

	public DBException(String id, String[] args) {
		super(id, args, null);
	}

	/**
	 * One int argument becomes a one-element string array, so id with 5 sends {"5"}.
	 */
	public DBException(String id, int arg) {
		super(id, new String[] {String.valueOf(arg)}, null);
	}

	public DBException(String id, String arg) {
		super(id, new String[] {arg}, null);
	}

	public DBException(String id, Throwable cause) {
		super(id, (String[])null, cause);
	}

	public DBException(String id, String[] args, Throwable cause) {
		super(id, args, cause);
	}

	public DBException(String id, int arg, Throwable cause) {
		super(id, new String[] {String.valueOf(arg)}, cause);
	}

	public DBException(String id, String arg, Throwable cause) {
		super(id, new String[] {arg}, cause);
	}
}
