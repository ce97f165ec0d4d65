package org.eclipse.birt.report.data.tntjdbc;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Properties;

import javax.sql.DataSource;

import org.eclipse.birt.report.data.oda.jdbc.Connection;
import org.eclipse.birt.report.data.oda.jdbc.OdaJdbcDriver;
import org.eclipse.birt.report.data.oda.jdbc.Statement;
import org.eclipse.datatools.connectivity.oda.IConnection;
import org.eclipse.datatools.connectivity.oda.IQuery;
import org.eclipse.datatools.connectivity.oda.OdaException;
import org.springframework.jdbc.datasource.DataSourceUtils;

/**
 * {@code TntJdbcDriver} supplies an ODA JDBC Connection implementation that is aware of
 * Spring's resource management for the connections, making ODA jdbc work within a Spring
 * transaction based environment. This driver is configured via the
 * {@link #setAppContext(Object)} method with a Spring {@code DataSource} and optionally an
 * instance of {@code PreparedStatementCreator}. Without a {@code DataSource} it falls back
 * to the plain ODA JDBC connection.
 * <p>
 * For usage details see {@link #setAppContext(Object)}.
 *
 */
public class TntJdbcDriver extends OdaJdbcDriver {

    /** The entry within the {@code appContext} map to hold the Spring managed
     * data source. */
    private static final String DATASOURCE_KEY = TntJdbcDriver.class.getName() + ".dataSource";
    /** The entry within the {@code appContext} map to hold the Spring
     * {@code PreparedStatementCreator}. */
    private static final String PREPARED_STATEMENT_CREATOR_KEY = TntJdbcDriver.class.getName() + ".preparedStatementCreator";

    private DataSource dataSource;
    private Object preparedStatementCreator;

    /**
     * Configures this driver to get the data source and the prepared statement creator 
     * from the specified application context. 
     * <p>
     * The {@code appContext} has to be a {@link HashMap}. The entry 
     * with key {@link org.eclipse.birt.report.data.tntjdbc.TntJdbcDriver#DATASOURCE_KEY} points 
     * to the Spring managed {@code DataSource} and the entry with key {@link
     * org.eclipse.birt.report.data.tntjdbc.TntJdbcDriver#PREPARED_STATEMENT_CREATOR_KEY} points 
     * to the Spring {@code PreparedStatementCreator}.
     */
    public void setAppContext(Object context) throws OdaException {
        // A context that is not a HashMap fails here with ClassCastException. Missing keys leave
        // the fields null, and each call overwrites both fields, so a context without a creator
        // clears an earlier one.
        HashMap ctx = (HashMap) context;
        this.dataSource = (DataSource) ctx.get(DATASOURCE_KEY);
        this.preparedStatementCreator = ctx.get(PREPARED_STATEMENT_CREATOR_KEY);
    }

    /**
     * Gets an ODA Connector aware of Spring transaction behavior if this driver has
     * been configured with a {@code DataSource}, otherwise a plain ODA JDBC Connector.
     *
     * @param connectionClassName
     *      Ignored by this implementation.
     * @return An ODA Connector, Spring transaction aware if a {@code DataSource} is configured.
     * @see org.eclipse.birt.report.data.tntjdbc.TntJdbcDriver#setAppContext(Object)
     */
    public IConnection getConnection(String connectionClassName) throws OdaException {
        // The choice is made per call. Inner connections read the driver's fields when they run,
        // not a copy taken here, so a later setAppContext also affects connections already handed
        // out.
        if (this.dataSource != null) {
            return new TntConnection();
        } else {
            return new Connection();
        }
    }

    /**
     * A Spring resource management aware ODA JDBC connector. The only difference to the usual
     * ODA JDBC Connector is that with {@link #open(Properties)} the connection is taken
     * from the Spring managed {@code DataSource} and with {@link #close()} the connection
     * will be given back to that {@code DataSource}.
     */
    @SuppressWarnings("UseSpecificCatch")
    private class TntConnection extends Connection {

        /**
         * Inside an active Spring transaction, DataSourceUtils returns the connection bound to
         * that transaction, so report queries see its uncommitted work.
         */
        public void open(Properties connProperties) throws OdaException {
            // The connection properties are ignored; the Spring DataSource supplies the connection.
            jdbcConn = org.springframework.jdbc.datasource.
                            DataSourceUtils.getConnection(dataSource);
        }

        @Override
        public IQuery newQuery(String queryText) throws OdaException {
            // When a creator is configured, queryText is not used; the creator alone defines the
            // SQL and its parameters.
            if (preparedStatementCreator != null) {
                return new TntStatement(jdbcConn, preparedStatementCreator);
            } else {
                return super.newQuery(queryText);
            }
        }

        public void close() throws OdaException {
            // Makes close before open, or a repeated close, a no-op.
            if (jdbcConn == null) {
                return;
            }
            // For a connection bound to the current transaction, this only releases it and does
            // not close it, so the transaction stays usable.
            org.springframework.jdbc.datasource.
                DataSourceUtils.releaseConnection(jdbcConn, dataSource);
            // Cleared so that a second close cannot release the same connection twice.
            jdbcConn = null;
        }

    }

    private class TntStatement extends Statement {

        private Object psc;

        public TntStatement(java.sql.Connection conn, Object psc)
                throws OdaException
        {
            super(conn);
            this.psc = psc;
        }

        @Override
        @SuppressWarnings("UseSpecificCatch")
        public void prepare(String queryText) throws OdaException {
            Method createPrepStatementMethod = null;
            try {
                // Found by name, so any object with a public
                // createPreparedStatement(java.sql.Connection) method works, not only a Spring
                // implementation.
                createPrepStatementMethod = this.psc.getClass().
                        getMethod("createPreparedStatement",
                        java.sql.Connection.class);
                // The creator must return a PreparedStatement. Any other type raises
                // ClassCastException, which the catch below wraps.
                this.preStat = (PreparedStatement)
                        createPrepStatementMethod.invoke(this.psc, this.conn);
            } catch (Exception e) {
                // A missing method, an exception from the creator or a wrong return type all
                // become an OdaException with the original as its cause.
                throw new OdaException(e);
            }
        }

        // Parameter setters are no-ops; the statement comes fully prepared from the creator.

        @Override
        public void setBigDecimal(int parameterIndex, BigDecimal x)
                throws OdaException {
        }

        @Override
        public void setBigDecimal(String parameterName, BigDecimal x)
                throws OdaException {
        }

        @Override
        public void setDate(int parameterIndex, Date date) throws OdaException {
        }

        @Override
        public void setDate(String parameterName, Date date) throws OdaException {
        }

        @Override
        public void setDouble(int parameterIndex, double d) throws OdaException {
        }

        @Override
        public void setDouble(String parameterName, double d) throws OdaException {
        }

        @Override
        public void setInt(int parameterIndex, int x) throws OdaException {
        }

        @Override
        public void setInt(String parameterName, int x) throws OdaException {
        }

        @Override
        public void setString(int parameterIndex, String x) throws OdaException {
        }

        @Override
        public void setString(String parameterName, String x) throws OdaException {
        }

        @Override
        public void setTime(int parameterIndex, Time x) throws OdaException {
        }

        @Override
        public void setTime(String parameterName, Time x) throws OdaException {
        }

        @Override
        public void setTimestamp(int parameterIndex, Timestamp x)
                throws OdaException {
        }

        @Override
        public void setTimestamp(String parameterName, Timestamp x)
                throws OdaException {
        }

    }

}
