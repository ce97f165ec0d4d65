/*
 * Serves the collector API commands: invoke sends each numeric command code to a private handler.
 * That handler reads its parameters from the APIRequest, checks permission on the ServerContext's
 * auth context, calls CollectorManager or CollectorPropertyManager, and writes results back as
 * named entries on the connection. The single shared instance reports its codes through
 * getCommandList and declares the collector data lock for each write command through
 * getRequiredLocks. Collector properties are ordered by sequence number, and the add, delete, move
 * and copy handlers shift the neighbouring entries' numbers to open or close the slot being
 * changed. Most write handlers log an audit event on success, and several also log a separate
 * event when an APIException is raised.
 */
package com.brinonix.services.server.api.commands;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.api.APIRequest;
import com.brinonix.services.common.api.Permission;
import com.brinonix.services.common.dbo.CollectorDBO;
import com.brinonix.services.common.dbo.CollectorPropertyDBO;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.api.APIServerConnection;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.lock.Lock;
import com.brinonix.services.server.manager.CollectorManager;
import com.brinonix.services.server.manager.CollectorPropertyManager;
import com.brinonix.services.server.util.RequiredLockList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CollectorCommands extends AbstractCommandProvider {
    /**
     * The constructor is private, so this field holds the only instance and every dispatch goes
     * through it.
     */
    public static final CollectorCommands instance = new CollectorCommands();

    private CollectorCommands() {
    }

    /**
     * Each code listed here needs a matching case in invoke; a code without one falls through to
     * unknownCommand.
     */
    private static final int[] COMMAND_LIST =
            new int[] {5122, 5121,
                    5137, 5139, 5138,
                    5140, 5142,
                    5141, 5143, 5144};

    @Override
    public int[] getCommandList() {
        return COMMAND_LIST;
    }

    /**
     * Only the commands that write collector data are mapped to COLLECTOR_DATA_LOCK. The reads,
     * 5122 and 5121 have no entry here, so getRequiredLocks returns null for them.
     */
    private static Map<Integer, RequiredLockList> locks = new HashMap<Integer, RequiredLockList>();

    static {
        locks.put(5137, new RequiredLockList(new Lock[] { Lock.COLLECTOR_DATA_LOCK }));
        locks.put(5140, new RequiredLockList(new Lock[] { Lock.COLLECTOR_DATA_LOCK }));
        locks.put(5138, new RequiredLockList(new Lock[] { Lock.COLLECTOR_DATA_LOCK }));
        locks.put(5141, new RequiredLockList(new Lock[] { Lock.COLLECTOR_DATA_LOCK }));
        locks.put(5139, new RequiredLockList(new Lock[] { Lock.COLLECTOR_DATA_LOCK }));
        locks.put(5142, new RequiredLockList(new Lock[] { Lock.COLLECTOR_DATA_LOCK }));
        locks.put(5143, new RequiredLockList(new Lock[] { Lock.COLLECTOR_DATA_LOCK }));
        locks.put(5144, new RequiredLockList(new Lock[] { Lock.COLLECTOR_DATA_LOCK }));
    }

    @Override
    public RequiredLockList getRequiredLocks(int command) {
        return locks.get(command);
    }

    /**
     * No handler in this class acquires a lock itself; the collector data lock is only declared
     * for write codes through getRequiredLocks.
     */
    public void invoke(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
        int cmd = req.getCommand();
        switch (cmd) {
        case 5122:
            findCollectorById(conn, req);
            break;
        case 5121:
            findAllCollectors(conn, req);
            break;
        case 5137:
            addCollector(conn, req);
            break;
        case 5139:
            updateCollector(conn, req);
            break;
        case 5138:
            deleteCollector(conn, req);
            break;
        case 5140:
            addCollectorEntry(conn, req);
            break;
        case 5142:
            updateCollectorEntry(conn, req);
            break;
        case 5141:
            deleteCollectorEntry(conn, req);
            break;
        case 5143:
            moveCollectorEntry(conn, req);
            break;
        case 5144:
            copyCollectorEntry(conn, req);
            break;
        default:
            throw unknownCommand(cmd);
        }
    }

    /**
     * No permission check is made for this read, and unlike the other ID-taking handlers it also
     * rejects an empty ID, not just an absent one.
     */
    private void findCollectorById(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
        // Parse request params
        ServerContext ctx = conn.getServerContext();

        String collectorId = getReqCollectorId(req);
        if (TextUtils.isEmpty(collectorId)) {
            throw APIException.invalid("Collector", "ID");
        }

        CollectorDBO dbCollector = CollectorManager.findById(ctx, collectorId);
        // The DBO entry is written even when no collector matched, so the client receives a null
        // entry rather than an error. The property list is added only when it has at least one
        // element.
        conn.writeEntry("collector.DBO", dbCollector);
        if (dbCollector != null) {
            Collection<CollectorPropertyDBO> props = dbCollector.getCollectorProperties();
            if (props != null && props.size() > 0) {
                conn.writeEntry("collector.prop.LIST", props);
            }
        }
    }

    private void findAllCollectors(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
        ServerContext ctx = conn.getServerContext();
        conn.writeEntry("collector.LIST", CollectorManager.findAll(ctx));
    }

    /**
     * Properties sent in collector.prop.LIST are attached before create, so a collector and its
     * initial entries come in one request; an absent list attaches null.
     */
    private void addCollector(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
        ServerContext ctx = conn.getServerContext();

        CollectorDBO collector = getReqCollector(req);
        collector.setProperties(getReqProperties(req));

        // Make change
        try {
            // The permission check sits inside the try, so a denial raised as an APIException is
            // audited as CollectorNoCreate in the same way as a failed create.
            ctx.getAuthContext().checkPerm(Permission.AddCollector);

            collector = CollectorManager.create(ctx, collector);
            ctx.logAudit("CollectorCreated", new String[] {collector.getCollectorId()});
        } catch (APIException apie) {
            // collector still refers to the DBO parsed from the request here, because the
            // reassignment from create never took place.
            ctx.logAudit("CollectorNoCreate", new String[] {collector.getCollectorId()});
            throw apie;
        }

        conn.writeEntry("collector.DBO", collector);
        Collection<CollectorPropertyDBO> props = collector.getCollectorProperties();
        if (props != null && props.size() > 0) {
            conn.writeEntry("collector.prop.LIST", props);
        }
    }

    private void updateCollector(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
        ServerContext ctx = conn.getServerContext();

        // Permission is checked before parsing, so a denied caller gets the permission error even
        // if the request body is malformed.
        ctx.getAuthContext().checkPerm(Permission.EditCollector);

        // Parse request params
        CollectorDBO collector = getReqCollector(req);

        // Make change
        try {
            collector = CollectorManager.update(ctx, collector);
        } catch (Throwable e) {
            throw e;
        }

        conn.writeEntry("collector.DBO", collector);

        // The audit is logged only after the response is written, so an IOException from
        // writeEntry leaves no CollectorUpdated entry.
        ctx.logAudit("CollectorUpdated", new String[] {collector.getCollectorId()});
    }

    /**
     * The ID is only required to be present; an empty string is passed straight to
     * CollectorManager.delete.
     */
    private void deleteCollector(APIServerConnection conn, APIRequest req) throws ServiceException {
        ServerContext ctx = conn.getServerContext();

        // Parse request params
        String collectorId = getReqCollectorId(req);

        // Make change
        try {
            ctx.getAuthContext().checkPerm(Permission.DeleteCollector);

            CollectorManager.delete(ctx, collectorId);
            ctx.logAudit("CollectorDeleted", new String[] {collectorId});
        } catch (APIException apie) {
            ctx.logAudit("CollectorNoRem", new String[] {collectorId});
            throw apie;
        }
    }

    private void addCollectorEntry(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
        ServerContext ctx = conn.getServerContext();
        ctx.getAuthContext().checkPerm(Permission.EditCollector);

        // Parse request params
        CollectorPropertyDBO prop = getReqProperty(req);

        // Make change
        try {
            // The manager takes a position that is the DBO's sequence number minus one, the same
            // offset copyCollectorEntry reverses with +1. For example, a new entry with sequence
            // number 3 shifts every entry from position 2 up to 0x7FFFFFFE (Integer.MAX_VALUE - 1)
            // up by one, freeing its slot before create inserts it.
            CollectorManager.incrementSequenceNumbers(ctx, prop.getCollectorId(), prop.getSequenceNumber() - 1, 0x7FFFFFFE);

            prop = CollectorPropertyManager.create(ctx, prop);
        } catch (APIException apie) {
            ctx.logAudit("CollectorNoAdd", new String[] {prop.getPropertyName(), prop.getCollectorId()});
            throw apie;
        }

        conn.writeEntry("collector.prop.DBO", prop);

        ctx.logAudit("CollectorPropCreated", new String[] {prop.getPropertyName(), prop.getCollectorId()});
    }

    private void updateCollectorEntry(APIServerConnection conn, APIRequest req) throws IOException, ServiceException {
        ServerContext ctx = conn.getServerContext();
        ctx.getAuthContext().checkPerm(Permission.EditCollector);

        // Parse request params
        CollectorPropertyDBO prop = getReqProperty(req);

        // Perform modification
        try {
            prop = CollectorPropertyManager.update(ctx, prop);
        } catch (Throwable e) {
            throw e;
        }

        conn.writeEntry("collector.prop.DBO", prop);

        ctx.logAudit("CollectorPropUpdated", new String[] {prop.getPropertyName(), prop.getCollectorId()});
    }

    private void deleteCollectorEntry(APIServerConnection conn, APIRequest req) throws ServiceException {
        ServerContext ctx = conn.getServerContext();
        ctx.getAuthContext().checkPerm(Permission.EditCollector);

        String collectorId = getReqCollectorId(req);
        int zeroBasedSequenceNumber = getReqSequenceNumber(req);

        // Perform modification
        try {
            // The delete runs before the decrement so the removed entry is not itself renumbered.
            // The later entries then shift down by one to fill its position.
            CollectorPropertyManager.delete(ctx, collectorId, zeroBasedSequenceNumber);
            CollectorManager.decrementSequenceNumbers(ctx, collectorId, zeroBasedSequenceNumber, 0x7FFFFFFE);
        } catch (APIException apie) {
            // The sequence number is turned into a string by concatenation with an empty string so
            // that it fits the String[] audit arguments.
            ctx.logAudit("CollectorNoDel", new String[] {"" + zeroBasedSequenceNumber, collectorId});
            throw apie;
        }

        ctx.logAudit("CollectorPropDeleted", new String[] {"" + zeroBasedSequenceNumber, collectorId});
    }

    private void moveCollectorEntry(APIServerConnection conn, APIRequest req) throws ServiceException {
        ServerContext ctx = conn.getServerContext();
        ctx.getAuthContext().checkPerm(Permission.EditCollector);

        String collectorId = getReqCollectorId(req);
        int fromIndex = getReqFromIndex(req);
        int toIndex = getReqToIndex(req);

        // Make sure there is change
        if (fromIndex != toIndex) {
            // This parks the moved entry at Integer.MIN_VALUE. Request indexes are never negative,
            // so that value lies outside both ranges shifted below and the parked entry is left
            // untouched.
            CollectorManager.setSequenceNumber(ctx, collectorId, fromIndex, Integer.MIN_VALUE);

            // When moving toward the end, for example from 1 to 4, the entries in between move
            // back by one. When moving toward the start, from 4 to 1, they move forward by one.
            // Either way, the position toIndex is left free for the parked entry.
            if (fromIndex < toIndex) {
                CollectorManager.decrementSequenceNumbers(ctx, collectorId, fromIndex, toIndex);
            } else {
                CollectorManager.incrementSequenceNumbers(ctx, collectorId, toIndex, fromIndex);
            }

            // The parked entry takes the position freed by the shift, which completes the move in
            // three manager calls.
            CollectorManager.setSequenceNumber(ctx, collectorId, Integer.MIN_VALUE, toIndex);
        }
    }

    private void copyCollectorEntry(APIServerConnection conn, APIRequest req) throws ServiceException {
        ServerContext ctx = conn.getServerContext();
        ctx.getAuthContext().checkPerm(Permission.EditCollector);

        String collectorId = getReqCollectorId(req);
        int fromIndex = getReqFromIndex(req);
        int toIndex = getReqToIndex(req);

        // The copy gets sequence number toIndex + 1, and for Integer.MAX_VALUE that wraps to
        // Integer.MIN_VALUE, the parking value used by moveCollectorEntry. Negative values were
        // already rejected by getReqToIndex.
        if (toIndex == Integer.MAX_VALUE) {
            throw APIException.invalid("Collector", "toIndex");
        }

        // Property lookup uses the one-based sequence number, so the zero-based fromIndex is
        // raised by one. The found DBO is then reused as the template for the new entry.
        CollectorPropertyDBO prop = CollectorPropertyManager.findById(ctx, collectorId, fromIndex + 1);
        prop.setSequenceNumber(toIndex + 1);
        prop.setLiveSequenceNumber(-1);

        // The source was read before this shift, so the shift cannot change which entry is copied.
        // The shift runs before create so that position toIndex is free when the copy is inserted.
        CollectorManager.incrementSequenceNumbers(ctx, collectorId, toIndex, 0x7FFFFFFE);
        CollectorPropertyManager.create(ctx, prop);
    }

    private String getReqCollectorId(APIRequest req) throws APIException {
        // A null default means only an absent key fails here; an empty string is returned as is.
        String collId = req.getString("collector.id", null);
        if (collId == null) {
            throw APIException.missing("collector.id");
        }
        return collId;
    }

    private int getReqSequenceNumber(APIRequest req) throws APIException {
        // With a default of -1, an absent key and any negative value both fail the check below and
        // are reported alike as missing.
        int seq = req.getInt("collector.property.seq", -1);

        if (seq < 0) {
            throw APIException.missing("collector.property.seq");
        }
        return seq;
    }

    private CollectorDBO getReqCollector(APIRequest req) throws APIException {
        Object[] data = req.getArray("collector.DBO");
        if (data == null) {
            throw APIException.missing("collector.DBO");
        }
        return new CollectorDBO().fromArray(data);
    }

    private CollectorPropertyDBO getReqProperty(APIRequest req) throws APIException {
        Object[] data = req.getArray("collector.prop.DBO");
        if (data == null) {
            throw APIException.missing("collector.prop.DBO");
        }
        return new CollectorPropertyDBO().fromArray(data);
    }

    /**
     * An absent list gives null rather than an empty list, and collector.setProperties receives
     * that null.
     */
    private List<CollectorPropertyDBO> getReqProperties(APIRequest req) throws APIException {
        Object[] list = req.getArray("collector.prop.LIST");
        if (list == null) {
            return null;
        }

        List<CollectorPropertyDBO> props = new ArrayList<CollectorPropertyDBO>(list.length);
        for (Object prop : list) {
            // Each list element must itself be an Object[]; anything else makes the cast throw
            // ClassCastException instead of an APIException.
            props.add(new CollectorPropertyDBO().fromArray((Object[]) prop));
        }
        return props;
    }

    private int getReqFromIndex(APIRequest req) throws APIException {
        // With a default of -1, an absent key and a negative index both report
        // collector.from.index as missing.
        int from = req.getInt("collector.from.index", -1);
        if (from < 0) {
            throw APIException.missing("collector.from.index");
        }
        return from;
    }

    private int getReqToIndex(APIRequest req) throws APIException {
        // This is the same check as getReqFromIndex; zero is a valid position.
        int to = req.getInt("collector.to.index", -1);
        if (to < 0) {
            throw APIException.missing("collector.to.index");
        }
        return to;
    }
}
