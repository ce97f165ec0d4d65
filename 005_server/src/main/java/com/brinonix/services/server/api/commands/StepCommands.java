/*
 * Dispatches the numbered step commands to handlers that read, create, update, delete, activate,
 * reorder and copy project steps through StepManager, and writes results back on the connection.
 * Mutating handlers check a permission on the auth context first. Create, delete, update, move and
 * copy also hold the shared project data lock and release it in a finally block. The private
 * readers at the end pull the step record, uid, project id and indices from the request, and throw
 * missing or invalid API errors.
 */
package com.brinonix.services.server.api.commands;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.api.APIRequest;
import com.brinonix.services.common.api.Permission;
import com.brinonix.services.common.dbo.StepDBO;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.api.APIServerConnection;
import com.brinonix.services.server.api.AuthContext;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.db.DBException;
import com.brinonix.services.server.lock.Lock;
import com.brinonix.services.server.manager.StepManager;

import java.io.IOException;
import java.util.List;

public class StepCommands extends AbstractCommandProvider {

    /**
     * The constructor is private, so this field is the only instance.
     */
    public static final StepCommands instance = new StepCommands();

    private StepCommands() { }

    /**
     * Each code here needs a matching case in invoke, or the request ends in unknownCommand.
     */
    private static final int COMMAND_LIST[] = new int[] {
        3842,
        3843,
        3841,
        3857,
        3858,
        3859,
        3860,
        3861,
        3862,
    };

    @Override
    public int[] getCommandList() {
        return COMMAND_LIST;
    }

    @Override
    public void invoke(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
        int command = req.getCommand();
        switch (command) {
        case 3842:
            findStepByUid(conn, req);
            break;
        case 3843:
            findStepByPidSid(conn, req);
            break;
        case 3841:
            findStepByProject(conn, req);
            break;
        case 3857:
            createStep(conn, req);
            break;
        case 3858:
            deleteStep(conn, req);
            break;
        case 3859:
            updateStep(conn, req);
            break;
        case 3860:
            activateStep(conn, req);
            break;
        case 3861:
            moveStep(conn, req);
            break;
        case 3862:
            copyStep(conn, req);
            break;
        default:
            throw unknownCommand(command);
        }
    }

    private void findStepByUid(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
        // An absent uid and an empty one both fall through to the same invalid-ID error here,
        // unlike getStepUid, which tells them apart.
        String stepUid = req.getString("step.uid", null);
        if (TextUtils.isEmpty(stepUid)) {
            throw APIException.invalid("Step", "ID");
        }
        ServerContext context = conn.getServerContext();
        StepDBO dbStep = StepManager.findById(context, stepUid, true);
        conn.writeEntry("step.DBO", dbStep);
    }

    private void findStepByPidSid(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
        int projectId = req.getInt("step.projectId", -1);
        int stepId = req.getInt("step.stepId", -1);
        // The lookup runs if either id is positive, so the other one may reach findByPidSid as -1;
        // if neither is positive, nothing is written to the connection.
        if (projectId > 0 || stepId > 0) {
            ServerContext context = conn.getServerContext();
            StepDBO dbStep = StepManager.findByPidSid(context, projectId, stepId, true);
            conn.writeEntry("step.DBO", dbStep);
        }
    }

    private void findStepByProject(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
        int projectId = req.getInt("step.projectId", -1);
        // A missing or non-positive project id writes no step.LIST entry and raises no error.
        if (projectId > 0) {
            ServerContext context = conn.getServerContext();
            List<StepDBO> list = StepManager.findByProject(context, projectId, false);
            conn.writeEntry("step.LIST", list);
        }
    }

    private void createStep(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
        ServerContext context = conn.getServerContext();
        context.getAuthContext().checkPerm(Permission.AddProjectStep);
        // The lock is taken only after the permission check passes, so a rejected caller never
        // waits on it.
        Lock lock = Lock.PROJECT_DATA_LOCK.lock();
        try {
            StepDBO step = getStepDBO(req);
            conn.writeEntry("step.DBO", StepManager.create(context, step));
            // The audit entry uses the description and project id from the request's step, not
            // from the value that create returned.
            context.logAudit("StepCreated", new String[] {
                step.getDescription(),
                String.valueOf(step.getProjectId())
            });
        }
        catch (DBException dbe) {
            // Database failures reach the client as an APIException under this message key, with
            // the DBException kept as its cause.
            throw new APIException("ProjectNoNewStep", dbe);
        }
        finally {
            if (lock != null) lock.release();
        }
    }

