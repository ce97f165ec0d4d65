package com.ibm.rfidic.ui.databrowser;

import com.ibm.rfidic.ui.common.RFIDICXMLHTTPException;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Example host servlet: GET /databrowser?filterName=... answers the filter's query result.
 * main starts it in an embedded Jetty on the port of the system property databrowser.port (8080).
 */
public class DataBrowserServlet extends HttpServlet {

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String json;
		try {
			json = DataBrowserProvider.getQueryResultJSON(request);
		} catch (RFIDICXMLHTTPException e) {
			throw new ServletException(e);
		}
		response.setContentType("text/plain;charset=UTF-8");
		response.getWriter().write(json);
	}

	public static void main(String[] args) throws Exception {
		Server server = new Server(Integer.getInteger("databrowser.port", 8080));
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(DataBrowserServlet.class, "/databrowser");
		server.setHandler(context);
		server.start();
		server.join();
	}
}
