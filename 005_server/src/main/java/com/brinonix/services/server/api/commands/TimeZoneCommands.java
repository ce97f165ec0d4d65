/*
 * Serves the time zone API commands: invoke maps each request code to a handler that reads the
 * request, calls TimeZoneManager with the connection's ServerContext and writes the result under
 * timeZone.LIST or timeZone.DBO. The two reads check no permission. Create, delete and update each
 * check their own permission first, then take the time zone data lock themselves and release it in
 * a finally block. This frees the lock whether the manager call succeeds or throws.
 */
package com.brinonix.services.server.api.commands;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.api.APIRequest;
import com.brinonix.services.common.api.Permission;
import com.brinonix.services.common.dbo.TimeZoneDBO;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.api.APIServerConnection;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.lock.Lock;
import com.brinonix.services.server.manager.TimeZoneManager;

import java.io.IOException;
import java.util.List;

public class TimeZoneCommands extends AbstractCommandProvider {
    public static final TimeZoneCommands instance = new TimeZoneCommands();

    private TimeZoneCommands(){}

    /**
     * Each code here has a case in invoke.
     */
    private static final int[] COMMAND_LIST = new int[]{
            5633,
            5634,
            5649,
            5651,
            5650,
    };

    public int[] getCommandList() {
        return COMMAND_LIST;
    }

    public void invoke(APIServerConnection conn, APIRequest req)
            throws IOException, ServiceException {
        int cmd = req.getCommand();
        switch (cmd) {
            case 5633:
                findTimeZoneAll(conn, req); break;
            case 5634:
                findTimeZoneById(conn, req); break;
            case 5649:
                createTimeZone(conn, req); break;
            case 5650:
                deleteTimeZone(conn, req); break;
            case 5651:
                updateTimeZone(conn, req); break;
            default:
                throw unknownCommand(cmd);
        }
    }

    private void findTimeZoneAll(APIServerConnection conn, APIRequest req)
            throws IOException, ServiceException {
        ServerContext ctx = conn.getServerContext();
        List<TimeZoneDBO> list = TimeZoneManager.findAll(ctx);
        conn.writeEntry("timeZone.LIST", list);
    }

    private void findTimeZoneById(APIServerConnection conn, APIRequest req)
            throws IOException, ServiceException {
        // The zone id is checked before the context is fetched; a missing or empty id fails with
        // an invalid TimeZone ID error.
        String zoneId = req.getString("timezone.zoneId", null);
        if ( TextUtils.isEmpty( zoneId ) ) {
            throw APIException.invalid("TimeZone", "ID");
        }
        ServerContext ctx = conn.getServerContext();
        TimeZoneDBO dbTimeZone = TimeZoneManager.findById(ctx, zoneId);
        conn.writeEntry("timeZone.DBO", dbTimeZone);
    }

    private void createTimeZone(APIServerConnection conn, APIRequest req)
            throws IOException, ServiceException {
        ServerContext ctx = conn.getServerContext();
        // The permission check comes before taking the lock, so a refused caller never holds or
        // waits for it.
        ctx.getAuthContext().checkPerm(Permission.AddTimeZones);

        // Everything from here on runs under the lock, including parsing the request DBO, and a
        // parse failure still reaches the release in finally.
        Lock lock = Lock.TIMEZONE_DATA_LOCK.lock();
        try {
            TimeZoneDBO zone = getReqDBO(req);
            conn.writeEntry("timeZone.DBO", TimeZoneManager.create(ctx, zone));
        } finally {
            // The release is skipped when lock() returned null.
            if (lock != null) {
                lock.release();
            }
        }
    }

    private void deleteTimeZone(APIServerConnection conn, APIRequest req)
            throws ServiceException {
        ServerContext ctx = conn.getServerContext();
        ctx.getAuthContext().checkPerm(Permission.DeleteTimeZones);

        Lock lock = Lock.TIMEZONE_DATA_LOCK.lock();
        try {
            String zoneId = req.getString("timezone.zoneId", null);
            // Validation happens inside the locked block, so an empty id still releases the lock
            // through finally. Nothing is written back on a successful delete.
            if ( TextUtils.isEmpty(zoneId) ) {
                throw APIException.invalid("TimeZone", "ID");
            }
            TimeZoneManager.delete(ctx, zoneId);
        } finally {
            if (lock != null) {
                lock.release();
            }
        }
    }

    private void updateTimeZone(APIServerConnection conn, APIRequest req)
            throws IOException, ServiceException {
        ServerContext ctx = conn.getServerContext();
        // Editing needs EditTimeZones. As in create, the lock covers both parsing and the manager
        // update.
        ctx.getAuthContext().checkPerm(Permission.EditTimeZones);

        Lock lock = Lock.TIMEZONE_DATA_LOCK.lock();
        try {
            TimeZoneDBO zone = getReqDBO(req);
            conn.writeEntry("timeZone.DBO",  TimeZoneManager.update(ctx, zone));
        } finally {
            if (lock != null) {
                lock.release();
            }
        }
    }
    private TimeZoneDBO getReqDBO(APIRequest req)
            throws APIException {
        // An absent timeZone.DBO array raises a missing-parameter error instead of building an
        // empty DBO.
        Object[] data = req.getArray("timeZone.DBO");
        if (data == null) {
            throw APIException.missing("timeZone.DBO");
        }
        return new TimeZoneDBO().fromArray(data);
    }
}
