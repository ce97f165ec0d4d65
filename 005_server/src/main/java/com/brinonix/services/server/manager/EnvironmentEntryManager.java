package com.brinonix.services.server.manager;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.dbo.EnvironmentEntryDBO;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.db.DBConnection;
import com.brinonix.services.server.db.DBException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 *  Manage environment entries
 */
public class EnvironmentEntryManager {

	private static final String ENV_ENTRY_FIND_ID = "env.entry.find.id";
	private static final String ENV_ENTRY_ADD = "env.entry.add";
	private static final String ENV_ENTRY_UPDATE = "env.entry.update";
	private static final String ENV_ENTRY_DELETE = "env.entry.delete";

	private EnvironmentEntryManager() {
	}

	/**
	 * Column 3 is not read. Columns 4–7 map to name, value, action and mode, and action and mode
	 * are decoded from single-character codes.
	 */
	static EnvironmentEntryDBO buildEnvironmentEntry(DBConnection dbc, ResultSet rs) throws DBException {
		EnvironmentEntryDBO entryDBO = new EnvironmentEntryDBO();
		entryDBO.setEnvGroupId(dbc.getInt(rs, 1));
		entryDBO.setEntryId(dbc.getInt(rs, 2));
		entryDBO.setParameterName(dbc.getString(rs, 4));
		entryDBO.setParameterValue(dbc.getString(rs, 5));
		entryDBO.setAction(EnvironmentEntryDBO.Action.fromDB(dbc.getChar(rs, 6)));
		entryDBO.setMode(EnvironmentEntryDBO.Mode.fromDB(dbc.getChar(rs, 7)));
		return entryDBO;
	}

	/**
	 * Find an existing environment variable for a given environment group
	 * @param ctx Server context
	 * @param envGroupId the existing group
	 * @param entryId the global identifier of the environment variable
	 * @return the Definition or null
	 * @throws ServiceException a service exception has occurred
	 */
	public static EnvironmentEntryDBO findById(ServerContext ctx, int envGroupId, int entryId) throws ServiceException {
		// The increment comes before the checks, so they apply to the stored value. For example,
		// caller ID 0 is checked and queried as 1.
		entryId++;	// the caller's entry ID is one less than the stored one
		DBConnection dbc = ctx.getDBConnection();

		EnvironmentEntryDBO.sanityCheckGroupId(envGroupId);
		EnvironmentEntryDBO.sanityCheckEntryId(entryId);

		PreparedStatement stmt = dbc.prepare(ENV_ENTRY_FIND_ID);
		try {
			dbc.setInt(stmt, 1, envGroupId );
			dbc.setInt(stmt, 2, entryId);
			ResultSet rs = dbc.query(stmt);
			return dbc.next(rs) ? buildEnvironmentEntry(dbc, rs) : null;
		} finally {
			dbc.close(stmt);
		}
	}

	/**
	 * Create a new environment variable for a given environment group
	 * @param ctx Server context
	 * @param envDBO the new Definition
	 * @return updated EntryDBO
	 * @throws ServiceException a service exception has occurred
	 */
	public static EnvironmentEntryDBO create(ServerContext ctx, EnvironmentEntryDBO envDBO) throws ServiceException {
		// Entry ID is bound unchanged and unchecked here. findById and delete add one to the value
		// they receive.
		DBConnection dbc = ctx.getDBConnection();

		PreparedStatement stmt = dbc.prepare(ENV_ENTRY_ADD);
		try {		
			dbc.setInt(stmt, 1, envDBO.getEnvGroupId() );
			dbc.setInt(stmt, 2, envDBO.getEntryId());
			dbc.setString(stmt, 3, envDBO.getParameterName());
			dbc.setString(stmt, 4, envDBO.getParameterValue());
			// Action and mode must be set, because their code fields are read directly.
			dbc.setChar(stmt, 5, envDBO.getAction().code);
			dbc.setChar(stmt, 6, envDBO.getMode().code);
			dbc.execute(stmt);
		} finally {
			dbc.close(stmt);
		}
		return envDBO;
	}

	/**
	 * Update an environment variable for a given environment group
	 * @param ctx Server context
	 * @param envDBO the updated Definition
	 * @return updated EntryDBO
	 * @throws ServiceException a service exception has occurred
	 */
	public static EnvironmentEntryDBO update(ServerContext ctx, EnvironmentEntryDBO envDBO) throws ServiceException {
		// Unlike findById and delete, the entry ID is checked and used unchanged. Group and entry
		// ID are bound last as the WHERE key.
		EnvironmentEntryDBO.sanityCheckGroupId(envDBO.getEnvGroupId());
		EnvironmentEntryDBO.sanityCheckEntryId(envDBO.getEntryId());
		DBConnection dbc = ctx.getDBConnection();

		PreparedStatement stmt = dbc.prepare(ENV_ENTRY_UPDATE);
		try {
			dbc.setString(stmt, 1, envDBO.getParameterName());		
			dbc.setString(stmt, 2, envDBO.getParameterValue());
			dbc.setChar(stmt, 3, envDBO.getAction().code);		
			dbc.setChar(stmt, 4, envDBO.getMode().code);	
			dbc.setInt(stmt, 5, envDBO.getEnvGroupId() );
			dbc.setInt(stmt, 6, envDBO.getEntryId());
			dbc.execute(stmt);
		} finally {
			dbc.close(stmt);
		}
		return envDBO;
	}

	/**
	 * Delete an environment variable for a given environment group
	 * @param ctx Server context
	 * @param envGroupId the existing group
	 * @param entryId the global identifier of the environment variable
	 * @throws ServiceException a service exception has occurred
	 */
	public static void delete(ServerContext ctx, int envGroupId, int entryId) throws ServiceException {
		// As in findById, caller ID 4 is checked and deleted as stored ID 5.
		entryId++;	// the caller's entry ID is one less than the stored one
		
		EnvironmentEntryDBO.sanityCheckGroupId(envGroupId);
		EnvironmentEntryDBO.sanityCheckEntryId(entryId);
		DBConnection dbc = ctx.getDBConnection();

		PreparedStatement stmt = dbc.prepare(ENV_ENTRY_DELETE);
		try {
			dbc.setInt(stmt, 1, envGroupId );
			dbc.setInt(stmt, 2, entryId);
			dbc.execute(stmt);			
		} finally {
			dbc.close(stmt);
		}
	}


}
