/*
 * Holds one project step as typed fields and converts it to and from a 24-slot Object[] in a fixed
 * column order. Two nested enums store fail handling and threading as single chars; fromDB decodes
 * them on read and toArray writes them back as one-character strings. sanityCheck validates the
 * project id, the description and the two enum fields before use, clone gives an independent copy,
 * and isLive reports whether uid holds text.
 */
package com.brinonix.services.common.dbo;

import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.text.TextUtils;

/**
 * A step of a project; stored ordinals start at 1. Level 0 means open to all.
 */
public class StepDBO extends AbstractDBO<StepDBO> implements Cloneable {

	public enum OnFail {
		STOP('S'), CONTINUE('C');

		public final char code;

		OnFail(char code) {
			this.code = code;
		}

		/** @return the constant stored as c; an unknown code reads as STOP */
		public static OnFail fromDB(char c) {
			return fromCode(values(), e -> e.code, c, STOP);
		}
	}

	public enum Threaded {
		YES('Y'), NO('N');

		public final char code;

		Threaded(char code) {
			this.code = code;
		}

		/** @return the constant stored as c; an unknown code reads as NO */
		public static Threaded fromDB(char c) {
			return fromCode(values(), e -> e.code, c, NO);
		}
	}

	private String uid;
	private int projectId;
	private int stepOrdinal;
	private int environmentId;
	private int filterSetId;
	private int inlineChainId;
	private String description;
	private String directory;
	private String passNotify;
	private String failNotify;
	/**
	 * Both enum fields start at the same constants that fromArray falls back to. toArray reads
	 * their codes, so they must stay non-null, and sanityCheck rejects a null in either.
	 */
	private OnFail onFail = OnFail.STOP;
	private String resource;
	private Threaded threaded = Threaded.NO;
	private boolean absolute;
	private int timeout;
	private int level;
	private boolean broadcast;
	private String commandKey;
	private int passChainId;
	private int failChainId;
	private boolean active;
	private boolean passWait;
	private boolean failWait;
	private String commandText;

