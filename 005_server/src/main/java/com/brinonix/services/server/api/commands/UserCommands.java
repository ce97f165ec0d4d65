/*
 * Serves the user API commands: invoke routes each request code to a handler that works through
 * UserManager, SessionManager, AccessGroupManager and AccessCache with the connection's
 * ServerContext. Results are written under user.LIST, user.DBO or permission.LIST. The lookups and
 * getPermissions check no permission, but the lookups return passwords only to system callers.
 * Create and delete check AuthContext permissions, update lets a caller without UpdateUser change
 * only their own record, and both reset commands need root. User id 1 is refused by delete and
 * both resets.
 */
package com.brinonix.services.server.api.commands;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.api.APIRequest;
import com.brinonix.services.common.api.Permission;
import com.brinonix.services.common.dbo.SessionDBO;
import com.brinonix.services.common.dbo.UserDBO;
import com.brinonix.services.server.api.APIServerConnection;
import com.brinonix.services.server.api.AuthContext;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.db.DBException;
import com.brinonix.services.server.lock.Lock;
import com.brinonix.services.server.manager.AccessGroupManager;
import com.brinonix.services.server.manager.SessionManager;
import com.brinonix.services.server.manager.UserManager;
import com.brinonix.services.server.util.AccessCache;
import com.brinonix.services.server.util.AccessData;
import com.brinonix.services.server.util.RequiredLockList;

