/*
 * Stores manifest properties, each row identified by the triple of build id, link id and property
 * name, as findById and deleteById bind them. Rows are read positionally by buildBOMManifest.
 * update changes only the name and value of a given triple, and the build and link lookups return
 * rows as maps keyed by property name. Deletion works either on one triple or on all rows for a
 * build or a link, and the bulk forms pass back the int that execute returns. Each statement is
 * closed in a finally block whatever the outcome.
 */
package com.brinonix.services.server.manager;

import com.brinonix.services.common.dbo.BOMManifestDBO;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.db.DBConnection;
import com.brinonix.services.server.db.DBException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

public class BOMManifestManager {

    private static final String BOMMANIFEST_ADD = "bommanifest.add";
    private static final String BOMMANIFEST_DELETE_ID = "bommanifest.delete.id";
    private static final String BOMMANIFEST_DELETE_BUILD = "bommanifest.delete.build";
    private static final String BOMMANIFEST_DELETE_LINK = "bommanifest.delete.link";
    private static final String BOMMANIFEST_FIND_ID = "bommanifest.find.id";
    private static final String BOMMANIFEST_FIND_BUILD = "bommanifest.find.build";
    private static final String BOMMANIFEST_FIND_LINK = "bommanifest.find.link";
    private static final String BOMMANIFEST_UPDATE = "bommanifest.update";

    private BOMManifestManager() {
    }

    /**
     * Column order is build id, link id, name, property name, property value; any query whose rows
     * pass through here must select them in that order.
     */
    private static BOMManifestDBO buildBOMManifest(ServerContext ctx, ResultSet rs) throws DBException {
        final DBConnection dbc = ctx.getDBConnection();
        final BOMManifestDBO bomManifest = new BOMManifestDBO();
        int col = 1;
        bomManifest.setBuildId(dbc.getInt(rs, col++));
        bomManifest.setLinkId(dbc.getString(rs, col++));
        bomManifest.setName(dbc.getString(rs, col++));
        bomManifest.setPropertyName(dbc.getString(rs, col++));
        bomManifest.setPropertyValue(dbc.getString(rs, col++));
        return bomManifest;
    }

    /**
     * Binds all five fields in the order buildBOMManifest reads them. No key is generated, so the
     * caller must supply the build id, link id and property name.
     */
    public static BOMManifestDBO create(ServerContext ctx, BOMManifestDBO bomManifest) throws DBException {
        final DBConnection dbc = ctx.getDBConnection();
        final PreparedStatement ps = dbc.prepare(BOMMANIFEST_ADD);
        try {
            int col = 1;
            dbc.setInt(ps, col++, bomManifest.getBuildId());
            dbc.setString(ps, col++, bomManifest.getLinkId());
            dbc.setString(ps, col++, bomManifest.getName());
            dbc.setString(ps, col++, bomManifest.getPropertyName());
            dbc.setString(ps, col++, bomManifest.getPropertyValue());
            dbc.execute(ps);
            return bomManifest;
        } finally {
            dbc.close(ps);
        }
    }

    public static BOMManifestDBO update(ServerContext ctx, BOMManifestDBO bomManifest) throws DBException {
        final DBConnection dbc = ctx.getDBConnection();
        final PreparedStatement ps = dbc.prepare(BOMMANIFEST_UPDATE);
        try {
            int col = 1;
            // Name and value come first as the changed fields, then the three identifying values.
            // The object is returned as passed, whatever the statement affected.
            dbc.setString(ps, col++, bomManifest.getName());
            dbc.setString(ps, col++, bomManifest.getPropertyValue());
            dbc.setInt(ps, col++, bomManifest.getBuildId());
            dbc.setString(ps, col++, bomManifest.getLinkId());
            dbc.setString(ps, col++, bomManifest.getPropertyName());
            dbc.execute(ps);
            return bomManifest;
        } finally {
            dbc.close(ps);
        }
    }

