/*
 * Serves selector and selector-property requests: lookups, creating, updating and deleting
 * selectors, and adding, updating and deleting their properties through SelectorManager and
 * SelectorPropertyManager. Each modifying handler takes Lock.SELECTOR_DATA_LOCK itself and
 * releases it in a finally block. Inside the lock it checks a permission, then the selector's
 * level, which getLevelForSelector returns as a negative number when the selector is not found.
 * Selectors travel with their property list: readDBOAndProperties reads both from the request and
 * writeDBOAndProperties writes both to the connection. Create, delete and property delete log a
 * failure audit entry when an APIException escapes, then rethrow it.
 */
package com.brinonix.services.server.api.commands;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.api.APIRequest;
import com.brinonix.services.common.api.Permission;
import com.brinonix.services.common.dbo.SelectorDBO;
import com.brinonix.services.common.dbo.SelectorPropertyDBO;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.api.APIServerConnection;
import com.brinonix.services.server.api.AuthContext;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.lock.Lock;
import com.brinonix.services.server.manager.SelectorManager;
import com.brinonix.services.server.manager.SelectorPropertyManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@SuppressWarnings("nls")
public class SelectorCommands extends AbstractCommandProvider {
  public static final SelectorCommands instance = new SelectorCommands();
  private SelectorCommands() { }

  private static final int[] COMMAND_LIST = new int[] {
    5378,
    5377,
    5393,
    5395,
    5394,
    5396,
    5398,
    5397,
  };

  public int[] getCommandList() { return COMMAND_LIST; }

  public void invoke(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
    int cmd = req.getCommand();
    switch (cmd) {
      case 5378: findSelectorById(conn, req); break;
      case 5377: findAll(conn, req); break;
      case 5393: addSelector(conn, req); break;
      case 5394: deleteSelector(conn, req); break;
      case 5395: updateSelector(conn, req); break;
      case 5396: addSelectorEntry(conn, req); break;
      case 5397: deleteSelectorProperty(conn, req); break;
      case 5398: updateSelectorProperty(conn, req); break;

      default: throw unknownCommand(cmd);
    }
  }

  private void findSelectorById(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
    String selectorId = getSelectorId(req);
    // getSelectorId does no checking, so both an absent (null) and an empty ID are rejected here.
    if (TextUtils.isEmpty(selectorId)) throw APIException.invalid("Selector", "ID");
    ServerContext ctx = conn.getServerContext();
    SelectorDBO dbSelector = SelectorManager.findById(ctx, selectorId);
    // The property list is written only when the found selector is non-null and has at least one
    // property.
    writeDBOAndProperties(conn, dbSelector);
  }

  private void findAll(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
    ServerContext ctx = conn.getServerContext();
    conn.writeEntry("selector.LIST", SelectorManager.findAll(ctx));
  }

  private void addSelector(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
    ServerContext ctx = conn.getServerContext();
    // The request is parsed before the lock is taken, so a malformed request fails without ever
    // locking.
    SelectorDBO selector = readDBOAndProperties(req);
    Lock lock = Lock.SELECTOR_DATA_LOCK.lock();
    try {
      ctx.getAuthContext().checkPerm(Permission.AddSelector);
      // checkLevel on the new selector's own level keeps a caller from creating a selector at a
      // level it is not allowed to set.
      ctx.getAuthContext().checkLevel(selector.getLevel());
      writeDBOAndProperties(conn, SelectorManager.create(ctx, selector));
      ctx.logAudit("SelectorCreated", new String[] { selector.getSelectorId() });
    }
    catch (APIException apie) {
      ctx.logAudit("SelectorNoCreate", new String[] { selector.getSelectorId() });
      throw apie;
    }
    finally {
      // Runs on every path, so the lock is released whether the create succeeds or throws.
      if (lock != null) lock.release();
    }
  }

  private void updateSelector(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
    ServerContext ctx = conn.getServerContext();
    AuthContext auth = ctx.getAuthContext();
    SelectorDBO selector = getReqSelector(req);
    Lock lock = Lock.SELECTOR_DATA_LOCK.lock();
    try {
      ctx.getAuthContext().checkPerm(Permission.EditSelector);
      selector.checkLive();
      // The stored level is looked up under the live ID; a missing selector (negative level) and
      // one at a level the caller cannot access both raise the same badId error.
      int oldLevel = SelectorManager.getLevelForSelector(ctx, selector.getLiveSelectorId());
      if (oldLevel < 0 || !ctx.getAuthContext().canAccess(oldLevel)) throw selector.badId();
      int level = selector.getLevel();
      // Level rights are checked again only when the level changes: old 3 and new 3 skip the
      // check, old 3 and new 5 call checkLevel(5).
      if (oldLevel != level) {
        auth.checkLevel(level);
      }
      // Only the selector itself is written back, not its properties.
      writeDBO(conn, SelectorManager.update(ctx, selector));
      ctx.logAudit("SelectorUpdated", new String[] { selector.getSelectorId() });
    }
    finally {
      if (lock != null) lock.release();
    }
  }

  private void deleteSelector(APIServerConnection conn, APIRequest req) throws ServiceException {
    ServerContext ctx = conn.getServerContext();
    Lock lock = Lock.SELECTOR_DATA_LOCK.lock();
    String selectorId = getSelectorId(req);
    try {
      ctx.getAuthContext().checkPerm(Permission.DeleteSelector);
      // The empty-ID test sits inside the try, so an invalid ID is also logged as
      // SelectorNoDelete.
      if (TextUtils.isEmpty(selectorId)) throw APIException.invalid("Selector", "ID");
      int level = SelectorManager.getLevelForSelector(ctx, selectorId);
      if (level < 0) throw APIException.invalid("Selector", "ID");
      // Delete uses checkLevel, which throws on its own, rather than the canAccess test the other
      // handlers use.
      ctx.getAuthContext().checkLevel(level);
      SelectorManager.delete(ctx, selectorId);
      ctx.logAudit("SelectorDeleted", new String[] { selectorId });
    }
    catch (APIException apie) {
      ctx.logAudit("SelectorNoDelete", new String[] { selectorId });
      throw apie;
    }
    finally {
      if (lock != null) lock.release();
    }
  }

