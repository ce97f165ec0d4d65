/*
 * Wraps one JDBC connection. The constructor resolves driver, URL, port and text block size from a
 * DBConfiguration with subclass fallbacks. It registers the driver once per database type, opens
 * the connection with auto-commit off and picks an isolation level. prepare caches keyed
 * statements whose SQL comes from SqlLoader, while the dynamic variants expand $ placeholders and
 * paginate without caching. query and execute mark the transaction started or dirty, commit and
 * rollback reset the flags, and close closes cached statements and hands the connection to
 * DBConfiguration.putConnection.
 */
package com.brinonix.services.server.db;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.api.AuthContext;
import com.brinonix.services.server.api.ServerContext;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Database connections represent resource-limited entities.  These
 * &quot;expensive&quot; objects are consequently pooled and handed out on request.
 * When the calling application determines the connection is no longer needed,
 * it is returned to the pool by calling <code>close()</code>.
 */
public abstract class DBConnection {

	/**
	 * Marks a placeholder in dynamic SQL; written twice, it yields a literal $ (see replaceAll).
	 */
	public static final char SUBST_CHAR = '$';

	/**
	 * The constructor tries these in this order and keeps the first level the driver accepts.
	 */
	private static final int[] DEFAULT_ISOLATION_LEVEL_LIST = {
		Connection.TRANSACTION_READ_COMMITTED,
		Connection.TRANSACTION_SERIALIZABLE,
		Connection.TRANSACTION_REPEATABLE_READ,
		Connection.TRANSACTION_READ_UNCOMMITTED
	};

	protected static final Logger log = Logger.getLogger(DBConnection.class.getName());

	/**
	 * Tags this connection's log lines so interleaved output from several connections can be told
	 * apart.
	 */
	protected final String prefix = "SQL " + hashCode();

	protected static final String TABLES_LIST_KEY = "TableList";

	protected final DBConfiguration config;
	protected final Connection conn;

	/**
	 * Filled lazily by tableExists and replaced by refreshTablesList; null means not yet loaded.
	 */
	protected List<String> tables = null;

	/**
	 * query sets started, and execute sets both flags. commit and rollback reset both, and
	 * putConnection checks started to decide whether to roll back.
	 */
	private boolean started = false, dirty = false;

	private final int textBlockSize;

	/**
	 * Shared by all connections. When set, the log calls guarded by quiet() here and in
	 * DBConfiguration.getConnection are skipped.
	 */
	private static boolean quiet = false;

	DBConfiguration getConfig() {
		return config;
	}

	/**
	 * Checks whether the database connection is closed.
	 * 
	 * @return TRUE if the connection is closed or its state cannot be determined.
	 */
	public boolean isClosed() {
		try {
			return conn.isClosed();
		} catch (SQLException e) {
			return true;
		}
	}
	
	public static void setQuiet(boolean quiet) {
		DBConnection.quiet = quiet;
	}

	static boolean quiet() {
		return quiet;
	}

	public abstract String getDefaultDriver();

	public abstract int getDefaultTcpPort();

	public abstract String getDefaultURL();

	/**
	 * Enumerates all SQL tables in the current database.
	 * 
	 * @return A list of the tables found.
	 * @throws DBException
	 */
	public List<String> getTablesList() throws DBException {
		// Runs the TableList statement and lower-cases the first column of every row, so lookups
		// against this list must also use lower case.
		List<String> tables = new ArrayList<String>();
		PreparedStatement ps = prepare(TABLES_LIST_KEY);
		try {
            ResultSet rs = query(ps);
            while (next(rs)) {
                tables.add(getString(rs, 1).toLowerCase());
            }
        } finally {
            close(ps);
        }
		return tables;
	}

	/**
	 * Subclasses override this to change the preference order used when the connection is opened.
	 */
	protected int[] getIsolationLevelList() {
		return DEFAULT_ISOLATION_LEVEL_LIST;
	}

	public abstract String getTypeConversion(String type, String subtype);

	public abstract int getDefaultTextBlockSize();

	public final int getTextBlockSize() {
		return textBlockSize;
	}

