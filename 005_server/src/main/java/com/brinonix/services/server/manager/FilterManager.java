package com.brinonix.services.server.manager;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.dbo.FilterDBO;
import com.brinonix.services.common.dbo.FilterPatternDBO;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.db.DBConnection;
import com.brinonix.services.server.db.DBException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers that read and write filters and their pattern sequence numbers through named
 * statements prepared by DBConnection. The class cannot be instantiated.
 */
public class FilterManager {

    private static final String FILTER_ADD           = "filter.add";
    private static final String FILTER_DELETE        = "filter.delete";

    private static final String FILTER_FIND_ID       = "filter.find.id";

    private static final String FILTER_FIND_ALL      = "filter.find.all";

    private static final String FILTER_NEXT_KEY      = "filter.next.key";

    private static final String FILTER_UPDATE        = "filter.update";

    private static final String FILTER_INCREMENT_SEQ = "filter.sequence.increment";
    private static final String FILTER_DECREMENT_SEQ = "filter.sequence.decrement";
    private static final String FILTER_SET_SEQ       = "filter.sequence.set";

    private static final String FILTER_LEVEL       = "filter.level";         // Returns the ACL level
    private static final String FILTER_LEVEL_BY_NAME = "filter.level.by.name";

    private static final String FILTER_NAME_BY_ID  = "filter.find.name.by.id";

    private FilterManager() {
    }

    /**
     * Reads the filter from the current row: ID from column 1, name from column 3, level from
     * column 5. The FILTER_FIND_ID and FILTER_FIND_ALL result layouts must keep these positions.
     */
    public static FilterDBO buildParentOnly(ServerContext ctx, ResultSet rs) throws ServiceException {
        DBConnection dbc = ctx.getDBConnection();
        FilterDBO filter = new FilterDBO();
        filter.setFilterId(dbc.getInt(rs, 1));
        filter.setName(dbc.getString(rs, 3));
        filter.setLevel(dbc.getInt(rs, 5));
        return filter;
    }

    /**
     * Create a new filter from the given FilterDBO (assumes the security
     * context has been checked already). Note that a DBO is returned.
     * 
     * @param  filter
     * 
     * @return  The FilterDBO with the new ID embedded in it.
     * 
     * @throws  ServiceException
     */
    public static FilterDBO create(ServerContext ctx, FilterDBO filter) throws ServiceException {
        filter.checkDead();
        // The key is assigned before the name checks, so a create rejected below still leaves the
        // generated ID in the DBO.
        filter.setFilterId(generateKey(ctx));
        if(TextUtils.isEmpty(filter.getName()))
            throw APIException.invalid("Filter", "Name");
        // The level check is off, so a name held by a filter this user cannot see still counts as
        // taken.
        if(exists(ctx, filter.getName(), false))
            throw filter.collision("Name", filter.getName());
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(FILTER_ADD);
        try {
            dbc.setInt(ps, 1, filter.getFilterId());
            dbc.setString(ps, 2, filter.getName());
            dbc.setInt(ps, 3, filter.getLevel());
            dbc.execute(ps);
        } finally {
            dbc.close(ps);
        }

        // And the patterns...
        for(FilterPatternDBO pattern : filter.getPatterns()) {
            FilterPatternManager.create(ctx, pattern);
        }
        return filter;
    }

    /**
     * Update a filter object, the filter ID must be set, though it is immutable.
     * 
     * @param  filter
     * 
     * @return  The filter passed in.
     * 
     * @throws  ServiceException
     */
    public static FilterDBO update(ServerContext ctx, FilterDBO filter) throws ServiceException {
        filter.checkLive();
        if(TextUtils.isEmpty(filter.getName()))
            throw APIException.invalid("Filter", "Name");
        // Null means there is no row for this ID, and that is reported as an invalid ID.
        String currentName = findNameById(ctx, filter.getFilterId());
        if(currentName == null)
            throw APIException.invalid("Filter", "ID");

        // Keeping the same name skips the lookup, which would otherwise find the filter itself. As
        // in create, the collision check ignores the ACL level.
        if(!currentName.equals(filter.getName()) && exists(ctx, filter.getName(), false))
            throw filter.collision("Name", filter.getName());

        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(FILTER_UPDATE);
        try {
            dbc.setString(ps, 1, filter.getName());
            dbc.setInt(ps, 2, filter.getLevel());
            dbc.setInt(ps, 3, filter.getFilterId());
            dbc.execute(ps);
        } finally {
            dbc.close(ps);
        }
        return filter;
    }

