/*
 * Serves API requests on access groups. Read commands return groups, member users, inherited
 * groups and group permissions. Write commands create, update or delete groups and change their
 * permissions, members and inherited groups. invoke first runs AccessCache.check, then dispatches
 * on the command number to a private handler. Each handler reads its arguments with the getReq
 * helpers at the bottom, checks the caller through the AuthContext, calls AccessGroupManager and
 * writes any result to the connection. Most write handlers re-apply the current user through
 * becomeUser after a successful change, and getRequiredLocks tells callers which locks each
 * command needs.
 */
package com.brinonix.services.server.api.commands;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.api.APIRequest;
import com.brinonix.services.common.api.Permission;
import com.brinonix.services.common.dbo.AccessGroupDBO;
import com.brinonix.services.common.dbo.UserDBO;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.Main;
import com.brinonix.services.server.api.APIServerConnection;
import com.brinonix.services.server.api.AuthContext;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.lock.Lock;
import com.brinonix.services.server.manager.AccessGroupManager;
import com.brinonix.services.server.manager.UserManager;
import com.brinonix.services.server.util.AccessCache;
import com.brinonix.services.server.util.RequiredLockList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Singleton: the private constructor leaves instance as the only object, and the command and lock
 * tables are static, so every connection goes through the same handlers.
 */
public class AccessCommands extends AbstractCommandProvider {
	public static final AccessCommands instance = new AccessCommands();

	private AccessCommands() {
	}

	/**
	 * invoke has a case for each number in this list; any other number reaches the default branch
	 * and unknownCommand.
	 */
	private static final int[] COMMAND_LIST = { 1025, 1026, 1027, 1028, 1029, 1030, 1041, 1042, 1043, 1044, 1045, 1046,
			1047, 1048, 1049, 1050, 1051, 1052, 1053 };

	public int[] getCommandList() {
		return COMMAND_LIST;
	}

	/**
	 * Commands without an entry, such as the find commands 1025 to 1030, make getRequiredLocks
	 * return null, because HashMap.get returns null for absent keys.
	 */
	private static Map<Integer, RequiredLockList> locks = new HashMap<Integer, RequiredLockList>();
	static {
		locks.put(1041, new RequiredLockList(new Lock[] { Lock.ACCESS_GROUP_DATA_LOCK, Lock.SYSCONFIG_DATA_LOCK }));
		locks.put(1042, new RequiredLockList(new Lock[] { Lock.ACCESS_GROUP_DATA_LOCK, Lock.SYSCONFIG_DATA_LOCK }));
		locks.put(1043, new RequiredLockList(new Lock[] { Lock.ACCESS_GROUP_DATA_LOCK, Lock.SYSCONFIG_DATA_LOCK }));
		locks.put(1044, new RequiredLockList(new Lock[] { Lock.ACCESS_GROUP_DATA_LOCK, Lock.SYSCONFIG_DATA_LOCK }));
		locks.put(1045, new RequiredLockList(new Lock[] { Lock.ACCESS_GROUP_DATA_LOCK, Lock.SYSCONFIG_DATA_LOCK }));
		locks.put(1047, new RequiredLockList(new Lock[] { Lock.ACCESS_GROUP_DATA_LOCK, Lock.SYSCONFIG_DATA_LOCK }));
		locks.put(1048, new RequiredLockList(new Lock[] { Lock.ACCESS_GROUP_DATA_LOCK, Lock.SYSCONFIG_DATA_LOCK }));
		locks.put(1050, new RequiredLockList(new Lock[] { Lock.ACCESS_GROUP_DATA_LOCK, Lock.SYSCONFIG_DATA_LOCK }));
		locks.put(1051, new RequiredLockList(new Lock[] { Lock.ACCESS_GROUP_DATA_LOCK, Lock.SYSCONFIG_DATA_LOCK }));
		locks.put(1055, new RequiredLockList(new Lock[] { Lock.ACCESS_GROUP_DATA_LOCK }));
	}

	@Override
	public RequiredLockList getRequiredLocks(int command) {
		return locks.get(command);
	}

