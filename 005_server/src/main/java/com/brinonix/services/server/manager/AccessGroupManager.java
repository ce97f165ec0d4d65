/*
 * Stores access groups (numbered levels) in the database, keeps their members and permissions, and
 * resolves each group's LDAP DN through BlockManager. Every public method is static and works
 * through the context's DBConnection, running statements that it looks up by key. Each change that
 * goes through clears the shared AccessCache with AccessCache.dirty, so later permission checks
 * reload their data. Methods that change membership also write a UI cache table; if that write
 * fails, the main change still stands. Most reads and writes first check the caller's AuthContext
 * against the group's control level.
 */
package com.brinonix.services.server.manager;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.api.Permission;
import com.brinonix.services.common.dbo.AccessGroupDBO;
import com.brinonix.services.common.dbo.MessageDBO;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.api.AuthContext;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.db.DBConnection;
import com.brinonix.services.server.db.DBException;
import com.brinonix.services.server.util.AccessCache;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.logging.Logger;

/**
 * Manages instances and permissions for AccessGroups
 */
public class AccessGroupManager {
	private static final Logger log = Logger.getLogger(AccessGroupManager.class.getName());

	/**
	 * Each constant is a key handed to DBConnection.prepare to get a prepared statement; the SQL
	 * itself lives where DBConnection keeps it, so parameter positions in the methods below must
	 * match those statements.
	 */
	private static final String ACCESS_ADD = "access.add";

	private static final String ACCESS_DELETE = "access.delete";

	private static final String ACCESS_MEMBER_GROUPS = "access.member.groups";

	private static final String ACCESS_MEMBER_USERS = "access.member.users";

	private static final String ACCESS_NUKE_LEVEL = "access.nuke.level";

	private static final String ACCESS_PERM_ADD = "access.perm.add";

	private static final String ACCESS_PERM_DELETE = "access.perm.delete";

	private static final String ACCESS_PERM_NUKE = "access.perm.nuke";

	private static final String LEVEL_CREATE = "level.add";

	private static final String LEVEL_CTRL_LEVEL = "level.ctrl.level";

	private static final String LEVEL_DESC = "level.desc";

	private static final String LEVEL_DELETE = "level.delete";

	private static final String LEVEL_EXISTS = "level.exists";

	private static final String LEVEL_FIND_ALL = "level.find.all";

	private static final String LEVEL_FIND_ALL_CHILDREN = "level.find.all.children";

	private static final String LEVEL_FIND_ID = "level.find.id";

	private static final String LEVEL_FIND_NAME = "level.find.name";

	private static final String LEVEL_INUSE_ACCESS = "level.inuse.access";

	private static final String LEVEL_INUSE_BUILD = "level.inuse.build";

	private static final String LEVEL_INUSE_CLASS = "level.inuse.class";

	private static final String LEVEL_INUSE_ENV = "level.inuse.env";

	private static final String LEVEL_INUSE_FILTER = "level.inuse.filter";

	private static final String LEVEL_INUSE_INTERFACE = "level.inuse.interface";

	private static final String LEVEL_INUSE_LEVEL = "level.inuse.level";

	private static final String LEVEL_INUSE_PROJECT = "level.inuse.project";

	private static final String LEVEL_INUSE_RESULT = "level.inuse.result";

	private static final String LEVEL_INUSE_SELECTOR = "level.inuse.selector";

	private static final String LEVEL_INUSE_SERVER = "level.inuse.server";

	private static final String LEVEL_INUSE_STEP = "level.inuse.step";

	private static final String LEVEL_INUSE_USER = "level.inuse.user";

	private static final String LEVEL_NEXT_ID = "level.next.id";

	private static final String LEVEL_UPDATE = "level.update";

	/**
	 * Keys for the UI cache table, which is kept in step with membership rows; failures on these
	 * statements are only logged.
	 */
	private static final String UI_ACCESS_CACHE_ADD_USER = "ui.accesscache.add.user";

	private static final String UI_ACCESS_CACHE_ADD_GROUP = "ui.accesscache.add.group";

	private static final String UI_ACCESS_CACHE_REMOVE_USER = "ui.accesscache.remove.user";

	private static final String UI_ACCESS_CACHE_REMOVE_GROUP = "ui.accesscache.remove.group";

