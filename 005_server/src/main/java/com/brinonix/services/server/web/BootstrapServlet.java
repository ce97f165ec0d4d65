/*
 * Runs the services server inside a servlet container. On init, init parameters become a system
 * property and command-line style arguments, which one shared thread passes to Main.run; destroy
 * stops the embedded Main and interrupts that thread.
 */
package com.brinonix.services.server.web;

import com.brinonix.services.server.Main;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

public class BootstrapServlet extends HttpServlet {

	private static final long serialVersionUID = 0L;

	public static final String PORT_KEY = "port";
	public static final String SSL_PORT_KEY = "sslPort";

	@Override
	public void init() throws ServletException {
		super.init();

		// If a brinonix.conf initParameter exists then override the system property
		String dbFilename = getServletConfig().getInitParameter("brinonix.conf");
		// The init parameter takes precedence over any brinonix.conf system property already set.
		if (dbFilename != null) {
			System.setProperty("brinonix.conf", dbFilename);
		}
		// Each present parameter adds a flag and value pair, e.g. port 8080 and sslPort 8443 give
		// -p 8080 -s 8443; absent ones add nothing.
		List<String> argList = new ArrayList<String>();
		String port = getServletConfig().getInitParameter(PORT_KEY);
		if (port != null) {
			argList.add("-p");
			argList.add(port);
		}
		String sslPort = getServletConfig().getInitParameter(SSL_PORT_KEY);
		if (sslPort != null) {
			argList.add("-s");
			argList.add(sslPort);
		}
		Bootstrap.INSTANCE.start(argList.toArray(new String[0]));
	}

	@Override
	public void destroy() {
		// Stop the one and only instance of main
		Bootstrap.INSTANCE.quit();
	}

	static class Bootstrap extends Thread {
		private String[] args = new String[0];
		/**
		 * A thread can be started only once, so this shared instance serves a single init.
		 */
		static final Bootstrap INSTANCE = new Bootstrap();
		
		private Bootstrap() {
			super("ServicesLayer[Init]");
		}

		@Override
		public void run() {
			Main.run(args);
		}

		public void start(String[] newArgs) {
			// Set before start() so run() passes these arguments to Main.run.
			args = newArgs;
			start();
		}

		public void quit() {
			Main myMain = Main.getEmbedded();
			// Without an embedded Main, nothing is stopped and the thread is not interrupted.
			if (myMain != null) {
				myMain.stop();
				this.interrupt();
			}
		}
	}
}
