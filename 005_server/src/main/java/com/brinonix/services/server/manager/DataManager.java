package com.brinonix.services.server.manager;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.dbo.DataDBO;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.db.DBConnection;
import com.brinonix.services.server.db.DBException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 *  Manage data objects
 */
public class DataManager {

	/** Find data by name in a build */
	private static final String DATA_FIND_BUILD_REGISTER		= "data.find.build.register";
	/** Find data for a build */
	private static final String DATA_FIND_BUILD				= "data.find.build";
	/** Find data by name in a project */
	private static final String DATA_FIND_PROJECT_REGISTER	= "data.find.project.register";
	/** Find data for a project */
	private static final String DATA_FIND_PROJECT			= "data.find.project";
	/** Insert a data object */
	private static final String DATA_ADD					= "data.add";
	/** Update a data object in a build */
	private static final String DATA_UPDATE_BUILD			= "data.update.build";
	/** Update a data object in a project */
	private static final String DATA_UPDATE_PROJECT			= "data.update.project";
	/** Delete data from a build */
	private static final String DATA_DELETE_BUILD			= "data.delete.build";
	/** Delete a data object by name from a build */
	private static final String DATA_DELETE_BUILD_REGISTER	= "data.delete.build.register";
	/** Delete data from a project */
	private static final String DATA_DELETE_PROJECT			= "data.delete.project";
	/** Delete a data object by name from a project */
	private static final String DATA_DELETE_PROJECT_REGISTER= "data.delete.project.register";

	/** Prevent instantiation */
	private DataManager() {
	}

	/** 
	 * Construct a new DataDBO from a result set
	 * @param ctx Server context
	 * @param rs ResultSet instance.
	 * @param withBlock Retrieve the data block
	 * @return the construct DataDBO
	 * @throws DBException a database exception has occurred
	 */
	public static DataDBO buildData(ServerContext ctx, ResultSet rs, boolean withBlock) throws DBException {
		// Column 2 is shared by two fields: it holds the project ID when the build ID is 0, and
		// otherwise the user ID. Column order must match every find query that feeds this method.
		DBConnection dbc = ctx.getDBConnection();

		DataDBO dataDBO = new DataDBO();
		dataDBO.setBuildId(dbc.getInt(rs, 1));
		// A build ID of 0 marks a project-scoped row, so column 2 is read as the project ID. For
		// build-scoped rows the project ID is left at its default.
		if (dataDBO.getBuildId() == 0) {
			dataDBO.setProjectId(dbc.getInt(rs, 2));
		} else {
			dataDBO.setUserId(dbc.getInt(rs, 2));
		}
		dataDBO.setRegister(dbc.getString(rs, 3));
		dataDBO.setStamp(dbc.getInt(rs, 4));
		dataDBO.setDataKey(dbc.getString(rs, 5));
		// The live copies record the key the row is stored under (build, project, register).
		// Updates match on these after the caller edits the editable fields, so they must be set
		// from the row and not from later input.
		dataDBO.setLiveBuildId(dataDBO.getBuildId());
		dataDBO.setLiveProjectId(dataDBO.getProjectId());
		dataDBO.setLiveRegister(dataDBO.getRegister());
		// When withBlock is false only the data key is filled in and the data text stays unset.
		if (withBlock) {
			dataDBO.setDataText(BlockManager.findById(ctx, dataDBO.getDataKey()));
		}

		return dataDBO;
	}