	// Initializes the database connection using settings in brinonix.conf.
	protected DBConnection(DBConfiguration config) throws DBException {
		this.config = config;
		String database = config.getDatabase();
		String driver = config.getDriver();
		String hostname = config.getHostname();
		String password = config.getPassword();

		DBType provider = config.getProvider();
		int tcpPort = config.getTcpPort();
		String url = config.getUrl();
		String username = config.getUsername();

		// An empty driver or URL and a non-positive port fall back to the subclass's defaults.
		if (TextUtils.isEmpty(driver)) {
			driver = getDefaultDriver();
		}
		if (TextUtils.isEmpty(url)) {
			url = getDefaultURL();
		}
		if (tcpPort <= 0) {
			tcpPort = getDefaultTcpPort();
		}

		url = url.replaceAll("<!--DBNAME-->", database).replaceAll("<!--DBHOST-->", hostname)
		        .replaceAll("<!--DBPORT-->", String.valueOf(tcpPort));

		try {
			initDriver(provider, driver, url);
		} catch (DBException dbe) {
			if (!quiet)
				log.log(Level.SEVERE, "Exception during driver load", dbe);
			throw dbe;
		}

		if (!quiet)
			log.info("Creating a new DBConnection using " + provider.code);

		try {
			// Perform our connection here
			conn = DriverManager.getConnection(url, username, password);
			// With auto-commit off, statements build up a transaction that only commit, rollback
			// or putConnection end.
			conn.setAutoCommit(false);
		} catch (SQLException se) {
			if (!quiet)
				log.log(Level.SEVERE, "Exception during connection", se);
			throw new DriverException("ConnectError - URL: " + url + ", Username: " + username, se);
		}

		// Use the first isolation level the driver accepts.
		for (int isolationLevel : getIsolationLevelList()) {
			// If every level is rejected, the loop ends with none set and the driver's default
			// isolation stays.
			try {
				conn.setTransactionIsolation(isolationLevel);
			} catch (SQLException se) {
				log.warning(se.toString());
				continue;
			}
			break;
		}

		int size = config.getTextBlockSize();
		// A configured size of 0 or more is kept; the configuration's -1 default selects the
		// subclass value.
		this.textBlockSize = ((size >= 0) ? size : getDefaultTextBlockSize());
	}

	/**
	 * Driver class name registered per database type, shared by all connections and guarded by
	 * initDriver's class lock.
	 */
	private static final HashMap<DBType, String> drivers = new HashMap<DBType, String>();

	// Initializes the database driver associated with the given <code>DBType</code>.
	protected synchronized static void initDriver(DBType dbtype, String driverName, String url) throws DBException {

		// A type registers at most one driver name. The same name again is a no-op, and a
		// different one fails with DriverConflict instead of registering a second driver.
		String registeredName = drivers.get(dbtype);
		if (registeredName != null) {
			if (registeredName.equals(driverName)) {
				return;
			} else {
				throw new DriverException("DriverConflict - Driver Type: " + dbtype.code + ", Driver Name : "
				        + driverName + ", Registered Name : " + registeredName, null);
			}
		}

		try {
			Driver driver = null;
			try {
				// A driver DriverManager already has for this URL is reused before the class is
				// loaded by name. Either way it is registered, and the type is recorded only on
				// success, so a failed attempt is retried by the next connection.
				driver = DriverManager.getDriver(url);
				log.info("Located already loaded driver for database type '" + dbtype + "' driver=" + driverName + "");
			} catch (SQLException sqle) {
				// Ignore any errors as they only indicate the JDBC driver is
				// not loaded yet.
			}
			if (driver == null) {
				log.info("Loading driver class for database type '" + dbtype + "' driver=" + driverName);
				Class<?> driverClass = Class.forName(driverName);
				driver = (Driver) driverClass.newInstance();
			}
			DriverManager.registerDriver(driver);
			drivers.put(dbtype, driverName);
			log.info("Initialized driver for database type '" + dbtype + "' driver=" + driverName);
		} catch (Exception ex) {
			throw new DriverException(driverName, ex);
		}
	}