    public static BOMManifestDBO findById(ServerContext ctx, int buildId, String linkId, String propertyName) throws DBException {
        final DBConnection dbc = ctx.getDBConnection();
        final PreparedStatement ps = dbc.prepare(BOMMANIFEST_FIND_ID);
        try {
            dbc.setInt(ps, 1, buildId);
            dbc.setString(ps, 2, linkId);
            dbc.setString(ps, 3, propertyName);
            final ResultSet rs = dbc.query(ps);
            // Only the first row is read; when none matches the result is null.
            if (dbc.next(rs)) {
                return buildBOMManifest(ctx, rs);
            }
            return null;
        } finally {
            dbc.close(ps);
        }
    }

    public static Map<String, BOMManifestDBO> findByBuild(ServerContext ctx, int buildId) throws DBException {
        final DBConnection dbc = ctx.getDBConnection();
        final PreparedStatement ps = dbc.prepare(BOMMANIFEST_FIND_BUILD);
        try {
            dbc.setInt(ps, 1, buildId);
            final ResultSet rs = dbc.query(ps);
            // The map is never null; a build with no rows yields an empty map.
            final Map<String, BOMManifestDBO> bomManifests = new HashMap<>();
            while (dbc.next(rs)) {
                BOMManifestDBO bomManifest = buildBOMManifest(ctx, rs);
                // The key is the property name alone. If two rows for the build share a property
                // name under different link ids, the row read later replaces the earlier one and
                // only one survives.
                bomManifests.put(bomManifest.getPropertyName(), bomManifest);
            }
            return bomManifests;
        } finally {
            dbc.close(ps);
        }
    }

    public static Map<String, BOMManifestDBO> findByLink(ServerContext ctx, String linkId) throws DBException {
        final DBConnection dbc = ctx.getDBConnection();
        final PreparedStatement ps = dbc.prepare(BOMMANIFEST_FIND_LINK);
        try {
            dbc.setString(ps, 1, linkId);
            final ResultSet rs = dbc.query(ps);
            final Map<String, BOMManifestDBO> bomManifests = new HashMap<>();
            while (dbc.next(rs)) {
                BOMManifestDBO bomManifest = buildBOMManifest(ctx, rs);
                // Same keying as findByBuild: rows for the link that repeat a property name
                // collapse to the last one read. The map's iteration order is not the query order.
                bomManifests.put(bomManifest.getPropertyName(), bomManifest);
            }
            return bomManifests;
        } finally {
            dbc.close(ps);
        }
    }

    /**
     * Takes the same three values as findById in the same parameter positions, and reports nothing
     * back.
     */
    public static void deleteById(ServerContext ctx, int buildId, String linkId, String propertyName) throws DBException {
        final DBConnection dbc = ctx.getDBConnection();
        final PreparedStatement ps = dbc.prepare(BOMMANIFEST_DELETE_ID);
        try {
            dbc.setInt(ps, 1, buildId);
            dbc.setString(ps, 2, linkId);
            dbc.setString(ps, 3, propertyName);
            dbc.execute(ps);
        } finally {
            dbc.close(ps);
        }
    }

    public static int deleteByBuild(ServerContext ctx, int buildId) throws DBException {
        final DBConnection dbc = ctx.getDBConnection();
        final PreparedStatement ps = dbc.prepare(BOMMANIFEST_DELETE_BUILD);
        try {
            dbc.setInt(ps, 1, buildId);
            // Returns the int that execute gives back, unlike deleteById, which discards it.
            return dbc.execute(ps);
        } finally {
            dbc.close(ps);
        }
    }

    public static int deleteByLink(ServerContext ctx, String linkId) throws DBException {
        final DBConnection dbc = ctx.getDBConnection();
        final PreparedStatement ps = dbc.prepare(BOMMANIFEST_DELETE_LINK);
        try {
            dbc.setString(ps, 1, linkId);
            return dbc.execute(ps);
        } finally {
            dbc.close(ps);
        }
    }
}
