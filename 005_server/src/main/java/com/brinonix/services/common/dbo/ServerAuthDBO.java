/*
 * Carries one server credential row between a positional Object[] and typed fields. fromArray
 * fills every field from array slots 0 to 4 and returns this, toArray writes the same five values
 * back in the same order, and isLive reports whether liveAuthId holds text.
 */
package com.brinonix.services.common.dbo;

import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.text.TextUtils;

/**
 * Credentials for build servers; the password is kept encrypted.
 */
public class ServerAuthDBO extends AbstractDBO<ServerAuthDBO> {

	private String authId;
	private String username;
	private String password;
	private int level;
	private String liveAuthId;

	/**
	 * The slot order here must match toArray exactly, because nothing else ties an index to a
	 * field, so adding or moving a column means changing both. The password passes through
	 * unchanged in both directions.
	 */
	public ServerAuthDBO fromArray(Object[] data) throws APIException {
		authId = str(data, 0);
		username = str(data, 1);
		password = str(data, 2);
		level = num(data, 3, 0);
		liveAuthId = str(data, 4);
		return this;
	}

	public Object[] toArray() {
		return new Object[] { authId, username, password, level, liveAuthId };
	}

	public String getTypeKey() {
		return "ServerAuth";
	}

	public boolean isLive() {
		return !TextUtils.isEmpty(liveAuthId);
	}

	public void setAuthId(String authId) { this.authId = authId; }
	public String getAuthId() { return authId; }
	public void setUsername(String username) { this.username = username; }
	public String getUsername() { return username; }
	public void setPassword(String password) { this.password = password; }
	public String getPassword() { return password; }
	public void setLevel(int level) { this.level = level; }
	public int getLevel() { return level; }
	public void setLiveAuthId(String liveAuthId) { this.liveAuthId = liveAuthId; }
	public String getLiveAuthId() { return liveAuthId; }
}
