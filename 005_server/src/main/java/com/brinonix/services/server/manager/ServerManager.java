/*
 * Static helpers that read and write server records through the context's DBConnection, each
 * closing its prepared statement in a finally block. buildServer maps result columns 1 to 13 into
 * a ServerDBO. On request it also loads the test text through BlockManager and translates it with
 * translateServerTest. create and update check the name, level, environment, auth ID and collector
 * ID against the other managers before writing. The test text is stored as a block whose key sits
 * in the server row. Lookups return null for missing rows or levels the caller cannot access. Job
 * counts go through ManifestManager, keyed by server name.
 */
package com.brinonix.services.server.manager;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.dbo.MessageDBO;
import com.brinonix.services.common.dbo.ServerDBO;
import com.brinonix.services.common.text.Hex;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.api.AuthContext;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.db.DBConnection;
import com.brinonix.services.server.db.DBException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static members; the private constructor below prevents instances.
 */
public class ServerManager {
	
	/**
	 * Keys of named statements handed to dbc.prepare.
	 */
	private static final String SERVER_ACTIVE      = "server.active";
	private static final String SERVER_ADD         = "server.add";
	private static final String SERVER_DELETE      = "server.delete";
	private static final String SERVER_EXISTS      = "server.exists";
	private static final String SERVER_EXISTS_NAME = "server.exists.name";
	private static final String SERVER_FIND_ALL    = "server.find.all";
	private static final String SERVER_FIND_ID     = "server.find.id";
	private static final String SERVER_FIND_NAME   = "server.find.name";
	private static final String SERVER_NEXT_KEY    = "server.next.key";
	private static final String SERVER_TEST        = "server.test";
	private static final String SERVER_UPDATE      = "server.update";
	private static final String SERVER_LEVEL       = "server.level";

	/**
	 * Stored in the active column; buildServer treats any value other than 'Y' as inactive.
	 */
	private static final char ACTIVE_YES = 'Y';
	private static final char ACTIVE_NO  = 'N';

	private ServerManager(){
		super();
	}

	private static ServerDBO buildServer(ServerContext ctx, ResultSet rs, boolean getTest) throws DBException {
		DBConnection dbc = ctx.getDBConnection();
		ServerDBO server = new ServerDBO();

		// Column order must match every statement whose rows reach this method: find.all, find.id
		// and find.name.
		server.setServerId     (dbc.getInt   (rs, 1));
		server.setName         (dbc.getString(rs, 2));
		server.setLevel        (dbc.getInt   (rs, 3));
		server.setHost         (dbc.getString(rs, 4));
		server.setPath         (dbc.getString(rs, 5));
		server.setPublish      (ServerDBO.Publish.fromDB(dbc.getString(rs, 6)));
		server.setEnvironmentId(dbc.getInt   (rs, 7));
		server.setAuthId       (dbc.getString(rs, 8));
		server.setActive       (dbc.getChar  (rs, 9) == ACTIVE_YES);
		server.setCollectorId  (dbc.getString(rs, 10));
		server.setError        (ServerDBO.Error.fromDB(dbc.getChar(rs, 11)));
		server.setTestKey      (dbc.getString(rs, 12));

		if(getTest) {
			// Column 12 must be read before this, because its test key selects the block whose
			// text is translated.
			server.setTestText(translateServerTest(BlockManager.findById(ctx, server.getTestKey())));
		}

		server.setUpstate      (ServerDBO.Upstate.fromDB(dbc.getChar(rs, 13)));

		return server;
	}

	/**
	 * Writes the flag and returns the server's name. The server's existence and level are not
	 * checked here.
	 */
	public static String activate(ServerContext ctx, ServerDBO serv, boolean active) throws ServiceException {
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(SERVER_ACTIVE);

		try {
			dbc.setChar(ps, 1, active ? ACTIVE_YES : ACTIVE_NO);
			dbc.setInt(ps, 2, serv.getServerId());
			dbc.execute(ps);
		} finally {
			dbc.close(ps);
		}
		return serv.getName();
	}

