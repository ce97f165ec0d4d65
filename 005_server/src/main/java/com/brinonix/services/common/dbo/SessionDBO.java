/*
 * Maps a session row of five slots to fields and back in one fixed order, and counts the session
 * as live once uid holds text.
 */
package com.brinonix.services.common.dbo;

import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.text.TextUtils;

/**
 * A login session; the uid is its token.
 */
public class SessionDBO extends AbstractDBO<SessionDBO> {

	private String uid;
	private int userId;
	private int created;
	private int modified;
	private int expires;

	/**
	 * Slots 2 to 4 are read as ints, so created, modified and expires come back as whole numbers.
	 * Their order here must match toArray.
	 */
	public SessionDBO fromArray(Object[] data) throws APIException {
		uid = str(data, 0);
		userId = num(data, 1, 0);
		created = num(data, 2, 0);
		modified = num(data, 3, 0);
		expires = num(data, 4, 0);
		return this;
	}

	public Object[] toArray() {
		return new Object[] { uid, userId, created, modified, expires };
	}

	public String getTypeKey() {
		return "Session";
	}

	public boolean isLive() {
		return !TextUtils.isEmpty(uid);
	}

	public void setUid(String uid) { this.uid = uid; }
	public String getUid() { return uid; }
	public void setUserId(int userId) { this.userId = userId; }
	public int getUserId() { return userId; }
	public void setCreated(int created) { this.created = created; }
	public int getCreated() { return created; }
	public void setModified(int modified) { this.modified = modified; }
	public int getModified() { return modified; }
	public void setExpires(int expires) { this.expires = expires; }
	public int getExpires() { return expires; }
}
