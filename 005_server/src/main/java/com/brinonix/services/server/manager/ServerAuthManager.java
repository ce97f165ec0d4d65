/*
 * Static helpers that read and write server authentication records. Each one prepares a named
 * statement on the context's DBConnection and closes it in a finally block. Rows become
 * ServerAuthDBO objects through buildServerAuth, which reads columns 1 to 4 as ID, username,
 * password and level. Lookups return null when the row is missing or when the caller's auth
 * context cannot access its level. create and update check the record, the caller's level and ID
 * uniqueness before writing. update keeps the stored ID as the live ID, so a rename can also
 * repoint servers. delete refuses while deleteCheck finds a server row still using the ID.
 */
package com.brinonix.services.server.manager;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.dbo.MessageDBO;
import com.brinonix.services.common.dbo.ServerAuthDBO;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.db.DBConnection;
import com.brinonix.services.server.text.ServerTextUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static members; the private constructor below prevents instances.
 */
public class ServerAuthManager {
	/**
	 * Keys of named statements handed to dbc.prepare; SERVERAUTH_INUSE_SERVER also serves as the
	 * message key in deleteCheck.
	 */
	public static final String SERVERAUTH_FIND_ALL      = "serverauth.find.all";
	public static final String SERVERAUTH_FIND_ID       = "serverauth.find.id";
	public static final String SERVERAUTH_ADD           = "serverauth.add";
	public static final String SERVERAUTH_DELETE        = "serverauth.delete";
	public static final String SERVERAUTH_EXISTS        = "serverauth.exists";
	public static final String SERVERAUTH_INUSE_SERVER  = "serverauth.inuse.server";
	public static final String SERVERAUTH_RENAME_SERVER = "serverauth.rename.server";
	public static final String SERVERAUTH_UPDATE        = "serverauth.update";
	
	private ServerAuthManager(){
		super();
	}
	
	//---------------------------------------------------------------------------
	// When creating
	//   * Password can NOT be null
	//   * Username can be null
	//   * ensure authid is unique
	//---------------------------------------------------------------------------
	
	public static ServerAuthDBO buildServerAuth(DBConnection dbc, ResultSet rs, boolean getPassword) throws ServiceException {
		// The live ID and the current ID both start as the stored ID, so a loaded record counts as
		// stored and not renamed. The password column is read only when getPassword is true;
		// otherwise the password is null.
		ServerAuthDBO auth = new ServerAuthDBO();
		String authId = dbc.getString(rs, 1);
		
		auth.setLiveAuthId(authId);
		auth.setAuthId(authId);
		auth.setUsername(dbc.getString(rs, 2));
		auth.setPassword(getPassword ? dbc.getString(rs, 3) : null);
		auth.setLevel(dbc.getInt(rs, 4));
		
		return auth;
	}
	
	/**
	 * Returns null when no row uses authId. Otherwise it returns an AUDIT message carrying the
	 * auth ID and column 1 of the first matching row; any further rows are not reported.
	 */
	public static MessageDBO deleteCheck(ServerContext ctx, String authId) throws ServiceException {
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(SERVERAUTH_INUSE_SERVER);
		try {
			dbc.setString(ps, 1, authId);
			ResultSet rs = dbc.query(ps);
			if (!dbc.next(rs)) return null;
			
			return new MessageDBO(
				MessageDBO.Severity.AUDIT,
				SERVERAUTH_INUSE_SERVER,
				authId,
				dbc.getString(rs, 1)
			);
		} finally {
			dbc.close(ps);
		}
	}
	
	/**
	 * Rejects an empty ID. When a password is present, bf_decrypt's result is discarded, so the
	 * call matters here only for its side effects or any exception it raises.
	 */
	public static void sanityCheck(ServerAuthDBO auth) throws APIException {
		if(TextUtils.isEmpty(auth.getAuthId())){
			throw APIException.invalid("ServerAuth", "ID");
		}
		
		String dbPassword = auth.getPassword();
		
		if (dbPassword != null) {
			ServerTextUtils.bf_decrypt(dbPassword);
		}
	}
	
	/**
	 * A password is required only here; update keeps the stored password when none is given. The
	 * collision check passes checkLevel false, so an ID held at a level this caller cannot see
	 * still counts as taken.
	 */
	public static ServerAuthDBO create(ServerContext ctx, ServerAuthDBO auth) throws ServiceException {
		auth.checkDead();
		sanityCheck(auth);
		
		if(TextUtils.isEmpty(auth.getPassword())){
			throw APIException.invalid("ServerAuth", "Password");
		}
		
		ctx.getAuthContext().checkLevel(auth.getLevel());
		
		String authId = auth.getAuthId();
		if (exists(ctx, authId, false)) {
			throw auth.collision("ID", authId);
		}
		
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(SERVERAUTH_ADD);
		try {
			dbc.setString(ps, 1, authId);
			dbc.setString(ps, 2, auth.getUsername());
			dbc.setString(ps, 3, auth.getPassword());
			dbc.setInt   (ps, 4, auth.getLevel());
			dbc.execute(ps);
		} finally {
			dbc.close(ps);
		}
		// Setting the live ID after the insert marks the object as stored, which a later update
		// needs.
		auth.setLiveAuthId(authId);
		return auth;
	}

