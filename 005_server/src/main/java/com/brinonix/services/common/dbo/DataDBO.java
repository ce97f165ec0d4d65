/*
 * Carries one register value as a ten-column row that fromArray and toArray read and write in the
 * same order. The key fields build, project and register each have a live copy in the last three
 * columns. Only the live register name decides whether the record counts as stored.
 */
package com.brinonix.services.common.dbo;

import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.text.TextUtils;

/**
 * A register value of a build, or of a project when the build id is 0.
 */
public class DataDBO extends AbstractDBO<DataDBO> {

	private int buildId;
	private int projectId;
	private int userId;
	private String register;
	private int stamp;
	private String dataKey;
	private String dataText;
	/**
	 * The live build and project ids are read and written with the row but are not consulted by
	 * isLive.
	 */
	private int liveBuildId;
	private int liveProjectId;
	private String liveRegister;

	/**
	 * Rejects a missing register name, which is the one key field held as text.
	 */
	public static void sanityCheck(String register) throws APIException {
		if (TextUtils.isEmpty(register)) throw APIException.invalid("Register", "Name");
	}

	public DataDBO fromArray(Object[] data) throws APIException {
		buildId = num(data, 0, 0);
		projectId = num(data, 1, 0);
		userId = num(data, 2, 0);
		register = str(data, 3);
		stamp = num(data, 4, 0);
		dataKey = str(data, 5);
		dataText = str(data, 6);
		liveBuildId = num(data, 7, 0);
		liveProjectId = num(data, 8, 0);
		liveRegister = str(data, 9);
		return this;
	}

	public Object[] toArray() {
		return new Object[] { buildId, projectId, userId, register, stamp, dataKey, dataText,
				liveBuildId, liveProjectId, liveRegister };
	}

	public String getTypeKey() {
		return "Register";
	}

	public boolean isLive() {
		// A record whose live build and project ids are set but whose live register is empty still
		// reads as not stored.
		return !TextUtils.isEmpty(liveRegister);
	}

	public void setBuildId(int buildId) { this.buildId = buildId; }
	public int getBuildId() { return buildId; }
	public void setProjectId(int projectId) { this.projectId = projectId; }
	public int getProjectId() { return projectId; }
	public void setUserId(int userId) { this.userId = userId; }
	public int getUserId() { return userId; }
	public void setRegister(String register) { this.register = register; }
	public String getRegister() { return register; }
	public void setStamp(int stamp) { this.stamp = stamp; }
	public int getStamp() { return stamp; }
	public void setDataKey(String dataKey) { this.dataKey = dataKey; }
	public String getDataKey() { return dataKey; }
	public void setDataText(String dataText) { this.dataText = dataText; }
	public String getDataText() { return dataText; }
	public void setLiveBuildId(int liveBuildId) { this.liveBuildId = liveBuildId; }
	public int getLiveBuildId() { return liveBuildId; }
	public void setLiveProjectId(int liveProjectId) { this.liveProjectId = liveProjectId; }
	public int getLiveProjectId() { return liveProjectId; }
	public void setLiveRegister(String liveRegister) { this.liveRegister = liveRegister; }
	public String getLiveRegister() { return liveRegister; }
}