	/**
	 * No instances are made; all state lives in the database and in AccessCache.
	 */
	private AccessGroupManager() {
	}

	/**
	 * Maps the current row by column position: level, name, a 'Y'/other default flag, LDAP block
	 * key and control level. Any statement fed here must select its columns in that order. If
	 * getLdapDN is true, each row costs one more BlockManager lookup to turn the key into the DN.
	 */
	public static AccessGroupDBO buildAccessGroup(ServerContext ctx, ResultSet rs, boolean getLdapDN) throws DBException {
		DBConnection dbc = ctx.getDBConnection();
		AccessGroupDBO group = new AccessGroupDBO();
		group.setLevel(dbc.getInt(rs, 1));
		group.setName(dbc.getString(rs, 2));
		group.setDefault(dbc.getChar(rs, 3) == 'Y');
		String ldapKey = dbc.getString(rs, 4);
		group.setLdapKey(ldapKey);
		if (getLdapDN) {
			group.setLdapDN(BlockManager.findById(ctx, ldapKey));
		}
		group.setControlLevel(dbc.getInt(rs, 5));
		return group;
	}

	/**
	 * Next level number is the current maximum plus one. For example, a stored maximum of 12 gives
	 * 13. A negative maximum, or no row at all, gives 1.
	 */
	private static int generateKey(ServerContext ctx) throws ServiceException {
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(LEVEL_NEXT_ID);
		try {
			ResultSet rs = dbc.query(ps);
			if (dbc.next(rs)) {
				int max = dbc.getInt(rs, 1);
				if (max < 0) {
					return 1;
				}
				return max + 1;
			}
		} finally {
			dbc.close(ps);
		}
		return 1;
	}

	public static boolean exists(ServerContext ctx, String name) throws ServiceException {
		return exists(ctx, name, true);
	}

	/**
	 * If makeLevelCheck is true, any row matching the name counts. If it is false, the match
	 * counts only if the caller can access the level in column 1. The one-argument overload passes
	 * true, so a name held by a group the caller cannot see still counts as existing.
	 */
	public static boolean exists(ServerContext ctx, String name, boolean makeLevelCheck) throws ServiceException {
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(LEVEL_EXISTS);
		try {
			dbc.setString(ps, 1, name);
			ResultSet rs = dbc.query(ps);
			return (dbc.next(rs) && (makeLevelCheck || ctx.getAuthContext().canAccess(dbc.getInt(rs, 1))));
		} finally {
			dbc.close(ps);
		}
	}

	/**
	 * Validation runs before any write: the object's dead/live state, the caller's right to the
	 * requested control level, a non-empty name and a unique name. The group row is inserted only
	 * after BlockManager.create has stored the DN and returned its key.
	 */
	public static AccessGroupDBO create(ServerContext ctx, AccessGroupDBO group) throws ServiceException {
		AuthContext auth = ctx.getAuthContext();
		group.checkDead();
		auth.checkLevel(group.getControlLevel());
		if (TextUtils.isEmpty(group.getName())) {
			throw group.badName();
		}
		if (exists(ctx, group.getName())) {
			throw group.collision("Name", group.getName());
		}
		int level = generateKey(ctx);
		String ldapKey = BlockManager.create(ctx, group.getLdapDN());
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(LEVEL_CREATE);
		try {
			dbc.setInt(ps, 1, level);
			dbc.setString(ps, 2, group.getName());
			dbc.setChar(ps, 3, (group.getDefault() ? 'Y' : 'N'));
			dbc.setString(ps, 4, ldapKey);
			dbc.setInt(ps, 5, group.getControlLevel());
			dbc.execute(ps);
		} finally {
			dbc.close(ps);
		}
		// The generated level and block key are copied back onto the caller's object, so the
		// returned object matches the stored row.
		group.setLevel(level);
		group.setLdapKey(ldapKey);
		AccessCache.dirty(ctx);
		return group;
	}

