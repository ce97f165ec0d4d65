/*
 * Stores and queries user sessions through named prepared statements on the context's
 * DBConnection, and enforces a concurrent-license limit when a user opens a session.
 * createNewSessionByUser is the main path: it reads the license limit, model and usage, may bump a
 * low-priority user's sessions, then either gives an existing session a new ID or inserts a new
 * row through create. The session timeout is read once from the "auto_logoff" system parameter and
 * kept in a static field; create, touch and touchByUser use it to compute expiry times. Each query
 * method prepares a statement, binds parameters, runs it and closes the statement in a finally
 * block.
 */
package com.brinonix.services.server.manager;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.dbo.SessionDBO;
import com.brinonix.services.common.dbo.UserDBO;
import com.brinonix.services.common.util.UUIDGenerator;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.db.DBConnection;
import com.brinonix.services.server.db.DBException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Manager for session objects.
 */
public class SessionManager {
    private static final Logger log = Logger.getLogger(SessionManager.class.getName());

    /**
     * Statement names handed to DBConnection.prepare; each method binds parameters in the
     * positional order its named statement expects.
     */
    public static final String SESSION_COUNT_FIXED = "session.count.fixed";
    public static final String SESSION_COUNT_FLOATING = "session.count.floating";
    public static final String SESSION_CREATE = "session.create";
    public static final String SESSION_DELETE = "session.delete";
    public static final String SESSION_EXISTS_USER = "session.exists";
    public static final String SESSION_EXISTS_ID = "session.exists.id";
    public static final String SESSION_FIND_ALL = "session.find.all";
    public static final String SESSION_FIND_BY_ID = "session.find.id";
    public static final String SESSION_FIND_BY_USER_ID = "session.find.userid";
    public static final String SESSION_FIND_VICTIM = "session.find.low.priority.user";
    public static final String SESSION_TOUCH = "session.touch";
    public static final String SESSION_TOUCH_BY_USER = "session.touch.by.user";
    public static final String SESSION_UPDATE = "session.update";

    private static UUIDGenerator uuidGen = UUIDGenerator.getInstance();
    /**
     * Timeout in seconds; -1 means the system parameter has not been read yet, and any value of 0
     * or more is final for as long as this class stays loaded.
     */
    private static int cachedSessionTimeout = -1;

    private SessionManager() {
        // static class
    }

    /**
     * Reads columns by position (uid, user id, created, modified, expires), so every statement
     * whose rows are passed here must select the columns in this order.
     */
    public static SessionDBO buildSessionDBO(DBConnection dbc, ResultSet rs)
            throws DBException {

        SessionDBO dbo = new SessionDBO();
        dbo.setUid(dbc.getString(rs, 1));
        dbo.setUserId(dbc.getInt(rs, 2));
        dbo.setCreated(dbc.getInt(rs, 3));
        dbo.setModified(dbc.getInt(rs, 4));
        dbo.setExpires(dbc.getInt(rs, 5));
        return dbo;
    }

    /**
     * Returns null rather than an empty list when there are no rows, so callers must check for
     * null.
     */
    public static List<SessionDBO> findAll(ServerContext ctx) throws ServiceException {
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(SESSION_FIND_ALL);
        try {
            ResultSet rs = dbc.query(ps);
            // The first next call has already moved to row one, which is why a do-while loop is
            // used: it builds that row before advancing.
            if (!dbc.next(rs)) {
                return null;
            }
            ArrayList<SessionDBO> dbos = new ArrayList<SessionDBO>();
            do {
                dbos.add(buildSessionDBO(dbc, rs));
            }
            while (dbc.next(rs));

            return dbos;
        } finally {
            dbc.close(ps);
        }
    }

    public static SessionDBO findById(ServerContext ctx, String sessionId) throws ServiceException {
        if (sessionId == null) {
            throw APIException.invalid("Session", "ID");
        }
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(SESSION_FIND_BY_ID);
        try {
            dbc.setString(ps, 1, sessionId);
            ResultSet rs = dbc.query(ps);
            return (dbc.next(rs)) ? buildSessionDBO(dbc, rs) : null;
        } finally {
            dbc.close(ps);
        }
    }

