/*
 * Serves the engine API commands: invoke sends each numeric code to a handler that reads the
 * engine ID or DBO from the request, checks authority and calls EngineManager. For pause and
 * resume it sets the engine_pause system parameter through the context's DB connection instead.
 * getRequiredLocks declares the engine data lock for create, delete and update, the sysconfig data
 * lock for the pause command, and nothing for the two reads. Create, delete and update require a
 * system caller through checkSystem, while pause and resume require the UpdateSysconfig
 * permission.
 */
package com.brinonix.services.server.api.commands;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.api.APIRequest;
import com.brinonix.services.common.api.Permission;
import com.brinonix.services.common.dbo.EngineDBO;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.api.APIServerConnection;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.lock.Lock;
import com.brinonix.services.server.manager.EngineManager;
import com.brinonix.services.server.util.RequiredLockList;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class EngineCommands extends AbstractCommandProvider {
    /**
     * The constructor is private, so this field holds the only instance used for dispatch.
     */
    public static final EngineCommands instance = new EngineCommands();

    private EngineCommands() {
    }

    private static final int[] COMMAND_LIST =
            new int[] {5889, 5890,
                    5905, 5906, 5907, 5908};

    @Override
    public int[] getCommandList() {
        return COMMAND_LIST;
    }

    /**
     * Code 5908 maps to the sysconfig lock rather than the engine lock because its handler writes
     * a system parameter, not engine data. Since resume is reached through the same code, it runs
     * under that lock too.
     */
    private static Map<Integer, RequiredLockList> locks = new HashMap<Integer, RequiredLockList>();

    static {
        locks.put(5905, new RequiredLockList(new Lock[] { Lock.ENGINE_DATA_LOCK }));
        locks.put(5906, new RequiredLockList(new Lock[] { Lock.ENGINE_DATA_LOCK }));
        locks.put(5907, new RequiredLockList(new Lock[] { Lock.ENGINE_DATA_LOCK }));
        locks.put(5908, new RequiredLockList(new Lock[] { Lock.SYSCONFIG_DATA_LOCK }));
    }

    @Override
    public RequiredLockList getRequiredLocks(int command) {
        return locks.get(command);
    }

    @Override
    public void invoke(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
        int cmd = req.getCommand();
        switch (cmd) {
        case 5889:
            findEngineAll(conn, req);
            break;
        case 5890:
            findEngineById(conn, req);
            break;
        case 5905:
            createEngine(conn, req);
            break;
        case 5906:
            deleteEngine(conn, req);
            break;
        case 5907:
            updateEngine(conn, req);
            break;
        case 5908:
            pauseEngine(conn, req);
            break;
        default:
            throw unknownCommand(cmd);
        }
    }

    private void findEngineAll(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
        ServerContext ctx = conn.getServerContext();
        conn.writeEntry("engine.LIST", EngineManager.findAll(ctx));
    }

    /**
     * No permission check is made for this read, and the DBO entry is written even when findById
     * returns no engine.
     */
    private void findEngineById(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
        // Parse request params
        ServerContext ctx = conn.getServerContext();

        String engineId = getReqEngineId(req);

        EngineDBO dbEngine = EngineManager.findById(ctx, engineId);
        conn.writeEntry("engine.DBO", dbEngine);
    }

    private void createEngine(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
        // Parse request params
        ServerContext ctx = conn.getServerContext();

        // Only a system caller passes checkSystem; the ordinary permission set is not consulted
        // for engine changes.
        ctx.getAuthContext().checkSystem();

        EngineDBO engine = getReqDBO(req);
        try {
            // Perform modification
            conn.writeEntry("engine.DBO", EngineManager.create(ctx, engine));
        } catch (Throwable e) {
            throw e;
        }
    }

    private void deleteEngine(APIServerConnection conn, APIRequest req) throws ServiceException {
        // Parse request params
        ServerContext ctx = conn.getServerContext();

        ctx.getAuthContext().checkSystem();

        String engineId = getReqEngineId(req);

        try {
            // Perform modification
            EngineManager.delete(ctx, engineId);
        } catch (Throwable e) {
            throw e;
        }
    }

    private void updateEngine(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
        // Parse request params
        ServerContext ctx = conn.getServerContext();

        ctx.getAuthContext().checkSystem();

        EngineDBO engine = getReqDBO(req);
        try {
            // Perform modification
            conn.writeEntry("engine.DBO", EngineManager.update(ctx, engine));
        } catch (Throwable e) {
            throw e;

        }
    }

    private void pauseEngine(APIServerConnection conn, APIRequest req) throws ServiceException {
        // The 'R' flag turns a pause request into a resume
        if (req.isSet('R')) {
            // Resume has no command code of its own, so it can only be reached through 5908 with
            // the R flag set.
            resumeEngine(conn, req);
            return;
        }

        // Parse request params
        ServerContext ctx = conn.getServerContext();

        ctx.getAuthContext().checkPerm(Permission.UpdateSysconfig);

        // Perform modification
        ctx.getDBConnection().setSysParam(ctx, "engine_pause", "Y");
    }

    private void resumeEngine(APIServerConnection conn, APIRequest req) throws ServiceException {
        // Parse request params
        ServerContext ctx = conn.getServerContext();

        ctx.getAuthContext().checkPerm(Permission.UpdateSysconfig);

        ctx.getDBConnection().setSysParam(ctx, "engine_pause", "N");
    }

    private String getReqEngineId(APIRequest req) throws APIException {
        // An absent key and an empty string both report engine.engineid as missing, with no
        // separate invalid error.
        String engineId = req.getString("engine.engineid", null);

        if (TextUtils.isEmpty(engineId)) {
            throw APIException.missing("engine.engineid");
        }

        return engineId;
    }

    private EngineDBO getReqDBO(APIRequest req) throws APIException {
        // Only an absent array is rejected here; the contents of the array are left to
        // EngineDBO.fromArray.
        Object[] data = req.getArray("engine.DBO");
        if (data == null) {
            throw APIException.missing("engine.DBO");
        }
        return new EngineDBO().fromArray(data);
    }
}
