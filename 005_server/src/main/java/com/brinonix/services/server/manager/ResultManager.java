package com.brinonix.services.server.manager;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.api.Permission;
import com.brinonix.services.common.dbo.ResultDBO;
import com.brinonix.services.common.dbo.StepDBO;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.common.util.UUIDGenerator;
import com.brinonix.services.server.api.AuthContext;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.db.DBConnection;
import com.brinonix.services.server.db.DBException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Manage -- Build Results
 */
public class ResultManager {

    /**
     * Keys for the statements passed to dbc.prepare. Each setter and getter below uses parameter
     * and column positions that must match the statement a key selects.
     */
    private static final String RESULT_ADD = "result.add";
    private static final String RESULT_BLOCKS_BID = "result.blocks.bid";
    private static final String RESULT_CLEAR_RESULTS = "result.clearResults";
    private static final String RESULT_EXISTS_SID = "result.exists.sid";
    private static final String RESULT_EXISTS_UID = "result.exists.uid";
    private static final String RESULT_FIND_SID = "result.find.sid";
    private static final String RESULT_FIND_UID = "result.find.uid";
    private static final String RESULT_FIND_BUILD = "result.find.build";
    private static final String RESULT_LOG_UID = "result.log.uid";
    private static final String RESULT_UPDATE = "result.update";

    /**
     * Flag columns are stored as single characters. On read, only 'Y' counts as true, so any other
     * stored character, 'N' included, reads as false.
     */
    private static final char YES = 'Y';
    private static final char NO = 'N';

    private ResultManager() {
        // prevent instantiation
    }

    /**
     * Maps the current row of a result query to a ResultDBO. Column positions follow the insert
     * order used in create. Columns 25 and 29 are not read; create always writes them as 'N'. The
     * query must return at least 38 columns in this order.
     */
    public static ResultDBO buildResult(ServerContext ctx, ResultSet rs, boolean doLevelCheck,
                                        boolean getCmd, boolean getEnv) throws DBException {
        DBConnection dbc = ctx.getDBConnection();
        ResultDBO result = new ResultDBO();
        result.setBuildId(dbc.getInt(rs, 1));
        result.setUid(dbc.getString(rs, 2));
        result.setProjectId(dbc.getInt(rs, 3));
        result.setOriginalStepId(dbc.getInt(rs, 4));
        result.setResultStepId(dbc.getInt(rs, 5));
        result.setStartTimestamp(dbc.getInt(rs, 6));
        result.setDuration(dbc.getInt(rs, 7));
        result.setResult(ResultDBO.StepResult.fromDB(dbc.getChar(rs, 8)));
        result.setDescription(dbc.getString(rs, 9));
        result.setDirectory(dbc.getString(rs, 10));
        result.setCaller(dbc.getInt(rs, 11));
        result.setFlag(ResultDBO.StepFlag.fromDB(dbc.getChar(rs, 12)));
        result.setEnvironmentGroupId(dbc.getInt(rs, 13));
        result.setFilterSetId(dbc.getInt(rs, 14));
        result.setChainId(dbc.getInt(rs, 15));
        result.setCommandKey(dbc.getString(rs, 16));
        result.setPassNotify(dbc.getString(rs, 17));
        result.setFailNotify(dbc.getString(rs, 18));
        result.setOnFail(StepDBO.OnFail.fromDB(dbc.getChar(rs, 19)));
        result.setResource(dbc.getString(rs, 20));
        result.setServer(dbc.getString(rs, 21));
        result.setThreaded(StepDBO.Threaded.fromDB(dbc.getChar(rs, 22)));
        result.setAbsolute(dbc.getChar(rs, 23) == YES);
        result.setTimeout(dbc.getInt(rs, 24));
        result.setLevel(dbc.getInt(rs, 26));
        result.setBroadcast(dbc.getChar(rs, 27) == YES);
        result.setEnvironmentKey(dbc.getString(rs, 28));
        result.setOwner(dbc.getInt(rs, 30));
        result.setPassChainId(dbc.getInt(rs, 31));
        result.setFailChainId(dbc.getInt(rs, 32));
        result.setFloating(ResultDBO.Floating.fromDB(dbc.getChar(rs, 33)));
        result.setLogId(dbc.getString(rs, 34));
        result.setFinish(dbc.getInt(rs, 35));
        result.setPassWait(dbc.getChar(rs, 36) == YES);
        result.setFailWait(dbc.getChar(rs, 37) == YES);
        result.setChainedBuildId(dbc.getInt(rs, 38));

        // check the access level and suppress command, environment and log IDs if needed
        AuthContext auth = ctx.getAuthContext();
        // A caller whose access is below the result's level gets the command, environment and log
        // keys cleared. In that case getCmd and getEnv are ignored and no block text is loaded.
        // When doLevelCheck is false, the keys and text are returned no matter the level.
        if (doLevelCheck && !auth.canAccess(result.getLevel())) {
            result.setCommandKey(null);
            result.setEnvironmentKey(null);
            result.setLogId(null);
        } else {
            if (getCmd) {
                // Looked up by the key just read, so the text matches the row's stored block.
                result.setCommandText(BlockManager.findById(ctx, result.getCommandKey()));
            }
            if (getEnv) {
                result.setEnvironmentText(BlockManager.findById(ctx, result.getEnvironmentKey()));
            }
        }

        return result;
    }

