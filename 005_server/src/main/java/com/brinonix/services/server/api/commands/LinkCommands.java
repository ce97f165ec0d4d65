package com.brinonix.services.server.api.commands;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.api.APIRequest;
import com.brinonix.services.common.api.Permission;
import com.brinonix.services.common.dbo.ScopeDBO;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.api.APIServerConnection;
import com.brinonix.services.server.api.AuthContext;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.manager.ProjectManager;
import com.brinonix.services.server.manager.ScopeManager;

import java.io.IOException;
import java.util.List;

/**
 * <b>API Commands Handled:</b>
 * <table cellspacing="2" cellpadding="2" border="0" width="100%">
 * <tr>
 *   <th>API</th><th>Permissions</th><th>Description</th><th>Request</th><th>Response</th>
 * </tr>
 * <tr>
 *   <td>FIND_ALL_LINKS</td>
 *   <td>(none)</td>
 *   <td>Queries for all the defined links for all projects.</td>
 *   <td>n/a</td>
 *   <td>{@link #findAll findAll}</td>
 * </tr>
 * <tr>
 *   <td>FIND_LINKS_BY_PROJECT_ID</td>
 *   <td>(none)</td>
 *   <td>Queries for the defined links for a specific project.</td>
 *   <td>{@link #getReqProjectId getReqProjectId}</td>
 *   <td>{@link #findByProjectId findByProjectId}</td>
 * </tr>
 * <tr>
 *   <td>FIND_LINKS_BY_INTERFACE_NAME</td>
 *   <td>(none)</td>
 *   <td>Queries for scope links using the adaptor name.</td>
 *   <td>{@link #getReqAdaptorName getReqAdaptorName}</td>
 *   <td>{@link #findByAdaptorName findByAdaptorName}</td>
 * </tr>
 * <tr>
 *   <td>FIND_LINK_BY_ID</td>
 *   <td>(none)</td>
 *   <td>Queries for scope link using the link ID.</td>
 *   <td>{@link #getReqScopeId getReqScopeId}</td>
 *   <td>{@link #findById findById}</td>
 * </tr>
 * <tr>
 *   <td>FIND_LINK_BY_NAME</td>
 *   <td>(none)</td>
 *   <td>Queries for scope link using the link name.</td>
 *   <td>{@link #getReqScopeName getReqScopeName}</td>
 *   <td>{@link #findByName findByName}</td>
 * </tr>
 * <tr>
 *   <td>FIND_LINK_BY_PID_AND_NAME</td>
 *   <td>(none)</td>
 *   <td>Queries for scope link using the adaptor name and project ID.</td>
 *   <td>{@link #getReqProjectId getReqProjectId}, {@link #getReqAdaptorName getReqAdaptorName}</td>
 *   <td>{@link #findByPidName findByPidName}</td>
 * </tr>
 * <tr>
 *   <td>CREATE_LINK</td>
 *   <td>{@link Permission#AddLink}</td>
 *   <td>Creates a new scope link.</td>
 *   <td>{@link #getReqScope getReqScope}</td>
 *   <td>{@link #create create}</td>
 * </tr>
 * <tr>
 *   <td>UPDATE_LINK</td>
 *   <td>{@link Permission#AddLink}</td>
 *   <td>Updates an existing scope link.</td>
 *   <td>{@link #getReqScope getReqScope}</td>
 *   <td>{@link #update update}</td>
 * </tr>
 * <tr>
 *   <td>DELETE_LINK_BY_ID</td>
 *   <td>{@link Permission#DeleteLink}</td>
 *   <td>Deletes an existing scope link.</td>
 *   <td>{@link #getReqScope getReqScope}</td>
 *   <td>{@link #delete delete}</td>
 * </tr>
 * <tr>
 *   <td>ACTIVATE_LINK_BY_ID</td>
 *   <td>{@link Permission#ToggleLink}</td>
 *   <td>Activate or Deactivate a link.</td>
 *   <td>{@link #getReqScopeId getReqScopeId}, {@link #getReqActive getReqActive}</td>
 *   <td>{@link #activate activate}</td>
 * </tr>
 * </table>
 */