	/**
	 * The caller must pass the level check for both the new control level and the existing group's
	 * control level. This stops someone from taking over a group they don't control by handing it
	 * to a level they do control.
	 */
	public static AccessGroupDBO update(ServerContext ctx, AccessGroupDBO group) throws ServiceException {
		AuthContext auth = ctx.getAuthContext();
		group.checkLive();
		// A control level of zero or less is rejected here with an invalid-ID error, before the
		// database is read.
		if (group.getControlLevel() <= 0) {
			throw APIException.invalid("AccessGroup", "ID");
		}
		auth.checkLevel(group.getControlLevel());
		if (TextUtils.isEmpty(group.getName())) {
			throw APIException.invalid("AccessGroup", "Name");
		}
		AccessGroupDBO existing = findById(ctx, group.getLevel(), true);
		if (existing == null) {
			throw APIException.invalid("AccessGroup", "ID");
		}
		auth.checkLevel(existing.getControlLevel());
		// Changing the default flag needs the extra ToggleDefGroup permission on top of the level
		// checks.
		if (group.getDefault() != existing.getDefault()) {
			auth.checkPerm(Permission.ToggleDefGroup);
		}
		if (group.getName() == null) {
			group.setName(existing.getName());
		} else if (!group.getName().equals(existing.getName()) && exists(ctx, group.getName())) {
			throw group.collision("Name", group.getName());
		}
		// BlockManager.update gets the old key and the new DN, and the key it returns is stored,
		// in case it differs from the old one.
		String ldapKey = BlockManager.update(ctx, existing.getLdapKey(), group.getLdapDN());
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(LEVEL_UPDATE);
		try {
			dbc.setString(ps, 1, group.getName());
			dbc.setChar(ps, 2, (group.getDefault() ? 'Y' : 'N'));
			dbc.setString(ps, 3, ldapKey);
			dbc.setInt(ps, 4, group.getControlLevel());
			dbc.setInt(ps, 5, group.getLevel());
			// If zero rows are updated, the group vanished between findById and this write; that
			// is reported as noRows.
			if (dbc.execute(ps) <= 0) {
				throw APIException.noRows("AccessGroup", String.valueOf(group.getLevel()));
			}
		} finally {
			dbc.close(ps);
		}
		group.setLdapKey(ldapKey);
		AccessCache.dirty(ctx);
		return group;
	}

	/**
	 * Both the non-positive check and a missing row end in the same invalid-ID error, so callers
	 * can use this as an existence check that also gives back the name.
	 */
	private static String getAccessGroupName(ServerContext ctx, int level) throws ServiceException {
		if (level > 0) {
			DBConnection dbc = ctx.getDBConnection();
			PreparedStatement ps = dbc.prepare(LEVEL_DESC);
			try {
				dbc.setInt(ps, 1, level);
				ResultSet rs = dbc.query(ps);
				if (dbc.next(rs)) {
					return dbc.getString(rs, 1);
				}
			} finally {
				dbc.close(ps);
			}
		}
		throw APIException.invalid("AccessGroup", "ID");
	}

	/**
	 * Same pattern as getAccessGroupName: a level of zero or less, or an unknown level, throws
	 * invalid ID rather than returning a sentinel.
	 */
	public static int getAccessGroupControlLevel(ServerContext ctx, int level) throws ServiceException {
		if (level > 0) {
			DBConnection dbc = ctx.getDBConnection();
			PreparedStatement ps = dbc.prepare(LEVEL_CTRL_LEVEL);
			try {
				dbc.setInt(ps, 1, level);
				ResultSet rs = dbc.query(ps);
				if (dbc.next(rs)) {
					return dbc.getInt(rs, 1);
				}
			} finally {
				dbc.close(ps);
			}
		}
		throw APIException.invalid("AccessGroup", "ID");
	}

	/**
	 * Looks up the group's name first, which also fails on an unknown level. With all set to
	 * false, inUseBy stops at the first reference, so at most one message comes back. A null list
	 * means nothing references the group.
	 */
	public static MessageDBO inUse(ServerContext ctx, int level) throws ServiceException {
		if (level <= 0) {
			throw APIException.invalid("AccessGroup", "ID");
		}
		List<MessageDBO> list = inUseBy(ctx, level, getAccessGroupName(ctx, level), false);
		return (list != null ? list.get(0) : null);
	}

