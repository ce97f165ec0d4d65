/*
 * Routes five numeric command codes to handlers that list, fetch, create, delete and update server
 * auth records through ServerAuthManager, and write the results back on the connection under
 * "serverauth.LIST" or "serverauth.DBO". The three mutating handlers share one pattern: take
 * SERVERAUTH_DATA_LOCK, check a permission, call the manager, write the reply, log an audit event,
 * then release the lock in a finally block. Create and update also clear the password on the
 * object they send back unless the caller's auth context is the system one.
 */
package com.brinonix.services.server.api.commands;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.api.APIRequest;
import com.brinonix.services.common.api.Permission;
import com.brinonix.services.common.dbo.ServerAuthDBO;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.api.APIServerConnection;
import com.brinonix.services.server.api.AuthContext;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.lock.Lock;
import com.brinonix.services.server.manager.ServerAuthManager;

import java.io.IOException;
import java.util.List;

public class ServerAuthCommands extends AbstractCommandProvider {
	/**
	 * Only instance, since the constructor is private; it keeps no per-request state, so every
	 * connection shares it.
	 */
	public static final ServerAuthCommands instance = new ServerAuthCommands();

	private ServerAuthCommands() {

	}

	/**
	 * These are exactly the codes that invoke switches on, so any code not listed here reaches
	 * unknownCommand.
	 */
	private static final int COMMAND_LIST[] = { 4865, 4866, 4881, 4882, 4883 };

	public int[] getCommandList() {
		return COMMAND_LIST;
	}

	public void invoke(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
		int cmd = req.getCommand();

		switch (cmd) {
		case 4865:
			findServerAuthAll(conn, req);
			break;

		case 4866:
			findServerAuthById(conn, req);
			break;

		case 4881:
			create(conn, req);
			break;

		case 4882:
			delete(conn, req);
			break;

		case 4883:
			update(conn, req);
			break;

		default:
			throw unknownCommand(cmd);
		}
	}

	// ========================= ServerAuth =========================

	private void findServerAuthAll(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
		ServerContext ctx = conn.getServerContext();
		// The caller's system flag goes to the manager unchanged; each read passes whatever the
		// current auth context reports.
		List<ServerAuthDBO> list = ServerAuthManager.findAll(ctx, ctx.getAuthContext().isSystem());
		conn.writeEntry("serverauth.LIST", list);
	}

	private void findServerAuthById(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
		// A missing key comes back as null and goes through the same emptiness check as an empty
		// ID, so both give an invalid-ID error before any lookup.
		String authId = req.getString("serverauth.authId", null);
		if (TextUtils.isEmpty(authId)) {
			throw APIException.invalid("ServerAuth", "ID");
		}
		ServerContext ctx = conn.getServerContext();
		ServerAuthDBO auth = ServerAuthManager.findById(ctx, authId, ctx.getAuthContext().isSystem());
		writeDBO(conn, auth);

	}

	private void create(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
		ServerAuthDBO sa = getReqDBO(req);

		ServerContext ctx = conn.getServerContext();
		AuthContext authctx = ctx.getAuthContext();

		ctx.getAuthContext().checkPerm(Permission.AddServerAuth);

		// Everything after this point runs under the shared lock, so the create, the reply and the
		// audit entry all finish before another create, update or delete on server auth data can
		// start.
		Lock lock = Lock.SERVERAUTH_DATA_LOCK.lock();
		try {

			ctx.getAuthContext().checkPerm(Permission.AddServerAuth);
			ServerAuthManager.create(ctx, sa);
			// The password is cleared only after the manager has stored the record, so non-system
			// callers get the created record back without a password.
			if (!authctx.isSystem()) {
				sa.setPassword(null);
			}
			writeDBO(conn, sa);
			// The audit entry is logged only after the reply is written, so a failure while
			// writing leaves no "created" entry.
			ctx.logAudit("ServerAuthCreated", new String[] { sa.getAuthId() });
		} finally {
			// The finally block releases the lock on every path, including a failed permission
			// check.
			if (lock != null) {
				lock.release();
			}
		}
	}

	private void delete(APIServerConnection conn, APIRequest req) throws ServiceException {
		String authId = req.getString("serverauth.authId", null);

		ServerContext ctx = conn.getServerContext();

		Lock lock = Lock.SERVERAUTH_DATA_LOCK.lock();
		try {
			// The ID is checked inside the try, so an invalid ID still goes through the finally
			// block that releases the lock.
			if (TextUtils.isEmpty(authId)) {
				throw APIException.invalid("ServerAuth", "ID");
			}

			ctx.getAuthContext().checkPerm(Permission.DeleteServerAuth);
			ServerAuthManager.delete(ctx, authId);
			ctx.logAudit("ServerAuthDeleted", new String[] { authId });
		} finally {
			if (lock != null) {
				lock.release();
			}
		}

	}

	private void update(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
		ServerAuthDBO auth = getReqDBO(req);
		ServerContext ctx = conn.getServerContext();
		AuthContext authctx = ctx.getAuthContext();

		Lock lock = Lock.SERVERAUTH_DATA_LOCK.lock();
		try {
			authctx.checkPerm(Permission.EditServerAuth);

			ServerAuthManager.update(ctx, auth);
			// As in create, the caller gets the saved record back, and the password is kept only
			// for system callers.
			if (!authctx.isSystem()) {
				auth.setPassword(null);
			}
			writeDBO(conn, auth);
			ctx.logAudit("ServerAuthUpdated", new String[] { auth.getAuthId() });
		} finally {
			if (lock != null) {
				lock.release();
			}
		}

	}

	/**
	 * Parses the request's "serverauth.DBO" array into a new object; if the key is absent it
	 * throws a missing-field error, so no handler sees a null DBO.
	 */
	private ServerAuthDBO getReqDBO(APIRequest req) throws APIException {
		Object data[] = req.getArray("serverauth.DBO");
		if (data == null) {
			throw APIException.missing("serverauth.DBO");
		}
		return new ServerAuthDBO().fromArray(data);
	}

	private void writeDBO(APIServerConnection conn, ServerAuthDBO auth) throws IOException {
		conn.writeEntry("serverauth.DBO", auth);
	}
}