	public static ServerDBO create(ServerContext ctx, ServerDBO server) throws ServiceException {
		AuthContext auth = ctx.getAuthContext();
		server.checkDead();

		// The key comes from generateKey before any validation runs, so one is computed even for a
		// request that is then rejected.
		int    serverId     = generateKey(ctx);       // next free key
		int    level        = server.getLevel();
		String name         = server.getName();       // (name)   simple name of server
		int    envId        = server.getEnvironmentId(); // (envid) Environment that this server is in
		String authId       = server.getAuthId();     // (authid) User/Password authentication ref
		String collectorId  = server.getCollectorId();// (collectorid)

		ServerDBO.sanityCheckName(name);
		// With level checking off, a name used at a level hidden from this caller still collides.
		if (exists(ctx, name, false)) {
			throw server.collision("Name", name);
		}
		auth.checkLevel(level);
		// An environment ID of 0 means none, so no environment access check is made.
		if (envId != 0) {
			EnvironmentManager.checkAccess(ctx, envId);
		}
		// An empty or null auth ID is stored as an empty string; only a non-empty one must exist
		// and be accessible.
		if (TextUtils.isEmpty(authId)) {
			authId = "";
		} else {
			ServerAuthManager.checkAccess(ctx, authId);
		}
		if (TextUtils.isEmpty(collectorId)) {
			collectorId = "";
		} else {
			CollectorManager.checkAccess(ctx, collectorId);
		}
		// The test text becomes a block first, so its key can be written in column 12.
		server.setTestKey(BlockManager.create(ctx, server.getTestText()));

		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(SERVER_ADD);

		try {
			dbc.setInt   ( ps,  1, serverId);
			dbc.setString( ps,  2, name);
			dbc.setInt   ( ps,  3, level);
			dbc.setString( ps,  4, server.getHost());
			dbc.setString( ps,  5, server.getPath());
			dbc.setString( ps,  6, server.getPublish().code);
			dbc.setInt   ( ps,  7, server.getEnvironmentId());
			dbc.setString( ps,  8, authId);
			dbc.setChar  ( ps,  9, server.getActive() ? ACTIVE_YES : ACTIVE_NO);
			dbc.setString( ps, 10, collectorId);
			// Only a system context may set the error code; any other caller always stores
			// TESTING.
			dbc.setChar  ( ps, 11, auth.isSystem() ? server.getError().code : ServerDBO.Error.TESTING.code);
			dbc.setString( ps, 12, server.getTestKey());
			dbc.setChar  ( ps, 13, server.getUpstate().code);

			dbc.execute(ps);
		} finally {
			dbc.close(ps);
		}
		server.setServerId(serverId);
		return server;
	}

	public static ServerDBO update(ServerContext ctx, ServerDBO server) throws ServiceException {
		AuthContext auth = ctx.getAuthContext();
		server.checkLive();

		int    serverId     = server.getServerId();
		int    level        = server.getLevel();
		String name         = server.getName();
		int    envId        = server.getEnvironmentId();
		String authId       = server.getAuthId();
		String collectorId  = server.getCollectorId();

		// A missing server and one the caller cannot access both fail as an invalid ID.
		ServerDBO old = findById(ctx, serverId);
		if (old == null) {
			throw APIException.invalid("Server", "ID");
		}
		auth.checkLevel(level);
		// Name checks run only when the name changes, so keeping the same name does not collide
		// with the server itself.
		if (!old.getName().equals(name)) {
			ServerDBO.sanityCheckName(name);
			if (exists(ctx, name, false)) {
				throw server.collision("Name", name);
			}
		}
		// References are checked only when they change. Example: an auth ID equal to the stored
		// one is not checked again, but a new one must pass ServerAuthManager.checkAccess.
		if (envId != 0 && envId != old.getEnvironmentId()) {
			EnvironmentManager.checkAccess(ctx, envId);
		}
		if (TextUtils.isEmpty(authId)) {
			authId = "";
		} else if (!authId.equals(old.getAuthId())) {
			ServerAuthManager.checkAccess(ctx, authId);
		}
		if (TextUtils.isEmpty(collectorId)) {
			collectorId = "";
		} else if (!collectorId.equals(old.getCollectorId())) {
			CollectorManager.checkAccess(ctx, collectorId);
		}
		// The existing block key is passed in, and the key returned is what gets stored.
		server.setTestKey(BlockManager.update(ctx, server.getTestKey(), server.getTestText()));

		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(SERVER_UPDATE);

		try {
			dbc.setString( ps,  1, name);
			dbc.setInt   ( ps,  2, level);
			dbc.setString( ps,  3, server.getHost());
			dbc.setString( ps,  4, server.getPath());
			dbc.setString( ps,  5, server.getPublish().code);
			dbc.setInt   ( ps,  6, envId);
			dbc.setString( ps,  7, authId);
			dbc.setChar  ( ps,  8, server.getActive() ? ACTIVE_YES : ACTIVE_NO);
			dbc.setString( ps,  9, collectorId);
			dbc.setChar  ( ps, 10, auth.isSystem() ? server.getError().code : ServerDBO.Error.TESTING.code);
			dbc.setString( ps, 11, server.getTestKey());
			dbc.setChar  ( ps, 12, server.getUpstate().code);
			// The server ID is bound last, as the row selector.
			dbc.setInt   ( ps, 13, serverId);

			dbc.execute(ps);
		} finally {
			dbc.close(ps);
		}
		return server;
	}

