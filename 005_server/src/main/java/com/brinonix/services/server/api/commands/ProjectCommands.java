package com.brinonix.services.server.api.commands;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.api.APIRequest;
import com.brinonix.services.common.api.Permission;
import com.brinonix.services.common.dbo.BuildDBO;
import com.brinonix.services.common.dbo.MessageDBO;
import com.brinonix.services.common.dbo.ProjectDBO;
import com.brinonix.services.common.dbo.StepDBO;
import com.brinonix.services.common.dbo.UserDBO;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.api.APIServerConnection;
import com.brinonix.services.server.api.AuthContext;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.db.DBException;
import com.brinonix.services.server.lock.Lock;
import com.brinonix.services.server.manager.BuildManager;
import com.brinonix.services.server.manager.ProjectManager;
import com.brinonix.services.server.manager.StepManager;
import com.brinonix.services.server.util.RequiredLockList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <b>API Commands Handled:</b>
 * <table cellspacing="2" cellpadding="2" border="0" width="100%">
 * <tr>
 *   <th>API</th><th>Permissions</th><th>Description</th><th>Request</th><th>Response</th>
 * </tr>
 * <tr>
 *   <td>FIND_ALL_PROJECTS</td>
 *   <td>(none)</td>
 *   <td>Queries for all the defined projects.</td>
 *   <td>n/a</td>
 *   <td>{@link #findProjectAll findProjectAll}</td>
 * </tr>
 * <tr>
 *   <td>FIND_PROJECT_BY_ID</td>
 *   <td>(none)</td>
 *   <td>Queries for a specific project.</td>
 *   <td>project.pid</td>
 *   <td>{@link #writeProjectToResponse writeProjectToResponse}</td>
 * </tr>
 * <tr>
 *   <td>FIND_PROJECT_BY_NAME</td>
 *   <td>(none)</td>
 *   <td>Queries for a specific project using its name.</td>
 *   <td>project.name</td>
 *   <td>{@link #writeProjectToResponse writeProjectToResponse}</td>
 * </tr>
 * <tr>
 *   <td>FIND_ALL_PROJECT_NAMES</td>
 *   <td>(none)</td>
 *   <td>Queries for all the defined project names.</td>
 *   <td>n/a</td>
 *   <td>{@link #findProjectNames findProjectNames}</td>
 * </tr>
 * <tr>
 *   <td>CREATE_PROJECT</td>
 *   <td>{@link Permission#AddProject}</td>
 *   <td>Creates a new project.</td>
 *   <td>{@link #readProjectFromRequest readProjectFromRequest}</td>
 *   <td>{@link #writeProjectToResponse writeProjectToResponse}</td>
 * </tr>
 * <tr>
 *   <td>UPDATE_PROJECT</td>
 *   <td>{@link Permission#UpdateProject}</td>
 *   <td>Updates an existing project.</td>
 *   <td>{@link #readProjectFromRequest readProjectFromRequest}</td>
 *   <td>{@link #writeProjectToResponse writeProjectToResponse}</td>
 * </tr>
 * <tr>
 *   <td>DELETE_PROJECT_BY_ID</td>
 *   <td>{@link Permission#ClobberProject} or {@link Permission#DeleteProject}</td>
 *   <td>Deletes an existing project.</td>
 *   <td>{@link #getReqProjectId getReqProjectId}</td>
 *   <td>{@link #deleteProject deleteProject}</td>
 * </tr>
 * <tr>
 *   <td>CLOBBER_PROJECT_BY_ID</td>
 *   <td>{@link Permission#ClobberProject}</td>
 *   <td>Fires a clobber build for a project.</td>
 *   <td>{@link #getReqProjectId getReqProjectId}</td>
 *   <td>{@link #clobberProject clobberProject}</td>
 * </tr>
 * <tr>
 *   <td>FIND_PROJECT_IN_USE</td>
 *   <td>(none)</td>
 *   <td>Queries to find if a project is being used.</td>
 *   <td>{@link #getReqProjectId getReqProjectId}</td>
 *   <td>{@link #checkInUse checkInUse}</td>
 * </tr>
 * <tr>
 *   <td>ACTIVATE_PROJECT</td>
 *   <td>{@link Permission#UpdateProject} or {@link Permission#ActivateProject}</td>
 *   <td>Activate or Deactivate a project.</td>
 *   <td>{@link #getReqProjectId getReqProjectId}</td>
 *   <td>{@link #activate activate}</td>
 * </tr>
 * </table>
 */
public class ProjectCommands extends AbstractCommandProvider {

    public static final ProjectCommands instance = new ProjectCommands();

    private ProjectCommands() {}

    private static final int[] COMMAND_LIST = {
        3585, 3586, 3587,
        3599, 3601, 3602,
        3603, 3604, 3605,
        3606, };

    public int[] getCommandList() {
        return COMMAND_LIST;
    }

    /**
     * Only the clobber command (3604) declares a required lock. For every other command
     * getRequiredLocks returns null.
     */
    private static Map<Integer, RequiredLockList> locks = new HashMap<Integer, RequiredLockList>();
    static {
        locks.put(3604, new RequiredLockList(new Lock[]{Lock.SYSCONFIG_DATA_LOCK}));
    }

    @Override
    public RequiredLockList getRequiredLocks(int command) {
        return locks.get(command);
    }

    /** @see com.brinonix.services.server.api.CommandProvider#invoke(APIServerConnection, APIRequest)  */
    public void invoke(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
        final int cmd = req.getCommand();
        switch (cmd) {
        case 3585:
            findProjectAll(conn, req);
            break;
        case 3586:
            findProjectById(conn, req);
            break;
        case 3587:
            findProjectByName(conn, req);
            break;
        case 3599:
            findProjectNames(conn, req);
            break;
        case 3601:
            createProject(conn, req);
            break;
        case 3602:
            deleteProject(conn, req);
            break;
        case 3603:
            updateProject(conn, req);
            break;
        case 3604:
            clobberProject(conn, req);
            break;
        case 3605:
            checkInUse(conn, req);
            break;
        case 3606:
            activate(conn, req);
            break;
        default:
            throw unknownCommand(cmd);
        }
    }

    private void findProjectAll(APIServerConnection conn, APIRequest req)
            throws IOException, ServiceException {
        ServerContext ctx = conn.getServerContext();
        List<ProjectDBO> pjs = ProjectManager.findAll(ctx);

        conn.writeEntry("project.LIST", pjs);
    }

    private void findProjectById(APIServerConnection conn, APIRequest req)
            throws IOException, ServiceException {
        ServerContext ctx = conn.getServerContext();
        // Here the default is -1, so an absent ID is reported as invalid rather than missing, and
        // 0 passes through to the lookup.
        int projectId = req.getInt("project.pid", -1);
        if (projectId < 0) {
            throw APIException.invalid("Project", "ID");
        }

        ProjectDBO dbProject = ProjectManager.findById(ctx, projectId);
        // An unknown ID writes nothing instead of failing.
        if (dbProject != null) {
            writeProjectToResponse(conn, dbProject);
        }
    }

    private void findProjectByName(APIServerConnection conn, APIRequest req)
            throws IOException, ServiceException {
        ServerContext ctx = conn.getServerContext();
        String projectName = req.getString("project.name", null);
        if (TextUtils.isEmpty(projectName)) {
            throw APIException.invalid("Project", "Name");
        }
        ProjectDBO dbProject = ProjectManager.findByName(ctx, projectName);
        // An unknown name writes nothing instead of failing.
        if (dbProject != null) {
            writeProjectToResponse(conn, dbProject);
        }
    }

    private void findProjectNames(APIServerConnection conn, APIRequest req)
            throws IOException, ServiceException {
        ServerContext ctx = conn.getServerContext();
        Map<String, Integer> names = ProjectManager.findAllNames(ctx);
        conn.writeEntry("project.LIST", names);
    }

    private void createProject(APIServerConnection conn, APIRequest req)
            throws IOException, ServiceException {
        ServerContext ctx = conn.getServerContext();
        AuthContext auth = ctx.getAuthContext();
        // Create parses the request before checking permission, unlike update. A malformed request
        // therefore reports a missing field even to a caller without AddProject.
        ProjectDBO project = readProjectFromRequest(req);
        auth.checkPerm(Permission.AddProject);

        // Level 0 is treated as unset and is taken from the user's level hint. With no user it
        // stays 0, and checkLevel then validates whatever level results.
        if (project.getLevel() == 0) {
            UserDBO user = auth.getUser();
            if (user != null) {
                project.setLevel(user.getLevelHint());
            }
        }
        auth.checkLevel(project.getLevel());

        Lock projLock = null;
        ProjectDBO projectDBO;
        try {
            // The lock is taken inside the try, so if lock() throws, projLock stays null and
            // finally does not release it.
            projLock = Lock.PROJECT_DATA_LOCK.lock();
            projectDBO = ProjectManager.create(ctx, project);
            // Steps from the request are created under the same lock as the project. A DBException
            // from either is reported as ProjectNoCreate.
            List<StepDBO> steps = project.getSteps();
            if (steps != null && steps.size() > 0) {
                for (StepDBO step : steps) {
                    StepManager.create(ctx, step, false);
                }
            }
        } catch (DBException dbe) {
            throw new APIException("ProjectNoCreate",
                    project.getName(), dbe);
        } finally {
            if (projLock != null) {
                projLock.release();
            }
        }
        // The response and audit entry are written only after the lock is released, whereas update
        // writes them while holding it.
        writeProjectToResponse(conn, projectDBO);
        ctx.logAudit("ProjectCreated", new String[]{projectDBO.getName()});
    }

    private void updateProject(APIServerConnection conn, APIRequest req)
            throws IOException, ServiceException {
        ServerContext ctx = conn.getServerContext();
        AuthContext auth = ctx.getAuthContext();
        auth.checkPerm(Permission.UpdateProject);

        ProjectDBO project = readProjectFromRequest(req);
        auth.checkLevel(project.getLevel());

        // Unlike create, the lock is taken before the try, so a failing lock() never reaches the
        // finally.
        Lock lock = Lock.PROJECT_DATA_LOCK.lock();
        try {
            ProjectDBO updatedProject = ProjectManager.update(ctx, project);
            writeProjectToResponse(conn, updatedProject);
            ctx.logAudit("ProjectUpdated", new String[]{project.getName()});
        } catch (DBException dbe) {
            throw new APIException("ProjectNoUpdateRec",
                    project.getName(), dbe);
        } finally {
            if (lock != null) {
                lock.release();
            }
        }
    }

    private void deleteProject(APIServerConnection conn, APIRequest req)
            throws ServiceException {
        ServerContext ctx = conn.getServerContext();
        AuthContext auth = ctx.getAuthContext();
        // Holding ClobberProject is enough to delete, and DeleteProject is checked only when it is
        // absent.
        if (!auth.canDo(Permission.ClobberProject)) {
            auth.checkPerm(Permission.DeleteProject);
        }

        int projectId = getReqProjectId(req);
        ProjectDBO project = null;

        Lock lock = Lock.PROJECT_DATA_LOCK.lock();
        try {
            project = ProjectManager.findById(ctx, projectId);
            if (project == null) {
                throw APIException.invalid("Project", "ID");
            }
            ProjectManager.delete(ctx, project);
            // The audit records the numeric ID, not the project name.
            ctx.logAudit("ProjectDeleted", new String[]{String.valueOf(projectId)});
        } catch (DBException dbe) {
            // A null project here means the failure came from findById, so the message falls back
            // to the ID, for example "projectId=42".
            String name = (project == null)
                ? "projectId=" + projectId
                : project.getName();
            throw new APIException("ProjectNoDel", name, dbe);
        } finally {
            if (lock != null) {
                lock.release();
            }
        }
    }

    /**
     * CLOBBER_PROJECT_BY_ID("Fire a clobber build for a project.")
     *
     * <p><b>Permission:</b> {@link Permission#ClobberProject}
     * <p><b>Request Arguments:</b> {@link #getReqProjectId getReqProjectId}
     * <p><b>Response Arguments:</b> build.DBO
     *
     * @throws IOException Could not write response.
     * @throws ServiceException Project not found or clobber could not be fired.
     *
     * @see BuildManager#fireClobber(ServerContext, int)
     */
    private void clobberProject(APIServerConnection conn, APIRequest req)
            throws IOException, ServiceException
    {
        ServerContext ctx = conn.getServerContext();
        AuthContext auth = ctx.getAuthContext();
        auth.checkPerm(Permission.ClobberProject);

        int projectId = getReqProjectId(req);
        // Existence is checked before PROJECT_DATA_LOCK is taken. SYSCONFIG_DATA_LOCK is declared
        // for this command through getRequiredLocks.
        ProjectDBO proj = ProjectManager.findById(ctx, projectId);
        if (proj == null) {
            throw APIException.invalid("Project", "ID");
        }

        Lock lock = Lock.PROJECT_DATA_LOCK.lock();
        try {
            BuildDBO build = BuildManager.fireClobber(ctx, projectId);
            @SuppressWarnings("unused")
            int buildId = build.getBuildId();
            conn.writeEntry("build.DBO", build);
        } finally {
            if (lock != null) {
                lock.release();
            }
        }
    }

    /**
     * FIND_PROJECT_IN_USE() Reports whether the project is in use, with the related messages.
     *
     * <p><b>Request Arguments:</b> {@link #getReqProjectId getReqProjectId}
     * <p><b>Response Arguments:</b> project.INUSE, project.INUSE.MSGS
     *
     * @throws IOException Could not write response.
     */
    private void checkInUse(APIServerConnection conn, APIRequest req)
            throws IOException, ServiceException {

        int projectId = getReqProjectId(req);
        // The request's project.INUSE flag is passed to inUse as "all". The same key also carries
        // the result in the response.
        boolean all = req.getBoolean("project.INUSE", false);

        List<MessageDBO> list = new ArrayList<MessageDBO>();
        ServerContext ctx = conn.getServerContext();
        ProjectDBO.InUse inUse = ProjectManager.inUse(ctx, projectId, list, all);
        conn.writeEntry("project.INUSE", inUse);
        // The message list is always written, even when inUse added nothing to it.
        conn.writeEntry("project.INUSE.MSGS", list);
    }

    /**
     * ACTIVATE_PROJECT("Activate or Deactivate a project.")
     *
     * <p><b>Permission:</b> {@link Permission#UpdateProject} or {@link Permission#ActivateProject}
     * <p><b>Request Arguments:</b> {@link #getReqProjectId getReqProjectId}
     *
     * @throws ServiceException Could not find project for ID. This indicates that a project with the
     * specified {@code projectId} doesn't exist in the database.
     */
    private void activate(APIServerConnection conn, APIRequest req)
            throws ServiceException {
        ServerContext ctx = conn.getServerContext();
        AuthContext auth = ctx.getAuthContext();
        // Holding UpdateProject is enough, and ActivateProject is checked only when it is absent.
        if (!auth.canDo(Permission.UpdateProject)) {
            auth.checkPerm(Permission.ActivateProject);
        }

        int projectId = getReqProjectId(req);
        ProjectDBO proj = ProjectManager.findById(ctx, projectId);
        if (proj == null ) {
            throw APIException.invalid("Project", "ID");
        }
        // Without project.active the project is activated.
        boolean active = req.getBoolean("project.active", true);
        ProjectManager.activate(ctx, proj, active);
    }

    /**
     * Zero and negative IDs are refused. Without the key the error is "missing", while a present
     * value such as 0 or -5 gives "invalid".
     */
    private int getReqProjectId(APIRequest req) throws APIException {
        int projectId = req.getInt("project.pid", 0);
        if (projectId <= 0) {
            if (!req.containsKey("project.pid")) {
                throw APIException.missing("project.pid");
            }
            throw APIException.invalid("Project", "ID");
        }
        return projectId;
    }

    private ProjectDBO readProjectFromRequest(APIRequest req) throws APIException {
        Object[] data = req.getArray("project.DBO");
        if (data == null) {
            throw APIException.missing("project.DBO");
        }
        ProjectDBO proj = new ProjectDBO().fromArray(data);

        // step.LIST is optional. Each element must be an Object[], otherwise the cast throws
        // ClassCastException.
        Object[] list = req.getArray("step.LIST");
        if (list != null) {
            List<StepDBO> steps = new ArrayList<StepDBO>(list.length);
            for (Object step : list) {
                steps.add(new StepDBO().fromArray((Object[])step));
            }
            proj.setSteps(steps);
        }
        return proj;
    }
    private void writeProjectToResponse(APIServerConnection conn,
            ProjectDBO project) throws IOException {

        // project.DBO is written even when project is null. step.LIST is added only for a
        // non-empty step list.
        conn.writeEntry("project.DBO", project);
        if (project != null) {
            List<StepDBO> steps = project.getSteps();
            if (steps != null && steps.size() > 0) {
                conn.writeEntry("step.LIST", steps);
            }
        }
    }

}
