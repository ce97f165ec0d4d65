/*
 * Stores named semaphores, each row holding a build id, user id, name, timestamp, active flag and
 * requestor, and lets a caller acquire or release one by name. create and update first validate
 * through sanityCheck. They then turn a negative build id into 0 and null strings into empty
 * strings before binding, and both set the live name to the current name afterwards. acquire runs
 * its statement and then reads the row back, judging success by whether the stored holder fields
 * now match the caller's. update and acquire use the live name as the key, so their objects need a
 * live name set by findById, findAll, prototype or create.
 */
package com.brinonix.services.server.manager;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.dbo.SemaphoreDBO;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.db.DBConnection;
import com.brinonix.services.server.db.DBException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Database access for named semaphores, including acquiring and releasing them.
 */
public class SemaphoreManager
{
    public static final String SEMAPHORE_FIND_ID = "semaphore.find.id";
    public static final String SEMAPHORE_FIND_ALL =  "semaphore.find.all";
    public static final String SEMAPHORE_ADD = "semaphore.add";
    public static final String SEMAPHORE_UPDATE = "semaphore.update";
    public static final String SEMAPHORE_DELETE = "semaphore.delete";
    public static final String SEMAPHORE_GET = "semaphore.get";
    public static final String SEMAPHORE_PUT = "semaphore.put";

    private SemaphoreManager()
    {
    }

    /**
     * Column 5 holds 'Y' for active; any other character reads as inactive.
     */
    private static SemaphoreDBO buildSemaphore(DBConnection dbc, ResultSet rs) throws DBException
    {
        SemaphoreDBO sema = new SemaphoreDBO();
        sema.setBuildId(dbc.getInt(rs,1));
        sema.setUserId(dbc.getString(rs,2));
        sema.setName(dbc.getString(rs,3));
        sema.setTimestamp(dbc.getInt(rs,4));
        sema.setActive(dbc.getChar(rs,5) == 'Y');
        sema.setRequestor(dbc.getString(rs,6));

        sema.setLiveName(sema.getName());
        return sema;
    }

    /**
     * A build id above 0 must name an existing build, while 0 or a negative id skips that check.
     * On create the name must be unused. On update the live name must also pass the name check,
     * and a new name is tested for collisions only when it differs from the live name, so keeping
     * the same name never collides with itself.
     */
    private static void sanityCheck(ServerContext ctx, SemaphoreDBO semaphore, boolean create) throws ServiceException
    {
        int buildId = semaphore.getBuildId();
        String name = semaphore.getName();
        String liveName = semaphore.getLiveName();

        SemaphoreDBO.sanityCheckName(name);

        if (buildId > 0 && !BuildManager.exists(ctx, buildId))
        {
            throw APIException.invalid("Build","ID");
        }

        if (create)
        {
            if (findById(ctx, name) != null)
            {
                throw semaphore.collision("Name", name);
            }
        }
        else
        {
            SemaphoreDBO.sanityCheckName(liveName);
            if (!liveName.equals(name))
            {
                if (findById(ctx, name) != null)
                {
                    throw semaphore.collision("Name", name);
                }
            }
        }
    }


    public static SemaphoreDBO create(ServerContext ctx, SemaphoreDBO semaphore) throws ServiceException
    {
        sanityCheck(ctx,semaphore,true);

        // Runs after sanityCheck, so a negative id has already skipped the build existence check
        // and is stored as 0.
        if (semaphore.getBuildId() < 0)
        {
            semaphore.setBuildId(0);
        }
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(SEMAPHORE_ADD);
        try
        {
            dbc.setInt(ps,1,semaphore.getBuildId());
            dbc.setString(ps,2,(semaphore.getUserId() != null) ? semaphore.getUserId() : "");
            dbc.setString(ps,3,semaphore.getName());
            dbc.setInt(ps,4,semaphore.getTimestamp());
            dbc.setChar(ps,5,semaphore.getActive() ? 'Y' : 'N');
            dbc.setString(ps,6,(semaphore.getRequestor() != null) ? semaphore.getRequestor() : "");
            dbc.execute(ps);
            semaphore.setLiveName(semaphore.getName());
            return semaphore;
        }
        finally
        {
            dbc.close(ps);
        }
    }

