package com.brinonix.services.server.manager;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.dbo.ScopeDBO;
import com.brinonix.services.common.dbo.ScopeDBO.Active;
import com.brinonix.services.server.api.AuthContext;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.db.DBConnection;
import com.brinonix.services.server.db.DBException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Manages the project-adaptor links.
 */
public class ScopeManager {

    /**
     * Only static methods are offered, so no instances are created.
     */
    private ScopeManager() {}

    /**
     * These are statement keys passed to DBConnection.prepare, not SQL text.
     */
    private static final String SCOPE_ACTIVE        = "scope.active";
    private static final String SCOPE_ADD           = "scope.add";
    private static final String SCOPE_DELETE_ID     = "scope.delete.id";
    private static final String SCOPE_DELETE_PIDNAME= "scope.delete.pidname";
    private static final String SCOPE_EXISTS_ID     = "scope.exists.id";
    private static final String SCOPE_EXISTS_NAME   = "scope.exists.name";
    private static final String SCOPE_EXISTS_PIDNAME= "scope.exists.pidname";
    private static final String SCOPE_FIND_ALL      = "scope.find.all";
    private static final String SCOPE_FIND_ID       = "scope.find.id";
    private static final String SCOPE_FIND_LINK     = "scope.find.link";
    private static final String SCOPE_FIND_NAME     = "scope.find.name";
    private static final String SCOPE_FIND_PIDNAME  = "scope.find.pidname";
    private static final String SCOPE_FIND_PROJECT  = "scope.find.project";
    private static final String SCOPE_NEXT_KEY      = "scope.next.key";
    private static final String SCOPE_UPDATE        = "scope.update";
    private static final String SCOPE_RENAME_LINK   = "scope.rename.link";

    /**
     * Constructs a ScopeDBO from a ResultSet.
     * 
     * @param ctx
     * @param rs
     * @return
     * @throws DBException
     */
    public static ScopeDBO buildScope(ServerContext ctx, ResultSet rs) throws DBException {
        DBConnection dbc = ctx.getDBConnection();
        ScopeDBO scope = new ScopeDBO();
        // Columns are read by position, 1 to 9, so every query passed in here must select them in
        // this order. create binds the same order into SCOPE_ADD.
        scope.setScopeId(dbc.getInt(rs, 1));
        scope.setProjectId(dbc.getInt(rs, 2));
        scope.setActive(Active.fromDB(dbc.getChar(rs, 3)));
        scope.setStamp(dbc.getInt(rs, 4));
        scope.setStatus(dbc.getString(rs, 5));
        scope.setJobId(dbc.getInt(rs, 6));
        scope.setAdaptorName(dbc.getString(rs, 7));
        scope.setName(dbc.getString(rs, 8));
        scope.setEnvironmentGroupId(dbc.getInt(rs, 9));
        return scope;
    }

    /**
     * Verifies that the project exists, the interface exists and that the newly
     * created link will not replace an existing link.
     * 
     * @param ctx
     * @param projectId
     * @param adaptorName
     * @throws ServiceException
     *  If the project or interface do not exist, or the link already exists
     */
    private static void checkLinkCollision(ServerContext ctx, int projectId, String adaptorName) throws ServiceException {
        if (!ProjectManager.exists(ctx, projectId)) {
            throw new APIException("InvalidProjectId", projectId);
        }
        if (!InterfaceManager.exists(ctx, adaptorName)) {
            throw new APIException("interface.id", adaptorName);
        }
        // Without the level check, a link hidden from the caller still counts as a collision.
        if (exists(ctx, projectId, adaptorName, false)) {
            String projectName = ProjectManager.getName(ctx, projectId);
            throw new APIException("scope.exists",
                    projectName, adaptorName);
        }
    }

    /**
     * Verifies that the EnvironmentGroupId refers to an existing group or falls
     * back to the other values associated.
     * 
     * @param ctx
     * @param envGroupId
     * @throws ServiceException
     */
    private static void checkEnvGroupId(ServerContext ctx, int envGroupId) throws ServiceException {
        // Zero means no group is set, so the existence check is skipped.
        if (envGroupId == 0) {
            // falls back to the other values
            return;
        }
        // expects to see an envGroup with the groupId
        if (!EnvironmentManager.exists(ctx, envGroupId)) {
            throw new APIException("env.id", envGroupId);
        }
    }

