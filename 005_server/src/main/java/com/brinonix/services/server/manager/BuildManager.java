/*
 * Stores and queries build records, and starts new build, clobber and purge jobs. Each database
 * operation prepares a named statement from the context's DBConnection, binds parameters by
 * position and closes the statement in a finally block. Row reads go through buildBuild, which
 * maps the shared column layout and can also load the environment text. That text lives in a
 * separate block whose key is kept on the row, so create, update, delete and cancelling a waiting
 * build also create, update or delete that block. The fire methods validate their input, build a
 * new BuildDBO and pass it to create, which enforces per-user limits for ordinary builds and takes
 * the ID from a system parameter counter.
 */
package com.brinonix.services.server.manager;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.api.Permission;
import com.brinonix.services.common.dbo.BuildDBO;
import com.brinonix.services.common.dbo.EnvironmentDBO;
import com.brinonix.services.common.dbo.EnvironmentEntryDBO;
import com.brinonix.services.common.dbo.ProjectDBO;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.db.DBConnection;
import com.brinonix.services.server.db.DBException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Static-only manager; every method takes the ServerContext that supplies the connection and the
 * caller's auth context.
 */
public class BuildManager {
    private static final Logger log = Logger.getLogger(BuildManager.class.getName());

    /**
     * Single-character flags used for the cancellation column and the column create and update
     * always write as NO.
     */
    private static final char YES = 'Y';
    private static final char NO = 'N';

    /**
     * Statement keys passed to DBConnection.prepare; the SQL behind them is not held here, so the
     * column positions bound below must match what those statements expect.
     */
    private static final String BUILD_ADD = "build.add";
    private static final String BUILD_COUNT_PID = "build.count.projId";
    private static final String BUILD_COUNT_UID = "build.count.userId";
    private static final String BUILD_DELETE = "build.delete";
    private static final String BUILD_EXISTS = "build.exists";
    private static final String BUILD_EXISTS_PID = "build.exists.pid";
    private static final String BUILD_EXISTS_PURGE = "build.exists.purge";
    private static final String BUILD_FIND_ALL = "build.find.all";
    private static final String BUILD_FIND_ID = "build.find.id";
    private static final String BUILD_FIND_PID = "build.find.pid";
    private static final String BUILD_FIND_STATE = "build.find.state";
    private static final String BUILD_GET_STATE = "build.getState";
    private static final String BUILD_SET_CANCEL = "build.setCancel";
    private static final String BUILD_SET_STATE = "build.setState";
    private static final String BUILD_UPDATE = "build.update";
    private static final String BUILD_FIND_BETWEEN = "build.find.between";

    /**
     * System parameter that holds the next build ID to hand out; generateKey reads it and writes
     * it back increased by one.
     */
    private static final String SYSCONF_BUILD_ID = "build_id";
    /**
     * Stage values that fireBuild stores, chosen by its runLink flag: "Queued" when true, empty
     * when false.
     */
    private static final String ADAPTOR_YES = "Queued";
    private static final String ADAPTOR_NO = "";

    /**
     * Private so the class cannot be instantiated.
     */
    private BuildManager() {
    }

