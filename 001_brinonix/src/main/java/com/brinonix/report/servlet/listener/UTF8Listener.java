/*
 * Makes each incoming request whose client declared no character encoding be decoded as UTF-8, and
 * leaves an explicit declaration untouched.
 */
package com.brinonix.report.servlet.listener;

import java.io.UnsupportedEncodingException;

import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;

public class UTF8Listener implements ServletRequestListener {

	/* (non-Javadoc)
	 * @see
	 * javax.servlet.ServletRequestListener#requestDestroyed(javax.servlet.ServletRequestEvent
	 * )
	 */
	public void requestDestroyed(ServletRequestEvent event) {

	}

	/* (non-Javadoc)
	 * @see
	 * javax.servlet.ServletRequestListener#requestInitialized(javax.servlet.ServletRequestEvent
	 * )
	 */
	public void requestInitialized(ServletRequestEvent event) {
		// This runs as the request is created, before any parameter is read; the servlet API
		// ignores setCharacterEncoding once parameters have been parsed.
		try {
			if (event.getServletRequest().getCharacterEncoding() == null)
				event.getServletRequest().setCharacterEncoding("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Unsupported Encoding -- This should never happen!", e);
		}
	}

}