    /**
     * Creates a new dynamic adaptor scoping record.
     * 
     * @param ctx
     * @param scope
     * @return
     */
    public static ScopeDBO create(ServerContext ctx, ScopeDBO scope) throws ServiceException {
        // This runs before any lookup, so a scope that fails the check touches nothing.
        scope.checkDead();
        // Validation runs before the key is generated, so a rejected scope never reaches the
        // insert.
        checkLinkCollision(ctx, scope.getProjectId(), scope.getAdaptorName());
        checkEnvGroupId(ctx, scope.getEnvironmentGroupId());
        DBConnection dbc = ctx.getDBConnection();
        int scopeId = generateKey(dbc);
        PreparedStatement ps = dbc.prepare(SCOPE_ADD);
        try {
            dbc.setInt(ps, 1, scopeId);
            dbc.setInt(ps, 2, scope.getProjectId());
            dbc.setChar(ps,3, scope.getActive().code);
            dbc.setInt(ps, 4, scope.getStamp());
            dbc.setString(ps,5, scope.getStatus());
            dbc.setInt(ps, 6, scope.getJobId());
            dbc.setString(ps,7, scope.getAdaptorName());
            dbc.setString(ps,8, scope.getName());
            dbc.setInt(ps, 9, scope.getEnvironmentGroupId());
            dbc.execute(ps);
        } finally {
            dbc.close(ps);
        }
        // The id is assigned only after the insert returns. If the insert throws, the passed scope
        // keeps its previous id.
        scope.setScopeId(scopeId);
        return scope;
    }

    /**
     * Updates an existing adaptor link record.
     * 
     * @param ctx
     * @param scope
     * @return
     */
    public static ScopeDBO update(ServerContext ctx, ScopeDBO scope) throws ServiceException {
        scope.checkLive();
        // This returns null both for a missing id and for one the caller cannot access, and both
        // give the same scope.id error.
        ScopeDBO old = findById(ctx, scope.getScopeId());
        if (old == null) {
            throw new APIException("scope.id", scope.getScopeId());
        }
        int projectId = scope.getProjectId();
        String adaptorName = scope.getAdaptorName();
        // If this is a different pair than the old scope
        if (old.getProjectId() != projectId || !old.getAdaptorName().equals(adaptorName)) {
            // Then they should not exist as a pair
            checkLinkCollision(ctx, scope.getProjectId(), scope.getAdaptorName());
        }
        int envGroupId = scope.getEnvironmentGroupId();
        // An unchanged group is not re-validated, so an update that leaves it alone passes even if
        // that group is gone.
        if (old.getEnvironmentGroupId() != envGroupId) {
            checkEnvGroupId(ctx, envGroupId);
        }
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(SCOPE_UPDATE);
        try {
            // Positions 1 to 8 are the new values and the scope id comes last at 9, which is the
            // reverse of create, where the id is first.
            dbc.setInt(ps, 1, projectId);
            dbc.setChar(ps, 2, scope.getActive().code);
            dbc.setInt(ps, 3, scope.getStamp());
            dbc.setString(ps, 4, scope.getStatus());
            dbc.setInt(ps, 5, scope.getJobId());
            dbc.setString(ps, 6, adaptorName);
            dbc.setString(ps, 7, scope.getName());
            dbc.setInt(ps, 8, envGroupId);
            dbc.setInt(ps, 9, scope.getScopeId());
            dbc.execute(ps);
        } finally {
            dbc.close(ps);
        }
        return scope;
    }

    /**
     * @param ctx
     * @param name
     * @return
     * @throws ServiceException
     */
    public static boolean exists(ServerContext ctx, String name) throws ServiceException {
        return exists(ctx, name, true);
    }

    /**
     * @param ctx
     * @param name
     * @param doLevelCheck
     * @return
     * @throws ServiceException
     */
    private static boolean exists(ServerContext ctx, String name, boolean doLevelCheck) throws ServiceException {
        ScopeDBO.sanityCheckName(name);
        AuthContext auth = ctx.getAuthContext();
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(SCOPE_EXISTS_NAME);
        try {
            dbc.setString(ps, 1, name);
            ResultSet rs = dbc.query(ps);
            // With the level check, a record the caller cannot access (either of the first two
            // columns) reports as absent.
            return dbc.next(rs)
                && (!doLevelCheck || auth.canAccess(dbc.getInt(rs, 1))
                && auth.canAccess(dbc.getInt(rs, 2)));
        } finally {
            dbc.close(ps);
        }
    }

    /**
     * @param ctx
     * @param scopeId
     * @return
     * @throws ServiceException
     */
    public static boolean exists(ServerContext ctx, int scopeId) throws ServiceException {
        return exists(ctx, scopeId, true);
    }

    /**
     * @param ctx
     * @param scopeId
     * @param doLevelCheck
     * @return
     * @throws ServiceException
     */
    private static boolean exists(ServerContext ctx, int scopeId, boolean doLevelCheck) throws ServiceException {
        ScopeDBO.sanityCheckId(scopeId);
        AuthContext auth = ctx.getAuthContext();
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(SCOPE_EXISTS_ID);
        try {
            dbc.setInt(ps, 1, scopeId);
            ResultSet rs = dbc.query(ps);
            return dbc.next(rs)
                && (!doLevelCheck || auth.canAccess(dbc.getInt(rs, 1))
                && auth.canAccess(dbc.getInt(rs, 2)));
        } finally {
            dbc.close(ps);
        }
    }