	public String[] getColumnNames(ResultSet rs) throws DBException {
		try {
			ResultSetMetaData meta = rs.getMetaData();
			int cols = meta.getColumnCount();
			String[] cdata = new String[cols];
			// JDBC columns are 1-based, so array slot 0 holds column 1.
			for (int col = 0; col < cols; col++) {
				cdata[col] = meta.getColumnName(1 + col);
			}
			return cdata;
		} catch (SQLException e) {
			throw errorResultSet(e);
		}
	}

	public void setString(PreparedStatement ps, int idx, String value) throws DBException {
		try {
			ps.setString(idx, value);
		} catch (SQLException e) {
			throw new DBException("BindError", "setString", e);
		}
	}

	public void setInt(PreparedStatement ps, int idx, int value) throws DBException {
		try {
			ps.setInt(idx, value);
		} catch (SQLException e) {
			throw new DBException("BindError", "setInt", e);
		}
	}

	public void setChar(PreparedStatement ps, int idx, char value) throws DBException {
		try {
			// Bound as a one-character string, so 'Y' is sent as "Y".
			ps.setString(idx, String.valueOf(value));
		} catch (SQLException e) {
			throw new DBException("BindError", "setChar", e);
		}
	}

	public String getString(ResultSet rs, int col) throws DBException {
		try {
			return rs.getString(col);
		} catch (SQLException e) {
			throw errorResultSet(e);
		}
	}

	public int getInt(ResultSet rs, int col) throws DBException {
		try {
			return rs.getInt(col);
		} catch (SQLException e) {
			throw errorResultSet(e);
		}
	}

	public char getChar(ResultSet rs, int col) throws DBException {
		try {
			String s = rs.getString(col);
			// Null or empty reads as a space; otherwise only the first character counts, so "YES"
			// gives 'Y'.
			return (TextUtils.isEmpty(s)) ? ' ' : s.charAt(0);
		} catch (SQLException e) {
			throw errorResultSet(e);
		}
	}

	public Object getObject(ResultSet rs, int col) throws DBException {
		try {
			return rs.getObject(col);
		} catch (SQLException e) {
			throw errorResultSet(e);
		}
	}

	/**
	 * Closes the given <code>PreparedStatement</code>.
	 * 
	 * @param ps
	 *            A <code>PreparedStatement</code> instance provided by <code>prepare</code>
	 * @throws DBException
	 */
	public void close(PreparedStatement ps) throws DBException {
		try {
			ps.close();
		} catch (SQLException e) {
			throw errorUnexpectedException(e);
		}
	}

	public void close(ResultSet rs) throws DBException {
		try {
			rs.close();
		} catch (SQLException e) {
			throw errorResultSet(e);
		}
	}

	/**
	 * Every cached statement is closed and the cache emptied. putConnection then rolls back any
	 * open transaction and pools or closes the JDBC connection.
	 */
	public void close() throws DBException {
		if (cache.size() > 0) {
			for (PreparedStatement ps : cache.values()) {
				try {
					// For cached wrappers, the wrapped statement in cps.ps is closed directly
					// rather than through the wrapper's own close.
					if (ps instanceof CachedPreparedStatement) {
						CachedPreparedStatement cps = (CachedPreparedStatement) ps;
						if (cps.ps != null) {
							cps.ps.close();
						}
					} else {
						ps.close();
					}
				} catch (SQLException sqle) {
					log.log(Level.SEVERE, "Exception while closing preparedstatement", sqle);
				}
			}
			cache.clear();
		}
		DBConfiguration.putConnection(this);
	}

	/**
	 * Closes the JDBC connection itself; putConnection uses it for connections it does not pool.
	 */
	void closeInternal() throws DBException {
		try {
			conn.close();
		} catch (SQLException sqle) {
			throw errorUnexpectedException(sqle);
		}
	}

	/**
	 * Positions the result set cursor on the next row.
	 * 
	 * @param rs
	 *            The result set.
	 * @return TRUE if there is another row.
	 * @throws DBException
	 */
	public boolean next(ResultSet rs) throws DBException {
		try {
			return rs.next();
		} catch (SQLException e) {
			throw errorResultSet(e);
		}
	}

