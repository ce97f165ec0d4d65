/*
 * Maps selector property rows to and from SelectorPropertyDBO objects. It uses the same six-column
 * layout that SelectorManager reads: selector id, level, property name, value, operator code and
 * required flag. Both create and update write level 0 for property rows. The live property name
 * records which stored row an object came from, so update can find that row after the name
 * changes. SelectorManager calls buildSelectorProperty while assembling a selector, and it reuses
 * the insert statement for the selector's own row.
 */
package com.brinonix.services.server.manager;

import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.dbo.SelectorPropertyDBO;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.db.DBConnection;
import com.brinonix.services.server.db.DBException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Database access for the properties of selectors.
 */
public class SelectorPropertyManager
{
    private static final char REQUIRED_YES = '1';
    private static final char REQUIRED_NO = '0';

    static final String SELECTOR_ADD_PROPERTY = "selector.add.property";
    static final String SELECTOR_DELETE_PROPERTY = "selector.delete.property";
    static final String SELECTOR_FIND_PROPERTY_ID = "selector.find.property.id";
    static final String SELECTOR_UPDATE_PROPERTY = "selector.update.property";

    private SelectorPropertyManager()
    {
    }

    /**
     * Reads the current row without advancing it; column 2, the level, is not read here.
     */
    public static SelectorPropertyDBO buildSelectorProperty(ServerContext ctx, ResultSet rs) throws DBException
    {
        DBConnection dbc = ctx.getDBConnection();
        SelectorPropertyDBO sp = new SelectorPropertyDBO();
        sp.setSelectorId(dbc.getString(rs,1));
        sp.setPropertyName(dbc.getString(rs,3));
        sp.setPropertyValue(dbc.getString(rs,4));
        sp.setOperator(SelectorPropertyDBO.Operator.fromDB(dbc.getString(rs,5)));
        // Any character other than '1' reads as not required, including the space stored on a
        // selector's own row.
        sp.setRequired(dbc.getChar(rs,6) == REQUIRED_YES);
        sp.setLivePropertyName(sp.getPropertyName());
        return sp;
    }

    /**
     * Returns null when no row matches both the selector id and the property name.
     */
    public static SelectorPropertyDBO findById(ServerContext ctx, String findSelectorId, String propertyName) throws APIException,DBException
    {
        SelectorPropertyDBO.sanityCheckSelector(findSelectorId);
        SelectorPropertyDBO.sanityCheckPropertyName(propertyName);

        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(SELECTOR_FIND_PROPERTY_ID);
        try
        {
            dbc.setString(ps,1,findSelectorId);
            dbc.setString(ps,2,propertyName);
            ResultSet rs = dbc.query(ps);
            return dbc.next(rs) ? buildSelectorProperty(ctx,rs) : null;
        }
        finally
        {
            dbc.close(ps);
        }
    }

    public static SelectorPropertyDBO create(ServerContext ctx, SelectorPropertyDBO prop) throws DBException
    {
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(SELECTOR_ADD_PROPERTY);
        try
        {
            dbc.setString(ps,1,prop.getSelectorId());
            dbc.setInt(ps,2,0);
            dbc.setString(ps,3,prop.getPropertyName());
            dbc.setString(ps,4,prop.getPropertyValue());
            dbc.setString(ps,5,prop.getOperator().code);
            dbc.setChar(ps,6,prop.getRequired() ? REQUIRED_YES : REQUIRED_NO);
            dbc.execute(ps);
            return prop;
        }
        finally
        {
            dbc.close(ps);
        }
    }

    /**
     * The row is located by selector id and live property name, so the name itself can be changed;
     * parameters 1 to 5 carry the new level, name, value, operator and flag. When no row matched,
     * a line is printed and the live name is left unchanged, so a retry still targets the old
     * name. Otherwise the live name becomes the new name.
     */
    public static SelectorPropertyDBO update(ServerContext ctx, SelectorPropertyDBO prop) throws DBException
    {
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(SELECTOR_UPDATE_PROPERTY);
        try
        {
            dbc.setInt(ps,1,0);
            dbc.setString(ps,2,prop.getPropertyName());
            dbc.setString(ps,3,prop.getPropertyValue());
            dbc.setString(ps,4,prop.getOperator().code);
            dbc.setChar(ps,5,prop.getRequired() ? REQUIRED_YES : REQUIRED_NO);
            dbc.setString(ps,6,prop.getSelectorId());
            dbc.setString(ps,7,prop.getLivePropertyName());
            if (dbc.execute(ps) == 0)
            {
                System.out.println("Could not update row with selectorId=["+prop.getSelectorId()+"] and prop=["+prop.getPropertyName()+']');
            }
            else
            {
                prop.setLivePropertyName(prop.getPropertyName());
            }
            return prop;
        }
        finally
        {
            dbc.close(ps);
        }
    }

    /**
     * Matches on every stored field, not only the key. A prop whose value, operator or flag
     * differs from the stored row therefore deletes nothing, and the returned count is 0.
     */
    public static int delete(ServerContext ctx, SelectorPropertyDBO prop) throws DBException
    {
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(SELECTOR_DELETE_PROPERTY);
        try
        {
            dbc.setString(ps,1,prop.getSelectorId());
            dbc.setString(ps,2,prop.getPropertyName());
            dbc.setString(ps,3,prop.getPropertyValue());
            dbc.setString(ps,4,prop.getOperator().code);
            dbc.setChar(ps,5,prop.getRequired() ? REQUIRED_YES : REQUIRED_NO);
            return dbc.execute(ps);
        }
        finally
        {
            dbc.close(ps);
        }
    }

    /**
     * data[0] is the selector id and data[1] the property name. A new empty property is returned
     * when the id is empty or no row matches.
     */
    public static SelectorPropertyDBO prototype(ServerContext ctx, Object[] data) throws APIException, DBException
    {
        String selectorId = TextUtils.toString(data[0], null);
        String propertyName = TextUtils.toString(data[1],null);
        if (!TextUtils.isEmpty(selectorId))
        {
            SelectorPropertyDBO prop = findById(ctx, selectorId, propertyName);
            if (prop != null)
            {
                return prop;
            }
        }
        return new SelectorPropertyDBO();
    }
}
