/*
 * Static helpers that read and write collector property rows through named prepared statements
 * from the context's DBConnection. buildCollectorProperty maps a result row onto a
 * CollectorPropertyDBO, and findById and prototype use it, while create and update write the same
 * fields back. A property is keyed by collector ID plus sequence number, and the live sequence
 * number records the key the row has in the database. Every method closes its statement in a
 * finally block.
 */
package com.brinonix.services.server.manager;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.dbo.CollectorPropertyDBO;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.db.DBConnection;
import com.brinonix.services.server.db.DBException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class CollectorPropertyManager {
	/**
	 * Keys handed to DBConnection.prepare to pick the SQL statement; they are package-visible
	 * rather than private.
	 */
	static final String COLLECTOR_FIND_PROPERTY = "collector.find.property";
	static final String COLLECTOR_ADD_PROPERTY = "collector.add.property";
	static final String COLLECTOR_UPDATE_PROPERTY = "collector.update.property";
	static final String COLLECTOR_DELETE_PROPERTY = "collector.delete.property";

	private CollectorPropertyManager() { }

	public static CollectorPropertyDBO buildCollectorProperty(ServerContext ctx, ResultSet rs) throws DBException {
		DBConnection dbc = ctx.getDBConnection();
		CollectorPropertyDBO prop = new CollectorPropertyDBO();
		prop.setCollectorId(dbc.getString(rs, 1));
		prop.setPropertyName(dbc.getString(rs, 2));
		prop.setPropertyValue(dbc.getString(rs, 3));
		// Flags are stored as single characters, and only 'Y' reads as true, so any other stored
		// value becomes false.
		prop.setUserDefined(dbc.getChar(rs, 4) == 'Y');
		prop.setRegex(dbc.getString(rs, 5));
		prop.setDirty(dbc.getChar(rs, 6) == 'Y');
		prop.setSequenceNumber(dbc.getInt(rs, 7));
		// Records the key as read, so a later update locates this row by it.
		prop.setLiveSequenceNumber(prop.getSequenceNumber());
		return prop;
	}

	public static CollectorPropertyDBO findById(ServerContext ctx, String collectorId, int seqId) throws APIException, DBException {
		CollectorPropertyDBO.sanityCheck(collectorId);
		CollectorPropertyDBO.sanityCheck(seqId);
		DBConnection dbc = ctx.getDBConnection();

		PreparedStatement ps = dbc.prepare(COLLECTOR_FIND_PROPERTY);
		try {
			dbc.setString(ps, 1, collectorId);
			dbc.setInt(ps, 2, seqId);

			ResultSet rs = dbc.query(ps);
			// Only the first matching row is used; no match returns null.
			return dbc.next(rs) ? buildCollectorProperty(ctx, rs) : null;
		} finally {
			dbc.close(ps);
		}
	}

	public static CollectorPropertyDBO create(ServerContext ctx, CollectorPropertyDBO prop) throws ServiceException {
		// Runs before any statement is prepared, so a rejected object touches no row.
		prop.checkDead();
		CollectorPropertyDBO.sanityCheck(prop.getCollectorId());
		CollectorPropertyDBO.sanityCheck(prop.getSequenceNumber());
		DBConnection dbc = ctx.getDBConnection();

		PreparedStatement ps = dbc.prepare(COLLECTOR_ADD_PROPERTY);
		try {
			dbc.setString(ps, 1, prop.getCollectorId());
			dbc.setString(ps, 2, prop.getPropertyName());
			dbc.setString(ps, 3, prop.getPropertyValue());
			dbc.setChar(ps, 4, (prop.getUserDefined() == true) ? 'Y' : 'N');
			String regex = prop.getRegex();
			// A null regex is written as an empty string, so the column always gets a value.
			dbc.setString(ps, 5, regex != null ? regex : "");
			dbc.setChar(ps, 6, (prop.getDirty() == true) ? 'Y' : 'N');
			dbc.setInt(ps, 7, prop.getSequenceNumber());

			dbc.execute(ps);
			// After the insert the object's key is live, so it can be passed straight to update.
			prop.setLiveSequenceNumber(prop.getSequenceNumber());
			return prop;
		} finally {
			dbc.close(ps);
		}
	}

	public static CollectorPropertyDBO update(ServerContext ctx, CollectorPropertyDBO prop) throws APIException, DBException {
		CollectorPropertyDBO.sanityCheck(prop.getCollectorId());
		CollectorPropertyDBO.sanityCheck(prop.getSequenceNumber());
		DBConnection dbc = ctx.getDBConnection();

		PreparedStatement ps = dbc.prepare(COLLECTOR_UPDATE_PROPERTY);
		try {
			dbc.setString(ps, 1, prop.getPropertyName());
			dbc.setString(ps, 2, prop.getPropertyValue());
			dbc.setChar(ps, 3, (prop.getUserDefined() == true) ? 'Y' : 'N');
			String regex = prop.getRegex();
			dbc.setString(ps, 4, regex != null ? regex : "");
			dbc.setChar(ps, 5, (prop.getDirty() == true) ? 'Y' : 'N');

			dbc.setString(ps, 6, prop.getCollectorId());
			// The row is found by collector ID and live sequence number; the sequence number
			// itself is not among the values written.
			dbc.setInt(ps, 7, prop.getLiveSequenceNumber());

			dbc.execute(ps);
			return prop;
		} finally {
			dbc.close(ps);
		}
	}

	public static void delete(ServerContext ctx, String collectorId, int zeroBasedSequence) throws ServiceException {
	    // Callers pass a zero-based index, and the stored sequence is one-based: index 0 deletes
	    // sequence 1, and the check runs on the converted value.
	    int oneBasedSequence = zeroBasedSequence + 1;

		CollectorPropertyDBO.sanityCheck(collectorId);
		CollectorPropertyDBO.sanityCheck(oneBasedSequence);
		DBConnection dbc = ctx.getDBConnection();

		PreparedStatement ps = dbc.prepare(COLLECTOR_DELETE_PROPERTY);
		try {
			dbc.setString(ps, 1, collectorId);
			dbc.setInt(ps, 2, oneBasedSequence);
			dbc.execute(ps);
		} finally {
			dbc.close(ps);
		}
	}

	public static CollectorPropertyDBO prototype(ServerContext ctx, Object[] data) throws ServiceException {
		String collId = TextUtils.toString(data[0], null);
		// The array follows the row's column order, so index 0 is the collector ID and index 6 the
		// sequence number; a missing sequence defaults to -1.
		int sequenceId = TextUtils.toInt(data[6], -1);
		if (collId != null) {
			CollectorPropertyDBO colProp = findById(ctx, collId, sequenceId);
			if (colProp != null) {
				return colProp;
			}
		}
		// With no collector ID or no matching row, an empty object is returned.
		return new CollectorPropertyDBO();
	}
}