    /**
     * @param ctx
     * @param projectId
     * @param adaptorName
     * @return
     * @throws ServiceException
     */
    public static boolean exists(ServerContext ctx, int projectId, String adaptorName) throws ServiceException {
        return exists(ctx, projectId, adaptorName, true);
    }

    /**
     * @param ctx
     * @param projectId
     * @param adaptorName
     * @param doLevelCheck
     * @return
     * @throws ServiceException
     */
    private static boolean exists(ServerContext ctx, int projectId, String adaptorName, boolean doLevelCheck) throws ServiceException {
        ScopeDBO.sanityCheckProject(projectId);
        ScopeDBO.sanityCheckAdaptor(adaptorName);
        AuthContext auth = ctx.getAuthContext();
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(SCOPE_EXISTS_PIDNAME);
        try {
            dbc.setInt(ps, 1, projectId);
            dbc.setString(ps, 2, adaptorName);
            ResultSet rs = dbc.query(ps);
            return dbc.next(rs)
                && (!doLevelCheck || auth.canAccess(dbc.getInt(rs, 1))
                && auth.canAccess(dbc.getInt(rs, 2)));
        } finally {
            dbc.close(ps);
        }
    }

    /**
     * @param ctx
     * @param scopeId
     * @return
     * @throws ServiceException
     */
    public static ScopeDBO findById(ServerContext ctx, int scopeId) throws ServiceException {
        ScopeDBO.sanityCheckId(scopeId);
        // The exists check applies the access rules. The second query can still find nothing if
        // the row is removed in between, and then null is returned.
        if (!exists(ctx, scopeId)) {
            return null;
        }
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(SCOPE_FIND_ID);
        try {
            dbc.setInt(ps, 1, scopeId);
            ResultSet rs = dbc.query(ps);
            if (!dbc.next(rs)) {
                return null;
            }
            return buildScope(ctx, rs);
        } finally {
            dbc.close(ps);
        }
    }
    
    /**
     * @param ctx
     * @param name
     * @return
     * @throws ServiceException
     */
    public static ScopeDBO findByName(ServerContext ctx, String name) throws ServiceException {
        ScopeDBO.sanityCheckName(name);
        // This gives the same access gate as findById, so an inaccessible name yields null rather
        // than an error.
        if (!exists(ctx, name)) {
            return null;
        }
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(SCOPE_FIND_NAME);
        try {
            dbc.setString(ps, 1, name);
            ResultSet rs = dbc.query(ps);
            if (!dbc.next(rs)) {
                return null;
            }
            return buildScope(ctx, rs);
        } finally {
            dbc.close(ps);
        }
    }

    /**
     * @param ctx
     * @param projectId
     * @param adaptorName
     * @return
     * @throws ServiceException
     */
    public static ScopeDBO findByPidAndName(ServerContext ctx, int projectId, String adaptorName) throws ServiceException {
        ScopeDBO.sanityCheckProject(projectId);
        ScopeDBO.sanityCheckAdaptor(adaptorName);
        if (!exists(ctx, projectId, adaptorName)) {
            return null;
        }
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(SCOPE_FIND_PIDNAME);
        try {
            dbc.setInt(ps, 1, projectId);
            dbc.setString(ps, 2, adaptorName);
            ResultSet rs = dbc.query(ps);
            // Only the first matching row is built.
            return dbc.next(rs) ? buildScope(ctx, rs) : null;
        } finally {
            dbc.close(ps);
        }
    }

    /**
     * Locates all adaptor links for a given Project.
     * 
     * @param ctx
     * @param projectId
     * @return
     * @throws ServiceException
     */
    public static List<ScopeDBO> findByProjectId(ServerContext ctx, int projectId) throws ServiceException {
        // An unknown project throws instead of returning an empty list. An empty list therefore
        // means the project exists but has no links.
        if (!ProjectManager.exists(ctx, projectId)) {
            throw APIException.invalid("Project", "ID");
        }
        List<ScopeDBO> scopes = new ArrayList<ScopeDBO>();
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(SCOPE_FIND_PROJECT, ctx);
        try {
            dbc.setInt(ps, 1, projectId);
            ResultSet rs = dbc.query(ps);
            while (dbc.next(rs)) {
                scopes.add(buildScope(ctx, rs));
            }
        } finally {
            dbc.close(ps);
        }
        return scopes;
    }

