/*
 * Holds a project's configuration and the list of its steps, and maps the scalar fields to and
 * from an eighteen-slot array; the steps are not part of that array. Setting the project id,
 * directly or through fromArray, copies the id onto every step already attached, so setSteps has
 * to run before the id is assigned for the steps to pick it up. A project counts as live once its
 * id is above zero.
 */
package com.brinonix.services.common.dbo;

import com.brinonix.services.common.api.APIException;

import java.util.List;

/**
 * A project. A new project id is passed on to the steps held.
 */
public class ProjectDBO extends AbstractDBO<ProjectDBO> {

	/** Whether a project is referred to: by builds or schedules (YES), only by chains (CHAIN). */
	public enum InUse {
		/**
		 * These constants carry no storage code, unlike the other enums in these records, so none
		 * of them is read from or written to the array form.
		 */
		YES, NO, CHAIN
	}

	private int projectId;
	private int level;
	private String name;
	private String buildClass;
	private String selectorId;
	private String tag;
	private int environmentId;
	private boolean active;
	private int startNotify;
	private int passNotify;
	private int failNotify;
	private int maxThread;
	private int runLimit;
	private int tagSync;
	private boolean sticky;
	private int passChainId;
	private int failChainId;
	private String geoId;

	/**
	 * Null until setSteps is called, so callers of getSteps must handle null.
	 */
	private List<StepDBO> steps;

	public List<StepDBO> getSteps() {
		return steps;
	}

	public void setSteps(List<StepDBO> steps) {
		this.steps = steps;
	}

	public ProjectDBO fromArray(Object[] data) throws APIException {
		// Goes through setProjectId rather than the field, so steps attached earlier receive the
		// id read from slot 0.
		setProjectId(num(data, 0, 0));
		level = num(data, 1, 0);
		name = str(data, 2);
		buildClass = str(data, 3);
		selectorId = str(data, 4);
		tag = str(data, 5);
		environmentId = num(data, 6, 0);
		// active here and sticky in slot 14 are read as booleans with false as the fallback.
		active = bool(data, 7, false);
		startNotify = num(data, 8, 0);
		passNotify = num(data, 9, 0);
		failNotify = num(data, 10, 0);
		maxThread = num(data, 11, 0);
		runLimit = num(data, 12, 0);
		tagSync = num(data, 13, 0);
		sticky = bool(data, 14, false);
		passChainId = num(data, 15, 0);
		failChainId = num(data, 16, 0);
		geoId = str(data, 17);
		return this;
	}

	public Object[] toArray() {
		// Order must mirror fromArray's indices 0 to 17; moving a field here without the same move
		// there shifts every later column.
		return new Object[] { projectId, level, name, buildClass, selectorId, tag, environmentId,
				active, startNotify, passNotify, failNotify, maxThread, runLimit, tagSync, sticky,
				passChainId, failChainId, geoId };
	}

	public String getTypeKey() {
		return "Project";
	}

	public boolean isLive() {
		// A project still at id 0 reads as not live.
		return projectId > 0;
	}

	public void setProjectId(int projectId) {
		this.projectId = projectId;
		// Only the list present now is updated; steps passed in later through setSteps keep the
		// project id they had. Example: setSteps(list) then setProjectId(7) gives each step 7,
		// while setProjectId(7) then setSteps(list) does not.
		if (steps != null) {
			for (StepDBO s : steps) s.setProjectId(projectId);
		}
	}
	public int getProjectId() { return projectId; }
	public void setLevel(int level) { this.level = level; }
	public int getLevel() { return level; }
	public void setName(String name) { this.name = name; }
	public String getName() { return name; }
	public void setBuildClass(String buildClass) { this.buildClass = buildClass; }
	public String getBuildClass() { return buildClass; }
	public void setSelectorId(String selectorId) { this.selectorId = selectorId; }
	public String getSelectorId() { return selectorId; }
	public void setTag(String tag) { this.tag = tag; }
	public String getTag() { return tag; }
	public void setEnvironmentId(int environmentId) { this.environmentId = environmentId; }
	public int getEnvironmentId() { return environmentId; }
	public void setActive(boolean active) { this.active = active; }
	public boolean getActive() { return active; }
	public void setStartNotify(int startNotify) { this.startNotify = startNotify; }
	public int getStartNotify() { return startNotify; }
	public void setPassNotify(int passNotify) { this.passNotify = passNotify; }
	public int getPassNotify() { return passNotify; }
	public void setFailNotify(int failNotify) { this.failNotify = failNotify; }
	public int getFailNotify() { return failNotify; }
	public void setMaxThread(int maxThread) { this.maxThread = maxThread; }
	public int getMaxThread() { return maxThread; }
	public void setRunLimit(int runLimit) { this.runLimit = runLimit; }
	public int getRunLimit() { return runLimit; }
	public void setTagSync(int tagSync) { this.tagSync = tagSync; }
	public int getTagSync() { return tagSync; }
	public void setSticky(boolean sticky) { this.sticky = sticky; }
	public boolean getSticky() { return sticky; }
	public void setPassChainId(int passChainId) { this.passChainId = passChainId; }
	public int getPassChainId() { return passChainId; }
	public void setFailChainId(int failChainId) { this.failChainId = failChainId; }
	public int getFailChainId() { return failChainId; }
	public void setGeoId(String geoId) { this.geoId = geoId; }
	public String getGeoId() { return geoId; }
}