	/**
	 * Only drops the cache entry and does not close the statement, so the next prepare of this key
	 * builds a new one.
	 */
	public void invalidate(String key) {
		cache.remove(key);
	}

	/**
	 * Returns the cached statement for key while its connection reports open. If that connection
	 * is closed or the check throws, the entry is evicted, logged as DAMAGED and rebuilt. When
	 * SqlLoader has no SQL for the key, the key itself is used as the SQL text. The new statement
	 * is wrapped in CachedPreparedStatement and cached under the key.
	 */
	public PreparedStatement prepare(String key) throws DBException {

		boolean damaged = false;

		PreparedStatement ps = cache.get(key);

		if (ps != null) {
			try {
				if (!ps.getConnection().isClosed()) {
					if (log.isLoggable(Level.FINER))
						log.finer(prefix + " prepare HIT key=" + key);
					return ps;
				}
			} catch (SQLException sqle) {
				// Ignore any errors as they are not relevant.
			}
			cache.remove(key);
			damaged = true;
		}

		String sql = lookup(key);

		if (sql == null)
			sql = key;

		if (log.isLoggable(Level.FINER))
			log.finer(prefix + " prepare " + ((damaged) ? "DAMAGED" : "MISS") + " key=" + key + " -> " + sql);

		try {
			ps = conn.prepareStatement(sql);
			ps = new CachedPreparedStatement(this, key, ps);
		} catch (SQLException e) {
			throw errorPrepareFailed(key, sql, e);
		}

		cache.put(key, ps);
		return ps;
	}

	public PreparedStatement prepare(String key, ServerContext ctx) throws DBException {
		return prepare(key, ctx, null);
	}

	/**
	 * Builds a fresh, uncached statement on each call, so the caller must close it. The key must
	 * resolve to SQL, because the lookup result goes straight into replaceAll. When a limit is
	 * given, the subclass's paginate then rewrites the expanded SQL.
	 */
	public PreparedStatement prepare(String key, ServerContext ctx, DBLimit limit) throws DBException {
		String sql = replaceAll(lookup(key), ctx);
		if (limit != null)
			sql = paginate(sql, limit);
		try {
			if (log.isLoggable(Level.FINER))
				log.finer(prefix + " prepare DYNAMIC key=" + key + " -> " + sql);
			return conn.prepareStatement(sql);
		} catch (SQLException e) {
			throw errorPrepareFailed(key, sql, e);
		}
	}

	/**
	 * Copies sql, replacing each $ and the character after it with replaceVariable's text. For
	 * "a=$L and $$x" with a root context: "a=" is copied, $L becomes "IS NOT NULL", " and " is
	 * copied, $$ becomes "$", and "x" is appended, giving "a=IS NOT NULL and $x".
	 */
	private String replaceAll(String sql, ServerContext ctx) {
		int pos = sql.indexOf(SUBST_CHAR);
		if (pos < 0)
			return sql;
		int start = 0, end = sql.length() - 1;
		StringBuilder sb = new StringBuilder(sql.length());
		do {
			if (pos > start) {
				sb.append(sql, start, pos);
			}
			// A $ in the last position has no type character, so start stays on it and the final
			// append copies it literally.
			if (pos == end) {
				start = pos;
				break;
			}
			pos++;
			char type = sql.charAt(pos);
			sb.append(replaceVariable(type, ctx));
			pos++;
			start = pos;
			pos = sql.indexOf(SUBST_CHAR, start);
		} while (pos >= 0);
		if (start <= end) {
			sb.append(sql, start, end + 1);
		}
		return sb.toString();
	}

	/**
	 * Unknown type characters yield an empty string, so $Q vanishes entirely. For $L, a root
	 * context matches any non-null level, a level string such as "1,2" gives "IN (1,2)", and an
	 * empty one gives "= -1".
	 */
	protected String replaceVariable(char type, ServerContext ctx) {
		switch (type) {
			case SUBST_CHAR:
				return String.valueOf(SUBST_CHAR);
			case 'L':
				AuthContext authctx = ctx.getAuthContext();
				if (authctx.isRoot()) {
					return "IS NOT NULL";
				}
				String s = ctx.getAuthContext().getLevelString();
				return TextUtils.isEmpty(s) ? "= -1" : "IN (" + s + ")";
		}
		return "";
	}