	/**
	 * Runs the reference queries in a fixed order: other access groups, levels, builds, results,
	 * steps, then the simple object types. For the access and level queries the referrer's name is
	 * in column 2. For build, result and step, column 1 is the object and column 2 its project.
	 * With all set to false, the first hit returns a one-element list at once. With all set to
	 * true, every query runs and collects all hits.
	 */
	private static List<MessageDBO> inUseBy(ServerContext ctx, int level, String name, boolean all) throws ServiceException {
		List<MessageDBO> list = new ArrayList<MessageDBO>();
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(LEVEL_INUSE_ACCESS);
		try {
			dbc.setInt(ps, 1, level);
			ResultSet rs = dbc.query(ps);
			while (dbc.next(rs)) {
				list.add(MessageDBO.inUse("AccessGroup", name, "AccessGroup", dbc.getString(rs, 2)));
				if (!all) {
					return list;
				}
			}
		} finally {
			dbc.close(ps);
		}
		ps = dbc.prepare(LEVEL_INUSE_LEVEL);
		try {
			dbc.setInt(ps, 1, level);
			ResultSet rs = dbc.query(ps);
			while (dbc.next(rs)) {
				list.add(MessageDBO.inUse("AccessGroup", name, "AccessGroup", dbc.getString(rs, 2)));
				if (!all) {
					return list;
				}
			}
		} finally {
			dbc.close(ps);
		}
		ps = dbc.prepare(LEVEL_INUSE_BUILD);
		try {
			dbc.setInt(ps, 1, level);
			ResultSet rs = dbc.query(ps);
			while (dbc.next(rs)) {
				list.add(MessageDBO.inUse("AccessGroup", name, "Build", dbc.getString(rs, 1), "Project", dbc.getString(rs, 2)));
				if (!all) {
					return list;
				}
			}
		} finally {
			dbc.close(ps);
		}
		ps = dbc.prepare(LEVEL_INUSE_RESULT);
		try {
			dbc.setInt(ps, 1, level);
			ResultSet rs = dbc.query(ps);
			while (dbc.next(rs)) {
				list.add(MessageDBO.inUse("AccessGroup", name, "Build", dbc.getString(rs, 1), "Project", dbc.getString(rs, 2)));
				if (!all) {
					return list;
				}
			}
		} finally {
			dbc.close(ps);
		}
		ps = dbc.prepare(LEVEL_INUSE_STEP);
		try {
			dbc.setInt(ps, 1, level);
			ResultSet rs = dbc.query(ps);
			while (dbc.next(rs)) {
				list.add(MessageDBO.inUse("AccessGroup", name, "Step", dbc.getString(rs, 1), "Project", dbc.getString(rs, 2)));
				if (!all) {
					return list;
				}
			}
		} finally {
			dbc.close(ps);
		}
		// The || chain short-circuits. With all set to false, the first inUseByBasic that finds a
		// row returns true and skips the rest. With all set to true, inUseByBasic never returns
		// true, so every query runs and !list.isEmpty() makes the final choice. An empty result
		// ends as null, not as an empty list.
		if (inUseByBasic(dbc, level, name, LEVEL_INUSE_CLASS, "Class", list, all)
			|| inUseByBasic(dbc, level, name, LEVEL_INUSE_ENV, "Env", list, all)
			|| inUseByBasic(dbc, level, name, LEVEL_INUSE_FILTER, "Filter", list, all)
			|| inUseByBasic(dbc, level, name, LEVEL_INUSE_INTERFACE, "Interface", list, all)
			|| inUseByBasic(dbc, level, name, LEVEL_INUSE_PROJECT, "Project", list, all)
			|| inUseByBasic(dbc, level, name, LEVEL_INUSE_SELECTOR, "Selector", list, all)
			|| inUseByBasic(dbc, level, name, LEVEL_INUSE_SERVER, "Server", list, all)
			|| inUseByBasic(dbc, level, name, LEVEL_INUSE_USER, "User", list, all)
			|| !list.isEmpty()) {
			return list;
		}
		return null;
	}

	/**
	 * Shared form for referencing types whose query returns only the object name in column 1. It
	 * returns true only when it stopped early on a hit (all set to false). Hits found with all set
	 * to true are added to the list, but the method still returns false.
	 */
	private static boolean inUseByBasic(DBConnection dbc, int level, String name, String key, String referencingType, List<MessageDBO> list, boolean all)
			throws ServiceException {
		PreparedStatement ps = dbc.prepare(key);
		try {
			dbc.setInt(ps, 1, level);
			ResultSet rs = dbc.query(ps);
			while (dbc.next(rs)) {
				list.add(MessageDBO.inUse("AccessGroup", name, referencingType, dbc.getString(rs, 1)));
				if (!all) {
					return true;
				}
			}
		} finally {
			dbc.close(ps);
		}
		return false;
	}

