package com.brinonix.services.server.manager;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.dbo.SysConfigDBO;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.db.DBConnection;
import com.brinonix.services.server.db.DBException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * A <i>Manager</i> class, used strictly via its static methods, that may be used to create, update, delete, and find
 * <i>definitions</i> for configurable system parameters.
 */
public class SysConfigManager {
	
	public static final String SYSCONFIG_FEATURE_API_KEY    = "feature_api";
	public static final String SYSCONFIG_FIXED_VS_FLOATING_USERS_KEY   = "feature_fixedusers";
	public static final String SYSCONFIG_MAXIMUM_LICENSED_USERS_KEY    = "lic_users";
	public static final String SYSCONFIG_SESSION_TIMEOUT_KEY           = "auto_logoff";
	public static final String SYSCONFIG_STORE_LDAP_AUTH_KEY           = "store_ldap_auth";

	// "Official" forms of boolean values, used by the sanity check.
	private static final String 	YES = "Y";
	private static final String 	NO = "N";
	
	// Names of the prepared statements:
	public static final String 		SYSCONF_ADD				 = "sysconf.add";
	public static final String 		SYSCONF_DEL				 = "sysconf.del";
	public static final String 		SYSCONF_FIND_ALL		 = "sysconf.find.all";
	public static final String 		SYSCONF_FIND_ALL_PUBLIC	 = "sysconf.find.all.public";
	public static final String 		SYSCONF_GET				 = "sysconf.get";
	public static final String 		SYSCONF_GET_PUBLIC		 = "sysconf.get.public";
	public static final String 		SYSCONF_SET				 = "sysconf.set";
	public static final String 		SYSCONF_SET_PUBLIC		 = "sysconf.set.public";
	public static final String 		SYSCONF_SET_SAFE		 = "sysconf.set.safe";

	private SysConfigManager() {

        // Block constructor invocations, and allow the class to be used
        // strictly via its static methods.
	}

	/**
	 * Columns are read by position, so every statement whose rows reach here must select them in
	 * this order: public flag, name, value, default, title, description, data type, validate.
	 */
	public static SysConfigDBO buildSysConfig(DBConnection dbc, ResultSet rs)
		throws DBException {
		
		SysConfigDBO sysConf = new SysConfigDBO();
		// Only an exact 'Y' counts as public; any other character, including a lowercase 'y',
		// reads as false.
		sysConf.setIsPublic(dbc.getChar(rs, 1) == 'Y' ? true : false);
		sysConf.setName(dbc.getString(rs, 2));
		sysConf.setValue(dbc.getString(rs, 3));
		sysConf.setDefaultValue(dbc.getString(rs, 4));
		sysConf.setTitle(dbc.getString(rs, 5));
		sysConf.setDescription(dbc.getString(rs, 6));
		sysConf.setDataType(dbc.getString(rs, 7));
		sysConf.setValidate(dbc.getString(rs, 8));

		return sysConf;
	}

	
	//
	// Managed database modification:
	//

