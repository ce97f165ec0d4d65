package com.brinonix.services.server.manager;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.dbo.TagVarDBO;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.db.DBConnection;
import com.brinonix.services.server.db.DBException;
import com.ibm.icu.util.Calendar;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Management functions for BrinoNix Tag Variables.
 * 
 * Tag Variables are assigned on a per-project basis and allow users to customize
 * the tagging process - helpful when using sequence numbers or for growing a tag
 * using the result of a script or program. 
 * 
 * Tag Variables are never used directly but are instead inserted into the current
 * build tag using a characteristic syntax (similar to macro substitution in C).
 * Often users create variable names and include them into a project's build tag
 * format to indicate exactly how they want the build tag created.
 * 
 */
public class TagVarManager {

	/**
	 * Finds tag variable placeholders within a build tag format
	 */
	private static final Pattern REGEX_FIND_VARS = Pattern.compile("");
	
	/**
	 * Ensure that no illegal characters are used within tag variable names
	 */
	private static final Pattern REGEX_ILLEGAL = Pattern.compile("");
	
	/**
	 * Name of the build tag variable used when no other variable names are
	 * found in a default build tag.
	 */
	private static final String DEFAULT_TAG_VAR = "";
	
	/**
	 * Tag variables whose names start with this prefix are not created as
	 * default tag variables for a project.
	 */
	private static final String RESERVED_TAG_PREFIX = "";

	// SystemConfiguration parameter entries
	private static final String SYSCONF_TAG_D_FORMAT = "tag_d_format";
	private static final String SYSCONF_TAG_T_FORMAT = "tag_t_format";
	
	// Valid "Y/N" field indicators used throughout the DB
	private static final char AUTOINC_YES = 'Y';
	private static final char AUTOINC_NO  = 'N';

	// DB Statement Entries
	public  static final String TAG_ADD = "tag.add";
	public  static final String TAG_AUTOINC = "tag.autoinc";
	public  static final String TAG_AUTOINC_SYNC = "tag.autoinc.sync";
	public  static final String TAG_DELETE_PID = "tag.delete.pid";
	public  static final String TAG_DELETE_PID_NAME = "tag.delete.pidname";
	public  static final String TAG_EXISTS_PID_NAME = "tag.exists.pidname";
	public  static final String TAG_EXISTS_PID_TID = "tag.exists.pidtid";
	public  static final String TAG_FIND_PID = "tag.find.pid";
	public  static final String TAG_FIND_PID_NAME = "tag.find.pidname";
	public  static final String TAG_FIND_PID_TID = "tag.find.pidtid";
	public  static final String TAG_FIND_UID = "tag.find.uid";
	public  static final String TAG_NEXT_KEY = "tag.next.key";
	public  static final String TAG_SYNC = "tag.sync";
	public  static final String TAG_SYNC_SPECIAL = "tag.sync.special";
	public  static final String TAG_UPDATE = "tag.update";
	public  static final String TAG_VALUES = "tag.values";
	
	// of course we don't want to instantiate this class, we only want to have
	// access to the 'static' methods it defines
	private TagVarManager() {
	}

	private static void sanityCheck(ServerContext ctx, String oldTagName, TagVarDBO tag)
		throws ServiceException
	{
		// is the Project id valid and is the user allowed access to it?
		int projectId = tag.getProjectId();
		if ( !ProjectManager.exists(ctx, projectId) ) {
			throw new APIException("InvalidProjectId", projectId);
		}
		
		// is the tag value valid?
		int value = tag.getValue();
		if ( value < 0 ) {
			throw new APIException("InvalidTagVarValue", value);
		}
		
		// is the value for padding valid?
		int padding = tag.getPadding();
		if ( padding < 0 || padding > 8 ) {
			throw new APIException("InvalidTagVarPadding");
		}
		
		// is the tag name collision safe?
		String tagName = tag.getName();
		if ( oldTagName == null || !oldTagName.equals(tagName) ) {
			if ( TextUtils.isEmpty(tagName) )
				throw APIException.invalid("TagVar", "Name");
				
			Matcher m = REGEX_ILLEGAL.matcher(tagName);
			if ( m.find() ) {
				throw new APIException("InvalidTagVarName");
			}
			
			if ( exists(ctx, projectId, tagName) ) {
				throw tag.collision("Name", tagName);
			}
		}
	}
	
