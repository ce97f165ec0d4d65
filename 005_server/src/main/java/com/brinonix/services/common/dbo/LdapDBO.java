/*
 * Holds the LDAP settings of one domain in an EnumMap keyed by LdapProperty and flattens them to
 * one row. Column 0 is the domain, columns 1 to 15 are the property values in enum declaration
 * order, and the last column is the live domain. fromArray and toArray index by declaration order,
 * so adding, removing or reordering a constant shifts every later column. LdapProperty.fromObject
 * maps a stored key to its constant, and set writes a value into a target's map.
 */
package com.brinonix.services.common.dbo;

import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.text.TextUtils;

import java.util.EnumMap;

/**
 * The LDAP settings of a domain, stored as rows (domain, key, value). The two flags are stored
 * as "Yes"/"No".
 */
public class LdapDBO extends AbstractDBO<LdapDBO> {

	/** A stored key of a domain's settings. */
	public enum LdapProperty {
		ACCESS_GROUPS("access_groups"), ADMIN_CN("admin_cn"), ADMIN_PASSWORD("admin_password"),
		MEMBEROF("memberof"), USER_BIND("user_bind"), DISPLAYNAME("displayname"),
		DISTINGUISHEDNAME("distinguishedname"), GROUPNAME("groupname"),
		GROUP_SEARCH_BASE("group_search_base"), GROUP_UNIQUE_IDENTIFIER("group_unique_identifier"),
		HOST("host"), MAILNAME("mailname"), PROTOCOL("protocol"), SEARCH_BASE("search_base"),
		UNIQUE_IDENTIFIER("unique_identifier");

		public final String key;

		LdapProperty(String key) {
			this.key = key;
		}

		/** @return the property stored under key, null for an unknown key */
		public static LdapProperty fromObject(String key) {
			// A linear scan over the 15 constants. String.equals is case-sensitive, so "HOST" does
			// not find HOST, whose key is "host".
			for (LdapProperty p : values()) {
				if (p.key.equals(key)) return p;
			}
			return null;
		}

		public void set(LdapDBO target, String value) {
			// Writes straight into the target's map and overwrites any earlier value for this
			// property.
			target.values.put(this, value);
		}
	}

	private String domain;
	private String liveDomain;
	private final EnumMap<LdapProperty, String> values = new EnumMap<LdapProperty, String>(LdapProperty.class);

	public static void sanityCheck(String domain) throws APIException {
		if (TextUtils.isEmpty(domain)) throw APIException.invalid("LDAP", "Name");
	}

	/** Reads the domain, the value of each property in declaration order, then the live domain. */
	public LdapDBO fromArray(Object[] data) throws APIException {
		LdapProperty[] props = LdapProperty.values();
		domain = str(data, 0);
		for (int i = 0; i < props.length; i++) {
			values.put(props[i], str(data, i + 1));
		}
		// With 15 properties, the live domain sits at column 16.
		liveDomain = str(data, props.length + 1);
		return this;
	}

	public Object[] toArray() {
		LdapProperty[] props = LdapProperty.values();
		// Sized 15 + 2 = 17 to hold the domain, every property and the live domain. A property
		// never set is written as null, since EnumMap.get returns null for an absent key.
		Object[] data = new Object[props.length + 2];
		data[0] = domain;
		for (int i = 0; i < props.length; i++) {
			data[i + 1] = values.get(props[i]);
		}
		data[props.length + 1] = liveDomain;
		return data;
	}

	public String getTypeKey() {
		return "LDAP";
	}

	public boolean isLive() {
		return !TextUtils.isEmpty(liveDomain);
	}

	private boolean flag(LdapProperty p) {
		// false is the fallback handed to toBoolean, used for both flags that read through here.
		return TextUtils.toBoolean(values.get(p), false);
	}

	public void setDomain(String domain) { this.domain = domain; }
	public String getDomain() { return domain; }
	public void setLiveDomain(String liveDomain) { this.liveDomain = liveDomain; }
	public String getLiveDomain() { return liveDomain; }
	public boolean getMapAccessGroups() { return flag(LdapProperty.ACCESS_GROUPS); }
	public String getAdminCN() { return values.get(LdapProperty.ADMIN_CN); }
	public String getEncryptedPassword() { return values.get(LdapProperty.ADMIN_PASSWORD); }
	public String getAuthorizedGroupDN() { return values.get(LdapProperty.MEMBEROF); }
	public boolean getBindUserAccount() { return flag(LdapProperty.USER_BIND); }
	public String getDisplayName() { return values.get(LdapProperty.DISPLAYNAME); }
	public String getDistinguishedName() { return values.get(LdapProperty.DISTINGUISHEDNAME); }
	public String getGroupName() { return values.get(LdapProperty.GROUPNAME); }
	public String getGroupsSearchBase() { return values.get(LdapProperty.GROUP_SEARCH_BASE); }
	public String getGroupsUniqueIdentifier() { return values.get(LdapProperty.GROUP_UNIQUE_IDENTIFIER); }
	public String getHost() { return values.get(LdapProperty.HOST); }
	public String getMailName() { return values.get(LdapProperty.MAILNAME); }
	public String getProtocol() { return values.get(LdapProperty.PROTOCOL); }
	public String getSearchBase() { return values.get(LdapProperty.SEARCH_BASE); }
	public String getUniqueIdentifier() { return values.get(LdapProperty.UNIQUE_IDENTIFIER); }

	/** No stored key turns recursive group searches on. */
	public boolean getSearchesShouldRecurse() { return false; }
}