	/**
	 * Runs the test statement for the server and returns the server's name.
	 */
	public static String test(ServerContext ctx, ServerDBO serv) throws ServiceException { 
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(SERVER_TEST);

		try {
			// Only the server ID is bound; no existence or level check is made here.
			dbc.setInt(ps, 1, serv.getServerId());
			dbc.execute(ps);
		} finally {
			dbc.close(ps);
		}

		return serv.getName();
	}

	public static List<ServerDBO> findAll(ServerContext ctx, boolean getTest) throws ServiceException {
		List<ServerDBO> list = new ArrayList<ServerDBO>();
		DBConnection dbc = ctx.getDBConnection();
		// Prepared with the context, and no per-row canAccess check is made here. The list is
		// returned inside try, and the finally block still closes the statement.
		PreparedStatement ps = dbc.prepare(SERVER_FIND_ALL, ctx);

		try {
			ResultSet rs = dbc.query(ps);
			while (dbc.next(rs)) {
				list.add(buildServer(ctx, rs, getTest));
			}

			return list;
		} finally {
			dbc.close(ps);
		}
	}

	public static ServerDBO findByName(ServerContext ctx, String serverName, boolean getTest) throws ServiceException {
		// An empty name is an error, not a null result.
		if(TextUtils.isEmpty(serverName)) {
			throw APIException.invalid("Server", "Name");
		}
		
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(SERVER_FIND_NAME);

		try {
			dbc.setString(ps, 1, serverName);
			ResultSet rs = dbc.query(ps);
			if (!dbc.next(rs)) return null;

			// Column 3 is the level, checked before the object is built, so an inaccessible server
			// looks missing.
			int level = dbc.getInt(rs, 3);
			if (!ctx.getAuthContext().canAccess(level)) return null;
			return buildServer(ctx, rs, getTest);
		} finally {
			dbc.close(ps);
		}
	}

	public static ServerDBO findById(ServerContext ctx, int serverId) throws ServiceException {
		// This overload always loads and translates the test text.
		return findById(ctx, serverId, true);
	}
	
	public static ServerDBO findById(ServerContext ctx, int serverId, boolean getTest) throws ServiceException {
		// The ID is validated before any query runs.
		ServerDBO.sanityCheckId(serverId);
		
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(SERVER_FIND_ID);

		try {
			dbc.setInt(ps, 1, serverId);
			ResultSet rs = dbc.query(ps);
			if (!dbc.next(rs)) return null;

			int level = dbc.getInt(rs, 3);
			if (!ctx.getAuthContext().canAccess(level)) return null;
			return buildServer(ctx, rs, getTest);
		} finally {
			dbc.close(ps);
		}
	}

	public static boolean exists(ServerContext ctx, int serverId) throws ServiceException {
		return exists(ctx, serverId, true);
	}
	
	public static boolean exists(ServerContext ctx, int serverId, boolean doLevelCheck) throws ServiceException {
		ServerDBO.sanityCheckId(serverId);
		
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(SERVER_EXISTS);
		try {
			dbc.setInt(ps, 1, serverId);
			ResultSet rs = dbc.query(ps);
			// Column 1 of the EXISTS statement is the level. With doLevelCheck false, any row
			// counts.
			return dbc.next(rs) && (!doLevelCheck || ctx.getAuthContext().canAccess(dbc.getInt(rs, 1)));
		} finally {
			dbc.close(ps);
		}
	}

	public static boolean exists(ServerContext ctx, String name) throws ServiceException {
		return exists(ctx, name, true);
	}
	
	public static boolean exists(ServerContext ctx, String name, boolean doLevelCheck) throws ServiceException {
		// An empty name throws instead of returning false.
		if(TextUtils.isEmpty(name)){
			throw APIException.invalid("Server", "Name");
		}
		
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(SERVER_EXISTS_NAME);

		try {
			dbc.setString(ps, 1, name);
			ResultSet rs = dbc.query(ps);
			return dbc.next(rs) && (!doLevelCheck || ctx.getAuthContext().canAccess(dbc.getInt(rs, 1)));
		} finally {
			dbc.close(ps);
		}
	}
	
	public static void delete(ServerContext ctx, ServerDBO serv) throws ServiceException {
		// The test block is deleted before the server row. The object's ID is then set to 0.
		BlockManager.delete(ctx, serv.getTestKey());	
		
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(SERVER_DELETE);
		try {
			dbc.setInt(ps, 1, serv.getServerId());
			dbc.execute(ps);
		} finally {
			dbc.close(ps);
		}
		
		serv.setServerId(0);
	}
	