    /**
     * Delete the filter matching the object. Only the ID here is used. All
     * other fields are ignored. The filter must be not null..
     * 
     * @param  filter
     * 
     * @throws  ServiceException
     */
    public static void delete(ServerContext ctx, FilterDBO filter) throws ServiceException {
        // Only the ID is bound. Name, level and patterns play no part in the delete.
        filter.checkLive();

        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(FILTER_DELETE);
        try {
            dbc.setInt(ps, 1, filter.getFilterId());
            dbc.execute(ps);

            // Make sure this filter is now dead...
            filter.setFilterId(0);
        } finally {
            dbc.close(ps);
        }
    }

    /**
     * This form also requires that the caller can access the filter's level.
     */
    public static boolean exists(ServerContext ctx, String filterName) throws ServiceException {
        return exists(ctx, filterName, true);
    }

    /**
     * Check whether a filter with the given name exists.
     * 
     * @param  filterName
     * @param  makeLevelCheck  also require that the filter's level is accessible
     * 
     * @return  true if found (and accessible when checked).
     * 
     * @throws  ServiceException
     */
    public static boolean exists(ServerContext ctx, String filterName, boolean makeLevelCheck) throws ServiceException {
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(FILTER_LEVEL_BY_NAME);
        try {
            dbc.setString(ps, 1, filterName);
            ResultSet rs = dbc.query(ps);
            boolean retVal = dbc.next(rs);
            // The ternary binds more loosely than &&. When a row exists and the check is
            // requested, the result is canAccess on column 1. Otherwise it is only whether a row
            // was found.
            retVal = retVal && makeLevelCheck ? ctx.getAuthContext().canAccess(dbc.getInt(rs, 1)) : retVal;
            return retVal;
        } finally {
            dbc.close(ps);
        }
    }

    public static FilterDBO findById(ServerContext ctx, int filterId) throws ServiceException {
        return findById(ctx, filterId, true);
    }

    /**
     * Find a filter by ID (includes Patterns!).
     * 
     * @param  filterId
     * 
     * @return  DBO or null if not found (or disallowed from seeing it).
     * 
     * @throws  ServiceException
     */
    public static FilterDBO findById(ServerContext ctx, int filterId, boolean getPatterns) throws ServiceException {
        // Zero and negative IDs throw instead of returning null.
        if(filterId <= 0)
            throw APIException.invalid("Filter", "ID");
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(FILTER_FIND_ID);
        try {
            dbc.setInt(ps, 1, filterId);
            ResultSet rs = dbc.query(ps);
            if(!dbc.next(rs))
                return null;
            // The level in column 5 is checked before the DBO is built, so an inaccessible filter
            // returns null without any parsing.
            int level = dbc.getInt(rs, 5);
            if(!ctx.getAuthContext().canAccess(level))
                return null;    // Denied by ACL, so look like we didn't find it.

            FilterDBO filter = buildParentOnly(ctx, rs);

            if(getPatterns) {
                // Add all patterns now...
                while(dbc.next(rs)) {
                    filter.addPattern(FilterPatternManager.buildFilterPattern(ctx, rs));
                }
            }

            return filter;
        } finally {
            dbc.close(ps);
        }
    }

    /**
     * Gets all the filters, one DBO per filter (without patterns).
     * 
     * @return  The list of filters.
     * 
     * @throws  ServiceException
     */
    public static List<FilterDBO> findAll(ServerContext ctx) throws ServiceException {
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(FILTER_FIND_ALL, ctx);
        try {
            ResultSet rs = dbc.query(ps);
            List<FilterDBO> filters = new ArrayList<FilterDBO>();

            while(dbc.next(rs))
                filters.add(buildParentOnly(ctx, rs));
            return filters;
        } finally {
            dbc.close(ps);
        }
    }

    /**
     * Find the name of a filter set from the ID.
     * 
     * @param  filterId
     * 
     * @return  The name of the filter or null if not found.
     * 
     * @throws  ServiceException
     */
    public static String findNameById(ServerContext ctx, int filterId) throws ServiceException {
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(FILTER_NAME_BY_ID, ctx);
        try {
            dbc.setInt(ps, 1, filterId);
            ResultSet rs = dbc.query(ps);
            // No ACL check is made here, so the name is returned whatever the filter's level.
            return dbc.next(rs) ? dbc.getString(rs, 1) : null;
        } finally {
            dbc.close(ps);
        }
    }