import java.io.IOException;
import java.util.BitSet;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserCommands extends AbstractCommandProvider {
    public static final UserCommands instance =  new UserCommands();

    private UserCommands(){}

    /**
     * Each code here has a case in invoke; 532 is routed to email.
     */
    private static final int[] COMMAND_LIST = new int[]{
            513,
            514,
            515,
            529,
            530,
            531,
            532,
            533,
            534,
            535,
    };

    public int[] getCommandList() {
        return COMMAND_LIST;
    }

    // Map of required locks
    private static Map<Integer, RequiredLockList> locks = new HashMap<Integer, RequiredLockList>();

    static {
        // Create needs the access and user data locks, delete adds the session data lock, and
        // update needs only the user data lock.
        locks.put(529, new RequiredLockList(new Lock[]{Lock.ACCESS_DATA_LOCK, Lock.USER_DATA_LOCK}));
        locks.put(531, new RequiredLockList(new Lock[]{Lock.USER_DATA_LOCK}));
        locks.put(530, new RequiredLockList(new Lock[]{Lock.ACCESS_DATA_LOCK, Lock.SESSIONS_DATA_LOCK, Lock.USER_DATA_LOCK}));
    }

    @Override
    public RequiredLockList getRequiredLocks(int command) {
        // Codes without an entry, such as the lookups, get null.
        return locks.get(command);
    }

    public void invoke(APIServerConnection conn, APIRequest req)
            throws IOException, ServiceException
    {
        int cmd = req.getCommand();
        switch (cmd) {
        case 513:
            findAll(conn, req);
            break;

        case 514:
            findById(conn, req);
            break;

        case 515:
            findByLogin(conn, req);
            break;

        case 529:
            create(conn, req);
            break;

        case 531:
            update(conn, req);
            break;

        case 530:
            delete(conn, req);
            break;

        case 532:
            email(conn, req);
            break;

        case 534:
            resetLicense(conn, req);
            break;

        case 533:
            resetLogin(conn, req);
            break;

        case 535:
            getPermissions(conn, req);
            break;

        default:
            throw unknownCommand(cmd);

        }
    }

    private void findAll(APIServerConnection conn, APIRequest req)
            throws IOException, ServiceException
    {
        ServerContext ctx = conn.getServerContext();
        boolean getData = false;
        // Passwords are loaded only for a system caller, and extra user data is never loaded by
        // these lookups.
        boolean getPassword = ctx.getAuthContext().isSystem();
        List<UserDBO> users;
        users = UserManager.findAll(ctx, getData, getPassword);
        conn.writeEntry("user.LIST", users);
    }

    private void findById(APIServerConnection conn, APIRequest req)
            throws IOException, ServiceException
    {
        ServerContext ctx = conn.getServerContext();
        boolean getData = false;
        boolean getPassword = ctx.getAuthContext().isSystem();
        // A missing user.userid defaults to -1 and goes to UserManager.findById without a check;
        // whatever that returns is written as user.DBO.
        int userid = req.getInt("user.userid", -1);
        UserDBO user;
        user = UserManager.findById(ctx, userid, getData, getPassword);
        conn.writeEntry("user.DBO", user);
    }

    private void findByLogin(APIServerConnection conn, APIRequest req)
            throws IOException, ServiceException
    {
        ServerContext ctx = conn.getServerContext();
        boolean getData = false;
        boolean getPassword = ctx.getAuthContext().isSystem();
        // The login is read with no default and no emptiness check before the lookup.
        String login = req.getString("user.login");
        UserDBO user;
        user = UserManager.findByLogin(ctx, login, getData, getPassword);
        conn.writeEntry("user.DBO", user);
    }

    private void create(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
        UserDBO user = getReqUser(req);
        ServerContext ctx = conn.getServerContext();
        AuthContext auth = ctx.getAuthContext();
        // LDAP users can only be created by a system caller; other users need AddUser.
        if (user.getLdap()) {
            auth.checkSystem();
        } else {
            auth.checkPerm(Permission.AddUser);
        }
        try {
            UserManager.create(ctx, user);
            ctx.logAudit("UserCreated", user.getName());
        } catch (DBException dbe) {
            throw new APIException("UserNoAdd", dbe);
        }
        // The new user joins the access groups for the creator's default levels, using the id held
        // by the DBO after UserManager.create. The DBO is written back only after that membership
        // step succeeds.
        BitSet levels = auth.getDefaultLevels();
        try {
            AccessGroupManager.addMemberUser(ctx, levels, user.getUserId());
            conn.writeEntry("user.DBO", user);
        } finally {
        }
    }

    private void update(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
        UserDBO user = getReqUser(req);
        int userId = user.getUserId();
        ServerContext ctx = conn.getServerContext();
        AuthContext auth = ctx.getAuthContext();
        // Changing user 0 needs root, whatever other permissions the caller has.
        if (userId == 0) {
            if (!auth.isRoot()) {
                throw APIException.needRoot();
            }
        }
        // Without UpdateUser a caller may edit only their own record, and the update then runs in
        // restricted mode. For example, caller 7 without UpdateUser may update user 7 but gets a
        // needPerm error for user 8.
        boolean restricted = !auth.canDo(Permission.UpdateUser);
        if (restricted) {
            if (auth.getUserId() != userId) {
                throw APIException.needPerm(Permission.UpdateUser);
            }
        }
        try {
            UserManager.update(ctx, user, restricted);
            conn.writeEntry("user.DBO", user);
            ctx.logAudit("UserUpdated", user.getName());
        } catch (APIException apie) {
            ctx.logAudit("UserNoUpdate");
            throw apie;
        }
    }

    private void delete(APIServerConnection conn, APIRequest req)
            throws ServiceException
    {
        ServerContext ctx = conn.getServerContext();
        ctx.getAuthContext().checkPerm(Permission.DeleteUser);
        int userid = req.getInt("user.userid", -1);
        // The user is looked up first, so a missing or unknown id fails as invalid before any
        // delete is attempted.
        UserDBO user = UserManager.findById(ctx, userid, false, false);
        if (user == null) {
            throw APIException.invalid("User", "ID");
        }
        try {
            // Id 1 can never be deleted.
            if (user.getUserId() == 1) {
                throw new APIException("UserRootIsMagic");
            }
            UserManager.delete(ctx, user);
            ctx.logAudit("UserDeleted", user.getName());
        } catch (DBException dbe) {
            // Database failures become UserNoDel, carrying the user's name.
            throw new APIException("UserNoDel", user.getName(), dbe);
        }
    }

    private void getPermissions(APIServerConnection conn, APIRequest req)
            throws IOException, ServiceException
    {
        ServerContext ctx = conn.getServerContext();
        // Existence is checked first, so an unknown id or the -1 default fails as invalid instead
        // of reaching the access cache.
        int userId = req.getInt("user.userid", -1);
        if (!UserManager.exists(ctx, userId)) {
            throw APIException.invalid("User", "ID");
        }
        // The permissions come from the cached access data for that user, not from the request.
        AccessData access = AccessCache.get().getUserAccess(ctx, userId);
        EnumSet<Permission> perms = access.getPermissions();

        conn.writeEntry("permission.LIST", perms);
    }

    // Not implemented
    private void email(APIServerConnection conn, APIRequest req)
            throws ServiceException
    {
        throw new APIException("APINotImplemented");
    }

    private void resetLicense(APIServerConnection conn, APIRequest req)
            throws ServiceException
    {
        ServerContext ctx = conn.getServerContext();
        // Root only. Id 1 is refused before any lookup. An id below 1, including the -1 default,
        // is refused without a lookup because the || short-circuits, and an unknown id fails after
        // the lookup.
        ctx.getAuthContext().checkRoot();
        int userid = req.getInt("user.userid", -1);
        if(userid == 1) {
            throw new APIException ("UserRootIsMagic");
        }
        UserDBO user;
        if (userid < 1 || (user = UserManager.findById(ctx, userid, false, false)) == null) {
            throw APIException.invalid("User", "ID");
        }
        // An active session is logged out first. An APIException from resolving or ending it is
        // ignored, so the license reset below still runs.
        SessionDBO session = SessionManager.findByUserId(ctx, user.getUserId());
        if (session != null) {
            try {
                AuthContext activeUserAuthCtx = AuthContext.fromSessionToken(ctx, session.getUid());
                activeUserAuthCtx.logout(ctx);
            } catch (APIException apie) {
                // ignored
            }
        }
        // This runs whether or not a session was found.
        SessionManager.resetLicense(ctx, user.getUserId());
    }

    private void resetLogin(APIServerConnection conn, APIRequest req)
            throws ServiceException
    {
        ServerContext ctx = conn.getServerContext();
        // Same checks as resetLicense: root only, id 1 refused, and ids below 1 or unknown
        // rejected as invalid.
        ctx.getAuthContext().checkRoot();
        int userid = req.getInt("user.userid", -1);
        if(userid == 1) {
            throw new APIException ("UserRootIsMagic");
        }
        UserDBO user;
        if (userid < 1 || (user = UserManager.findById(ctx, userid, false, false)) == null) {
            throw APIException.invalid("User", "ID");
        }
        SessionDBO session = SessionManager.findByUserId(ctx, user.getUserId());
        // When a session exists, logging it out is the whole reset and its APIException is
        // ignored. resetUserSession is called only when no session is found.
        if (session != null) {
            try {
                AuthContext activeUserAuthCtx = AuthContext.fromSessionToken(ctx, session.getUid());
                activeUserAuthCtx.logout(ctx);
            } catch (APIException apie) {
                // ignored
            }
        } else {
            SessionManager.resetUserSession(ctx, user.getUserId());
        }
    }

    /**
     * An absent user.DBO array raises a missing-parameter error; otherwise a new UserDBO is filled
     * from it.
     */
    private UserDBO getReqUser(APIRequest req)
            throws APIException
    {
        Object[] data = req.getArray("user.DBO");
        if (data == null) {
            throw APIException.missing("user.DBO");
        }
        return new UserDBO().fromArray(data);
    }
}
