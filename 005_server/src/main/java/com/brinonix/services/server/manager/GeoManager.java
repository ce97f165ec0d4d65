/*
 * Stores, looks up and deletes Geo records that hold location, host, database, port, credential,
 * type, active and failover fields, mapping each row to a GeoDBO through buildGeo. Every database
 * method takes the DBConnection from the ServerContext, prepares a statement by its key, binds
 * parameters and closes the statement in a finally block. findById, findByLocation and delete
 * first pass their string argument to a sanity-check helper that throws an invalid-argument
 * APIException when it is empty. create assigns a fresh hex UUID as the key before inserting, and
 * prototype relies on findById to return either a stored record or a new empty GeoDBO.
 */
package com.brinonix.services.server.manager;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.dbo.GeoDBO;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.common.util.UUIDGenerator;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.db.DBConnection;
import com.brinonix.services.server.db.DBException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class GeoManager {

    /**
     * Each constant is a statement key handed to DBConnection.prepare, not SQL text.
     */
    private static final String GEO_ADD = "geo.add";

    private static final String GEO_DEL = "geo.delete";

    private static final String GEO_FIND_ID = "geo.find.id";

    private static final String GEO_FIND_ALL = "geo.find.all";

    private static final String GEO_FIND_LOCATION = "geo.find.location";

    private GeoManager() {
    }

    /**
     * Columns 1 to 10 are read in the order create binds them, so the queries behind the find keys
     * must select columns in that same order. The active flag is true only when column 9 holds
     * 'Y'; 'N' or any other character reads as inactive.
     */
    public static GeoDBO buildGeo(ServerContext ctx, ResultSet rs) throws DBException {
        DBConnection dbc = ctx.getDBConnection();
        GeoDBO geo = new GeoDBO();
        geo.setGeoId(dbc.getString(rs, 1));
        geo.setLocation(dbc.getString(rs, 2));
        geo.setHostname(dbc.getString(rs, 3));
        geo.setDatabaseName(dbc.getString(rs, 4));
        geo.setPort(dbc.getString(rs, 5));
        geo.setUsername(dbc.getString(rs, 6));
        geo.setPassword(dbc.getString(rs, 7));
        geo.setDatabaseType(dbc.getString(rs, 8));
        geo.setActive(dbc.getChar(rs, 9) == 'Y');
        geo.setFailover(dbc.getString(rs, 10));
        return geo;
    }

    // ------------------------------ FIND METHODS ------------------------------

    /**
     * Find all Geo records in the system. Find them all.
     * 
     * @return  All Geo's
     * @throws  ServiceException
     */
    public static List<GeoDBO> findAll(ServerContext ctx) throws ServiceException {
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(GEO_FIND_ALL);
        try {
            // Find all Geos.
            ResultSet rs = dbc.query(ps);
            List<GeoDBO> list = new ArrayList<GeoDBO>();
            // Builds one GeoDBO per row; a query with no rows yields an empty list, never null.
            while(dbc.next(rs))
                list.add(buildGeo(ctx, rs));
            return list;
        } finally {
            dbc.close(ps);
        }
    }

    /**
     * Find the geo with the specified ID.
     * 
     * @param  geoId
     * 
     * @return  GeoDBO or null
     * @throws  ServiceException
     */
    public static GeoDBO findById(ServerContext ctx, String geoId) throws ServiceException {
        // An empty geoId fails here, before any statement is prepared.
        sanityCheckGeoId(ctx, geoId);
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(GEO_FIND_ID);
        try {
            dbc.setString(ps, 1, geoId);
            ResultSet rs = dbc.query(ps);
            // Only the first row is mapped; no matching row returns null.
            return dbc.next(rs) ? buildGeo(ctx, rs) : null;
        } finally {
            dbc.close(ps);
        }
    }

    public static GeoDBO findByLocation(ServerContext ctx, String location) throws ServiceException {
        // An empty location fails here, before any statement is prepared.
        sanityCheckLocation(ctx, location);
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(GEO_FIND_LOCATION);
        try {
            dbc.setString(ps, 1, location);
            ResultSet rs = dbc.query(ps);
            // When several rows share a location, only the first row returned by the query is
            // used.
            if(!dbc.next(rs))
                return null;
            return buildGeo(ctx, rs);
        } finally {
            dbc.close(ps);
        }
    }

    // ------------------------------- CRUD METHODS ------------------------------

    /**
     * Create a new Geo record with a freshly generated ID.
     * 
     * @param  geo
     * @throws  ServiceException
     */
    public static GeoDBO create(ServerContext ctx, GeoDBO geo) throws ServiceException {
        if(geo.isLive())
            APIException.live(geo.getTypeKey());
        // Any ID already on the passed object is overwritten, so the caller reads the new key from
        // the returned object, which is the same instance.
        geo.setGeoId(UUIDGenerator.getInstance().generateHexString());
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(GEO_ADD);
        try {
            dbc.setString(ps, 1, geo.getGeoId());
            dbc.setString(ps, 2, geo.getLocation());
            dbc.setString(ps, 3, geo.getHostname());
            dbc.setString(ps, 4, geo.getDatabaseName());
            dbc.setString(ps, 5, geo.getPort());
            dbc.setString(ps, 6, geo.getUsername());
            dbc.setString(ps, 7, geo.getPassword());
            dbc.setString(ps, 8, geo.getDatabaseType());
            // The boolean is stored as 'Y' or 'N', matching the comparison with 'Y' in buildGeo.
            dbc.setChar(ps, 9, geo.getActive() ? 'Y' : 'N');
            dbc.setString(ps, 10, geo.getFailover());
            dbc.execute(ps);
            return geo;
        } finally {
            // Runs whether or not execute throws, so the statement is released on failure too.
            dbc.close(ps);
        }

    }

    /**
     * Delete the Geo with the specified ID.
     * 
     * @param  geoId
     * 
     * @throws  ServiceException
     */
    public static void delete(ServerContext ctx, String geoId) throws ServiceException {
        // Only emptiness is checked here; the outcome of the delete is not inspected, so an ID
        // that matches no row raises nothing in this method.
        sanityCheckGeoId(ctx, geoId);

        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(GEO_DEL);
        try {
            dbc.setString(ps, 1, geoId);
            dbc.execute(ps);
        } finally {
            dbc.close(ps);
        }
    }

    /**
     * Prototype
     * 
     * @param  ctx
     * @param  data
     * 
     * @return  Populated GeoDBO
     * @throws  ServiceException
     */
    public static GeoDBO prototype(ServerContext ctx, Object[] data) throws ServiceException {
        // data needs at least one element, since data[0] is read unconditionally; an empty array
        // throws ArrayIndexOutOfBoundsException.
        String geoId = TextUtils.toString(data[0], null);
        // An empty ID, or an ID with no stored row, falls through to a new empty GeoDBO, so the
        // caller never receives null.
        if(!TextUtils.isEmpty(geoId)) {
            GeoDBO geo = findById(ctx, geoId);
            if(geo != null)
                return geo;
        }
        return new GeoDBO();
    }

    /**
     * Check to make sure the geoId argument is valid - this check is for internal manager method use
     * 
     * @param   ctx  The server context
     * @param   geoId
     * 
     * @throws  ServiceException
     */
    public static void sanityCheckGeoId(ServerContext ctx, String geoId) throws ServiceException {
        // Shared by findById and delete, so both reject an empty ID the same way.
        if(TextUtils.isEmpty(geoId))
            throw APIException.invalid("Geo", "GeoId");
    }

    public static void sanityCheckLocation(ServerContext ctx, String location) throws ServiceException {
        if (TextUtils.isEmpty(location))
            throw APIException.invalid("Geo", "Location");
    }
}
