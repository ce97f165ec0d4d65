package com.brinonix.services.server.manager;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.dbo.EngineDBO;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.db.DBConnection;
import com.brinonix.services.server.db.DBException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 *  Manage engine status records
 */
public class EngineManager {

	/** Find all engines */
	public static final String ENGINE_FIND_ALL		= "engine.find.all";
	/** Find entry by engine ID */
	public static final String ENGINE_FIND_ID		= "engine.find.id";
	/** Insert an engine */
	public static final String ENGINE_ADD			= "engine.add";
	/** Update an engine */
	public static final String ENGINE_UPDATE 		= "engine.update";
	/** Delete an engine */
	public static final String ENGINE_DELETE		= "engine.delete";

	/** private constructor to prevent instantiation */
	private EngineManager() {
	}

	/**
	 * Build an EngineDBO instance from a result set
	 * @param ctx Server context
	 * @param rs ResultSet instance
	 * @return the created instance
	 * @throws DBException a database exception has occurred
	 */
	public static EngineDBO buildEngine(ServerContext ctx, ResultSet rs) throws DBException {
		// Columns 1–14 must match the order of the find queries. create binds the same order.
		// update binds these fields at 1–13 with the engine ID moved to 14.
		DBConnection dbc = ctx.getDBConnection();

		EngineDBO dbo = new EngineDBO();
		dbo.setEngineId(dbc.getString(rs, 1));
		dbo.setVersion(dbc.getString(rs, 2));
		dbo.setAlive(dbc.getChar(rs, 3));
		dbo.setUptime(dbc.getInt(rs, 4));
		dbo.setMaster(dbc.getChar(rs, 5));
		dbo.setTick(dbc.getInt(rs, 6));
		dbo.setLicense(dbc.getChar(rs, 7));
		dbo.setReqMaster(dbc.getChar(rs, 8));
		dbo.setPing(dbc.getString(rs, 9));
		dbo.setMResponse(dbc.getInt(rs, 10));
		dbo.setSResponse(dbc.getInt(rs, 11));
		dbo.setZone(dbc.getString(rs, 12));
		dbo.setBias(dbc.getString(rs, 13));
		dbo.setPopulation(dbc.getInt(rs, 14));
		return dbo;
	}

	/**
	 *  insert a new engine status
	 * @param ctx Server context
	 * @param dbo EngineDBO to insert
	 * @return dbo insert instance
	 * @throws ServiceException a service exception has occurred
	 */
	public static EngineDBO create(ServerContext ctx, EngineDBO dbo) throws ServiceException {
		// The ID is validated and must not already exist. An existing engine throws a collision
		// instead of being overwritten.
		EngineDBO.sanityCheck(dbo.getEngineId());
		EngineDBO tempDBO = findById(ctx, dbo.getEngineId());
		if (tempDBO != null) {throw dbo.collision("ID", dbo.getEngineId());}

		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement stmt = dbc.prepare(ENGINE_ADD);
		try {
			dbc.setString(stmt, 1, dbo.getEngineId());
			dbc.setString(stmt, 2, dbo.getVersion());
			dbc.setChar(stmt, 3, dbo.getAlive());
			dbc.setInt(stmt, 4, dbo.getUptime());
			dbc.setChar(stmt, 5, dbo.getMaster());
			dbc.setInt(stmt, 6, dbo.getTick());
			dbc.setChar(stmt, 7, dbo.getLicense());
			dbc.setChar(stmt, 8, dbo.getReqMaster());
			dbc.setString(stmt, 9, dbo.getPing());
			dbc.setInt(stmt, 10, dbo.getMResponse());
			dbc.setInt(stmt, 11, dbo.getSResponse());
			dbc.setString(stmt, 12, dbo.getZone());
			dbc.setString(stmt, 13, dbo.getBias());
			dbc.setInt(stmt, 14, dbo.getPopulation());
			dbc.execute(stmt);
			return dbo;
		} finally {
			dbc.close(stmt);
		}
	}