public class LinkCommands extends AbstractCommandProvider {

    /**
     * This is the only instance; the constructor is private.
     */
    public static final LinkCommands instance = new LinkCommands();

    private LinkCommands() {}

    /**
     * These codes must match the cases in invoke. A code listed here without a case reaches
     * unknownCommand.
     */
    private static final int[] COMMAND_LIST = {
        7425, 7426, 7427,
        7428, 7429, 7430,
        7441, 7442, 7443, 7444,
    };

    public int[] getCommandList() {
        return COMMAND_LIST;
    }

    /** @see com.brinonix.services.server.api.CommandProvider#invoke(APIServerConnection, APIRequest)  */
    public void invoke(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
        final int cmd = req.getCommand();
        switch (cmd) {
        case 7425:
            findAll(conn, req);
            break;
        case 7426:
            findByProjectId(conn, req);
            break;
        case 7427:
            findByAdaptorName(conn, req);
            break;
        case 7428:
            findById(conn, req);
            break;
        case 7429:
            findByName(conn, req);
            break;
        case 7430:
            findByPidName(conn, req);
            break;
        case 7441:
            create(conn, req);
            break;
        case 7442:
            update(conn, req);
            break;
        case 7443:
            delete(conn, req);
            break;
        case 7444:
            activate(conn, req);
            break;
        default:
            throw unknownCommand(cmd);
        }
    }

    private void findAll(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
        ServerContext ctx = conn.getServerContext();
        List<ScopeDBO> links = ScopeManager.findAll(ctx);
        conn.writeEntry("scope.LIST", links);
    }

    private void findByProjectId(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
        ServerContext ctx = conn.getServerContext();
        int projectId = getReqProjectId(req);
        List<ScopeDBO> links = ScopeManager.findByProjectId(ctx, projectId);
        conn.writeEntry("scope.LIST", links);
    }

    private void findByAdaptorName(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
        ServerContext ctx = conn.getServerContext();
        String adaptorName = getReqAdaptorName(req);
        List<ScopeDBO> links = ScopeManager.findByAdaptorName(ctx, adaptorName);
        conn.writeEntry("scope.LIST", links);
    }

    private void findById(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
        ServerContext ctx = conn.getServerContext();
        int scopeId = getReqScopeId(req);
        ScopeDBO scope = ScopeManager.findById(ctx, scopeId);
        conn.writeEntry("scope.DBO", scope);
    }

    private void findByName(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
        ServerContext ctx = conn.getServerContext();
        String name = getReqScopeName(req);
        ScopeDBO scope = ScopeManager.findByName(ctx, name);
        conn.writeEntry("scope.DBO", scope);
    }

    private void findByPidName(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
        ServerContext ctx = conn.getServerContext();
        int projectId = getReqProjectId(req);
        String adaptorName = getReqAdaptorName(req);
        ScopeDBO scope = ScopeManager.findByPidAndName(
            ctx,
            projectId,
            adaptorName);
        conn.writeEntry("scope.DBO", scope);
    }

    private void create(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
        ServerContext ctx = conn.getServerContext();
        ctx.getAuthContext().checkPerm(Permission.AddLink);

        ScopeDBO scope = getReqScope(req);
        conn.writeEntry("scope.DBO",
            ScopeManager.create(ctx,scope));

        // The audit uses the request's adaptor name and project ID, not the object returned by
        // create. It runs only after the response entry was written.
        String projectName = ProjectManager.getName(ctx, scope.getProjectId());
        ctx.logAudit("LinkCreated", new String[]{scope.getAdaptorName(), projectName});
    }

    private void update(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
        ServerContext ctx = conn.getServerContext();
        // Updating requires the same AddLink permission as creating.
        ctx.getAuthContext().checkPerm(Permission.AddLink);

        ScopeDBO scope = getReqScope(req);
        conn.writeEntry("scope.DBO",
            ScopeManager.update(ctx,scope));

        // As in create, the audit entry is built from the request's link, not from the result of
        // update.
        String projectName = ProjectManager.getName(ctx, scope.getProjectId());
        ctx.logAudit("LinkUpdated", new String[]{scope.getAdaptorName(), projectName});
    }