    private void deleteStep(APIServerConnection conn, APIRequest req) throws ServiceException {
        ServerContext context = conn.getServerContext();
        // The uid is checked before the permission, so a request without a uid fails on the
        // missing field even when the caller lacks DeleteProjectStep.
        String stepUid = getStepUid(req);
        context.getAuthContext().checkPerm(Permission.DeleteProjectStep);
        Lock lock = Lock.PROJECT_DATA_LOCK.lock();
        try {
            // The step is loaded before it is deleted so that its ordinal, project id and
            // description are still available for the sequence call and the audit entry.
            StepDBO dbo = StepManager.findById(context, stepUid, false);
            if (dbo == null) {
                throw APIException.invalid("Step", "ID");
            }
            StepManager.delete(context, stepUid);
            // This runs after the delete and is passed the removed step's ordinal and project.
            StepManager.decrementSequence(context, dbo.getStepOrdinal(), dbo.getProjectId());
            context.logAudit("StepDeleted", new String[] {
                dbo.getDescription(),
                String.valueOf(dbo.getProjectId())
            });
        }
        catch (DBException dbe) {
            throw new APIException("ProjectNoDelStep", dbe);
        }
        finally {
            if (lock != null) lock.release();
        }
    }

    private void updateStep(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
        ServerContext context = conn.getServerContext();
        AuthContext auth = context.getAuthContext();
        auth.checkPerm(Permission.UpdateProjectStep);
        Lock lock = Lock.PROJECT_DATA_LOCK.lock();
        try {
            StepDBO step = getStepDBO(req);
            // The updated step returned by StepManager.update is what the client receives, not the
            // one parsed from the request.
            conn.writeEntry("step.DBO", StepManager.update(context, step));
        }
        catch (DBException dbe) {
            throw new APIException("ProjectNoUpdateStep", dbe);
        }
        finally {
            if (lock != null) lock.release();
        }
    }

    private void activateStep(APIServerConnection conn, APIRequest req) throws ServiceException {
        // The 'D' flag turns this request into a deactivation.
        if (req.isSet('D')) {
            deactivateStep(conn, req);
            return;
        }
        // Activation and deactivation take no lock and write no audit entry.
        ServerContext context = conn.getServerContext();
        context.getAuthContext().checkPerm(Permission.UpdateProjectStep);
        String stepUid = getStepUid(req);
        StepManager.activate(context, stepUid);
    }

    private void deactivateStep(APIServerConnection conn, APIRequest req) throws ServiceException {
        ServerContext context = conn.getServerContext();
        context.getAuthContext().checkPerm(Permission.UpdateProjectStep);
        String stepUid = getStepUid(req);
        StepManager.deactivate(context, stepUid);
    }

    private void moveStep(APIServerConnection conn, APIRequest req) throws ServiceException {
        ServerContext context = conn.getServerContext();
        context.getAuthContext().checkPerm(Permission.MoveProjectStep);
        String stepUid = getStepUid(req);
        // Existence is checked before the lock is taken, so an unknown uid fails without blocking
        // other project-data work.
        if (!StepManager.exists(context, stepUid, true)) {
            throw APIException.invalid("Step", "ID");
        }
        int projectId = getProjectId(req);
        // The request indices are zero-based and are shifted by one here; for example, indices 1
        // and 3 become 2 and 4.
        int fromIndex = getFromIndex(req) + 1;
        int toIndex = getToIndex(req) + 1;
        // A move onto its own position returns before locking or auditing, so nothing is written
        // to the audit log.
        if (fromIndex == toIndex) return;
        // Don't ever let them try to do 2 of these at the same time.
        Lock lock = Lock.PROJECT_DATA_LOCK.lock();
        try {
            // The moved step is first parked at Integer.MIN_VALUE, which lies outside the range
            // that the shift below is given, so the shift does not renumber it.
            StepManager.setSequence(context, stepUid, Integer.MIN_VALUE);
            if (fromIndex < toIndex) {
                // Moving down, for example from 2 to 4, passes bounds 2 and 5 to
                // decrementSequence; the upper bound is widened by one past the target.
                StepManager.decrementSequence(context, fromIndex, toIndex+1, projectId);
            }
            else {
                // Moving up, for example from 4 to 2, passes bounds 1 and 4 to incrementSequence;
                // the lower bound is widened by one below the target.
                StepManager.incrementSequence(context, toIndex-1, fromIndex, projectId);
            }
            // Only after the others have shifted does the parked step take its target position.
            StepManager.setSequence(context, stepUid, toIndex);
            context.logAudit("StepMoved", new String[] {
                String.valueOf(fromIndex),
                String.valueOf(toIndex),
                String.valueOf(projectId)
            });
        }
        finally {
            if (lock != null) lock.release();
        }
    }