	/**
	 * "Sanity checks" a system configuration parameter object.
	 * 
	 * Attempting to create/update a system configuration parameter object via some mechanism
	 * other than the interface of this class may result in
	 * an invalid configuration, which can be avoided by using this static method.
	 * Boolean values are normalized to their "official" form.
	 * 
	 * @param ctx The interface context for the operation
	 * @param sysconfig The system configuration parameter object with which
	 * 		the interface context has been faced
	 * @param create Indicates whether or not the object corresponds to
	 * 		one currently defined, or is one undergoing creation
	 * 
	 * @throws ServiceException If the system configuration parameter prototype
	 *              is found to contain one or more missing or invalid
	 *              properties, or collides with an existing one on creation
	 */
	private static void sanityCheck(ServerContext ctx,
									SysConfigDBO sysconfig, boolean create)
		throws ServiceException {

		String 	name = sysconfig.getName();
		String 	datatype = sysconfig.getDataType();
		String 	value = sysconfig.getValue();

		// Sanity check the name first as this is also required
		// by the create method...
		SysConfigDBO.sanityCheckName(sysconfig.getName());

		boolean system = ctx.getAuthContext().isSystem();

		// A newly created parameter must not collide with one
		// already visible to the caller...
		if (create && (findById(ctx, name) != null))
			throw sysconfig.collision("Name",name);
			
		// Boolean input is matched case-insensitively and rewritten to Y or N before it is stored.
		// A data type not listed below is stored without any value check.
		if (datatype.equals("bool")) {
			// e.g.:  Y,Yes,True,1,N,No,False,0
			if (value.toLowerCase().equals("y") ||
				value.toLowerCase().equals("yes") ||
				value.toLowerCase().equals("true") ||
				value.equals("1")) {

				// Automatically convert it to the "official" form:
				sysconfig.setValue(YES);
				
			} else if (value.toLowerCase().equals("n") ||
				value.toLowerCase().equals("no") ||
				value.toLowerCase().equals("false") ||
				value.equals("0")) {

				// Automatically convert it to the "official" form:
				sysconfig.setValue(NO);
				
			} else
				throw APIException.invalid("SysConfig","Value");

		} else if (datatype.equals("email")) {
			if (!value.matches(".*[a-zA-Z0-9._-]+@((([a-zA-Z0-9-]+[.])+[a-zA-Z]{2,5})|localhost).*"))
				throw APIException.invalid("SysConfig","Value");

		} else if (datatype.equals("formatpasswd")) {
			// e.g.:  8.2.u1.n1
			if (!value.matches("^([0-9]+([.][0-9]+([.][uUlLnNsS][0-9]+)*)?)?$"))
				throw APIException.invalid("SysConfig","Value");

		} else if (datatype.equals("hostip")) {
			if (!value.matches("^(([01]?[0-9][0-9]?|2[0-4][0-9]|25[0-5])[.]){3}([01]?[0-9][0-9]?|2[0-4][0-9]|25[0-5])(:[0-9]+)?$"))
				throw APIException.invalid("SysConfig","Value");

		} else if (datatype.equals("integer")) {
			// Values outside the 32-bit int range fail here, as do decimals such as "5.0". A sign
			// is accepted, so "+5" and "-3" pass.
			try { Integer.parseInt(value); } catch (NumberFormatException e) {
				throw APIException.invalid("SysConfig","Value");
			}
			
		} else if (datatype.equals("ratio")) {
			// Both sides must be positive with no leading zero: "3/4" passes, while "0/1" and
			// "03/4" fail.
			if (!value.matches("^[1-9][0-9]*/[1-9][0-9]*$"))
				throw APIException.invalid("SysConfig","Value");

		} else if (datatype.equals("real")) {
			// parseFloat also accepts forms such as "NaN", "Infinity", "1e3" and "2.5f".
			try { Float.parseFloat(value); } catch (NumberFormatException e) {
				throw APIException.invalid("SysConfig","Value");
			}

			// Time values must be non-negative integers...
		} else if (datatype.equals("timedays") ||
			datatype.equals("timemins") ||
			datatype.equals("timesecs")||
			datatype.equals("timestamp")) {
			
			// The negative-value exception is not a NumberFormatException, so it passes straight
			// out of this try.
			try { if (Integer.parseInt(value) < 0)
					throw APIException.invalid("SysConfig","Value");
			} catch (NumberFormatException e) {
				throw APIException.invalid("SysConfig","Value");
			}
		}
	}	

	
	//
	// Operations associated with the dbo:
	//
	
	public static SysConfigDBO create(ServerContext ctx, SysConfigDBO sysconfig)
			throws ServiceException {

		sanityCheck(ctx,sysconfig,true);

		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(SYSCONF_ADD);
		try {
			// Bind order must match the columns of the add statement, with the name in position 2.
			dbc.setChar(ps, 1, sysconfig.getIsPublic() ? 'Y' : 'N');
			dbc.setString(ps, 2, sysconfig.getName());
			dbc.setString(ps, 3, sysconfig.getValue());
			dbc.setString(ps, 4, sysconfig.getDefaultValue());
			dbc.setString(ps, 5, sysconfig.getTitle());
			dbc.setString(ps, 6, sysconfig.getDescription());
			dbc.setString(ps, 7, sysconfig.getDataType());
			dbc.setString(ps, 8, sysconfig.getValidate());

			dbc.execute(ps);

			return sysconfig;

		} finally {
			dbc.close(ps);
		}
	}

	public static SysConfigDBO update(ServerContext ctx,
									  SysConfigDBO sysconfig)
		throws ServiceException {

		sanityCheck(ctx,sysconfig,false);

		boolean isSystem = ctx.getAuthContext().isSystem();

		DBConnection dbc = ctx.getDBConnection();
		// Non-system callers go through the public variant of the statement, as findById does for
		// them.
		PreparedStatement ps = dbc.prepare(isSystem ?
			SYSCONF_SET : SYSCONF_SET_PUBLIC);
		try {
			dbc.setChar(ps, 1, sysconfig.getIsPublic() ? 'Y' : 'N');
			dbc.setString(ps, 2, sysconfig.getValue());
			dbc.setString(ps, 3, sysconfig.getDefaultValue());
			dbc.setString(ps, 4, sysconfig.getTitle());
			dbc.setString(ps, 5, sysconfig.getDescription());
			dbc.setString(ps, 6, sysconfig.getDataType());
			dbc.setString(ps, 7, sysconfig.getValidate());
			// The name is bound last as the row key, so update can change every field except the
			// name itself.
			dbc.setString(ps, 8, sysconfig.getName());

			dbc.execute(ps);

			return sysconfig;

		} finally {
			dbc.close(ps);
		}
	}
	