    private void delete(APIServerConnection conn, APIRequest req) throws ServiceException {
        ServerContext ctx = conn.getServerContext();
        ctx.getAuthContext().checkPerm(Permission.DeleteLink);

        ScopeDBO scope = getReqScope(req);
        // getReqScope already throws when scope.DBO is absent, so this guards only a null result
        // from fromArray.
        if (scope == null) {
            throw APIException.invalid("Link", "ID");
        }
        // The audit entry uses the adaptor name and project from the request's link, not from
        // stored data. It is written only if the delete did not throw.
        String projectName = ProjectManager.getName(ctx, scope.getProjectId());
        ScopeManager.delete(ctx, scope.getScopeId());
        ctx.logAudit("LinkDeleted", new String[]{scope.getAdaptorName(), projectName});
    }

    private void activate(APIServerConnection conn, APIRequest req) throws ServiceException {
        ServerContext ctx = conn.getServerContext();
        AuthContext auth = ctx.getAuthContext();
        auth.checkPerm(Permission.ToggleLink);

        int scopeId = getReqScopeId(req);
        ScopeDBO.Active active = getReqActive(req);
        // The link is looked up first so that an unknown ID fails before any permission-guarded
        // change is made.
        ScopeDBO scope = ScopeManager.findById(ctx, scopeId);
        if (scope == null) {
            throw APIException.invalid("Link", "ID");
        }
        // The link is changed and audited only when the requested state differs from the stored
        // one. Repeating the same request writes nothing and leaves no audit entry.
        if (scope.getActive() != active) {
            ScopeManager.activate(ctx, scopeId, active);
            String projectName = ProjectManager.getName(ctx, scope.getProjectId());
            ctx.logAudit("LinkUpdated", new String[]{scope.getAdaptorName(), projectName});
        }
    }

    private ScopeDBO getReqScope(APIRequest req) throws APIException {
        Object[] data = req.getArray("scope.DBO");
        if (data == null ) {
            throw APIException.missing("scope.DBO");
        }
        return new ScopeDBO().fromArray(data);
    }

    /**
     * An absent scope.id defaults to 0 and passes, because only negative values are rejected. So a
     * request without an ID reaches the lookup with 0 instead of failing as missing.
     */
    private int getReqScopeId(APIRequest req) throws APIException {
        int scopeId = req.getInt("scope.id", 0);
        if (scopeId < 0) {
            throw APIException.missing("scope.id");
        }
        return scopeId;
    }

    /**
     * Null and empty names are both rejected as missing.
     */
    private String getReqScopeName(APIRequest req) throws APIException {
        String name = req.getString("scope.name", null);
        if (TextUtils.isEmpty(name)) {
            throw APIException.missing("scope.name");
        }
        return name;
    }

    /**
     * A request without scope.active means YES, so an activate call with no flag turns the link
     * on.
     */
    private ScopeDBO.Active getReqActive(APIRequest req) throws APIException {
        String s = req.getString("scope.active");
        return (s == null)
            ? ScopeDBO.Active.YES
            : ScopeDBO.Active.fromObject(s);
    }

    /**
     * An absent project.pid defaults to 0 and is accepted, and only negatives are rejected. This
     * is looser than ProjectCommands, where 0 is refused.
     */
    private int getReqProjectId(APIRequest req) throws APIException {
        int projectId = req.getInt("project.pid", 0);
        if (projectId < 0) {
            throw APIException.missing("project.pid");
        }
        return projectId;
    }

    /**
     * The adaptor name is read from the key interface.id. Null and empty strings are both rejected
     * as missing.
     */
    private String getReqAdaptorName(APIRequest req) throws APIException {
        String adaptorName = req.getString("interface.id", null);
        if (TextUtils.isEmpty(adaptorName)) {
            throw APIException.missing("interface.id");
        }
        return adaptorName;
    }

}