	/**
	 * extracted sanity checks to be performed
	 * @param ctx Server context
	 * @param dataDBO DataDBO to check
	 * @param isCreate true if performing create operation, else update operation
	 */
	private static void sanityCheck(ServerContext ctx, DataDBO dataDBO, boolean isCreate) throws ServiceException {
		// Checks that the owner exists, that the register name is valid, and that the name is free
		// in its scope. A positive build ID selects build scope. Any other build ID is checked as
		// a project register.
		int buildId = dataDBO.getBuildId();
		int liveBuildId = dataDBO.getLiveBuildId();
		int projId = dataDBO.getProjectId();
		int liveProjId = dataDBO.getLiveProjectId();
		String register = dataDBO.getRegister();
		String liveRegister = dataDBO.getLiveRegister();

		if (buildId > 0) {
			if (!BuildManager.exists(ctx, buildId)) {throw APIException.invalid("Build", "ID");} 
			// A user ID of 0 skips the user check.
			if (dataDBO.getUserId() != 0) { if (!UserManager.exists(ctx, dataDBO.getUserId())) {throw APIException.invalid("User", "ID");} }
		} else {
			if (!ProjectManager.exists(ctx, projId)) {throw APIException.invalid("Project", "ID");}
		}
		DataDBO.sanityCheck(register);

		// On create, no register with this name may already exist under the target build or
		// project.
		if (isCreate) {
			if (buildId > 0) {
				if (findBuildRegister(ctx, buildId, register) != null) {throw dataDBO.collision("Name", register);}
			} else {
				if (findProjectRegister(ctx, projId, register) != null) {throw dataDBO.collision("Name", register);}
			}
		} else {
			// On update, the row must exist under its live key. The collision check runs only when
			// the name or owner changes, so saving a register under its own name does not collide
			// with itself.
			DataDBO.sanityCheck(liveRegister);	// sanity check current register name
			if (buildId > 0) {
				if (findBuildRegister(ctx, liveBuildId, liveRegister) == null) {throw dataDBO.badId();} 	// no current register exists
				if (!liveRegister.equals(register) || liveBuildId != buildId) {
					if (findBuildRegister(ctx, buildId, register) != null) {throw dataDBO.collision("Name", register);} // register name changed or access scope changed  -- check for collision
				}
			} else {
				if (findProjectRegister(ctx, liveProjId, liveRegister) == null) {throw dataDBO.badId();} 	// no current register exists
				if (!liveRegister.equals(register) || liveProjId != projId) {
					if (findProjectRegister(ctx, projId, register) != null) {throw dataDBO.collision("Name", register);} // register name changed or access scope changed  -- check for collision
				}
			}
		}
	}

	/**
	 * Create a new data register
	 * @param ctx Server context
	 * @param dataDBO DataDBO to create
	 * @return dataDBO updated with the new data key
	 * @throws ServiceException a service exception has occurred
	 */
	public static DataDBO create(ServerContext ctx, DataDBO dataDBO) throws ServiceException {
		// For build-scoped data the caller becomes the user, before the checks, so the user ID is
		// validated too. The checks run before the block is stored, so a rejected request stores
		// no block.
		if (dataDBO.getBuildId() != 0) {dataDBO.setUserId(ctx.getAuthContext().getUserId());}
		sanityCheck(ctx, dataDBO, true);
		dataDBO.setDataKey(BlockManager.create(ctx, dataDBO.getDataText()));
		DBConnection dbc = ctx.getDBConnection();

		PreparedStatement stmt = dbc.prepare(DATA_ADD);
		try {
			dbc.setInt(stmt, 1, dataDBO.getBuildId());
			// This mirrors buildData: column 2 gets the project ID for project scope and the
			// caller's user ID for build scope.
			dbc.setInt(stmt, 2, dataDBO.getBuildId() == 0 ? dataDBO.getProjectId() : ctx.getAuthContext().getUserId());
			dbc.setString(stmt, 3, dataDBO.getRegister());
			dbc.setInt(stmt, 4, dataDBO.getStamp());
			dbc.setString(stmt, 5, dataDBO.getDataKey());
			dbc.execute(stmt);
			// The live key is reset to the new row's key, so the returned object can be passed
			// directly to an update.
			dataDBO.setLiveBuildId(dataDBO.getBuildId());
			dataDBO.setLiveProjectId(dataDBO.getProjectId());
			dataDBO.setLiveRegister(dataDBO.getRegister());
			return dataDBO;
		} finally {
			dbc.close(stmt);
		}
	}

	/**
	 * Update a data register in a build
	 * @param ctx Server context
	 * @param dataDBO DataDBO to update
	 * @return dataDBO updated with the new data key
	 * @throws ServiceException a service exception has occurred
	 */
	public static DataDBO updateBuildRegister(ServerContext ctx, DataDBO dataDBO) throws ServiceException {
		// The caller is recorded as the user on every build register update. The block update may
		// return a different key, and that key is what gets stored.
		dataDBO.setUserId(ctx.getAuthContext().getUserId());
		sanityCheck(ctx, dataDBO, false);
		dataDBO.setDataKey(BlockManager.update(ctx, dataDBO.getDataKey(), dataDBO.getDataText()));	
		DBConnection dbc = ctx.getDBConnection();

		PreparedStatement stmt = dbc.prepare(DATA_UPDATE_BUILD);
		try {
			dbc.setInt(stmt, 1, dataDBO.getBuildId());
			dbc.setInt(stmt, 2, ctx.getAuthContext().getUserId());
			dbc.setString(stmt, 3, dataDBO.getRegister());
			dbc.setInt(stmt, 4, dataDBO.getStamp());
			dbc.setString(stmt, 5, dataDBO.getDataKey());
			// The WHERE columns are the live build and register, so one statement can both move
			// the row to another build and rename it.
			dbc.setInt(stmt, 6, dataDBO.getLiveBuildId());
			dbc.setString(stmt, 7, dataDBO.getLiveRegister());
			dbc.execute(stmt);
			return dataDBO;
		} finally {
			dbc.close(stmt);
		}
	}

