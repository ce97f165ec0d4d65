package com.brinonix.buildmodel.core.exception;

/**
 * A failure talking to a BrinoNix console.
 */
public class BrinoNixException extends Exception {

	public BrinoNixException(String message) {
		super(message);
	}
}
