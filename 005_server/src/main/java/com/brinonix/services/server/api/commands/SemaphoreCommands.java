/*
 * Serves named semaphore requests: lookup by name, listing, creating, deleting, acquiring (command
 * 3346) and releasing (command 3347), all through SemaphoreManager. The four modifying commands,
 * acquire and release included, are mapped to a RequiredLockList holding SEMAPHORE_DATA_LOCK,
 * which getRequiredLocks hands to the caller; lookups get null. Handlers that take only a name
 * reject a null or empty name with APIException.invalid, and handlers that take a whole semaphore
 * read "semaphore.DBO" and throw missing when it is absent.
 */
package com.brinonix.services.server.api.commands;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.api.APIRequest;
import com.brinonix.services.common.dbo.SemaphoreDBO;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.api.APIServerConnection;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.lock.Lock;
import com.brinonix.services.server.manager.SemaphoreManager;
import com.brinonix.services.server.util.RequiredLockList;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("nls")
public class SemaphoreCommands extends AbstractCommandProvider {
  public static final SemaphoreCommands instance = new SemaphoreCommands();
  private SemaphoreCommands() { }

  private static final int[] COMMAND_LIST = new int[] {
    3330,
    3329,
    3344,
    3345,
    3346,
    3347,
  };

  public int[] getCommandList() { return COMMAND_LIST; }

  // Locks held by the caller while the modifying commands run
  private static Map<Integer, RequiredLockList> locks = new HashMap<Integer, RequiredLockList>();
  static {
    // Acquire and release are listed here too, so they run under the same lock as create and
    // delete.
    locks.put(3344,     new RequiredLockList(new Lock[] { Lock.SEMAPHORE_DATA_LOCK }));
    locks.put(3345,     new RequiredLockList(new Lock[] { Lock.SEMAPHORE_DATA_LOCK }));
    locks.put(3346,     new RequiredLockList(new Lock[] { Lock.SEMAPHORE_DATA_LOCK }));
    locks.put(3347,     new RequiredLockList(new Lock[] { Lock.SEMAPHORE_DATA_LOCK }));
  }
  /**
   * Returns null for the lookup commands 3329 and 3330, which are not in the map.
   */
  public RequiredLockList getRequiredLocks(int command) { return locks.get(command); }

  public void invoke(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
    int cmd = req.getCommand();
    switch  (cmd) {
      case 3330: findSemaphoreById(conn, req); break;
      case 3329: findAll(conn, req); break;
      case 3344: createSemaphore(conn, req); break;
      case 3345: deleteSemaphore(conn, req); break;
      case 3346: getSemaphore(conn, req); break;
      case 3347: putSemaphore(conn, req); break;

      // Any number without a case here becomes the exception built by unknownCommand.
      default: throw unknownCommand(cmd);
    }
  }

  private void findSemaphoreById(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
    ServerContext ctx = conn.getServerContext();
    String semaphoreName = getReqSemaphoreName(req);
    // The name is checked here because getReqSemaphoreName does not validate it.
    if (TextUtils.isEmpty(semaphoreName)) throw APIException.invalid("Semaphore", "Name");
    SemaphoreDBO dbSemaphore = SemaphoreManager.findById(ctx, semaphoreName);
    conn.writeEntry("semaphore.DBO", dbSemaphore);
  }

  private void findAll(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
    ServerContext ctx = conn.getServerContext();
    conn.writeEntry("semaphore.LIST", SemaphoreManager.findAll(ctx));
  }

  private void createSemaphore(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
    ServerContext ctx = conn.getServerContext();
    SemaphoreDBO semaphore = getReqSemaphore(req);
    // The semaphore returned by create is written back, not the one read from the request.
    conn.writeEntry("semaphore.DBO", SemaphoreManager.create(ctx, semaphore));
  }

  private void deleteSemaphore(APIServerConnection conn, APIRequest req) throws ServiceException {
    ServerContext ctx = conn.getServerContext();
    String semaphoreName = getReqSemaphoreName(req);
    if (TextUtils.isEmpty(semaphoreName)) throw APIException.invalid("Semaphore", "Name");
    SemaphoreManager.delete(ctx, semaphoreName);
  }

  /**
   * The handler named get acquires: it passes the whole requested semaphore to
   * SemaphoreManager.acquire and writes that call's result as "semaphore.active".
   */
  private void getSemaphore(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
    ServerContext ctx = conn.getServerContext();
    SemaphoreDBO semaphore = getReqSemaphore(req);
    conn.writeEntry("semaphore.active", SemaphoreManager.acquire(ctx, semaphore));
  }

  /**
   * Release needs only the name, which must be non-empty.
   */
  private void putSemaphore(APIServerConnection conn, APIRequest req) throws ServiceException {
    ServerContext ctx = conn.getServerContext();
    String semaphoreName = getReqSemaphoreName(req);
    if (TextUtils.isEmpty(semaphoreName)) throw APIException.invalid("Semaphore", "Name");
    SemaphoreManager.release(ctx, semaphoreName);
  }

  private SemaphoreDBO getReqSemaphore(APIRequest req) throws APIException {
    Object[] data = req.getArray("semaphore.DBO");
    if (data == null) throw APIException.missing("semaphore.DBO");
    return new SemaphoreDBO().fromArray(data);
  }

  private String getReqSemaphoreName(APIRequest request) {
    // The single-argument getString is used, so what comes back for an absent field is up to
    // APIRequest; callers cover both null and empty with TextUtils.isEmpty.
    return request.getString("semaphore.name");
  }

}
