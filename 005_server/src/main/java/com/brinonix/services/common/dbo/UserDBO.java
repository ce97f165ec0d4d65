/*
 * Maps a user row of 17 slots to fields and back in one fixed order, and isLive counts any
 * positive userId as a stored row. The password field is copied as is in both directions, so
 * whatever fromArray reads from slot 5 comes back out of toArray in the same slot.
 */
package com.brinonix.services.common.dbo;

import com.brinonix.services.common.api.APIException;

/**
 * A user. A null password means "keep the current one".
 */
public class UserDBO extends AbstractDBO<UserDBO> {

	private int userId;
	private int levelHint;
	private String name;
	private String email;
	private String login;
	private String password;
	private boolean ldap;
	private int maxBuilds;
	private int passwordUpdated;
	private boolean passwordExpires;
	private boolean passwordExpired;
	private String timeZone;
	private String dateFormat;
	private boolean priority;
	private String locale;
	private String dataKey;
	private String data;

	/**
	 * The three password fields sit together: passwordUpdated at slot 8 as an int, then
	 * passwordExpires and passwordExpired at slots 9 and 10 as booleans. All 17 positions must
	 * match toArray.
	 */
	public UserDBO fromArray(Object[] data) throws APIException {
		userId = num(data, 0, 0);
		levelHint = num(data, 1, 0);
		name = str(data, 2);
		email = str(data, 3);
		login = str(data, 4);
		password = str(data, 5);
		ldap = bool(data, 6, false);
		maxBuilds = num(data, 7, 0);
		passwordUpdated = num(data, 8, 0);
		passwordExpires = bool(data, 9, false);
		passwordExpired = bool(data, 10, false);
		timeZone = str(data, 11);
		dateFormat = str(data, 12);
		priority = bool(data, 13, false);
		locale = str(data, 14);
		dataKey = str(data, 15);
		// The parameter data shadows the field of the same name, which is why slot 16 is assigned
		// through this.data; a plain data = ... would replace the local array reference instead.
		this.data = str(data, 16);
		return this;
	}

	public Object[] toArray() {
		// Here data names the field, since no parameter hides it, so slot 16 gets the stored
		// string.
		return new Object[] { userId, levelHint, name, email, login, password, ldap, maxBuilds,
				passwordUpdated, passwordExpires, passwordExpired, timeZone, dateFormat, priority, locale,
				dataKey, data };
	}

	public String getTypeKey() {
		return "User";
	}

	public boolean isLive() {
		// A new object with userId 0 is not live.
		return userId > 0;
	}

	public void setUserId(int userId) { this.userId = userId; }
	public int getUserId() { return userId; }
	public void setLevelHint(int levelHint) { this.levelHint = levelHint; }
	public int getLevelHint() { return levelHint; }
	public void setName(String name) { this.name = name; }
	public String getName() { return name; }
	public void setEmail(String email) { this.email = email; }
	public String getEmail() { return email; }
	public void setLogin(String login) { this.login = login; }
	public String getLogin() { return login; }
	public void setPassword(String password) { this.password = password; }
	public String getPassword() { return password; }
	public void setLdap(boolean ldap) { this.ldap = ldap; }
	public boolean getLdap() { return ldap; }
	public void setMaxBuilds(int maxBuilds) { this.maxBuilds = maxBuilds; }
	public int getMaxBuilds() { return maxBuilds; }
	public void setPasswordUpdated(int passwordUpdated) { this.passwordUpdated = passwordUpdated; }
	public int getPasswordUpdated() { return passwordUpdated; }
	public void setPasswordExpires(boolean passwordExpires) { this.passwordExpires = passwordExpires; }
	public boolean getPasswordExpires() { return passwordExpires; }
	public void setPasswordExpired(boolean passwordExpired) { this.passwordExpired = passwordExpired; }
	public boolean getPasswordExpired() { return passwordExpired; }
	public void setTimeZone(String timeZone) { this.timeZone = timeZone; }
	public String getTimeZone() { return timeZone; }
	public void setDateFormat(String dateFormat) { this.dateFormat = dateFormat; }
	public String getDateFormat() { return dateFormat; }
	public void setPriority(boolean priority) { this.priority = priority; }
	public boolean getPriority() { return priority; }
	public void setLocale(String locale) { this.locale = locale; }
	public String getLocale() { return locale; }
	public void setDataKey(String dataKey) { this.dataKey = dataKey; }
	public String getDataKey() { return dataKey; }
	public void setData(String data) { this.data = data; }
	public String getData() { return data; }
}
