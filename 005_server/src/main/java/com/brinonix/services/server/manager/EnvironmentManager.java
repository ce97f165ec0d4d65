package com.brinonix.services.server.manager;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.dbo.EnvironmentDBO;
import com.brinonix.services.common.dbo.EnvironmentEntryDBO;
import com.brinonix.services.common.dbo.MessageDBO;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.api.AuthContext;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.db.DBConnection;
import com.brinonix.services.server.db.DBException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

// Database operations on environments (named groups of environment entries).
public class EnvironmentManager {

    // Find environments PQC
    private static final String ENV_FIND_ALL_PARENTS        = "env.find.all";
    private static final String ENV_FIND_NAME               = "env.find.name";
    private static final String ENV_FIND_ID                 = "env.find.id";
    private static final String ENV_NAME_BY_ID              = "env.name.by.id";
    private static final String ENV_NEXT_KEY                = "env.next.key";
    private static final String ENV_ADD                     = "env.add";
    private static final String ENV_UPDATE                  = "env.update";
    private static final String ENV_DELETE_GROUP            = "env.delete";
    private static final String ENV_INUSE_SCOPE             = "env.inuse.by.scope";
    private static final String ENV_INUSE_PROJECT           = "env.inuse.by.project";
    private static final String ENV_INUSE_STEP              = "env.inuse.by.step";
    private static final String ENV_INUSE_CRON              = "env.inuse.by.cron";
    private static final String ENV_INUSE_SERVER            = "env.inuse.by.server";
    private static final String ENV_DECREMENT_SEQ           = "env.sequence.decrement";
    private static final String ENV_INCREMENT_SEQ           = "env.sequence.increment";
    private static final String ENV_SET_SEQ                 = "env.sequence.set";
    private static final String ENV_LEVEL                   = "env.level";
    private static final String ENV_LEVEL_BY_NAME           = "env.level.by.name";

    // Special parameter name to include the variables from another environment.
    // The parameter value is the name of the environment to include. The include
    // parameter itself is omitted from the flattened list. If the named
    // environment does not exist, a server log warning is logged and the
    // parameter is skipped.
    private static final String INCLUDE = ".include";

    // No public constructor is needed for a static class
    private EnvironmentManager() {}

    // Build a complete environment with its entries. The result set must be
    // positioned on the first row of data that identifies a single environment.
    private static EnvironmentDBO buildEnvironment(ServerContext ctx,
            ResultSet rs) throws ServiceException {
        DBConnection dbc = ctx.getDBConnection();
        EnvironmentDBO env = buildParentOnly(ctx, rs);
        if (env != null) {
            // The current row supplies only the group columns. Entries are read from the rows
            // after it, until the result set is exhausted. If the level is not accessible, the
            // remaining rows are left unread.
            while (dbc.next(rs)) {
                env.addEntry(EnvironmentEntryManager.buildEnvironmentEntry(dbc, rs));
            }
        }
        return env;
    }

    // Get a populated EnvironmentDBO object from the current row. Does not fetch
    // any parameters. Returns null if the caller may not access its level.
    private static EnvironmentDBO buildParentOnly(ServerContext ctx,
            ResultSet rs) throws ServiceException {
        DBConnection dbc = ctx.getDBConnection();
        int level = dbc.getInt(rs, 3); // 3. ENVGROUP_LEVEL
        EnvironmentDBO env = null;
        if (ctx.getAuthContext().canAccess(level)) {
            env = new EnvironmentDBO();
            env.setEnvGroupId(dbc.getInt(rs, 1)); // 1. ENV_GROUP_ID
            env.setLevel(level); // 3. ENVGROUP_LEVEL
            env.setName(dbc.getString(rs, 4)); // 4. ENVGROUP_NAME_DISPLAY
        }
        return env;
    }

    // Get an environment's name from its ID, or null if it is missing or not accessible
    private static String nameById(ServerContext ctx, int groupId) throws ServiceException {
        // A non-positive ID throws instead of returning null.
        if (groupId <= 0) throw APIException.invalid("Env", "ID");
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(ENV_NAME_BY_ID);
        try {
            dbc.setInt(ps, 1, groupId);
            ResultSet rs = dbc.query(ps);
            // Parsed as (next && canAccess) ? name : null. A missing row and an inaccessible level
            // both give null.
            return dbc.next(rs) // 1. level, 2. name
                  && ctx.getAuthContext().canAccess(dbc.getInt(rs, 1)) ? dbc.getString(rs, 2) : null;
        }
        finally {
            dbc.close(ps);
        }
    }

