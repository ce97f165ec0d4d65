/*
 * Writes an empty option, then one option per project whose level is among the session user's
 * access levels, ordered by description. The project id is the option value and the description is
 * its label.
 */
package com.brinonix.report.tag;

import com.brinonix.html.tag.OptionsTag;
import com.brinonix.report.user.User;
import com.brinonix.report.util.ConnectionFactory;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.servlet.jsp.JspTagException;

public class ProjectOptionsTag extends OptionsTag {

	public int doStartTag() throws JspTagException {
		return EVAL_BODY_INCLUDE;
	}

	public int doEndTag() throws JspTagException {
		User user = (User)pageContext.getSession().getAttribute("user");
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// The empty option is written before the connection is opened, so it is already in the
			// page even when the query fails.
			writeEmptyOption();
			conn = ConnectionFactory.getConnection(pageContext.getServletContext());
			// getLevelString is a comma-separated list placed inside IN (...); with no levels, -1
			// matches no project.
			String levels = user.getAccess().getLevelString();
			String sql = "select bf_pid, bf_description from bf_projects where bf_level in (" + (levels.length() == 0 ? "-1" : levels) + ") order by bf_description";
			ps = conn.prepareStatement(sql);
			rs = ps.executeQuery();
			while (rs.next()) {
				writeOption(rs.getString(1), rs.getString(2), false);
			}
		} catch (SQLException e) {
			throw new JspTagException(e);
		} catch (IOException e) {
			throw new JspTagException(e);
		} finally {
			// The result set, statement and connection close in that order; an error while closing
			// one skips the closes after it.
			try {
				if (rs != null)
					rs.close();
				if (ps != null)
					ps.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				// we tried
			}
		}
		return EVAL_PAGE;
	}

}
