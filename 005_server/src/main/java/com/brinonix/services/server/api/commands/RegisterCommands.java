/*
 * Dispatches numbered register requests to DataManager lookups, creations, updates and deletions,
 * and writes results back on the connection as "register.LIST" or "register.DBO". invoke switches
 * on the request's command number. Each handler reads its parameters through the private getters
 * at the bottom, which throw APIException.missing when a field is absent. The five modifying
 * commands are mapped to a RequiredLockList holding DATA_LOCK, which getRequiredLocks hands to the
 * caller. A register belongs to either a project or a build; the write handlers pick the branch
 * from the IDs in the request and log an audit entry naming the owner.
 */
package com.brinonix.services.server.api.commands;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.api.APIRequest;
import com.brinonix.services.common.api.Permission;
import com.brinonix.services.common.dbo.DataDBO;
import com.brinonix.services.server.api.APIServerConnection;
import com.brinonix.services.server.api.AuthContext;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.lock.Lock;
import com.brinonix.services.server.manager.DataManager;
import com.brinonix.services.server.util.RequiredLockList;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("nls")
public class RegisterCommands extends AbstractCommandProvider {
  /**
   * Single shared instance; the private constructor keeps any other instance from being made.
   */
  public static final RegisterCommands instance = new RegisterCommands();
  private RegisterCommands() { }

  /**
   * Command numbers returned by getCommandList; each one has a case in invoke, and 6417 to 6421
   * also have an entry in the locks map.
   */
  private static final int[] COMMAND_LIST = new int[] {
    6401,
    6402,
    6403,
    6404,
    6417,
    6418,
    6419,
    6420,
    6421,
  };

  public int[] getCommandList() { return COMMAND_LIST; }

  // Locks held by the caller while the create, update and delete commands run
  private static Map<Integer, RequiredLockList> locks = new HashMap<Integer, RequiredLockList>();
  static {
    locks.put(6417,     new RequiredLockList(new Lock[] { Lock.DATA_LOCK }));
    locks.put(6418,     new RequiredLockList(new Lock[] { Lock.DATA_LOCK }));
    locks.put(6419,     new RequiredLockList(new Lock[] { Lock.DATA_LOCK }));
    locks.put(6420,     new RequiredLockList(new Lock[] { Lock.DATA_LOCK }));
    locks.put(6421,     new RequiredLockList(new Lock[] { Lock.DATA_LOCK }));
  }
  /**
   * Returns null for the lookup commands 6401 to 6404, because only the modifying commands are put
   * in the map, which the static block fills once.
   */
  public RequiredLockList getRequiredLocks(int command) { return locks.get(command); }

  public void invoke(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
    int cmd = req.getCommand();
    switch  (cmd) {
      case 6401: findByBuild(conn, req); break;
      case 6402: findByProject(conn, req); break;
      case 6403: findBuildRegister(conn, req); break;
      case 6404: findProjectRegister(conn, req); break;
      case 6417: createRegister(conn, req); break;
      case 6418: updateRegister(conn, req); break;
      case 6419: deleteRegister(conn, req); break;
      case 6420: deleteAllRegistersByBuild(conn, req); break;
      case 6421: deleteAllRegistersByProject(conn, req); break;

      // Any number without a case here ends up as the exception built by unknownCommand.
      default: throw unknownCommand(cmd);
    }
  }

  private void findByBuild(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
    conn.writeEntry("register.LIST", DataManager.findByBuild(conn.getServerContext(), getBuildId(req)));
  }

  private void findByProject(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
    conn.writeEntry("register.LIST", DataManager.findByProject(conn.getServerContext(), getProjectId(req)));
  }

  private void findBuildRegister(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
    conn.writeEntry("register.DBO", DataManager.findBuildRegister(conn.getServerContext(), getBuildId(req), getRegisterName(req)));
  }

  private void findProjectRegister(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
    conn.writeEntry("register.DBO", DataManager.findProjectRegister(conn.getServerContext(), getProjectId(req), getRegisterName(req)));
  }

