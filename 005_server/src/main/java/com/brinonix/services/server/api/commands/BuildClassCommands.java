/*
 * Serves the build-class API commands: list all, find by name, create, delete and update, with
 * storage handled by BuildClassManager. Requests supply either a whole class as an array under
 * class.DBO or just its name under class.name. The three changing commands, 1553 to 1555, each
 * declare BUILD_CLASS_DATA_LOCK through getRequiredLocks, while the read commands declare none.
 * Each changing command checks a permission, and when it catches an APIException it logs or audits
 * the failure and rethrows the same exception.
 */
package com.brinonix.services.server.api.commands;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.api.APIRequest;
import com.brinonix.services.common.api.Permission;
import com.brinonix.services.common.dbo.BuildClassDBO;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.api.APIServerConnection;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.lock.Lock;
import com.brinonix.services.server.manager.BuildClassManager;
import com.brinonix.services.server.util.RequiredLockList;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BuildClassCommands extends AbstractCommandProvider {

    public static final BuildClassCommands instance = new BuildClassCommands();

    private BuildClassCommands() {
    }

    private final static int[] COMMAND_LIST = {
            1537,
            1538,
            1553,
            1554,
            1555,
    };

    @Override
    public int[] getCommandList() {
        return COMMAND_LIST;
    }
    
    /**
     * Maps a command code to the locks it needs. The map is filled once when the class loads.
     * Codes with no entry, such as 1537 and 1538, make getRequiredLocks return null.
     */
    private static Map<Integer,RequiredLockList> locks = new HashMap<>();
    static {
        locks.put(1553,
                new RequiredLockList(new Lock[] { Lock.BUILD_CLASS_DATA_LOCK }));
        locks.put(1554,
                new RequiredLockList(new Lock[] { Lock.BUILD_CLASS_DATA_LOCK }));
        locks.put(1555,
                new RequiredLockList(new Lock[] { Lock.BUILD_CLASS_DATA_LOCK }));
    }
    
    @Override
    public RequiredLockList getRequiredLocks(int command) {
        return locks.get(command);
    }

    @Override
    public void invoke(APIServerConnection conn, APIRequest req)
            throws IOException, ServiceException {
        int cmd = req.getCommand();
        switch (cmd) {
        case 1537:
            findClassAll(conn, req);
            break;
        case 1538:
            findClassByName(conn, req);
            break;
        case 1553:
            createClass(conn, req);
            break;
        case 1554:
            deleteClass(conn, req);
            break;
        case 1555:
            updateClass(conn, req);
            break;
        default:
            throw unknownCommand(cmd);
        }
    }

    private void findClassAll(APIServerConnection conn, APIRequest req) throws IOException,
            ServiceException {
        ServerContext ctx = conn.getServerContext();
        List<BuildClassDBO> list = BuildClassManager.findAll(ctx); 
        // The whole list is written as a single entry under class.LIST.
        conn.writeEntry("class.LIST", list);
    }

    private void findClassByName(APIServerConnection conn, APIRequest req) throws IOException,
            ServiceException {
        ServerContext ctx = conn.getServerContext();
        String classId = getReqBuildClassName(req);
        BuildClassDBO dbClass = BuildClassManager.findByName(ctx, classId); 
        conn.writeEntry("class.DBO", dbClass);
    }

    private void createClass(APIServerConnection conn, APIRequest req) throws IOException,
            ServiceException {
        ServerContext ctx = conn.getServerContext();
        // The permission is checked before the request is parsed, so a caller without AddClass
        // fails before any class data is read.
        ctx.getAuthContext().checkPerm(Permission.AddClass);
        BuildClassDBO buildClass = getReqBuildClass(req);
        try {
            conn.writeEntry("class.DBO", BuildClassManager.create(ctx, buildClass));
            // The audit is written only after create has returned and its result has been written.
            // If create throws an APIException, only ClassNoCreateNew is audited.
            ctx.logAudit("ClassCreated", new String[] {
                buildClass.getName()
            });
        } catch (APIException apie) {
            ctx.logAudit("ClassNoCreateNew");
            throw apie;
        }
    }

    private void deleteClass(APIServerConnection conn, APIRequest req)
            throws ServiceException {
        ServerContext ctx = conn.getServerContext();
        ctx.getAuthContext().checkPerm(Permission.DeleteClass);
        String classId = getReqBuildClassName(req);
        try {
            // On success the class name is audited. On an APIException from the delete, an error
            // naming the class is logged before the exception is rethrown.
            BuildClassManager.delete(ctx, classId);
            ctx.logAudit("ClassDeleted", new String[] {
                classId
            });
        } catch (APIException apie) {
            ctx.logError("ClassNoDelNamed", new String[] {
                classId
            });
            throw apie;
        }
    }

    private void updateClass(APIServerConnection conn, APIRequest req)
            throws IOException, ServiceException {
        ServerContext ctx = conn.getServerContext();
        try {
            // Unlike create and delete, the permission check sits inside the try. Any APIException
            // it raises is therefore also logged as ClassNoUpdate.
            ctx.getAuthContext().checkPerm(Permission.UpdateClass);
            BuildClassDBO buildClass = getReqBuildClass(req);
            conn.writeEntry("class.DBO", BuildClassManager.update(ctx, buildClass));
        } catch (APIException apie) {
            ctx.logError("ClassNoUpdate");
            throw apie;
        }
    }

    private BuildClassDBO getReqBuildClass(APIRequest req) throws APIException {
        Object[] data = req.getArray("class.DBO");
        if (data == null) {
            throw APIException.missing("class.DBO");
        }
        // The array is turned into a new BuildClassDBO by fromArray. An absent array is reported
        // as missing class.DBO.
        return new BuildClassDBO().fromArray(data);
    }

    private String getReqBuildClassName(APIRequest req) throws APIException {
        // A missing class.name falls back to null and goes through the same emptiness check. A
        // rejected name is reported as an invalid Class Name, not as a missing key.
        String classId = req.getString("class.name", null);
        if (TextUtils.isEmpty(classId)) {
            throw APIException.invalid("Class", "Name");
        }
        return classId;
    }

}