    /**
     * Maps the current row of a build query onto a new BuildDBO by fixed column index, so every
     * find statement must return the same column order. Column 6 is not read into the object. When
     * getEnv is true, the stored env key is resolved through BlockManager, which adds one extra
     * lookup for each row returned.
     */
    private static BuildDBO buildBuild(ServerContext ctx, ResultSet rs, boolean getEnv) throws DBException {
        DBConnection dbc = ctx.getDBConnection();

        BuildDBO build = new BuildDBO();
        build.setBuildId(dbc.getInt(rs, 1));
        build.setTargetId(dbc.getInt(rs, 2));
        build.setStartTime(dbc.getInt(rs, 3));
        build.setState(BuildDBO.State.fromDB(dbc.getChar(rs, 4)));
        build.setProcess(BuildDBO.Process.fromDB(dbc.getChar(rs, 5)));
        // Any stored value other than Y reads as not cancelled.
        build.setCancellation(dbc.getChar(rs, 7) == YES);
        build.setSelectorId(dbc.getString(rs, 8));
        build.setTag(dbc.getString(rs, 9));
        build.setUserId(dbc.getInt(rs, 10));
        build.setLevel(dbc.getInt(rs, 11));
        build.setResult(BuildDBO.Result.fromDB(dbc.getChar(rs, 12)));
        build.setDuration(dbc.getInt(rs, 13));
        build.setSize(dbc.getInt(rs, 14));
        build.setStage(dbc.getString(rs, 15));
        build.setFired(dbc.getInt(rs, 16));
        build.setJobId(dbc.getInt(rs, 17));
        build.setEnvKey(dbc.getString(rs, 18));
        build.setBuildClass(dbc.getString(rs, 19));
        build.setEngineId(dbc.getString(rs, 20));
        build.setPassChainId(dbc.getInt(rs, 21));
        build.setFailChainId(dbc.getInt(rs, 22));
        build.setChainedBuildId(dbc.getInt(rs, 23));
        build.setGeoId(dbc.getString(rs, 24));

        if (getEnv) { // unpack env blob
            build.setEnvText(BlockManager.findById(ctx, build.getEnvKey()));
        }
        return build;
    }

    /**
     * Returns the first column of the first result row, or 0 when the count query returns no row.
     */
    public static int getCountByUser(ServerContext ctx, int userId) throws ServiceException {
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(BUILD_COUNT_UID);
        try {
            dbc.setInt(ps, 1, userId);
            ResultSet rs = dbc.query(ps);
            return dbc.next(rs) ? dbc.getInt(rs, 1) : 0;
        } finally {
            dbc.close(ps);
        }
    }

    public static int getCountByProject(ServerContext ctx, int projectId) throws ServiceException {
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(BUILD_COUNT_PID);
        try {
            dbc.setInt(ps, 1, projectId);
            ResultSet rs = dbc.query(ps);
            return dbc.next(rs) ? dbc.getInt(rs, 1) : 0;
        } finally {
            dbc.close(ps);
        }
    }

    /**
     * Only the user limit is applied, and only for a non-zero user whose limit is above zero, so a
     * limit of 0 or less means unlimited. With a limit of 5 and 5 builds already counted, the
     * check fails because count >= limit. The project ID is used only to put the project name into
     * the error.
     */
    private static void checkLimits(ServerContext ctx, int projectId, int userId) throws ServiceException {
        int limit = 0;
        if (userId != 0) { // user max builds
            limit = UserManager.getMaxBuilds(ctx, userId);
            if (limit > 0) {
                int count = getCountByUser(ctx, userId);
                if (count >= limit) {
                    throw new APIException("BuildNoRunUserMax", ProjectManager.getName(ctx, projectId));
                }
            }
        }
    }