	protected abstract String paginate(String sql, DBLimit limit);

	/**
	 * started is set before executing, so even a failing query leaves a transaction that
	 * putConnection will roll back.
	 */
	public final ResultSet query(PreparedStatement ps) throws DBException {
		log.finest(prefix + " query");
		started = true;
		try {
			return ps.executeQuery();
		} catch (SQLException e) {
			throw errorQueryFailed(ps, e);
		}
	}

	public final int execute(PreparedStatement ps) throws DBException {
		log.finest(prefix + " execute");
		// Both flags are set before running, so commit will really commit even after a failed
		// update.
		dirty = true;
		started = true;
		try {
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw errorQueryFailed(ps, e);
		}
	}

	/**
	 * A clean transaction, with only queries or no statements, is ended by rollback instead of
	 * commit. If the commit fails, the flags stay set, so putConnection still rolls back later.
	 */
	public final void commit() throws DBException {
		if (!dirty) {
			rollback();
			return;
		}
		log.finest(prefix + " commit");
		try {
			conn.commit();
			dirty = false;
			started = false;
		} catch (SQLException e) {
			throw errorCommit(e);
		}
	}

	/**
	 * Does nothing if no statement ran since the last commit or rollback. The flags are cleared
	 * before calling the driver. On failure the connection is treated as dead: the statement cache
	 * is dropped, the JDBC connection is closed and the error is raised.
	 */
	public final void rollback() throws DBException {
		if (!started)
			return;
		log.finest(prefix + " rollback");
		try {
			dirty = false;
			started = false;
			conn.rollback();
		} catch (SQLException e) {
			log.warning("Rollback failed, so assuming connection is dead.");
			cache.clear();
			try {
				conn.close();
			} catch (SQLException sqle) {
				// Ignored; the connection is already considered dead.
			}
			throw errorRollback(e);
		}
	}

	public final boolean getTransactionStarted() {
		return started;
	}

	public final boolean getTransactionDirty() {
		return dirty;
	}

	/**
	 * Per-connection statements keyed by SQL key or raw SQL text. prepare fills it, close and a
	 * failed rollback empty it, and invalidate removes one entry.
	 */
	private final HashMap<String, PreparedStatement> cache = new HashMap<String, PreparedStatement>();

	/**
	 * These helpers log a line tagged with prefix and return the DBException rather than throwing
	 * it, so callers write throw errorX(...).
	 */
	public final DBException errorPrepareFailed(String key, String sql, Exception cause) {
		log.warning(this.prefix + " prepare failed key=" + key + " sql=" + sql);
		return new DBException("DBPrepareFailed", new String[] { key, sql }, cause);
	}

	public final DBException errorQueryFailed(PreparedStatement ps, Exception cause) {
		log.warning(this.prefix + " query failed");
		return new DBException("DBQueryFailed", new String[] { ps.toString(), cause.toString() }, cause);
	}

	public final DBException errorResultSet(Exception e) {
		log.warning(this.prefix + " result set error");
		return new DBException("DBResultSetError", e.toString(), e);
	}

	public final DBException errorUnexpectedException(Exception e) {
		log.severe(this.prefix + " unexpected exception: " + e);
		return new DBException("UnexpectedException", e.toString(), e);
	}

	public final DBException errorRollback(Exception e) {
		log.severe(this.prefix + " rollback failed: " + e);
		DBException dbe = new DBException("DBTXFailed", new String[] { "DBTXRollback", e.toString() }, e);
		dbe.getMessageObject().setIndirectionMask(1);
		return dbe;
	}

	public final DBException errorCommit(Exception e) {
		log.severe(this.prefix + " commit failed: " + e);
		DBException dbe = new DBException("DBTXFailed", new String[] { "DBTXCommit", e.toString() }, e);
		dbe.getMessageObject().setIndirectionMask(1);
		return dbe;
	}

