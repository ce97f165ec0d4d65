package com.brinonix.report.service;

import com.brinonix.html.Option;
import com.brinonix.report.BaseReportServlet;
import com.brinonix.report.util.ConnectionFactory;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OptionsService extends BaseReportServlet {
	protected static Logger log = Logger.getLogger(OptionsService.class.getName());
	private static final long serialVersionUID = 1L;
	public static final String PARAM_TABLE = "table";
	public static final String PARAM_VALUE = "value";
	public static final String PARAM_LABEL = "label";
	public static final String PARAM_WHERE = "where";
	public static final String PARAM_BLANK = "blank";
	public static final String PARAM_SORT = "sort";	

	@Override
	public void processRequest(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		response.setContentType("text/xml; charset=UTF-8");

		String valueCol = request.getParameter(PARAM_VALUE);
		String labelCol = request.getParameter(PARAM_LABEL);
		String table = request.getParameter(PARAM_TABLE);
		String where = request.getParameter(PARAM_WHERE);
		String sort = request.getParameter(PARAM_SORT);
		Connection conn = null;
		PreparedStatement ps = null ;
		ResultSet rs = null;
		try {
			conn = ConnectionFactory.getConnection(request.getSession().getServletContext()); 
			String sql = "select " + valueCol + ", " + labelCol + " from " + table;
			ps = conn.prepareStatement(sql + " " + (where == null ? "" : where) + (sort == null ? "" : " order by " + valueCol));
			rs = ps.executeQuery();
			StringBuilder out = new StringBuilder();
			if (request.getParameter(PARAM_BLANK) != null) {
				out.append(new Option("", "", false));
			}
			while (rs.next()) {
				out.append(new Option(rs.getString(1), rs.getString(2), false));
			}
			response.getOutputStream().print(out.toString());
		
		} catch (SQLException e) {
			log.log(Level.SEVERE, "SQLException during options retrieval", e);
			throw new ServletException(e);
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (ps != null) {
					ps.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {}
		}		
	}
	
}