    /**
     * Check whether a result with the specified build and step IDs exists.
     *
     * @param ctx     request context
     * @param buildId build number
     * @param stepId  step number
     * @return true if the result exists.
     * @throws ServiceException if the build ID or step ID is invalid
     */
    public static boolean exists(ServerContext ctx, int buildId, int stepId) throws ServiceException {
        // Build IDs start at 1, while step ID 0 is accepted. For example, buildId 0 is rejected
        // here, but stepId 0 goes on to the query.
        if (buildId <= 0) {
            throw new APIException("build.id", buildId);
        }
        if (stepId < 0) {
            throw new APIException("result.step.id", stepId);
        }
        // Runs after the range checks, so a well-formed ID for a missing build gets the same
        // "build.id" error as a non-positive one.
        if (!BuildManager.exists(ctx, buildId)) {
            throw new APIException("build.id", buildId);
        }
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(RESULT_EXISTS_SID);
        try {
            dbc.setInt(ps, 1, buildId);
            dbc.setInt(ps, 2, stepId);
            ResultSet rs = dbc.query(ps);
            // True if the query returns at least one row. The row itself is never read.
            return dbc.next(rs);
        } finally {
            dbc.close(ps);
        }
    }

    /**
     * Check whether a result exists with the specified build number and UID.
     *
     * @param ctx     request context
     * @param buildId build number
     * @param uid     result UID
     * @return true if the result exists.
     * @throws ServiceException if the build ID or UID is invalid
     */
    public static boolean exists(ServerContext ctx, int buildId, String uid) throws ServiceException {
        if (buildId <= 0) {
            throw new APIException("build.id", buildId);
        }
        // Rejects null and empty UIDs before any database access.
        if (TextUtils.isEmpty(uid)) {
            throw new APIException("result.uid", uid);
        }
        if (!BuildManager.exists(ctx, buildId)) {
            throw new APIException("build.id", buildId);
        }
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(RESULT_EXISTS_UID);
        try {
            dbc.setInt(ps, 1, buildId);
            dbc.setString(ps, 2, uid);
            ResultSet rs = dbc.query(ps);
            return dbc.next(rs);
        } finally {
            dbc.close(ps);
        }
    }

