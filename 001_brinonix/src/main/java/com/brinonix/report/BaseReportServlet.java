package com.brinonix.report;

import com.brinonix.birt.QREngine;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the report servlets: GET and POST both go to processRequest. Init loads the report
 * engine configuration, which the report classes need before first use.
 */
public abstract class BaseReportServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	@Override
	public void init() throws ServletException {
		QREngine.initConfiguration(getServletContext().getRealPath("/WEB-INF"));
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		processRequest(request, response);
	}

	public abstract void processRequest(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException;

	/**
	 * Forwards to a context-relative path such as /jsp/wizard/start.jsp.
	 */
	protected void forward(String path, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		getServletContext().getRequestDispatcher(path).forward(request, response);
	}

	protected void sendRedirect(String url, HttpServletResponse response) throws IOException {
		response.sendRedirect(url);
	}
}
