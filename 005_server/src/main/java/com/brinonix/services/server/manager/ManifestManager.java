package com.brinonix.services.server.manager;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.dbo.ManifestDBO;
import com.brinonix.services.common.dbo.ManifestPropertyDBO;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.db.DBConnection;
import com.brinonix.services.server.db.DBException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This class implements DAO for core Brinonix manifest properties
 * 
 */
public class ManifestManager {
	private static final String MANIFEST_DELETE_NAME = "manifest.delete.name";
	private static final String MANIFEST_DELETE_NAME_ALL = "manifest.delete.name.all";
	private static final String MANIFEST_DELETE_NAME_USER = "manifest.delete.name.user";
	private static final String MANIFEST_DIRTY = "manifest.dirty";
	private static final String MANIFEST_FIND_ID = "manifest.find.id";
	private static final String MANIFEST_GET_JOB_COUNT = "manifest.getJobCount";
	private static final String MANIFEST_SET_JOB_COUNT_UPD = "manifest.setJobCount.update";
	private static final String MANIFEST_SET_JOB_COUNT_INS = "manifest.setJobCount.insert";

	private ManifestManager() {
		super();
	}

	/**
	 * Expects rs already advanced to the first row by the caller. The name is read once from
	 * column 1 of that row. Every row from there to the end becomes one property, so the result
	 * set is left exhausted.
	 */
	public static ManifestDBO buildManifest(ServerContext ctx, ResultSet rs) throws ServiceException {
		DBConnection dbc = ctx.getDBConnection();
		ManifestDBO manifest = new ManifestDBO();
		manifest.setName(dbc.getString(rs, 1));
		do {
			// retrieve list of user and automatic platform properties(both BF_*
			// and P_*)
			manifest.addProperty(ManifestPropertyManager.buildManifestProperty(ctx, rs));
		} while (dbc.next(rs));

		return manifest;
	}

	/**
	 * The server must exist, or an APIException is thrown. This bumps BF_LAST_UPDATE through an
	 * update first, and inserts it with value "0" only when the update touched no rows.
	 */
	public static void dirty(ServerContext ctx, String name) throws ServiceException {
		// Manifest properties are associated with a server, check the server
		// name
		if (!ServerManager.exists(ctx, name)) {
			throw new APIException("server.name", name);
		}

		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(MANIFEST_DIRTY);
		try {
			// try to set the last dirty manifest property value
			// BF_LAST_UPDATE may not exist if not set yet, so
			// if the update does not affect any rows, we add the property
			dbc.setString(ps, 1, name);
			if (dbc.execute(ps) > 0) {
				return;
			}
		} finally {
			// The statement is closed before the insert path runs, so only one statement is open
			// at a time.
			dbc.close(ps);
		}

		// in case last dirty manifest property does not exist yet
		ManifestPropertyDBO prop = new ManifestPropertyDBO();
		prop.setServerName(name);
		prop.setPropertyName("BF_LAST_UPDATE");
		prop.setPropertyValue("0");
		prop.setPropertyCategory(ManifestPropertyDBO.Category.AUTO);

		ManifestPropertyManager.create(ctx, prop);
	}

	/**
	 * The manifest name is checked, but each property is inserted with its own server name as
	 * stored in the property.
	 */
	public static ManifestDBO create(ServerContext ctx, ManifestDBO manifest) throws ServiceException {
		ManifestDBO.sanityCheck(manifest.getName());

		for (ManifestPropertyDBO prop : manifest.getProperties()) {
			ManifestPropertyManager.create(ctx, prop);
		}

		return manifest;
	}

	/**
	 * Throws APIException for an unknown server. Returns null when the server exists but has no
	 * manifest rows.
	 */
	public static ManifestDBO findByServerName(ServerContext ctx, String name) throws ServiceException {

		// Manifest properties are associated with a server, check the server
		// name
		if (!ServerManager.exists(ctx, name)) {
			throw new APIException("server.name", name);
		}

		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(MANIFEST_FIND_ID);
		try {
			dbc.setString(ps, 1, name);
			ResultSet rs = dbc.query(ps);
			return dbc.next(rs) ? buildManifest(ctx, rs) : null;
		} finally {
			dbc.close(ps);
		}

	}

	public static void deleteByName(ServerContext ctx, String name) throws ServiceException {
		ManifestDBO.sanityCheck(name);
		delete(ctx, MANIFEST_DELETE_NAME, name);
	}

	public static void deleteAllByName(ServerContext ctx, String name) throws ServiceException {
		ManifestDBO.sanityCheck(name);
		delete(ctx, MANIFEST_DELETE_NAME_ALL, name);
	}

	public static void deleteUserPropsByName(ServerContext ctx, String name) throws ServiceException {
		ManifestDBO.sanityCheck(name);
		delete(ctx, MANIFEST_DELETE_NAME_USER, name);
	}

