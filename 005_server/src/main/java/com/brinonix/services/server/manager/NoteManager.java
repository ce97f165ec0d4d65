/*
 * Stores notes as database rows of timestamp, user, type, project, target and a key to text held
 * by BlockManager, so each write touches both stores. Creating saves the text first and inserts
 * the row with the returned key, while updating rewrites only the block text. The two finders read
 * rows through buildNote and fetch each note's text. Deleting removes the block and then the row
 * matched on all six columns, and the bulk deletes run a finder and delete each result. Every
 * public method takes the caller's ServerContext for its database connection.
 */
package com.brinonix.services.server.manager;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.dbo.NoteDBO;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.db.DBConnection;
import com.brinonix.services.server.db.DBException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class NoteManager
{
	/**
	 * Every member is static, so no instance is ever created.
	 */
	private NoteManager()
	{
	}
	
	private static final String NOTE_ADD           = "note.add";
	private static final String NOTE_DELETE        = "note.delete";
	private static final String NOTE_FIND_PROJECT  = "note.find.project";
	private static final String NOTE_FIND_TARGET   = "note.find.target";
	
	/**
	 * Reads columns 1 to 6 of the current row in the same order that create binds them; with
	 * withData false only the data key is set and no BlockManager lookup is made.
	 */
	public static NoteDBO buildNote(ServerContext ctx, ResultSet rs, boolean withData) throws DBException
	{
		DBConnection dbc = ctx.getDBConnection();
		
		NoteDBO note = new NoteDBO();
		note.setCreatedTimestamp( dbc.getInt(rs, 1) );
		note.setUserId( dbc.getInt(rs, 2) );
		note.setType( dbc.getString(rs, 3) );
		note.setProjectId( dbc.getInt(rs, 4) );
		note.setTargetId( dbc.getString(rs, 5) );
		note.setDataKey( dbc.getString(rs, 6) );
		
		if( withData )
		{
			note.setDataText( BlockManager.findById(ctx, note.getDataKey()) );
		}
		
		return note;
	}
	
	public static NoteDBO create(ServerContext ctx, NoteDBO note) throws ServiceException
	{
		NoteDBO.sanityCheckTarget( note.getTargetId() );
		NoteDBO.sanityCheckProject( note.getProjectId() );
		
		note.setDataKey( BlockManager.create(ctx, note.getDataText()) );
		
		// A caller may supply its own timestamp; zero or less means none, so the current time in
		// seconds is used, e.g. 1700000000123 ms becomes 1700000000.
		if( note.getCreatedTimestamp() <= 0 )
		{
			note.setCreatedTimestamp( (int) (System.currentTimeMillis() / 1000) );
		}
		
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(NOTE_ADD);
		try
		{
			dbc.setInt   (ps, 1, note.getCreatedTimestamp());
			dbc.setInt   (ps, 2, note.getUserId());
			dbc.setString(ps, 3, note.getType());
			dbc.setInt   (ps, 4, note.getProjectId());
			dbc.setString(ps, 5, note.getTargetId());
			dbc.setString(ps, 6, note.getDataKey());
			
			dbc.execute(ps);
			
			return note;
		}
		finally
		{
			// Closing in finally releases the statement even when a setter or execute throws.
			dbc.close(ps);
		}
	}
	
	/**
	 * Needs a note whose data key is already set, such as one from a finder, because only the
	 * block behind that key is rewritten.
	 */
	public static NoteDBO update(ServerContext ctx, NoteDBO note) throws ServiceException
	{
		// Type, target, and project are not changeable, only the data.
		
		NoteDBO.sanityCheckTarget( note.getTargetId() );
		NoteDBO.sanityCheckProject( note.getProjectId() );
		
		BlockManager.update( ctx, note.getDataKey(), note.getDataText() );
		
		return note;
	}
	
	public static List<NoteDBO> findByProject(ServerContext ctx, int projectId) throws ServiceException
	{
		NoteDBO.sanityCheckProject(projectId);
		
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(NOTE_FIND_PROJECT);
		try
		{
			dbc.setInt(ps, 1, projectId);
			ResultSet rs = dbc.query(ps);
			
			List<NoteDBO> notes = new ArrayList<>();
			while( dbc.next(rs) )
			{
				notes.add( buildNote(ctx, rs, true) );
			}
			
			return notes;
		}
		finally
		{
			dbc.close(ps);
		}
	}
	
	public static List<NoteDBO> findByTarget(ServerContext ctx, String targetId) throws ServiceException
	{
		NoteDBO.sanityCheckTarget(targetId);
		
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(NOTE_FIND_TARGET);
		try
		{
			dbc.setString(ps, 1, targetId);
			ResultSet rs = dbc.query(ps);
			
			List<NoteDBO> notes = new ArrayList<>();
			while( dbc.next(rs) )
			{
				notes.add( buildNote(ctx, rs, true) );
			}
			
			return notes;
		}
		finally
		{
			dbc.close(ps);
		}
	}

	public static void delete(ServerContext ctx, NoteDBO note) throws ServiceException
	{
		NoteDBO.sanityCheckTarget( note.getTargetId() );
		NoteDBO.sanityCheckProject( note.getProjectId() );

		// delete text content
		BlockManager.delete(ctx, note.getDataKey());
		
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(NOTE_DELETE);
		try
		{
			dbc.setInt   (ps, 1, note.getCreatedTimestamp());
			dbc.setInt   (ps, 2, note.getUserId());
			dbc.setString(ps, 3, note.getType());
			dbc.setInt   (ps, 4, note.getProjectId());
			dbc.setString(ps, 5, note.getTargetId());
			dbc.setString(ps, 6, note.getDataKey());
			
			dbc.execute(ps);
		}
		finally
		{
			dbc.close(ps);
		}
	}
	
	public static void deleteByProject(ServerContext ctx, int projectId) throws ServiceException
	{
		NoteDBO.sanityCheckProject(projectId);
		
		// The finder has read its full list and closed its statement before any delete runs, so
		// deletes never overlap an open result set.
		for( NoteDBO note : findByProject(ctx, projectId) )
		{
			delete(ctx, note);
		}
	}
	
	public static void deleteByTarget(ServerContext ctx, String targetId) throws ServiceException
	{
		NoteDBO.sanityCheckTarget(targetId);
		
		for( NoteDBO note : findByTarget(ctx, targetId) )
		{
			delete(ctx, note);
		}
	}
	
	/**
	 * Ignores both arguments and returns a new, empty note.
	 */
	public static NoteDBO prototype(ServerContext ctx, Object[] data)
	{
		return new NoteDBO();
	}
}