	/**
	 * Uses Object.clone for a field-by-field copy. Every field is a primitive, a String or an enum
	 * constant, so the copy shares nothing that can change under the original. The catch cannot
	 * run while the class implements Cloneable.
	 */
	public StepDBO clone() {
		try {
			return (StepDBO) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Ensures that all fields contain valid values. */
	public static void sanityCheck(StepDBO step) throws APIException {
		// The checks run in this order and stop at the first failure: a projectId below 1, then an
		// empty description, then a null onFail or threaded, which is reported as an invalid Step
		// Type.
		if (step.projectId < 1) throw APIException.invalid("Project", "ID");
		if (TextUtils.isEmpty(step.description)) throw APIException.invalid("Step", "Description");
		if (step.onFail == null || step.threaded == null) throw APIException.invalid("Step", "Type");
	}

	public StepDBO fromArray(Object[] data) throws APIException {
		uid = str(data, 0);
		projectId = num(data, 1, 0);
		stepOrdinal = num(data, 2, 0);
		environmentId = num(data, 3, 0);
		filterSetId = num(data, 4, 0);
		inlineChainId = num(data, 5, 0);
		description = str(data, 6);
		directory = str(data, 7);
		passNotify = str(data, 8);
		failNotify = str(data, 9);
		// The char passed to chr is the default constant's own code, and fromDB maps unknown chars
		// to that same default. So slot 10 always yields an OnFail, STOP when the char is unknown,
		// and slot 12 likewise yields NO.
		onFail = OnFail.fromDB(chr(data, 10, OnFail.STOP.code));
		resource = str(data, 11);
		threaded = Threaded.fromDB(chr(data, 12, Threaded.NO.code));
		absolute = bool(data, 13, false);
		timeout = num(data, 14, 0);
		level = num(data, 15, 0);
		broadcast = bool(data, 16, false);
		commandKey = str(data, 17);
		passChainId = num(data, 18, 0);
		failChainId = num(data, 19, 0);
		active = bool(data, 20, false);
		passWait = bool(data, 21, false);
		failWait = bool(data, 22, false);
		commandText = str(data, 23);
		return this;
	}

	public Object[] toArray() {
		// Writes the 24 fields in the same order fromArray reads them. onFail and threaded go out
		// as one-character strings, so CONTINUE becomes "C" and YES becomes "Y".
		return new Object[] { uid, projectId, stepOrdinal, environmentId, filterSetId, inlineChainId,
				description, directory, passNotify, failNotify, String.valueOf(onFail.code), resource,
				String.valueOf(threaded.code), absolute, timeout, level, broadcast, commandKey, passChainId,
				failChainId, active, passWait, failWait, commandText };
	}

	public String getTypeKey() {
		return "Step";
	}

	public boolean isLive() {
		// Liveness rests on uid alone, not on projectId or stepOrdinal.
		return !TextUtils.isEmpty(uid);
	}

	public void setUid(String uid) { this.uid = uid; }
	public String getUid() { return uid; }
	public void setProjectId(int projectId) { this.projectId = projectId; }
	public int getProjectId() { return projectId; }
	public void setStepOrdinal(int stepOrdinal) { this.stepOrdinal = stepOrdinal; }
	public int getStepOrdinal() { return stepOrdinal; }
	public void setEnvironmentId(int environmentId) { this.environmentId = environmentId; }
	public int getEnvironmentId() { return environmentId; }
	public void setFilterSetId(int filterSetId) { this.filterSetId = filterSetId; }
	public int getFilterSetId() { return filterSetId; }
	public void setInlineChainId(int inlineChainId) { this.inlineChainId = inlineChainId; }
	public int getInlineChainId() { return inlineChainId; }
	public void setDescription(String description) { this.description = description; }
	public String getDescription() { return description; }
	public void setDirectory(String directory) { this.directory = directory; }
	public String getDirectory() { return directory; }
	public void setPassNotify(String passNotify) { this.passNotify = passNotify; }
	public String getPassNotify() { return passNotify; }
	public void setFailNotify(String failNotify) { this.failNotify = failNotify; }
	public String getFailNotify() { return failNotify; }
	public void setOnFail(OnFail onFail) { this.onFail = onFail; }
	public OnFail getOnFail() { return onFail; }
	public void setResource(String resource) { this.resource = resource; }
	public String getResource() { return resource; }
	public void setThreaded(Threaded threaded) { this.threaded = threaded; }
	public Threaded getThreaded() { return threaded; }
	public void setAbsolute(boolean absolute) { this.absolute = absolute; }
	public boolean getAbsolute() { return absolute; }
	public void setTimeout(int timeout) { this.timeout = timeout; }
	public int getTimeout() { return timeout; }
	public void setLevel(int level) { this.level = level; }
	public int getLevel() { return level; }
	public void setBroadcast(boolean broadcast) { this.broadcast = broadcast; }
	public boolean getBroadcast() { return broadcast; }
	public void setCommandKey(String commandKey) { this.commandKey = commandKey; }
	public String getCommandKey() { return commandKey; }
	public void setPassChainId(int passChainId) { this.passChainId = passChainId; }
	public int getPassChainId() { return passChainId; }
	public void setFailChainId(int failChainId) { this.failChainId = failChainId; }
	public int getFailChainId() { return failChainId; }
	public void setActive(boolean active) { this.active = active; }
	public boolean getActive() { return active; }
	public void setPassWait(boolean passWait) { this.passWait = passWait; }
	public boolean getPassWait() { return passWait; }
	public void setFailWait(boolean failWait) { this.failWait = failWait; }
	public boolean getFailWait() { return failWait; }
	public void setCommandText(String commandText) { this.commandText = commandText; }
	public String getCommandText() { return commandText; }
}