	/**
	 * Returns 0 when no row exists. The count is stored as text and parsed with 0 as the fallback.
	 */
	static int getJobCount(ServerContext ctx, String name) throws ServiceException {
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(MANIFEST_GET_JOB_COUNT);
		try {
			dbc.setString(ps, 1, name);
			ResultSet rs = dbc.query(ps);
			if (!dbc.next(rs)) {
				return 0;
			}
			return TextUtils.toInt(dbc.getString(rs, 1), 0);
		} finally {
			dbc.close(ps);
		}
	}

	/**
	 * Upsert of the job count: update first, insert only when no row was affected. Negative counts
	 * are stored as 0.
	 */
	static void setJobCount(ServerContext ctx, String name, int count) throws ServiceException {
		if (count < 0) {
			count = 0;
		}
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(MANIFEST_SET_JOB_COUNT_UPD);
		try {
			dbc.setString(ps, 1, String.valueOf(count));
			dbc.setString(ps, 2, name);
			if (dbc.execute(ps) > 0) {
				return;
			}
		} finally {
			dbc.close(ps);
		}
		// Parameter order differs from the update: name comes first here, count first there.
		ps = dbc.prepare(MANIFEST_SET_JOB_COUNT_INS);
		try {
			dbc.setString(ps, 1, name);
			dbc.setString(ps, 2, String.valueOf(count));
			dbc.execute(ps);
		} finally {
			dbc.close(ps);
		}
	}

	/**
	 * Shared body of the three public deletes. sqlKey picks which rows for the name are removed.
	 */
	private static void delete(ServerContext ctx, String sqlKey, String name) throws DBException {
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(sqlKey);
		try {
			dbc.setString(ps, 1, name);
			dbc.execute(ps);
		} finally {
			dbc.close(ps);
		}
	}

	/**
	 * Brings the stored properties in line with the given manifest. Matching uses
	 * ManifestPropertyDBO equality. Example: stored {A, B} and given {B, C} creates C, updates B
	 * and deletes A. With no stored properties, everything is inserted through create.
	 */
	public static ManifestDBO update(ServerContext ctx, ManifestDBO manifest) throws ServiceException {

		ManifestDBO.sanityCheck(manifest.getName());

		// Load the current manifest to compare properties
		ManifestDBO loadedManifest = findByServerName(ctx, manifest.getName());

		if (loadedManifest == null || loadedManifest.getProperties().size() == 0) {
			// If the server does not have a manifest then create a new one.
			return ManifestManager.create(ctx, manifest);
		}

		// The following collections are used to compute set intersections
		// and differences.
		Collection<ManifestPropertyDBO> updatingProperties = manifest.getProperties();
		Collection<ManifestPropertyDBO> loadedProperties = loadedManifest.getProperties();
		List<ManifestPropertyDBO> propertySet = new ArrayList<ManifestPropertyDBO>();

		// Check for properties that are in updatingProperties but do not exist
		// in loadedProperties.
		propertySet.addAll(updatingProperties);
		propertySet.removeAll(loadedProperties);
		if (propertySet.size() > 0) {
			// Insert new properties that do not exist in the server.
			for (ManifestPropertyDBO property : propertySet) {
				ManifestPropertyManager.create(ctx, property);
			}
		}

		// Check for properties that are in updatingProperties and exist in the
		// database.
		propertySet.clear();
		propertySet.addAll(updatingProperties);
		// retainAll keeps the elements from the given manifest, so updated values come from the
		// caller, not from the database.
		propertySet.retainAll(loadedProperties);
		if (propertySet.size() > 0) {
			// Update the properties that already exist in the server.
			for (ManifestPropertyDBO property : propertySet) {
				ManifestPropertyManager.update(ctx, property);
			}
		}

		// Check for properties that are in loadedProperties but not in
		// updatingProperties.
		propertySet.clear();
		propertySet.addAll(loadedProperties);
		propertySet.removeAll(updatingProperties);
		if (propertySet.size() > 0) {
			// Delete the properties using composite key(server name, property
			// name and property category).
			for (ManifestPropertyDBO property : propertySet) {
				// Deletes by the stored property's own key: server name, property name and
				// category.
				ManifestPropertyManager.delete(ctx, property.getServerName(), property.getPropertyName(), property.getPropertyCategory());
			}
		}

		// Return updated manifest.
		return manifest;

	}

	/**
	 * data[0] is the server name. A null name or a server without a manifest yields an empty
	 * ManifestDBO. An unknown server name throws from findByServerName.
	 */
	public static ManifestDBO prototype(ServerContext ctx, Object[] data) throws ServiceException {
		String name = TextUtils.toString(data[0], null);
		if (name != null) {
			ManifestDBO mft = findByServerName(ctx, name);
			if (mft != null) {
				return mft;
			}
		}
		return new ManifestDBO();
	}
	
}
