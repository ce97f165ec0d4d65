/*
 * Serves the cron schedule API commands: invoke sends each numeric code to a handler that parses
 * parameters from the request, checks the caller's permission and calls CronManager, then writes
 * any result as a named entry on the connection. Create, update and delete acquire the cron data
 * lock themselves around the manager call and release it in a finally block. Activate and reset
 * call the manager without acquiring it. The ID and name parsers separate an absent key from a
 * present but unusable value, so each case returns its own error.
 */
package com.brinonix.services.server.api.commands;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.api.APIRequest;
import com.brinonix.services.common.api.Permission;
import com.brinonix.services.common.dbo.CronDBO;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.api.APIServerConnection;
import com.brinonix.services.server.api.AuthContext;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.lock.Lock;
import com.brinonix.services.server.manager.CronManager;

import java.io.IOException;

public class CronCommands extends AbstractCommandProvider {
    /**
     * The constructor is private, so this field holds the only instance used for dispatch.
     */
    public static final CronCommands instance = new CronCommands();

    private CronCommands() {
    }

    private static final int[] COMMAND_LIST =
            new int[] {4097, 4098, 4099,
                    4113, 4114, 4115, 4116,
                    4117};

    @Override
    public int[] getCommandList() {
        return COMMAND_LIST;
    }

    public void invoke(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
        int cmd = req.getCommand();
        switch (cmd) {
        case 4097:
            findAll(conn, req);
            break;
        case 4098:
            findById(conn, req);
            break;
        case 4099:
            findByName(conn, req);
            break;
        case 4113:
            create(conn, req);
            break;
        case 4114:
            delete(conn, req);
            break;
        case 4115:
            update(conn, req);
            break;
        case 4116:
            activate(conn, req);
            break;
        case 4117:
            reset(conn, req);
            break;
        default:
            throw unknownCommand(cmd);
        }
    }

    private void findAll(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
        ServerContext ctx = conn.getServerContext();
        conn.writeEntry("cron.LIST", CronManager.findAll(ctx));
    }

    private void findById(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
        ServerContext ctx = conn.getServerContext();
        int cronId = getReqCronId(req);
        conn.writeEntry("cron.DBO", CronManager.findById(ctx, cronId, true));
    }

    private void findByName(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
        ServerContext ctx = conn.getServerContext();
        String name = getReqCronName(req);
        conn.writeEntry("cron.DBO", CronManager.findByName(ctx, name, true));
    }

    private void create(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
        ServerContext ctx = conn.getServerContext();

        ctx.getAuthContext().checkPerm(Permission.AddSchedule);

        // Parse params for API call
        CronDBO cron = getReqDBO(req);
        cron.checkDead();

        Lock lock = Lock.CRON_DATA_LOCK.lock();
        try {
            // Create object
            cron.setOwnerId(ctx.getAuthContext().getUserId());
            conn.writeEntry("cron.DBO", CronManager.create(ctx, cron));
        } finally {
            // The release is guarded because the value returned by lock() is not assumed to be
            // non-null.
            if (lock != null) {
                lock.release();
            }
        }

        // The audit runs after the lock is released and only if both create and the response write
        // succeeded.
        ctx.logAudit("CronCreated", new String[] {cron.getDescription()});
    }

    private void update(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
        ServerContext ctx = conn.getServerContext();

        ctx.getAuthContext().checkPerm(Permission.EditSchedule);

        // Parse params for API call
        CronDBO cron = getReqDBO(req);
        cron.checkLive();

        Lock lock = Lock.CRON_DATA_LOCK.lock();
        try {
            conn.writeEntry("cron.DBO", CronManager.update(ctx, cron));
        } finally {
            if (lock != null) {
                lock.release();
            }
        }

        ctx.logAudit("CronUpdated", new String[] {cron.getDescription()});
    }

    private void delete(APIServerConnection conn, APIRequest req) throws ServiceException {
        ServerContext ctx = conn.getServerContext();

        int cronId = getReqCronId(req);

        Lock lock = Lock.CRON_DATA_LOCK.lock();
        try {
            // The permission check is inside the lock and the try, so a denial raised as an
            // APIException is audited as SchedNoRem like a failed delete.
            ctx.getAuthContext().checkPerm(Permission.DeleteSchedule);

            CronManager.delete(ctx, cronId);
            ctx.logAudit("CronDeleted", new String[] {String.valueOf(cronId)});
        } catch (APIException apie) {
            ctx.logAudit("SchedNoRem", new String[] {String.valueOf(cronId)});
            throw apie;
        } finally {
            if (lock != null) {
                lock.release();
            }
        }
    }

    private void activate(APIServerConnection conn, APIRequest req) throws ServiceException {
        ServerContext ctx = conn.getServerContext();
        AuthContext auth = ctx.getAuthContext();
        // Holding EditSchedule is enough to activate; a caller without it must hold ActivateSched,
        // or checkPerm rejects the request.
        if (!auth.canDo(Permission.EditSchedule)) {
            auth.checkPerm(Permission.ActivateSched);
        }

        // Parse params for API call
        CronDBO.Active active = getReqActive(req);
        int cronId = getReqCronId(req);

        CronManager.activate(ctx, cronId, active);
    }

    private void reset(APIServerConnection conn, APIRequest req) throws ServiceException {
        ServerContext ctx = conn.getServerContext();

        ctx.getAuthContext().checkPerm(Permission.EditSchedule);

        // Parse params for API call
        int cronId = getReqCronId(req);

        CronManager.reset(ctx, cronId);
    }

    // Util

    private CronDBO getReqDBO(APIRequest req) throws APIException {
        Object[] data = req.getArray("cron.DBO");
        if (data == null) {
            throw APIException.missing("cron.DBO");
        }
        return new CronDBO().fromArray(data);
    }

    private int getReqCronId(APIRequest req) throws APIException {
        // A default of 0 makes both an absent key and any non-positive value fail the check.
        // containsKey then tells them apart, so cron.cid = -3 is reported invalid while a missing
        // key is reported missing.
        int cronId = req.getInt("cron.cid", 0);
        if (cronId <= 0) {
            if (!req.containsKey("cron.cid")) {
                throw APIException.missing("cron.cid");
            } else {
                throw APIException.invalid("Cron", "ID");
            }
        }
        return cronId;
    }

    private String getReqCronName(APIRequest req) throws APIException {
        String name = req.getString("cron.description", null);
        // An empty name and an absent key both fail the check; containsKey decides whether the
        // error is invalid or missing.
        if (TextUtils.isEmpty(name)) {
            if (!req.containsKey("cron.description")) {
                throw APIException.missing("cron.description");
            } else {
                throw APIException.invalid("Cron", "Name");
            }
        }
        return name;
    }

    private CronDBO.Active getReqActive(APIRequest req) throws APIException {
        // Only null is rejected here; converting the text to a CronDBO.Active value is left to
        // fromObject.
        String active = req.getString("cron.active");
        if (active == null) {
            throw APIException.missing("cron.active");
        }
        return CronDBO.Active.fromObject(active);
    }
}
