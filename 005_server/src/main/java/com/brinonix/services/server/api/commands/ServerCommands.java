/*
 * Routes server command codes to handlers that look up servers, create, update and delete them,
 * switch them on or off, test them and change their job counts, all through ServerManager. Most
 * handlers first resolve the target server from the request: some read a "server.id", one reads a
 * "server.name", and some parse a full "server.DBO" array. Create, delete and update log an audit
 * event on success and a different one when an APIException ends them, and then rethrow it. Three
 * of the codes also report a required lock list through getRequiredLocks.
 */
package com.brinonix.services.server.api.commands;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.api.APIRequest;
import com.brinonix.services.common.api.Permission;
import com.brinonix.services.common.dbo.ServerDBO;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.api.APIServerConnection;
import com.brinonix.services.server.api.AuthContext;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.lock.Lock;
import com.brinonix.services.server.manager.ServerManager;
import com.brinonix.services.server.util.RequiredLockList;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ServerCommands extends AbstractCommandProvider {
	public static final ServerCommands instance = new ServerCommands();

	private ServerCommands() {

	}

	/**
	 * Every code listed here has a case in invoke; any other code reaches unknownCommand.
	 */
	private static final int COMMAND_LIST[] = { 4609, 4610, 4611,
			4625, 4626, 4627, 4628, 4629,
			4640, 4641, 4642 };

	public int[] getCommandList() {
		return COMMAND_LIST;
	}

	/**
	 * Maps the create, delete and update codes to SERVER_DATA_LOCK; the other codes have no entry.
	 */
	private static Map<Integer, RequiredLockList> locks = new HashMap<Integer, RequiredLockList>();

	static {
		locks.put(4625, new RequiredLockList(new Lock[] { Lock.SERVER_DATA_LOCK }));
		locks.put(4626, new RequiredLockList(new Lock[] { Lock.SERVER_DATA_LOCK }));
		locks.put(4627, new RequiredLockList(new Lock[] { Lock.SERVER_DATA_LOCK }));
	}

	@Override
	public RequiredLockList getRequiredLocks(int command) {
		return locks.get(command);
	}

	public void invoke(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
		int cmd = req.getCommand();

		switch (cmd) {
		case 4609:
			findServerAll(conn, req);
			break;

		case 4610:
			findServerById(conn, req);
			break;

		case 4611:
			findServerByName(conn, req);
			break;

		case 4625:
			createServer(conn, req);
			break;

		case 4626:
			deleteServer(conn, req);
			break;

		case 4627:
			updateServer(conn, req);
			break;

		case 4628:
			activate(conn, req);
			break;

		case 4629:
			test(conn, req);
			break;
		case 4640:
			resetServerJobCount(conn, req);
			break;

		case 4641:
			incServerJobCount(conn, req);
			break;

		case 4642:
			decServerJobCount(conn, req);
			break;

		default:
			throw unknownCommand(cmd);
		}
	}

	// ========================= Server =========================

	private void findServerAll(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
		ServerContext ctx = conn.getServerContext();
		// The three lookup handlers pass true here, while getReqServerById passes false.
		boolean getTest = true;
		conn.writeEntry("server.LIST", ServerManager.findAll(ctx, getTest));
	}

	private void findServerById(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
		ServerContext ctx = conn.getServerContext();
		boolean getTest = true;
		int serverId = getReqServerId(req);
		ServerDBO dbServer = ServerManager.findById(ctx, serverId, getTest);
		conn.writeEntry("server.DBO", dbServer);
	}

	private void findServerByName(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
		ServerContext ctx = conn.getServerContext();
		boolean getTest = true;
		String serverName = getReqServerName(req);

		ServerDBO dbServer = ServerManager.findByName(ctx, serverName, getTest);
		conn.writeEntry("server.DBO", dbServer);
	}

	private void createServer(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
		ServerContext ctx;
		AuthContext auth;
		ServerDBO server;

		ctx = conn.getServerContext();
		auth = ctx.getAuthContext();
		// The request is parsed before the try, so a missing "server.DBO" fails without any audit
		// entry.
		server = getReqServer(req);
		try {
			auth.checkPerm(Permission.AddServer);
			conn.writeEntry("server.DBO", ServerManager.create(ctx, server));
			ctx.logAudit("ServerCreated", new String[] { server.getName() });
		} catch (APIException apie) {
			ctx.logAudit("ServerNoCreate", new String[] { server.getName() });
			throw apie;
		}
	}

	private void deleteServer(APIServerConnection conn, APIRequest req) throws ServiceException {
		ServerContext ctx = conn.getServerContext();
		// The server is resolved before the try, so an unknown or invalid ID fails without a
		// "ServerNoDel" audit entry.
		ServerDBO serv = getReqServerById(ctx, req);
		try {
			ctx.getAuthContext().checkPerm(Permission.DeleteServer);
			ServerManager.delete(ctx, serv);
			ctx.logAudit("ServerDeleted", new String[] { serv.getName() });
		} catch (APIException apie) {
			ctx.logAudit("ServerNoDel", new String[] { serv.getName() });
			throw apie;
		}
	}

	private void updateServer(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {

		ServerContext ctx = conn.getServerContext();
		ServerDBO serv = getReqServer(req);
		try {
			ctx.getAuthContext().checkPerm(Permission.EditServer);
			conn.writeEntry("server.DBO", ServerManager.update(ctx, serv));
			ctx.logAudit("ServerUpdated", new String[] { serv.getName() });
		} catch (APIException apie) {
			// Unlike create and delete, the failure audit here carries no server name.
			ctx.logAudit("ServerNoUpdate");
			throw apie;
		}
	}

	private void resetServerJobCount(APIServerConnection conn, APIRequest req) throws ServiceException {
		ServerContext ctx = conn.getServerContext();
		AuthContext auth = ctx.getAuthContext();
		// Reset, increment and decrement all require ResetServerUse, and each checks it before
		// resolving the server.
		auth.checkPerm(Permission.ResetServerUse);

		ServerDBO serv = getReqServerById(ctx, req);
		ServerManager.resetJobCount(ctx, serv);
	}

	private void incServerJobCount(APIServerConnection conn, APIRequest req) throws ServiceException {
		ServerContext ctx = conn.getServerContext();
		AuthContext auth = ctx.getAuthContext();
		auth.checkPerm(Permission.ResetServerUse);

		ServerDBO serv = getReqServerById(ctx, req);
		ServerManager.incJobCount(ctx, serv);
	}

	private void decServerJobCount(APIServerConnection conn, APIRequest req) throws ServiceException {
		ServerContext ctx = conn.getServerContext();
		AuthContext auth = ctx.getAuthContext();
		auth.checkPerm(Permission.ResetServerUse);

		ServerDBO serv = getReqServerById(ctx, req);
		ServerManager.decJobCount(ctx, serv);
	}

	private void activate(APIServerConnection conn, APIRequest req) throws ServiceException {
		ServerContext ctx = conn.getServerContext();
		
		AuthContext auth = ctx.getAuthContext();
		// A caller with EditServer may activate without ActivateServer; any other caller must pass
		// the ActivateServer check, which fails otherwise.
		if (!auth.canDo(Permission.EditServer)) {
			auth.checkPerm(Permission.ActivateServer);
		}

		ServerDBO serv = getReqServerById(ctx, req);
		// Default active to true
		boolean active = req.getBoolean("server.active", true);

		ServerManager.activate(ctx, serv, active);
	}

	private void test(APIServerConnection conn, APIRequest req) throws ServiceException {
		ServerContext ctx = conn.getServerContext();
		ServerDBO serv = getReqServerById(ctx, req);
		// Runs the manager's test on a resolved server; this handler checks no permission itself.
		ServerManager.test(ctx, serv);
	}

	/**
	 * A request with no "server.id" key gives a missing-field error, and one whose value is zero
	 * or negative gives an invalid-ID error; for example, a "server.id" of 0 is rejected as
	 * invalid.
	 */
	private int getReqServerId(APIRequest req) throws APIException {
		if (!req.containsKey("server.id"))
			throw APIException.missing("server.id");

		int serverId = req.getInt("server.id", 0);
		if (serverId <= 0)
			throw APIException.invalid("Server", "ID");

		return serverId;
	}

	/**
	 * Same two-step check as the ID: a missing key gives a missing-field error, and a present but
	 * empty name gives an invalid-name error.
	 */
	private String getReqServerName(APIRequest req) throws APIException {
		if(!req.containsKey("server.name"))
			throw APIException.missing("server.name");
		
		String serverName = req.getString("server.name", null);
		if (TextUtils.isEmpty(serverName))
			throw APIException.invalid("Server", "Name");
		
		return serverName;
	}
	
	private ServerDBO getReqServer(APIRequest req) throws APIException {
		Object data[];
		data = req.getArray("server.DBO");
		if (data == null)
			throw APIException.missing("server.DBO");
		return new ServerDBO().fromArray(data);
	}
	
	/**
	 * Combines the ID check with a lookup, so an ID that passes as positive but matches no server
	 * still ends in the same invalid-ID error.
	 */
	private ServerDBO getReqServerById(ServerContext ctx, APIRequest req) throws ServiceException {
		int serverId = getReqServerId(req);
		ServerDBO serv = ServerManager.findById(ctx, serverId, false);
		if (serv == null) {
			throw APIException.invalid("Server", "ID");
		}
		return serv;
	}

}
