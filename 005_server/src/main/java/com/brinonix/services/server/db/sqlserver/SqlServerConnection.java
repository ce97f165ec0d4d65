/*
 * Supplies the SQL Server settings and type mapping that the shared connection base class asks
 * for: the JDBC driver class, a URL pattern, the TCP port, the text block size and column type
 * names. The static factory and the constructor both hand the configuration straight to that base
 * class.
 */
package com.brinonix.services.server.db.sqlserver;

import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.db.DBConfiguration;
import com.brinonix.services.server.db.DBConnection;
import com.brinonix.services.server.db.DBException;
import com.brinonix.services.server.db.DBLimit;

public class SqlServerConnection extends DBConnection {

    public static final String DEFAULT_DRIVER = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    /**
     * The URL pattern holds three placeholders, for host, port and database name.
     */
    public static final String DEFAULT_URL    = "jdbc:sqlserver://<!--DBHOST-->:<!--DBPORT-->;databaseName=<!--DBNAME-->";
    public static final int    DEFAULT_TCP_PORT = 1433;
    public static final int    TEXT_BLOCK_SIZE = 4000;
    
    public static SqlServerConnection getConnection(DBConfiguration config)
        throws DBException
    {
        return new SqlServerConnection(config);
    }

    public SqlServerConnection(DBConfiguration config) throws DBException {
        super(config);
    }

    public String getDefaultDriver() {
        return DEFAULT_DRIVER;
    }

    public int getDefaultTcpPort() {
        return DEFAULT_TCP_PORT;
    }

    public String getDefaultURL() {
        return DEFAULT_URL;
    }

    public int getDefaultTextBlockSize() {
        return TEXT_BLOCK_SIZE;
    }

    /**
     * Maps a portable type name to a SQL Server column type. A null or empty type throws. For
     * example, ("string", "40") gives VARCHAR(40). An unrecognised type such as ("DECIMAL",
     * "10,2") passes through as DECIMAL(10,2).
     */
    public String getTypeConversion(String type, String size) {
        if (TextUtils.isEmpty(type)) {
            throw new IllegalArgumentException("A type name must be specified");
        }
        
        if ("integer".equals(type)) {
            return "INT";
        }
        else if ("tinyint".equals(type)) {
            return "TINYINT";
        }
        else if ("string".equals(type)) {
            return "VARCHAR(" + size + ")";
        }
        else if ("fixedstring".equals(type)) {
            return "CHAR(" + size + ")";
        }
        else if ("textblock".equals(type)) {
            // The size argument is ignored here, so a text block is always VARCHAR(4000).
            return "VARCHAR(" + TEXT_BLOCK_SIZE + ")";
        }
        else {
            // An unknown type with an empty size is returned bare, with no parentheses.
            return TextUtils.isEmpty(size) ?
                type : type + "(" + size + ")";
        }
    }

    public String paginate(String sql, DBLimit limit) {
        throw new UnsupportedOperationException("Not implemented");
    }
}