	static void createDefaultTagVars(ServerContext ctx, int projectId, String tag)
		throws ServiceException
	{
		// if new projects have a default build tag containing variables,
        // then create the proper variable entries so they can be used in the
        // tag generation process

		// first cleanup any existing variables
		delete(ctx, projectId);
		
		// create an array list then create each tag var entry
		// (and remember to drop the leading marker character during creation!)
		List<String> tags = new ArrayList<String>();
		DBConnection dbc = ctx.getDBConnection();
		Matcher m = REGEX_FIND_VARS.matcher(tag);
		while ( m.find() ) {
			String var = m.group().substring(1);
			if ( var.charAt(0) == '{' ) {
				var = var.substring(1, var.length() - 1);
			}
			if ( !var.startsWith(RESERVED_TAG_PREFIX) ) {
				tags.add(var);
			}
		}
		
		// the last variable is the build variable, so strip it from our list
		// because we have to handle it specially
		String buildVar = tags.isEmpty() ? DEFAULT_TAG_VAR : tags.remove(tags.size() - 1);
		int tid = 1;
		PreparedStatement ps = dbc.prepare(TAG_ADD);
		try {
			// setup the simple, repetitive statements
			dbc.setInt(ps, 1 /* PROJECT_ID */, projectId);
			dbc.setInt(ps, 5 /* v_PADDING */, 0);
			
			// create the variable-specific entries
			if ( !tags.isEmpty() ) {
				dbc.setInt(ps, 4 /* v_VALUE */, 0);
				dbc.setChar(ps, 6 /* v_AUTOINC */, AUTOINC_NO);
				for ( String var : tags ) {
					dbc.setInt(ps, 2 /* TAG_ID */, tid++);
					dbc.setString(ps, 3 /* v_NAME */, var);
					dbc.execute(ps);
				}
			}
			
			// create the auto-incremented build tag entry last
			dbc.setInt(ps, 2 /* TAG_ID */, tid);
			dbc.setString(ps, 3 /* v_NAME */, buildVar);
			dbc.setInt(ps, 4 /* v_VALUE */, 1);
			dbc.setChar(ps, 6 /* v_AUTOINC */, AUTOINC_YES);
			dbc.execute(ps);
		}
		finally {
			dbc.close(ps);
		}
	}

