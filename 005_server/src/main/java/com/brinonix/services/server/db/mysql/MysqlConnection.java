package com.brinonix.services.server.db.mysql;

import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.db.DBConfiguration;
import com.brinonix.services.server.db.DBConnection;
import com.brinonix.services.server.db.DBException;
import com.brinonix.services.server.db.DBLimit;

public class MysqlConnection extends DBConnection {
	
	/**
	 * The default JDBC driver for Mysql.
	 */
	public static final String DEFAULT_DRIVER = "com.mysql.jdbc.Driver";
	
	/**
	 * The default TCP port for Mysql.
	 */
	public static final int DEFAULT_TCP_PORT = 3306;
	
	/**
	 * The default JDBC URL template for Mysql. Replace DBHOST, DBPORT, and
	 * DBNAME with the appropriate values.
	 */
	public static final String DEFAULT_URL =
			"jdbc:mysql://<!--DBHOST-->:<!--DBPORT-->/<!--DBNAME-->?useUnicode=yes&characterEncoding=UTF-8";
	
	/**
	 * There is no defined maximum length of a BrinoNix textblock field, for Mysql.
	 * Returns zero for Mysql textblock fields.
	 */
	public static final int TEXT_BLOCK_SIZE = 0;

	public MysqlConnection(DBConfiguration config) throws DBException {
		super(config);
	}

	@Override
	public String getDefaultDriver() {
		return DEFAULT_DRIVER;
	}

	@Override
	public int getDefaultTcpPort() {
		return DEFAULT_TCP_PORT;
	}

	@Override
	public String getDefaultURL() {
		return DEFAULT_URL;
	}

	@Override
	public int getDefaultTextBlockSize() {
		return TEXT_BLOCK_SIZE;
	}

	@Override
	public String getTypeConversion(String type, String size) {
		if (TextUtils.isEmpty(type))
			throw new IllegalArgumentException("A type name must be specified");
		if ("integer".equals(type))
			return "INTEGER";
		if ("tinyint".equals(type))
			return "TINYINT";
		if ("string".equals(type))
			return "VARCHAR(" + size + ")";
		if ("fixedstring".equals(type))
			return "CHAR(" + size + ")";
		// TEXT takes no length, matching a text block size of zero.
		if ("textblock".equals(type))
			return "TEXT";
		return TextUtils.isEmpty(size) ? type :	type + "(" + size + ")";
	}

	/**
	 * Appends MySQL's LIMIT clause, so sql must not already end in one. Offset 20 with limit 10
	 * gives " LIMIT 20,10"; offset 0 gives " LIMIT 10".
	 */
	@Override
	public String paginate(String sql, DBLimit limit) {
	    if (limit.offset == 0)
	        return sql + " LIMIT " + limit.limit;
	    // The String to its left makes ',' a character rather than a number added to offset.
	    return sql + " LIMIT " + limit.offset + ',' + limit.limit;
	}

}