    /**
     * Create a new build result.
     *
     * @param ctx    request context
     * @param result database object
     * @return inserted result
     * @throws ServiceException if the result step already exists
     */
    public static ResultDBO create(ServerContext ctx, ResultDBO result) throws ServiceException {
        // Only a dead, unsaved object may be inserted; update requires the opposite state.
        result.checkDead();

        // Duplicate step IDs within one build are refused. This also runs exists' checks, so a bad
        // build or negative step ID fails here, before any block is written.
        if (exists(ctx, result.getBuildId(), result.getResultStepId())) {
            throw new APIException("result.step.id.exists", result.getBuildId(), result.getResultStepId());
        }

        // A new UID is always generated, replacing any UID the caller set.
        result.setUid(UUIDGenerator.getInstance().generateHexString());
        // Blocks are created first because the insert stores their returned keys in columns 16 and
        // 28.
        result.setEnvironmentKey(BlockManager.create(ctx, result.getEnvironmentText()));
        result.setCommandKey(BlockManager.create(ctx, result.getCommandText()));

        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(RESULT_ADD);
        try {
            dbc.setInt(ps, 1, result.getBuildId());
            dbc.setString(ps, 2, result.getUid());
            dbc.setInt(ps, 3, result.getProjectId());
            dbc.setInt(ps, 4, result.getOriginalStepId());
            dbc.setInt(ps, 5, result.getResultStepId());
            dbc.setInt(ps, 6, result.getStartTimestamp());
            dbc.setInt(ps, 7, result.getDuration());
            dbc.setChar(ps, 8, result.getResult().code);
            dbc.setString(ps, 9, result.getDescription());
            dbc.setString(ps, 10, result.getDirectory());
            dbc.setInt(ps, 11, result.getCaller());
            dbc.setChar(ps, 12, result.getFlag().code);
            dbc.setInt(ps, 13, result.getEnvironmentGroupId());
            dbc.setInt(ps, 14, result.getFilterSetId());
            dbc.setInt(ps, 15, result.getChainId());
            dbc.setString(ps, 16, result.getCommandKey());
            dbc.setString(ps, 17, result.getPassNotify());
            dbc.setString(ps, 18, result.getFailNotify());
            dbc.setChar(ps, 19, result.getOnFail().code);
            dbc.setString(ps, 20, result.getResource());
            dbc.setString(ps, 21, result.getServer());
            dbc.setChar(ps, 22, result.getThreaded().code);
            dbc.setChar(ps, 23, (result.getAbsolute() ? YES : NO));
            dbc.setInt(ps, 24, result.getTimeout());
            // Always 'N' on insert; buildResult never reads this column back.
            dbc.setChar(ps, 25, NO);
            dbc.setInt(ps, 26, result.getLevel());
            dbc.setChar(ps, 27, (result.getBroadcast() ? YES : NO));
            dbc.setString(ps, 28, result.getEnvironmentKey());
            // Always 'N' on insert, like column 25.
            dbc.setChar(ps, 29, NO);
            dbc.setInt(ps, 30, result.getOwner());
            dbc.setInt(ps, 31, result.getPassChainId());
            dbc.setInt(ps, 32, result.getFailChainId());
            dbc.setChar(ps, 33, result.getFloating().code);
            dbc.setString(ps, 34, result.getLogId());
            dbc.setInt(ps, 35, result.getFinish());
            dbc.setChar(ps, 36, (result.getPassWait() ? YES : NO));
            dbc.setChar(ps, 37, (result.getFailWait() ? YES : NO));
            dbc.setInt(ps, 38, result.getChainedBuildId());
            dbc.execute(ps);
            return result;
        } finally {
            dbc.close(ps);
        }
    }

    /**
     * Update a build result.
     * <p/>
     * The fields you can update in a live result are:
     * <ul>
     * <li>Start time
     * <li>Elapsed time
     * <li>Result code
     * <li>Command text
     * <li>Environment text
     * <li>Caller's step ID
     * <li>Result flag
     * <li>Resource name
     * <li>Server name
     * <li>Threaded
     * <li>Owner
     * <li>Floating
     * <li>Log ID
     * <li>Completion time
     * <li>Chained build ID
     * </ul>
     *
     * @param ctx    request context
     * @param result database object
     * @return updated result
     * @throws ServiceException -ObjectInvalid "Result", "ID"
     */
    public static ResultDBO update(ServerContext ctx, ResultDBO result) throws ServiceException {
        // Only a live object, such as one returned by create or findById, may be updated.
        result.checkLive();

        // Without a UID the row cannot be found, because update matches on build ID and UID, not
        // step ID.
        if (TextUtils.isEmpty(result.getUid()) || !exists(ctx, result.getBuildId(), result.getUid())) {
            throw APIException.invalid("Result", "ID");
        }

        // The stored keys are replaced with whatever BlockManager.update returns, so the object
        // keeps pointing at the current blocks.
        result.setEnvironmentKey(BlockManager.update(ctx, result.getEnvironmentKey(), result.getEnvironmentText()));
        result.setCommandKey(BlockManager.update(ctx, result.getCommandKey(), result.getCommandText()));

        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(RESULT_UPDATE);
        try {
            // Only the fields listed above are written. Setting project, step, description or
            // other fields on the object has no effect on the stored row.
            dbc.setInt(ps, 1, result.getStartTimestamp());
            dbc.setInt(ps, 2, result.getDuration());
            dbc.setChar(ps, 3, result.getResult().code);
            dbc.setInt(ps, 4, result.getCaller());
            dbc.setChar(ps, 5, result.getFlag().code);
            dbc.setString(ps, 6, result.getResource());
            dbc.setString(ps, 7, result.getServer());
            dbc.setChar(ps, 8, result.getThreaded().code);
            dbc.setInt(ps, 9, result.getOwner());
            dbc.setChar(ps, 10, result.getFloating().code);
            dbc.setString(ps, 11, result.getLogId());
            dbc.setInt(ps, 12, result.getFinish());
            dbc.setInt(ps, 13, result.getChainedBuildId());
            // Parameters 14 and 15 select the row to change, not new values.
            dbc.setInt(ps, 14, result.getBuildId());
            dbc.setString(ps, 15, result.getUid());
            dbc.execute(ps);
            return result;
        } finally {
            dbc.close(ps);
        }
    }

