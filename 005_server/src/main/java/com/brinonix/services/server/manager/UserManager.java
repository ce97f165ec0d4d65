/*
 * Static helpers that read, check, create, update and delete user rows through named prepared
 * statements on the context's DBConnection, and every statement prepared here is closed in a
 * finally block. buildUser turns one result row into a UserDBO and is shared by findAll, findById
 * and findByLogin. create and update both run checkSanity and store the password through
 * formPasswordForDB, whose '!' prefix for LDAP accounts is the same marker buildUser strips when
 * reading. A user's extra data lives in BlockManager under a data key held in the row. update
 * loads the stored row to enforce the LDAP and restricted rules, then writes through updateLocal
 * or updateLdap. delete removes the row first and only then runs fixup statements, whose failures
 * are logged rather than thrown.
 */
package com.brinonix.services.server.manager;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.api.Permission;
import com.brinonix.services.common.dbo.MessageDBO;
import com.brinonix.services.common.dbo.UserDBO;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.api.AuthContext;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.db.DBConnection;
import com.brinonix.services.server.db.DBException;
import com.brinonix.services.server.text.ServerTextUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UserManager {

    private static final Logger log = Logger.getLogger(UserManager.class.getName());

    /**
     * Keys that dbc.prepare resolves to statements; the parameter and column positions used below
     * must match the statement each key names.
     */
    private static final String USER_ADD = "user.add";
    private static final String USER_CHECK_FOR_COLLISION = "user.checkForCollision";
    private static final String USER_DELETE = "user.delete";
    private static final String USER_DELETE_FIXACCESS = "user.delete.fixAccess";
    private static final String USER_DELETE_FIXBUILDS = "user.delete.fixBuilds";
    private static final String USER_DELETE_FIXCRON = "user.delete.fixCron";
    private static final String USER_DELETE_FIXMESSAGES = "user.delete.fixMessages";
    private static final String USER_EXISTS = "user.exists";
    private static final String USER_FIND_ALL = "user.find.all";
    private static final String USER_FIND_ID = "user.find.id";
    private static final String USER_FIND_LOGIN = "user.find.login";
    private static final String USER_GET_MAX_BUILDS = "user.getMaxBuilds";
    private static final String USER_NEXT_ID = "user.maxUserId";
    private static final String USER_UPDATE = "user.update";
    private static final String USER_UPDATE_LDAP = "user.update.ldap";

    /**
     * Fixups run in this order after a successful delete, each bound with the deleted user's id as
     * its only parameter.
     */
    private static final String[] DELETE_FIXUPS = {
        USER_DELETE_FIXACCESS, USER_DELETE_FIXBUILDS, USER_DELETE_FIXCRON, USER_DELETE_FIXMESSAGES
    };

    /**
     * Only static methods exist here, so no instance is ever created.
     */
    private UserManager() {
    }

    /**
     * Reads the first column of the first row; an unknown id throws an invalid User ID error
     * rather than returning a default.
     */
    public static int getMaxBuilds(ServerContext ctx, int userId) throws ServiceException {
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(USER_GET_MAX_BUILDS);
        try {
            dbc.setInt(ps, 1, userId);
            ResultSet rs = dbc.query(ps);
            if (!dbc.next(rs)) {
                throw APIException.invalid("User", "ID");
            }
            return dbc.getInt(rs, 1);
        } finally {
            dbc.close(ps);
        }
    }

    /**
     * Expects rs already on a row and reads columns by position 1 to 17, skipping 8 and 16, which
     * create fills with 0. With getPassword false the password is read but never set on the
     * result; getData costs an extra BlockManager lookup per user.
     */
    public static UserDBO buildUser(ServerContext ctx, ResultSet rs, boolean getData, boolean getPassword)
        throws DBException {

        DBConnection dbc = ctx.getDBConnection();
        UserDBO user = new UserDBO();
        user.setUserId(dbc.getInt(rs, 1));
        user.setLevelHint(dbc.getInt(rs, 2));
        user.setName(dbc.getString(rs, 3));
        user.setEmail(dbc.getString(rs, 4));
        user.setLogin(dbc.getString(rs, 5));

        // A leading '!' in the stored password marks an LDAP account
        String password = dbc.getString(rs, 6);
        if (TextUtils.isEmpty(password)) {
            password = "";
        } else if (password.charAt(0) == '!') {
            user.setLdap(true);
            password = password.substring(1);
        }
        if (getPassword) {
            user.setPassword(password);
        }

        user.setMaxBuilds(dbc.getInt(rs, 7));
        user.setPasswordUpdated(dbc.getInt(rs, 9));
        // Column 10 is an int flag where any nonzero value means true, while columns 11 and 14 are
        // chars where only 'Y' means true.
        user.setPasswordExpires(dbc.getInt(rs, 10) != 0);
        user.setPasswordExpired(dbc.getChar(rs, 11) == 'Y');
        user.setTimeZone(dbc.getString(rs, 12));
        user.setDateFormat(dbc.getString(rs, 13));
        user.setPriority(dbc.getChar(rs, 14) == 'Y');
        user.setLocale(dbc.getString(rs, 15));

        // The data key is read even when getData is false, so update can later pass it to
        // BlockManager.update.
        user.setDataKey(dbc.getString(rs, 17));
        if (getData) {
            user.setData(BlockManager.findById(ctx, user.getDataKey()));
        }
        return user;
    }

    /**
     * Builds one UserDBO per row in the order the statement returns them; with no rows the list
     * comes back empty, not null.
     */
    public static List<UserDBO> findAll(ServerContext ctx, boolean getData, boolean getPassword)
        throws DBException {

        List<UserDBO> list = new ArrayList<UserDBO>();
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(USER_FIND_ALL);
        try {
            ResultSet rs = dbc.query(ps);
            while (dbc.next(rs)) {
                list.add(buildUser(ctx, rs, getData, getPassword));
            }
        } finally {
            dbc.close(ps);
        }
        return list;
    }

    /**
     * Returns null when no row matches; update treats that null as an invalid User ID.
     */
    public static UserDBO findById(ServerContext ctx, int userid, boolean getData, boolean getPassword)
            throws DBException {

        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(USER_FIND_ID);
        try {
            dbc.setInt(ps, 1, userid);
            ResultSet rs = dbc.query(ps);
            if (!dbc.next(rs)) {
                return null;
            }
            return buildUser(ctx, rs, getData, getPassword);

        } finally {
            dbc.close(ps);
        }
    }

    /**
     * Same as findById but bound on the login string; null means no such login.
     */
    public static UserDBO findByLogin(ServerContext ctx, String login, boolean getData, boolean getPassword)
            throws DBException {

        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(USER_FIND_LOGIN);
        try {
            dbc.setString(ps, 1, login);
            ResultSet rs = dbc.query(ps);
            if (!dbc.next(rs)) {
                return null;
            }
            return buildUser(ctx, rs, getData, getPassword);

        } finally {
            dbc.close(ps);
        }
    }

    /**
     * Looks up rows matching the login or name and throws on the first row whose id differs from
     * the user's own, so an update never collides with itself. It returns null only when no other
     * row conflicts.
     */
    private static MessageDBO checkForCollision(ServerContext ctx, UserDBO user) throws ServiceException {
        int userid = user.getUserId();
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(USER_CHECK_FOR_COLLISION);
        try {
            dbc.setString(ps, 1, user.getLogin());
            dbc.setString(ps, 2, user.getName());
            ResultSet rs = dbc.query(ps);
            while (dbc.next(rs)) {
                if (dbc.getInt(rs, 1) == userid) {
                    continue;
                }
                // If the other row's second column equals this login the clash is reported as
                // Login; any other conflicting row is reported as a Name clash, so login wins when
                // both match.
                if (dbc.getString(rs, 2).equals(user.getLogin())) {
                    throw user.collision("Login", user.getLogin());
                }
                throw user.collision("Name", user.getName());
            }
            return null;

        } finally {
            dbc.close(ps);
        }
    }

    /**
     * Empty login or name is rejected before the collision query runs, so that query never sees an
     * empty value.
     */
    private static void checkSanity(ServerContext ctx, UserDBO user) throws ServiceException {
        if (TextUtils.isEmpty(user.getLogin())) {
            throw APIException.invalid("User", "Login");
        }
        if (TextUtils.isEmpty(user.getName())) {
            throw APIException.invalid("User", "Name");
        }
        checkForCollision(ctx, user);
    }

    /**
     * The password must be non-empty and must also bf_decrypt to non-empty text; either failure
     * gives the same invalid Password error.
     */
    private static void checkPassword(String password) throws ServiceException {
        if (TextUtils.isEmpty(password)) {
            throw APIException.invalid("User", "Password");
        }
        String decrypted = ServerTextUtils.bf_decrypt(password);
        if (TextUtils.isEmpty(decrypted)) {
            throw APIException.invalid("User", "Password");
        }
    }

    /**
     * LDAP users skip the password check; the others must supply a password that passes
     * checkPassword before any id is assigned.
     */
    public static UserDBO create(ServerContext ctx, UserDBO user) throws ServiceException {
        user.checkDead();
        checkSanity(ctx, user);
        if (!user.getLdap()) {
            checkPassword(user.getPassword());
        }
        // The new id is the queried value plus one, with values below 1 raised to 1 first. No row
        // or a 0 gives id 2; a result of 5 gives id 6, so the smallest id ever assigned is 2.
        int userId = 1;
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(USER_NEXT_ID);
        try {
            ResultSet rs = dbc.query(ps);
            if (dbc.next(rs)) {
                userId = dbc.getInt(rs, 1);
                if (userId < 1) {
                    userId = 1;
                }
            }
            userId += 1;
            user.setUserId(userId);
        } finally {
            dbc.close(ps);
        }

        // The data block is created before the insert so its key can be written into column 17 of
        // the new row.
        user.setDataKey(BlockManager.create(ctx, user.getData()));

        ps = dbc.prepare(USER_ADD);
        try {
            dbc.setInt(ps, 1, userId);
            dbc.setInt(ps, 2, user.getLevelHint());
            dbc.setString(ps, 3, user.getName());
            dbc.setString(ps, 4, user.getEmail());
            dbc.setString(ps, 5, user.getLogin());
            // For LDAP users this stores "!" plus the password, which buildUser later splits back
            // into the LDAP flag.
            dbc.setString(ps, 6, formPasswordForDB(user));
            dbc.setInt(ps, 7, user.getMaxBuilds());
            // Columns 8 and 16 are always written as 0 here and are not read back by buildUser.
            dbc.setInt(ps, 8, 0);
            dbc.setInt(ps, 9, user.getPasswordUpdated());
            dbc.setInt(ps, 10, user.getPasswordExpires() ? 1 : 0);
            dbc.setChar(ps, 11, user.getPasswordExpired() ? 'Y' : 'N');
            dbc.setString(ps, 12, user.getTimeZone());
            dbc.setString(ps, 13, user.getDateFormat());
            dbc.setChar(ps, 14, user.getPriority() ? 'Y' : 'N');
            dbc.setString(ps, 15, user.getLocale());
            dbc.setInt(ps, 16, 0);
            dbc.setString(ps, 17, user.getDataKey());
            dbc.execute(ps);
        } finally {
            dbc.close(ps);
        }

        return user;
    }

    public static boolean exists(ServerContext ctx, int userid) throws ServiceException {
        // Ids of zero or below are rejected without a query; otherwise the result is true when any
        // row matches.
        if (userid <= 0) {
            throw APIException.invalid("User", "ID");
        }
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(USER_EXISTS);
        try {
            dbc.setInt(ps, 1, userid);
            ResultSet rs = dbc.query(ps);
            return dbc.next(rs);
        } finally {
            dbc.close(ps);
        }
    }

    public static UserDBO update(ServerContext ctx, UserDBO user, boolean restricted) throws ServiceException {
        user.checkLive();
        int userId = user.getUserId();
        checkSanity(ctx, user);

        // The stored row is loaded with its password so that a null password in the request can
        // keep the old one.
        UserDBO old = findById(ctx, userId, false, true);
        if (old == null) {
            throw APIException.invalid("User", "ID");
        }

        boolean ldap = user.getLdap();
        // An account can never be switched between LDAP and local through update.
        if (ldap != old.getLdap()) {
            throw new APIException("UserNoChangeLDAP");
        }
        // For LDAP accounts, name, email and login must equal the stored values and no password
        // may be supplied.
        if (ldap && (
                !old.getName().equals(user.getName())
                    || !old.getEmail().equals(user.getEmail())
                    || !old.getLogin().equals(user.getLogin())
                    || user.getPassword() != null)) {
            throw new APIException("UserNoChangeLDAP");
        }
        // In restricted mode, changing name, email, login, max builds or priority needs the
        // UpdateUser permission; other fields and the password may still change.
        if (restricted && (
                !old.getName().equals(user.getName())
                    || !old.getEmail().equals(user.getEmail())
                    || !old.getLogin().equals(user.getLogin())
                    || old.getMaxBuilds() != user.getMaxBuilds()
                    || old.getPriority() != user.getPriority())) {
            throw APIException.needPerm(Permission.UpdateUser);
        }
        // A null password means unchanged, so the old password, expired flag and update time are
        // carried over together.
        if (user.getPassword() == null) {
            user.setPassword(old.getPassword());
            user.setPasswordExpired(old.getPasswordExpired());
            user.setPasswordUpdated(old.getPasswordUpdated());

        } else {
            AuthContext auth = ctx.getAuthContext();
            // Setting another user's password requires passing auth.checkRoot; users changing
            // their own skip that check.
            if (auth.getUserId() != userId) {
                auth.checkRoot();
            }
            checkPassword(user.getPassword());
            user.setPasswordExpired(false);
            // A new password clears the expired flag and stamps the update time in whole seconds
            // since the epoch, cast to int.
            user.setPasswordUpdated((int)(System.currentTimeMillis() / 1000));
        }

        // The key returned by BlockManager.update replaces the user's data key before the row is
        // written.
        user.setDataKey(BlockManager.update(ctx, user.getDataKey(), user.getData()));

        // LDAP rows get a narrower statement that never touches name, email, login or password
        // columns.
        if (ldap) {
            updateLdap(ctx, user, restricted, old);

        } else {
            updateLocal(ctx, user, restricted, old);
        }

        return user;
    }
    
    /**
     * Writes every editable column, with the user id bound last at position 15; if no row is
     * affected the id is reported as invalid.
     */
    private static void updateLocal(ServerContext ctx, UserDBO user, boolean restricted, UserDBO old)
        throws ServiceException {

        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(USER_UPDATE);
        try {
            dbc.setInt(ps, 1, user.getLevelHint());
            dbc.setString(ps, 2, user.getName());
            dbc.setString(ps, 3, user.getEmail());
            dbc.setString(ps, 4, user.getLogin());
            dbc.setString(ps, 5, formPasswordForDB(user));
            dbc.setInt(ps, 6, user.getMaxBuilds());
            dbc.setInt(ps, 7, user.getPasswordUpdated());
            dbc.setInt(ps, 8, user.getPasswordExpires() ? 1 : 0);
            dbc.setChar(ps, 9, user.getPasswordExpired() ? 'Y' : 'N');
            dbc.setString(ps, 10, user.getTimeZone());
            dbc.setString(ps, 11, user.getDateFormat());
            dbc.setChar(ps, 12, user.getPriority() ? 'Y' : 'N');
            dbc.setString(ps, 13, user.getLocale());
            dbc.setString(ps, 14, user.getDataKey());
            dbc.setInt(ps, 15, user.getUserId());
            if (dbc.execute(ps) == 0) {
                throw APIException.invalid("User", "ID");
            }
        } finally {
            dbc.close(ps);
        }
    }
    
    /**
     * Writes only level hint, max builds, time zone, date format, priority, locale and data key,
     * keyed by user id at position 8.
     */
    private static void updateLdap(ServerContext ctx, UserDBO user, boolean restricted, UserDBO old)
        throws ServiceException {
        
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(USER_UPDATE_LDAP);
        try {
            dbc.setInt(ps, 1, user.getLevelHint());
            dbc.setInt(ps, 2, user.getMaxBuilds());
            dbc.setString(ps, 3, user.getTimeZone());
            dbc.setString(ps, 4, user.getDateFormat());
            dbc.setChar(ps, 5, user.getPriority() ? 'Y' : 'N');
            dbc.setString(ps, 6, user.getLocale());
            dbc.setString(ps, 7, user.getDataKey());
            dbc.setInt(ps, 8, user.getUserId());
            if (dbc.execute(ps) == 0) {
                throw APIException.invalid("User", "ID");
            }
        } finally {
            dbc.close(ps);
        }
    }

    /**
     * The user row must be deleted first; if no row is affected, an invalid ID error is thrown and
     * no fixup runs.
     */
    public static void delete(ServerContext ctx, UserDBO user) throws ServiceException {
        user.checkLive();
        int userId = user.getUserId();
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(USER_DELETE);
        try {
            dbc.setInt(ps, 1, user.getUserId());
            if (dbc.execute(ps) == 0) {
                throw APIException.invalid("User", "ID");
            }
        } finally {
            dbc.close(ps);
        }
        
        // Do not rethrow an exception from the cleanup stage of delete

        for (String fixup : DELETE_FIXUPS) {
            // Each fixup gets its own statement, so a DBException from one is logged at WARNING
            // and the remaining fixups still run.
            try {
                ps = dbc.prepare(fixup);
                try {
                    dbc.setInt(ps, 1, userId);
                    dbc.execute(ps);
                } finally {
                    dbc.close(ps);
                }
            } catch (DBException dbe) {
                log.log(Level.WARNING, "!!!", dbe);
            }
        }
    }

    /**
     * Mirrors buildUser: a null password becomes "" for local users and "!" for LDAP users, and an
     * LDAP password "abc" is stored as "!abc".
     */
    private static String formPasswordForDB(UserDBO user) {
        String password = user.getPassword();
        if (password == null) {
            return user.getLdap() ? "!" : "";
        } else {
            return user.getLdap() ? "!" + password : password;
        }
    }

}