    public static SemaphoreDBO update(ServerContext ctx, SemaphoreDBO semaphore) throws ServiceException
    {
        sanityCheck(ctx,semaphore,false);
        if (semaphore.getBuildId() < 0)
        {
            semaphore.setBuildId(0);
        }

        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(SEMAPHORE_UPDATE);
        try
        {
            dbc.setString(ps,1,semaphore.getName());
            dbc.setInt(ps,2,semaphore.getBuildId());
            dbc.setString(ps,3,(semaphore.getUserId() != null) ? semaphore.getUserId() : "");
            dbc.setInt(ps,4,semaphore.getTimestamp());
            dbc.setChar(ps,5,semaphore.getActive() ? 'Y' : 'N');
            dbc.setString(ps,6,(semaphore.getRequestor() != null) ? semaphore.getRequestor() : "");
            // The live name selects the row, so the stored name can change to the value bound as
            // parameter 1.
            dbc.setString(ps,7,semaphore.getLiveName());
            dbc.execute(ps);
            semaphore.setLiveName(semaphore.getName());
            return semaphore;
        }
        finally
        {
            dbc.close(ps);
        }
    }

    /**
     * Checks the name first, then returns null when no row matches.
     */
    public static SemaphoreDBO findById(ServerContext ctx, String semaphoreName) throws ServiceException
    {
        SemaphoreDBO.sanityCheckName(semaphoreName);
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(SEMAPHORE_FIND_ID);
        try
        {
            dbc.setString(ps,1,semaphoreName);
            ResultSet rs = dbc.query(ps);
            return dbc.next(rs) ? buildSemaphore(dbc,rs) : null;
        }
        finally
        {
            dbc.close(ps);
        }
    }

    public static List<SemaphoreDBO> findAll(ServerContext ctx) throws ServiceException
    {
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(SEMAPHORE_FIND_ALL);
        try
        {
            ResultSet rs = dbc.query(ps);
            List<SemaphoreDBO> semas = new ArrayList<SemaphoreDBO>();
            while (dbc.next(rs))
            {
                semas.add(buildSemaphore(dbc,rs));
            }
            return semas;
        }
        finally
        {
            dbc.close(ps);
        }
    }

    public static void delete(ServerContext ctx, String semaphoreName) throws ServiceException
    {
        SemaphoreDBO.sanityCheckName(semaphoreName);
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(SEMAPHORE_DELETE);
        try
        {
            dbc.setString(ps,1,semaphoreName);
            dbc.execute(ps);
        }
        finally
        {
            dbc.close(ps);
        }
    }

    /**
     * Changes the passed object: a negative build id becomes 0, and a null user id or requestor
     * becomes an empty string, so the later comparison sees the same values that were bound. The
     * statement is keyed by the live name and also binds the current time as whole seconds since
     * the epoch, cast to int.
     */
    public static boolean acquire(ServerContext ctx, SemaphoreDBO semaphore) throws ServiceException
    {
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(SEMAPHORE_GET);
        if (semaphore.getBuildId() < 0)
        {
            semaphore.setBuildId(0);
        }
        if (semaphore.getUserId() == null)
        {
            semaphore.setUserId("");
        }
        if (semaphore.getRequestor() == null)
        {
            semaphore.setRequestor("");
        }
        try
        {
            dbc.setInt(ps,1,semaphore.getBuildId());
            dbc.setString(ps,2,semaphore.getUserId());
            dbc.setInt(ps,3,(int)(System.currentTimeMillis() / 1000));
            dbc.setString(ps,4,semaphore.getRequestor());
            dbc.setString(ps,5,semaphore.getLiveName());
            dbc.execute(ps);

            // Success is judged from the row as it now stands, not from a count of changed rows.
            // If another holder's values remain, for example build id 7 against the caller's 0,
            // the comparison fails and false is returned. A missing row also gives false.
            SemaphoreDBO loaded = findById(ctx, semaphore.getLiveName());
            return (loaded != null && loaded.getBuildId() == semaphore.getBuildId() && loaded.getUserId().equals(semaphore.getUserId()) && loaded.getRequestor().equals(semaphore.getRequestor()));
        }
        finally
        {
            dbc.close(ps);
        }
    }

    /**
     * Runs the release statement for the given name only; no other field of a semaphore takes
     * part.
     */
    public static void release(ServerContext ctx, String semaphoreName) throws ServiceException
    {
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare(SEMAPHORE_PUT);
        try
        {
            dbc.setString(ps,1,semaphoreName);
            dbc.execute(ps);
        }
        finally
        {
            dbc.close(ps);
        }
    }

    /**
     * data[0] holds the semaphore name. An empty name, or one with no matching row, yields a new
     * empty semaphore.
     */
    public static SemaphoreDBO prototype(ServerContext ctx, Object[] data) throws ServiceException
    {
        String name = TextUtils.toString(data[0], null);
        if (!TextUtils.isEmpty(name))
        {
            SemaphoreDBO sem = findById(ctx, name);
            if (sem != null)
            {
                return sem;
            }
        }
        return new SemaphoreDBO();
    }
}