    /**
     * Find a build result by build ID and step ID.
     *
     * @param ctx        request context
     * @param buildId    build number
     * @param resultStepId step number
     * @param getCmd     getCmd the command text
     * @param getEnv     getEnv the environment text
     * @return matching result; null if not found
     * @throws ServiceException -ObjectInvalid "Build", "ID"
     *                          if the step ID is negative
     */
    public static ResultDBO findById(ServerContext ctx, int buildId, int resultStepId, boolean getCmd, boolean getEnv)
            throws ServiceException {
        // The build check comes before the step check, the reverse of exists. A missing build is
        // reported even when the step ID is also negative.
        if (!BuildManager.exists(ctx, buildId)) {
            throw APIException.invalid("Build", "ID");
        }
        if (resultStepId < 0) {
            throw APIException.invalid("Step", "ID");
        }
        AuthContext auth = ctx.getAuthContext();
        // Callers with ViewLog permission skip the level check and always see keys and text.
        boolean doLevelCheck = !auth.canDo(Permission.ViewLog);

        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(RESULT_FIND_SID);
        try {
            dbc.setInt(ps, 1, buildId);
            dbc.setInt(ps, 2, resultStepId);
            ResultSet rs = dbc.query(ps);
            // No matching row gives null rather than an exception.
            if (!dbc.next(rs)) {
                return null;
            }
            return buildResult(ctx, rs, doLevelCheck, getCmd, getEnv);
        } finally {
            dbc.close(ps);
        }
    }

    /**
     * Find a build result by build ID and result UID.
     *
     * @param ctx     request context
     * @param buildId build number
     * @param uid     result UID
     * @param getCmd  getCmd the command text
     * @param getEnv  getEnv the environment text
     * @return matching result; null if not found
     * @throws ServiceException -ObjectInvalid "Build", "ID"
     *                          -ObjectInvalid "Result", "ID" -- empty UID
     */
    public static ResultDBO findById(ServerContext ctx, int buildId, String uid, boolean getCmd, boolean getEnv)
            throws ServiceException {
        if (!BuildManager.exists(ctx, buildId)) {
            throw APIException.invalid("Build", "ID");
        }
        if (TextUtils.isEmpty(uid)) {
            throw APIException.invalid("Result", "ID");
        }
        AuthContext auth = ctx.getAuthContext();
        boolean doLevelCheck = !auth.canDo(Permission.ViewLog);

        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(RESULT_FIND_UID);
        try {
            dbc.setInt(ps, 1, buildId);
            dbc.setString(ps, 2, uid);
            ResultSet rs = dbc.query(ps);
            if (!dbc.next(rs)) {
                return null;
            }
            return buildResult(ctx, rs, doLevelCheck, getCmd, getEnv);
        } finally {
            dbc.close(ps);
        }
    }