    /**
     * The limit check runs before generateKey and the block insert, so a rejected build uses up no
     * ID and leaves no environment block behind. Only the BUILD process is limited; clobber and
     * purge records skip the check. The generated ID and env key are written back onto the passed
     * object, which is also the return value.
     */
    public static BuildDBO create(ServerContext ctx, BuildDBO build) throws ServiceException {
        build.checkDead();
        if (build.getProcess() == BuildDBO.Process.BUILD) {
            checkLimits(ctx, build.getTargetId(), build.getUserId());
        }
        DBConnection dbc = ctx.getDBConnection();
        build.setBuildId(generateKey(ctx));
        build.setEnvKey(BlockManager.create(ctx, build.getEnvText()));
        PreparedStatement ps = dbc.prepare(BUILD_ADD);
        try {
            dbc.setInt(ps, 1, build.getBuildId());
            dbc.setInt(ps, 2, build.getTargetId());
            dbc.setInt(ps, 3, build.getStartTime());
            // State, process and result must be non-null here, because their codes are read
            // directly.
            dbc.setChar(ps, 4, build.getState().code);
            dbc.setChar(ps, 5, build.getProcess().code);
            dbc.setChar(ps, 6, NO);
            dbc.setChar(ps, 7, build.getCancellation() ? YES : NO);
            dbc.setString(ps, 8, build.getSelectorId());
            dbc.setString(ps, 9, build.getTag());
            dbc.setInt(ps, 10, build.getUserId());
            dbc.setInt(ps, 11, build.getLevel());
            dbc.setChar(ps, 12, build.getResult().code);
            dbc.setInt(ps, 13, build.getDuration());
            dbc.setInt(ps, 14, build.getSize());
            dbc.setString(ps, 15, build.getStage());
            dbc.setInt(ps, 16, build.getFired());
            dbc.setInt(ps, 17, build.getJobId());
            dbc.setString(ps, 18, build.getEnvKey());
            dbc.setString(ps, 19, build.getBuildClass());
            dbc.setString(ps, 20, build.getEngineId());
            dbc.setInt(ps, 21, build.getPassChainId());
            dbc.setInt(ps, 22, build.getFailChainId());
            dbc.setInt(ps, 23, build.getChainedBuildId());

            // A null geo ID is stored as an empty string.
            String geoId = build.getGeoId();
            dbc.setString(ps, 24, geoId != null ? geoId : "");

            dbc.execute(ps);
            return build;
        } finally {
            dbc.close(ps);
        }
    }

    /**
     * Replaces the environment block first and keeps the key BlockManager returns, then rewrites
     * every column. The bindings are shifted one place compared with create because the build ID
     * is bound last, at position 24, as the row selector; target ID moves from position 2 to
     * position 1, and so on.
     */
    public static BuildDBO update(ServerContext ctx, BuildDBO build) throws ServiceException {
        build.checkLive();
        build.setEnvKey(BlockManager.update(ctx, build.getEnvKey(), build.getEnvText()));
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(BUILD_UPDATE);
        try {
            dbc.setInt(ps, 1, build.getTargetId());
            dbc.setInt(ps, 2, build.getStartTime());
            dbc.setChar(ps, 3, build.getState().code);
            dbc.setChar(ps, 4, build.getProcess().code);
            dbc.setChar(ps, 5, NO);
            dbc.setChar(ps, 6, build.getCancellation() ? YES : NO);
            dbc.setString(ps, 7, build.getSelectorId());
            dbc.setString(ps, 8, build.getTag());
            dbc.setInt(ps, 9, build.getUserId());
            dbc.setInt(ps, 10, build.getLevel());
            dbc.setChar(ps, 11, build.getResult().code);
            dbc.setInt(ps, 12, build.getDuration());
            dbc.setInt(ps, 13, build.getSize());
            dbc.setString(ps, 14, build.getStage());
            dbc.setInt(ps, 15, build.getFired());
            dbc.setInt(ps, 16, build.getJobId());
            dbc.setString(ps, 17, build.getEnvKey());
            dbc.setString(ps, 18, build.getBuildClass());
            dbc.setString(ps, 19, build.getEngineId());
            dbc.setInt(ps, 20, build.getPassChainId());
            dbc.setInt(ps, 21, build.getFailChainId());
            dbc.setInt(ps, 22, build.getChainedBuildId());

            String geoId = build.getGeoId();
            dbc.setString(ps, 23, geoId != null ? geoId : "");
            dbc.setInt(ps, 24, build.getBuildId());
            dbc.execute(ps);
            return build;
        } finally {
            dbc.close(ps);
        }
    }