	/**
	 * Construct up a build tag value for the given Project
	 * 
	 * @param ctx
	 * @param projectId
	 * @param projectTagSync
	 * @param projectTag
	 * @return build tag map
	 * @throws ServiceException
	 */
	static Map<String, String> generateBuildTag(ServerContext ctx, int projectId,
										int projectTagSync, String projectTag)
		throws ServiceException
	{
		boolean sync = projectTagSync > 0;
        Map<String, String> values = new HashMap<String, String>();

		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = null;

		// retrieve our date and time 'tag' format parameters so we can properly
		// handle the System Tag Placeholders
		String dfmt = dbc.getSysParam(SYSCONF_TAG_D_FORMAT); 
		if ( TextUtils.isEmpty(dfmt) ) {
			dfmt = "";
		}
		String tfmt = dbc.getSysParam(SYSCONF_TAG_T_FORMAT);
		if ( TextUtils.isEmpty(tfmt) ) {
			tfmt = "";
		}

        // create our date and time strings by cramming the two into a Calendar
		// instance - using the user's time zone and locale settings
	    Calendar cal = Calendar.getInstance(ctx.getTimeZone(), ctx.getLocale());
	    cal.setTime(new Date());
	    values.put("", createDateTag(cal, dfmt));
	    values.put("", createTimeTag(cal, tfmt));
	    values.put("", String.valueOf(cal.get(Calendar.JULIAN_DAY)));
	    values.put("", String.valueOf(cal.get(Calendar.DAY_OF_WEEK) - 1));
	    // NOTE: the day of week begins with Sunday == 0
	    
	    // if we're a syncable project, then we need to inflate certain variables
	    // and other tasty treats before continuing ...
	    if ( sync ) {
			ps = dbc.prepare(TAG_SYNC);
			try {
				dbc.setInt(ps, 1 /* PROJECT_ID */, projectId);
				dbc.execute(ps);
			}
			finally {
				dbc.close(ps);
			}
			
			ps = dbc.prepare(TAG_SYNC_SPECIAL);
			try {
				dbc.setInt(ps, 1 /* PROJECT_ID */, projectId);
				dbc.execute(ps);
			}
			finally {
				dbc.close(ps);
			}
	    }
		
	    // we've got simple build tag items out of the way, let's start getting
        // the Project's custom tag variables. 
		ps = dbc.prepare(TAG_VALUES);
		try {
			dbc.setInt(ps, 1 /* PROJECT_ID */, projectId);
			ResultSet rs = dbc.query(ps);
			while ( dbc.next(rs) ) {
				String name = dbc.getString(rs, 1 /* v_NAME */);
				String value = String.valueOf(dbc.getInt(rs, 2 /* v_VALUE */));
				int padding = dbc.getInt(rs, 3 /* v_PADDING */);
				// add any additional zeros to pad out the value
				int delta = padding - value.length();
				if ( delta > 0 ) {
					StringBuilder sb = new StringBuilder();
					for ( int i = 0 ; i < delta ; ++i ) {
						sb.append('0');
					}
					sb.append(value);
					value = sb.toString();
				}
				values.put(name, value);
			}
		}
		finally {
			dbc.close(ps);
		}
        
		// okay, all custom tag variables have been gathered up, now it's time
	    // to finally create our tag. follow the format string by looking for
        // placeholders.
	    // NOTE: surrounding curly braces around the placeholders are optional
		String format = projectTag;
		StringBuilder sb = new StringBuilder(format.length() << 1);
		int mark = 0;
		Matcher m = REGEX_FIND_VARS.matcher(format);
		while ( m.find() ) {
			// copy non-replaceable text into the final build tag
			if ( m.start() > mark ) {
				sb.append(format.substring(mark, m.start()));
			}
			mark = m.end();

			// handle the replaceable variable
			String var = m.group().substring(1);
			boolean braces = var.charAt(0) == '{';
			if ( braces ) {
				var = var.substring(1, var.length() - 1);
			}
			sb.append(evaluateTagVar(var, values, braces));
		}
		if ( format.length() > mark ) {
			sb.append(format.substring(mark, format.length()));
		}
		
        // great success! An actual build tag value has been created and returned.
        // BUT WAIT!!! We need to handle some post processing for our tag
		values.put(null/*BUILD_TAG*/, sb.toString());
        
        // special case - auto-increment the project's auto-increment tag variables
		ps = dbc.prepare(TAG_AUTOINC);
		try {
			dbc.setInt(ps, 1 /* PROJECT_ID */, projectId);
			dbc.execute(ps);
		}
		finally {
			dbc.close(ps);
		}
		
		if ( sync ) {
			ps = dbc.prepare(TAG_AUTOINC_SYNC);
			try {
				dbc.setInt(ps, 1 /* PROJECT_ID */, projectId);
				dbc.execute(ps);
			}
			finally {
				dbc.close(ps);
			}
		}
		
		return values;
	}

	private static TagVarDBO buildTagVar(DBConnection dbc, ResultSet rs)
		throws ServiceException
	{
		// build up the tag variables from the result set
		TagVarDBO tag = new TagVarDBO();
		
		tag.setProjectId(dbc.getInt(rs, 1 /* PROJECT_ID */));
		tag.setTagId(dbc.getInt(rs, 2 /* TAG_ID */));
		tag.setName(dbc.getString(rs, 3 /* v_NAME */));
		tag.setValue(dbc.getInt(rs, 4 /* v_VALUE */));
		tag.setPadding(dbc.getInt(rs, 5 /* v_PADDING */));
		tag.setAutoInc(dbc.getChar(rs, 6 /* v_AUTOINC */) == AUTOINC_YES);
		tag.setLiveProjectId(dbc.getInt(rs, 1 /* PROJECT_ID */));

		return tag;
	}
	
	private static int generateKey(ServerContext ctx, int projectId) throws DBException {
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(TAG_NEXT_KEY);
		try {
			dbc.setInt(ps, 1 /* PROJECT_ID */, projectId);
			ResultSet rs = dbc.query(ps);
			return dbc.next(rs) ? (dbc.getInt(rs, 1 /* ''NEXT'' */) + 1) : 1;
		}
		finally {
			dbc.close(ps);
		}
	}

