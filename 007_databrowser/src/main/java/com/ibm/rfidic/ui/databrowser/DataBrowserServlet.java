package com.ibm.rfidic.ui.databrowser;

import com.ibm.rfidic.ui.common.RFIDICXMLHTTPException;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.security.ConstraintMapping;
import org.eclipse.jetty.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.security.Constraint;

/**
 * Example host servlet: GET /databrowser?filterName=... answers the filter's query result.
 * main starts it in an embedded Jetty on the port of the system property databrowser.port (8080),
 * open as DEFAULT_USER at /databrowser and behind a BASIC login (the host's part: the users of
 * databrowser-realm.properties) at /user/databrowser.
 */
public class DataBrowserServlet extends HttpServlet {

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String json;
		try {
			// The result is built before the response is touched, so a failed query leaves the
			// response uncommitted and the container reports the ServletException.
			json = DataBrowserProvider.getQueryResultJSON(request);
		} catch (RFIDICXMLHTTPException e) {
			throw new ServletException(e);
		}
		// The charset must be set before getWriter, which then encodes with UTF-8.
		response.setContentType("text/plain;charset=UTF-8");
		response.getWriter().write(json);
	}

	public static void main(String[] args) throws Exception {
		// Integer.getInteger falls back to 8080 when the property is absent or not a number.
		Server server = new Server(Integer.getInteger("databrowser.port", 8080));
		// The SECURITY option makes the context create a ConstraintSecurityHandler, which the cast
		// below relies on.
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SECURITY);
		context.addServlet(DataBrowserServlet.class, "/databrowser");
		context.addServlet(DataBrowserServlet.class, "/user/databrowser");
		// The role "user" means only realm users holding that role get past the login.
		Constraint constraint = new Constraint(Constraint.__BASIC_AUTH, "user");
		constraint.setAuthenticate(true);
		ConstraintMapping mapping = new ConstraintMapping();
		// The mapping matches /user/databrowser but not /databrowser, so the plain path needs no
		// login.
		mapping.setPathSpec("/user/*");
		mapping.setConstraint(constraint);
		ConstraintSecurityHandler security = (ConstraintSecurityHandler) context.getSecurityHandler();
		// The realm file must be at the classpath root, or getResource returns null and main fails
		// before the server starts.
		security.setLoginService(new HashLoginService("databrowser", DataBrowserServlet.class.getResource("/databrowser-realm.properties").toString()));
		security.setAuthenticator(new BasicAuthenticator());
		security.addConstraintMapping(mapping);
		server.setHandler(context);
		server.start();
		// join keeps main blocked until the server stops.
		server.join();
	}
}
