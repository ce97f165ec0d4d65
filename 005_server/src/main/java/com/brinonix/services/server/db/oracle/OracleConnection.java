/*
 * Gives the shared connection base class the Oracle defaults and type names, and adjusts how
 * strings pass through the driver. Oracle stores an empty string as NULL, so empty values are
 * written as one space and a single space read back becomes empty. Column names are lower-cased on
 * the way out.
 */
package com.brinonix.services.server.db.oracle;

import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.db.DBConfiguration;
import com.brinonix.services.server.db.DBConnection;
import com.brinonix.services.server.db.DBException;
import com.brinonix.services.server.db.DBLimit;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class OracleConnection extends DBConnection {
	
	/**
	 * Markers for the empty-string substitution. A stored value of exactly one space therefore
	 * also reads back as empty.
	 */
	public static final String EMPTY = "";
	public static final String SPACE = " ";
	
	/**
	 * The default JDBC driver for Oracle.
	 */
	public static final String DEFAULT_DRIVER = "oracle.jdbc.driver.OracleDriver";
	
	/**
	 * The default TCP port for Oracle.
	 */
	public static final int DEFAULT_TCP_PORT = 1521;
	
	/**
	 * The default JDBC URL template for Oracle. Replace DBHOST, DBPORT, and
	 * DBNAME with the appropriate values.
	 */
	public static final String DEFAULT_URL =
			"jdbc:oracle:thin:@<!--DBHOST-->:<!--DBPORT-->:<!--DBNAME-->";
	
	/**
	 * The maximum recommended length of a BrinoNix textblock field, for Oracle.
	 */
	public static final int TEXT_BLOCK_SIZE = 4000;
	
    public OracleConnection(DBConfiguration config) throws DBException {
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
     * @see DBConnection#getColumnNames(ResultSet)
     */
	@Override
    public String[] getColumnNames(ResultSet rs) throws DBException {
        String[] cdata = super.getColumnNames(rs);
        int cols = cdata.length;
        // Oracle reports unquoted column names in upper case, so ID becomes id. The array from the
        // base class is changed in place.
        for (int col = 0; col < cols; col++)
            cdata[col] = cdata[col].toLowerCase();
        return cdata;
    }
    
    /**
     * @see DBConnection#getString(ResultSet, int)
     */
	@Override
    public String getString(ResultSet rs, int col) throws DBException {
        String s = super.getString(rs, col);
        if (SPACE.equals(s))
            s = EMPTY;
        return s;
    }
    
    /**
     * @see DBConnection#setString(PreparedStatement, int, String)
     */
	@Override
    public void setString(PreparedStatement ps, int idx, String value) throws DBException {
        // A null value passes through unchanged, and only a zero-length string is replaced by the
        // space.
        super.setString(ps, idx, value != null && value.length() == 0 ? SPACE : value);
    }

    /**
     * @see DBConnection#getTypeConversion(String, String)
     */
	@Override
	public String getTypeConversion(String type, String size) {
		// Maps portable type names to Oracle ones. For string with size 50 the result is
		// VARCHAR2(50), and textblock always gets VARCHAR2(4000) whatever its size. An unknown
		// type such as date with an empty size stays date.
		if (TextUtils.isEmpty(type))
			throw new IllegalArgumentException("A type name must be specified");
		if ("integer".equals(type))
			return "INTEGER";
		if ("tinyint".equals(type))
			return "SMALLINT";
		if ("string".equals(type))
			return "VARCHAR2(" + size + ")";
		if ("fixedstring".equals(type))
			return "CHAR(" + size + ")";
		if ("textblock".equals(type))
			return "VARCHAR2(" + TEXT_BLOCK_SIZE + ")";
		return TextUtils.isEmpty(size) ? type :	type + "(" + size + ")";
	}

	@Override
	public String paginate(String sql, DBLimit limit) {
		throw new UnsupportedOperationException("Not implemented");
	}
}
