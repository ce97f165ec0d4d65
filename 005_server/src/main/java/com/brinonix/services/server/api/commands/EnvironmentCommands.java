/*
 * Serves API requests for environment groups and their ordered entries. The singleton provider
 * advertises numeric command codes, and invoke sends each code to a private handler. Each handler
 * reads parameters through the getReq helpers, checks permissions and access through the auth
 * context and EnvironmentManager, then calls the managers, writes replies on the connection and
 * logs audit events. Entries in a group are ordered by sequence number, so the add, delete, move
 * and copy handlers shift neighbouring sequence numbers around each insert, removal or relocation.
 */
package com.brinonix.services.server.api.commands;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.api.APIRequest;
import com.brinonix.services.common.api.Permission;
import com.brinonix.services.common.dbo.EnvironmentDBO;
import com.brinonix.services.common.dbo.EnvironmentEntryDBO;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.api.APIServerConnection;
import com.brinonix.services.server.api.AuthContext;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.manager.EnvironmentEntryManager;
import com.brinonix.services.server.manager.EnvironmentManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EnvironmentCommands extends AbstractCommandProvider {

	/**
	 * The only instance, since the constructor is private; callers reach the handlers through it.
	 */
	public static final EnvironmentCommands instance = new EnvironmentCommands();

	private EnvironmentCommands() {
	}

	@Override
	public int[] getCommandList() {
		return COMMAND_LIST;
	}

	/**
	 * Codes claimed by this provider, 11 in all; each one has a case in invoke, though the order
	 * here differs from the switch.
	 */
	private static final int[] COMMAND_LIST = new int[] {
		2049,
		2050,
		2051,
		2065,
		2067,
		2066,
		2068,
		2070,
		2069,
		2071,
		2072
	};

	@Override
	public void invoke(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
		int cmd = req.getCommand();
		// Any code without a case here falls to default and is rejected through unknownCommand.
		switch (cmd) {

			case 2050:
				findEnvironmentById(conn, req);
				break;
			case 2051:
				findEnvironmentByName(conn, req);
				break;
			case 2049:
				findAllEnvironments(conn, req);
				break;
			case 2068:
				addEnvironmentEntry(conn, req);
				break;
			case 2069:
				deleteEnvironmentEntry(conn, req);
				break;
			case 2070:
				updateEnvironmentEntry(conn, req);
				break;
			case 2071:
				moveEnvironmentEntry(conn, req);
				break;
			case 2072:
				copyEnvironmentEntry(conn, req);
				break;
			case 2065:
				addEnvironment(conn, req);
				break;
			case 2067:
				updateEnvironment(conn, req);
				break;
			case 2066:
				deleteEnvironment(conn, req);
				break;
			default:
				throw unknownCommand(cmd);
		}
	}

	private void findEnvironmentById(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
		int envId = getReqGroupId(req);
		ServerContext ctx = conn.getServerContext();
		EnvironmentDBO env = EnvironmentManager.findById(ctx, envId);
		// The DBO entry is written even when the lookup returns null, while the entry list is
		// written only for a found environment.
		conn.writeEntry("env.DBO", env);
		if (env != null) {
			writeEntryList(conn, env.getEntries());
		}
	}

	private void findEnvironmentByName(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
		String name = getReqGroupName(req);
		ServerContext ctx = conn.getServerContext();
		EnvironmentDBO env = EnvironmentManager.findByName(ctx, name);
		conn.writeEntry("env.DBO", env);
		if (env != null) {
			writeEntryList(conn, env.getEntries());
		}
	}

	private void findAllEnvironments(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
		ServerContext ctx = conn.getServerContext();
		conn.writeEntry("env.LIST", EnvironmentManager.findAll(ctx));
	}

	private void addEnvironment(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
		ServerContext ctx = conn.getServerContext();
		AuthContext auth = ctx.getAuthContext();
		// The DBO and entry list are parsed before the try, so a missing env.DBO throws without
		// logging EnvNoCreate; the list may be null when env.entry.LIST is absent.
		EnvironmentDBO env = getReqDBO(req);
		List<EnvironmentEntryDBO> entries = getReqEntryList(req);
		env.setEntries(entries); 
		try {
			// Any APIException from these checks or from create is audited as EnvNoCreate with the
			// requested name and then rethrown.
			auth.checkPerm(Permission.AddEnvGroup);
			auth.checkLevel(env.getLevel());
			env = EnvironmentManager.create(ctx, env);
			conn.writeEntry("env.DBO", env);
			writeEntryList(conn, env.getEntries());
			ctx.logAudit("EnvCreated", new String[] { env.getName() });
		}
		catch (APIException apie) {
			ctx.logAudit("EnvNoCreate", new String[] { env.getName() });
			throw apie;
		}
	}

	private void updateEnvironment(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
		ServerContext ctx = conn.getServerContext();
		AuthContext auth = ctx.getAuthContext();
		// The permission is checked before the DBO is parsed, and the level check uses the level
		// carried in the incoming DBO; failures here are not audited.
		auth.checkPerm(Permission.ModifyEnvGroup);
		EnvironmentDBO env = getReqDBO(req);
		auth.checkLevel(env.getLevel());
		env = EnvironmentManager.update(ctx, env);
		conn.writeEntry("env.DBO", env);
		ctx.logAudit("EnvUpdated", new String[] { env.getName() });
	}

	private void deleteEnvironment(APIServerConnection conn, APIRequest req) throws ServiceException {
		ServerContext ctx = conn.getServerContext();
		AuthContext auth = ctx.getAuthContext();

		int envGroupId = getReqGroupId(req);

		try {
			auth.checkPerm(Permission.DeleteEnvGroup);
			// Access is checked before the lookup, and a group that does not exist is reported as
			// an invalid ID; every APIException here logs EnvNoRem without arguments.
			EnvironmentManager.checkAccess(ctx, envGroupId);
			EnvironmentDBO env = EnvironmentManager.findById(ctx, envGroupId);
			if (env == null) {
				throw APIException.invalid("Env", "ID");
			}
			EnvironmentManager.delete(ctx, env);
			ctx.logAudit("EnvDeleted", new String[] { String.valueOf(envGroupId) });
		}
		catch (APIException apie) {
			ctx.logAudit("EnvNoRem");
			throw apie;
		}
	}

	private void addEnvironmentEntry(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
		ServerContext ctx = conn.getServerContext();
		EnvironmentEntryDBO entry = getReqEntry(req);
		try {
			ctx.getAuthContext().checkPerm(Permission.AddEnvGroupValue);
			EnvironmentManager.checkAccess(ctx, entry.getEnvGroupId());
			// Before creating, sequence numbers from entryId - 1 up to Integer.MAX_VALUE - 1 are
			// incremented to open a slot for the new entry; copy uses the same pattern, passing
			// toIndex as the bound for its target toIndex + 1.
			EnvironmentManager.incrementSequenceNumbers(ctx, entry.getEnvGroupId(), entry.getEntryId() - 1, Integer.MAX_VALUE - 1);
			entry = EnvironmentEntryManager.create(ctx, entry);
			conn.writeEntry("env.entry.DBO", entry);
			ctx.logAudit("EnvVarCreated", new String[] { entry.getParameterName(), "" + entry.getEnvGroupId() });
		}
		catch (APIException apie) {
			ctx.logAudit("EnvNoAss", new String[] { entry.getParameterName() });
			throw apie;
		}
	}

	private void updateEnvironmentEntry(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
		ServerContext ctx = conn.getServerContext();
		EnvironmentEntryDBO entry = getReqEntry(req);
		try {
			ctx.getAuthContext().checkPerm(Permission.EditEnvValue);
			EnvironmentManager.checkAccess(ctx, entry.getEnvGroupId());
			entry = EnvironmentEntryManager.update(ctx, entry);
			conn.writeEntry("env.entry.DBO", entry);
			ctx.logAudit("EnvVarUpdated", new String[] { entry.getParameterName(), "" + entry.getEnvGroupId() });
		}
		catch (APIException apie) {
			ctx.logAudit("EnvNoUpdate");
			throw apie;
		}
	}

	private void deleteEnvironmentEntry(APIServerConnection conn, APIRequest req) throws ServiceException {
		ServerContext ctx = conn.getServerContext();
		int envGroupId = getReqGroupId(req);
		int entryId = getReqEntryId(req);
		try {
			ctx.getAuthContext().checkPerm(Permission.DeleteEnvGroupValue);
			EnvironmentManager.checkAccess(ctx, envGroupId);
			EnvironmentEntryManager.delete(ctx, envGroupId, entryId);
			// The entry is removed first, then sequence numbers from entryId upward are
			// decremented so later entries close the gap.
			EnvironmentManager.decrementSequenceNumbers(ctx, envGroupId, entryId, Integer.MAX_VALUE - 1);
			ctx.logAudit("EnvVarDeleted", new String[] { "" + entryId, "" + envGroupId });
		}
		catch (APIException apie) {
			ctx.logAudit("EnvNoDel");
			throw apie;
		}
	}

	private void moveEnvironmentEntry(APIServerConnection conn, APIRequest req) throws ServiceException {
		ServerContext ctx = conn.getServerContext();
		AuthContext auth = ctx.getAuthContext();

		// The permission check comes before any parameter is read; move writes no reply and logs
		// no audit event.
		auth.checkPerm(Permission.MoveEnvValue);

		int envGroupId = getReqGroupId(req);
		int fromIndex = getReqFromIndex(req);
		int toIndex = getReqToIndex(req);

		EnvironmentManager.checkAccess(ctx, envGroupId);

		// Equal indexes leave the group unchanged, though the permission and access checks have
		// still run.
		if (fromIndex != toIndex) {
			// Park the moved entry on a placeholder sequence number while the others shift
			EnvironmentManager.setSequenceNumber(ctx, envGroupId, fromIndex, Integer.MIN_VALUE);

			// For example, moving 1 to 4 decrements over the range 1 to 4 so the entries after 1
			// move down; moving 4 to 1 increments over the range 1 to 4 so the entries before 4
			// move up.
			if (fromIndex < toIndex) 
				EnvironmentManager.decrementSequenceNumbers(ctx, envGroupId, fromIndex, toIndex);
			else 
				EnvironmentManager.incrementSequenceNumbers(ctx, envGroupId, toIndex, fromIndex);

			// The parked entry is looked up by its placeholder and given its final position,
			// toIndex.
			EnvironmentManager.setSequenceNumber(ctx, envGroupId, Integer.MIN_VALUE, toIndex);
		}
	}

	private void copyEnvironmentEntry(APIServerConnection conn, APIRequest req) throws ServiceException {
		ServerContext ctx = conn.getServerContext();
		AuthContext auth = ctx.getAuthContext();

		// Copy requires the same permission as adding an entry; like move, it writes no reply and
		// logs no audit event.
		auth.checkPerm(Permission.AddEnvGroupValue);

		int envGroupId = getReqGroupId(req);
		int fromIndex = getReqFromIndex(req);
		int toIndex = getReqToIndex(req);

		EnvironmentManager.checkAccess(ctx, envGroupId);

		// fromIndex is used as the source entry id within the group.
		EnvironmentEntryDBO entry = EnvironmentEntryManager.findById(ctx, envGroupId, fromIndex);
		if (entry == null)
			throw APIException.invalid("EnvVar", "ID");

		// The fetched object is reused as the new entry; for example, toIndex 2 gives entry id 3,
		// after entries from 2 upward are incremented.
		entry.setEntryId(toIndex + 1);
		EnvironmentManager.incrementSequenceNumbers(ctx, envGroupId, toIndex, Integer.MAX_VALUE - 1);
		EnvironmentEntryManager.create(ctx, entry);
	}

	private int getReqGroupId(APIRequest req) throws APIException {
		// The default of -1 and the <= 0 test mean that group id 0 is rejected, while entry ids
		// and indexes accept 0.
		int groupId = req.getInt("env.bid", -1);
		if (groupId <= 0) {
			throw APIException.missing("env.bid");
		}
		return groupId;
	}

	private String getReqGroupName(APIRequest req) throws APIException {
		// Both a null and an empty name count as missing.
		String name = req.getString("env.name", null);
		if (TextUtils.isEmpty(name)) {
			throw APIException.missing("env.name");
		}
		return name;
	}

	private int getReqEntryId(APIRequest req) throws APIException {
		int entryId = req.getInt("env.entry.entryId", -1);
		if (entryId < 0) {
			throw APIException.missing("env.entry.entryId");
		}
		return entryId;
	}

	private EnvironmentDBO getReqDBO(APIRequest req) throws APIException {
		// The DBO arrives as a positional array and is rebuilt through fromArray.
		Object[] data = req.getArray("env.DBO");
		if (data == null) {
			throw APIException.missing("env.DBO");
		}
		return new EnvironmentDBO().fromArray(data);
	}

	private int getReqFromIndex(APIRequest req) throws APIException {
		int from = req.getInt("env.from.index", -1);
		if (from < 0) {
			throw APIException.missing("env.from.index");
		}
		return from;
	}

	private int getReqToIndex(APIRequest req) throws APIException {
		int to = req.getInt("env.to.index", -1);
		if (to < 0) {
			throw APIException.missing("env.to.index");
		}
		return to;
	}

	private EnvironmentEntryDBO getReqEntry(APIRequest req) throws APIException {
		Object[] data = req.getArray("env.entry.DBO");
		if (data == null) {
			throw APIException.missing("env.entry.DBO");
		}
		return new EnvironmentEntryDBO().fromArray(data);
	}

	/**
	 * Unlike the other readers, an absent list yields null instead of an error; each element must
	 * itself be an Object[], or the cast throws ClassCastException.
	 */
	private List<EnvironmentEntryDBO> getReqEntryList(APIRequest req) throws APIException {
		Object[] list = req.getArray("env.entry.LIST");
		if (list == null) {
			return null;
		}
		List<EnvironmentEntryDBO> entries = new ArrayList<EnvironmentEntryDBO>(list.length);
		for (Object entry : list) {
			entries.add(new EnvironmentEntryDBO().fromArray((Object[])entry));
		}
		return entries;
	}

	/**
	 * A null list writes nothing, so the env.entry.LIST key is left out of the reply.
	 */
	private void writeEntryList(APIServerConnection conn, List<EnvironmentEntryDBO> entries) throws IOException {
		if (entries != null) {
			conn.writeEntry("env.entry.LIST", entries);
		}
	}

}
