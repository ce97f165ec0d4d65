/*
 * Maps a project's tag variable row of seven slots to fields and back in one order, keeping value
 * and padding as ints and autoInc as a boolean.
 */
package com.brinonix.services.common.dbo;

import com.brinonix.services.common.api.APIException;

/**
 * A build tag variable of a project.
 */
public class TagVarDBO extends AbstractDBO<TagVarDBO> {

	private int projectId;
	private int tagId;
	private String name;
	private int value;
	private int padding;
	private boolean autoInc;
	private int liveProjectId;

	/**
	 * The two ids come first, projectId at slot 0 and tagId at slot 1, and toArray must keep that
	 * order.
	 */
	public TagVarDBO fromArray(Object[] data) throws APIException {
		projectId = num(data, 0, 0);
		tagId = num(data, 1, 0);
		name = str(data, 2);
		value = num(data, 3, 0);
		padding = num(data, 4, 0);
		autoInc = bool(data, 5, false);
		liveProjectId = num(data, 6, 0);
		return this;
	}

	public Object[] toArray() {
		return new Object[] { projectId, tagId, name, value, padding, autoInc, liveProjectId };
	}

	public String getTypeKey() {
		return "TagVar";
	}

	public boolean isLive() {
		// A tagId of 0 or below counts as not live, so a new object with the default 0 is not live
		// even if projectId is set.
		return tagId > 0;
	}

	public void setProjectId(int projectId) { this.projectId = projectId; }
	public int getProjectId() { return projectId; }
	public void setTagId(int tagId) { this.tagId = tagId; }
	public int getTagId() { return tagId; }
	public void setName(String name) { this.name = name; }
	public String getName() { return name; }
	public void setValue(int value) { this.value = value; }
	public int getValue() { return value; }
	public void setPadding(int padding) { this.padding = padding; }
	public int getPadding() { return padding; }
	public void setAutoInc(boolean autoInc) { this.autoInc = autoInc; }
	public boolean getAutoInc() { return autoInc; }
	public void setLiveProjectId(int liveProjectId) { this.liveProjectId = liveProjectId; }
	public int getLiveProjectId() { return liveProjectId; }
}
