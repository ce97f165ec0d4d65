/*
 * Removes the objects stored under reportItem and reportDesign from a session just before the
 * container passivates it, so they are not serialized with the session. After reactivation those
 * attributes are absent, and sessionDidActivate restores nothing.
 */
package com.brinonix.report.servlet.listener;

import java.io.Serializable;

import javax.servlet.http.HttpSessionActivationListener;
import javax.servlet.http.HttpSessionEvent;

public class SessionActivationListener implements HttpSessionActivationListener,
                                                  Serializable {

	private static final long serialVersionUID = 1L;

	/* (non-Javadoc)
	 * @see
	 * javax.servlet.http.HttpSessionActivationListener#sessionDidActivate(javax
	 * .servlet.http.HttpSessionEvent)
	 */
	public void sessionDidActivate(HttpSessionEvent event) {
	}

	/* (non-Javadoc)
	 * @see
	 * javax.servlet.http.HttpSessionActivationListener#sessionWillPassivate(
	 * javax.servlet.http.HttpSessionEvent)
	 */
	public void sessionWillPassivate(HttpSessionEvent event) {
		event.getSession().removeAttribute("reportItem");
		event.getSession().removeAttribute("reportDesign");
	}

}