	/**
	 * Creates a tag variable for the specified Project
	 * 
	 * @param ctx
	 * @param tag
	 * @return fully populated tag variable
	 * @throws ServiceException
	 */
	public static TagVarDBO create(ServerContext ctx, TagVarDBO tag) throws ServiceException {
		tag.checkDead(); // no re-creating dead objects, please! :-)
		
		// is the Project id valid and is the user allowed access to it?
		int projectId = tag.getProjectId();
		if ( !ProjectManager.exists(ctx, projectId) ) {
			throw new APIException("InvalidProjectId", projectId);
		}
		
		// sanity checks! Keeps things safe if only during creation
		sanityCheck(ctx, /* oldName= */null, tag);
		
		// generate a proper database key (TAG_ID)
		int tagId = generateKey(ctx, projectId);
		
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(TAG_ADD);
		try {
			dbc.setInt(ps, 1 /* PROJECT_ID */, projectId);
			dbc.setInt(ps, 2 /* TAG_ID */, tagId);
			dbc.setString(ps, 3 /* v_NAME */, tag.getName());
			dbc.setInt(ps, 4 /* v_VALUE */, tag.getValue());
			dbc.setInt(ps, 5 /* v_PADDING */, tag.getPadding());
			dbc.setChar(ps, 6 /* v_AUTOINC */, tag.getAutoInc() ? AUTOINC_YES : AUTOINC_NO);
			dbc.execute(ps);
		}
		finally {
			dbc.close(ps);
		}
		
		// update the dead object without round-tripping ...
		tag.setTagId(tagId);
		tag.setLiveProjectId(tag.getProjectId());
		
		return tag;
	}
	
	/**
	 * Updates an existing tag variable object. Can be used to update any field
	 * in the database as well as changing a variable's name and providing it with
	 * a new Project parentage.
	 *
	 * @param ctx
	 * @param tag
	 * @return the updated tag variable
	 * @throws ServiceException
	 */
	public static TagVarDBO update(ServerContext ctx, TagVarDBO tag) throws ServiceException {
		tag.checkLive(); // nothing to update if you're already dead!
		
		// ensure that the orignal tag entry indeed does exist!
		int projectId = tag.getLiveProjectId();
		int tagId = tag.getTagId();
		TagVarDBO exists = findByPidTid(ctx, projectId, tagId);
		if ( exists == null ) {
			throw APIException.invalid("TagVar", "");
		}

		// now it is safe to do some checking
		sanityCheck(ctx, exists.getName(), tag);
		
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(TAG_UPDATE);
		try {
			dbc.setString(ps, 1 /* v_NAME */, tag.getName());
			dbc.setInt(ps, 2 /* v_VALUE */, tag.getValue());
			dbc.setInt(ps, 3 /* v_PADDING */, tag.getPadding());
			dbc.setChar(ps, 4 /* v_AUTOINC */, tag.getAutoInc() ? AUTOINC_YES : AUTOINC_NO);
			// set the new Project id
			int newProjectId = tag.getProjectId();
			dbc.setInt(ps, 5 /* PROJECT_ID = ? */, newProjectId);
			// specify where to apply the update based on the original parentage
			// and the tag entry's unique key
			dbc.setInt(ps, 6 /* WHERE PROJECT_ID == ? */, projectId);
			dbc.setInt(ps, 7 /* AND TAG_ID == ? */, tagId);
			dbc.execute(ps);
		}
		finally {
			dbc.close(ps);
		}
		
		tag.setLiveProjectId(tag.getProjectId());
		
		return tag;
	}

	/**
	 * Determines if the tag variable exists in the database or not.
	 * 
	 * @param ctx
	 * @param projectId
	 * @param tagId
	 * @return <code>true</code> if the tag variable exists, <code>false</code> otherwise
	 * @throws ServiceException
     */
	public static boolean exists(ServerContext ctx, int projectId, int tagId)
		throws ServiceException
	{
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(TAG_EXISTS_PID_TID);
		try {
			dbc.setInt(ps, 1 /* PROJECT_ID */, projectId);
			dbc.setInt(ps, 2 /* TAG_ID */, tagId);
			ResultSet rs = dbc.query(ps);
			return dbc.next(rs) && ctx.getAuthContext().canAccess(dbc.getInt(rs, 1 /* PROJECT_ID */));
		}
		finally {
			dbc.close(ps);
		}
	}
	
	/**
	 * Determines if the tag variable exists in the database or not.
	 * 
	 * @param ctx
	 * @param projectId
	 * @param tagName
	 * @return <code>true</code> if the tag variable exists, <code>false</code> otherwise
	 * @throws ServiceException
     */
	public static boolean exists(ServerContext ctx, int projectId, String tagName)
		throws ServiceException
	{
		return exists(ctx, projectId, tagName, /*checkLevel=*/true);
	}
	