	/**
	 * Shared loader for statements that take no parameters; each row is built by buildAccessGroup,
	 * so the statement must use its column order.
	 */
	private static List<AccessGroupDBO> findMany(ServerContext ctx, final String key, boolean getLdapDN) throws ServiceException {
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(key);
		try {
			List<AccessGroupDBO> groupsList = new ArrayList<AccessGroupDBO>();
			ResultSet rs = dbc.query(ps);
			while (dbc.next(rs)) {
				groupsList.add(buildAccessGroup(ctx, rs, getLdapDN));
			}
			return groupsList;
		} finally {
			dbc.close(ps);
		}
	}

	/**
	 * The short overloads default getLdapDN to true, which costs one BlockManager lookup per
	 * group.
	 */
	public static List<AccessGroupDBO> findAll(ServerContext ctx) throws ServiceException {
		return findAll(ctx, true);
	}

	public static List<AccessGroupDBO> findAll(ServerContext ctx, boolean getLdapDN) throws ServiceException {
		return findMany(ctx, LEVEL_FIND_ALL, getLdapDN);
	}

	public static List<AccessGroupDBO> findAllChildren(ServerContext ctx, int parentLevel) throws ServiceException {
		return findAllChildren(ctx, parentLevel, true);
	}

	/**
	 * Same row mapping as findMany, but the statement takes the parent level as its only
	 * parameter.
	 */
	public static List<AccessGroupDBO> findAllChildren(ServerContext ctx, int parentLevel, boolean getLdapDN) throws ServiceException {
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(LEVEL_FIND_ALL_CHILDREN);
		try {
			dbc.setInt(ps, 1, parentLevel);
			List<AccessGroupDBO> groupsList = new ArrayList<AccessGroupDBO>();
			ResultSet rs = dbc.query(ps);
			while (dbc.next(rs)) {
				groupsList.add(buildAccessGroup(ctx, rs, getLdapDN));
			}
			return groupsList;
		} finally {
			dbc.close(ps);
		}
	}

	public static AccessGroupDBO findById(ServerContext ctx, int level) throws ServiceException {
		return findById(ctx, level, true);
	}

	/**
	 * A level of zero or less is a caller error and throws. A valid level with no row returns
	 * null, so callers must check for null.
	 */
	public static AccessGroupDBO findById(ServerContext ctx, int level, boolean getLdapDN) throws ServiceException {
		if (level <= 0) {
			throw APIException.invalid("AccessGroup", "ID");
		}
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(LEVEL_FIND_ID);
		try {
			dbc.setInt(ps, 1, level);
			ResultSet rs = dbc.query(ps);
			if (!dbc.next(rs)) {
				return null;
			}
			return buildAccessGroup(ctx, rs, getLdapDN);
		} finally {
			dbc.close(ps);
		}
	}

	/**
	 * An empty name throws and an unknown name returns null. The DN is always resolved here.
	 */
	public static AccessGroupDBO findByName(ServerContext ctx, String name) throws ServiceException {
		if (TextUtils.isEmpty(name)) {
			throw APIException.invalid("AccessGroup", "Name");
		}
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(LEVEL_FIND_NAME);
		try {
			dbc.setString(ps, 1, name);
			ResultSet rs = dbc.query(ps);
			if (!dbc.next(rs)) {
				return null;
			}
			return buildAccessGroup(ctx, rs, true);
		} finally {
			dbc.close(ps);
		}
	}

	/**
	 * Served from the in-memory AccessCache, not from a query, so it reflects the data as of the
	 * last cache rebuild.
	 */
	public static BitSet findDefaults(ServerContext ctx) {
		return AccessCache.get().getDefaultLevels(null);
	}

