/*
 * Serves API requests on interfaces: listing all of them, finding one by its string ID, listing
 * template IDs, and creating, updating or deleting an interface. invoke dispatches on the command
 * number, and getRequiredLocks returns the interface-data lock only for the create, delete and
 * update commands. Each write handler checks a Permission on the caller's AuthContext first. It
 * then tests interface security levels against the caller before calling InterfaceManager. Create
 * and delete add an audit entry on success; update does not.
 */
package com.brinonix.services.server.api.commands;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.api.APIRequest;
import com.brinonix.services.common.api.Permission;
import com.brinonix.services.common.dbo.InterfaceDBO;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.api.APIServerConnection;
import com.brinonix.services.server.api.AuthContext;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.lock.Lock;
import com.brinonix.services.server.manager.InterfaceManager;
import com.brinonix.services.server.util.RequiredLockList;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class AdaptorCommands extends AbstractCommandProvider {
	public static final AdaptorCommands instance = new AdaptorCommands();

	private AdaptorCommands() {
	}

	/**
	 * invoke has a case for each number here, and the three write numbers are the keys of the lock
	 * map.
	 */
	private static final int[] COMMAND_LIST = { 4354, 4353, 4369,
			4370, 4371,

			4385, };

	public int[] getCommandList() {
		return COMMAND_LIST;
	}

	private static Map<Integer, RequiredLockList> locks = new HashMap<Integer, RequiredLockList>();
	static {
		locks.put(4369, new RequiredLockList(new Lock[] { Lock.INTERFACE_DATA_LOCK }));
		locks.put(4370, new RequiredLockList(new Lock[] { Lock.INTERFACE_DATA_LOCK }));
		locks.put(4371, new RequiredLockList(new Lock[] { Lock.INTERFACE_DATA_LOCK }));
	}

	@Override
	public RequiredLockList getRequiredLocks(int command) {
		return locks.get(command);
	}

	public void invoke(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {

		int cmd = req.getCommand();

		switch (cmd) {
		case 4354:
			findInterfaceById(conn, req);
			break;
		case 4353:
			findAll(conn, req);
			break;
		case 4369:
			createInterface(conn, req);
			break;
		case 4370:
			deleteInterface(conn, req);
			break;
		case 4371:
			updateInterface(conn, req);
			break;

		case 4385:
			listInterfaceTemplateIds(conn, req);
			break;

		default:
			throw unknownCommand(cmd);
		}
	}

	private void findAll(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
		ServerContext ctx = conn.getServerContext();
		conn.writeEntry("interface.LIST", InterfaceManager.findAll(ctx));
	}

	private void findInterfaceById(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {

		ServerContext ctx = conn.getServerContext();
		String interfaceId = getReqInterfaceId(req);
		conn.writeEntry("interface.DBO", InterfaceManager.findById(ctx, interfaceId));
	}

	private void listInterfaceTemplateIds(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
		ServerContext ctx = conn.getServerContext();
		conn.writeEntry("interface.template.id.LIST", InterfaceManager.listTemplateIds(ctx));
	}

	private void createInterface(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
		ServerContext ctx = conn.getServerContext();
		// AddInterface is checked before the body is parsed, so a caller without it gets a
		// permission error even for a malformed request.
		ctx.getAuthContext().checkPerm(Permission.AddInterface);

		try {
			InterfaceDBO face = getReqInterface(req);

			// Test security level
			ctx.getAuthContext().checkLevel(face.getLevel());

			conn.writeEntry("interface.DBO", InterfaceManager.create(ctx, face));

			ctx.logAudit("InterfaceCreated", new String[] { face.getInterfaceId() });

		} catch (Throwable e) {
			throw e;
		}
	}

	private void deleteInterface(APIServerConnection conn, APIRequest req) throws ServiceException {
		ServerContext ctx = conn.getServerContext();
		AuthContext auth = ctx.getAuthContext();
		auth.checkPerm(Permission.DeleteInterface);

		// Reads interface.id itself and reports an empty value as an invalid ID rather than as
		// missing.
		String interfaceId = req.getString("interface.id", null);
		if (TextUtils.isEmpty(interfaceId))
			throw APIException.invalid("Interface", "ID");

		try {
			// Test security
			if (!TextUtils.isEmpty(interfaceId) && !auth.canAccess(InterfaceManager.getLevelForInterface(ctx, interfaceId)))
				throw APIException.invalid("Interface", "ID");

			InterfaceManager.delete(ctx, interfaceId);

			ctx.logAudit("InterfaceDeleted", new String[] { interfaceId });

		} catch (Throwable e) {
			throw e;
		}
	}

	// Security checks who's editing and the interface's current and new level
	private void updateInterface(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
		ServerContext ctx = conn.getServerContext();
		AuthContext auth = ctx.getAuthContext();
		auth.checkPerm(Permission.EditInterface);

		InterfaceDBO face = getReqInterface(req);
		// face.checkLive runs before the level lookup by getLiveInterfaceId. The stored
		// interface's level must pass canAccess, and the new level in the request must pass
		// checkLevel.
		face.checkLive();

		// Test security level
		if (!auth.canAccess(InterfaceManager.getLevelForInterface(ctx, face.getLiveInterfaceId())))
			throw APIException.invalid("Interface", "ID");
		auth.checkLevel(face.getLevel());

		try {
			conn.writeEntry("interface.DBO", InterfaceManager.update(ctx, face));

		} catch (Throwable e) {
			throw e;
		}
	}

	/**
	 * Empty IDs give an invalid error, while getReqInterface reports a missing body as missing.
	 */
	private String getReqInterfaceId(APIRequest req) throws APIException {
		String interfaceId = req.getString("interface.id", null);
		if (TextUtils.isEmpty(interfaceId))
			throw APIException.invalid("Interface", "ID");
		return interfaceId;
	}

	/**
	 * Only an absent array is rejected; the result of fromArray is returned unchecked.
	 */
	private InterfaceDBO getReqInterface(APIRequest req) throws APIException {
		Object[] data = req.getArray("interface.DBO");
		if (data == null)
			throw APIException.missing("interface.DBO");
		return new InterfaceDBO().fromArray(data);
	}

}
