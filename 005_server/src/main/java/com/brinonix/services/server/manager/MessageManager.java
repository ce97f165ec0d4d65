/*
 * Stores and reads log messages whose arguments live in a separate block store. create encodes the
 * arguments into one text with getArgs, saves it through BlockManager.create and stores the
 * returned key in the message row. buildMessage reads that key back and, when withArgs is set,
 * fetches the text and decodes it with setArgs. The three find methods share the same loop over
 * timestamp-filtered rows. The two purge methods delete each listed message's block first and then
 * the rows, because the block keys can only be read from those rows.
 */
package com.brinonix.services.server.manager;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.dbo.MessageDBO;
import com.brinonix.services.common.dbo.MessageDBO.Severity;
import com.brinonix.services.common.text.Hex;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.db.DBConnection;
import com.brinonix.services.server.db.DBException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class MessageManager
{
	private static final String SERVICES_LAYER = "ServicesLayer";
	
	private static final String MESSAGE_ADD              = "message.add";
	private static final String MESSAGE_DELETE_ALL       = "message.delete.all";
	private static final String MESSAGE_DELETE_NONERRORS = "message.delete.nonerrors";
	private static final String MESSAGE_FIND_AFTER       = "message.find.after";
	private static final String MESSAGE_FIND_BEFORE      = "message.find.before";
	private static final String MESSAGE_FIND_BETWEEN     = "message.find.between";
	
	/**
	 * Each argument passes through Hex.stringToHex before joining with this delimiter, and through
	 * Hex.hexToString after splitting.
	 */
	private static final char DELIM = ',';
	private static final char INDIRECTION_SENTINEL = '!';
	
	private MessageManager()
	{
		super();
	}
	
	/**
	 * When withArgs is false no block lookup is made, so setArgs gets null and the message ends
	 * with empty arguments and a mask of 0.
	 */
	public static MessageDBO buildMessage(ServerContext ctx, ResultSet rs, boolean withArgs) throws DBException
	{
		DBConnection dbc = ctx.getDBConnection();
			
		MessageDBO message = new MessageDBO();
		message.setTimestamp(dbc.getInt(rs, 1));
		message.setUserId(dbc.getInt(rs, 2));
		message.setProcessId(dbc.getInt(rs, 3));
		message.setSeverity(Severity.fromDB(dbc.getChar(rs, 4)));
		message.setType(dbc.getString(rs, 5));
		message.setMessageKey(dbc.getString(rs, 6));
		
		String dataKey = dbc.getString(rs, 7);
		message.setDataKey(dataKey);
		
		String argText = withArgs ? BlockManager.findById(ctx, dataKey) : null;
		setArgs(message, argText);
		
		return message;
	}
	
	/**
	 * The reverse of getArgs. For the text "!a,b" the split gives ["!a","b"]; the first element
	 * starts with the sentinel, so it is stripped and bit 0 is set, giving mask 1, before both are
	 * hex-decoded.
	 */
	private static void setArgs(MessageDBO message, String argText)
	{
		if(TextUtils.isEmpty(argText))
		{
			message.setArgs(MessageDBO.EMPTY);
			message.setIndirectionMask(0);
			return;
		}
		
		int mask = 0;
		String[] args = TextUtils.split(argText, DELIM);
		// Only the first 32 arguments are checked, since the mask is an int with one bit per
		// argument.
		for(int i=0, len=Math.min(args.length, 32); i<len; i++)
		{
			if(args[i].charAt(0) == INDIRECTION_SENTINEL)
			{
				args[i] = args[i].substring(1);
				mask |= 1 << i;
			}
		}
		
		message.setArgs(Hex.hexToString(args));
		message.setIndirectionMask(mask);
	}
	
	/**
	 * Hex-encodes each argument and joins them with commas, putting the sentinel before each
	 * argument whose mask bit is set. With two arguments and mask 2 the result is "x0,!x1". Null
	 * or empty arguments give "", which setArgs reads back as empty.
	 */
	private static String getArgs(MessageDBO message)
	{
		String[] args = Hex.stringToHex(message.getArgs());
		int len;
		if(args == null || (len = Math.min(args.length, 32)) == 0) return "";
		
		int mask = message.getIndirectionMask(); 
		
		StringBuilder sb = new StringBuilder();
		
		// Bit 0 is handled before the loop so that the delimiter only goes between elements, and
		// the loop's bit therefore starts at 2 for index 1.
		if((mask & 1) == 1) sb.append(INDIRECTION_SENTINEL);
		sb.append(args[0]);
		for(int i=1, bit=2; i<len; i++)
		{
			sb.append(DELIM);
			if((mask & bit) != 0) sb.append(INDIRECTION_SENTINEL);
			sb.append(args[i]);
			bit <<= 1;
		}
		
		// Arguments past the 32nd are appended without any sentinel, as the mask has no bits for
		// them.
		for(int i=len; i<args.length; i++)
		{
			sb.append(DELIM).append(args[i]);
		}
		
		return sb.toString();
	}
	
	public static MessageDBO create(ServerContext ctx, MessageDBO message) throws ServiceException
	{
		// A timestamp of zero or less is replaced with the current one before storing.
		if (message.getTimestamp()<=0)
		{
			message.setTimestamp();
		}
		MessageDBO.sanityCheckUserId(message.getUserId());
		MessageDBO.sanityCheckProcessId(message.getProcessId());
		
		// The block is written first so that its key can be bound as parameter 7 of the message
		// row.
		String dataKey = BlockManager.create(ctx, getArgs(message));
		
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(MESSAGE_ADD);
		try
		{
			dbc.setInt(ps, 1, message.getTimestamp());
			dbc.setInt(ps, 2, message.getUserId());
			dbc.setInt(ps, 3, message.getProcessId());
			dbc.setChar(ps, 4, message.getSeverity().code);
			dbc.setString(ps, 5, message.getType());
			dbc.setString(ps, 6, message.getMessageKey());
			dbc.setString(ps, 7, dataKey);
			
			dbc.execute(ps);
			return message;
		}
		finally
		{
			dbc.close(ps);
		}
	}
	
	public static MessageDBO logMessage(ServerContext ctx, Severity severity, String msgKey, String ... args) throws ServiceException
	{
		MessageDBO msg = new MessageDBO();
		msg.setTimestamp();
		msg.setUserId(ctx.getAuthContext().getUserId());
		// A null severity is stored as ERROR.
		msg.setSeverity(severity != null ? severity : Severity.ERROR);
		msg.setType(SERVICES_LAYER);
		msg.setMessageKey(msgKey);
		msg.setArgs(args);
		
		return create(ctx, msg);
	}
	
	public static List<MessageDBO> findBefore(ServerContext ctx, int timestamp) throws ServiceException
	{
		// The two-argument overloads always load arguments from the block store.
		return findBefore(ctx, timestamp, true);
	}
	
	public static List<MessageDBO> findBefore(ServerContext ctx, int timestamp, boolean withArgs) throws ServiceException
	{
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(MESSAGE_FIND_BEFORE);
		try
		{
			dbc.setInt(ps, 1, timestamp);
			ResultSet rs = dbc.query(ps);
			List<MessageDBO> messages = new ArrayList<MessageDBO>();
			while (dbc.next(rs))
			{
				messages.add(buildMessage(ctx, rs, withArgs));
			}
			return messages;
		}
		finally
		{
			dbc.close(ps);
		}
	}
	
	public static List<MessageDBO> findBetween(ServerContext ctx, int beginningTimestamp, int endingTimestamp) throws ServiceException
	{
		return findBetween(ctx, beginningTimestamp, endingTimestamp, true);
	}
	
	public static List<MessageDBO> findBetween(ServerContext ctx, int beginningTimestamp, int endingTimestamp, boolean withArgs) throws ServiceException
	{
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(MESSAGE_FIND_BETWEEN);
		try
		{
			dbc.setInt(ps, 1, beginningTimestamp);
			dbc.setInt(ps, 2, endingTimestamp);
			ResultSet rs = dbc.query(ps);
			List<MessageDBO> messages = new ArrayList<MessageDBO>();
			while (dbc.next(rs))
			{
				messages.add(buildMessage(ctx, rs, withArgs));
			}
			return messages;
		}
		finally
		{
			dbc.close(ps);
		}
	}
	
	public static List<MessageDBO> findAfter(ServerContext ctx, int timestamp) throws ServiceException
	{
		return findAfter(ctx, timestamp, true);
	}
	
	public static List<MessageDBO> findAfter(ServerContext ctx, int timestamp, boolean withArgs) throws ServiceException
	{
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(MESSAGE_FIND_AFTER);
		try
		{
			dbc.setInt(ps, 1, timestamp);
			ResultSet rs = dbc.query(ps);
			List<MessageDBO> messages = new ArrayList<MessageDBO>();
			while (dbc.next(rs))
			{
				messages.add(buildMessage(ctx, rs, withArgs));
			}
			return messages;
		}
		finally
		{
			dbc.close(ps);
		}
	}
	
	/**
	 * Block data is deleted before the rows, since the keys are read from those rows; the kept
	 * errors keep theirs. Arguments are not loaded because only the data keys are needed.
	 */
	public static void purgeNonErrorsAsOf(ServerContext ctx, int purgeBeforeThisTimestamp) throws ServiceException
	{
		for (MessageDBO message : MessageManager.findBefore(ctx, purgeBeforeThisTimestamp, false))
		{
			// Only ERROR messages keep their blocks; the block of every other severity is removed
			// before the row delete.
			if (message.getSeverity() != Severity.ERROR) BlockManager.delete(ctx, message.getDataKey());
		}
		
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(MESSAGE_DELETE_NONERRORS);
		try
		{
			dbc.setInt(ps, 1, purgeBeforeThisTimestamp);
			dbc.execute(ps);
		}
		finally
		{
			dbc.close(ps);
		}
	}
	
	/**
	 * Removes the block of every message before the timestamp, whatever its severity, and then
	 * deletes the rows themselves.
	 */
	public static void purgeAllAsOf(ServerContext ctx, int purgeBeforeThisTimestamp) throws ServiceException
	{
		for (MessageDBO message : findBefore(ctx, purgeBeforeThisTimestamp, false))
		{
			BlockManager.delete(ctx, message.getDataKey());
		}
		
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(MESSAGE_DELETE_ALL);
		try
		{
			dbc.setInt(ps, 1, purgeBeforeThisTimestamp);
			dbc.execute(ps);
		}
		finally
		{
			dbc.close(ps);
		}
	}

	/**
	 * Always returns a blank message; neither the context nor the data array is used.
	 */
	public static MessageDBO prototype(ServerContext ctx, Object[] data)
	{
		return new MessageDBO();
	}
}