    /**
     * Only negative IDs are rejected here; only the first matching row is returned.
     */
    public static SessionDBO findByUserId(ServerContext ctx, int userId) throws ServiceException {
        if (userId < 0) {
            throw APIException.invalid("User", "ID");
        }
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(SESSION_FIND_BY_USER_ID);
        try {
            dbc.setInt(ps, 1, userId);
            ResultSet rs = dbc.query(ps);
            return (dbc.next(rs)) ? buildSessionDBO(dbc, rs) : null;
        } finally {
            dbc.close(ps);
        }
    }

    /**
     * Needs a positive user ID that UserManager confirms exists, then fills in uid, timestamps and
     * expiry on the passed object and returns that same object. Example: auto_logoff 30 gives
     * timeout 1800, so now 1000000 yields expires 1001800; a timeout of 0 stores 0.
     */
    public static SessionDBO create(ServerContext ctx, SessionDBO dbo) throws ServiceException {
        dbo.checkDead();
        if ((dbo.getUserId() <= 0) || !UserManager.exists(ctx, dbo.getUserId())) {
            throw APIException.invalid("User", "ID");
        }
        DBConnection dbc = ctx.getDBConnection();
        dbo.setUid(generateKey());
        // Epoch seconds, kept as an int to match the integer columns.
        int now = (int) (System.currentTimeMillis() / 1000);
        dbo.setCreated(now);
        dbo.setModified(now);

        int timeout = getSessionTimeout(dbc);
        dbo.setExpires((timeout == 0) ? 0 : (now + timeout));

        PreparedStatement ps = dbc.prepare(SESSION_CREATE);
        try {
            dbc.setString(ps, 1, dbo.getUid());
            dbc.setInt(ps, 2, dbo.getUserId());
            dbc.setInt(ps, 3, dbo.getCreated());
            dbc.setInt(ps, 4, dbo.getModified());
            dbc.setInt(ps, 5, dbo.getExpires());
            dbc.execute(ps);
        } finally {
            dbc.close(ps);
        }
        return dbo;
    }

    public static void deleteByUser(ServerContext ctx, int userId) throws ServiceException {
        if (userId < 0) {
            throw APIException.invalid("User", "ID");
        }
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(SESSION_DELETE);
        try {
            dbc.setInt(ps, 1, userId);
            dbc.execute(ps);
        } finally {
            dbc.close(ps);
        }
    }

    /**
     * True when the statement yields at least one row.
     */
    public static boolean existsByUser(ServerContext ctx, int userId) throws ServiceException {
        if (userId < 0) {
            throw APIException.invalid("User", "ID");
        }
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(SESSION_EXISTS_USER);
        try {
            dbc.setInt(ps, 1, userId);
            ResultSet rs = dbc.query(ps);
            return dbc.next(rs);
        } finally {
            dbc.close(ps);
        }
    }

    public static boolean existsById(ServerContext ctx, String sessionId) throws ServiceException {
        if (sessionId == null) {
            throw APIException.invalid("Session", "ID");
        }
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(SESSION_EXISTS_ID);
        try {
            dbc.setString(ps, 1, sessionId);
            ResultSet rs = dbc.query(ps);
            return dbc.next(rs);
        } finally {
            dbc.close(ps);
        }
    }