	private static boolean exists(ServerContext ctx, int projectId, String tagName, boolean checkLevel)
		throws ServiceException
	{
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(TAG_EXISTS_PID_NAME);
		try {
			dbc.setInt(ps, 1 /* PROJECT_ID */, projectId);
			dbc.setString(ps, 2 /* v_NAME */, tagName);
			ResultSet rs = dbc.query(ps);
			return dbc.next(rs) && (!checkLevel || ctx.getAuthContext().canAccess(dbc.getInt(rs, 1 /* PROJECT_ID */)));
		}
		finally {
			dbc.close(ps);
		}
	}
	
	/**
	 * Remove a single tag variable entry from the database.
	 * 
	 * @param ctx
	 * @param projectId
	 * @param tagName
	 * @throws ServiceException
	 */
	public static void delete(ServerContext ctx, int projectId, String tagName)
		throws ServiceException
	{
		if ( !exists(ctx, projectId, tagName) ) {
			throw APIException.invalid("TagVar", "Name");
		}
		
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(TAG_DELETE_PID_NAME);
		try {
			dbc.setInt(ps, 1 /* PROJECT_ID */, projectId);
			dbc.setString(ps, 2 /* v_NAME */, tagName);
			dbc.execute(ps);
		}
		finally {
			dbc.close(ps);
		}
	}
	
	/**
	 * A package-level method that performs minimal checks, used to remove all
	 * tag variables of a project.
	 * 
	 * @param ctx
	 * @param projectId
	 * @throws ServiceException
	 */
	static void delete(ServerContext ctx, int projectId) throws ServiceException {
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(TAG_DELETE_PID);
		try {
			dbc.setInt(ps, 1 /* PROJECT_ID */, projectId);
			dbc.execute(ps);
		}
		finally {
			dbc.close(ps);
		}
	}
	
    public static List<TagVarDBO> findByPid(ServerContext ctx, int projectId)
		throws ServiceException
	{
		// does the projectId exist in the DB?
		if ( !ProjectManager.exists(ctx, projectId) ) {
			return null;
		}
		
		List<TagVarDBO> tags = new ArrayList<TagVarDBO>();
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(TAG_FIND_PID);
		try {
			dbc.setInt(ps, 1 /* PROJECT_ID */, projectId);
			ResultSet rs = dbc.query(ps);
			while ( dbc.next(rs) ) {
				tags.add(buildTagVar(dbc, rs));
			}
		}
		finally {
			dbc.close(ps);
		}
		
		return tags;
	}
	
    /**
     * Finds a tag variable stored in the database that is an instance of the specified
     * Project with the specified name.
     * 
     * @param ctx
     * @param projectId
     * @param tagName
	 * @returns a tag variable from the database
	 * @throws ServiceException
     */
	public static TagVarDBO findByPidName(ServerContext ctx, int projectId, String tagName)
		throws ServiceException
	{
		if ( !ProjectManager.exists(ctx, projectId) ) {
			throw new APIException("InvalidProjectId", projectId);
		}
		
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(TAG_FIND_PID_NAME);
		try {
			dbc.setInt(ps, 1 /* PROJECT_ID */, projectId);
			dbc.setString(ps, 2 /* v_NAME */, tagName);
			ResultSet rs = dbc.query(ps);
			return dbc.next(rs) ? buildTagVar(dbc, rs) : null;
		}
		finally {
			dbc.close(ps);
		}
	}

	/**
     * Finds a tag variable stored in the database that is an instance of the
     * specified Project by its tag id.
     * 
     * @param ctx
     * @param projectId
     * @param tagId
	 * @returns a tag variable from the database
	 * @throws ServiceException
     */
	public static TagVarDBO findByPidTid(ServerContext ctx, int projectId, int tagId)
		throws ServiceException
	{
		if ( !ProjectManager.exists(ctx, projectId) ) {
			throw new APIException("InvalidProjectId", projectId);
		}
		
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(TAG_FIND_PID_TID);
		try {
			dbc.setInt(ps, 1 /* PROJECT_ID */, projectId);
			dbc.setInt(ps, 2 /* TAG_ID */, tagId);
			ResultSet rs = dbc.query(ps);
			return dbc.next(rs) ? buildTagVar(dbc, rs) : null;
		}
		finally {
			dbc.close(ps);
		}
	}