	/**
	 *  update an engine status
	 * @param ctx Server context
	 * @param dbo EngineDBO to update
	 * @return updated dbo instance
	 * @throws ServiceException a service exception has occurred
	 */
	public static EngineDBO update(ServerContext ctx, EngineDBO dbo) throws ServiceException {
		// Only an existing engine can be updated. An unknown ID throws badId before any write.
		EngineDBO.sanityCheck(dbo.getEngineId());
		EngineDBO tempDBO = findById(ctx, dbo.getEngineId());
		if (tempDBO == null) {throw dbo.badId();}
		
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement stmt = dbc.prepare(ENGINE_UPDATE);
		try {
			dbc.setString(stmt, 1, dbo.getVersion());
			dbc.setChar(stmt, 2, dbo.getAlive());
			dbc.setInt(stmt, 3, dbo.getUptime());
			dbc.setChar(stmt, 4, dbo.getMaster());
			dbc.setInt(stmt, 5, dbo.getTick());
			dbc.setChar(stmt, 6, dbo.getLicense());
			dbc.setChar(stmt, 7, dbo.getReqMaster());
			dbc.setString(stmt, 8, dbo.getPing());
			dbc.setInt(stmt, 9, dbo.getMResponse());
			dbc.setInt(stmt, 10, dbo.getSResponse());
			dbc.setString(stmt, 11, dbo.getZone());
			dbc.setString(stmt, 12, dbo.getBias());
			dbc.setInt(stmt, 13, dbo.getPopulation());
			// The engine ID is bound last because it is the WHERE key, not an updated column.
			dbc.setString(stmt, 14, dbo.getEngineId());
			dbc.execute(stmt);
			return dbo;
		} finally {
			dbc.close(stmt);
		}
	}

	/**
	 *  find all engine statuses
	 * @param ctx Server context
	 * @return List of EngineDBO
	 * @throws ServiceException a server exception has occurred
	 */
	public static List<EngineDBO> findAll(ServerContext ctx) throws ServiceException {
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement stmt = dbc.prepare(ENGINE_FIND_ALL);
		// The list is created before the query, so no rows gives an empty list, never null.
		List<EngineDBO> list = new ArrayList<EngineDBO>();
		try {
			ResultSet rs = dbc.query(stmt);
			while (dbc.next(rs)) {
				list.add(buildEngine(ctx, rs));
			}
		} finally {
			dbc.close(stmt);
		}
		return list;
	}

	/**
	 *  find an engine status for an engine ID
	 * @param ctx Server context
	 * @param engineId a string
	 * @return an EngineDBO or NULL
	 * @throws ServiceException a service exception has occurred
	 */
	public static EngineDBO findById(ServerContext ctx, String engineId) throws ServiceException {
		EngineDBO.sanityCheck(engineId);
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement stmt = dbc.prepare(ENGINE_FIND_ID);
		try {
			dbc.setString(stmt, 1, engineId);
			ResultSet rs = dbc.query(stmt);
			return dbc.next(rs) ? buildEngine(ctx, rs) : null;
		} finally {
			dbc.close(stmt);
		}
	}

	/**
	 *  delete an engine status
	 * @param ctx Server context
	 * @param engineId a string
	 * @throws ServiceException a service exception has occurred
	 */
	public static void delete(ServerContext ctx, String engineId) throws ServiceException {
		// No validation or existence check is made here, unlike findById.
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement stmt = dbc.prepare(ENGINE_DELETE);
		try {
			dbc.setString(stmt, 1, engineId);
			dbc.execute(stmt);
		} finally {
			dbc.close(stmt);
		}
	}
	
	/**
	 * Builds a prototype instance of EngineDBO for further initialization
	 * @param ctx Server context
	 * @param data Constructor arguments
	 * @throws ServiceException a service exception has occurred
	 */
	public static EngineDBO prototype(ServerContext ctx, Object[] data) throws ServiceException {
		// data must hold at least one element, or indexing it throws. If data[0] names an existing
		// engine, that stored record is returned for editing. Otherwise, or when it converts to
		// null, a new empty object is returned.
		String key = TextUtils.toString(data[0], null);
		if (key != null) {
			EngineDBO dbo = EngineManager.findById(ctx, key);
			if (dbo != null) {
				return dbo;
			}
		}
		return new EngineDBO();
	}

}