    // Create a new environment and its entries. The name must be non-empty and
    // not yet in use, and the caller must be allowed the environment's level.
    public static EnvironmentDBO create(ServerContext ctx, EnvironmentDBO env)
            throws ServiceException {
        env.checkDead();
        if (TextUtils.isEmpty(env.getName()))
            throw APIException.invalid("Env", "Name");
        // The level check is off here, so a name already used at a level the caller cannot see
        // still counts as a collision.
        if (exists(ctx, env.getName(), false))
            throw env.collision("Name", env.getName());
        ctx.getAuthContext().checkLevel(env.getLevel());

        // The key is generated only after validation and the level check, so a rejected request
        // does not run the key query.
        int groupId = generateKey(ctx);
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(ENV_ADD);
        try {
            dbc.setInt(ps, 1, groupId); // ENVGROUP_ID
            dbc.setInt(ps, 2, env.getLevel()); // ENVGROUP_LEVEL
            dbc.setString(ps, 3, env.getName()); // ENVGROUP_DISPLAY
            dbc.execute(ps);
        } finally {
            dbc.close(ps);
        }
        // The new ID is stored on env before its entries are created.
        env.setEnvGroupId(groupId);
        for (EnvironmentEntryDBO entry : env.getEntries()) {
            EnvironmentEntryManager.create(ctx, entry);
        }
        return env;
    }

    // Update an environment's level and name. If the name has changed, it is
    // checked for availability. Entries are not updated here.
    public static EnvironmentDBO update(ServerContext ctx, EnvironmentDBO env)
            throws ServiceException {
        env.checkLive();
        int groupId = env.getEnvGroupId();
        ctx.getAuthContext().checkLevel(env.getLevel());

        // The level check above runs before the current row is read. A null name here means the ID
        // is missing or not accessible to the caller.
        String currentName = nameById(ctx, groupId);
        if (currentName == null) throw APIException.invalid("Env", "ID");
        // The availability check runs only on a real rename. Keeping the current name never
        // collides with the environment itself. The comparison is exact and case-sensitive.
        if (!currentName.equals(env.getName())) {
            if (TextUtils.isEmpty(env.getName()))
                throw APIException.invalid("Env", "Name");
            if (exists(ctx, env.getName(), false))
                throw env.collision("Name", env.getName());
        }
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(ENV_UPDATE);
        try {
            dbc.setInt(ps, 1, env.getLevel()); // ENVGROUP_LEVEL
            dbc.setString(ps, 2, env.getName()); // ENVGROUP_DISPLAY
            dbc.setInt(ps, 3, env.getEnvGroupId()); // ENV_GROUP_ID
            dbc.execute(ps);
        }
        finally {
            dbc.close(ps);
        }
        return env;
    }

    // Delete an environment. Fails with the first in-use message found by
    // inUseCheck() if the environment is still referenced.
    public static void delete(ServerContext ctx, EnvironmentDBO env)
            throws ServiceException {
        env.checkLive();
        List<MessageDBO> inUse = inUseCheck(ctx, env.getEnvGroupId());
        if (inUse != null && inUse.size() > 0) {

            // Only the first message is reported. Given the query order in inUseCheck, scope links
            // are reported before projects, steps, crons and servers.
            throw new APIException(inUse.get(0));
        }
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(ENV_DELETE_GROUP);
        try {
            dbc.setInt(ps, 1, env.getEnvGroupId()); // ENV_GROUP_ID
            dbc.execute(ps);
        }
        finally {
            dbc.close(ps);
        }
        // 0 is a value the ID checks in this class reject (groupId <= 0), so the object no longer
        // refers to a row.
        env.setEnvGroupId(0);
    }

    // Whether an environment with the given ID exists and is accessible
    public static boolean exists(ServerContext ctx, int groupId)
            throws ServiceException {
        return exists(ctx, groupId, true);
    }

    // Whether an environment with the given ID exists and, optionally, whether
    // the caller may access its level
    public static boolean exists(ServerContext ctx, int groupId, boolean makeLevelCheck)
            throws ServiceException {
        AuthContext auth = ctx.getAuthContext();
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(ENV_LEVEL);
        try {
            dbc.setInt(ps, 1, groupId); // ENV_GROUP_ID
            ResultSet rs = dbc.query(ps);
            return dbc.next(rs)
                    && (!makeLevelCheck || auth.canAccess(dbc.getInt(rs, 1)));
        } finally {
            dbc.close(ps);
        }
    }

    // Whether an environment with the given name exists and is accessible
    public static boolean exists(ServerContext ctx, String envName)
            throws ServiceException {
        return exists(ctx, envName, true);
    }