	/**
	 * If direct is true, only groups the user was added to explicitly are returned, logged at info
	 * level. Otherwise the full level set is returned: from the caller's own AuthContext when
	 * asking about themselves, or else from the cached access record for that user.
	 */
	public static BitSet findByUser(ServerContext ctx, int userId, boolean direct) throws ServiceException {
		if (direct) {
			BitSet bits = AccessCache.get().getDirectGroups(ctx, userId);
			log.info("AccessGroup list: " + bits);
			return bits;
		}
		AuthContext auth = ctx.getAuthContext();
		if (auth.getUserId() == userId) {
			return auth.getLevels();
		}
		return AccessCache.get().getUserAccess(ctx, userId).getLevels();
	}

	/**
	 * Loads every group with its DN and compares in memory, so the cost grows with the number of
	 * groups. The comparison is exact and case-sensitive. The first match wins, and -1 means no
	 * group has this DN.
	 */
	public static int getLevelByDN(ServerContext ctx, String dn) throws ServiceException {
		if (TextUtils.isEmpty(dn)) {
			throw APIException.invalid("AccessGroup", "DN");
		}
		List<AccessGroupDBO> groups = findAll(ctx, true);
		for (AccessGroupDBO group : groups) {
			if (dn.equals(group.getLdapDN())) {
				return group.getLevel();
			}
		}
		return -1;
	}

	/**
	 * Throws invalid ID for an unknown level before the auth check, so a missing group and a
	 * forbidden one give different errors.
	 */
	private static void checkControlGroup(ServerContext ctx, int level) throws ServiceException {
		int ctrl = getAccessGroupControlLevel(ctx, level);
		ctx.getAuthContext().checkLevel(ctrl);
	}

	/**
	 * The checks run in order: existence, the caller's control level, the built-in guard, then no
	 * references. Only then does anything get deleted. The return value is the deleted group's
	 * name.
	 */
	public static String delete(ServerContext ctx, int level) throws ServiceException {
		AccessGroupDBO group = findById(ctx, level, false);
		if (group == null) {
			throw APIException.invalid("AccessGroup", "ID");
		}
		ctx.getAuthContext().checkLevel(group.getControlLevel());
		// Levels below 7 are refused with the AccessNoDelBuiltIn error, even for callers who pass
		// the control-level check.
		if (level < 7) {
			throw new APIException("AccessNoDelBuiltIn", group.getName());
		}
		MessageDBO inUse = inUse(ctx, level);
		if (inUse != null) {
			throw new APIException(inUse); // in use
		}
		// Permission rows and membership rows for this level are removed before the group row
		// itself. That way the final delete does not leave rows pointing at a missing level. Only
		// the last delete is checked for a row count.
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(ACCESS_PERM_NUKE);
		try {
			dbc.setInt(ps, 1, level);
			dbc.execute(ps);
		} finally {
			dbc.close(ps);
		}
		ps = dbc.prepare(ACCESS_NUKE_LEVEL);
		try {
			dbc.setInt(ps, 1, level);
			dbc.execute(ps);
		} finally {
			dbc.close(ps);
		}
		ps = dbc.prepare(LEVEL_DELETE);
		try {
			dbc.setInt(ps, 1, level);
			if (dbc.execute(ps) <= 0) {
				throw APIException.noRows("AccessGroup", String.valueOf(level)); // no rows deleted
			}
		} finally {
			dbc.close(ps);
		}
		AccessCache.dirty(ctx);
		return group.getName();
	}

	/**
	 * The caller must control the group. Each member user id becomes one set bit, so the result
	 * suits set operations against other BitSets of ids.
	 */
	public static BitSet getMemberUsers(ServerContext ctx, int level) throws ServiceException {
		checkControlGroup(ctx, level);
		BitSet userids = new BitSet();
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(ACCESS_MEMBER_USERS);
		try {
			dbc.setInt(ps, 1, level);
			ResultSet rs = dbc.query(ps);
			while (dbc.next(rs)) {
				userids.set(dbc.getInt(rs, 1));
			}
		} finally {
			dbc.close(ps);
		}
		return userids;
	}

	/**
	 * Same as getMemberUsers but for groups nested into this one. The statement returns group ids
	 * in column 1.
	 */
	public static BitSet getInheritedGroups(ServerContext ctx, int level) throws ServiceException {
		checkControlGroup(ctx, level);
		BitSet groupids = new BitSet();
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(ACCESS_MEMBER_GROUPS);
		try {
			dbc.setInt(ps, 1, level);
			ResultSet rs = dbc.query(ps);
			while (dbc.next(rs)) {
				groupids.set(dbc.getInt(rs, 1));
			}
		} finally {
			dbc.close(ps);
		}
		return groupids;
	}

