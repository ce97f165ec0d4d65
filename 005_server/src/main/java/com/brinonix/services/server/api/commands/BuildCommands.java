/*
 * Serves the build API commands. These cover lookups by id, all builds, project, state or date
 * range; the lifecycle actions cancel, fire, purge, lock and unlock; a system-only update; and
 * adding or deleting notes. invoke dispatches on the command code to one private handler per
 * command. getRequiredLocks declares BUILD_DATA_LOCK for update and the note commands, and
 * SYSCONFIG_DATA_LOCK for fire and purge. The helpers at the end parse request fields and reject
 * non-positive ids, raising a "missing" error when the key is absent and an "invalid" one when it
 * is present but out of range.
 */
package com.brinonix.services.server.api.commands;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.api.APIRequest;
import com.brinonix.services.common.api.Permission;
import com.brinonix.services.common.dbo.BuildDBO;
import com.brinonix.services.common.dbo.EnvironmentEntryDBO;
import com.brinonix.services.common.dbo.NoteDBO;
import com.brinonix.services.common.dbo.ProjectDBO;
import com.brinonix.services.server.api.APIServerConnection;
import com.brinonix.services.server.api.AuthContext;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.lock.Lock;
import com.brinonix.services.server.manager.BuildManager;
import com.brinonix.services.server.manager.NoteManager;
import com.brinonix.services.server.manager.ProjectManager;
import com.brinonix.services.server.util.RequiredLockList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BuildCommands extends AbstractCommandProvider {

    public static final BuildCommands instance = new BuildCommands();

    private BuildCommands() {
    }
    
    /**
     * Command code to required locks. Codes not in the map, which includes every lookup, get null
     * from getRequiredLocks.
     */
    private static Map<Integer,RequiredLockList> locks = new HashMap<>();
    static {
        locks.put(1312,
                new RequiredLockList(new Lock[] { Lock.BUILD_DATA_LOCK }));
        locks.put(1313,
                new RequiredLockList(new Lock[] { Lock.BUILD_DATA_LOCK }));
        locks.put(1298,
                new RequiredLockList(new Lock[] { Lock.BUILD_DATA_LOCK }));
        locks.put(1300,
                new RequiredLockList(new Lock[] { Lock.SYSCONFIG_DATA_LOCK }));
        locks.put(1303,
                new RequiredLockList(new Lock[] { Lock.SYSCONFIG_DATA_LOCK }));
    }
    
    @Override
    public RequiredLockList getRequiredLocks(int command) {
        return locks.get(command);
    }

    private final static int[] COMMAND_LIST = {
            1282,
            1281,
            1283,
            1284,
            1299,
            1300,
            1301,
            1302,
            1303,
            1298,
            1304,
            1305,
            1312,
            1313,
            1314,
    };

    @Override
    public int[] getCommandList() {
        return COMMAND_LIST;
    }

    @Override
    public void invoke(APIServerConnection conn, APIRequest req) throws IOException,
            ServiceException {
        int cmd = req.getCommand();
        switch (cmd) {
        case 1282:
            findBuildById(conn, req);
            break;
        case 1281:
            findAllBuilds(conn, req);
            break;
        case 1283:
            findBuildsByProjectId(conn, req);
            break;
        case 1284:
            findBuildsByState(conn, req);
            break;
        case 1299:
            cancelBuild(conn, req);
            break;
        case 1300:
            fireBuild(conn, req);
            break;
        case 1301:
            restartBuild(conn, req);
            break;
        case 1302:
            cloneBuild(conn, req);
            break;
        case 1303:
            purgeBuild(conn, req);
            break;
        case 1298:
            updateBuild(conn, req);
            break;
        case 1304:
            stepFlagBuild(conn, req);
            break;
        case 1305:
            lockBuild(conn, req);
            break;
        case 1312:
            addNote(conn, req);
            break;
        case 1313:
            deleteNote(conn, req);
            break;
        case 1314:
            findBuildsBetween(conn ,req);
            break;
        default:
            throw unknownCommand(cmd);
        }
    }

    private void findBuildById(APIServerConnection conn, APIRequest req) throws IOException,
            ServiceException {
        ServerContext ctx = conn.getServerContext();
        int buildId = getReqBuildId(req);
        if (buildId < 0) {
            throw APIException.invalid("Build", "ID");
        }
        // The 'E' flag asks BuildManager to load the build's environment as well. The list
        // handlers below pass the same flag.
        boolean getEnv = req.isSet('E');
        BuildDBO dbBuild = BuildManager.findById(ctx, buildId, getEnv); 
        // A build that is not found is audited but not raised as an error, and the entry is still
        // written with the null result.
        if (dbBuild == null) {
            ctx.logAudit("BidNotFound", new String[] {
                String.valueOf(buildId)
            });
        }
        conn.writeEntry("build.DBO", dbBuild);
    }

    private void findAllBuilds(APIServerConnection conn, APIRequest req) throws IOException,
            ServiceException {
        ServerContext ctx = conn.getServerContext();
        boolean getEnv = req.isSet('E');
        conn.writeEntry("build.LIST", BuildManager.findAll(ctx, getEnv));
    }

    private void findBuildsByProjectId(APIServerConnection conn, APIRequest req)
            throws IOException, ServiceException {
        ServerContext ctx = conn.getServerContext();
        boolean getEnv = req.isSet('E');
        int projectId = req.getInt("build.pid", 0);
        // Both absent and non-positive values land here. The containsKey test tells them apart: an
        // absent build.pid gives a "missing" error, while build.pid=-5 gives InvalidProjectId
        // carrying -5.
        if (projectId <= 0) {
            if (!req.containsKey("build.pid")) {
                throw APIException.missing("build.pid");
            }
            throw new APIException("InvalidProjectId", projectId);
        }
        conn.writeEntry("build.LIST", BuildManager.findByProjectId(ctx, projectId, getEnv));
    }

    private void findBuildsBetween(APIServerConnection conn, APIRequest req)
            throws IOException, ServiceException {
        ServerContext ctx = conn.getServerContext();
        boolean getEnv = req.isSet('E');
        // Both bounds default to 0 when absent and are passed to findBetween without any check.
        int begin = req.getInt("build.beginDate", 0);
        int end = req.getInt("build.endDate", 0);
        conn.writeEntry("build.LIST", BuildManager.findBetween(ctx,begin,end,getEnv));
    }

    private void findBuildsByState(APIServerConnection conn, APIRequest req)
            throws IOException, ServiceException {
        ServerContext ctx = conn.getServerContext();
        boolean getEnv = req.isSet('E');
        BuildDBO.State state = getReqState(req);
        conn.writeEntry("build.LIST", BuildManager.findByState(ctx, state, getEnv));
    }

    private void cancelBuild(APIServerConnection conn, APIRequest req)
            throws ServiceException {
        ServerContext ctx = conn.getServerContext();
        AuthContext auth = ctx.getAuthContext();
        int buildId = getReqBuildId(req);
        BuildDBO build = BuildManager.findById(ctx,buildId,false);
        if (build == null) {
            throw APIException.invalid("Build", "ID");
        }
        // The permission needed depends on the build's current state. WAITING needs
        // DeleteBuildWaiting, PENDING and RUNNING need CancelRunning, and any other state cannot
        // be cancelled at all.
        switch (build.getState()) {
        case WAITING:
            auth.checkPerm(Permission.DeleteBuildWaiting);
            break;
        case PENDING:
        case RUNNING:
            auth.checkPerm(Permission.CancelRunning);
            break;
        default:
            throw new APIException("BuildNoCancelSelected");
        }
        // Only a cancel that BuildManager reports as done is audited, keyed by the build's tag.
        if (BuildManager.cancel(ctx, build)) {
            ctx.logAudit("BuildCancelled", new String[] {
                    build.getTag()
            });
        }
    }

    private void fireBuild(APIServerConnection conn, APIRequest req)
            throws IOException, ServiceException {
        ServerContext ctx = conn.getServerContext();
        AuthContext auth = ctx.getAuthContext();
        auth.checkPerm(Permission.RunBuild);
        // The level defaults to -1, and only positive levels are checked against canAccess. For
        // example, level 3 without access fails as an invalid Build Level, while -1 or 0 reaches
        // fireBuild unchecked.
        int levelOverride = getLevel(req);
        if (levelOverride > 0 && !auth.canAccess(levelOverride)) {
            throw APIException.invalid("Build", "Level");
        }
        int projectId = getReqProjectId(req);
        ProjectDBO proj = ProjectManager.findById(ctx,projectId);
        // An inactive project is rejected in the same way as one that does not exist.
        if (proj == null || !proj.getActive()) {
            throw APIException.invalid("Project", "ID");
        }
        // Every one of these inputs is optional. Selector, class name and the ad hoc environment
        // become null when absent, and runLink defaults to true.
        String selectorId = req.getString("selector.id", null);
        String buildClassName = req.getString("class.name", null);
        boolean runLink = req.getBoolean("build.RUNLINK", true);
        List<EnvironmentEntryDBO> adHocEnvironmentOverrides = getEnvEntryList(req);
        BuildDBO build = BuildManager.fireBuild(ctx,proj,selectorId,buildClassName,
                runLink, adHocEnvironmentOverrides, getTag(req), levelOverride);
        conn.writeEntry("build.DBO", build);
    }

    private void restartBuild(APIServerConnection conn, APIRequest req)
            throws ServiceException {
        ServerContext ctx = conn.getServerContext();
        AuthContext auth = ctx.getAuthContext();
        auth.checkPerm(Permission.RestartBuild);
        throw new UnsupportedOperationException("Not yet implemented");
    }

    private void cloneBuild(APIServerConnection conn, APIRequest req)
            throws ServiceException {
        ServerContext ctx = conn.getServerContext();
        AuthContext auth = ctx.getAuthContext();
        auth.checkPerm(Permission.CloneBuild);
        throw new UnsupportedOperationException("Not yet implemented");
    }

    private void purgeBuild(APIServerConnection conn, APIRequest req)
            throws IOException, ServiceException {
        ServerContext ctx = conn.getServerContext();
        AuthContext auth = ctx.getAuthContext();
        auth.checkPerm(Permission.PurgeBuild);
        // The build is loaded with its environment. The purge is then fired by build id and on
        // behalf of the current user, and the build returned by firePurge is written back.
        BuildDBO build = getReqBuild(req, ctx, true);
        BuildDBO purge = BuildManager.firePurge(ctx, build.getBuildId(), auth.getUserId());
        conn.writeEntry("build.DBO", purge);
    }

    private void stepFlagBuild(APIServerConnection conn, APIRequest req) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * A failed name lookup becomes "(unknown)", so the lock and unlock audit records can still be
     * written when the project name cannot be found.
     */
    private String getProjectName(ServerContext ctx, int projectId) {
        String name;
        try {
            name = ProjectManager.getName(ctx, projectId);
        } catch (ServiceException se) {
            name = "(unknown)";
        }
        return name;
    }


    private void lockBuild(APIServerConnection conn, APIRequest req)
            throws ServiceException {
        // Command 1305 serves both directions: with the 'U' flag set, the request is handed to
        // unlockBuild, which checks UnlockBuild instead of LockBuild.
        if (req.isSet('U')) {
            unlockBuild(conn, req);
            return;
        }
        ServerContext ctx = conn.getServerContext();
        ctx.getAuthContext().checkPerm(Permission.LockBuild);
        int buildId = getReqBuildId(req);
        BuildDBO build = BuildManager.findById(ctx, buildId);
        if (build == null) {
            throw APIException.invalid("Build", "ID");
        }
        // The audit records the project name and build tag, and only when lock reports that it
        // took effect. unlockBuild follows the same pattern.
        if (BuildManager.lock(ctx, build)) {
            ctx.logAudit("BuildLocked", new String[] {
                 getProjectName(ctx, build.getTargetId()), build.getTag()
            });
        }
    }

    private void unlockBuild(APIServerConnection conn, APIRequest req)
            throws ServiceException {
        ServerContext ctx = conn.getServerContext();
        ctx.getAuthContext().checkPerm(Permission.UnlockBuild);
        int buildId = getReqBuildId(req);
        BuildDBO build = BuildManager.findById(ctx, buildId);
        if (build == null) {
            throw APIException.invalid("Build", "ID");
        }
        if (BuildManager.unlock(ctx, build)) {
            ctx.logAudit("BuildUnlocked", new String[] {
                 getProjectName(ctx, build.getTargetId()), build.getTag()
            });
        }
    }

    private static BuildDBO getDBO(APIRequest req) throws APIException {
        Object[] data = req.getArray("build.DBO");
        if (data == null) {
            throw APIException.missing("build.DBO");
        }
        return new BuildDBO().fromArray(data);
    }

    private static NoteDBO getNoteDBO(APIRequest req) throws APIException {
        Object[] data = req.getArray("note.DBO");
        if (data == null) {
            throw APIException.missing("note.DBO");
        }
        return new NoteDBO().fromArray(data);
    }

    private void updateBuild(APIServerConnection conn, APIRequest req)
            throws IOException, ServiceException {
        ServerContext ctx = conn.getServerContext();
        // Update is gated by checkSystem rather than by a Permission. In AuthCommands,
        // becomeSystem is what a SYSTEM challenge login calls.
        ctx.getAuthContext().checkSystem();
        try {
            BuildDBO build = getDBO(req);
            conn.writeEntry("build.DBO", BuildManager.update(ctx,build));
        } catch (Throwable e) {
            throw e;
        }
    }

    private void addNote(APIServerConnection conn, APIRequest req) throws IOException,
            ServiceException {
        ServerContext ctx = conn.getServerContext();
        ctx.getAuthContext().checkPerm(Permission.AddNote);
        try {
            NoteDBO note = getNoteDBO(req);
            // The note returned by NoteManager.create is written back, not the note that was
            // parsed from the request.
            conn.writeEntry("note.DBO", NoteManager.create(ctx, note));
        } catch (Throwable e) {
            throw e;
        }
    }

    private void deleteNote(APIServerConnection conn, APIRequest req)
            throws ServiceException {
        ServerContext ctx = conn.getServerContext();
        ctx.getAuthContext().checkPerm(Permission.DeleteNote);
        try {
            NoteDBO note = getNoteDBO(req);
            // The delete uses the whole note parsed from note.DBO, and nothing is written back to
            // the client.
            NoteManager.delete(ctx, note);
        } catch (Throwable e) {
            throw e;
        }
    }
    
    private BuildDBO getReqBuild(APIRequest request, ServerContext ctx,
            boolean getEnv)
            throws ServiceException {
        // Shared loader that first validates the id, then turns a missing build into an invalid
        // Build ID error.
        int buildId = getReqBuildId(request);
        BuildDBO build = BuildManager.findById(ctx,buildId,getEnv);
        if (build == null) {
            throw APIException.invalid("Build", "ID");
        }
        return build;
    }

    private int getReqBuildId(APIRequest request) throws APIException {
        // The default 0 makes an absent key fail the positive check, and containsKey then picks
        // the error. No build.bid gives "missing build.bid", while build.bid=0 gives an invalid
        // Build ID.
        int buildId = request.getInt("build.bid", 0);
        if (buildId <= 0) {
            if (!request.containsKey("build.bid")) {
                throw APIException.missing("build.bid");
            }
            throw APIException.invalid("Build", "ID");
        }
        return buildId;
    }

    private BuildDBO.State getReqState(APIRequest req) throws APIException {
        String stateName = req.getString("build.state");
        if (stateName == null) {
            throw APIException.missing("build.state");
        }
        // The state name is converted by State.fromObject. Only an absent name is rejected here.
        return BuildDBO.State.fromObject(stateName);
    }

    private int getReqProjectId(APIRequest request) throws APIException {
        int projectId = request.getInt("project.pid", 0);
        if (projectId <= 0) {
            if (!request.containsKey("project.pid")) {
                throw APIException.missing("project.pid");
            }
            throw APIException.invalid("Project", "ID");
        }
        return projectId;
    }
    
    private List<EnvironmentEntryDBO> getEnvEntryList(APIRequest request) throws APIException {
        // Returns null, not an empty list, when build.adHocEnv is absent, and fireBuild receives
        // that null. Each element must itself be an Object[] describing one entry, otherwise the
        // cast throws ClassCastException.
        Object[] list = request.getArray("build.adHocEnv");
        if (list == null) {
            return null;
        }
        List<EnvironmentEntryDBO> entries = new ArrayList<>(list.length);
        for (Object entry : list) {
            entries.add(new EnvironmentEntryDBO().fromArray((Object[])entry));
        }
        return entries;
    }


    private String getTag(APIRequest request) throws APIException {
        // Read without a default, so the tag passed to fireBuild may be null.
        return request.getString("build.tag");
    }

    private int getLevel(APIRequest request) throws APIException {
        // The -1 default fails the positive test in fireBuild, which means "no level override" and
        // skips the access check.
        return request.getInt("build.level",-1);
    }
}