    // Whether an environment with the given name exists and, optionally, whether
    // the caller may access its level
    public static boolean exists(ServerContext ctx, String envName, boolean makeLevelCheck)
            throws ServiceException {
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(ENV_LEVEL_BY_NAME);
        try {
            dbc.setString(ps, 1, envName);
            ResultSet rs = dbc.query(ps);
            boolean retVal = dbc.next(rs);
            // Precedence makes this (retVal && makeLevelCheck) ? canAccess(level) : retVal. A
            // missing row therefore always yields false, and a found row yields true without a
            // level check.
            retVal = retVal && makeLevelCheck ? ctx.getAuthContext().canAccess(dbc.getInt(rs, 1)) : retVal;
            return retVal;
        } finally {
            dbc.close(ps);
        }
    }

    // Throws if the environment does not exist or its level is not accessible
    public static void checkAccess(ServerContext ctx, int groupId)
            throws ServiceException {
        // A non-positive ID, a missing row and an inaccessible level all end in the same
        // invalid-ID error.
        if (groupId > 0) {
            DBConnection dbc = ctx.getDBConnection();
            PreparedStatement ps = dbc.prepare(ENV_LEVEL);
            try {
                dbc.setInt(ps, 1, groupId); // ENV_GROUP_ID
                ResultSet rs = dbc.query(ps);
                // see if the environment is to be found and if the active context
                // has enough rights to see it. If everything is ok, return
                if (dbc.next(rs) && ctx.getAuthContext().canAccess(dbc.getInt(rs, 1))) return;
            }
            finally {
                dbc.close(ps);
            }
        }
        throw APIException.invalid("Env", "ID");
    }

    // Build the list of entries of an environment with included environments
    // expanded in place.
    static List<EnvironmentEntryDBO> flatten(ServerContext ctx, int groupId)
            throws ServiceException {
        EnvironmentDBO env = findById(ctx, groupId);
        // start with the empty list
        List<EnvironmentEntryDBO> list = new ArrayList<EnvironmentEntryDBO>();
        // An unknown or inaccessible environment flattens to an empty list. A non-positive ID
        // still throws in findById.
        if (env == null) return list;
        // Seeded with the top environment so that an include of it from any depth is reported as a
        // loop.
        HashSet<String> names = new HashSet<String>(); // environments being expanded
        names.add(env.getName());
        flatten(ctx, list, names, env);
        return list;
    }

    // Add the entries of this environment to the list, expanding `.include`
    // entries recursively. The include entries themselves are not added.
    static void flatten(ServerContext ctx, List<EnvironmentEntryDBO> list,
                        HashSet<String> names, EnvironmentDBO env) throws ServiceException {
        String name = env.getName();
        List<EnvironmentEntryDBO> entries = env.getEntries();
        // An environment whose entry list is null is reloaded by ID. From then on, env refers to
        // the reloaded object.
        if (entries == null) {
            env = findById(ctx, env.getEnvGroupId());
            entries = env.getEntries();
            if (entries == null) return;
        }
        names.add(name); // used to detect include loops
        for (EnvironmentEntryDBO entry : env.getEntries()) {
            if ( !INCLUDE.equals(entry.getParameterName())) {
                list.add(entry);
            } else {
                // an include loop is an error
                String incEnvName = entry.getParameterValue();
                // The set holds only the chain of environments currently being expanded, so an
                // include that points back into that chain is rejected. For example, if A includes
                // B and B includes A, expanding A throws EnvNoIncludeLoop with (A, B). This check
                // runs before the empty-value check.
                if (names.contains(incEnvName)) throw
                    new APIException("EnvNoIncludeLoop", incEnvName, name);
                // findByName throws on an empty name, so an empty include value skips the lookup.
                // It falls through to the warning instead.
                if ( ! TextUtils.isEmpty(incEnvName)) {
                    EnvironmentDBO incEnv = findByName(ctx, incEnvName);
                    if (incEnv != null) {
                        flatten(ctx, list, names, incEnv);
                        continue;
                    }
                }
                // as we get here, we encountered a broken `include` variable
                ctx.logWarning("EnvNoIncludeInvalid", new String[]{incEnvName, name});
            }
        }
        // Removing the name on the way out means an environment may be included more than once if
        // it is not its own ancestor. For example, if A includes B and C, and both include D, D's
        // entries are added twice and no error is raised.
        names.remove(name); // remove because we're moving out again
    }