	/**
	 * The caller must control both groups. The membership row is (level, 0, groupId); a zero in
	 * the user-id slot marks a nested-group membership. Neither a cycle nor a repeat is checked
	 * here.
	 */
	public static void addInheritedGroup(ServerContext ctx, int level, int groupId) throws ServiceException {
		checkControlGroup(ctx, level);
		checkControlGroup(ctx, groupId);
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(ACCESS_ADD);
		try {
			dbc.setInt(ps, 1, level);
			dbc.setInt(ps, 2, 0);
			dbc.setInt(ps, 3, groupId);
			dbc.execute(ps);
		} finally {
			dbc.close(ps);
		}
		// This runs after the main membership row is already written. A failure only leaves the UI
		// table stale and is not allowed to undo the membership change.
		try {
			PreparedStatement cachePs = dbc.prepare(UI_ACCESS_CACHE_ADD_GROUP);
			try {
				dbc.setInt(cachePs, 1, level);
				dbc.setInt(cachePs, 2, groupId);
				dbc.execute(cachePs);
			} finally {
				dbc.close(cachePs);
			}
		}
		catch (Exception e) {
			// UI cache update failure is logged, not rethrown
			e.printStackTrace();
			log.warning("UI Access Cache Update failed : " + e);
		}
		// The cache is cleared whether or not the UI write worked, so permission checks always see
		// the new membership.
		AccessCache.dirty(ctx);
	}

	/**
	 * The name is read first. It is used in the error message, and it also makes an unknown
	 * groupId throw invalid ID before the control checks run.
	 */
	public static void deleteInheritedGroup(ServerContext ctx, int level, int groupId) throws ServiceException {
		String name = getAccessGroupName(ctx, groupId);
		checkControlGroup(ctx, level);
		checkControlGroup(ctx, groupId);
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(ACCESS_DELETE);
		try {
			dbc.setInt(ps, 1, level);
			dbc.setInt(ps, 2, 0);
			dbc.setInt(ps, 3, groupId);
			// If no row matches, there was no such nesting; that becomes AccessNoRemGroup with the
			// child group's name.
			if (dbc.execute(ps) <= 0) {
				throw new APIException("AccessNoRemGroup", name);
			}
		} finally {
			dbc.close(ps);
		}
		try {
			PreparedStatement cachePs = dbc.prepare(UI_ACCESS_CACHE_REMOVE_GROUP);
			try {
				dbc.setInt(cachePs, 1, level);
				dbc.setInt(cachePs, 2, groupId);
				dbc.execute(cachePs);
			} finally {
				dbc.close(cachePs);
			}
		}
		catch (Exception e) {
			// UI cache update failure is logged, not rethrown
			e.printStackTrace();
			log.warning("UI Access Cache Update failed : " + e);
		}
		AccessCache.dirty(ctx);
	}

	/**
	 * Goes through the int[] overload, so the user is checked to exist. No control-level check is
	 * made on the group.
	 */
	public static void addMemberUser(ServerContext ctx, int level, int userid) throws ServiceException {
		addMemberUser(ctx, new int[] { level }, userid);
	}

	/**
	 * This overload checks neither that the user exists nor the caller's control level. The user
	 * id and zero group slot are bound once and only the level changes per row. Scanning starts at
	 * bit 1, so bit 0 is ignored. For example, the bits {0,3,5} insert rows for levels 3 and 5.
	 * The loop ends when nextSetBit returns -1.
	 */
	public static void addMemberUser(ServerContext ctx, BitSet levels, int userId) throws ServiceException {
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(ACCESS_ADD);
		try {

			dbc.setInt(ps, 2, userId);
			dbc.setInt(ps, 3, 0);
			for (int level = levels.nextSetBit(1); level >= 1; level = levels.nextSetBit(level + 1)) {
				dbc.setInt(ps, 1, level);
				dbc.execute(ps);
			}
		} finally {
			dbc.close(ps);
		}
		try {
			PreparedStatement cachePs = dbc.prepare(UI_ACCESS_CACHE_ADD_USER);
			try {
				dbc.setInt(cachePs, 2, userId);
				// Walks the same bits as the insert loop, so the UI table gets one row per
				// membership row.
				for (int level = levels.nextSetBit(1); level >= 1; level = levels.nextSetBit(level + 1)) {
					dbc.setInt(cachePs, 1, level);
					dbc.execute(cachePs);
				}
			} finally {
				dbc.close(cachePs);
			}
		}
		catch (Exception e) {
			// UI cache update failure is logged, not rethrown
			e.printStackTrace();
			log.warning("UI Access Cache Update failed : " + e);
		}
		AccessCache.dirty(ctx);
	}