    /**
     * Get the next key to USE. This value is not reserved, locked or anything
     * like that (the insert will have the real constraints). Filter keys
     * start at 1, and we simply go one beyond the maximum currently stored.
     * 
     * @return  The next key for use.
     * 
     * @throws  DBException
     */
    public static int generateKey(ServerContext ctx) throws DBException {
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(FILTER_NEXT_KEY);
        try {
            ResultSet rs = dbc.query(ps);
            // For example, a stored maximum of 7 gives 8. Two concurrent callers can get the same
            // key, and the insert's constraints decide which one succeeds.
            return dbc.next(rs) ? dbc.getInt(rs, 1) + 1 : 1;
        } finally {
            dbc.close(ps);
        }
    }

    /**
     * Prototype
     * 
     * @param  data
     * 
     * @return  The populated prototype
     * 
     * @throws  ServiceException
     */
    public static FilterDBO prototype(ServerContext ctx, Object[] data) throws ServiceException {
        // An empty array throws here. A first element that does not parse gives -1 and so a new
        // FilterDBO. An ID the caller cannot access also falls through to a new one.
        int filterSetId = TextUtils.toInt(data[0], -1);
        if(filterSetId > 0) {
            FilterDBO filter = FilterManager.findById(ctx, filterSetId);
            if(filter != null)
                return filter;
        }
        return new FilterDBO();
    }

    /**
     * Decrement the sequence numbers in the given range of a filter.
     * 
     * @param  filterId
     * @param  startingHere
     * @param  endingHere
     * 
     * @throws  ServiceException
     */
    public static void decrementSequenceNumbers(ServerContext ctx, int filterId, int startingHere, int endingHere)
        throws ServiceException {
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(FILTER_DECREMENT_SEQ);
        try {
            // We add 1 to each because we get numbers here 0-based, but we store them 1-based.
            dbc.setInt(ps, 1, startingHere+1);
            // For example, startingHere 0 and endingHere 2 are bound as 1 and 3.
            dbc.setInt(ps, 2, endingHere+1);
            dbc.setInt(ps, 3, filterId);
            dbc.execute(ps);
        } finally {
            dbc.close(ps);
        }
    }

    /**
     * Increment the sequence numbers in the given range of a filter.
     * 
     * @param  filterId
     * @param  startingHere
     * @param  endingHere
     * 
     * @throws  ServiceException
     */
    public static void incrementSequenceNumbers(ServerContext ctx, int filterId, int startingHere, int endingHere)
        throws ServiceException {
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(FILTER_INCREMENT_SEQ);
        try {
            // We add 1 to each because we get numbers here 0-based, but we store them 1-based.
            dbc.setInt(ps, 1, startingHere+1);
            // For example, startingHere 0 and endingHere 2 are bound as 1 and 3.
            dbc.setInt(ps, 2, endingHere+1);
            dbc.setInt(ps, 3, filterId);
            dbc.execute(ps);
        } finally {
            dbc.close(ps);
        }
    }

    /**
     * Set the sequence number for a pattern of a filter.
     * 
     * @param  filterId
     * @param  oldSeq
     * @param  newSeq
     * 
     * @throws  ServiceException
     */
    public static void setSequenceNumber(ServerContext ctx, int filterId, int oldSeq, int newSeq) throws ServiceException {
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(FILTER_SET_SEQ);
        try {
            // We add 1 to each because we get numbers here 0-based, but we store them 1-based.
            dbc.setInt(ps, 1, newSeq+1);
            // The new sequence is bound first and the old one second, the reverse of the argument
            // order.
            dbc.setInt(ps, 2, oldSeq+1);
            dbc.setInt(ps, 3, filterId);
            dbc.execute(ps);
        } finally {
            dbc.close(ps);
        }
    }

    // Returns the levelId for a given filter, or -1 if not found or not accessible
    public static int getLevelForFilter(ServerContext ctx, int filterId) throws ServiceException {
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(FILTER_LEVEL);

        try {
            dbc.setInt(ps, 1, filterId);
            ResultSet rs = dbc.query(ps);
            // -1 covers both a missing row and a denied level, so callers cannot tell the two
            // apart.
            int level = -1;
            if (dbc.next(rs)) {
                int thisLevel = dbc.getInt(rs, 1);
                if (ctx.getAuthContext().canAccess(thisLevel)) {
                    level = thisLevel;
                }
            }
            return level;
        } finally {
            dbc.close(ps);
        }
    }
}
