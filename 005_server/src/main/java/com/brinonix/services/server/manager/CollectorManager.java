/*
 * Manages collectors, each kept as a parent row plus property rows, through named prepared
 * statements on the request's DBConnection. Creation stores the parent and then hands each
 * property to CollectorPropertyManager. Renaming rewrites the id and then fixes the collector and
 * server rows that refer to it. The live id on a CollectorDBO records the id it is stored under,
 * so update can compare it with the requested id to detect a rename. Changes go through dirty to
 * mark the collector, and the sequence methods shift one-based positions that callers pass as
 * zero-based.
 */
package com.brinonix.services.server.manager;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.dbo.CollectorDBO;
import com.brinonix.services.common.dbo.CollectorPropertyDBO;
import com.brinonix.services.common.dbo.MessageDBO;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.db.DBConnection;
import com.brinonix.services.server.db.DBException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CollectorManager {

    private final static Logger log = Logger.getLogger( CollectorManager.class.getName() );

    private final static String COLLECTOR_DELETE = "collector.delete";
    private final static String COLLECTOR_DIRTY = "collector.dirty";
    private final static String COLLECTOR_EXISTS = "collector.exists";
    private final static String COLLECTOR_FIND_ID = "collector.find.id";
    private final static String COLLECTOR_FIND_ALL_PARENTS = "collector.find.all.parents";
    private final static String COLLECTOR_INUSE_COLLECTOR = "collector.inuse.collector";
    private final static String COLLECTOR_INUSE_SERVER = "collector.inuse.server";
    private final static String COLLECTOR_RENAME_COLLECTOR = "collector.rename.collector";
    private final static String COLLECTOR_RENAME_SERVER = "collector.rename.server";
    private final static String COLLECTOR_SEQ_DECREMENT = "collector.sequence.decrement";
    private final static String COLLECTOR_SEQ_INCREMENT = "collector.sequence.increment";
    private final static String COLLECTOR_SEQ_SET = "collector.sequence.set";
    private final static String COLLECTOR_UPDATE = "collector.update";

    /**
     * Statements run in this order after a rename, each given the new id and then the old one.
     */
    private final static String[] RENAME_FIXUPS = {
        COLLECTOR_RENAME_COLLECTOR,
        COLLECTOR_RENAME_SERVER };

    private CollectorManager() {
    }

    /**
     * The row at the cursor supplies only the collector id; the loop then consumes every remaining
     * row of the result set, turning each into a property. The caller must already have moved to
     * the first row.
     */
    public static CollectorDBO buildCollector( ServerContext ctx, ResultSet rs )
        throws DBException {

        DBConnection dbc = ctx.getDBConnection();

        CollectorDBO collector = buildParentOnly( ctx, rs );

        while (dbc.next( rs )) {
            collector.addCollectorProperty( CollectorPropertyManager.buildCollectorProperty( ctx, rs ) );
        }
        return collector;
    }

    /**
     * Sets the live id equal to the id read from column 1, so an object loaded here counts as
     * stored and unrenamed.
     */
    public static CollectorDBO buildParentOnly( ServerContext ctx, ResultSet rs )
        throws DBException {
        CollectorDBO collector = new CollectorDBO();
        collector.setCollectorId( ctx.getDBConnection().getString( rs, 1 ) );
        collector.setLiveCollectorId( collector.getCollectorId() );
        return collector;
    }

    /**
     * Returns null when no row matches; an empty id throws instead.
     */
    public static CollectorDBO findById( ServerContext ctx, String findCollectorId )
        throws ServiceException {

        if (TextUtils.isEmpty( findCollectorId )) {
            throw APIException.invalid( "Collector", "ID" );
        }

        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare( COLLECTOR_FIND_ID );
        try {
            dbc.setString( ps, 1, findCollectorId );
            ResultSet rs = dbc.query( ps );

            if (dbc.next( rs )) {
                return buildCollector( ctx, rs );
            }
        } finally {
            dbc.close(ps);
        }
        return null;
    }

    /**
     * Loads parents only, so the returned collectors carry no properties.
     */
    public static List<CollectorDBO> findAll( ServerContext ctx )
        throws ServiceException {

        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare( COLLECTOR_FIND_ALL_PARENTS );
        try {
            ResultSet rs = dbc.query( ps );
            List<CollectorDBO> collectors = new ArrayList<CollectorDBO>();
            while (dbc.next( rs )) {
                collectors.add( buildParentOnly( ctx, rs ) );
            }
            return collectors;
        } finally {
            dbc.close(ps);
        }
    }

    public static void dirty( ServerContext ctx, String collectorId )
        throws ServiceException {

        // An unknown id is reported as invalid before the collector is marked dirty.
        if (!exists( ctx, collectorId )) {
            throw APIException.invalid( "Collector", "ID" );
        }
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare( COLLECTOR_DIRTY );
        try {
            dbc.setString( ps, 1, collectorId );
            dbc.execute( ps );
        } finally {
            dbc.close(ps);
        }
    }

    public static CollectorDBO create( ServerContext ctx, CollectorDBO collector )
        throws ServiceException {
        collector.checkDead();
        String collectorId = collector.getCollectorId();

        // exists also throws on an empty id, so a blank id never reaches the insert.
        if ( exists( ctx, collectorId ) ) {
            throw collector.collision( "ID", collectorId );
        }

        DBConnection dbc = ctx.getDBConnection();

        // The parent is recorded with the property insert, using blank strings, flags 'N' and 'Y'
        // and 0 as its values.
        PreparedStatement ps = dbc.prepare( "collector.add.property" );
        try
        {
            dbc.setString( ps, 1, collector.getCollectorId( ) );
            dbc.setString( ps, 2, "" );
            dbc.setString( ps, 3, "" );
            dbc.setChar( ps, 4, 'N' );
            dbc.setString( ps, 5, "" );
            dbc.setChar( ps, 6, 'Y' );
            dbc.setInt( ps, 7, 0 );
            
            dbc.execute( ps );
        } finally {
            dbc.close(ps);
        }

        List<CollectorPropertyDBO> collectorProperties = collector.getCollectorProperties();
        for (CollectorPropertyDBO cpdb : collectorProperties) {
            CollectorPropertyManager.create( ctx, cpdb );
        }

        // The live id is set only after every insert, so the object counts as stored only once all
        // properties are written; audit entries follow, one per property.
        collector.setLiveCollectorId( collector.getCollectorId() );
        for (CollectorPropertyDBO cpdb : collectorProperties) {
            ctx.logAudit( "CollectorPropCreated", new String[] { cpdb.getPropertyName(), collector.getCollectorId() } );
        }
        
        return collector;
    }

    public static CollectorDBO update( ServerContext ctx, CollectorDBO collector )
        throws ServiceException {
        collector.checkLive();

        String liveId = collector.getLiveCollectorId();

        // The stored id must exist; an empty live id throws from exists.
        if (!exists( ctx, liveId )) {
            throw collector.badId();
        }

        String collectorId = collector.getCollectorId();
        boolean rename = !liveId.equals( collectorId );
        if (rename) {

            if ( TextUtils.isEmpty( collectorId ) ) {
                throw collector.badId();
            }

            if ( exists( ctx, collectorId ) ) {
                throw collector.collision( "ID", collectorId );
            }

            DBConnection dbc = ctx.getDBConnection();

            // Parameter 1 is the new id and parameter 2 the old id, which selects the row.
            PreparedStatement ps = dbc.prepare( COLLECTOR_UPDATE );
            try
            {
                dbc.setString( ps, 1, collectorId );
                dbc.setString( ps, 2, liveId );
                dbc.execute( ps );
            } finally {
                dbc.close(ps);
            }

            collector.setLiveCollectorId( collectorId );

            // A failing fixup is logged as a warning and the loop goes on, so the rename stands
            // even if some references keep the old id.
            for( String fixup : RENAME_FIXUPS )
            {
                try
                {
                    ps = dbc.prepare( fixup );
                    try {
                        dbc.setString( ps, 1, collectorId );
                        dbc.setString( ps, 2, liveId );
                        dbc.execute( ps );
                    } finally {
                        dbc.close(ps);
                    }
                } catch (DBException dbe)
                {
                    log.log(Level.WARNING, "!!!", dbe );
                }
            }

            collector.setLiveCollectorId( collectorId );
            // Either way the collector is marked dirty under its current id, which after a rename
            // is the new one; without a rename nothing else is written here.
            dirty(ctx, collectorId );
        } else {
            dirty(ctx, collectorId );
        }
        
        return collector;
    }

    /**
     * A reference from a server is checked before one from another collector, and the first match
     * becomes the in-use message; null means neither refers to the id.
     */
    public static MessageDBO inuse( ServerContext ctx, String collectorId )
        throws ServiceException
    {
        DBConnection dbc = ctx.getDBConnection();

        PreparedStatement ps = dbc.prepare( COLLECTOR_INUSE_SERVER );
        try
        {
            dbc.setString( ps, 1, collectorId );
            ResultSet rs = dbc.query( ps );
            if ( dbc.next( rs ) )
            {
                return MessageDBO.inUse("Collector", collectorId, "Server", dbc.getString( rs, 1 ) );
            }
        } finally {
            dbc.close(ps);
        }

        ps = dbc.prepare( COLLECTOR_INUSE_COLLECTOR );
        try
        {
            dbc.setString( ps, 1, collectorId );
            ResultSet rs = dbc.query( ps );
            if ( !dbc.next( rs ) )
            {
                return null;
            }
            return MessageDBO.inUse("Collector", collectorId, "Collector", dbc.getString( rs, 1 ) );
        } finally {
            dbc.close(ps);
        }
    }

    /**
     * The collector must exist and be unused before its row is deleted; the in-use message is
     * thrown as it is.
     */
    public static void delete( ServerContext ctx, String collectorId ) throws ServiceException {
        if (!exists( ctx, collectorId )) {
            throw APIException.invalid( "Collector", "ID" );
        }

        MessageDBO msg = inuse( ctx, collectorId );
        if (msg != null) {
            throw new APIException( msg );
        }

        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare( COLLECTOR_DELETE );
        try {
            dbc.setString( ps, 1, collectorId );
            dbc.execute( ps );
        } finally {
            dbc.close(ps);
        }
    }

    /**
     * Checks existence only; the id is not tested against any access level.
     */
    public static void checkAccess( ServerContext ctx, String collectorId )
        throws ServiceException {
        if ( !exists( ctx, collectorId ) ) {
            throw APIException.invalid( "Collector", "ID" );
        }
    }

    /**
     * An empty id throws instead of returning false.
     */
    public static boolean exists( ServerContext ctx, String collectorId )
        throws ServiceException {

        if (TextUtils.isEmpty( collectorId )) {
            throw APIException.invalid( "Collector", "ID" );
        }

        DBConnection dbc = ctx.getDBConnection();

        PreparedStatement ps = dbc.prepare( COLLECTOR_EXISTS );
        try {
            dbc.setString( ps, 1, collectorId );
            ResultSet rs = dbc.query( ps );
            return dbc.next( rs );
        } finally {
            dbc.close(ps);
        }
    }

    /**
     * Zero-based positions become one-based values: startingHere 2 and endingHere 5 are sent as 3
     * and 6, followed by the collector id.
     */
    public static void decrementSequenceNumbers(ServerContext ctx, String collectorId, int startingHere, int endingHere) throws ServiceException
    {
        DBConnection dbc = ctx.getDBConnection();

        PreparedStatement ps = dbc.prepare( COLLECTOR_SEQ_DECREMENT );
        try {
            dbc.setInt( ps, 1, startingHere + 1 );
            dbc.setInt( ps, 2, endingHere + 1 );
            dbc.setString( ps, 3, collectorId );
            dbc.execute( ps );
        } finally {
            dbc.close(ps);
        }
    }
    
    public static void incrementSequenceNumbers(ServerContext ctx, String collectorId, int startingHere, int endingHere) throws ServiceException
    {
        DBConnection dbc = ctx.getDBConnection();

        PreparedStatement ps = dbc.prepare( COLLECTOR_SEQ_INCREMENT );
        try {
            dbc.setInt( ps, 1, startingHere + 1 );
            dbc.setInt( ps, 2, endingHere + 1 );
            dbc.setString( ps, 3, collectorId );
            dbc.execute( ps );
        } finally {
            dbc.close(ps);
        }
    }
    
    /**
     * The new position goes first and the old one second, each plus one; moving from 0 to 3 sends
     * 4 and then 1.
     */
    public static void setSequenceNumber(ServerContext ctx, String collectorId, int oldZeroBasedSeq, int newZeroBasedSeq ) throws ServiceException
    {
        DBConnection dbc = ctx.getDBConnection();

        PreparedStatement ps = dbc.prepare( COLLECTOR_SEQ_SET );
        try {
            dbc.setInt( ps, 1, newZeroBasedSeq + 1 );
            dbc.setInt( ps, 2, oldZeroBasedSeq + 1 );
            dbc.setString( ps, 3, collectorId );
            dbc.execute( ps );
        } finally {
            dbc.close(ps);
        }
    }

    /**
     * Uses data[0] as an id; when it is null or no collector has it, an empty CollectorDBO is
     * returned. An empty string is not null, so it reaches findById and is rejected there.
     */
    public static CollectorDBO prototype( ServerContext ctx, Object[] data ) throws ServiceException {
        String collId = TextUtils.toString( data[0], null );
        if (collId != null)
        {
            CollectorDBO coll = findById( ctx, collId );
            if (coll != null)
            {
                coll.setLiveCollectorId( collId );
                return coll;
            }
        }
        return new CollectorDBO();
    }
}
