/*
 * Supplies the Sybase settings and type mapping that the shared connection base class asks for:
 * the JDBC driver class, a URL pattern, the TCP port, the text block size and column type names.
 * It also lower-cases result column names, and it logs the provider when a connection is built.
 */
package com.brinonix.services.server.db.sybase;

import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.db.DBConfiguration;
import com.brinonix.services.server.db.DBConnection;
import com.brinonix.services.server.db.DBException;
import com.brinonix.services.server.db.DBLimit;

import java.sql.ResultSet;

public class SybaseConnection extends DBConnection {

    public static final String DEFAULT_DRIVER = "com.sybase.jdbc2.jdbc.SybDriver";
    /**
     * The URL pattern holds placeholders for host, port and database name, following the Tds
     * scheme.
     */
    public static final String DEFAULT_URL    = "jdbc:sybase:Tds:<!--DBHOST-->:<!--DBPORT-->/<!--DBNAME-->";
    public static final int    DEFAULT_TCP_PORT = 5000;
    public static final int    TEXT_BLOCK_SIZE = 3900;

    public SybaseConnection(DBConfiguration config) throws DBException {
        super(config);
        log.info("Created a new connection using " + config.getProvider());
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
     * Takes the names from the base class and lower-cases each entry in that same array before
     * returning it. For example, "USER_ID" becomes "user_id".
     */
    public String[] getColumnNames(ResultSet rs) throws DBException {
        String[] cdata = super.getColumnNames(rs);
        int cols = cdata.length;
        
        for (int col = 0; col < cols; col++) {
            cdata[col] = cdata[col].toLowerCase();
        }
        return cdata;
    }

    public String getTypeConversion(String type, String size) {
        if (TextUtils.isEmpty(type)) {
            throw new IllegalArgumentException("A type name must be specified");
        }
        
        // Unlike the SQL Server mapping, "integer" becomes INTEGER here rather than INT.
        if ("integer".equals(type)) {
            return "INTEGER";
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
            // Size is ignored, so a text block is always VARCHAR(3900).
            return "VARCHAR(" + TEXT_BLOCK_SIZE + ")";
        }
        else {
            // An unknown type keeps its own name, and the size is added in parentheses only when
            // it is not empty.
            return TextUtils.isEmpty(size) ?
                type : type + "(" + size + ")";
        }
    }

    public String paginate(String sql, DBLimit limit) {
        throw new UnsupportedOperationException("Not implemented");
    }
}
