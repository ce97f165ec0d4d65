/*
 * Lists rows of a database table as HTML options, with one column as value and another as label.
 * Column and table names are joined into the SQL text, so each must be a plain word. An optional
 * where clause is parsed into a single comparison whose value is bound as a parameter. Any input
 * that fails these checks gets a 400 before a connection is opened.
 */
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
	/**
	 * Letters, digits and underscore only, so "a.b" or "x y" is rejected.
	 */
	private static final Pattern NAME = Pattern.compile("\\w+");
	/**
	 * Matches either blank input or "where", a column, an operator and a value, optionally in
	 * single quotes; the \3 back-reference asks for a closing quote only when one opened. "where
	 * id = '5'" gives id, = and 5 as groups 1, 2 and 4.
	 */
	private static final Pattern WHERE = Pattern.compile("(?i)\\s*(?:where\\s+(\\w+)\\s*(=|<>|!=|<=|>=|<|>)\\s*('?)(.*)\\3\\s*)?");

	private static boolean isName(String name) {
		return name != null && NAME.matcher(name).matches();
	}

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
			// Names must be plain identifiers, and a where clause, if any, one comparison whose value is bound.
			Matcher w = WHERE.matcher(where == null ? "" : where);
			if (!isName(valueCol) || !isName(labelCol) || !isName(table) || !w.matches()) {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
			conn = ConnectionFactory.getConnection(request.getSession().getServletContext()); 
			String sql = "select " + valueCol + ", " + labelCol + " from " + table;
			// With value id, label name, table t, where "where id = '5'" and any sort, this gives
			// "select id, name from t where id = ? order by id". sort only has to be present, and
			// it always orders by the value column.
			ps = conn.prepareStatement(sql + " " + (w.group(1) == null ? "" : "where " + w.group(1) + " " + w.group(2) + " ?") + (sort == null ? "" : " order by " + valueCol));
			if (w.group(1) != null) {
				// The value is always bound as a string, whatever the column's type.
				ps.setString(1, w.group(4));
			}
			rs = ps.executeQuery();
			StringBuilder out = new StringBuilder();
			// Any value of blank puts an empty option first.
			if (request.getParameter(PARAM_BLANK) != null) {
				out.append(new Option("", "", false));
			}
			while (rs.next()) {
				// Each option is appended through its string form, in result order.
				out.append(new Option(rs.getString(1), rs.getString(2), false));
			}
			response.getOutputStream().print(out.toString());
		
		} catch (SQLException e) {
			log.log(Level.SEVERE, "SQLException during options retrieval", e);
			throw new ServletException(e);
		} finally {
			// Closes in the reverse order of opening; errors while closing are ignored.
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