	public static int getLevelForServer(ServerContext ctx, int serverId) throws ServiceException {
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(SERVER_LEVEL);
		try {
			dbc.setInt(ps, 1, serverId);
			ResultSet rs = dbc.query(ps);
			// Returns -1 when no row matches. No access check is made here.
			return dbc.next(rs) ? dbc.getInt(rs, 1) : -1;
		} finally {
			dbc.close(ps);
		}
	}
	
	public static int generateKey(ServerContext ctx) throws DBException {
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(SERVER_NEXT_KEY);
		ResultSet rs = null;
		try {
			rs = dbc.query(ps);
			// Returns column 1 of the next-key statement plus one, or 1 when there is no row.
			// Example: 41 gives 42. The result set is closed before the statement.
			return dbc.next(rs) ? dbc.getInt(rs, 1) + 1 : 1;
		} finally {
			dbc.close(rs);
			dbc.close(ps);
		}
	}
	
	public static void resetJobCount(ServerContext ctx, ServerDBO serv) throws ServiceException {
		resetJobCount(ctx, serv.getName());
	}
	
	public static void resetJobCount(ServerContext ctx, String name) throws ServiceException {
		// Uses the level-checked exists, so a server hidden from the caller is reported as
		// invalid.
		if (!exists(ctx, name)) {
			throw APIException.invalid("Server", "Name");
		}
		ManifestManager.setJobCount(ctx, name, 0);
	}
	
	public static int incJobCount(ServerContext ctx, ServerDBO serv) throws ServiceException {
		return incJobCount(ctx, serv.getName());
	}
	
	public static int incJobCount(ServerContext ctx, String name) throws ServiceException {
		if (!exists(ctx,name)){
			throw APIException.invalid("Server", "Name");
		}
		// The count is read and then written as two separate calls. Example: a stored 3 is written
		// and returned as 4.
		int count = ManifestManager.getJobCount(ctx, name) + 1;
		ManifestManager.setJobCount(ctx, name, count);
		return count;
	}
	
	public static int decJobCount(ServerContext ctx, ServerDBO serv) throws ServiceException {
		return decJobCount(ctx, serv.getName());
	}
	
	public static int decJobCount(ServerContext ctx, String name) throws ServiceException {

		if (!exists(ctx,name)){
			throw APIException.invalid("Server", "Name");
		}

		// Example: a stored 0 becomes -1, so 0 is returned and nothing is written. A stored 2 is
		// written and returned as 1.
		int count = ManifestManager.getJobCount(ctx, name) - 1;

		// Never report or store a count below zero
		if (count < 0) return 0;
		ManifestManager.setJobCount(ctx, name, count);
		return count;
	}
	
	public static ServerDBO prototype(ServerContext ctx, Object[] data) throws ServiceException {
		// data[0] is parsed as an int with -1 as the default. Any value not above 0 skips the
		// lookup, and a new empty ServerDBO is returned.
		int serverId = TextUtils.toInt(data[0], -1);
		if (serverId > 0) {
			ServerDBO server = findById(ctx, serverId, false);
			
			if(server != null) {
				return server;
			}
		}
		
		return new ServerDBO();
	}
	
	/**
	 * Translates raw server test text into readable messages.
	 * 
	 * Each line is a comma-separated list of hex-encoded values. After decoding,
	 * the first value is the message key and the rest are its parameters.
	 * 
	 * @param serverTestText the raw server test text
	 * 
	 * @return translated server test text, one message per line
	 */
	public static String translateServerTest(String serverTestText) {
		StringBuilder result = new StringBuilder();

		// split drops trailing empty strings, so text ending in a newline adds no extra empty
		// message.
		for (String line : serverTestText.split("\n")) {
			// for each line
			String[] values = line.split(",");
			String key = null;
			// The array holds one fewer than the values, clamped at 0. An empty line splits into
			// one empty value, which gives an empty key and no parameters.
			String[] params = new String[Math.max(0, values.length - 1)];
			
			for (int i = 0; i < values.length; i++) {
				// for each value
				values[i] = Hex.hexToString(values[i]);	// decode from hex
				
				if (i == 0) {
					key = values[i];
				} else {
					params[i - 1] = values[i];
				}
			}
			
			// Each line becomes an INFO message, and its translated text is appended.
			result.append(new MessageDBO(MessageDBO.Severity.INFO, key, params).translate());
			result.append('\n');
		}
		
		// delete the trailing newline
		if (result.length() > 0) {
			result.deleteCharAt(result.length() - 1);
		}
		
		return result.toString();
	}
}