	public static ServerAuthDBO update(ServerContext ctx, ServerAuthDBO auth) throws ServiceException {
		auth.checkLive();	
		
		// The live ID is the one currently stored; getAuthId() holds the new value.
		String id = auth.getLiveAuthId();
		
		// The password is fetched so it can be carried over when the caller leaves it empty.
		ServerAuthDBO extantDBO = findById(ctx, id, true);
		
		sanityCheck(auth);
		
		ctx.getAuthContext().checkLevel(auth.getLevel());
		
		// This is tested after sanityCheck and the level check, so those errors take precedence
		// over a missing or inaccessible record.
		if (extantDBO == null) {
			throw auth.badId();
		}
		
		String authId = auth.getAuthId();
		
		// Example: live ID "a" with getAuthId() "b" gives rename true, so "b" must not already
		// exist at any level; equal IDs skip that check.
		boolean rename = !id.equals(authId);
		if (rename && exists(ctx, authId, false)) {
			throw auth.collision("ID", authId);
		}
		
		// If no new password supplied don't overwrite the old one.
		
		if(TextUtils.isEmpty(auth.getPassword())){
			auth.setPassword(extantDBO.getPassword());
		}
		
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(SERVERAUTH_UPDATE);
		try {
			dbc.setString(ps, 1, authId);
			dbc.setString(ps, 2, auth.getUsername());
			dbc.setString(ps, 3, auth.getPassword());
			dbc.setInt   (ps, 4, auth.getLevel());
			// Parameter 5 is the old ID, which picks the row to rewrite even when parameter 1
			// renames it.
			dbc.setString(ps, 5, id);
			dbc.execute(ps);
		} finally {
			dbc.close(ps);
		}
		
		if (rename) {
			// Move the live ID to the new one and repoint servers using the old ID
			auth.setLiveAuthId(auth.getAuthId());
			ps = dbc.prepare(SERVERAUTH_RENAME_SERVER);
			try {
				// The new ID is bound first and the old one second, so servers pointing at the old
				// ID move to the new one.
				dbc.setString(ps, 1, authId);
				dbc.setString(ps, 2, id);
				dbc.execute(ps);
			} finally {
				dbc.close(ps);
			}
		}
		
		return auth;
	}
	
	public static void delete(ServerContext ctx, String authId) throws ServiceException {
		// A missing record and one the caller cannot access both give the same invalid-ID error.
		ServerAuthDBO auth = findById(ctx, authId, false);
		if(auth == null){
			throw APIException.invalid("ServerAuth", "ID");
		}
		
		int level = auth.getLevel();
		
		ctx.getAuthContext().checkLevel(level);
		// Deletion stops with the audit message while any server row still references this ID.
		MessageDBO msg = deleteCheck(ctx, authId);
		
		if (msg != null) {
			throw new APIException(msg);
		}
		
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(SERVERAUTH_DELETE);
		try {
			dbc.setString(ps, 1, authId);
			dbc.execute(ps);
		} finally {
			dbc.close(ps);
		}
	}
	
	/**
	 * The statement is prepared with the context. No per-row canAccess check is made here, unlike
	 * findById. Passwords are included only when getPassword is true.
	 */
	public static List<ServerAuthDBO> findAll(ServerContext ctx, boolean getPassword) throws ServiceException {
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(SERVERAUTH_FIND_ALL, ctx);
		List<ServerAuthDBO> list = new ArrayList<ServerAuthDBO>();
		
		try {
			ResultSet rs = dbc.query(ps);
			while (dbc.next(rs)) {
				list.add(buildServerAuth(dbc, rs, getPassword));
			}
		} finally {
			dbc.close(ps);
		}
		return list;
	}

	public static ServerAuthDBO findById(ServerContext ctx, String authId, boolean getPassword) throws ServiceException {
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(SERVERAUTH_FIND_ID);
		try {
			dbc.setString(ps, 1, authId);
			ResultSet rs = dbc.query(ps);
			if (!dbc.next(rs)) return null;
			
			// Column 4 is the level, checked before the object is built, so an inaccessible record
			// looks missing.
			int level = dbc.getInt(rs, 4);
			if (!ctx.getAuthContext().canAccess(level)) return null;
			
			return buildServerAuth(dbc, rs, getPassword);
		} finally {
			dbc.close(ps);
		}
	}

	public static void checkAccess(ServerContext ctx, String authId) throws ServiceException {
		// Uses the level-checked exists, so an ID hidden from the caller is reported as invalid.
		if (!exists(ctx, authId)) {
			throw APIException.invalid("ServerAuth", "ID");
		}
	}

	public static boolean exists(ServerContext ctx, String authId) throws ServiceException {
		return exists(ctx, authId, true);
	}
	
	private static boolean exists(ServerContext ctx, String authId, boolean checkLevel) throws ServiceException {
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(SERVERAUTH_EXISTS);

		try {
			dbc.setString(ps, 1, authId);
			ResultSet rs = dbc.query(ps);

			// Column 1 of the EXISTS statement is the level. With checkLevel false, any row
			// counts; otherwise the caller must be able to access it.
			return dbc.next(rs) && (!checkLevel || ctx.getAuthContext().canAccess(dbc.getInt(rs, 1)));
		} finally {
			dbc.close(ps);
		}
	}

	public static ServerAuthDBO prototype(ServerContext ctx, Object[] data) throws ServiceException {
		// data[0] is taken as the ID. When it converts to null or matches no accessible record, a
		// new empty ServerAuthDBO is returned.
		String id = TextUtils.toString(data[0], null);
		if (id != null) {
			ServerAuthDBO auth = findById(ctx, id, false);
			if(auth != null){
				return auth;
			}
		}
		
		return new ServerAuthDBO();
	}
}