	/**
	 * Update a data register in a project
	 * @param ctx Server context
	 * @param dataDBO DataDBO to update
	 * @return dataDBO updated with the new data key
	 * @throws ServiceException a service exception has occurred
	 */
	public static DataDBO updateProjectRegister(ServerContext ctx, DataDBO dataDBO) throws ServiceException {
		sanityCheck(ctx, dataDBO, false);
		dataDBO.setDataKey(BlockManager.update(ctx, dataDBO.getDataKey(), dataDBO.getDataText()));	
		DBConnection dbc = ctx.getDBConnection();

		PreparedStatement stmt = dbc.prepare(DATA_UPDATE_PROJECT);
		try {
			dbc.setInt(stmt, 1, dataDBO.getProjectId());
			dbc.setString(stmt, 2, dataDBO.getRegister());
			dbc.setInt(stmt, 3, dataDBO.getStamp());
			dbc.setString(stmt, 4, dataDBO.getDataKey());
			// The row is located by its live project and register. The new values come from the
			// editable fields.
			dbc.setInt(stmt, 5, dataDBO.getLiveProjectId());
			dbc.setString(stmt, 6, dataDBO.getLiveRegister());
			dbc.execute(stmt);
			return dataDBO;
		} finally {
			dbc.close(stmt);
		}
	}

	/**
	 * Find build registers by build
	 * @param ctx Server context
	 * @param id the owning build
	 * @return list of data 
	 * @throws ServiceException a data access exception has occurred
	 */
	public static List<DataDBO> findByBuild(ServerContext ctx, int id) throws ServiceException {
		return findMultipleData(ctx, DATA_FIND_BUILD, id);
	}

	/**
	 * Find project registers by project
	 * @param ctx Server context
	 * @param id the owning project
	 * @return list of DataDBO
	 * @throws ServiceException a data access exception has occurred
	 */
	public static List<DataDBO> findByProject(ServerContext ctx, int id) throws ServiceException {
		return findMultipleData(ctx, DATA_FIND_PROJECT, id);
	}

	/**
	 * Find a build register by name
	 * @param ctx Server context
	 * @param buildId the owning build
	 * @param register the register name
	 * @return the data object or null
	 * @throws ServiceException a data access exception has occurred
	 */
	public static DataDBO findBuildRegister(ServerContext ctx, int buildId, String register) throws ServiceException {
		// An unknown build throws here instead of returning null. findProjectRegister has no such
		// check.
		if (!BuildManager.exists(ctx, buildId)) {throw APIException.invalid("Build", "ID");}
		return findSingleData(ctx, DATA_FIND_BUILD_REGISTER, buildId, register);
	}

	/**
	 * Find a project register by name
	 * @param ctx Server context
	 * @param projId the owning project
	 * @param register the register name
	 * @return the data object or null
	 * @throws ServiceException a data access exception has occurred
	 */
	public static DataDBO findProjectRegister(ServerContext ctx, int projId, String register) throws ServiceException {
		return findSingleData(ctx, DATA_FIND_PROJECT_REGISTER, projId, register);
	}

	/**
	 * Delete a data object from a build
	 * @param ctx Server context
	 * @param buildId the owning build
	 * @param register the register name
	 * @throws ServiceException a data access exception has occurred
	 */
	public static void deleteBuildRegister(ServerContext ctx, int buildId, String register) throws ServiceException {
		// The stored block is deleted before the row that references it. An unknown name throws
		// instead of doing nothing.
		DataDBO dataDBO = findBuildRegister(ctx, buildId, register);
		if (dataDBO == null) {
			throw APIException.invalid("Register", "ID");			
		}
		String dataKey = dataDBO.getDataKey();		
		BlockManager.delete(ctx, dataKey);
		deleteSingleData(ctx, DATA_DELETE_BUILD_REGISTER, buildId, register);
	}

