package com.brinonix.report.util;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.sql.DataSource;

/**
 * Hands out connections of the pool that DatabasePoolListener stores as "DBCPool".
 */
public class ConnectionFactory {

	public static Connection getConnection(ServletContext ctx) throws SQLException {
		return ((DataSource) ctx.getAttribute("DBCPool")).getConnection();
	}
}
