/*
 * Reads and writes BOM records, one row each, through statements that DBConnection prepares from
 * string keys, binding and reading columns by position. create fills in a missing build id from
 * generateKey before it inserts. update binds the same fields but moves the id to the end.
 * findById maps the first matching row back through buildBOM. Each method that prepares a
 * statement closes it in a finally block, so a failed bind or execute still releases it.
 */
package com.brinonix.services.server.manager;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.dbo.BOMDBO;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.db.DBConnection;
import com.brinonix.services.server.db.DBException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class BOMManager {

    private static final String BOM_ADD = "bom.add";
    private static final String BOM_DELETE = "bom.delete";
    private static final String BOM_FIND_ID = "bom.find.id";
    private static final String BOM_NEXT_KEY = "bom.next.key";
    private static final String BOM_UPDATE = "bom.update";

    private BOMManager() {
    }

    /**
     * Column order must match the find query's result: build id, step result id, name, data, a
     * one-character type code decoded by BOMDBO.Type.fromDB, then path.
     */
    private static BOMDBO buildBOM(ServerContext ctx, ResultSet rs) throws DBException {
        final DBConnection dbc = ctx.getDBConnection();
        final BOMDBO bom = new BOMDBO();
        int col = 1;
        bom.setBuildId(dbc.getInt(rs, col++));
        bom.setStepResultId(dbc.getString(rs, col++));
        bom.setName(dbc.getString(rs, col++));
        bom.setData(dbc.getString(rs, col++));
        bom.setType(BOMDBO.Type.fromDB(dbc.getChar(rs, col++)));
        bom.setPath(dbc.getString(rs, col++));
        return bom;
    }

    public static BOMDBO create(ServerContext ctx, BOMDBO bom) throws ServiceException {
        // An id of zero or below counts as unset and is replaced. The returned object is the same
        // instance passed in, so callers can read the assigned id from it.
        if (bom.getBuildId() <= 0) {
            bom.setBuildId(generateKey(ctx));
        }
        final DBConnection dbc = ctx.getDBConnection();
        final PreparedStatement ps = dbc.prepare(BOM_ADD);
        try {
            int col = 1;
            dbc.setInt(ps, col++, bom.getBuildId());
            dbc.setString(ps, col++, bom.getStepResultId());
            dbc.setString(ps, col++, bom.getName());
            dbc.setString(ps, col++, bom.getData());
            // The type must be set, because its code is read here; it is stored as one character
            // that buildBOM decodes again.
            dbc.setChar(ps, col++, bom.getType().code);
            dbc.setString(ps, col++, bom.getPath());
            dbc.execute(ps);
            return bom;
        } finally {
            dbc.close(ps);
        }
    }

    public static BOMDBO update(ServerContext ctx, BOMDBO bom) throws ServiceException {
        final DBConnection dbc = ctx.getDBConnection();
        final PreparedStatement ps = dbc.prepare(BOM_UPDATE);
        try {
            int col = 1;
            dbc.setString(ps, col++, bom.getStepResultId());
            dbc.setString(ps, col++, bom.getName());
            dbc.setString(ps, col++, bom.getData());
            dbc.setChar(ps, col++, bom.getType().code);
            dbc.setString(ps, col++, bom.getPath());
            // The id is bound sixth, after the five data fields in create's order, so the
            // statement must take its parameters in this order.
            dbc.setInt(ps, col++, bom.getBuildId());
            dbc.execute(ps);
            return bom;
        } finally {
            dbc.close(ps);
        }
    }

    public static BOMDBO findById(ServerContext ctx, int bomId) throws ServiceException {
        final DBConnection dbc = ctx.getDBConnection();
        final PreparedStatement ps = dbc.prepare(BOM_FIND_ID);
        try {
            dbc.setInt(ps, 1, bomId);
            final ResultSet rs = dbc.query(ps);
            if (dbc.next(rs)) {
                return buildBOM(ctx, rs);
            }
            // No matching row yields null rather than an exception.
            return null;
        } finally {
            dbc.close(ps);
        }
    }

    public static void delete(ServerContext ctx, int buildId) throws ServiceException {
        final DBConnection dbc = ctx.getDBConnection();
        final PreparedStatement ps = dbc.prepare(BOM_DELETE);
        try {
            dbc.setInt(ps, 1, buildId);
            dbc.execute(ps);
        } finally {
            dbc.close(ps);
        }
    }

    /**
     * Takes the int in the first column of the first row and adds one; for example 41 gives 42,
     * and a query with no rows gives 1.
     */
    static int generateKey(ServerContext ctx) throws DBException {
        final DBConnection dbc = ctx.getDBConnection();
        final PreparedStatement ps = dbc.prepare(BOM_NEXT_KEY);
        ResultSet rs = null;
        try {
            rs = dbc.query(ps);
            if (dbc.next(rs)) {
                int stepResultId = dbc.getInt(rs, 1);
                return stepResultId + 1;
            }
            return 1;
        } finally {
            dbc.close(rs);
            dbc.close(ps);
        }
    }
}