    public static SessionDBO createNewSessionByUser(ServerContext ctx, UserDBO user)
            throws ServiceException {
        
        int userId = user.getUserId();
        if (userId < 0) {
            throw APIException.invalid("User", "ID");
        }
        
        /*
         * Obtain concurrent license data
         */
        int maxLicenses = getMaximumLicenseCount(ctx);
        boolean fixed = isFixedLicensingModel(ctx);
        // With fixed licensing the first check trips only when usage exceeds the maximum; with
        // floating licensing equality also counts. User ID 1 skips every license check. When
        // lic_users is unset the maximum is -1, so any usage of zero or more exceeds it.
        int licensesInUse = getLicenseUsageCount(ctx, fixed);

        /*
         * Check if we are already licensed to the max
         */
        if ((userId != 1) && ((licensesInUse > maxLicenses) || (fixed == false && licensesInUse == maxLicenses))) {
            
            /*
             * User has no priority and licenses are exhausted, fail out
             */
            if (user.getPriority() == false) {
                // Users without priority cannot displace anyone, so they fail as soon as the limit
                // is hit.
                throw new APIException("UserLicenseExceeded");
            }
            
            /*
             * First, delete any licensees who qualify
             */
            int lowbieUserId = getLowPriorityUserToBump(ctx);
            // The victim query returns -1 when no row is found, so a positive ID means one was
            // found. Decrementing usage lets the equality check below see the freed slot. Example:
            // floating model, max 10, usage 10, victim found: usage becomes 9 and the second check
            // passes without another bump.
            if (lowbieUserId > 0) {
                deleteByUser(ctx, lowbieUserId);
                licensesInUse--;
            }
        }

        /*
         * Reuse an existing session under a new ID
         */
        if (existsByUser(ctx, userId)) {
            // An existing session is reused: its ID is replaced with a fresh hex string and the
            // row is read back. This path makes no further license check.
            setSession(ctx, userId, UUIDGenerator.getInstance().generateHexString());
            return findByUserId(ctx, userId);
        }

        /*
         * Check if we are already licensed to the max
         */
        if (userId != 1) {

            // Only the equality case is handled here; this catches a fixed-model user at exactly
            // the maximum, which the first check let through.
            if (licensesInUse == maxLicenses) {
                if (user.getPriority() == true) {

                    int lowbieUserId = getLowPriorityUserToBump(ctx);
                    if (lowbieUserId > 0) {
                        deleteByUser(ctx, lowbieUserId);
                    }
                } else {
                    throw new APIException("UserLicenseExceeded");
                }
            }
        }

        // Only the user ID is set; create assigns the uid, timestamps and expiry.
        SessionDBO dbo = new SessionDBO();
        dbo.setUserId(userId);
        return create(ctx, dbo);
    }

    /**
     * Sets the modified time to now and expiry to now plus the timeout, or 0. Unlike touch, it
     * runs the update even when the timeout is 0.
     */
    public static void touchByUser(ServerContext ctx, int userId) throws ServiceException {
        if (userId < 0) {
            throw APIException.invalid("User", "ID");
        }
        DBConnection dbc = ctx.getDBConnection();
        int timeout = getSessionTimeout(dbc);
        PreparedStatement ps = dbc.prepare(SESSION_TOUCH_BY_USER);
        try {
            int now = (int) (System.currentTimeMillis() / 1000);
            dbc.setInt(ps, 1, now);
            dbc.setInt(ps, 2, (timeout == 0) ? 0 : (now + timeout));
            dbc.setInt(ps, 3, userId);
            dbc.execute(ps);
        } finally {
            dbc.close(ps);
        }
    }

    /**
     * Extends a session's expiry and returns the new expiry in epoch seconds. A null ID is
     * reported as a login failure.
     */
    public static int touch(ServerContext ctx, String sessionId) throws ServiceException {
        if (sessionId == null) {
            log.warning("Login failed - no session");
            throw new APIException("APILoginFailed");
        }

        DBConnection dbc = ctx.getDBConnection();
        int timeout = getSessionTimeout(dbc);
        // With no timeout configured it returns 0 without any database access.
        if (timeout == 0) {
            return 0;
        }
        
        int now = (int) (System.currentTimeMillis() / 1000);
        int expires = now + timeout;
        PreparedStatement ps = dbc.prepare(SESSION_TOUCH);
        try {
            dbc.setInt(ps, 1, now);
            dbc.setInt(ps, 2, expires);
            dbc.setString(ps, 3, sessionId);
            // Zero updated rows means no session matched this ID, for example after its user was
            // bumped or the ID was replaced. This is reported as a failed login.
            if (dbc.execute(ps) < 1) {
                log.warning("Login failed - bumped session");
                throw new APIException("APILoginFailed");
            }
        } finally {
            dbc.close(ps);
        }

        return expires;
    }

