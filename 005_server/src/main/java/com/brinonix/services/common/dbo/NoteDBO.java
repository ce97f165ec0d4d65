/*
 * Holds a note tied to a project and a target, with its author, creation time, type, data key and
 * free text, and maps it to and from a seven-slot array in declaration order. The static checks
 * reject an empty target id and a project id below 1; isLive reports false for every note.
 */
package com.brinonix.services.common.dbo;

import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.text.TextUtils;

/**
 * A note attached to a build or project.
 */
public class NoteDBO extends AbstractDBO<NoteDBO> {

	private int createdTimestamp;
	private int userId;
	private String type;
	private int projectId;
	private String targetId;
	private String dataKey;
	private String dataText;

	public static void sanityCheckTarget(String targetId) throws APIException {
		// An empty target id fails here, reported as an invalid Note ID.
		if (TextUtils.isEmpty(targetId)) throw APIException.invalid("Note", "ID");
	}

	public static void sanityCheckProject(int projectId) throws APIException {
		// Ids of 0 and below are refused, so a note left at its default projectId of 0 does not
		// pass.
		if (projectId < 1) throw APIException.invalid("Project", "ID");
	}

	public NoteDBO fromArray(Object[] data) throws APIException {
		createdTimestamp = num(data, 0, 0);
		userId = num(data, 1, 0);
		type = str(data, 2);
		projectId = num(data, 3, 0);
		targetId = str(data, 4);
		dataKey = str(data, 5);
		dataText = str(data, 6);
		return this;
	}

	public Object[] toArray() {
		// Slot order must match fromArray: timestamp 0, user 1, type 2, project 3, target 4, data
		// key 5, text 6.
		return new Object[] { createdTimestamp, userId, type, projectId, targetId, dataKey, dataText };
	}

	public String getTypeKey() {
		return "Note";
	}

	public boolean isLive() {
		return false;
	}

	public void setCreatedTimestamp(int createdTimestamp) { this.createdTimestamp = createdTimestamp; }
	public int getCreatedTimestamp() { return createdTimestamp; }
	public void setUserId(int userId) { this.userId = userId; }
	public int getUserId() { return userId; }
	public void setType(String type) { this.type = type; }
	public String getType() { return type; }
	public void setProjectId(int projectId) { this.projectId = projectId; }
	public int getProjectId() { return projectId; }
	public void setTargetId(String targetId) { this.targetId = targetId; }
	public String getTargetId() { return targetId; }
	public void setDataKey(String dataKey) { this.dataKey = dataKey; }
	public String getDataKey() { return dataKey; }
	public void setDataText(String dataText) { this.dataText = dataText; }
	public String getDataText() { return dataText; }
}
