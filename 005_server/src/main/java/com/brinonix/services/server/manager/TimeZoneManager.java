/*
 * Stores, reads, changes and removes time-zone rows. Each row holds an id, a description, a GMT
 * offset, and a DST start and end each given as position, day and month, plus a DST offset. The
 * live zone id keeps the id as it is stored, so update can rename a zone by binding both the new
 * id and the stored one. create and update validate through the private sanityCheck, which uses
 * findById for existence and collision checks. The finders build their results through
 * buildTimeZone, and prototype returns either a stored zone or a blank one.
 */
package com.brinonix.services.server.manager;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.dbo.TimeZoneDBO;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.db.DBConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class TimeZoneManager {

    private static final String TZONE_ADD = "tzone.add";
    private static final String TZONE_DELETE = "tzone.delete";
    private static final String TZONE_FIND_ALL = "tzone.find.all";
    private static final String TZONE_FIND_ID = "tzone.find.id";
    private static final String TZONE_UPDATE = "tzone.update";

    private TimeZoneManager() { }

    /**
     * Maps columns 1 to 10 in the order the create statement binds them. Column 1 is read a second
     * time into the live id, so a fetched zone is ready for update.
     */
    public static TimeZoneDBO buildTimeZone(ServerContext ctx, ResultSet rs) throws ServiceException {
        DBConnection dbc = ctx.getDBConnection();
        TimeZoneDBO zone = new TimeZoneDBO();
        // + 1-based
        zone.setZoneId(dbc.getString(rs, 1));
        zone.setDescription(dbc.getString(rs, 2));
        zone.setGmtOffset(dbc.getInt(rs, 3));
        zone.setDstStartPos(dbc.getInt(rs, 4));
        zone.setDstStartDay(dbc.getInt(rs, 5));
        zone.setDstStartMon(dbc.getInt(rs, 6));
        zone.setDstEndPos(dbc.getInt(rs, 7));
        zone.setDstEndDay(dbc.getInt(rs, 8));
        zone.setDstEndMon(dbc.getInt(rs, 9));
        zone.setDstOffset(dbc.getInt(rs, 10));
        // - liveTZoneId(1)
        zone.setLiveZoneId(dbc.getString(rs, 1));
        return zone;
    }

    /**
     * Runs TimeZoneDBO.sanityCheck first. On create, the new id must be free. On update, the live
     * id must exist and, when the id changes, the new id must be free. For example, renaming "A"
     * to "B" fails if "A" is not stored or if "B" already is.
     */
    private static void sanityCheck(ServerContext ctx, TimeZoneDBO zone, boolean create) throws ServiceException {
        TimeZoneDBO.sanityCheck(zone);
        String zoneId = zone.getZoneId();
        String liveZoneId = zone.getLiveZoneId();
        if (create) {
            if (findById(ctx, zoneId) != null)
                throw zone.collision("Id", zoneId);
        } else {
            if (findById(ctx, liveZoneId) == null)
                throw APIException.invalid("TimeZone", "ID");
            if (!liveZoneId.equals(zoneId) && findById(ctx, zoneId) != null)
                throw zone.collision("Id", zoneId);
        }
    }

    /**
     * Executes the delete with no existence check, so removing an absent id raises no error here.
     */
    public static void delete(ServerContext ctx, String zoneId) throws ServiceException {
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(TZONE_DELETE);
        try {
            dbc.setString(ps, 1, zoneId);
            dbc.execute(ps);
        } finally {
            dbc.close(ps);
        }
    }

    public static TimeZoneDBO create(ServerContext ctx, TimeZoneDBO zone) throws ServiceException {
        sanityCheck(ctx, zone, true);
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(TZONE_ADD);
        try {
            dbc.setString(ps, 1, zone.getZoneId());
            dbc.setString(ps, 2, zone.getDescription());
            dbc.setInt(ps, 3, zone.getGmtOffset());
            dbc.setInt(ps, 4, zone.getDstStartPos());
            dbc.setInt(ps, 5, zone.getDstStartDay());
            dbc.setInt(ps, 6, zone.getDstStartMon());
            dbc.setInt(ps, 7, zone.getDstEndPos());
            dbc.setInt(ps, 8, zone.getDstEndDay());
            dbc.setInt(ps, 9, zone.getDstEndMon());
            dbc.setInt(ps, 10, zone.getDstOffset());
            dbc.execute(ps);
            // The live id is set only after the insert succeeds.
            zone.setLiveZoneId(zone.getZoneId());
            return zone;
        } finally {
            dbc.close(ps);
        }
    }

    /**
     * Parameters 1 to 10 carry the new values, including the possibly new id, while parameter 11
     * locates the row by its stored id.
     */
    public static TimeZoneDBO update(ServerContext ctx, TimeZoneDBO zone) throws ServiceException {
        sanityCheck(ctx, zone, false);
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(TZONE_UPDATE);
        try {
            dbc.setString(ps, 1, zone.getDescription());
            dbc.setInt(ps, 2, zone.getGmtOffset());
            dbc.setInt(ps, 3, zone.getDstStartPos());
            dbc.setInt(ps, 4, zone.getDstStartDay());
            dbc.setInt(ps, 5, zone.getDstStartMon());
            dbc.setInt(ps, 6, zone.getDstEndPos());
            dbc.setInt(ps, 7, zone.getDstEndDay());
            dbc.setInt(ps, 8, zone.getDstEndMon());
            dbc.setInt(ps, 9, zone.getDstOffset());
            dbc.setString(ps, 10, zone.getZoneId());
            // - Original field
            dbc.setString(ps, 11, zone.getLiveZoneId());
            dbc.execute(ps);
            zone.setLiveZoneId(zone.getZoneId());
            return zone;
        } finally {
            dbc.close(ps);
        }
    }

    /**
     * Returns an empty list when the statement yields no rows.
     */
    public static List<TimeZoneDBO> findAll(ServerContext ctx) throws ServiceException {
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(TZONE_FIND_ALL);
        try {
            List<TimeZoneDBO> list = new ArrayList<TimeZoneDBO>();
            ResultSet rs = dbc.query(ps);
            while(dbc.next(rs))
                list.add(buildTimeZone(ctx, rs));
            return list;
        } finally {
            dbc.close(ps);
        }
    }

    /**
     * Reads only the first row and returns null when none matches.
     */
    public static TimeZoneDBO findById(ServerContext ctx, String zoneId) throws ServiceException {
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(TZONE_FIND_ID);
        try {
            dbc.setString(ps, 1, zoneId);
            ResultSet rs = dbc.query(ps);
            return dbc.next(rs) ? buildTimeZone(ctx, rs) : null;
        } finally {
            dbc.close(ps);
        }
    }

    /**
     * data[0] is converted with TextUtils.toString using a null default; an empty array throws
     * ArrayIndexOutOfBoundsException. A stored zone is returned when one matches, otherwise a new
     * blank TimeZoneDBO.
     */
    public static TimeZoneDBO prototype(ServerContext ctx, Object[] data) throws ServiceException {
        String zoneId = TextUtils.toString(data[0], null);
        if (zoneId != null) {
            TimeZoneDBO tzone = findById(ctx, zoneId);
            if (tzone != null)
                return tzone;
        }
        return new TimeZoneDBO();
    }

}