    /**
     * Deletes the user's sessions with the same statement as deleteByUser, but rejects 0 and
     * writes an audit entry. The audit entry is written only if execute did not throw.
     */
    public static void resetLicense(ServerContext ctx, int userId) throws ServiceException {
        if (userId <= 0) {
            throw APIException.invalid("User", "ID");
        }
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(SESSION_DELETE);
        try {
            dbc.setInt(ps, 1, userId);
            dbc.execute(ps);
            ctx.logAudit("UserPurged", new String[]{String.valueOf(userId)});
        } finally {
            dbc.close(ps);
        }
    }

    /**
     * Writes an empty string as the session ID, the same value getLicenseUsageCount binds when
     * counting floating licenses.
     */
    public static void resetUserSession(ServerContext ctx, int userId) throws ServiceException {
        setSession(ctx, userId, "");
    }

    /**
     * Replaces the stored session ID for the user. It also writes the "UserPurged" audit entry,
     * including when it is called from createNewSessionByUser to reissue an ID.
     */
    public static void setSession(ServerContext ctx, int userId, String sessionId) throws ServiceException {
        if (userId <= 0) {
            throw APIException.invalid("User", "ID");
        }
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(SESSION_UPDATE);
        try {
            dbc.setString(ps, 1, sessionId);
            dbc.setInt(ps, 2, userId);
            dbc.execute(ps);
            ctx.logAudit("UserPurged", new String[]{String.valueOf(userId)});
        } finally {
            dbc.close(ps);
        }
    }

    /**
     * Returns -1 when the lic_users parameter is not set.
     */
    public static int getMaximumLicenseCount(ServerContext ctx) throws ServiceException {
        return ctx.getDBConnection().getSysParamInteger("lic_users", -1);
    }

    /**
     * The fixed-model statement takes no parameter, while the floating one binds an empty string
     * as parameter 1. Returns the first column of the first row, or -1 when there is no row.
     */
    public static int getLicenseUsageCount(ServerContext ctx, boolean fixed) throws ServiceException {
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = null;
        try {
            if (fixed) {
                ps = dbc.prepare(SESSION_COUNT_FIXED);
            } else {
                ps = dbc.prepare(SESSION_COUNT_FLOATING);
                dbc.setString(ps, 1, "");
            }
            ResultSet rs = dbc.query(ps);
            return (dbc.next(rs)) ? dbc.getInt(rs, 1) : -1;
        } finally {
            dbc.close(ps);
        }
    }

    /**
     * Returns the user ID from the first row, or -1 when there is none; callers treat anything not
     * above 0 as no victim.
     */
    public static int getLowPriorityUserToBump(ServerContext ctx) throws ServiceException {
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(SESSION_FIND_VICTIM);
        try {
            ResultSet rs = dbc.query(ps);
            return (dbc.next(rs)) ? dbc.getInt(rs, 1) : -1;
        } finally {
            dbc.close(ps);
        }
    }

    /**
     * Fixed only when the parameter equals exactly 1; unset (-1) or any other value means the
     * floating model.
     */
    public static boolean isFixedLicensingModel(ServerContext ctx) throws ServiceException {
        return (ctx.getDBConnection().getSysParamInteger("feature_fixedusers", -1) == 1);
    }

    /**
     * Converts auto_logoff from minutes to seconds and clamps negative values to 0, so 30 becomes
     * 1800. A result of 0 is also cached, because only -1 triggers a reread.
     */
    public static int getSessionTimeout(DBConnection dbc) throws DBException {
        if (cachedSessionTimeout < 0) {
            int timeout = dbc.getSysParamInteger("auto_logoff", 0);
            timeout = timeout * 60;
            if (timeout < 0) {
                timeout = 0;
            }
            cachedSessionTimeout = timeout;
        }
        return cachedSessionTimeout;
    }

    /**
     * Used by create for new session IDs.
     */
    private static String generateKey() {
        return uuidGen.generateHexString();
    }
}
