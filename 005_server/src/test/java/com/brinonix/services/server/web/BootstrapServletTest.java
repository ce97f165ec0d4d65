package com.brinonix.services.server.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.junit.Test;

import com.brinonix.services.common.api.APIClient;

public class BootstrapServletTest {

	/** Jetty loads the shipped web.xml (its port set by BootstrapServer's override descriptor); the server answers a ping and closes its port when Jetty stops. */
	@Test
	public void jettyStartsAndStopsTheServer() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		System.setIn(new ByteArrayInputStream(new byte[0])); // Main closes System.in; surefire reads its own
		Server jetty = BootstrapServer.start(BootstrapServlet.PORT_KEY, "" + port);
		try {
			Map<String, Object> reply = null;
			for (long end = System.currentTimeMillis() + 60000; reply == null; Thread.sleep(200)) {
				try (APIClient c = new APIClient("localhost", port)) {
					reply = c.call(-2147483645, Collections.<String, Object>singletonMap("*ping", "hello"));
				} catch (IOException e) {
					if (System.currentTimeMillis() > end) throw e;
				}
			}
			assertEquals("hello", reply.get("*ping"));
		} finally {
			jetty.stop();
		}
		for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(100)) {
			try (Socket s = new Socket("localhost", port)) {
				if (System.currentTimeMillis() > end) fail("port " + port + " still open");
			} catch (IOException closed) {
				return;
			}
		}
	}
}