	/**
	 * Only the name is checked here. The value is not validated, and system and non-system callers
	 * share one statement.
	 */
	public static SysConfigDBO updateSafe(ServerContext ctx,
										  SysConfigDBO sysconfig, String oldValue)
		throws ServiceException {
		
		// Begin with a "loose-sanity check" on the name...
		SysConfigDBO.sanityCheckName(sysconfig.getName());
		
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(SYSCONF_SET_SAFE);
		try {
			dbc.setChar(ps, 1, sysconfig.getIsPublic() ? 'Y' : 'N');
			dbc.setString(ps, 2, sysconfig.getValue());
			dbc.setString(ps, 3, sysconfig.getDefaultValue());
			dbc.setString(ps, 4, sysconfig.getTitle());
			dbc.setString(ps, 5, sysconfig.getDescription());
			dbc.setString(ps, 6, sysconfig.getDataType());
			dbc.setString(ps, 7, sysconfig.getValidate());
			dbc.setString(ps, 8, sysconfig.getName());
			// The caller's oldValue is bound as a ninth parameter after the name.
			dbc.setString(ps, 9, oldValue);

			dbc.execute(ps);

			return sysconfig;

		} finally {
			dbc.close(ps);
		}
	}
	
	//
	// Methods to find existing objects:
	//

	public static SysConfigDBO findById(ServerContext ctx, String parameterName)
			throws ServiceException {
		
		// Sanity check the name first...
		SysConfigDBO.sanityCheckName(parameterName);

		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(ctx.getAuthContext().isSystem() ?
			SYSCONF_GET : SYSCONF_GET_PUBLIC);

		try {
			dbc.setString(ps, 1, parameterName);
			ResultSet rs = dbc.query(ps);
			// The row is built before the finally block closes the statement. Only the first
			// matching row is returned, and null means no match for this caller.
			return dbc.next(rs)? buildSysConfig(dbc,rs) : null;

		} finally {
			dbc.close(ps);
		}
	}

	public static List<SysConfigDBO> findAll(ServerContext ctx)
			throws ServiceException {
			
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(ctx.getAuthContext().isSystem() ?
			SYSCONF_FIND_ALL : SYSCONF_FIND_ALL_PUBLIC);

		try {
			List<SysConfigDBO> dbos = new ArrayList<SysConfigDBO>();
			ResultSet rs = dbc.query(ps);
			while(dbc.next(rs))
				dbos.add(buildSysConfig(dbc,rs));
			// An empty result yields null, not an empty list, so callers must check for null.
			return dbos.size() > 0 ? dbos : null;

		} finally {
			dbc.close(ps);
		}
	}

	public static void delete(ServerContext ctx, String parameterName)
			throws ServiceException {

		// Sanity check the name first...
		SysConfigDBO.sanityCheckName(parameterName);

		DBConnection dbc = ctx.getDBConnection();
		// Unlike the lookups, deletion uses one statement for every caller, whether system or not.
		PreparedStatement ps = dbc.prepare(SYSCONF_DEL);
		try {
			dbc.setString(ps, 1, parameterName);
			dbc.execute(ps);

		} finally {
			dbc.close(ps);
		}
	}

	/**
	 * Returns a (prototype) <code>SysConfigDBO</code> instance, given a data array;
	 * the existing one if found, otherwise a new one.
	 * 
	 * @param ctx The interface context for the operation
	 * @param data A dereferenceable data array containing (at least) one value--the name
	 * 		to be used with <code>SysConfigManager.findById()</code>--that may be converted
	 * 		to type <code>String</code>
	 * @return A <code>SysConfigDBO</code> object; newly-instantiated, if it does
	 * 		not exist; otherwise the one that was found
	 * @throws ServiceException If the lookup fails
	 */
	public static SysConfigDBO prototype(ServerContext ctx, Object[] data)
			throws ServiceException {
			
		// The array must have at least one element. A null or empty name skips the lookup and
		// returns a blank object.
		String name = TextUtils.toString(data[0],null);
		if (!TextUtils.isEmpty(name)) {
			SysConfigDBO sysconf = findById(ctx,name);
			if (sysconf != null)
				return sysconf;
		}

		return new SysConfigDBO();
	}
}
