package com.brinonix.buildmodel.core.exception;

/**
 * The console refused the login.
 */
public class BrinoNixAuthenticationException extends BrinoNixException {

	public BrinoNixAuthenticationException(String message) {
		super(message);
	}
}
