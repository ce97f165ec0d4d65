package com.brinonix.services.server.web;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

import sun.misc.Signal;

/**
 * Deploys src/main/webapp, whose web.xml starts the build server through BootstrapServlet, on Jetty
 * 9.4. The servlet's init parameters port, sslPort and brinonix.conf are taken from the system
 * properties of those names, through an override descriptor.
 */
public class BootstrapServer {

	/** @param params init parameters of BootstrapServlet: name, value, name, value... */
	public static Server start(String... params) throws Exception {
		StringBuilder xml = new StringBuilder("<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"3.1\">"
				+ "<servlet><servlet-name>BootstrapServlet</servlet-name>");
		for (int i = 0; i < params.length; i += 2) {
			xml.append("<init-param><param-name>").append(params[i]).append("</param-name><param-value>")
					.append(params[i + 1]).append("</param-value></init-param>");
		}
		File over = File.createTempFile("override-web", ".xml");
		over.deleteOnExit();
		Files.write(over.toPath(), xml.append("</servlet></web-app>").toString().getBytes("UTF-8"));
		Server jetty = new Server(0);
		WebAppContext app = new WebAppContext("src/main/webapp", "/");
		app.setOverrideDescriptor(over.getPath());
		jetty.setHandler(app);
		jetty.start();
		return jetty;
	}

	/** Runs until Ctrl-C (SIGINT) stops Jetty, and the server with it. */
	public static void main(String[] args) throws Exception {
		List<String> params = new ArrayList<String>();
		for (String p : new String[] {BootstrapServlet.PORT_KEY, BootstrapServlet.SSL_PORT_KEY, "brinonix.conf"}) {
			if (System.getProperty(p) != null) {
				params.add(p);
				params.add(System.getProperty(p));
			}
		}
		Server jetty = start(params.toArray(new String[0]));
		Signal.handle(new Signal("INT"), sig -> {
			try {
				jetty.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		jetty.join();
		BootstrapServlet.Bootstrap.INSTANCE.join();
	}
}
