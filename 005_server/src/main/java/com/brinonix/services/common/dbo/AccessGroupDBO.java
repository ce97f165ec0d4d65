/*
 * Carries an access level through the API as a six-element array: level, name, dflt, ldapKey,
 * controlLevel, ldapDN. fromArray and toArray share this order, and missing entries fall back to
 * 0, null or false.
 */
package com.brinonix.services.common.dbo;

import com.brinonix.services.common.api.APIException;

/**
 * An access level ("access group"); the level is its id.
 */
public class AccessGroupDBO extends AbstractDBO<AccessGroupDBO> {

	private int level;
	private String name;
	private boolean dflt;
	private String ldapKey;
	private int controlLevel;
	private String ldapDN;

	public AccessGroupDBO fromArray(Object[] data) throws APIException {
		// Index order must stay in step with toArray; a shifted index would read the wrong field
		// without any error.
		level = num(data, 0, 0);
		name = str(data, 1);
		dflt = bool(data, 2, false);
		ldapKey = str(data, 3);
		controlLevel = num(data, 4, 0);
		ldapDN = str(data, 5);
		return this;
	}

	public Object[] toArray() {
		return new Object[] { level, name, dflt, ldapKey, controlLevel, ldapDN };
	}

	public String getTypeKey() {
		return "AccessGroup";
	}

	public boolean isLive() {
		// Only a positive level counts as a stored row. The 0 that a missing entry 0 gives marks a
		// group not yet stored.
		return level > 0;
	}

	public void setLevel(int level) { this.level = level; }
	public int getLevel() { return level; }
	public void setName(String name) { this.name = name; }
	public String getName() { return name; }
	public void setDefault(boolean dflt) { this.dflt = dflt; }
	public boolean getDefault() { return dflt; }
	public void setLdapKey(String ldapKey) { this.ldapKey = ldapKey; }
	public String getLdapKey() { return ldapKey; }
	public void setControlLevel(int controlLevel) { this.controlLevel = controlLevel; }
	public int getControlLevel() { return controlLevel; }
	public void setLdapDN(String ldapDN) { this.ldapDN = ldapDN; }
	public String getLdapDN() { return ldapDN; }
}