    /**
     * Reads the state and level columns of one build. A missing row and a row above the caller's
     * access level both end in the same invalid-ID error, so the two cases look the same to the
     * caller.
     */
    public static BuildDBO.State getState(ServerContext ctx, int buildId) throws ServiceException {
        BuildDBO.sanityCheckId(buildId);
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(BUILD_GET_STATE);
        try {
            dbc.setInt(ps, 1, buildId);
            ResultSet rs = dbc.query(ps);
            if (dbc.next(rs)) {
                BuildDBO.State state = BuildDBO.State.fromDB(dbc.getChar(rs, 1));
                int level = dbc.getInt(rs, 2);
                if (ctx.getAuthContext().canAccess(level)) {
                    return state;
                }
            }
            throw APIException.invalid("Build", "ID");
        } finally {
            dbc.close(ps);
        }
    }

    /**
     * Same as the three-argument form with the access-level check turned on.
     */
    public static boolean exists(ServerContext ctx, int buildId) throws ServiceException {
        return exists(ctx, buildId, true);
    }

    /**
     * With doLevelCheck false, any matching row counts as existing. With it true, the level in
     * column 1 must also be accessible to the caller.
     */
    public static boolean exists(ServerContext ctx, int buildId, boolean doLevelCheck) throws ServiceException {
        BuildDBO.sanityCheckId(buildId);
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(BUILD_EXISTS);
        try {
            dbc.setInt(ps, 1, buildId);
            ResultSet rs = dbc.query(ps);
            return dbc.next(rs) && (!doLevelCheck || ctx.getAuthContext().canAccess(dbc.getInt(rs, 1)));
        } finally {
            dbc.close(ps);
        }
    }

    public static BuildDBO.Process getActiveBuildType(ServerContext ctx, int projectId) throws ServiceException {
        return getActiveBuildType(ctx, projectId, true);
    }

    /**
     * Looks only at the first row the statement returns and gives its process type from column 2.
     * It returns null when there is no row or when the first row's level in column 1 is not
     * accessible. Project IDs of zero or below are rejected before any query runs.
     */
    public static BuildDBO.Process getActiveBuildType(ServerContext ctx, int projectId, boolean doLevelCheck) throws ServiceException {
        if (projectId <= 0)
            throw APIException.invalid("Project", "ID");
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(BUILD_EXISTS_PID);
        try {
            dbc.setInt(ps, 1, projectId);
            ResultSet rs = dbc.query(ps);
            if (dbc.next(rs) && (!doLevelCheck || ctx.getAuthContext().canAccess(dbc.getInt(rs, 1)))) {
                return BuildDBO.Process.fromDB(dbc.getChar(rs, 2));
            }
            return null;
        } finally {
            dbc.close(ps);
        }
    }

    public static BuildDBO findById(ServerContext ctx, int buildId) throws ServiceException {
        return findById(ctx, buildId, false);
    }

    /**
     * Returns null instead of throwing both when no row matches and when the row's level, column
     * 11, is above the caller's access. The level is checked before the full row is mapped, so no
     * environment block is loaded for an inaccessible build.
     */
    public static BuildDBO findById(ServerContext ctx, int buildId, boolean getEnv) throws ServiceException {
        BuildDBO.sanityCheckId(buildId);
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(BUILD_FIND_ID);
        try {
            dbc.setInt(ps, 1, buildId);
            ResultSet rs = dbc.query(ps);
            if (!dbc.next(rs))
                return null;
            int level = dbc.getInt(rs, 11);
            if (!ctx.getAuthContext().canAccess(level)) {
                return null;
            }
            return buildBuild(ctx, rs, getEnv);
        } finally {
            dbc.close(ps);
        }
    }

    public static List<BuildDBO> findByProjectId(ServerContext ctx, int projectId) throws ServiceException {
        return findByProjectId(ctx, projectId, false);
    }

    /**
     * Checks that the project exists first, so an unknown project throws instead of giving an
     * empty list. An existing project with no builds gives an empty list.
     */
    public static List<BuildDBO> findByProjectId(ServerContext ctx, int projectId, boolean getEnv) throws ServiceException {
        if (!ProjectManager.exists(ctx, projectId)) {
            throw APIException.invalid("Project", "ID");
        }
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(BUILD_FIND_PID, ctx);
        try {
            dbc.setInt(ps, 1, projectId);
            ResultSet rs = dbc.query(ps);
            List<BuildDBO> builds = new ArrayList<BuildDBO>();
            while (dbc.next(rs)) {
                builds.add(buildBuild(ctx, rs, getEnv));
            }
            return builds;
        } finally {
            dbc.close(ps);
        }
    }

