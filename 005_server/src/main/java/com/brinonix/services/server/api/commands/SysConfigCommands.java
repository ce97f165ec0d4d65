/*
 * Serves the system configuration commands: look up one entry by name, list all entries, and
 * update an entry after an UpdateSysconfig permission check. Locking is not done in the handlers.
 * Instead it is declared per command through getRequiredLocks, backed by a static map from command
 * code to required locks. The read commands have no entry in that map.
 */
package com.brinonix.services.server.api.commands;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.api.APIRequest;
import com.brinonix.services.common.api.Permission;
import com.brinonix.services.common.dbo.SysConfigDBO;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.api.APIServerConnection;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.lock.Lock;
import com.brinonix.services.server.manager.SysConfigManager;
import com.brinonix.services.server.util.RequiredLockList;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SysConfigCommands extends AbstractCommandProvider {

    public static final SysConfigCommands instance = new SysConfigCommands();
    private SysConfigCommands() { }

    /**
     * These three codes must match the cases in invoke; any other code reaches unknownCommand.
     */
    private static final int COMMAND_LIST[] = new int[] {
        3073,
        3074,
        3089
    };

    @Override
    public int[] getCommandList() {
        return COMMAND_LIST;
    }

    /**
     * The map is filled once in the static initializer and is only read after that; it holds
     * entries for 3089 and 3090.
     */
    private static Map<Integer, RequiredLockList> locks = new HashMap<Integer, RequiredLockList>();
    static {
        locks.put(3090, new RequiredLockList(new Lock[]{Lock.SYSCONFIG_DATA_LOCK}));
        locks.put(3089, new RequiredLockList(new Lock[]{Lock.SYSCONFIG_DATA_LOCK}));
    }

    @Override
    public RequiredLockList getRequiredLocks(int command) {
        // A command with no entry, such as the two read commands, yields null here.
        return locks.get(command);     
    }

    @Override
    public void invoke(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
        final int command = req.getCommand();
        switch (command) {
        case 3073:
            findSysConfigById(conn, req);
            break;
        case 3074:
            findAllSysConfig(conn, req);
            break;
        case 3089:
            updateSysConfig(conn, req);
            break;
        default:
            throw unknownCommand(command);
        }
    }

    private void findSysConfigById(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
        String name = req.getString("sysconfig.name", null);
        // A null or empty name is rejected as invalid before SysConfigManager is queried.
        if (TextUtils.isEmpty(name)) {
            throw APIException.invalid("SysConfig", "Name");
        }
        ServerContext context = conn.getServerContext();
        SysConfigDBO dbSysConfig = SysConfigManager.findById(context, name);
        conn.writeEntry("sysconfig.DBO", dbSysConfig);
    }

    private void findAllSysConfig(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
        ServerContext context = conn.getServerContext();
        List<SysConfigDBO> dbSysConfigs = SysConfigManager.findAll(context);
        conn.writeEntry("sysconfig.LIST", dbSysConfigs);
    }

    private void updateSysConfig(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
        ServerContext context = conn.getServerContext();
        // The permission is checked before the request body is parsed, so an unauthorised caller
        // is rejected even if sysconfig.DBO is missing.
        context.getAuthContext().checkPerm(Permission.UpdateSysconfig);
        SysConfigDBO sysconfig = getReqSysConfig(req);
        // The client receives the value returned by SysConfigManager.update, not the parsed input;
        // this handler itself takes no lock.
        conn.writeEntry("sysconfig.DBO", SysConfigManager.update(context, sysconfig));
    }

    private SysConfigDBO getReqSysConfig(APIRequest req) throws APIException {
        // A null array means the sysconfig.DBO entry was not supplied, and that is reported as
        // missing.
        Object[] data = req.getArray("sysconfig.DBO");
        if (data == null) {
            throw APIException.missing("sysconfig.DBO");
        }
        return new SysConfigDBO().fromArray(data);
    }

}