    private void copyStep(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
        ServerContext context = conn.getServerContext();
        context.getAuthContext().checkPerm(Permission.AddProjectStep);
        String stepUid = getStepUid(req);
        if (!StepManager.exists(context, stepUid, true)) {
            throw APIException.invalid("Step", "ID");
        }
        int projectId = getProjectId(req);
        // Unlike moveStep, these indices are not shifted by one; fromIndex is used only in the
        // audit entry.
        int fromIndex = getFromIndex(req);
        int toIndex = getToIndex(req);
        // Don't ever let them try to do 2 of these at the same time.
        Lock lock = Lock.PROJECT_DATA_LOCK.lock();
        try {
            StepDBO original = StepManager.findById(context, stepUid, true);
            StepDBO clone = original.clone();
            // The uid is cleared so that create treats the clone as a new step; the value written
            // out below is whatever the clone holds after create.
            clone.setUid(null);
            // The clone goes just after the target index; for example, toIndex 2 gives ordinal 3.
            clone.setStepOrdinal(toIndex + 1);
            // The new description is derived from the original's project and description, not from
            // the projectId in the request.
            clone.setDescription(StepManager.generateDescription(context,
                original.getProjectId(), original.getDescription()));
            // The sequence is shifted before the clone is created at ordinal toIndex + 1.
            StepManager.incrementSequence(context, toIndex, projectId);
            StepManager.create(context, clone, false);
            conn.writeEntry("step.uid", clone.getUid());
            context.logAudit("StepCopied", new String[] {
                String.valueOf(fromIndex),
                String.valueOf(toIndex),
                String.valueOf(projectId)
            });
        }
        finally {
            if (lock != null) lock.release();
        }
    }

    private StepDBO getStepDBO(APIRequest req) throws APIException {
        // The record arrives as a flat object array, and StepDBO.fromArray turns it into a step.
        Object[] data = req.getArray("step.DBO");
        if (data == null) {
            throw APIException.missing("step.DBO");
        }
        return new StepDBO().fromArray(data);
    }

    private String getStepUid(APIRequest req) throws APIException {
        String stepUid = req.getString("step.uid", null);
        if (TextUtils.isEmpty(stepUid)) {
            // This tells an absent key (missing) apart from a key that is present but empty
            // (invalid ID).
            if (!req.containsKey("step.uid")) {
                throw APIException.missing("step.uid");
            }
            else {
                throw APIException.invalid("Step", "ID");
            }
        }
        return stepUid;
    }

    private int getProjectId(APIRequest req) throws APIException {
        int projectId = req.getInt("step.projectId", -1);
        // Only a negative value counts as missing, so an explicit 0 is accepted.
        if (projectId < 0) {
            throw APIException.missing("step.projectId");
        }
        return projectId;
    }

    private int getFromIndex(APIRequest req) throws APIException {
        int fromIndex = req.getInt("step.from.index", -1);
        // Index 0 is valid; only the -1 default, or any other negative value, is reported as
        // missing.
        if (fromIndex < 0) {
            throw APIException.missing("step.from.index");
        }
        return fromIndex;
    }

    private int getToIndex(APIRequest req) throws APIException {
        int toIndex = req.getInt("step.to.index", -1);
        if (toIndex < 0) {
            throw APIException.missing("step.to.index");
        }
        return toIndex;
    }

}
