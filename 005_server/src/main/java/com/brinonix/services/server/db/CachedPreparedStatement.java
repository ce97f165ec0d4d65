/*
 * Wraps a JDBC PreparedStatement and forwards every call unchanged to ps with the same arguments,
 * returning its result as is. When a forwarded call fails with SQLException, the method first
 * passes the cache key to dbc.invalidate and then rethrows the same exception. close() instead
 * does this in a finally block, so it happens on every close. Unchecked exceptions from ps pass
 * through the other methods without reaching invalidate. The class keeps no state beyond the three
 * final fields set at construction. Result sets, metadata and warnings come back from ps
 * unwrapped, so later failures on them do not reach invalidate.
 */
package com.brinonix.services.server.db;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * PreparedStatement wrapper that drops its cache entry from the owning
 * DBConnection whenever the wrapped statement fails or is closed.
 */
public class CachedPreparedStatement implements java.sql.PreparedStatement {

    /**
     * The DBConnection whose cache holds this CachedPreparedStatement
     */
    public final DBConnection dbc;

    /**
     * The cache key under which this CachedPreparedStatement is stored
     */
    public final String key;
    /**
     * The PreparedStatement backing up this CachedPreparedStatement
     */
    public final PreparedStatement ps;

    /**
     * Package-private, so only code in this package can create instances, supplying the owning
     * connection, the key and the driver statement. No argument is checked; with a null dbc, the
     * first failing call or close() ends in a NullPointerException from the invalidate call rather
     * than the driver's exception.
     */
    CachedPreparedStatement(DBConnection dbc, String key, PreparedStatement ps) {
        this.dbc = dbc;
        this.key = key;
        this.ps = ps;
    }

    /**
     * Adds the parameters currently bound on ps to its batch. A rejected addition invalidates the
     * key just like a failed execute would.
     */
    public void addBatch() throws SQLException {
        try {
            this.ps.addBatch();
        } catch (SQLException sqle) {
            // Invalidation comes before the rethrow, so the cache is updated even when the caller
            // catches and ignores the exception.
            this.dbc.invalidate(this.key);
            // Rethrows the same instance rather than wrapping it, so callers still see the
            // driver's SQLState, vendor code and any chained exceptions.
            throw sqle;
        }
    }

    /**
     * Statement-level overload that takes raw SQL. Under the JDBC contract a PreparedStatement
     * rejects it with SQLException, and that rejection also invalidates the key here.
     */
    public void addBatch(String sql) throws SQLException {
        try {
            this.ps.addBatch(sql);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }

    }

    /**
     * A successful cancel leaves the cache alone. If an execute running elsewhere is aborted and
     * throws SQLException, that execute's own catch calls invalidate instead.
     */
    public void cancel() throws SQLException {
        try {
            this.ps.cancel();
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }

    }

    public void clearBatch() throws SQLException {
        try {
            this.ps.clearBatch();
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }

    }

    /**
     * The wrapper keeps no copy of parameter values, so values bound by earlier calls stay on ps
     * until they are overwritten or cleared here.
     */
    public void clearParameters() throws SQLException {
        try {
            this.ps.clearParameters();
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }

    }

    public void clearWarnings() throws SQLException {
        try {
            this.ps.clearWarnings();
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }

    }

    /**
     * Uses finally instead of catch, so invalidate runs whether ps.close() returns normally,
     * throws SQLException or throws an unchecked exception. Every close therefore hands the key to
     * dbc, including a second close of an already closed statement.
     */
    public void close() throws SQLException {
        try {
            this.ps.close();
        } finally {
            // Runs after ps.close() has finished. An exception thrown from invalidate here
            // replaces any exception close() was propagating.
            this.dbc.invalidate(this.key);
        }
    }

    /**
     * Returns true when the first result is a ResultSet and false for an update count or no
     * result, as reported by ps. Read the result itself through getResultSet or getUpdateCount
     * below.
     */
    public boolean execute() throws SQLException {

        try {
            return this.ps.execute();
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }
    }

