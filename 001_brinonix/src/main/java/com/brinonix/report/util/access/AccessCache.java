package com.brinonix.report.util.access;

import com.brinonix.report.util.ConnectionFactory;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.report.util.sysconfig.SysConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;

/**
 * These cached inheritance might get out of date because the
 * expectation is that groups really don't change much. So the
 * cached values cache long lived naked levels, not user supplemental
 * permissions.
 */
public class AccessCache {
	static final Logger log = Logger.getLogger(AccessCache.class.getName());
	
	private static final String SQL_ACCESS_USER =
			"SELECT bf_level FROM bf_access WHERE bf_userid=?";
	
	private static final String SQL_ACCESS_INHERITANCE =
			"SELECT bf_level,bf_groupid FROM bf_access WHERE bf_userid=0 ORDER BY bf_level";
	private static final String SQL_ACCESS_PERMS =
			"SELECT bf_level,bf_tag FROM bf_ptable ORDER BY bf_level";
		
	private static final String SQL_ALL_LEVELS =
		"SELECT bf_level,bf_def FROM bf_levels";

	private static AccessCache cache = null;
	
	/**
	 * Builds the cache for the first time. Could fail if
	 * DB is not started or bad SQL connection parameters.
	 * 
	 * If called more than once, the cache is only rebuilt
	 * when stale, and the instance is swapped atomically
	 * so calls to check() or get() need no locking.
	 */
	public static void init(ServletContext ctx) throws SQLException {
		log.fine("init");
		check(ctx);
	}

	/**
	 * Returns the current cache instance, null until check()
	 * has succeeded once. Updates are atomic so we don't
	 * require locking on this call.
	 */
	public static AccessCache get() {
		return cache;
	}

	private final ArrayList<AccessData> levelData = new ArrayList<AccessData>();
	
	private final BitSet all = new BitSet();
	private final BitSet defaults = new BitSet();

	/**
	 * Returns a copy of all known levels
	 */
	public BitSet getAllLevels() {
		return (BitSet)all.clone();
	}

	private String version = "Bogus initial value";
	
	/**
	 * Used by people to compare the version of this cache
	 * to the instance in the DB.
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * Returns whether the provided level number exists in the
	 * database levels table.
	 */
	public boolean isValidLevel(int level) {
		return (level > 0) && all.get(level);
	}
	
	/**
	 * Returns whether the provided level set exists in the
	 * database levels table.
	 */
	public boolean isValidLevelSet(BitSet levels) {
		if (levels == null) return false;
		BitSet need = (BitSet)levels.clone();
		need.andNot(all);
		return (need.nextSetBit(1) < 0);
	}
	/**
	 * Returns the default levels for given user.
	 */
	public BitSet getDefaultLevels(AccessData access) {		
		BitSet defaults = (BitSet)this.defaults.clone();
		if(access != null) {
			defaults.and(access.getLevels());
		}
		return defaults;
	}

	/**
	 * Checks whether the cached access tags are up-to-date, 
	 * and refreshes the cache if not.
	 * 
	 * This is also the updater for init
	 */
	public static void check(ServletContext ctx) throws SQLException {
		Connection dbc = getConnection(ctx);
		try {
			AccessCache cache = AccessCache.cache;
			String version = SysConfig.getSysConfigValue(dbc, "access_cache_dirty");
			if (cache == null) {
				// First time
				log.info("check: Initializing");
			} else {
				if (version.equals(cache.version)) {
					log.fine("check: hit");
					return;
				}
				log.info("check: MISS");
			}
			// Immutable, protect against race updates by
			// overwriting the pointer atomically. If something
			// old sits around it will still sort of work.
			AccessCache.cache = new AccessCache(ctx, version);
		} finally {
			if (dbc != null) {
				dbc.close();
			}
		}
	}

	/**
	 * This constructs the cache, which should be immutable
	 * after we are done. Constructing is done once if the
	 * cache is stale or empty.
	 */
	private AccessCache(ServletContext ctx, String version) throws SQLException {
		Connection dbc = getConnection(ctx);
		try {
			refreshLevels(dbc);
			refreshInheritance(dbc);
			refreshPermissions(dbc);
			this.version = version;  // Only assign upon success!
			if (log.isLoggable(Level.FINE)) {
				log.fine("Levels: all=" + all.toString());
				log.fine("Levels: defaults=" + defaults.toString());
				if (log.isLoggable(Level.FINEST)) {
					for (int i = all.nextSetBit(1); i > 0; i = all.nextSetBit(i + 1)) {
						if (i >= levelData.size()) {
							log.warning("Inheritance: " + i + " NOT VALID");
						} else {
							log.finest("Inheritance: " + i + " <- " + levelData.get(i).getLevelString());
						}
					}
				}
			}
		} finally {
			if (dbc != null) {
				dbc.close();
			}
		}
	}

