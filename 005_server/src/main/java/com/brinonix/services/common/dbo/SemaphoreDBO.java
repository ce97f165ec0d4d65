/*
 * Holds a named semaphore with the build and user holding it, its timestamp, active flag,
 * requestor and live name, mapped to and from a seven-slot array in declaration order. A semaphore
 * is live once liveName is non-empty; the name alone does not make it live.
 */
package com.brinonix.services.common.dbo;

import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.text.TextUtils;

/**
 * A named semaphore and the build holding it.
 */
public class SemaphoreDBO extends AbstractDBO<SemaphoreDBO> {

	private String name;
	private int buildId;
	/**
	 * Unlike the int userId of MessageDBO and NoteDBO, this one is a string, read from slot 2 with
	 * str.
	 */
	private String userId;
	private int timestamp;
	private boolean active;
	private String requestor;
	private String liveName;

	public static void sanityCheckName(String name) throws APIException {
		// Only the name is validated; the build id and user id get no check here.
		if (TextUtils.isEmpty(name)) throw APIException.invalid("Semaphore", "Name");
	}

	public SemaphoreDBO fromArray(Object[] data) throws APIException {
		name = str(data, 0);
		buildId = num(data, 1, 0);
		userId = str(data, 2);
		timestamp = num(data, 3, 0);
		active = bool(data, 4, false);
		requestor = str(data, 5);
		liveName = str(data, 6);
		return this;
	}

	public Object[] toArray() {
		return new Object[] { name, buildId, userId, timestamp, active, requestor, liveName };
	}

	public String getTypeKey() {
		return "Semaphore";
	}

	public boolean isLive() {
		return !TextUtils.isEmpty(liveName);
	}

	public void setName(String name) { this.name = name; }
	public String getName() { return name; }
	public void setBuildId(int buildId) { this.buildId = buildId; }
	public int getBuildId() { return buildId; }
	public void setUserId(String userId) { this.userId = userId; }
	public String getUserId() { return userId; }
	public void setTimestamp(int timestamp) { this.timestamp = timestamp; }
	public int getTimestamp() { return timestamp; }
	public void setActive(boolean active) { this.active = active; }
	public boolean getActive() { return active; }
	public void setRequestor(String requestor) { this.requestor = requestor; }
	public String getRequestor() { return requestor; }
	public void setLiveName(String liveName) { this.liveName = liveName; }
	public String getLiveName() { return liveName; }
}
