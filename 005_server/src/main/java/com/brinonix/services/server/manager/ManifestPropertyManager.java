/*
 * Reads and writes single manifest property rows, each keyed by server name, property name and
 * category code, through named prepared statements taken from the context's DB connection.
 * buildManifestProperty maps columns 1 to 4 of the current row, and findById runs the keyed lookup
 * and passes the first row to it. create, update and delete bind the same three-part key, and each
 * method closes its statement in a finally block. prototype loads an existing property through
 * findById when a name is given, and otherwise returns a blank object.
 */
package com.brinonix.services.server.manager;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.dbo.ManifestPropertyDBO;
import com.brinonix.services.common.dbo.ManifestPropertyDBO.Category;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.db.DBConnection;
import com.brinonix.services.server.db.DBException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * This class implements DAO for core Brinonix manifest properties
 *
 */
public class ManifestPropertyManager
{
	private static final String MANIFEST_ADD_PROPERTY      = "manifest.add.property";
	private static final String MANIFEST_DELETE_NAME_PROP  = "manifest.delete.name.prop";
	private static final String MANIFEST_FIND_PROPERTY_ID  = "manifest.find.property.id";
	private static final String MANIFEST_UPDATE_PROPERTY   = "manifest.update.property";
	
	private ManifestPropertyManager()
	{
		super();
	}
	
	/**
	 * Reads the row the cursor already stands on, so the caller must have advanced it with next
	 * first; column 4 holds a one-character category code that Category.fromDB turns back into the
	 * enum.
	 */
	public static ManifestPropertyDBO buildManifestProperty(ServerContext ctx, ResultSet rs) throws ServiceException
	{
		DBConnection dbc = ctx.getDBConnection();
					
		ManifestPropertyDBO prop = new ManifestPropertyDBO();
		
		prop.setServerName(dbc.getString(rs, 1));
		prop.setPropertyName(dbc.getString(rs, 2));
		prop.setPropertyValue(dbc.getString(rs, 3));
		prop.setPropertyCategory(Category.fromDB(dbc.getChar(rs, 4)));
			
		return prop;
	}
	
	public static ManifestPropertyDBO findById(ServerContext ctx, String manifestName, String propertyName, Category propertyCategory) throws ServiceException
	{		
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(MANIFEST_FIND_PROPERTY_ID);
		try
		{
			dbc.setString(ps, 1, manifestName);
			dbc.setString(ps, 2, propertyName);
			// The category is bound by its code, just as create and update write it, so lookups
			// match rows stored by those methods.
			dbc.setChar(ps, 3, propertyCategory.code);
			ResultSet rs = dbc.query(ps);
			
			try
			{
				// Only the first matching row is used; when there is none the result is null.
				return dbc.next(rs) ? buildManifestProperty(ctx, rs) : null;
			}
			finally
			{
				// The result set is closed here, before the statement is closed in the outer
				// finally.
				dbc.close(rs);
			}
		}
		finally
		{
			dbc.close(ps);
		}
	}
	
	public static ManifestPropertyDBO create(ServerContext ctx, ManifestPropertyDBO property) throws DBException
	{	
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(MANIFEST_ADD_PROPERTY);
		try
		{
			dbc.setString(ps, 1, property.getServerName());
			dbc.setString(ps, 2, property.getPropertyName());
			dbc.setString(ps, 3, property.getPropertyValue());
			dbc.setChar(ps, 4, property.getPropertyCategory().code);
			dbc.execute(ps);
			return property;
		}
		finally
		{
			dbc.close(ps);
		}
	}
	
	public static ManifestPropertyDBO update(ServerContext ctx, ManifestPropertyDBO property) throws DBException
	{	
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(MANIFEST_UPDATE_PROPERTY);
		try
		{
			// The new value is parameter 1 and the key parts follow as 2 to 4, an order that
			// differs from create, where the key comes first.
			dbc.setString(ps, 1, property.getPropertyValue());
			dbc.setString(ps, 2, property.getServerName());
			dbc.setString(ps, 3, property.getPropertyName());
			dbc.setChar(ps, 4, property.getPropertyCategory().code);
			// The affected-row count is not checked, and the same property object is returned
			// whether or not a row matched.
			dbc.execute(ps);
			return property;
		}
		finally
		{
			dbc.close(ps);
		}
	}
	
	public static void delete(ServerContext ctx, String manifestName, String propertyName, Category propertyCategory) throws DBException
	{
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(MANIFEST_DELETE_NAME_PROP);
		try
		{
			dbc.setString(ps, 1, manifestName);
			dbc.setString(ps, 2, propertyName);
			dbc.setChar(ps, 3, propertyCategory.code);
			dbc.execute(ps);
		}
		finally
		{
			dbc.close(ps);
		}
	}
	
	public static ManifestPropertyDBO prototype(ServerContext ctx, Object[] data) throws ServiceException
	{
		String name = TextUtils.toString(data[0], null);
		String propertyName = TextUtils.toString(data[1], null);
		// The category is taken from data[3], while data[2] is not read.
		Category propertyCategory = Category.fromObject(data[3]);
		
		// Without a server name no lookup runs and a blank property is returned.
		if(name != null)
		{
			ManifestPropertyDBO mft = findById(ctx,name,propertyName,propertyCategory);
			if(mft != null) return mft;
		}
		return new ManifestPropertyDBO();
	}
}
