/*
 * Keeps one signed-in user's profile fields together with an access record that is loaded lazily.
 * The access and the cache version it was read under are stored as a pair, so refreshAccess
 * reloads only when nothing has been loaded yet or the cache reports a different version.
 */
package com.brinonix.report.user;

import com.brinonix.report.util.access.AccessCache;
import com.brinonix.report.util.access.AccessData;
import com.ibm.icu.util.ULocale;

import java.io.Serializable;
import java.sql.SQLException;

import javax.servlet.ServletContext;

/**
 * The signed-in user, read from bf_users, with the access the AccessCache grants.
 */
public class User implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private int uid;
	private String login;
	private String level;
	private ULocale lang;
	private String tz;
	private String datefmt;
	/**
	 * Null until refreshAccess first runs, so getAccess returns null before then.
	 */
	private AccessData access;
	/**
	 * Compared with equals, so any change of the version string triggers a reload, not just a
	 * higher value.
	 */
	private String accessVersion;

	public User(String name, int uid, String login, String level, ULocale lang, String tz, String datefmt) {
		this.name = name;
		this.uid = uid;
		this.login = login;
		this.level = level;
		this.lang = lang;
		this.tz = tz;
		this.datefmt = datefmt;
	}

	/**
	 * Reloads the access when the AccessCache has changed since it was last loaded.
	 */
	public void refreshAccess(ServletContext ctx) throws SQLException {
		AccessCache cache = AccessCache.get();
		if (access == null || !cache.getVersion().equals(accessVersion)) {
			access = cache.getUserAccess(ctx, uid);
			accessVersion = cache.getVersion();
		}
	}

	public AccessData getAccess() {
		return access;
	}

	public int getUid() {
		return uid;
	}

	public String getLogin() {
		return login;
	}

	public ULocale getLang() {
		return lang;
	}

	public String getDatefmt() {
		return datefmt;
	}
}
