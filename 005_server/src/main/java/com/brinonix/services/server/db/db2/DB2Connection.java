package com.brinonix.services.server.db.db2;

import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.db.DBConfiguration;
import com.brinonix.services.server.db.DBConnection;
import com.brinonix.services.server.db.DBException;
import com.brinonix.services.server.db.DBLimit;

/**
 * DB2 connection, also used for the LOCAL provider.
 */
public class DB2Connection extends DBConnection {
	
	/**
	 * The default JDBC driver for DB2.
	 */
	public static final String DEFAULT_DRIVER = "com.ibm.db2.jcc.DB2Driver";
	
	/**
	 * The default TCP port for DB2.
	 */
	public static final int DEFAULT_TCP_PORT = 50000;
	
	/**
	 * The default JDBC URL template for DB2. Replace DBHOST, DBPORT, and
	 * DBNAME with the appropriate values.
	 */
	public static final String DEFAULT_URL = "jdbc:db2://<!--DBHOST-->:<!--DBPORT-->/<!--DBNAME-->";
	
	/**
	 * The maximum recommended length of a BrinoNix textblock field, for DB2.
	 */
	public static final int TEXT_BLOCK_SIZE = 4000;

	public DB2Connection(DBConfiguration config) throws DBException {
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

	/**
	 * Maps generic type names, matched case-sensitively, to DB2 types. Unknown names pass through,
	 * with "(size)" appended when a size is given.
	 */
	@Override
	public String getTypeConversion(String type, String size) {
		if (TextUtils.isEmpty(type))
			throw new IllegalArgumentException("A type name must be specified");
		if ("integer".equals(type))
			return "INTEGER";
		if ("tinyint".equals(type))
			return "SMALLINT";
		if ("string".equals(type))
			return "VARCHAR(" + size + ")";
		if ("fixedstring".equals(type))
			return "CHAR(" + size + ")";
		// Sized by TEXT_BLOCK_SIZE, the same value getDefaultTextBlockSize reports.
		if ("textblock".equals(type))
			return "VARCHAR(" + TEXT_BLOCK_SIZE + ")";
		// For example, ("decimal", "10,2") gives "decimal(10,2)", and an empty size gives just
		// "decimal".
		return type + (TextUtils.isEmpty(size) ? "" : "(" + size + ")");
	}

	@Override
	public String paginate(String sql, DBLimit limit) {
		throw new UnsupportedOperationException("Not implemented");
	}

}