    public static List<BuildDBO> findByState(ServerContext ctx, BuildDBO.State state) throws ServiceException {
        return findByState(ctx, state, false);
    }

    /**
     * Matches on the state's single-character code; state must not be null.
     */
    public static List<BuildDBO> findByState(ServerContext ctx, BuildDBO.State state, boolean getEnv) throws ServiceException {
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(BUILD_FIND_STATE, ctx);
        try {
            dbc.setChar(ps, 1, state.code);
            ResultSet rs = dbc.query(ps);
            List<BuildDBO> builds = new ArrayList<BuildDBO>();
            while (dbc.next(rs)) {
                builds.add(buildBuild(ctx, rs, getEnv));
            }
            return builds;
        } finally {
            dbc.close(ps);
        }
    }

    public static List<BuildDBO> findBetween(ServerContext ctx, int begin, int end) throws ServiceException {
        return findBetween(ctx, begin, end, false);
    }

    /**
     * Binds begin and end as the two parameters of the range statement in that order; which column
     * they bound is decided by that statement.
     */
    public static List<BuildDBO> findBetween(ServerContext ctx, int begin, int end, boolean getEnv) throws ServiceException {
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(BUILD_FIND_BETWEEN, ctx);
        try {
            dbc.setInt(ps, 1, begin);
            dbc.setInt(ps, 2, end);
            ResultSet rs = dbc.query(ps);
            List<BuildDBO> builds = new ArrayList<BuildDBO>();
            while (dbc.next(rs)) {
                builds.add(buildBuild(ctx, rs, getEnv));
            }
            return builds;
        } finally {
            dbc.close(ps);
        }
    }

    public static List<BuildDBO> findAll(ServerContext ctx) throws ServiceException {
        return findAll(ctx, false);
    }

    public static List<BuildDBO> findAll(ServerContext ctx, boolean getEnv) throws ServiceException {
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(BUILD_FIND_ALL, ctx);
        try {
            ResultSet rs = dbc.query(ps);
            List<BuildDBO> builds = new ArrayList<BuildDBO>();
            while (dbc.next(rs)) {
                builds.add(buildBuild(ctx, rs, getEnv));
            }
            return builds;
        } finally {
            dbc.close(ps);
        }
    }

    /**
     * Loads through findById, so a build that is missing or above the caller's level returns false
     * without deleting anything. The environment block is deleted before the row. The result is
     * true only if the delete statement reported at least one affected row.
     */
    public static boolean delete(ServerContext ctx, int buildId) throws ServiceException {
        BuildDBO.sanityCheckId(buildId);
        BuildDBO loadedBuild = findById(ctx, buildId, false);
        if (loadedBuild == null) {
            return false;
        }
        BlockManager.delete(ctx, loadedBuild.getEnvKey());
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(BUILD_DELETE);
        try {
            dbc.setInt(ps, 1, buildId);
            return dbc.execute(ps) > 0;
        } finally {
            dbc.close(ps);
        }
    }

    /**
     * Reads the counter, defaulting to 1 when the parameter is absent, and stores the next value
     * together with the value just read. For example, a stored 41 is returned as this build's ID
     * and 42 is written back.
     */
    static int generateKey(ServerContext ctx) throws ServiceException {
        DBConnection dbc = ctx.getDBConnection();
        int bid = dbc.getSysParamInteger(SYSCONF_BUILD_ID, 1);
        dbc.setSysParam(ctx, SYSCONF_BUILD_ID, String.valueOf(bid + 1), String.valueOf(bid));
        return bid;
    }

