package com.brinonix.services.server.util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.EnumSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.api.Permission;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.common.util.UUIDGenerator;
import com.brinonix.services.server.Main;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.db.DBConnection;

/**
 * The levels grid: every level with its inherited levels and permissions, and the default levels.
 * Immutable once built; a new instance replaces it when sysconfig access_cache_dirty changes (the
 * web application's cache watches the same value).
 */
public class AccessCache {

	static final Logger log = Logger.getLogger(AccessCache.class.getName());

	public static final String VERSION_KEY = "access_cache_dirty";

	private static final String SQL_ACCESS_USER = "SELECT bf_level FROM bf_access WHERE bf_userid=?";
	private static final String SQL_ACCESS_INHERITANCE =
			"SELECT bf_level,bf_groupid FROM bf_access WHERE bf_userid=0 ORDER BY bf_level";
	private static final String SQL_ACCESS_PERMS = "SELECT bf_level,bf_tag FROM bf_ptable ORDER BY bf_level";
	private static final String SQL_ALL_LEVELS = "SELECT bf_level,bf_def FROM bf_levels";

	private static volatile AccessCache cache = null;

	private final ArrayList<AccessData> levelData = new ArrayList<AccessData>();
	private final BitSet all = new BitSet();
	private final BitSet defaults = new BitSet();
	private final String version;

	/**
	 * @return the cache, built through the server's context on first use (empty if that fails,
	 *         so the next check builds it)
	 */
	public static AccessCache get() {
		AccessCache c = cache;
		if (c == null) {
			ServerContext ctx = Main.getServerContext();
			synchronized (ctx) {
				try {
					check(ctx);
				} catch (ServiceException se) {
					log.log(Level.WARNING, "Access cache not loaded", se);
					cache = new AccessCache();
				}
			}
			c = cache;
		}
		return c;
	}

	/**
	 * Rebuilds the cache when its version differs from access_cache_dirty.
	 */
	public static void check(ServerContext ctx) throws ServiceException {
		DBConnection dbc = ctx.getDBConnection();
		String version = TextUtils.toString(dbc.getSysParam(VERSION_KEY), "");
		AccessCache c = cache;
		if (c != null && version.equals(c.version)) {
			return;
		}
		log.info((c == null) ? "check: Initializing" : "check: MISS");
		cache = new AccessCache(dbc, version);
	}

	/**
	 * Marks every cache of the access tables stale, after a change to groups or permissions.
	 */
	public static void dirty(ServerContext ctx) throws ServiceException {
		ctx.getDBConnection().setSysParam(ctx, VERSION_KEY, UUIDGenerator.getInstance().generateHexString());
		check(ctx);
	}

	private AccessCache() {
		version = null;
	}

	private AccessCache(DBConnection dbc, String version) throws ServiceException {
		PreparedStatement ps = dbc.prepare(SQL_ALL_LEVELS);
		try {
			ResultSet rs = dbc.query(ps);
			while (dbc.next(rs)) {
				int level = dbc.getInt(rs, 1);
				if (level <= 0) continue;
				while (levelData.size() <= level) levelData.add(null);
				all.set(level);
				levelData.set(level, new AccessData());
				if (TextUtils.toBoolean(dbc.getString(rs, 2), false)) defaults.set(level);
			}
		} finally {
			dbc.close(ps);
		}
		ps = dbc.prepare(SQL_ACCESS_INHERITANCE);
		try {
			ResultSet rs = dbc.query(ps);
			while (dbc.next(rs)) {
				AccessData data = grid(dbc.getInt(rs, 1));
				int parent = dbc.getInt(rs, 2);
				if (data != null && parent > 0) data.levels.set(parent);
			}
		} finally {
			dbc.close(ps);
		}
		ps = dbc.prepare(SQL_ACCESS_PERMS);
		try {
			ResultSet rs = dbc.query(ps);
			while (dbc.next(rs)) {
				AccessData data = grid(dbc.getInt(rs, 1));
				String tag = dbc.getString(rs, 2);
				try {
					if (data != null) data.perms.add(Permission.lookup(tag));
				} catch (APIException e) {
					log.warning("Unknown permission " + tag);
				}
			}
		} finally {
			dbc.close(ps);
		}
		this.version = version;
		if (log.isLoggable(Level.FINE)) log.fine("Levels: all=" + all + " defaults=" + defaults);
	}

	private AccessData grid(int level) {
		return (level > 0 && level < levelData.size()) ? levelData.get(level) : null;
	}

	public boolean isValidLevel(int level) {
		return (level > 0) && all.get(level);
	}

	public BitSet getAllLevels() {
		return (BitSet) all.clone();
	}

	/**
	 * @return the default levels, limited to those of access when given
	 */
	public BitSet getDefaultLevels(AccessData access) {
		BitSet d = (BitSet) defaults.clone();
		if (access != null) d.and(access.getLevels());
		return d;
	}

	/**
	 * @return the permissions of a level with those it inherits
	 */
	public EnumSet<Permission> getGroupPermissions(int level) {
		BitSet b = new BitSet();
		if (level > 0) b.set(level);
		return flatten(b).perms;
	}

	/**
	 * @return the groups the user is a direct member of
	 */
	public BitSet getDirectGroups(ServerContext ctx, int uid) throws ServiceException {
		BitSet direct = new BitSet();
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(SQL_ACCESS_USER);
		try {
			dbc.setInt(ps, 1, uid);
			ResultSet rs = dbc.query(ps);
			while (dbc.next(rs)) {
				int level = dbc.getInt(rs, 1);
				if (level > 0) direct.set(level);
			}
		} finally {
			dbc.close(ps);
		}
		return direct;
	}

	/**
	 * @return the user's flattened access; uid 0 (system) and 1 (root) get all, others below 1 none
	 */
	public AccessData getUserAccess(ServerContext ctx, int uid) throws ServiceException {
		if (uid == 0 || uid == 1) return AccessData.ROOT_ACCESS;
		if (uid < 0) return AccessData.NO_ACCESS;
		return flatten(getDirectGroups(ctx, uid));
	}

	private AccessData flatten(BitSet levels) {
		BitSet todo = (BitSet) levels.clone();
		AccessData flat = new AccessData();
		int level;
		while ((level = todo.nextSetBit(1)) > 0) {
			flat.levels.set(level);
			AccessData donor = grid(level);
			if (donor != null) {
				todo.or(donor.levels);
				flat.perms.addAll(donor.perms);
			}
			todo.andNot(flat.levels);
		}
		return flat;
	}
}