	/**
	 * Delete a data object from a project
	 * @param ctx Server context
	 * @param projId the owning project
	 * @param register the register name
	 * @throws ServiceException a data access exception has occurred
	 */
	public static void deleteProjectRegister(ServerContext ctx, int projId, String register) throws ServiceException {
		DataDBO dataDBO = findProjectRegister(ctx, projId, register);
		if (dataDBO == null) {
			throw APIException.invalid("Register", "ID");			
		}
		String dataKey = dataDBO.getDataKey();		
		BlockManager.delete(ctx, dataKey);
		deleteSingleData(ctx, DATA_DELETE_PROJECT_REGISTER, projId, register);
	}

	/**
	 * Delete data from a build
	 * @param ctx Server context
	 * @param buildId the owning build
	 * @throws ServiceException a data access exception has occurred
	 */
	public static void deleteByBuild(ServerContext ctx, int buildId) throws ServiceException {
		// Each register's block is deleted first, then all of the build's rows in one statement.
		// With no registers, only the row delete runs.
		if (!BuildManager.exists(ctx, buildId)) {throw APIException.invalid("Build", "ID");}
		List<DataDBO> list = findByBuild(ctx, buildId);
		for (DataDBO dataDBO : list) {BlockManager.delete(ctx, dataDBO.getDataKey());}
		deleteMultipleData(ctx, DATA_DELETE_BUILD, buildId);
	}

	/**
	 * Delete data from a project
	 * @param ctx Server context
	 * @param projectId the owning project
	 * @throws ServiceException a data access exception has occurred
	 */
	public static void deleteByProject(ServerContext ctx, int projectId) throws ServiceException {
		// No project existence check is made here, unlike deleteByBuild.
		List<DataDBO> list = findByProject(ctx, projectId);
		for (DataDBO dataDBO : list) {BlockManager.delete(ctx, dataDBO.getDataKey());}
		deleteMultipleData(ctx, DATA_DELETE_PROJECT, projectId);
	}

	/**
	 * The ID is the statement's only parameter. Each row also loads its block, so this costs one
	 * block lookup per row. No match gives an empty list, never null.
	 */
	protected static List<DataDBO> findMultipleData(ServerContext ctx, String sql, int id) throws ServiceException {
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement stmt = dbc.prepare(sql);
		try {		
			dbc.setInt(stmt, 1, id);
			ResultSet rs = dbc.query(stmt);
			List<DataDBO> registers = new ArrayList<DataDBO>();
			while (dbc.next(rs)) {
				registers.add(buildData(ctx, rs, true));
			}
			return registers;
		} finally {
			dbc.close(stmt);
		}
	}
	
	/**
	 * The register name is validated before any query. The first matching row is returned, or null
	 * if there is none.
	 */
	protected static DataDBO findSingleData(ServerContext ctx, String sql, int id, String register) throws ServiceException {
		DataDBO.sanityCheck(register);
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement stmt = dbc.prepare(sql);
		try {		
			dbc.setInt(stmt, 1, id);
			dbc.setString(stmt, 2, register);
			ResultSet rs = dbc.query(stmt);
			return dbc.next(rs) ? buildData(ctx, rs, true) : null;
		} finally {
			dbc.close(stmt);
		}
	}
	
	protected static void deleteMultipleData(ServerContext ctx, String sql, int id) throws ServiceException {
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement stmt = dbc.prepare(sql);
		try {		
			dbc.setInt(stmt, 1, id);
			dbc.execute(stmt);
		} finally {
			dbc.close(stmt);
		}
	}
	
	/**
	 * Matching no row is not treated as an error here.
	 */
	protected static void deleteSingleData(ServerContext ctx, String sql, int id, String register) throws ServiceException {
		DataDBO.sanityCheck(register);
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement stmt = dbc.prepare(sql);
		try {		
			dbc.setInt(stmt, 1, id);
			dbc.setString(stmt, 2, register);
			dbc.execute(stmt);
		} finally {
			dbc.close(stmt);
		}
	}
	
	/**
	 * Builds a prototype instance of DataDBO for further initialization
	 * @param ctx Server context
	 */
	public static DataDBO prototype(ServerContext ctx, Object[] data) {
		return new DataDBO();
	}

}