	/**
	 * Checks that the user exists, then inserts one (level, userId, 0) row per array entry, in
	 * array order. The levels themselves are not checked here.
	 */
	public static void addMemberUser(ServerContext ctx, int[] levels, int userId) throws ServiceException {
		if (!UserManager.exists(ctx, userId)) {
			throw APIException.invalid("User", "ID");
		}
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(ACCESS_ADD);
		try {
			dbc.setInt(ps, 2, userId);
			dbc.setInt(ps, 3, 0);
			for (int level : levels) {
				dbc.setInt(ps, 1, level);
				dbc.execute(ps);
			}
		} finally {
			dbc.close(ps);
		}
		try {
			PreparedStatement cachePs = dbc.prepare(UI_ACCESS_CACHE_ADD_USER);
			try {
				dbc.setInt(cachePs, 2, userId);
				for (int level : levels) {
					dbc.setInt(cachePs, 1, level);
					dbc.execute(cachePs);
				}
			} finally {
				dbc.close(cachePs);
			}
		}
		catch (Exception e) {
			// UI cache update failure is logged, not rethrown
			e.printStackTrace();
			log.warning("UI Access Cache Update failed : " + e);
		}
		AccessCache.dirty(ctx);
	}

	/**
	 * The group name lookup makes an unknown level throw invalid ID first. If no row is deleted,
	 * the user was not a member, which is reported as AccessNoDelUser.
	 */
	public static void deleteMemberUser(ServerContext ctx, int level, int userId) throws ServiceException {
		String name = getAccessGroupName(ctx, level);
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(ACCESS_DELETE);
		try {
			dbc.setInt(ps, 1, level);
			dbc.setInt(ps, 2, userId);
			dbc.setInt(ps, 3, 0);
			if (dbc.execute(ps) <= 0) {
				throw new APIException("AccessNoDelUser", name);
			}
		} finally {
			dbc.close(ps);
		}
		try {
			PreparedStatement cachePs = dbc.prepare(UI_ACCESS_CACHE_REMOVE_USER);
			try {
				dbc.setInt(cachePs, 1, level);
				dbc.setInt(cachePs, 2, userId);
				dbc.execute(cachePs);
			} finally {
				dbc.close(cachePs);
			}
		}
		catch (Exception e) {
			// UI cache update failure is logged, not rethrown
			e.printStackTrace();
			log.warning("UI Access Cache Update failed : " + e);
		}
		AccessCache.dirty(ctx);
	}

	/**
	 * The permission is stored by its toString() name, so renaming a Permission constant would
	 * orphan rows already stored. Neither the level nor the caller's rights are checked here.
	 */
	public static void grantPermission(ServerContext ctx, int level, Permission perm) throws ServiceException {
		String name = perm.toString();
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(ACCESS_PERM_ADD);
		try {
			dbc.setString(ps, 1, name);
			dbc.setInt(ps, 2, level);
			dbc.execute(ps);
		} finally {
			dbc.close(ps);
		}
		AccessCache.dirty(ctx);
	}

	/**
	 * Mirrors grantPermission. The delete's row count is ignored, so revoking a permission the
	 * group never had still succeeds and still clears the cache.
	 */
	public static void revokePermission(ServerContext ctx, int level, Permission perm) throws ServiceException {
		String name = perm.toString();
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(ACCESS_PERM_DELETE);
		try {
			dbc.setString(ps, 1, name);
			dbc.setInt(ps, 2, level);
			dbc.execute(ps);
		} finally {
			dbc.close(ps);
		}
		AccessCache.dirty(ctx);
	}
}