  private void addSelectorEntry(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
    ServerContext ctx = conn.getServerContext();
    SelectorPropertyDBO prop = getReqSelectorProperty(req);
    Lock lock = Lock.SELECTOR_DATA_LOCK.lock();
    try {
      ctx.getAuthContext().checkPerm(Permission.EditSelector);
      // A property can only be added when its parent selector exists and the caller can access
      // that selector's level.
      int level = SelectorManager.getLevelForSelector(ctx, prop.getSelectorId());
      if (level < 0 || !ctx.getAuthContext().canAccess(level)) throw APIException.invalid("Selector", "ID");
      // prop is replaced by the stored property that create returns, so the audit entry uses the
      // stored name and selector ID.
      conn.writeEntry("selectorProperty.DBO", prop = SelectorPropertyManager.create(ctx, prop));
      ctx.logAudit("SelectorPropCreated", new String[] { prop.getPropertyName(), prop.getSelectorId() });
    }
    finally {
      if (lock != null) lock.release();
    }
  }

  private void updateSelectorProperty(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
    ServerContext ctx = conn.getServerContext();
    SelectorPropertyDBO prop = getReqSelectorProperty(req);
    Lock lock = Lock.SELECTOR_DATA_LOCK.lock();
    try {
      ctx.getAuthContext().checkPerm(Permission.EditSelector);
      int level = SelectorManager.getLevelForSelector(ctx, prop.getSelectorId());
      if (level < 0 || !ctx.getAuthContext().canAccess(level)) throw APIException.invalid("Selector", "ID");
      conn.writeEntry("selectorProperty.DBO", prop = SelectorPropertyManager.update(ctx, prop));
      ctx.logAudit("SelectorPropUpdated", new String[] { prop.getPropertyName(), prop.getSelectorId() });
    }
    finally {
      if (lock != null) lock.release();
    }
  }

  private void deleteSelectorProperty(APIServerConnection conn, APIRequest req) throws ServiceException {
    ServerContext ctx = conn.getServerContext();
    SelectorPropertyDBO prop = getReqSelectorProperty(req);
    // The selector ID is taken before the lock so that both the success and the failure audit
    // entries can use it.
    String selectorId = prop.getSelectorId();
    Lock lock = Lock.SELECTOR_DATA_LOCK.lock();
    try {
      // Deleting a property requires the DeleteSelector permission, while adding or updating one
      // requires EditSelector.
      ctx.getAuthContext().checkPerm(Permission.DeleteSelector);
      int level = SelectorManager.getLevelForSelector(ctx, selectorId);
      if (level < 0 || !ctx.getAuthContext().canAccess(level)) throw APIException.invalid("Selector", "ID");
      SelectorPropertyManager.delete(ctx, prop);
      ctx.logAudit("SelectorPropDeleted", new String[] { prop.getPropertyName(), selectorId });
    }
    catch (APIException apie) {
      ctx.logAudit("SelectorNoDelProp", new String[] { prop.getPropertyName(), selectorId });
      throw apie;
    }
    finally {
      if (lock != null) lock.release();
    }
  }

  private String getSelectorId(APIRequest req) {
    return req.getString("selector.id", null);
  }

  private SelectorDBO getReqSelector(APIRequest req) throws APIException {
    Object[] data = req.getArray("selector.DBO");
    if (data == null) throw APIException.missing("selector.DBO");
    return new SelectorDBO().fromArray(data);
  }

  private SelectorPropertyDBO getReqSelectorProperty(APIRequest req) throws APIException {
    Object[] data = req.getArray("selectorProperty.DBO");
    if (data == null) throw APIException.missing("selectorProperty.DBO");
    return new SelectorPropertyDBO().fromArray(data);
  }

  /**
   * An absent list yields null, which readDBOAndProperties passes on to setProperties; each
   * element must itself be an Object[] or the cast fails.
   */
  private List<SelectorPropertyDBO> getReqList(APIRequest req) throws APIException {
    Object[] list = req.getArray("selectorProperty.LIST");
    if (list == null) return null;
    List<SelectorPropertyDBO> props = new ArrayList<SelectorPropertyDBO>(list.length);
    for (Object prop : list)
      props.add(new SelectorPropertyDBO().fromArray((Object[]) prop));
    return props;
  }

  private SelectorDBO readDBOAndProperties(APIRequest req) throws APIException {
    SelectorDBO selector = getReqSelector(req);
    if (selector != null) selector.setProperties(getReqList(req));
    return selector;
  }

  private void writeDBO(APIServerConnection conn, SelectorDBO selector)
    throws IOException
  {
    conn.writeEntry("selector.DBO", selector);
  }

  private void writeProperties(APIServerConnection conn, Collection<SelectorPropertyDBO> props)
    throws IOException
  {
    // A null or empty collection writes no "selectorProperty.LIST" entry at all.
    if (props != null && props.size() > 0)
      conn.writeEntry("selectorProperty.LIST", props);
  }

  private void writeDBOAndProperties(APIServerConnection conn, SelectorDBO selector)
    throws IOException
  {
    writeDBO(conn, selector);
    if (selector != null) writeProperties(conn, selector.getProperties());
  }
}