    /**
     * Like the other overloads that take an SQL string, this goes to ps unchanged. A
     * PreparedStatement is expected to refuse it, and that SQLException invalidates the key.
     */
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
        try {
            return this.ps.execute(sql, autoGeneratedKeys);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }
    }

    public boolean execute(String sql, int[] columnIndexes) throws SQLException {
        try {
            return this.ps.execute(sql, columnIndexes);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }
    }

    public boolean execute(String sql, String[] columnNames) throws SQLException {
        try {
            return this.ps.execute(sql, columnNames);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }
    }

    public boolean execute(String sql) throws SQLException {
        try {
            return this.ps.execute(sql);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }
    }

    /**
     * Returns one update count per batched parameter set, in the order they were added; three
     * addBatch() calls give a three-element array. BatchUpdateException is a subclass of
     * SQLException, so a partly applied batch also invalidates the key before rethrowing.
     */
    public int[] executeBatch() throws SQLException {
        try {
            return this.ps.executeBatch();
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }
    }

    /**
     * The ResultSet comes straight from ps, so errors raised later by next() or the getters on it
     * bypass this class and do not invalidate the key. Closing that ResultSet does not touch the
     * cache either.
     */
    public ResultSet executeQuery() throws SQLException {
        try {
            return this.ps.executeQuery();
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }
    }

    public ResultSet executeQuery(String sql) throws SQLException {
        try {
            return this.ps.executeQuery(sql);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }
    }

    /**
     * Returns the row count from ps. For example, an UPDATE that matches 3 rows returns 3, and a
     * statement that returns nothing yields 0.
     */
    public int executeUpdate() throws SQLException {
        try {
            return this.ps.executeUpdate();
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }
    }

    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        try {
            return this.ps.executeUpdate(sql, autoGeneratedKeys);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }
    }

    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
        try {
            return this.ps.executeUpdate(sql, columnIndexes);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }
    }

    public int executeUpdate(String sql, String[] columnNames) throws SQLException {
        try {
            return this.ps.executeUpdate(sql, columnNames);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }
    }

    public int executeUpdate(String sql) throws SQLException {
        try {
            return this.ps.executeUpdate(sql);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }
    }

    /**
     * Returns the Connection that ps reports, not dbc. Even a plain read like this invalidates the
     * key when the driver throws, for example because ps is already closed.
     */
    public java.sql.Connection getConnection() throws SQLException {
        try {
            return this.ps.getConnection();
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }
    }

    public int getFetchDirection() throws SQLException {
        try {
            return this.ps.getFetchDirection();
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }
    }

    /**
     * Reports ps's current fetch size hint. Any value set through setFetchSize stays on ps across
     * executions of the cached statement.
     */
    public int getFetchSize() throws SQLException {
        try {
            return this.ps.getFetchSize();
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }
    }

    /**
     * The generated-keys ResultSet is returned unwrapped, like the other result sets, so failures
     * while reading it do not reach invalidate.
     */
    public ResultSet getGeneratedKeys() throws SQLException {
        try {
            return this.ps.getGeneratedKeys();
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }
    }

    public int getMaxFieldSize() throws SQLException {
        try {
            return this.ps.getMaxFieldSize();
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }
    }

    public int getMaxRows() throws SQLException {
        try {
            return this.ps.getMaxRows();
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }
    }

    /**
     * Describes the columns the query would return, as reported by ps. A driver may return null
     * when it cannot tell before execution, and that null is passed through.
     */
    public java.sql.ResultSetMetaData getMetaData() throws SQLException {
        try {
            return this.ps.getMetaData();
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }
    }

    /**
     * Moves ps to its next result and closes the current ResultSet. It returns true only when the
     * new current result is a ResultSet.
     */
    public boolean getMoreResults() throws SQLException {
        try {
            return this.ps.getMoreResults();
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }
    }

    /**
     * current is expected to be one of Statement.CLOSE_CURRENT_RESULT, KEEP_CURRENT_RESULT or
     * CLOSE_ALL_RESULTS. It is forwarded unchecked, so an unknown value is left for ps to reject,
     * which then invalidates the key.
     */
    public boolean getMoreResults(int current) throws SQLException {
        try {
            return this.ps.getMoreResults(current);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }
    }

    public java.sql.ParameterMetaData getParameterMetaData() throws SQLException {
        try {
            return this.ps.getParameterMetaData();
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }
    }

    /**
     * Timeout in seconds as held by ps; 0 means no limit.
     */
    public int getQueryTimeout() throws SQLException {
        try {
            return this.ps.getQueryTimeout();
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }
    }

    public ResultSet getResultSet() throws SQLException {
        try {
            return this.ps.getResultSet();
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }
    }

    public int getResultSetConcurrency() throws SQLException {
        try {
            return this.ps.getResultSetConcurrency();
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }
    }

    public int getResultSetHoldability() throws SQLException {
        try {
            return this.ps.getResultSetHoldability();
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }
    }

    public int getResultSetType() throws SQLException {
        try {
            return this.ps.getResultSetType();
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }
    }

    /**
     * Returns -1 when the current result is a ResultSet or there are no more results. Otherwise it
     * returns the row count of the current update.
     */
    public int getUpdateCount() throws SQLException {
        try {
            return this.ps.getUpdateCount();
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }
    }

    /**
     * Warnings are returned as a value, not thrown, so they never trigger invalidate. Only a
     * failure to read them does.
     */
    public java.sql.SQLWarning getWarnings() throws SQLException {
        try {
            return this.ps.getWarnings();
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }
    }

    public void setArray(int i, Array x) throws SQLException {
        try {
            this.ps.setArray(i, x);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }

    }

    /**
     * length is the number of bytes ps should take from x. The wrapper neither reads nor closes x;
     * the stream is handed to ps as is.
     */
    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
        try {
            this.ps.setAsciiStream(parameterIndex, x, length);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }

    }

    /**
     * Parameter indexes are 1-based and checked only by ps. An out-of-range index throws there and
     * also invalidates the cached statement.
     */
    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
        try {
            this.ps.setBigDecimal(parameterIndex, x);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }

    }

    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
        try {
            this.ps.setBinaryStream(parameterIndex, x, length);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }

    }

    public void setBlob(int i, Blob x) throws SQLException {
        try {
            this.ps.setBlob(i, x);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }

    }

    public void setBoolean(int parameterIndex, boolean x) throws SQLException {
        try {
            this.ps.setBoolean(parameterIndex, x);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }

    }

    public void setByte(int parameterIndex, byte x) throws SQLException {
        try {
            this.ps.setByte(parameterIndex, x);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }

    }

    public void setBytes(int parameterIndex, byte[] x) throws SQLException {
        try {
            this.ps.setBytes(parameterIndex, x);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }

    }

    /**
     * length counts characters, not bytes. Reader handling is left entirely to ps.
     */
    public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
        try {
            this.ps.setCharacterStream(parameterIndex, reader, length);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }

    }

    public void setClob(int i, java.sql.Clob x) throws SQLException {
        try {
            this.ps.setClob(i, x);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }

    }

    public void setCursorName(String name) throws SQLException {
        try {
            this.ps.setCursorName(name);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }

    }

    /**
     * cal gives ps the time zone used to build the stored date. The two-argument form below relies
     * on the driver's default zone instead.
     */
    public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
        try {
            this.ps.setDate(parameterIndex, x, cal);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }

    }

    public void setDate(int parameterIndex, Date x) throws SQLException {
        try {
            this.ps.setDate(parameterIndex, x);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }

    }

    public void setDouble(int parameterIndex, double x) throws SQLException {
        try {
            this.ps.setDouble(parameterIndex, x);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }

    }

    /**
     * Changes a setting on ps that persists across later executions. For a prepared statement the
     * SQL was already parsed when ps was created.
     */
    public void setEscapeProcessing(boolean enable) throws SQLException {
        try {
            this.ps.setEscapeProcessing(enable);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }

    }

    public void setFetchDirection(int direction) throws SQLException {
        try {
            this.ps.setFetchDirection(direction);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }

    }

    /**
     * Fetch size is only a hint; 0 lets the driver choose. A negative value is left for ps to
     * reject.
     */
    public void setFetchSize(int rows) throws SQLException {
        try {
            this.ps.setFetchSize(rows);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }

    }

    public void setFloat(int parameterIndex, float x) throws SQLException {
        try {
            this.ps.setFloat(parameterIndex, x);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }

    }

    /**
     * Example of the index rule: with two placeholders, setInt(3, 5) makes ps throw SQLException.
     * The key is then invalidated even though the SQL text itself is fine.
     */
    public void setInt(int parameterIndex, int x) throws SQLException {
        try {
            this.ps.setInt(parameterIndex, x);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }

    }

    public void setLong(int parameterIndex, long x) throws SQLException {
        try {
            this.ps.setLong(parameterIndex, x);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }

    }

    /**
     * 0 means no limit on column value length. The setting stays on ps for every later execution
     * through this wrapper.
     */
    public void setMaxFieldSize(int max) throws SQLException {
        try {
            this.ps.setMaxFieldSize(max);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }

    }

    /**
     * Caps the rows a ResultSet from ps can hold; 0 means no limit. Rows beyond the cap are
     * dropped by the driver without error.
     */
    public void setMaxRows(int max) throws SQLException {
        try {
            this.ps.setMaxRows(max);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }

    }

    /**
     * sqlType is a java.sql.Types code. typeName is used by ps for user-defined and REF types, and
     * it is passed through unchanged in either case.
     */
    public void setNull(int paramIndex, int sqlType, String typeName) throws SQLException {
        try {
            this.ps.setNull(paramIndex, sqlType, typeName);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }

    }

    public void setNull(int parameterIndex, int sqlType) throws SQLException {
        try {
            this.ps.setNull(parameterIndex, sqlType);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }

    }

    /**
     * scale is passed through unchecked and applies to DECIMAL and NUMERIC targets. For example,
     * scale 2 keeps two digits after the decimal point.
     */
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scale) throws SQLException {
        try {
            this.ps.setObject(parameterIndex, x, targetSqlType, scale);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }

    }

    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
        try {
            this.ps.setObject(parameterIndex, x, targetSqlType);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }

    }

    /**
     * Without a target type, ps chooses the SQL type from x's Java class. A class it cannot map
     * raises SQLException and invalidates the key.
     */
    public void setObject(int parameterIndex, Object x) throws SQLException {
        try {
            this.ps.setObject(parameterIndex, x);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }

    }

    /**
     * Seconds before ps gives up on an execution; 0 means no timeout. A timeout that fires
     * surfaces as SQLException from the execute call, which then invalidates the key.
     */
    public void setQueryTimeout(int seconds) throws SQLException {
        try {
            this.ps.setQueryTimeout(seconds);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }

    }

    public void setRef(int i, Ref x) throws SQLException {
        try {
            this.ps.setRef(i, x);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }

    }

    public void setShort(int parameterIndex, short x) throws SQLException {
        try {
            this.ps.setShort(parameterIndex, x);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }

    }

    public void setString(int parameterIndex, String x) throws SQLException {
        try {
            this.ps.setString(parameterIndex, x);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }

    }

    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
        try {
            this.ps.setTime(parameterIndex, x, cal);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }

    }

    public void setTime(int parameterIndex, Time x) throws SQLException {
        try {
            this.ps.setTime(parameterIndex, x);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }

    }

    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
        try {
            this.ps.setTimestamp(parameterIndex, x, cal);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }

    }

    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
        try {
            this.ps.setTimestamp(parameterIndex, x);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }

    }

    /**
     * Deprecated in JDBC. If the driver answers with SQLFeatureNotSupportedException, a subclass
     * of SQLException, the catch below still invalidates the key.
     */
    @Deprecated
    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
        try {
            this.ps.setUnicodeStream(parameterIndex, x, length);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }

    }

    public void setURL(int parameterIndex, URL x) throws SQLException {
        try {
            this.ps.setURL(parameterIndex, x);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }
    }

    /**
     * Asks ps to close itself once its result sets are closed. That automatic close happens inside
     * ps and does not pass through close() above, so nothing here calls invalidate for it.
     */
    public void closeOnCompletion() throws SQLException {
        try {
            this.ps.closeOnCompletion();
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }
    }

    public boolean isCloseOnCompletion() throws SQLException {
        try {
            return this.ps.isCloseOnCompletion();
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }
    }

    /**
     * A closed ps answers true here without throwing, so checking state does not by itself
     * invalidate the key.
     */
    public boolean isClosed() throws SQLException {
        try {
            return this.ps.isClosed();
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }
    }

    public boolean isPoolable() throws SQLException {
        try {
            return this.ps.isPoolable();
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }
    }

    /**
     * Only a hint to the driver's own statement pooling, independent of the cache that dbc keeps.
     */
    public void setPoolable(boolean poolable) throws SQLException {
        try {
            this.ps.setPoolable(poolable);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }
    }

    /**
     * Delegates straight to ps, so this wrapper's own class is never matched.
     * unwrap(CachedPreparedStatement.class) depends entirely on what ps reports, and a refusal
     * invalidates the key.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException {
        try {
            return this.ps.unwrap(iface);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }
    }

    /**
     * Likewise answers only for ps. Asking about CachedPreparedStatement itself returns whatever
     * the driver says, not true.
     */
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        try {
            return this.ps.isWrapperFor(iface);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }
    }

    /**
     * Form without a length: ps reads x until end of stream. As with every stream setter, the
     * wrapper neither buffers nor closes x.
     */
    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
        try {
            this.ps.setAsciiStream(parameterIndex, x);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }
    }

    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
        try {
            this.ps.setAsciiStream(parameterIndex, x, length);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }
    }

    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
        try {
            this.ps.setBinaryStream(parameterIndex, x);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }
    }

    /**
     * long length variant for streams larger than an int can express. It is forwarded unchanged
     * like the int form above.
     */
    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
        try {
            this.ps.setBinaryStream(parameterIndex, x, length);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }
    }

    /**
     * Builds the BLOB from a stream rather than a Blob object. The stream is passed to ps without
     * being read here.
     */
    public void setBlob(int parameterIndex, InputStream x) throws SQLException {
        try {
            this.ps.setBlob(parameterIndex, x);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }
    }

    public void setBlob(int parameterIndex, InputStream x, long length) throws SQLException {
        try {
            this.ps.setBlob(parameterIndex, x, length);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }
    }

    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
        try {
            this.ps.setCharacterStream(parameterIndex, reader);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }
    }

    public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
        try {
            this.ps.setCharacterStream(parameterIndex, reader, length);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }
    }

    public void setClob(int parameterIndex, Reader reader) throws SQLException {
        try {
            this.ps.setClob(parameterIndex, reader);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }
    }

    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
        try {
            this.ps.setClob(parameterIndex, reader, length);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }
    }

    /**
     * National-character variant of setCharacterStream. It forwards value to ps unchanged and
     * invalidates only when ps throws.
     */
    public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
        try {
            this.ps.setNCharacterStream(parameterIndex, value);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }
    }

    public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
        try {
            this.ps.setNCharacterStream(parameterIndex, value, length);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }
    }

    public void setNClob(int parameterIndex, java.sql.NClob value) throws SQLException {
        try {
            this.ps.setNClob(parameterIndex, value);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }
    }

    public void setNClob(int parameterIndex, Reader reader) throws SQLException {
        try {
            this.ps.setNClob(parameterIndex, reader);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }
    }

    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
        try {
            this.ps.setNClob(parameterIndex, reader, length);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }
    }

    /**
     * Binds value as a national character string. A driver that does not support the N-types
     * reports it through SQLException, which invalidates the key.
     */
    public void setNString(int parameterIndex, String value) throws SQLException {
        try {
            this.ps.setNString(parameterIndex, value);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }
    }

    public void setRowId(int parameterIndex, java.sql.RowId x) throws SQLException {
        try {
            this.ps.setRowId(parameterIndex, x);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }
    }

    /**
     * Last of the forwarding setters and the same pattern as all the others: xmlObject goes to ps
     * unchanged, and only an SQLException from ps triggers invalidate.
     */
    public void setSQLXML(int parameterIndex, java.sql.SQLXML xmlObject) throws SQLException {
        try {
            this.ps.setSQLXML(parameterIndex, xmlObject);
        } catch (SQLException sqle) {
            this.dbc.invalidate(this.key);
            throw sqle;
        }
    }
}