    /**
     * Locates all the project links for a given adaptor.
     * 
     * @param ctx
     * @param adaptorName
     * @return
     */
    public static List<ScopeDBO> findByAdaptorName(ServerContext ctx, String adaptorName) throws ServiceException {
        ScopeDBO.sanityCheckAdaptor(adaptorName);
        // An unknown interface throws. An empty list means the interface exists with no links.
        if (!InterfaceManager.exists(ctx, adaptorName)) {
            throw APIException.invalid("Interface", "Name");
        }
        List<ScopeDBO> scopes = new ArrayList<ScopeDBO>();
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(SCOPE_FIND_LINK, ctx);
        try {
            dbc.setString(ps, 1, adaptorName);
            ResultSet rs = dbc.query(ps);
            while (dbc.next(rs)) {
                scopes.add(buildScope(ctx, rs));
            }
        } finally {
            dbc.close(ps);
        }
        return scopes;
    }

    /**
     * @param ctx
     * @return
     * @throws ServiceException
     */
    public static List<ScopeDBO> findAll(ServerContext ctx) throws ServiceException {
        List<ScopeDBO> scopes = new ArrayList<ScopeDBO>();
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(SCOPE_FIND_ALL, ctx);
        try {
            ResultSet rs = dbc.query(ps);
            while (dbc.next(rs)) {
                scopes.add(buildScope(ctx, rs));
            }
        } finally {
            dbc.close(ps);
        }
        return scopes;
    }

    /**
     * Used to manage interface renames.
     * 
     * @param ctx
     * @param oldAdaptorName
     * @param newAdaptorName
     * @throws ServiceException
     */
    public static void renameLink(ServerContext ctx, String oldAdaptorName, String newAdaptorName)
            throws ServiceException {
        DBConnection dbc = ctx.getDBConnection();
        // No name checks are made here. Every link with the old adaptor name is rewritten,
        // whichever project it belongs to.
        PreparedStatement ps = dbc.prepare(SCOPE_RENAME_LINK, ctx);
        try {
            // The new name binds first and the old name second. Swapping them would rename in the
            // opposite direction.
            dbc.setString(ps, 1, newAdaptorName);
            dbc.setString(ps, 2, oldAdaptorName);
            dbc.execute(ps);
        } finally {
            dbc.close(ps);
        }
    }

    /**
     * @param dbc
     * @return
     * @throws ServiceException
     */
    public static int generateKey(DBConnection dbc) throws ServiceException {
        PreparedStatement ps = dbc.prepare(SCOPE_NEXT_KEY);
        try {
            ResultSet rs = dbc.query(ps);
            // The next key is one more than the value the query returns, for example 41 becomes
            // 42. An empty result starts numbering at 1.
            return dbc.next(rs) ? dbc.getInt(rs,1) + 1 : 1;
        } finally {
            dbc.close(ps);
        }
    }

    /**
     * @param ctx
     * @param scopeId
     * @throws ServiceException
     */
    public static void delete(ServerContext ctx, int scopeId) throws ServiceException {
        // The delete is attempted without an existence or access lookup.
        ScopeDBO.sanityCheckId(scopeId);
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(SCOPE_DELETE_ID);
        try {
            dbc.setInt(ps, 1, scopeId);
            dbc.execute(ps);
        } finally {
            dbc.close(ps);
        }
    }

    /**
     * @param ctx
     * @param projectId
     * @param adaptorName
     * @throws ServiceException
     */
    public static void delete(ServerContext ctx, int projectId, String adaptorName) throws ServiceException {
        // As with delete by id, no existence or access lookup is made before the delete.
        ScopeDBO.sanityCheckProject(projectId);
        ScopeDBO.sanityCheckAdaptor(adaptorName);
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(SCOPE_DELETE_PIDNAME);
        try {
            dbc.setInt(ps, 1, projectId);
            dbc.setString(ps, 2, adaptorName);
            dbc.execute(ps);
        } finally {
            dbc.close(ps);
        }
    }

    /**
     * Sets the active flag of a scoped adaptor, defaulting to YES when none is given.
     *
     * @param ctx
     * @param scopeId
     * @param active
     * @throws ServiceException
     */
    public static void activate(ServerContext ctx, int scopeId, Active active) throws ServiceException {
        ScopeDBO.sanityCheckId(scopeId);
        // A null flag is treated as YES, so callers can activate without naming a value.
        if (active == null) {
            active = Active.YES;
        }
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(SCOPE_ACTIVE);
        try {
            dbc.setChar(ps, 1, active.code);
            dbc.setInt(ps, 2, scopeId);
            dbc.execute(ps);
        } finally {
            dbc.close(ps);
        }
    }

    /**
     * Builds an empty scope.
     *
     * @param ctx Unused
     * @param data Unused
     * 
     * @return Empty ScopeDBO
     */
    public static ScopeDBO prototype(ServerContext ctx, Object[] data) {
        // Both parameters are ignored, and every call returns a new ScopeDBO.
        return new ScopeDBO();
    }
}
