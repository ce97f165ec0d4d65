/*
 * Reads and writes selectors, whose own row and property rows share one row layout: the selector's
 * own row has an empty property name, and each property is a further row carrying the same
 * selector id. buildSelector and buildParentOnly turn result rows into SelectorDBO objects. The
 * lookup, create, update and delete methods bind parameters to named statements from the
 * DBConnection and close them in finally blocks. Reads are filtered through the AuthContext level
 * check. The live selector id on each object records the key last read or written, so a later
 * update can find the stored row even after the id has been changed.
 */
package com.brinonix.services.server.manager;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.dbo.MessageDBO;
import com.brinonix.services.common.dbo.SelectorDBO;
import com.brinonix.services.common.dbo.SelectorPropertyDBO;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.api.AuthContext;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.db.DBConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class SelectorManager
{
    private static final Logger log = Logger.getLogger(SelectorManager.class.getName());

    private static final String SELECTOR_DELETE = "selector.delete";
    private static final String SELECTOR_EXISTS = "selector.exists";
    private static final String SELECTOR_FIND_ALL = "selector.find.all";
    private static final String SELECTOR_FIND_ID = "selector.find.id";
    private static final String SELECTOR_INUSE_CRON = "selector.inuse.cron";
    private static final String SELECTOR_INUSE_PROJECT  = "selector.inuse.project";
    private static final String SELECTOR_INUSE_SELECTOR = "selector.inuse.selector";
    private static final String SELECTOR_INUSE_STEP = "selector.inuse.step";
    private static final String SELECTOR_LEVEL = "selector.level";
    private static final String SELECTOR_UPDATE = "selector.update";
    private static final String SELECTOR_UPDATE_KEY = "selector.update.key";

    /**
     * Consumes rows from the current one to the end of the result set, so the caller must already
     * have advanced rs onto the first row. Rows with an empty property name in column 3 become the
     * selector itself, and all other rows become its properties. If the selector row's level fails
     * the access check, the loop stops and null is returned, and any properties gathered so far
     * are dropped. Null is also returned when no selector row appears at all. Properties are
     * attached only after the loop, so their order relative to the selector row does not matter.
     */
    public static SelectorDBO buildSelector(ServerContext ctx, ResultSet rs) throws ServiceException
    {
        List<SelectorPropertyDBO> props = new ArrayList<SelectorPropertyDBO>();
        DBConnection dbc = ctx.getDBConnection();

        SelectorDBO selector = null;
        do
        {
            String propName = dbc.getString(rs,3);
            if (TextUtils.isEmpty(propName))
            {
                selector = buildParentOnly(ctx, rs);
                if (selector == null)
                {
                    break;
                }
            }
            else
            {
                SelectorPropertyDBO sp = SelectorPropertyManager.buildSelectorProperty(ctx, rs);
                props.add(sp);
            }
        } while (dbc.next(rs));
        if (selector != null)
        {
            selector.setProperties(props);
        }
        return selector;
    }

    /**
     * Reads only the selector columns (id in column 1, level in column 2) from the current row. It
     * returns null when the caller's access does not allow that level, so callers must handle
     * null. The live id starts equal to the id read from the database.
     */
    public static SelectorDBO buildParentOnly(ServerContext ctx, ResultSet rs) throws ServiceException
    {
        DBConnection dbc = ctx.getDBConnection();
        SelectorDBO sel = null;
        int level = dbc.getInt(rs,2);
        if (ctx.getAuthContext().canAccess(level))
        {
            sel = new SelectorDBO();
            sel.setSelectorId(dbc.getString(rs, 1));
            sel.setLevel(level);
            sel.setLiveSelectorId(sel.getSelectorId());
        }
        return sel;
    }

    public static boolean exists(ServerContext ctx, String selectorId) throws ServiceException
    {
        return exists(ctx, selectorId, true);
    }

    /**
     * Returns false for an empty id without touching the database. With makeLevelCheck false, any
     * stored row counts; create and update rely on this so that an id held by a selector the
     * caller cannot see is still treated as taken.
     */
    public static boolean exists(ServerContext ctx, String selectorId, boolean makeLevelCheck) throws ServiceException
    {
        if (TextUtils.isEmpty(selectorId))
        {
            return false;
        }

        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(SELECTOR_EXISTS);
        try
        {
            dbc.setString(ps,1,selectorId);
            dbc.setString(ps,2,"");
            ResultSet rs = dbc.query(ps);
            // Only the first row is looked at; its column 1 holds the level that is checked
            // against the caller's access.
            return (dbc.next(rs) && (!makeLevelCheck || ctx.getAuthContext().canAccess(dbc.getInt(rs,1))));
        }
        finally
        {
            dbc.close(ps);
        }
    }

    /**
     * Returns null both when no row matches and when the caller cannot access the selector's
     * level, so callers cannot tell these two cases apart.
     */
    public static SelectorDBO findById(ServerContext ctx, String findSelectorId) throws ServiceException
    {
        SelectorDBO.sanityCheck(findSelectorId);
        AuthContext auth = ctx.getAuthContext();

        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(SELECTOR_FIND_ID,ctx);
        try
        {
            dbc.setString(ps,1,findSelectorId);
            ResultSet rs = dbc.query(ps);
            // buildSelector expects to start on a row, which is why the first next call happens
            // here.
            if (!dbc.next(rs))
            {
                return null;
            }
            SelectorDBO sel = buildSelector(ctx,rs);
            if (sel == null || !auth.canAccess(sel.getLevel()))
            {
                return null;
            }
            return sel;
        }
        finally
        {
            dbc.close(ps);
        }
    }

    /**
     * Lists selectors without their properties. A row whose level the caller cannot access comes
     * back from buildParentOnly as null, and that value is added to the list as it is.
     */
    public static List<SelectorDBO> findAll(ServerContext ctx) throws ServiceException
    {
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(SELECTOR_FIND_ALL,ctx);
        try
        {
            dbc.setString(ps,1,"");
            ResultSet rs = dbc.query(ps);

            List<SelectorDBO> selectors = new ArrayList<SelectorDBO>();
            while (dbc.next(rs))
            {
                selectors.add(buildParentOnly(ctx,rs));
            }
            return selectors;
        }
        finally
        {
            dbc.close(ps);
        }
    }

    /**
     * Inserts the selector's own row through the property insert statement, with an empty name,
     * value and operator and a space as the required flag; buildSelector later recognises exactly
     * this shape as the selector row. Each property is then inserted in turn through
     * SelectorPropertyManager.create, which writes level 0 for property rows.
     */
    public static SelectorDBO create(ServerContext ctx, SelectorDBO selector) throws ServiceException
    {
        SelectorDBO.sanityCheck(selector.getSelectorId());

        // Checked without the level test, so an id already used at any level is rejected.
        if (exists(ctx,selector.getSelectorId(),false))
        {
            log.warning("SelectorManager.create: bad id: " + selector.getSelectorId());
            throw APIException.invalid("Selector","ID");
        }

        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(SelectorPropertyManager.SELECTOR_ADD_PROPERTY);
        try
        {
            dbc.setString(ps,1,selector.getSelectorId());
            dbc.setInt(ps,2,selector.getLevel());
            dbc.setString(ps,3,"");
            dbc.setString(ps,4,"");
            dbc.setString(ps,5,"");
            dbc.setChar(ps,6,' ');
            dbc.execute(ps);
        }
        finally
        {
            dbc.close(ps);
        }
        for (SelectorPropertyDBO prop : selector.getProperties())
        {
            SelectorPropertyManager.create(ctx,prop);
        }
        selector.setLiveSelectorId(selector.getSelectorId());
        return selector;
    }

    /**
     * The live id names the stored row to change and must be one the caller can access; the
     * selector id holds the new value. Example: live id "a" with selector id "b" is a rename, and
     * it is allowed only when no selector "b" exists at any level. The main row is updated first.
     * SELECTOR_UPDATE_KEY is then run with the new and old ids. Finally the live id is moved to
     * "b", so the next update targets the renamed row.
     */
    public static SelectorDBO update(ServerContext ctx, SelectorDBO selector) throws ServiceException
    {
        SelectorDBO.sanityCheck(selector.getSelectorId());
        selector.checkLive();
        if (!exists(ctx,selector.getLiveSelectorId()))
        {
            log.warning("SelectorManager.update: bad id: " + selector.getLiveSelectorId());
            throw APIException.invalid("Selector","ID");
        }

        boolean rename = (!selector.getSelectorId().equals(selector.getLiveSelectorId()));
        if (rename)
        {
            if (exists(ctx,selector.getSelectorId(),false))
            {
                throw selector.collision("ID",selector.getSelectorId());
            }
        }

        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(SELECTOR_UPDATE);
        try
        {
            dbc.setString(ps,1,selector.getSelectorId());
            dbc.setInt(ps,2,selector.getLevel());
            dbc.setString(ps,3,selector.getLiveSelectorId());
            dbc.execute(ps);
        }
        finally
        {
            dbc.close(ps);
        }

        // Same condition as rename, since the live id has not yet been changed at this point.
        if (!selector.getLiveSelectorId().equals(selector.getSelectorId()))
        {
            ps = dbc.prepare(SELECTOR_UPDATE_KEY);
            try
            {
                dbc.setString(ps,1,selector.getSelectorId());
                dbc.setString(ps,2,selector.getLiveSelectorId());
                dbc.execute(ps);
            }
            finally
            {
                dbc.close(ps);
            }
        }
        selector.setLiveSelectorId(selector.getSelectorId());
        return selector;
    }

    /**
     * Looks for the first reference to the selector in projects, project steps, crons and other
     * selectors, in that order. It returns an audit message describing the first one found, or
     * null when none is found. If the selector cannot be found or accessed, a bare object holding
     * the given id is used, so the message still names it.
     */
    public static MessageDBO inuse(ServerContext ctx, String selectorId) throws ServiceException
    {
        SelectorDBO sel = findById(ctx,selectorId);
        if (sel == null)
        {
            sel = new SelectorDBO();
            sel.setSelectorId(selectorId);
        }
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(SELECTOR_INUSE_PROJECT);
        try
        {
            dbc.setString(ps,1,selectorId);
            ResultSet rs = dbc.query(ps);
            if (dbc.next(rs))
            {
                return inuseMessage(sel.getSelectorId(), "Project", dbc.getString(rs,1));
            }
        }
        finally
        {
            dbc.close(ps);
        }

        ps = dbc.prepare(SELECTOR_INUSE_STEP);
        try
        {
            dbc.setString(ps,1,selectorId);
            ResultSet rs = dbc.query(ps);
            if (dbc.next(rs))
            {
                // A step reference reports both the project from column 1 and the step from column
                // 2.
                return inuseMessage(sel.getSelectorId(), "Project", dbc.getString(rs,1), "Step", dbc.getString(rs,2));
            }
        }
        finally
        {
            dbc.close(ps);
        }

        ps = dbc.prepare(SELECTOR_INUSE_CRON);
        try
        {
            dbc.setString(ps,1,selectorId);
            ResultSet rs = dbc.query(ps);
            if (dbc.next(rs))
            {
                return inuseMessage(sel.getSelectorId(), "Cron", dbc.getString(rs,1));
            }
        }
        finally
        {
            dbc.close(ps);
        }

        ps = dbc.prepare(SELECTOR_INUSE_SELECTOR);
        try
        {
            dbc.setString(ps,1,selectorId);
            ResultSet rs = dbc.query(ps);
            if (dbc.next(rs))
            {
                return inuseMessage(sel.getSelectorId(), "Selector", dbc.getString(rs,1));
            }
        }
        finally
        {
            dbc.close(ps);
        }
        return null;
    }

    /**
     * A missing selector gets level -1 from getLevelForSelector and skips the access check. An
     * existing selector at a level the caller cannot access is rejected with the same invalid-ID
     * error that the other methods use. Deletion is refused with the in-use message whenever any
     * reference exists.
     */
    public static void delete(ServerContext ctx, String selectorId) throws ServiceException
    {
        SelectorDBO.sanityCheck(selectorId);
        int level = getLevelForSelector(ctx, selectorId);
        if (level >= 0 && !ctx.getAuthContext().canAccess(level))
        {
            log.warning("SelectorManager.delete: bad id: " + selectorId);
            throw APIException.invalid("Selector","ID");
        }

        MessageDBO msg = inuse(ctx,selectorId);
        if (msg != null)
        {
            throw new APIException(msg);
        }

        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(SELECTOR_DELETE);
        try
        {
            dbc.setString(ps,1,selectorId);
            dbc.execute(ps);
        }
        finally
        {
            dbc.close(ps);
        }
    }

    /**
     * Returns the stored level without any access check, or -1 when no row matches.
     */
    public static int getLevelForSelector(ServerContext ctx, String selectorId) throws ServiceException
    {
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(SELECTOR_LEVEL);
        try
        {
            dbc.setString(ps,1,selectorId);
            ResultSet rs = dbc.query(ps);
            return dbc.next(rs) ? dbc.getInt(rs,1) : -1;
        }
        finally
        {
            dbc.close(ps);
        }
    }

    /**
     * data[0] holds the selector id. An empty, missing or inaccessible id yields a new empty
     * selector instead of null.
     */
    public static SelectorDBO prototype(ServerContext ctx, Object[] data) throws ServiceException
    {
        String selectorId = TextUtils.toString(data[0], null);
        if (!TextUtils.isEmpty(selectorId))
        {
            SelectorDBO sel = findById(ctx, selectorId);
            if (sel != null)
            {
                return sel;
            }
        }
        return new SelectorDBO();
    }

    /**
     * Builds the in-use message for a single referencing object; the mask 5 is binary 101.
     */
    private static MessageDBO inuseMessage(String me, String otherType, String otherId)
    {
        MessageDBO msg = new MessageDBO(MessageDBO.Severity.AUDIT, "GenericInUse", "Selector", me, otherType, otherId);
        msg.setIndirectionMask(5);
        return msg;
    }

    /**
     * Variant for a reference held inside a parent object, carrying two extra arguments; its mask
     * 21 is binary 10101.
     */
    private static MessageDBO inuseMessage(String me, String otherTypeParent, String otherIdParent, String otherTypeChild, String otherIdChild)
    {
        MessageDBO msg = new MessageDBO(MessageDBO.Severity.AUDIT, "GenericInUse", "Selector", me, otherTypeParent, otherIdParent, otherTypeChild, otherIdChild);
        msg.setIndirectionMask(21);
        return msg;
    }

}