	/**
	 * Finds all tag variables attached to a project instance.
	 * 
	 * @param ctx
	 * @param projectId
	 * @throws ServiceException
	 */
	public static List<TagVarDBO> findByProject(ServerContext ctx, int projectId) throws ServiceException {
		List<TagVarDBO> tags = new ArrayList<TagVarDBO>();
		
		if ( !ProjectManager.exists(ctx, projectId) ) {
			return tags;
		}
		
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(TAG_FIND_PID);
		try {
			dbc.setInt(ps, 1 /* PROJECT_ID */, projectId);
			ResultSet rs = dbc.query(ps);
			while ( dbc.next(rs) ) {
				tags.add(buildTagVar(dbc, rs));
			}
		}
		finally {
			dbc.close(ps);
		}
		
		return tags;
	}
	
    /**
     * Determines if the tag variable specified by an array of objects
     * actually does exist in the database or not. If the two primary keys do
     * specify a present Tag, a fully populated instance of a TagVarDBO object
     * is returned. However, if the two primary keys do not specify a Tag in the
     * database, a prototype instance of the TagVarDBO object (lacking any
     * field or status information) is returned in its place.
     * 
     * @param ctx
     * @param data
	 * @returns either a <code>TagVarDBO</code> or a prototype <code>TagVarDBO</code>
	 * @throws ServiceException
     */
	public static TagVarDBO prototype(ServerContext ctx, Object[] data)
		throws ServiceException
    {
		int pid = TextUtils.toInt(data[0], /*default=*/0);
		int tid = TextUtils.toInt(data[1], /*default=*/0);
		TagVarDBO tag = findByPidTid(ctx, pid, tid);
		return tag != null ? tag : new TagVarDBO();
	}

    /**
	 * Looks up a variable value in the map before returning it, providing any
	 * default values if necessary. 
	 * 
	 * @param var
	 * @param values
	 * @return tag variable value
	 */
	private static String evaluateTagVar(String var, Map<String, String> values, boolean exact)
	{
		String value = values.get(var);
		if ( value != null ) {
			return value;
		}
		
		if ( exact ) {
			return var;
		}
		
		// try the longest known variable name prefix and keep the rest as text
		for ( int i = var.length() - 1 ; i > 0 ; --i ) {
			value = values.get(var.substring(0, i));
			if ( value != null ) {
				return value + var.substring(i);
			}
		}
		
		return var;
	}
	
	/**
     * Creates the date tag based on the system's configured date format.
     * 
     * @param cal the current date and time
     * @param format BrinoNix Build Tag variable format
     * @return date tag
	 */
	private static String createDateTag(Calendar cal, String format)
    {
		int len = format.length();
		StringBuilder sb = new StringBuilder(64);

		for ( int i = 0 ; i < len ; ++i ) {
			char c = format.charAt(i);
			switch ( c ) {
			case 'd':	// print 2 digit day of month
				int dom = cal.get(Calendar.DAY_OF_MONTH);
				if ( dom < 10 ) {
					sb.append('0');
				}
				sb.append(dom);
				break;
				
			case 'm':	// print 2 digit month of year
				int mon = cal.get(Calendar.MONTH) + 1;
				if ( mon < 10 ) {
					sb.append('0');
				}
				sb.append(mon);
				break;
				
			case 'y':	// print the two rightmost digits of the year
				String year = String.valueOf(cal.get(Calendar.YEAR));
				sb.append(year.substring(year.length() - 2));
				break;
				
			default:
				sb.append(c);
			}
		}
		
		return sb.toString();
	}

	/**
     * Creates the time tag based on the system's configured time format.
     * 
     * @param cal the current date and time
     * @param format BrinoNix Build Tag variable format
     * @return time tag
	 */
	private static String createTimeTag(Calendar cal, String format)
    {
		int len = format.length();
		StringBuilder sb = new StringBuilder(64);

		for ( int i = 0 ; i < len ; ++i ) {
			char c = format.charAt(i);
			switch ( c ) {
			case 'h':	// print the 2-digit 24-hour
				int hour = cal.get(Calendar.HOUR_OF_DAY);
				if ( hour < 10 ) {
					sb.append('0');
				}
				sb.append(hour);
				break;
				
			case 'm':	// print the 2-digit minutes past the hour
				int min = cal.get(Calendar.MINUTE);
				if ( min < 10 ) {
					sb.append('0');
				}
				sb.append(min);
				break;
				
			case 's':	// print the 2-digit seconds past the minute
				int sec = cal.get(Calendar.SECOND);
				if( sec < 10 ) {
					sb.append('0');
				}
				sb.append(sec);
				break;
				
			default:
				sb.append(c);
			}
		}
		
		return sb.toString();
	}
}
