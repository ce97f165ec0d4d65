/*
 * Reads single named settings from the bf_sysconfig table; the constants are parameter names that
 * callers pass in. The caller owns the connection, which must be open; only the statement is
 * closed here.
 */
package com.brinonix.report.util.sysconfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SysConfig
{
    public final static String CONSOLE_URL = "console_url";
    public final static String CONSOLE_HOST = "console_host";
    public final static String CONSOLE_PORT = "console_port";
    public final static String ACCESS_CACHE_DIRTY = "access_cache_dirty";
    public final static String SCHEMA_COMPLETE = "schema_complete";

    private final static String SQL_GET_SYSCONFIG = "select bf_value from bf_sysconfig where bf_param=?";

    public static String getSysConfigValue( Connection con, String parameterName ) throws SQLException
    {
        if ( con == null )
        {
            throw new IllegalArgumentException( "Incoming database connection may not be null" );
        }

        if ( con.isClosed() )
        {
            throw new IllegalArgumentException( "Incoming database connection may not be closed" );
        }

        if ( parameterName == null )
        {
            throw new IllegalArgumentException( "Incoming parameter name may not be null" );
        }

        PreparedStatement ps = null;

        try
        {
            ps = con.prepareStatement( SQL_GET_SYSCONFIG );
            ps.setString( 1, parameterName );
            ResultSet rs = ps.executeQuery();
            // This gives the first matching row's value, or null when no row has that name.
            return rs.next() ? rs.getString( 1 ) : null;
        }
        finally
        {
            if ( ps != null )
            {
                // Closing the statement also closes its result set under JDBC, even when the query
                // throws.
                ps.close();
            }
        }
    }

    /**
     * The private constructor means the class is used only through its static members.
     */
    private SysConfig(){}
}
