package com.brinonix.services.server.manager;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.dbo.FilterPatternDBO;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.db.DBConnection;
import com.brinonix.services.server.db.DBException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Static helpers for filter patterns, each one located by filter ID plus ordinal.
 */
public class FilterPatternManager {

    private static final String FILTER_FIND_PATTERN_ID = "filter.find.pattern.id";

    private static final String FILTER_ADD_PATTERN     = "filter.add.pattern";

    private static final String FILTER_UPDATE_PATTERN  = "filter.update.pattern";

    private static final String FILTER_DELETE_PATTERN  = "filter.delete.pattern";

    private FilterPatternManager() {
    }

    /**
     * Column order is filter ID, ordinal, pattern text, action code, notification level.
     * FILTER_FIND_PATTERN_ID and the pattern rows that FilterManager.findById passes in must both
     * use this layout.
     */
    public static FilterPatternDBO buildFilterPattern(ServerContext ctx, ResultSet rs) throws DBException {
        DBConnection dbc = ctx.getDBConnection();
        FilterPatternDBO pattern = new FilterPatternDBO();
        pattern.setFilterId(dbc.getInt(rs, 1));
        pattern.setFilterOrdinal(dbc.getInt(rs, 2));
        pattern.setPattern(dbc.getString(rs, 3));
        // The stored char is turned back into an Action through fromDB. create and update write
        // Action.code, so the two mappings must stay in step.
        pattern.setAction(FilterPatternDBO.Action.fromDB(dbc.getChar(rs, 4)));
        pattern.setNotificationLevel(dbc.getInt(rs, 5));
        return pattern;
    }

    /**
     * Get the filter pattern for the specified filter ID and ordinal.
     * 
     * @param  filterId
     * @param  ordinal
     * 
     * @return  The pattern or null if not found.
     * 
     * @throws  ServiceException
     */
    public static FilterPatternDBO findById(ServerContext ctx, int filterId, int ordinal) throws ServiceException {
        // Both checks run before any statement is prepared, so bad arguments fail without a query.
        FilterPatternDBO.sanityCheckFilterId(filterId);
        FilterPatternDBO.sanityCheckOrdinal(ordinal);
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(FILTER_FIND_PATTERN_ID);
        try {
            dbc.setInt(ps, 1, filterId);
            dbc.setInt(ps, 2, ordinal);
            ResultSet rs = dbc.query(ps);
            try {
                return dbc.next(rs) ? buildFilterPattern(ctx, rs) : null;
            } finally {
                // The result set is closed here as well as the statement.
                dbc.close(rs);
            }
        } finally {
            dbc.close(ps);
        }
    }

    /**
     * Add the given filter pattern.
     * 
     * @param  pattern
     * 
     * @throws  ServiceException
     */
    public static FilterPatternDBO create(ServerContext ctx, FilterPatternDBO pattern) throws ServiceException {
        // No sanity checks run here. The filter ID and ordinal are bound exactly as the DBO holds
        // them.
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(FILTER_ADD_PATTERN);
        try {
            dbc.setInt(ps, 1, pattern.getFilterId());
            dbc.setInt(ps, 2, pattern.getFilterOrdinal());
            dbc.setString(ps, 3, pattern.getPattern());
            dbc.setChar(ps, 4, pattern.getAction().code);
            dbc.setInt(ps, 5, pattern.getNotificationLevel());
            dbc.execute(ps);
            return pattern;
        } finally {
            dbc.close(ps);
        }
    }

    /**
     * Update the specified pattern. The filter ID and ordinal are used
     * to locate the pattern.
     * 
     * @param  pattern
     * 
     * @throws  ServiceException
     */
    public static FilterPatternDBO update(ServerContext ctx, FilterPatternDBO pattern) throws ServiceException {
        FilterPatternDBO.sanityCheckFilterId(pattern.getFilterId());
        FilterPatternDBO.sanityCheckOrdinal(pattern.getFilterOrdinal());
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(FILTER_UPDATE_PATTERN);
        try {
            dbc.setString(ps, 1, pattern.getPattern());
            dbc.setChar(ps, 2, pattern.getAction().code);
            dbc.setInt(ps, 3, pattern.getNotificationLevel());

            // Match on filter ID and ordinal (not sequence)...
            dbc.setInt(ps, 4, pattern.getFilterId());
            dbc.setInt(ps, 5, pattern.getFilterOrdinal());
            dbc.execute(ps);
            return pattern;
        } finally {
            dbc.close(ps);
        }
    }

    /**
     * Delete the filter pattern indicated (filterId and ordinal must be valid!).
     * Note that the ordinal is 0 based and stored in the DB as 1-based.
     * 
     * @param  filterId
     * @param  filterOrdinal
     * 
     * @throws  ServiceException
     */
    public static void delete(ServerContext ctx, int filterId, int filterOrdinal) throws ServiceException {
        FilterPatternDBO.sanityCheckFilterId(filterId);
        FilterPatternDBO.sanityCheckOrdinal(filterOrdinal + 1);
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(FILTER_DELETE_PATTERN);
        try {
            // We increment the sequence here because it is stored 1-based in the DB.
            dbc.setInt(ps, 1, filterId);
            // For example, ordinal 0 deletes the row stored as 1.
            dbc.setInt(ps, 2, filterOrdinal + 1);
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
     * @return  FilterPattern
     * 
     * @throws  ServiceException
     */
    public static FilterPatternDBO prototype(ServerContext ctx, Object[] data) throws ServiceException {
        int filterSetId = TextUtils.toInt(data[0], -1);
        // The second element is optional, and when it is absent or does not parse it becomes -1.
        // Only ordinals above zero trigger a lookup, so 0 always yields a new FilterPatternDBO.
        int ordinal = data.length > 1 ? TextUtils.toInt(data[1], -1) : -1;
        if(filterSetId > 0 && ordinal > 0) {
            FilterPatternDBO filter = findById(ctx, filterSetId, ordinal);
            if(filter != null)
                return filter;
        }
        return new FilterPatternDBO();
    }
}