	/**
	 * Loads all the levels from SQL table bf_levels into a
	 * by-level grid, and records which of them are defaults.
	 */
	void refreshLevels(Connection dbc) throws SQLException {
		PreparedStatement ps = null;
		try {
			ps = dbc.prepareStatement(SQL_ALL_LEVELS);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				int level = rs.getInt(1);
				if (level <= 0) continue;
				if (level >= levelData.size()) {
					int delta = (level - levelData.size()) + 10;
					for (int i = 0; i < delta; i++) {
						levelData.add(null);
					}
				}
				all.set(level);
				levelData.set(level, new AccessData());
				if (TextUtils.toBoolean(rs.getString(2), false)) {
					defaults.set(level);
				}
			}
		} finally {
			if (ps != null) {
				ps.close();
			}
		}
	}
	
	/**
	 * Loads the naked parent level IDs of each level from
	 * SQL table bf_access (rows with user ID 0).
	 */
	void refreshInheritance(Connection dbc) throws SQLException {
		int last = Integer.MIN_VALUE;
		AccessData data = null;
		PreparedStatement ps = null;
		try {
			ps = dbc.prepareStatement(SQL_ACCESS_INHERITANCE);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				int level = rs.getInt(1);
				if (level != last) {
					if (level <= 0) continue;
					if (level >= levelData.size()) continue;
					data = levelData.get(level);
					if (data == null) continue;
					last = level;
				}
				int parent = rs.getInt(2);
				if (parent > 0) {
					BitSet levels = data.levels;
					levels.set(parent);
				}
			}
		} finally {
			if (ps != null) {
				ps.close();
			}
		}
	}
	
	/**
	 * Loads all the permissions from the bf_ptable into memory
	 */
	void refreshPermissions(Connection dbc) throws SQLException {
		int last = Integer.MIN_VALUE;
		AccessData data = null;
		PreparedStatement ps = null;
		try {
			ps = dbc.prepareStatement(SQL_ACCESS_PERMS);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				int level = rs.getInt(1);
				if (level != last) {
					if (level <= 0) continue;
					if (level >= levelData.size()) continue;
					data = levelData.get(level);
					if (data == null) continue;
					last = level;
				}
				data.perms.add(rs.getString(2));
			}
		} finally {
			if (ps != null) {
				ps.close();
			}
		}		
	}
	
	private AccessData flatten(BitSet levels) {
		BitSet todo = (BitSet)levels.clone();
		AccessData flattened = new AccessData();
		BitSet seen = flattened.levels;
		HashSet<String> perms = flattened.perms;
		int level;
		while ((level = todo.nextSetBit(1)) > 0) {
			seen.set(level);
			
			AccessData donor = (level >= levelData.size()) ? null : levelData.get(level);
			if (donor == null) {
				todo.clear(level);  // Bad level
				continue;
			}

			todo.or(donor.levels);
			todo.andNot(seen);  // skip seen already, must be cycle
			perms.addAll(donor.perms);
		}
		return flattened;
	}
	
	/**
	 * Returns the flattened access of the given user.
	 * 
	 * @param ctx the servlet context used to get a connection
	 * @param uid the user ID; 0 and 1 get root access, negative IDs get none
	 * @return the user's levels and permissions
	 * @throws SQLException
	 */
	public AccessData getUserAccess(ServletContext ctx, int uid) throws SQLException {
		if ((uid == 0) || (uid == 1)) {
			return AccessData.ROOT_ACCESS;
		}
		if (uid <= 0) {
			return AccessData.NO_ACCESS;
		}
		
		BitSet direct = new BitSet();
		
		Connection dbc = getConnection(ctx);
		PreparedStatement ps = null;
		try {
			ps = dbc.prepareStatement(SQL_ACCESS_USER);
			ps.setInt(1, uid);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				int level = rs.getInt(1);
				if (level > 0) direct.set(level);
			}
		} finally {
			if (ps != null) {
				ps.close();
			}
			if (dbc != null) {
				dbc.close();
			}
		}
		return flatten(direct);
	}
	
	private static Connection getConnection(ServletContext ctx) throws SQLException {
		return ConnectionFactory.getConnection(ctx);
	}
}
