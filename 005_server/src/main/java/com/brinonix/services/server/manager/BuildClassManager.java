/*
 * Stores, reads, renames and deletes build classes, each keyed by its name, by running named
 * prepared statements through the request's DBConnection. A class's id holds the name it is stored
 * under and its name holds the wanted one, so update sees a rename when the two differ. Access is
 * gated by numeric level: most lookups drop rows the caller's AuthContext cannot access, while
 * collision checks look past the level so a hidden name still counts as taken. Renames are copied
 * into the build, cron and project rows that refer to the class, and delete refuses while any such
 * reference exists.
 */
package com.brinonix.services.server.manager;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.dbo.BuildClassDBO;
import com.brinonix.services.common.dbo.MessageDBO;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.api.AuthContext;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.db.DBConnection;
import com.brinonix.services.server.db.DBException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class BuildClassManager {

    /**
     * Keys of statements looked up by DBConnection.prepare, not SQL text; the in-use keys also
     * become message codes in inuse.
     */
    private final static String CLASS_ADD = "class.add";
    private final static String CLASS_FIND_ALL = "class.find.all";
    private final static String CLASS_FIND_BY_NAME = "class.find.name";
    private final static String CLASS_DELETE = "class.delete";
    private final static String CLASS_INUSE_BUILD = "class.inuse.build";
    private final static String CLASS_INUSE_CRON = "class.inuse.cron";
    private final static String CLASS_INUSE_PROJECT = "class.inuse.project";
    private final static String CLASS_LEVEL = "class.level";
    private final static String CLASS_RENAME_BUILD = "class.rename.build";
    private final static String CLASS_RENAME_CRON = "class.rename.cron";
    private final static String CLASS_RENAME_PROJECT = "class.rename.project";
    private final static String CLASS_UPDATE = "class.update";

    private BuildClassManager() {
    }

    public static BuildClassDBO create( ServerContext ctx, BuildClassDBO buildClass ) throws ServiceException {
        buildClass.checkDead();
        String name = buildClass.getName();
        
        if ( TextUtils.isEmpty( name )) {
            throw buildClass.badName();
        }

        // The level check is off here so that a name held by a class the caller cannot see still
        // blocks creation.
        if (exists( ctx, name, false )) {
            throw buildClass.collision( "Name", name );
        }

        // The caller may only create a class at a level its AuthContext allows.
        ctx.getAuthContext().checkLevel( buildClass.getLevel() );

        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare( CLASS_ADD );
        try {
            dbc.setString( ps, 1, buildClass.getName() );
            dbc.setInt( ps, 2, buildClass.getLevel() );
            dbc.setInt( ps, 3, buildClass.getMaxBuilds() );
            dbc.setString( ps, 4, buildClass.getPurgeRule().code );
            dbc.setInt( ps, 5, buildClass.getPurgeDays() );
            dbc.setChar( ps, 6, buildClass.getPurgeType().code );
            dbc.setInt( ps, 7, buildClass.getPurgeChainProjectId() );
            // New rows are always stored as not deleted.
            dbc.setChar( ps, 8, 'N' ); // deleted
            dbc.setInt( ps, 9, buildClass.getEnterChainProjectId() );
            dbc.setInt( ps, 10, buildClass.getExitChainProjectId() );
            dbc.execute( ps );
        } finally {
            dbc.close(ps);
        }
        
        // The id is set only after the insert succeeds; from here on it marks the stored name that
        // update keys on.
        buildClass.setId( buildClass.getName() );

        
        return buildClass;

    }

    /**
     * Same as the three-argument form with the level check on, so a class the caller cannot access
     * is reported as absent.
     */
    public static boolean exists( ServerContext ctx, String name ) throws ServiceException {
        return exists( ctx, name, true );
    }

    /**
     * Reads the level from the first column of the class.level row; true needs a row and, when
     * makeLevelCheck is set, access to that level. An empty name throws instead of returning
     * false.
     */
    public static boolean exists( ServerContext ctx, String name, boolean makeLevelCheck ) throws ServiceException {
        if ( TextUtils.isEmpty( name )) {
            throw APIException.invalid( "Class", "Name" );
        }

        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare( CLASS_LEVEL );
        try {
            dbc.setString( ps, 1, name );
            ResultSet rs = dbc.query( ps );

            return dbc.next( rs ) && (!makeLevelCheck || ctx.getAuthContext().canAccess( dbc.getInt( rs, 1 ) ));
        } finally {
            dbc.close(ps);
        }
    }

    public static BuildClassDBO update( ServerContext ctx, BuildClassDBO buildClass ) throws ServiceException {
        buildClass.checkLive();
        String id = buildClass.getId() ;
        String name = buildClass.getName();
        // The id is the stored name, so a changed name means a rename, for example id "nightly"
        // with name "release".
        boolean rename = !id.equals( name );

        if (rename) {
            if ( TextUtils.isEmpty( name )) {
                throw buildClass.badName();
            }

            if (exists( ctx, name, false )) {
                throw buildClass.collision( "Name", name );
            }
        }

        AuthContext auth = ctx.getAuthContext();
        // -1 means no row under the stored name; a missing class and an inaccessible one both end
        // in badName.
        int oldLevel = getLevelByName( ctx, id );

        if (oldLevel < 0 || !auth.canAccess( oldLevel )) {
            throw buildClass.badName();
        }
        
        // The new level is only checked when it changes, so editing other fields needs access to
        // the current level alone.
        if (oldLevel != buildClass.getLevel()) {
            auth.checkLevel( buildClass.getLevel() );
        }

        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare( CLASS_UPDATE );
        try {
            dbc.setString( ps, 1, name );
            dbc.setInt( ps, 2, buildClass.getLevel() );
            dbc.setInt( ps, 3, buildClass.getMaxBuilds() );
            dbc.setString( ps, 4, buildClass.getPurgeRule().code );
            dbc.setInt( ps, 5, buildClass.getPurgeDays() );
            dbc.setChar( ps, 6, buildClass.getPurgeType().code );
            dbc.setInt( ps, 7, buildClass.getPurgeChainProjectId() );
            dbc.setInt( ps, 8, buildClass.getEnterChainProjectId() );
            dbc.setInt( ps, 9, buildClass.getExitChainProjectId() );
            // The row is matched on the old name, while parameter 1 writes the new one.
            dbc.setString( ps, 10, id );
            dbc.execute( ps );
        } finally {
            dbc.close(ps);
        }

        if (rename) {
            // The id moves to the new name before the references are renamed, so it stays on the
            // new name even if one of them then fails.
            buildClass.setId( buildClass.getName() );
            // Each of the three reference renames runs even if an earlier one failed; the first
            // DBException is kept and thrown after all have been tried, so the audit entry is then
            // skipped.
            DBException ex = null;

            try {
                ps = dbc.prepare( CLASS_RENAME_BUILD );
                try {
                    dbc.setString( ps, 1, name );
                    dbc.setString( ps, 2, id );
                    dbc.execute( ps );
                } finally {
                    dbc.close(ps);
                }
            } catch (DBException e) {
                ex = e;
            }

            try {
                ps = dbc.prepare( CLASS_RENAME_CRON );
                try {
                    dbc.setString( ps, 1, name );
                    dbc.setString( ps, 2, id );
                    dbc.execute( ps );
                } finally {
                    dbc.close(ps);
                }
            } catch (DBException e) {
                ex = ex == null ? e : ex;
            }

            try {
                ps = dbc.prepare( CLASS_RENAME_PROJECT );
                try {
                    dbc.setString( ps, 1, name );
                    dbc.setString( ps, 2, id );
                    dbc.execute( ps );
                } finally {
                    dbc.close(ps);
                }
            } catch (DBException e) {
                ex = ex == null ? e : ex;
            }

            if (ex != null) {
                throw ex;
            }
        }

        ctx.logAudit( "ClassUpdated", new String[] { name } );

        return buildClass;

    }

    /**
     * Checks builds, then cron entries, then projects, and returns an AUDIT message for the first
     * kind that still uses the name, or null when none does. A build hit carries two columns, the
     * others one.
     */
    public static MessageDBO inuse( ServerContext ctx, String name ) throws DBException {
        MessageDBO message = null;
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare( CLASS_INUSE_BUILD );
        try {
            dbc.setString( ps, 1, name );
            ResultSet rs = dbc.query( ps );
            if (dbc.next( rs )) {
                message = new MessageDBO( MessageDBO.Severity.AUDIT, CLASS_INUSE_BUILD, name,
                    dbc.getString( rs, 1 ), dbc.getString( rs, 2 ) );
            }
        } finally {
            dbc.close(ps);
        }

        if (message == null) {
            ps = dbc.prepare( CLASS_INUSE_CRON );
            try {
                dbc.setString( ps, 1, name );
                ResultSet rs = dbc.query( ps );
                if (dbc.next( rs ) ) {
                    message = new MessageDBO( MessageDBO.Severity.AUDIT, CLASS_INUSE_CRON, name, dbc.getString( rs, 1 ) );
                }
            } finally {
                dbc.close(ps);
            }
        }

        if (message == null) {
            ps = dbc.prepare( CLASS_INUSE_PROJECT );
            try {
                dbc.setString( ps, 1, name );
                ResultSet rs = dbc.query( ps );
                if (dbc.next( rs ) ) {
                    message = new MessageDBO( MessageDBO.Severity.AUDIT, CLASS_INUSE_PROJECT, name, dbc.getString( rs, 1 ) );
                }
            } finally {
                dbc.close(ps);
            }
        }

        return message;
    }

    public static List<BuildClassDBO> findAll( ServerContext ctx ) throws DBException {
        List<BuildClassDBO> list = new ArrayList<BuildClassDBO>();
        DBConnection dbc = ctx.getDBConnection();
        // This is the only statement prepared with the context as well, and every row found is
        // turned into an object.
        PreparedStatement ps = dbc.prepare( CLASS_FIND_ALL, ctx );
        try {
            ResultSet rs = dbc.query( ps );

            while (dbc.next( rs )) {
                list.add( buildBuildClass( ctx, rs ) );
            }
        } finally {
            dbc.close(ps);
        }
        return list;
    }

    /**
     * Returns null both when no class has the name and when its level (column 2) is not
     * accessible, so callers cannot tell the two apart.
     */
    public static BuildClassDBO findByName( ServerContext ctx, String name ) throws ServiceException {
        if (TextUtils.isEmpty( name )) {
            throw APIException.invalid( "Class", "Name" );
        }

        BuildClassDBO buildClass = null;
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare( CLASS_FIND_BY_NAME );
        try {
            dbc.setString( ps, 1, name );
            ResultSet rs = dbc.query( ps );
            if ( dbc.next( rs))
            {
                int level = dbc.getInt( rs, 2 );
                if (ctx.getAuthContext().canAccess( level ))
                {
                    buildClass = buildBuildClass( ctx, rs );
                }
            }
        } finally {
            dbc.close(ps);
        }
        return buildClass;
    }

    public static void delete( ServerContext ctx, String name ) throws ServiceException {

        if ( TextUtils.isEmpty( name )) {
            throw APIException.invalid( "Class", "Name" );
        }

        // A name that is absent, or whose level the caller cannot access, is rejected before the
        // in-use check.
        if ( !exists( ctx, name ) ) {
            throw APIException.collision( "Class", "Name", name );
        }

        // A class still used by a build, cron entry or project is not deleted; the message from
        // inuse is thrown as it is.
        MessageDBO inuse = inuse( ctx, name );
        if ( inuse != null ) {
            throw new APIException( inuse );
        }

        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare( CLASS_DELETE );
        try {
            dbc.setString( ps, 1, name );
            dbc.execute( ps );
        } finally {
            dbc.close(ps);
        }


    }

    /**
     * Returns the level from column 1 of the class.level row, or -1 when there is no row, with no
     * access check and no empty-name check.
     */
    public static int getLevelByName( ServerContext ctx, String name ) throws ServiceException {
        DBConnection dbc = ctx.getDBConnection();
        PreparedStatement ps = dbc.prepare( CLASS_LEVEL );
        try {
            dbc.setString( ps, 1, name );
            ResultSet rs = dbc.query( ps );
            return dbc.next( rs ) ? dbc.getInt( rs, 1 ) : -1;
        } finally {
            dbc.close(ps);
        }
    }

    /**
     * Maps one row to a BuildClassDBO, with id and name both set to column 1 so a later update
     * sees no rename. Column 8 is skipped; the enter and exit chain projects come from columns 9
     * and 10.
     */
    private static BuildClassDBO buildBuildClass( ServerContext ctx, ResultSet rs ) throws DBException {
        DBConnection dbc = ctx.getDBConnection();
        BuildClassDBO buildClass = new BuildClassDBO();

        String name = dbc.getString( rs, 1 );
        buildClass.setId( name );
        buildClass.setName( name );

        buildClass.setLevel( dbc.getInt( rs, 2 ) );
        buildClass.setMaxBuilds( dbc.getInt( rs, 3 ) );
        buildClass.setPurgeRule( BuildClassDBO.PurgeRule.fromDB( dbc.getString( rs, 4 ) ) );
        buildClass.setPurgeDays( dbc.getInt( rs, 5 ) );
        buildClass.setPurgeType( BuildClassDBO.PurgeType.fromDB( dbc.getChar( rs, 6 ) ) );
        buildClass.setPurgeChainProjectId( dbc.getInt( rs, 7 ) );
        buildClass.setEnterChainProjectId( dbc.getInt( rs, 9 ) );
        buildClass.setExitChainProjectId( dbc.getInt( rs, 10 ) );

        return buildClass;
    }
}