    /**
     * Action depends on the state held on the passed object, not on a fresh read. A waiting build
     * is removed outright, together with its environment block. A pending or running build is only
     * flagged through the set-cancel statement, leaving the row in place. Each branch checks its
     * own permission before changing anything. Any other state throws, and the boolean reports
     * whether the statement affected a row.
     */
    public static boolean cancel(ServerContext ctx, BuildDBO build) throws ServiceException {
        BuildDBO.sanityCheckId(build.getBuildId());
        switch (build.getState()) {
            case WAITING:
                ctx.getAuthContext().checkPerm(Permission.DeleteBuildWaiting);
                BlockManager.delete(ctx, build.getEnvKey());
                DBConnection dbc = ctx.getDBConnection();
                PreparedStatement ps = dbc.prepare(BUILD_DELETE);
                try {
                    dbc.setInt(ps, 1, build.getBuildId());
                    return dbc.execute(ps) > 0;
                } finally {
                    dbc.close(ps);
                }
            case PENDING:
            case RUNNING:
                ctx.getAuthContext().checkPerm(Permission.CancelRunning);
                dbc = ctx.getDBConnection();
                ps = dbc.prepare(BUILD_SET_CANCEL);
                try {
                    dbc.setInt(ps, 1, build.getBuildId());
                    return dbc.execute(ps) > 0;
                } finally {
                    dbc.close(ps);
                }
            default:
                throw new APIException("BuildNoCancelSelected");
        }
    }