    // Find an environment with its entries by name. Returns null if it does
    // not exist or is not accessible.
    public static EnvironmentDBO findByName(ServerContext ctx, String name)
            throws ServiceException {
        // An empty name throws instead of returning null. This is why flatten checks include
        // values before calling here.
        if (TextUtils.isEmpty(name)) throw APIException.invalid("Env", "Name");
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(ENV_FIND_NAME);
        EnvironmentDBO env = null;
        try {
            dbc.setString(ps, 1, name); // ENVGROUP_DISPLAY
            ResultSet rs = dbc.query(ps);
            if ( ! dbc.next(rs)) return null;
            env = buildEnvironment(ctx, rs);
            if (env == null) return null;
            if ( ! ctx.getAuthContext().canAccess(env.getLevel())) return null;
        } finally {
            dbc.close(ps);
        }
        return env;
    }

    // Find an environment with its entries by ID. Returns null if it does not
    // exist or is not accessible.
    public static EnvironmentDBO findById(ServerContext ctx, int groupId)
            throws ServiceException {
        // A non-positive ID throws. A valid but unknown ID returns null.
        if (groupId <= 0) throw APIException.invalid("Env", "ID");
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(ENV_FIND_ID);
        EnvironmentDBO env = null;
        try {
            dbc.setInt(ps, 1, groupId); // ENVGROUP_ID
            ResultSet rs = dbc.query(ps);
            if ( ! dbc.next(rs)) return null;
            env = buildEnvironment(ctx, rs);
            if (env == null) return null;
            if ( ! ctx.getAuthContext().canAccess(env.getLevel())) return null;
        } finally {
            dbc.close(ps);
        }
        return env;
    }

    // Find all environments, without their entries.
    public static List<EnvironmentDBO> findAll(ServerContext ctx) throws ServiceException {
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(ENV_FIND_ALL_PARENTS, ctx);
        try {
            ResultSet rs = dbc.query(ps);
            List<EnvironmentDBO> envs = new ArrayList<EnvironmentDBO>();
            while (dbc.next(rs)) {
                // Rows whose level the caller cannot access become null elements rather than being
                // skipped, so the list has one element per returned row.
                envs.add(buildParentOnly(ctx, rs));
            }
            return envs;
        } finally {
            dbc.close(ps);
        }
    }

    // Generate a new key: one more than the value returned by the key query,
    // or 1 if it returns no row.
    static int generateKey(ServerContext ctx) throws DBException {
        DBConnection dbc = ctx.getDBConnection();
        final PreparedStatement ps = dbc.prepare(ENV_NEXT_KEY);
        ResultSet rs = null;
        try {
            rs = dbc.query(ps);
            // For example, if the query returns 41, the new key is 42. If no row comes back, the
            // key starts at 1.
            return dbc.next(rs) ? dbc.getInt(rs, 1) + 1 : 1;
        } finally {
            dbc.close(ps);
        }
    }

    // Decrement the sequence numbers of the environment's entries in the
    // given interval.
    public static void decrementSequenceNumbers(ServerContext ctx,
                int envGroupId, int startingHere, int endingHere) throws ServiceException {
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(ENV_DECREMENT_SEQ);
        try {
            // Both bounds are bound one higher than the arguments. For example, startingHere 0 and
            // endingHere 3 are sent as 1 and 4.
            dbc.setInt(ps, 1, startingHere +1);
            dbc.setInt(ps, 2, endingHere +1);
            dbc.setInt(ps, 3, envGroupId);
            dbc.execute(ps);
        } finally {
            dbc.close(ps);
        }
    }

    // Increment the sequence numbers of the environment's entries in the
    // given interval.
    public static void incrementSequenceNumbers(ServerContext ctx,
                int envGroupId, int startingHere, int endingHere) throws ServiceException {
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(ENV_INCREMENT_SEQ);
        try {
            // The bounds get the same +1 shift as in decrementSequenceNumbers, so the two stay
            // symmetric.
            dbc.setInt(ps, 1, startingHere +1);
            dbc.setInt(ps, 2, endingHere +1);
            dbc.setInt(ps, 3, envGroupId);
            dbc.execute(ps);
        } finally {
            dbc.close(ps);
        }
    }

    // Change the sequence number oldSeq to newSeq within the environment.
    public static void setSequenceNumber(ServerContext ctx,
                int envGroupId, int oldSeq, int newSeq) throws ServiceException {
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(ENV_SET_SEQ);
        try {
            // Both sequence numbers get the same +1 shift as the interval methods. For example,
            // oldSeq 2 and newSeq 5 are sent as 3 and 6.
            dbc.setInt(ps, 1, newSeq + 1);
            dbc.setInt(ps, 2, oldSeq + 1);
            dbc.setInt(ps, 3, envGroupId);
            dbc.execute(ps);
        } finally {
            dbc.close(ps);
        }
    }