    /**
     * Find all of the build results for a given build.
     *
     * @param ctx     request context
     * @param buildId build number
     * @param getCmd  getCmd command results
     * @param getEnv  getEnv environment results
     * @return list of select results
     * @throws ServiceException -ObjectInvalid "Build", "ID"
     */
    public static List<ResultDBO> findByBuild(ServerContext ctx, int buildId, boolean getCmd, boolean getEnv)
            throws ServiceException {
        if (!BuildManager.exists(ctx, buildId)) {
            throw APIException.invalid("Build", "ID");
        }
        AuthContext auth = ctx.getAuthContext();
        boolean doLevelCheck = !auth.canDo(Permission.ViewLog);

        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(RESULT_FIND_BUILD);
        try {
            dbc.setInt(ps, 1, buildId);
            ResultSet rs = dbc.query(ps);
            // An existing build with no results gives an empty list, not null.
            List<ResultDBO> results = new ArrayList<>();
            while (dbc.next(rs)) {
                results.add(buildResult(ctx, rs, doLevelCheck, getCmd, getEnv));
            }
            return results;
        } finally {
            dbc.close(ps);
        }
    }

    /**
     * Return the log ID string for a build result.
     *
     * @param ctx     request context
     * @param buildId build number
     * @param uid     result UID
     * @return log ID string; null if the caller may not access the result's level
     * @throws ServiceException -ObjectInvalid "Build", "ID"
     *                          -ObjectInvalid "Result", "ID" -- empty UID or no matching result
     */
    static String getLogId(ServerContext ctx, int buildId, String uid) throws ServiceException {
        if (TextUtils.isEmpty(uid)) {
            throw APIException.invalid("Result", "ID");
        }
        if (!BuildManager.exists(ctx, buildId)) {
            throw APIException.invalid("Build", "ID");
        }
        AuthContext auth = ctx.getAuthContext();
        boolean doLevelCheck = !auth.canDo(Permission.ViewLog);

        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(RESULT_LOG_UID);
        try {
            dbc.setInt(ps, 1, buildId);
            dbc.setString(ps, 2, uid);
            ResultSet rs = dbc.query(ps);
            if (!dbc.next(rs)) {
                throw APIException.invalid("Result", "ID");
            }
            // Column 1 is the result's access level and column 2 is the log ID. Only these two are
            // read.
            int level = dbc.getInt(rs, 1);
            // Returns null when the caller lacks both ViewLog and access to the row's level.
            return (doLevelCheck && !auth.canAccess(level) ? null : dbc.getString(rs, 2));
        } finally {
            dbc.close(ps);
        }
    }

    /**
     * Remove all results from the specified build and delete the command and environment blocks.
     *
     * @param ctx     request context
     * @param buildId build number
     * @throws ServiceException on failure
     */
    public static void deleteAllByBuild(ServerContext ctx, int buildId) throws ServiceException {
        // Logs are removed first. This method does not check that the build exists.
        LogManager.deleteAllByBuild(ctx, buildId);
        List<String> blocks = new ArrayList<>();

        DBConnection dbc = ctx.getDBConnection();

        // find the command and environment blocks
        PreparedStatement ps = dbc.prepare(RESULT_BLOCKS_BID);
        try {
            dbc.setInt(ps, 1, buildId);
            ResultSet rs = dbc.query(ps);
            String block;
            while (dbc.next(rs)) {
                block = dbc.getString(rs, 1);
                // Null or empty keys are skipped, so the list holds only real block keys. It may
                // be empty.
                if (!TextUtils.isEmpty(block)) {
                    blocks.add(block);
                }
                block = dbc.getString(rs, 2);
                if (!TextUtils.isEmpty(block)) {
                    blocks.add(block);
                }
            }
        } finally {
            dbc.close(ps);
        }

        // delete the blocks
        BlockManager.delete(ctx, blocks);

        // delete the results
        ps = dbc.prepare(RESULT_CLEAR_RESULTS);
        try {
            dbc.setInt(ps, 1, buildId);
            dbc.execute(ps);
        } finally {
            dbc.close(ps);
        }
    }

    /**
     * Returns the stored result when data holds a positive build ID at index 0 and a non-negative
     * step ID at index 4. Otherwise it returns a new empty ResultDBO. Values that cannot be read
     * as numbers become -1 and fall through to the empty object.
     */
    public static ResultDBO prototype(ServerContext ctx, Object[] data) throws ServiceException {
        int buildId = TextUtils.toInt(data[0], -1);
        int resultStepId = TextUtils.toInt(data[4], -1);
        if (buildId > 0 && resultStepId >= 0) {
            // Command and environment text are not loaded. A positive ID for a build that does not
            // exist still throws from findById.
            ResultDBO result = findById(ctx, buildId, resultStepId, false, false);
            if (result != null) {
                return result;
            }
        }
        return new ResultDBO();
    }

}