    /**
     * Resolves selector and build class, falling back to the project's values when blank, and
     * rejects either if the named item does not exist. It then merges the project environment with
     * ad hoc overrides, generates the tag variables, and writes all of them as lines of
     * environment text. Required and must-change rules are enforced on the merged entries before
     * the BuildDBO is assembled and passed to create.
     */
    public static BuildDBO fireBuild(ServerContext ctx, ProjectDBO proj, String selectorId, String buildClassName,
                                     boolean runLink, List<EnvironmentEntryDBO> adHocEnvironmentOverrides,
                                     String tagOverride, int levelOverride) throws ServiceException {
        int userId = ctx.getAuthContext().getUserId();
        // get a valid project, selector and build class
        if (TextUtils.isEmpty(selectorId)) {
            selectorId = proj.getSelectorId();
            if (TextUtils.isEmpty(selectorId)) {
                throw APIException.invalid("Selector", "ID");
            }
        }
        // Runs on the fallback value as well, so a project selector that no longer exists is also
        // rejected.
        if (!SelectorManager.exists(ctx, selectorId)) {
            throw APIException.invalid("Selector", "ID");
        }
        if (TextUtils.isEmpty(buildClassName)) {
            buildClassName = proj.getBuildClass();
        }
        if (!BuildClassManager.exists(ctx, buildClassName)) {
            throw APIException.invalid("Class", "Name");
        }

        // Flatten the build environment parameters, potentially overwriting the user selected build args
        int buildEnvId = proj.getEnvironmentId();
        // A project environment ID of 0 or less starts from an empty list instead of flattening.
        List<EnvironmentEntryDBO> buildEnv = buildEnvId > 0 ? EnvironmentManager.flatten(ctx, proj.getEnvironmentId()) : new ArrayList<EnvironmentEntryDBO>();
        if (adHocEnvironmentOverrides != null && adHocEnvironmentOverrides.size() > 0) {
            // Overrides are wrapped in a nameless throwaway environment so the same flatten
            // routine can merge them into buildEnv, with a fresh name set for this merge only.
            EnvironmentDBO shellEnv = new EnvironmentDBO();
            shellEnv.setName("");
            shellEnv.setEntries(adHocEnvironmentOverrides);
            EnvironmentManager.flatten(ctx, buildEnv, new HashSet<String>(), shellEnv);
        }

        // generate the build tag
        String effectiveTag = TextUtils.isEmpty(tagOverride) ? proj.getTag() : tagOverride;

        // The returned map uses the null key for the final tag text. Removing it leaves only tag
        // variables, which are written as S-prefixed lines. For example, the map {null="1.4",
        // VER="1.4"} gives the tag "1.4" and the line "S:VER:1.4".
        Map<String, String> tags = TagVarManager.generateBuildTag(ctx, proj.getProjectId(), proj.getTagSync(), effectiveTag);
        String finalBuildTag = tags.remove(null);
        StringBuilder env = new StringBuilder();

        for (Map.Entry<String, String> entry : tags.entrySet()) {
            env.append("S:").append(entry.getKey()).append(':').append(entry.getValue()).append('\n');
        }

        for (EnvironmentEntryDBO entry : buildEnv) {
            // A required entry whose value is an empty string fails the whole request.
            if (entry.getMode() == EnvironmentEntryDBO.Mode.REQUIRED && entry.getParameterValue().length() == 0) {
                throw new ServiceException("Build environment has a Required variable that is empty");
            }
            // A must-change entry passes only if some override has the same name, compared
            // case-insensitively. A null override list fails at once, and an empty list fails
            // because the loop finds no match.
            if (entry.getMode() == EnvironmentEntryDBO.Mode.MUST_CHANGE) {
                if (adHocEnvironmentOverrides == null) {
                    throw new ServiceException("Build environment has a Must Change variable that is not modified");
                }

                boolean hasChanged = false;
                for (EnvironmentEntryDBO override : adHocEnvironmentOverrides) {
                    if (override.getParameterName().equalsIgnoreCase(entry.getParameterName())) {
                        hasChanged = true;
                        break;
                    }
                }
                if (!hasChanged) {
                    throw new ServiceException("Build environment has a Must Change variable that is not modified");
                }
            }
            // Tag lines come first in the text, then environment entries in flattened order.
            appendEnvironmentEntry(env, entry);
        }

        BuildDBO build = new BuildDBO();
        build.setTargetId(proj.getProjectId());
        build.setProcess(BuildDBO.Process.BUILD);
        build.setSelectorId(selectorId);
        build.setTag(finalBuildTag);
        build.setUserId(userId);
        // A level override counts only when it is positive; otherwise the project's level is used.
        build.setLevel(levelOverride > 0 ? levelOverride : proj.getLevel());
        build.setStage(runLink ? ADAPTOR_YES : ADAPTOR_NO);
        // Fired time is Unix seconds cast to int.
        build.setFired((int) (System.currentTimeMillis() / 1000));
        build.setEnvText(env.toString());
        build.setBuildClass(buildClassName);
        build.setPassChainId(proj.getPassChainId());
        build.setFailChainId(proj.getFailChainId());
        build.setGeoId(proj.getGeoId());
        return create(ctx, build);
    }

    /**
     * Refuses to start a clobber while any row returned for the project has the CLOBBER process.
     * All returned rows are scanned, not just the first. The new record carries only the target,
     * process, user and fired time, and because its process is not BUILD, create applies no user
     * limit to it.
     */
    public static BuildDBO fireClobber(ServerContext ctx, int projectId) throws ServiceException {
        String name = ProjectManager.getName(ctx, projectId);

        // is anyone clobbering?
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(BUILD_EXISTS_PID);
        try {
            dbc.setInt(ps, 1, projectId);
            ResultSet rs = dbc.query(ps);
            while (dbc.next(rs)) {
                char dbtype = dbc.getChar(rs, 2);
                dbc.getChar(rs, 3);
                dbc.getInt(rs, 4);

                BuildDBO.Process type = BuildDBO.Process.fromDB(dbtype);
                if (type == BuildDBO.Process.CLOBBER) {
                    throw new APIException("NukeInProgress", name);
                }
            }
        } finally {
            dbc.close(ps);
        }
        BuildDBO build = new BuildDBO();
        build.setTargetId(projectId);
        build.setProcess(BuildDBO.Process.CLOBBER);
        build.setUserId(ctx.getAuthContext().getUserId());
        build.setFired((int) (System.currentTimeMillis() / 1000));
        return create(ctx, build);
    }

