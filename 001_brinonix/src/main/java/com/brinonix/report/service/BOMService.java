/*
 * Handles one export request. It reads the signed-in user from the session and the project and
 * build ids from the parameters, then writes those builds' BOM rows from the database into the
 * user's bom.xml. Next it writes a report library over that XML through a design session in the
 * user's language. The answer is the text of two FileInfo values joined by a bar.
 */
package com.brinonix.report.service;

import com.brinonix.birt.QREngine;
import com.brinonix.birt.XmlLibrary;
import com.brinonix.report.BaseReportServlet;
import com.brinonix.report.bom.BOMExporter;
import com.brinonix.report.file.FileInfo;
import com.brinonix.report.user.User;
import com.brinonix.report.util.ConnectionFactory;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Service to export the BOM of a project's builds as the user's "bom" XML data set. Answers
 * "<xml fileInfo>|<library fileInfo>".
 */
public class BOMService extends BaseReportServlet {
	private static final long serialVersionUID = 1L;
	public static final String PARAM_PROJECT = "projectId";
	public static final String PARAM_BUILD = "buildId";

	@Override
	public void processRequest(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		User user = (User) request.getSession().getAttribute("user");
		// Each buildId value becomes one int, so repeating the parameter exports several builds.
		// With no buildId, getParameterValues gives null and Arrays.stream throws
		// NullPointerException.
		int[] buildIds = Arrays.stream(request.getParameterValues(PARAM_BUILD)).mapToInt(Integer::parseInt).toArray();
		FileInfo xml = new FileInfo(FileInfo.USER, FileInfo.XML, user.getLogin(), "bom.xml");
		// Try-with-resources closes the connection before the library is written, and an
		// SQLException leaves as a ServletException.
		try (Connection conn = ConnectionFactory.getConnection(getServletContext())) {
			BOMExporter.exportBOMDataToFile(xml.getFile(), conn, Integer.parseInt(request.getParameter(PARAM_PROJECT)), buildIds);
		} catch (SQLException e) {
			throw new ServletException(e);
		}
		BOMExporter.createBOMLibraryFile(xml.getFile(),
				new XmlLibrary("bom", QREngine.getDesignEngine(getServletContext()).newSessionHandle(user.getLang())), user);
		response.setContentType("text; charset=utf-8");
		// For login writer this prints user:writer/xml/:bom.xml|user:writer/ds/:bom.rptlibrary,
		// the string the web test expects.
		response.getOutputStream().print(xml + "|" + new FileInfo(FileInfo.USER, FileInfo.DATASOURCE, user.getLogin(), "bom.rptlibrary"));
	}
}