    // Get an object that can be used as an argument to create() or update():
    // the environment whose ID is data[0], or a new empty one.
    public static EnvironmentDBO prototype(ServerContext ctx, Object[] data)
            throws ServiceException {
        // A non-numeric or missing ID gives 0. Then, as for an unknown or inaccessible ID, a fresh
        // empty environment is returned.
        int groupId = TextUtils.toInt(data[0], 0);
        if (groupId > 0) {
            EnvironmentDBO env = findById(ctx, groupId);
            if (env != null) return env;
        }
        return new EnvironmentDBO();
    }

    /**
     * Collect one AUDIT message for every row that still references the environment. The checks
     * run in this order: scope links, projects, project steps, crons, servers. An empty list means
     * nothing references it. Each block closes its result set and statement before the next block
     * reuses the variables.
     */
    public static List<MessageDBO> inUseCheck(ServerContext ctx, int groupId)
            throws ServiceException {
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        List<MessageDBO> inUseMessages = new ArrayList<MessageDBO>();
        EnvironmentDBO env = findById(ctx, groupId);
        // An unknown or inaccessible environment is reported by its ID.
        if (env == null) {
            env = new EnvironmentDBO();
            env.setName(String.valueOf(groupId));
        }

        try {
            ps = dbc.prepare(ENV_INUSE_SCOPE);
            dbc.setInt(ps, 1, groupId);
            rs = dbc.query(ps);
            while (dbc.next(rs)) {
                inUseMessages.add(inuseMessage(env.getName(), "Link", dbc.getString(rs, 1)));
            }
        } finally {
            if (rs != null) dbc.close(rs);
            if (ps != null) dbc.close(ps);
        }
        try {
            ps = dbc.prepare(ENV_INUSE_PROJECT);
            dbc.setInt(ps, 1, groupId);
            rs = dbc.query(ps);
            while (dbc.next(rs)) {
                inUseMessages.add(inuseMessage(env.getName(), "Project", dbc.getString(rs, 1)));
            }
        } finally {
            if (rs != null) dbc.close(rs);
            if (ps != null) dbc.close(ps);
        }
        try {
            ps = dbc.prepare(ENV_INUSE_STEP);
            dbc.setInt(ps, 1, groupId);
            rs = dbc.query(ps);
            while (dbc.next(rs)) {
                inUseMessages.add(inuseMessage(env.getName(), "Project", dbc.getString(rs, 1),
                                                              "Step", dbc.getString(rs, 2)));
            }
        } finally {
            if (rs != null) dbc.close(rs);
            if (ps != null) dbc.close(ps);
        }
        try {
            ps = dbc.prepare(ENV_INUSE_CRON);
            dbc.setInt(ps, 1, groupId);
            rs = dbc.query(ps);
            while (dbc.next(rs)) {
                inUseMessages.add(inuseMessage(env.getName(), "Cron", dbc.getString(rs, 1)));
            }
        } finally {
            if (rs != null) dbc.close(rs);
            if (ps != null) dbc.close(ps);
        }
        try {
            ps = dbc.prepare(ENV_INUSE_SERVER);
            dbc.setInt(ps, 1, groupId);
            rs = dbc.query(ps);
            while (dbc.next(rs)) {
                inUseMessages.add(inuseMessage(env.getName(), "Server", dbc.getString(rs, 1)));
            }
        } finally {
            if (rs != null) dbc.close(rs);
            if (ps != null) dbc.close(ps);
        }
        return inUseMessages;

    }

    private static MessageDBO inuseMessage(String me, String otherType, String otherId) {
        MessageDBO msg = new MessageDBO(MessageDBO.Severity.AUDIT, "GenericInUse", "Env", me, otherType, otherId);
        // 0b101 sets bits 0 and 2 for the four-value message.
        msg.setIndirectionMask(0b101);
        return msg;
    }

    private static MessageDBO inuseMessage(String me, String otherTypeParent, String otherIdParent,
                                                    String otherTypeChild, String otherIdChild) {
        MessageDBO msg = new MessageDBO(MessageDBO.Severity.AUDIT, "GenericInUse", "Env",
                        me, otherTypeParent, otherIdParent, otherTypeChild, otherIdChild);
        // 0b10101 sets bits 0, 2 and 4. This continues the pattern of the four-value form for the
        // extra step type/ID pair.
        msg.setIndirectionMask(0b10101);
        return msg;
    }
}