    /**
     * Loads the build with the caller's level check, so a build the caller cannot see is reported
     * as an invalid ID. The project name is only for error messages, so a failed lookup is
     * replaced by "(unknown)" instead of stopping the purge.
     */
    public static BuildDBO firePurge(ServerContext ctx, int buildId, int userId) throws ServiceException {
        BuildDBO build = findById(ctx, buildId);
        if (build == null) {
            throw APIException.invalid("Build", "ID");
        }
        String projectName = null;
        try {
            projectName = ProjectManager.getName(ctx, build.getTargetId());
        } catch (ServiceException se) {
            projectName = "(unknown)";
        }
        switch (build.getState()) {
            case LOCKED:
                throw new APIException("PurgeLocked", build.getTag(), projectName);
            // Only completed or archived builds can be purged, and only if the purge-exists
            // statement returns no row for this build ID.
            case COMPLETED:
            case ARCHIVED:
                DBConnection dbc = ctx.getDBConnection();
                PreparedStatement ps = dbc.prepare(BUILD_EXISTS_PURGE);
                try {
                    dbc.setInt(ps, 1, buildId);
                    ResultSet rs = dbc.query(ps);
                    if (dbc.next(rs)) {
                        throw new APIException("PurgeInProgress", build.getTag(), projectName);
                    }
                } finally {
                    dbc.close(ps);
                }
                BuildDBO purge = new BuildDBO();
                // The purge record targets the build ID, not the project ID, and is created with
                // the userId passed in, not the caller from the auth context.
                purge.setTargetId(buildId);
                purge.setProcess(BuildDBO.Process.PURGE);
                purge.setUserId(userId);
                purge.setFired((int) (System.currentTimeMillis() / 1000));
                return create(ctx, purge);
            default:
                throw new APIException("PurgeBusy", build.getTag(), projectName);
        }
    }

    /**
     * Moves a completed build to LOCKED; unlock below does the reverse.
     */
    public static boolean lock(ServerContext ctx, BuildDBO build) throws ServiceException {
        return doLockUnlock(ctx, build, BuildDBO.State.COMPLETED, BuildDBO.State.LOCKED);
    }

    public static boolean unlock(ServerContext ctx, BuildDBO build) throws ServiceException {
        return doLockUnlock(ctx, build, BuildDBO.State.LOCKED, BuildDBO.State.COMPLETED);
    }

    /**
     * Only ordinary builds can change lock state. A build already in the target state returns
     * false without writing, and a build in any state other than before throws. The state comes
     * from the passed object, so it is only as current as the caller's copy.
     */
    private static boolean doLockUnlock(ServerContext ctx, BuildDBO build, BuildDBO.State before, BuildDBO.State after) throws ServiceException {
        if (build.getProcess() != BuildDBO.Process.BUILD) {
            throw new APIException("BuildNoLockSpecial");
        }
        BuildDBO.State state = build.getState();
        if (state == after) {
            return false;
        }
        if (state != before) {
            throw new APIException("BuildNoLockState");
        }
        setState(ctx, build.getBuildId(), after);
        return true;
    }

    /**
     * Writes the new state code for one build ID without checking how many rows changed.
     */
    private static void setState(ServerContext ctx, int buildId, BuildDBO.State state) throws ServiceException {
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(BUILD_SET_STATE);
        try {
            dbc.setChar(ps, 1, state.code);
            dbc.setInt(ps, 2, buildId);
            dbc.execute(ps);
        } finally {
            dbc.close(ps);
        }
    }

    /**
     * Writes one environment line as actionCode:name:value followed by a newline. This is the same
     * layout as the S-prefixed tag lines in fireBuild, with the entry's action code in place of S.
     */
    private static void appendEnvironmentEntry(StringBuilder buffer, EnvironmentEntryDBO entry) {
        buffer.append(entry.getAction().code).append(':')
                .append(entry.getParameterName()).append(':')
                .append(entry.getParameterValue()).append('\n');
    }
}