	/**
	 * prepare(String) treats a null result here as raw SQL in the key.
	 */
	public final String lookup(String key) throws DBException {
		return SqlLoader.getInstance().getSQL(key);
	}

	/**
	 * Loads the table list on first use. Names are lower case, so "Users" is not found while
	 * "users" is, and tables created later are missed until refreshTablesList.
	 */
	public boolean tableExists(String tablename) throws DBException {
		if (tables == null)
			tables = getTablesList();
		return tables.contains(tablename);
	}

	public void refreshTablesList() throws DBException {
		tables = getTablesList();
	}

	// Returns the value of a setting from the sysconf table as an integer.
	public final int getSysParamInteger(String name, int def) throws DBException {
		return TextUtils.toInt(getSysParam(name), def);
	}

	/**
	 * Returns the value of a setting from the sysconf table as a string.
	 */
	public final String getSysParam(String name) throws DBException {
		// Returns column 3 of the first matching sysconf row, or null when no row matches.
		String value = null;
		PreparedStatement ps = prepare("sysconf.get");
		try {
            setString(ps, 1, name);
            ResultSet rs = query(ps);
            if (next(rs)) {
                value = getString(rs, 3);
            }
        } finally {
            close(ps);
        }
		return value;
	}

	public final boolean setSysParam(ServerContext ctx, String name, int value, int oldValue)
	        throws ServiceException {
		// Integers are stored as their decimal text, so 5 is stored as "5".
		return setSysParam(ctx, name, String.valueOf(value), String.valueOf(oldValue));
	}

	public final void setSysParam(ServerContext ctx, String name, int value) throws ServiceException {
		setSysParam(ctx, name, String.valueOf(value));
	}

	public final void setSysParam(ServerContext ctx, String name, String value) throws ServiceException {
		// A missing name is inserted with value as both value and default, not public, with empty
		// title and description, and the method returns. Otherwise the existing row is updated.
		// The re-check under this object's lock keeps two threads sharing it from inserting twice.
		if (getSysParam(name) == null) {
			synchronized (this) {
				if (getSysParam(name) == null) {
					addSysParam(false, name, value, value, "", "");
					return;
				}
			}
		}
		final PreparedStatement ps = prepare("sysconf.set.value");
        try {
            setString(ps, 1, value);
            setString(ps, 2, name);
            execute(ps);
        } finally {
            close(ps);
        }
	}

	public final boolean setSysParam(ServerContext ctx, String name, String value, String oldValue)
	        throws ServiceException {
		// A missing name is inserted as above, and the conditional update still runs. That update
		// changes the row only if its current value equals oldValue, and the result reports only
		// the update: true when at least one row changed.
		if (getSysParam(name) == null) {
			synchronized (this) {
				if (getSysParam(name) == null) {
					addSysParam(false, name, value, value, "", "");
				}
			}
		}
		PreparedStatement ps = prepare("sysconf.set.value.safe");
		try {
            setString(ps, 1, value);
            setString(ps, 2, name);
            setString(ps, 3, oldValue);
            return (execute(ps) > 0);
        } finally {
            close(ps);
        }
	}

	/**
	 * Adds a system parameter to the sysconf table.
	 */
	public final void addSysParam(boolean pub, String name, String val, String def, String title, String desc)
	        throws DBException {
		PreparedStatement ps = prepare("sysconf.add.param");
		try {
            // Bind order follows the sysconf.add.param parameters, not this method's arguments:
            // flag, value, name, default, title, description.
            setChar(ps, 1, ((pub) ? 'Y' : 'N'));
            setString(ps, 2, val);
            setString(ps, 3, name);
            setString(ps, 4, def);
            setString(ps, 5, title);
            setString(ps, 6, desc);
            execute(ps);
        } finally {
            close(ps);
        }
	}

	/**
	 * Deletes a system parameter from the sysconf table.
	 */
	public final boolean delSysParam(String name) throws DBException {
		// Returns true when at least one row was deleted.
		PreparedStatement ps = prepare("sysconf.del");
		try {
            setString(ps, 1, name);
            return (execute(ps) > 0);
        } finally {
            close(ps);
        }
	}

}