	public void invoke(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {

		// Runs for every command before dispatch, including unknown ones. checkGroupPermission and
		// listGroupPermission call it again just before they read AccessCache.get().
		AccessCache.check(conn.getServerContext());

		int cmd = req.getCommand();

		switch (cmd) {
		case 1025:
			findAll(conn, req);
			break;
		case 1030:
			findAllChildren(conn, req);
			break;
		case 1026:
			findById(conn, req);
			break;
		case 1027:
			findByName(conn, req);
			break;
		case 1029:
			findByUser(conn, req);
			break;
		case 1028:
			findDefaults(conn, req);
			break;
		case 1041:
			// create, delete, update, the two permission handlers and the two member handlers hold
			// the monitor of the object Main.getServerContext() returns. The read cases and the
			// inherited-group cases run outside it.
			synchronized (Main.getServerContext()) {
				create(conn, req);
			}
			break;
		case 1042:
			synchronized (Main.getServerContext()) {
				delete(conn, req);
			}
			break;
		case 1043:
			synchronized (Main.getServerContext()) {
				update(conn, req);
			}
			break;
		case 1044:
			synchronized (Main.getServerContext()) {
				grantPermission(conn, req);
			}
			break;
		case 1045:
			synchronized (Main.getServerContext()) {
				revokePermission(conn, req);
			}
			break;
		case 1046:
			getMemberUsers(conn, req);
			break;
		case 1047:
			synchronized (Main.getServerContext()) {
				addMemberUser(conn, req);
			}
			break;
		case 1048:
			synchronized (Main.getServerContext()) {
				deleteMemberUser(conn, req);
			}
			break;
		case 1049:
			getInheritedGroups(conn, req);
			break;
		case 1050:
			addInheritedGroup(conn, req);
			break;
		case 1051:
			deleteInheritedGroup(conn, req);
			break;
		case 1052:
			checkGroupPermission(conn, req);
			break;
		case 1053:
			listGroupPermission(conn, req);
			break;
		default:
			throw unknownCommand(cmd);
		}
	}

	/**
	 * Handles the find all message. This passes a list of all access groups.
	 * 
	 * @param req
	 * @throws IOException
	 */
	private void findAll(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {

		ServerContext ctx = conn.getServerContext();
		conn.writeEntry("level.LIST", AccessGroupManager.findAll(ctx));
	}

	/**
	 * Handles the find all children message. This passes a list of the child access
	 * groups of the requested access level.
	 * 
	 * @param req
	 * @throws IOException
	 */
	private void findAllChildren(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {

		ServerContext ctx = conn.getServerContext();
		int level = getReqLevel(req);
		conn.writeEntry("level.LIST", AccessGroupManager.findAllChildren(ctx, level));
	}

	/**
	 * Handles the find access data object by ID.
	 * 
	 * @param req
	 * @throws IOException
	 */
	private void findById(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {

		ServerContext ctx = conn.getServerContext();
		int level = getReqLevel(req);
		conn.writeEntry("level.DBO", AccessGroupManager.findById(ctx, level));
	}

	/**
	 * Handles the find access data object by name.
	 * 
	 * @param req
	 * @throws IOException
	 */
	private void findByName(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {

		ServerContext ctx = conn.getServerContext();
		String groupName = getReqLevelName(req);
		conn.writeEntry("level.DBO", AccessGroupManager.findByName(ctx, groupName));
	}

	/**
	 * Handles the find by user message.
	 */
	private void findByUser(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
		ServerContext ctx = conn.getServerContext();
		int userId = getReqUserId(req);
		// The request's 'D' flag is passed to findByUser as its direct argument.
		boolean direct = req.isSet('D');
		conn.writeEntry("level.LIST", AccessGroupManager.findByUser(ctx, userId, direct));
	}

	/**
	 * Handles the find defaults message.
	 * 
	 * @param req
	 */
	private void findDefaults(APIServerConnection conn, APIRequest req) throws IOException {

		ServerContext ctx = conn.getServerContext();

		conn.writeEntry("level.LIST", AccessGroupManager.findDefaults(ctx));
	}

	private void create(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
		// The group is read before the permission check, so a request without level.DBO fails as
		// missing with no audit entry.
		AccessGroupDBO group = getReqDBO(req);

		ServerContext ctx = conn.getServerContext();
		// Any APIException from checkPerm or create is audited as AccessNoNewGroup and rethrown.
		// On success the created group is written back, and the name from the request is audited.
		try {
			ctx.getAuthContext().checkPerm(Permission.AddLevel);

			conn.writeEntry("level.DBO", AccessGroupManager.create(ctx, group));
			ctx.logAudit("AccessCreated", new String[] { group.getName() });
		} catch (APIException apie) {
			ctx.logAudit("AccessNoNewGroup");
			throw apie;
		}
		// Reached only when the try block finished without an exception; it re-applies the
		// caller's own user to the auth context after the change.
		ctx.getAuthContext().becomeUser(ctx, ctx.getAuthContext().getUser());
	}

	private void delete(APIServerConnection conn, APIRequest req) throws ServiceException {
		int level = getReqLevel(req);

		ServerContext ctx = conn.getServerContext();

		// Two nested handlers audit failures. The outer one logs AccessNoDelGroup for any
		// APIException, whether it comes from the inner block or from becomeUser, and then
		// rethrows it.
		try {
			// name stays null until AccessGroupManager.delete returns, so a failure in checkPerm
			// or delete writes no AccessNoRemGroup entry. Nothing is written to the connection on
			// success.
			String name = null;
			try {

				ctx.getAuthContext().checkPerm(Permission.DeleteAccess);

				name = AccessGroupManager.delete(ctx, level);
				ctx.logAudit("AccessDeleted", new String[] { name });
			} catch (APIException apie) {
				if (name != null)
					ctx.logAudit("AccessNoRemGroup", new String[] { name });
				throw apie;
			}
			ctx.getAuthContext().becomeUser(ctx, ctx.getAuthContext().getUser());
		} catch (APIException apie) {
			ctx.logAudit("AccessNoDelGroup");
			throw apie;
		}

	}

	private void update(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {

		// Like create, but it checks EditLevel, returns the updated group and does not call
		// becomeUser afterwards.
		AccessGroupDBO updatingGroup = getReqDBO(req);

		ServerContext ctx = conn.getServerContext();
		try {
			ctx.getAuthContext().checkPerm(Permission.EditLevel);

			conn.writeEntry("level.DBO", AccessGroupManager.update(ctx, updatingGroup));
			ctx.logAudit("AccessUpdated", new String[] { updatingGroup.getName() });
		} catch (APIException apie) {
			ctx.logAudit("AccessNoUpdateGroup");
			throw apie;
		}
	}

	private void grantPermission(APIServerConnection conn, APIRequest req) throws ServiceException {

		ServerContext ctx = conn.getServerContext();

		AuthContext auth = ctx.getAuthContext();

		// The permission is checked before any request field is read, so a caller without
		// UpdatePermMember fails before a missing level or permission name is reported.
		auth.checkPerm(Permission.UpdatePermMember);

		// get access group
		int level = getReqLevel(req);

		// get permission to grant
		String permName = getReqPerm(req);
		Permission perm = Permission.lookup(permName);

		// A group ID with no group gives an invalid-ID error. The caller must then pass checkLevel
		// for the group's control level, not for the group ID. Only success is audited, with the
		// group name and the permission name as sent.
		AccessGroupDBO accessGroup = AccessGroupManager.findById(ctx, level);
		if (accessGroup == null)
			throw APIException.invalid("AccessGroup", "ID");

		auth.checkLevel(accessGroup.getControlLevel());
		try {
			AccessGroupManager.grantPermission(ctx, level, perm);
			ctx.logAudit("PermissionAdded", new String[] { accessGroup.getName(), permName });
		} catch (Throwable e) {
			throw e;
		}
		ctx.getAuthContext().becomeUser(ctx, ctx.getAuthContext().getUser());
	}

	private void revokePermission(APIServerConnection conn, APIRequest req) throws ServiceException {

		// Mirrors grantPermission, but calls revokePermission and audits PermissionRemoved.
		ServerContext ctx = conn.getServerContext();
		AuthContext auth = ctx.getAuthContext();
		auth.checkPerm(Permission.UpdatePermMember);

		// get access group
		int level = getReqLevel(req);

		// get permission to remove
		String permName = getReqPerm(req);
		Permission perm = Permission.lookup(permName);

		AccessGroupDBO accessGroup = AccessGroupManager.findById(ctx, level);
		if (accessGroup == null)
			throw APIException.invalid("AccessGroup", "ID");

		auth.checkLevel(accessGroup.getControlLevel());
		try {
			AccessGroupManager.revokePermission(ctx, level, perm);
			ctx.logAudit("PermissionRemoved", new String[] { accessGroup.getName(), permName });
		} catch (Throwable e) {
			throw e;
		}
		ctx.getAuthContext().becomeUser(ctx, ctx.getAuthContext().getUser());
	}

	/**
	 * No Permission flag is required, only checkLevel on the group's control level. The answer
	 * comes from the group's permission set in AccessCache, not from AccessGroupManager, and is
	 * written as the boolean permission.exists.
	 */
	private void checkGroupPermission(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {

		ServerContext ctx = conn.getServerContext();
		AuthContext auth = ctx.getAuthContext();
		int level = getReqLevel(req);

		// get permission to check
		String permName = getReqPerm(req);
		Permission perm = Permission.lookup(permName);

		AccessGroupDBO accessGroup = AccessGroupManager.findById(ctx, level);
		if (accessGroup == null)
			throw APIException.invalid("AccessGroup", "ID");

		auth.checkLevel(accessGroup.getControlLevel());
		AccessCache.check(ctx);
		EnumSet<Permission> perms = AccessCache.get().getGroupPermissions(level);

		conn.writeEntry("permission.exists", perms.contains(perm));

	}

	/**
	 * Same checks as checkGroupPermission without a permission name; it returns the group's whole
	 * cached permission set.
	 */
	private void listGroupPermission(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {

		ServerContext ctx = conn.getServerContext();
		AuthContext auth = ctx.getAuthContext();

		int level = getReqLevel(req);

		AccessGroupDBO accessGroup = AccessGroupManager.findById(ctx, level);
		if (accessGroup == null)
			throw APIException.invalid("AccessGroup", "ID");

		auth.checkLevel(accessGroup.getControlLevel());
		AccessCache.check(ctx);
		EnumSet<Permission> perms = AccessCache.get().getGroupPermissions(level);
		conn.writeEntry("permission.LIST", perms);
	}

	private void getMemberUsers(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {

		ServerContext ctx = conn.getServerContext();
		// The set bits of the BitSet are user IDs. nextSetBit walks them in ascending order and
		// returns -1 after the last one, which ends the loop. For example, bits 2 and 7 give users
		// 2 and then 7, each loaded by findById with both flags false.
		BitSet userIds = AccessGroupManager.getMemberUsers(ctx, getReqLevel(req));

		// Build array of UserDBO
		ArrayList<UserDBO> users = new ArrayList<UserDBO>();
		for (int i = userIds.nextSetBit(0); i >= 0; i = userIds.nextSetBit(i + 1))
			users.add(UserManager.findById(ctx, i, false, false));
		conn.writeEntry("user.LIST", users);
	}

	private void addMemberUser(APIServerConnection conn, APIRequest req) throws ServiceException {

		ServerContext ctx = conn.getServerContext();
		AuthContext auth = ctx.getAuthContext();

		int level = getReqLevel(req);
		int member = getReqAccessUid(req);

		// Any APIException from the checks, the add or becomeUser is audited with the group ID as
		// text and rethrown.
		try {
			// A caller with UpdateAccessMember skips the AddAccessMember check; without it,
			// checkPerm on AddAccessMember decides.
			if (!auth.canDo(Permission.UpdateAccessMember))
				auth.checkPerm(Permission.AddAccessMember);

			// The control level is fetched by group ID through the manager.
			auth.checkLevel(AccessGroupManager.getAccessGroupControlLevel(ctx, level));

			try {
				AccessGroupManager.addMemberUser(ctx, level, member);
			} catch (Throwable e) {
				throw e;
			}
			ctx.getAuthContext().becomeUser(ctx, ctx.getAuthContext().getUser());
		} catch (APIException apie) {
			ctx.logAudit("AccessNoAddUser", new String[] { String.valueOf(level) });
			throw apie;
		}
	}

	/**
	 * Mirrors addMemberUser: UpdateAccessMember or DeleteAccessMember is accepted, and failures
	 * are audited as AccessNoDelUser.
	 */
	private void deleteMemberUser(APIServerConnection conn, APIRequest req) throws ServiceException {

		ServerContext ctx = conn.getServerContext();
		AuthContext auth = ctx.getAuthContext();

		int level = getReqLevel(req);
		int member = getReqAccessUid(req);

		try {
			if (!auth.canDo(Permission.UpdateAccessMember))
				auth.checkPerm(Permission.DeleteAccessMember);

			auth.checkLevel(AccessGroupManager.getAccessGroupControlLevel(ctx, level));
			try {
				AccessGroupManager.deleteMemberUser(ctx, level, member);
			} catch (Throwable e) {
				throw e;
			}
			ctx.getAuthContext().becomeUser(ctx, ctx.getAuthContext().getUser());
		} catch (APIException apie) {
			ctx.logAudit("AccessNoDelUser", new String[] { String.valueOf(level) });
			throw apie;
		}
	}

	/******************************************* Inherited Groups ***************************************/

	private void getInheritedGroups(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {

		ServerContext ctx = conn.getServerContext();
		// Same BitSet walk as getMemberUsers, but the set bits are group IDs, each loaded with
		// AccessGroupManager.findById.
		BitSet groupIds = AccessGroupManager.getInheritedGroups(ctx, getReqLevel(req));

		// Build array of Access
		ArrayList<AccessGroupDBO> groups = new ArrayList<AccessGroupDBO>();
		for (int i = groupIds.nextSetBit(0); i >= 0; i = groupIds.nextSetBit(i + 1))
			groups.add(AccessGroupManager.findById(ctx, i));
		conn.writeEntry("level.LIST", groups);
	}

	private void addInheritedGroup(APIServerConnection conn, APIRequest req) throws ServiceException {

		ServerContext ctx = conn.getServerContext();
		AuthContext auth = ctx.getAuthContext();

		int level = getReqLevel(req);
		int inherited = getReqAccessGid(req);

		// The AddAccess permission and checkLevel on the inheriting group's control level both run
		// before the self-inheritance test.
		auth.checkPerm(Permission.AddAccess);

		auth.checkLevel(AccessGroupManager.getAccessGroupControlLevel(ctx, level));
		// a group cannot inherit itself
		if (level == inherited)
			return;

		// The caller must also pass checkLevel for the inherited group's control level.
		auth.checkLevel(AccessGroupManager.getAccessGroupControlLevel(ctx, inherited));
		try {
			AccessGroupManager.addInheritedGroup(ctx, level, inherited);
		} catch (Throwable e) {
			throw e;
		}
		ctx.getAuthContext().becomeUser(ctx, ctx.getAuthContext().getUser());
	}

	private void deleteInheritedGroup(APIServerConnection conn, APIRequest req) throws ServiceException {

		ServerContext ctx = conn.getServerContext();
		AuthContext auth = ctx.getAuthContext();

		int level = getReqLevel(req);
		int inherited = getReqAccessGid(req);

		// Removal needs AddAccess, the same permission as adding. Both groups' control levels are
		// checked, and there is no test for matching IDs.
		auth.checkPerm(Permission.AddAccess);

		auth.checkLevel(AccessGroupManager.getAccessGroupControlLevel(ctx, level));
		auth.checkLevel(AccessGroupManager.getAccessGroupControlLevel(ctx, inherited));

		try {
			AccessGroupManager.deleteInheritedGroup(ctx, level, inherited);
		} catch (Throwable e) {
			throw e;
		}
		ctx.getAuthContext().becomeUser(ctx, ctx.getAuthContext().getUser());
	}

	// *****************************************************************************
	// read methods

	private AccessGroupDBO getReqDBO(APIRequest req) throws APIException {
		// An absent array and a null result from fromArray are both reported as missing level.DBO.
		Object data[] = req.getArray("level.DBO");
		AccessGroupDBO group = (data == null) ? null : new AccessGroupDBO().fromArray(data);
		if (group == null)
			throw APIException.missing("level.DBO");
		return group;
	}

	private int getReqLevel(APIRequest req) throws APIException {
		// An absent field defaults to -1, so a missing value and any negative value both raise
		// missing level.level, while 0 is accepted. For example, -3 is rejected and 0 is returned.
		int level = req.getInt("level.level", -1);
		if (level < 0)
			throw APIException.missing("level.level");
		return level;
	}

	private int getReqUserId(APIRequest req) throws APIException {
		int userId = req.getInt("user.userid", -1);
		if (userId < 0)
			throw APIException.missing("user.userid");
		return userId;
	}

	private String getReqLevelName(APIRequest req) throws APIException {
		// Names for which TextUtils.isEmpty holds are reported as missing level.name.
		String groupName = req.getString("level.name", null);
		if (TextUtils.isEmpty(groupName))
			throw APIException.missing("level.name");
		return groupName;
	}

	private String getReqPerm(APIRequest req) throws APIException {
		// Same rule as getReqLevelName, for permission.name.
		String permName = req.getString("permission.name", null);
		if (TextUtils.isEmpty(permName))
			throw APIException.missing("permission.name");
		return permName;
	}

	private int getReqAccessGid(APIRequest req) throws APIException {
		// Same -1 default and negative check as getReqLevel, for access.groupid.
		int groupId = req.getInt("access.groupid", -1);
		if (groupId < 0)
			throw APIException.missing("access.groupid");
		return groupId;
	}

	private int getReqAccessUid(APIRequest req) throws APIException {
		// Same -1 default and negative check as getReqLevel, for access.userid.
		int userId = req.getInt("access.userid", -1);
		if (userId < 0)
			throw APIException.missing("access.userid");
		return userId;
	}
}
