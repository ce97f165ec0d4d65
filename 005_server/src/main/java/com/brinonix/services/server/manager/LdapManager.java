/*
 * Stores each LDAP domain as a set of key/value property rows, one row per setting, keyed by
 * domain name. create writes a fixed set of fifteen keys, and update rewrites the same keys
 * against the old values. Boolean settings are stored as "Yes" or "No". A LdapDBO carries a live
 * domain beside its domain; update uses the live one to find the stored rows and the other as the
 * name to write, so a rename is done by rewriting every property row. findById turns the rows back
 * into one object through buildLDAP.
 */
package com.brinonix.services.server.manager;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.dbo.LdapDBO;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.db.DBConnection;
import com.brinonix.services.server.db.DBException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class LdapManager {
    private static final String LDAP_ADD_PROPERTY              = "ldap.add.property";
    private static final String LDAP_DELETE_NAME_PROP          = "ldap.delete.name.prop";
    private static final String LDAP_DELETE_GROUP              = "ldap.delete.group";
    private static final String LDAP_FIND_ID                   = "ldap.find.id";
    private static final String LDAP_FIND_ALL_DOMAINS          = "ldap.find.all.domains";
    private static final String LDAP_UPDATE_PROPERTY           = "ldap.update.property";

    private LdapManager() {}
    
    /**
     * On create, the new domain must be unused. On update, the live domain must exist, and if the
     * domain is being renamed the target name must also be unused. All checks load the full domain
     * through findById.
     */
    private static void sanityCheck(ServerContext ctx, LdapDBO ldap, boolean create) throws ServiceException {
    	String domain = ldap.getDomain(); 
    	String liveDomain = ldap.getLiveDomain();
        if (create) {
            LdapDBO.sanityCheck(domain);
            if (findById(ctx, domain) != null) {
                throw ldap.collision("Domain", domain); 
            }
        } else {
            LdapDBO.sanityCheck(liveDomain);
            if (findById(ctx, liveDomain) == null) {
                throw ldap.badId();
            }

            if (!liveDomain.equals(domain)) {
                if (findById(ctx, domain) != null) {
                    throw ldap.collision("Domain", domain);
                }
            }
        }
    }
    
    // Each row holds one property of the domain; the result set is already on the first row.
    public static LdapDBO buildLDAP(ServerContext ctx, ResultSet rs)  throws DBException{
    	DBConnection dbc = ctx.getDBConnection();
        LdapDBO ldap = buildDomainOnly(ctx, rs);
    	// A do-while because the caller has already advanced to the first row. Column 2 is the
    	// property key and column 3 its value. Keys that fromObject does not recognise return null
    	// and are skipped. The loop leaves the result set past its last row.
    	do {
    		LdapDBO.LdapProperty prop = LdapDBO.LdapProperty.fromObject(dbc.getString(rs, 2));
    		if(prop != null) {
    			prop.set(ldap,dbc.getString(rs, 3));
    		}
    	} while (dbc.next(rs));
    	return ldap;
    }
    
    /**
     * Reads only column 1 and makes the live domain equal to the domain, so the object counts as
     * unrenamed.
     */
    public static LdapDBO buildDomainOnly(ServerContext ctx, ResultSet rs)  throws DBException{
    	DBConnection dbc = ctx.getDBConnection();
    	LdapDBO ldap = new LdapDBO();
    	ldap.setDomain(dbc.getString(rs, 1));
    	ldap.setLiveDomain(dbc.getString(rs, 1));
    	return ldap;
    }
    
    public static LdapDBO create(ServerContext ctx, LdapDBO ldap) throws ServiceException {
    	sanityCheck(ctx, ldap, true);
    	String domain = ldap.getDomain();
		// Writes one property row per setting; booleans become "Yes" or "No" here and are written
		// the same way by the boolean updateProperty.
		createProperty(ctx, domain, "access_groups",ldap.getMapAccessGroups() ? "Yes" : "No");
    	createProperty(ctx, domain, "admin_cn", ldap.getAdminCN());
    	createProperty(ctx, domain, "admin_password", ldap.getEncryptedPassword());
    	createProperty(ctx, domain, "memberof", ldap.getAuthorizedGroupDN());
    	createProperty(ctx, domain, "user_bind", ldap.getBindUserAccount() ? "Yes" : "No");
    	createProperty(ctx, domain, "displayname", ldap.getDisplayName());
    	createProperty(ctx, domain, "distinguishedname", ldap.getDistinguishedName());
    	createProperty(ctx, domain, "groupname", ldap.getGroupName());
    	createProperty(ctx, domain, "group_search_base", ldap.getGroupsSearchBase());
    	createProperty(ctx, domain, "group_unique_identifier", ldap.getGroupsUniqueIdentifier());
    	createProperty(ctx, domain, "host", ldap.getHost());
    	createProperty(ctx, domain, "mailname", ldap.getMailName());
    	createProperty(ctx, domain, "protocol", ldap.getProtocol());
    	createProperty(ctx, domain, "search_base", ldap.getSearchBase());
    	createProperty(ctx, domain, "unique_identifier", ldap.getUniqueIdentifier());
    	ldap.setLiveDomain(ldap.getDomain());
    	return ldap;
	}

    public static LdapDBO update(ServerContext ctx, LdapDBO ldap) throws ServiceException {
    	sanityCheck(ctx, ldap, false);
    	String liveDomain = ldap.getLiveDomain();
    	String domain = ldap.getDomain();
    	// The stored values are loaded under the live domain so each property can be compared with
    	// its old value and skipped when unchanged.
    	LdapDBO old = findById(ctx, ldap.getLiveDomain());
    	if(old == null) {
    		throw APIException.invalid("LDAP", "Name");
    	}

    	updateProperty(ctx, liveDomain, domain, "admin_cn", ldap.getAdminCN(), old.getAdminCN());
    	updateProperty(ctx, liveDomain, domain, "admin_password", ldap.getEncryptedPassword(), old.getEncryptedPassword());
    	updateProperty(ctx, liveDomain, domain, "memberof", ldap.getAuthorizedGroupDN(), old.getAuthorizedGroupDN());
    	updateProperty(ctx, liveDomain, domain, "user_bind", ldap.getBindUserAccount(), old.getBindUserAccount());
    	updateProperty(ctx, liveDomain, domain, "displayname", ldap.getDisplayName(), old.getDisplayName());
    	updateProperty(ctx, liveDomain, domain, "distinguishedname", ldap.getDistinguishedName(), old.getDistinguishedName());
    	updateProperty(ctx, liveDomain, domain, "groupname", ldap.getGroupName(), old.getGroupName());
    	updateProperty(ctx, liveDomain, domain, "group_search_base", ldap.getGroupsSearchBase(), old.getGroupsSearchBase());
    	updateProperty(ctx, liveDomain, domain, "group_unique_identifier", ldap.getGroupsUniqueIdentifier(), old.getGroupsUniqueIdentifier());
    	updateProperty(ctx, liveDomain, domain, "host", ldap.getHost(), old.getHost());
    	updateProperty(ctx, liveDomain, domain, "mailname", ldap.getMailName(), old.getMailName());
    	updateProperty(ctx, liveDomain, domain, "access_groups",ldap.getMapAccessGroups(), old.getMapAccessGroups());
    	updateProperty(ctx, liveDomain, domain, "protocol",ldap.getProtocol(), old.getProtocol());
    	updateProperty(ctx, liveDomain, domain, "search_base", ldap.getSearchBase(), old.getSearchBase());
    	updateProperty(ctx, liveDomain, domain, "unique_identifier", ldap.getUniqueIdentifier(), old.getUniqueIdentifier());
    	// Set only after every property is written, so later updates look up rows under the new
    	// name.
    	ldap.setLiveDomain(domain);
    	return ldap;
	}

	public static boolean delete(ServerContext ctx, String domain) throws ServiceException {
		LdapDBO.sanityCheck(domain);
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(LDAP_DELETE_GROUP);
		try {
			dbc.setString(ps, 1, domain);
			// Returns true when at least one row was removed, false when the domain had no rows.
			return dbc.execute(ps) > 0;
		}
		finally {
			dbc.close(ps);
		}
    }

	public static LdapDBO findById(ServerContext ctx, String domain) throws ServiceException {
		LdapDBO.sanityCheck(domain);
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(LDAP_FIND_ID);
		try {
			dbc.setString(ps, 1, domain);
			ResultSet rs = dbc.query(ps);
			try {
				// Returns null when no row matches; otherwise buildLDAP consumes all remaining
				// rows, and the result set is closed here before the statement.
				return dbc.next(rs) ? buildLDAP(ctx, rs) : null;
			}
			finally {
				dbc.close(rs);
			}
		}
		finally {
			dbc.close(ps);
		}
	}
	
	public static List<String> findAll(ServerContext ctx) throws ServiceException {
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(LDAP_FIND_ALL_DOMAINS);
		try {
			ResultSet rs = dbc.query(ps);
			List<String> ldaps = new ArrayList<String>();
			while(dbc.next(rs)) {
				ldaps.add(dbc.getString(rs, 1));
			}
			return ldaps;
		}
		finally {
			dbc.close(ps);
		}
	}
    
    private static void createProperty(ServerContext ctx, String domain, String key, String value) throws ServiceException {
    	DBConnection dbc = ctx.getDBConnection();
    	PreparedStatement ps = dbc.prepare(LDAP_ADD_PROPERTY);
    	try {
    		dbc.setString(ps, 1, domain);
        	dbc.setString(ps, 2, key);
        	dbc.setString(ps, 3, value);
        	dbc.execute(ps);
    	}
    	finally {
    		dbc.close(ps);
    	}
	}
    
	public static void updateProperty(ServerContext ctx, String liveDomain, String domain, String key, boolean value, boolean oldValue) throws ServiceException {
		// Unchanged values are skipped only when the domain is not being renamed. Otherwise the
		// value is passed on with a null old value, which never equals "Yes" or "No", so the row
		// is always written.
		if(value == oldValue  && domain.equals(liveDomain))
			return;
		else		
			updateProperty(ctx, liveDomain, domain, key, value ? "Yes" : "No", null);
	}

	public static void updateProperty(ServerContext ctx, String liveDomain, String domain, String key, String value, String oldValue) throws ServiceException {
		// Null is stored as an empty string. Example: new null and old "" count as unchanged, but
		// new null and old null write "" because "".equals(null) is false.
		if(value == null)
			value = "";			
		if(value.equals(oldValue) && domain.equals(liveDomain)) return;
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(LDAP_UPDATE_PROPERTY);
		try {
			// Binds the new domain and value first, then the live domain and key that pick out the
			// row, so one statement both renames and revalues a property.
			dbc.setString(ps, 1, domain);
			dbc.setString(ps, 2, value);
			dbc.setString(ps, 3, liveDomain);
			dbc.setString(ps, 4, key);
			dbc.execute(ps);
		}
		finally {
			dbc.close(ps);
		}
	}
	
    public static int delete(ServerContext ctx, String domain, String parameterName) throws ServiceException{
		DBConnection dbc = ctx.getDBConnection();
		PreparedStatement ps = dbc.prepare(LDAP_DELETE_NAME_PROP);
		try {
			dbc.setString(ps, 1, domain);
			dbc.setString(ps, 2, parameterName);
			// Returns the number of rows removed, which is 0 when the domain has no such property.
			return dbc.execute(ps);
		}
		finally {
			dbc.close(ps);
		}
    }

    public static LdapDBO prototype(ServerContext ctx, Object[] data) throws ServiceException {
        // The first element of data is read as the domain name; an unknown domain falls through to
        // a blank object.
        String domain = TextUtils.toString(data[0], null);

        if (domain != null) {
        	LdapDBO ldap = findById(ctx, domain);
            if (ldap != null) {
                return ldap;
            }
        }
        return new LdapDBO();
    }
}