  private void createRegister(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
    ServerContext ctx = conn.getServerContext();
    AuthContext auth = ctx.getAuthContext();
    DataDBO dbo = getDataDBO(req);
    // A project ID above zero selects the project branch, where the permission is checked before
    // create, so a refused request stores nothing and logs no audit entry; any other value takes
    // the build branch and the audit entry names the build ID.
    if (dbo.getProjectId() > 0) {
      auth.checkPerm(Permission.AddProjectReg);
      conn.writeEntry("register.DBO", DataManager.create(ctx, dbo));
      ctx.logAudit("RegisterCreated", new String[] { dbo.getRegister(), "Project:"+dbo.getProjectId() });
    }
    else {
      conn.writeEntry("register.DBO", DataManager.create(ctx, dbo));
      ctx.logAudit("RegisterCreated", new String[] { dbo.getRegister(), "Build:"+dbo.getBuildId() });
    }
  }

  private void updateRegister(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
    ServerContext ctx = conn.getServerContext();
    AuthContext auth = ctx.getAuthContext();
    DataDBO dbo = getDataDBO(req);
    // Update chooses by build ID, not project ID: buildId 0 with projectId 5 updates a project
    // register after the EditProjectReg check, while buildId 12 goes to updateBuildRegister
    // whatever the project ID is.
    if (dbo.getBuildId() == 0) {
      auth.checkPerm(Permission.EditProjectReg);
      conn.writeEntry("register.DBO", DataManager.updateProjectRegister(ctx, dbo));
      ctx.logAudit("RegUpdated", new String[] { dbo.getRegister(), "Project:"+dbo.getProjectId() });
    }
    else {
      conn.writeEntry("register.DBO", DataManager.updateBuildRegister(ctx, dbo));
      ctx.logAudit("RegUpdated", new String[] { dbo.getRegister(), "Build:"+dbo.getBuildId() });
    }
  }

  private void deleteRegister(APIServerConnection conn, APIRequest req) throws ServiceException {
    ServerContext ctx = conn.getServerContext();
    String registerName = getRegisterName(req);
    // The project ID is read with a -1 default instead of through getProjectId, so its absence is
    // not an error here; a missing, zero or negative value falls to the build branch, where
    // getBuildId does require register.buildId.
    int id = req.getInt("register.projectId", -1);
    if (id > 0) {
      ctx.getAuthContext().checkPerm(Permission.DelProjectReg);
      DataManager.deleteProjectRegister(ctx, id, registerName);
      ctx.logAudit("RegDeleted", new String[] { registerName, "Project:"+id });
    }
    else {
      id = getBuildId(req);
      DataManager.deleteBuildRegister(ctx, id, registerName);
      ctx.logAudit("RegDeleted", new String[] { registerName, "Build:"+id });
    }
  }

  private void deleteAllRegistersByBuild(APIServerConnection conn, APIRequest req) throws ServiceException {
    int buildId = getBuildId(req);
    DataManager.deleteByBuild(conn.getServerContext(), buildId);
  }

  private void deleteAllRegistersByProject(APIServerConnection conn, APIRequest req) throws ServiceException {
    ServerContext ctx = conn.getServerContext();
    // The permission is checked before the project ID is read, so a caller without DelProjectReg
    // is refused even when the ID is missing.
    ctx.getAuthContext().checkPerm(Permission.DelProjectReg);
    int projectId = getProjectId(req);
    DataManager.deleteByProject(ctx, projectId);
  }

  /**
   * A missing "register.DBO" array is reported as missing; otherwise the array is turned into a
   * fresh DataDBO.
   */
  private DataDBO getDataDBO(APIRequest req) throws APIException {
    Object[] data = req.getArray("register.DBO");
    if (data == null) throw APIException.missing("register.DBO");
    return new DataDBO().fromArray(data);
  }

  /**
   * -1 stands for an absent field; any value from 0 upward, including 0, is accepted as a build
   * ID.
   */
  private int getBuildId(APIRequest req) throws APIException {
    int buildId = req.getInt("register.buildId", -1);
    if (buildId < 0) throw APIException.missing("register.buildId");
    return buildId;
  }

  private int getProjectId(APIRequest req) throws APIException {
    int projectId = req.getInt("register.projectId", -1);
    if (projectId < 0) throw APIException.missing("register.projectId");
    return projectId;
  }

  /**
   * A null default marks an absent name; an empty string is not rejected here.
   */
  private String getRegisterName(APIRequest req) throws APIException {
    String registerName = req.getString("register.name", null);
    if (registerName == null) throw APIException.missing("register.name");
    return registerName;
  }
}
