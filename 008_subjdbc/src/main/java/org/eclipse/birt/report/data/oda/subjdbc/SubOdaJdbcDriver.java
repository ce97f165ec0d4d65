/*
 * Supplies an ODA JDBC driver whose connections first try to take a JDBC connection from a
 * DataSource bound in JNDI under a fixed name. open looks up that name directly, then as
 * jdbc/<name> under java:/comp/env. If no DataSource is found or it yields no connection, it falls
 * back to the inherited JDBC open.
 */
package org.eclipse.birt.report.data.oda.subjdbc;

import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.eclipse.birt.report.data.oda.jdbc.Connection;
import org.eclipse.birt.report.data.oda.jdbc.OdaJdbcDriver;
import org.eclipse.datatools.connectivity.oda.IConnection;
import org.eclipse.datatools.connectivity.oda.OdaException;

public class SubOdaJdbcDriver extends OdaJdbcDriver
{
	private static final String dsName = "ConcurroDS";
	
	private static Logger logger = Logger.getLogger("SubOdaJdbcDriver");
	
	/**
	 * Ignores connectionClassName: every call returns a new JndiDSConnection, so the source of the
	 * connection is chosen later, in open.
	 */
	public IConnection getConnection( String connectionClassName )
			throws OdaException
	{
		return new JndiDSConnection();
	}

	public int getMaxConnections( ) throws OdaException {
		return 0;
	}

	private class JndiDSConnection extends Connection
	{
		JndiDSConnection( )
		{
		}

		@Override
		public void open( Properties connProperties ) throws OdaException
		{
			java.sql.Connection conn = null;
			InitialContext ic = null;
            DataSource ds = null;
            // The outer catch takes failures other than NamingException, such as a
            // ClassCastException when the bound object is not a DataSource.
            try {
 			try {
 				ic = new InitialContext();
 				
 				// Try a direct lookup by name
 				logger.info("looking up " + dsName);
 				ds = (DataSource) ic.lookup(dsName);
 				
 			} catch (NamingException ne) {
 				
 				// Fall back to the component environment context
 				try {
  					Context initCtx = (Context)ic.lookup("java:/comp/env");
					logger.info("looking up jdbc/" + dsName);
  				    ds = (DataSource) initCtx.lookup("jdbc/" + dsName);
				} catch (NamingException ne2) {
					ds = null;
				}
 			}
            } catch (Exception ne) {
            	logger.info("Exception caught in ds lookup");
            }
            
            try {
            	if(ds != null) {
            		conn = ds.getConnection();
            	}
            } catch (SQLException ne) {
                ne.printStackTrace();
            }
            
            // Without a pooled connection, fall back to the default JDBC connection
            if (conn == null) {
            	logger.info("connection is null");
        		// Runs whenever no DataSource was found or getConnection threw, so connProperties
        		// are only read on this path.
        		super.open(connProperties);
            } else {
            	logger.info("got connection pool");
            	// Sets the inherited jdbcConn field in place of calling super.open.
            	this.jdbcConn = conn;
            } 
		}

		@Override
		public void close( ) throws OdaException
		{
			super.close();
		}
		
	}
}
