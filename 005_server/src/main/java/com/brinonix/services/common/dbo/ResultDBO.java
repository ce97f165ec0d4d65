/*
 * Records the outcome and settings of one step within one build, and maps them to and from a
 * 38-slot array in declaration order. Enum fields go out as single-character strings and come back
 * through each enum's fromDB, so an unknown letter falls to a default instead of raising an error.
 * A result is live once it has a non-empty uid. Two of its enums, OnFail and Threaded, belong to
 * StepDBO, so the step and result records share those codes.
 */
package com.brinonix.services.common.dbo;

import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.text.TextUtils;

/**
 * The result of a step of a build.
 */
public class ResultDBO extends AbstractDBO<ResultDBO> {

	public enum StepResult {
		/**
		 * Codes are not always the first letter of the name: STOPPED is 'B' and PASSED_WARN is
		 * 'N'. The stored column holds only the code, so a new constant needs a letter no other
		 * constant uses.
		 */
		QUEUED('Q'), RUNNING('R'), PASSED('P'), STOPPED('B'), SKIPPED('S'), FAILED_WARN('W'), PASSED_WARN('N'), FAILED('F');

		public final char code;

		StepResult(char code) {
			this.code = code;
		}

		/** @return the constant stored as c; an unknown code reads as QUEUED */
		public static StepResult fromDB(char c) {
			return fromCode(values(), e -> e.code, c, QUEUED);
		}
	}

	public enum StepFlag {
		/**
		 * With a single constant, fromDB yields NONE for every code, whether it matches 'N' or
		 * not.
		 */
		NONE('N');

		public final char code;

		StepFlag(char code) {
			this.code = code;
		}

		/** @return the constant stored as c; an unknown code reads as NONE */
		public static StepFlag fromDB(char c) {
			return fromCode(values(), e -> e.code, c, NONE);
		}
	}

	public enum Floating {
		/**
		 * Same Y/N letters as ScopeDBO.Active, but here NO is both the fromArray fallback and the
		 * result for an unknown letter.
		 */
		YES('Y'), NO('N');

		public final char code;

		Floating(char code) {
			this.code = code;
		}

		/** @return the constant stored as c; an unknown code reads as NO */
		public static Floating fromDB(char c) {
			return fromCode(values(), e -> e.code, c, NO);
		}
	}

	private int buildId;
	private String uid;
	private int projectId;
	private int originalStepId;
	private int resultStepId;
	private int startTimestamp;
	private int duration;
	/**
	 * Defaults QUEUED, NONE, STOP, NO and NO match the fallback codes fromArray passes for slots
	 * 7, 11, 18, 21 and 30, so a new record and one built from those fallbacks agree.
	 */
	private StepResult result = StepResult.QUEUED;
	private String description;
	private String directory;
	private int caller;
	private StepFlag flag = StepFlag.NONE;
	private int environmentGroupId;
	private int filterSetId;
	private int chainId;
	private String commandKey;
	private String passNotify;
	private String failNotify;
	/**
	 * onFail and threaded hold StepDBO enums, so a change to those codes in StepDBO changes what
	 * this record writes and reads.
	 */
	private StepDBO.OnFail onFail = StepDBO.OnFail.STOP;
	private String resource;
	private String server;
	private StepDBO.Threaded threaded = StepDBO.Threaded.NO;
	private boolean absolute;
	private int timeout;
	private int level;
	private boolean broadcast;
	private String environmentKey;
	private int owner;
	private int passChainId;
	private int failChainId;
	private Floating floating = Floating.NO;
	private String logId;
	private int finish;
	private boolean passWait;
	private boolean failWait;
	private int chainedBuildId;
	private String commandText;
	private String environmentText;

	/**
	 * Assigns every field from its slot, so a reused instance keeps nothing from its earlier
	 * contents.
	 */
	public ResultDBO fromArray(Object[] data) throws APIException {
		buildId = num(data, 0, 0);
		uid = str(data, 1);
		projectId = num(data, 2, 0);
		originalStepId = num(data, 3, 0);
		resultStepId = num(data, 4, 0);
		startTimestamp = num(data, 5, 0);
		duration = num(data, 6, 0);
		// Example: a stored "P" gives PASSED, "B" gives STOPPED, and a letter outside the enum
		// such as "X" gives QUEUED.
		result = StepResult.fromDB(chr(data, 7, StepResult.QUEUED.code));
		description = str(data, 8);
		directory = str(data, 9);
		caller = num(data, 10, 0);
		flag = StepFlag.fromDB(chr(data, 11, StepFlag.NONE.code));
		environmentGroupId = num(data, 12, 0);
		filterSetId = num(data, 13, 0);
		chainId = num(data, 14, 0);
		commandKey = str(data, 15);
		passNotify = str(data, 16);
		failNotify = str(data, 17);
		// OnFail and Threaded are parsed by StepDBO's own fromDB methods, with the codes of STOP
		// and NO as fallbacks.
		onFail = StepDBO.OnFail.fromDB(chr(data, 18, StepDBO.OnFail.STOP.code));
		resource = str(data, 19);
		server = str(data, 20);
		threaded = StepDBO.Threaded.fromDB(chr(data, 21, StepDBO.Threaded.NO.code));
		// Booleans sit in slots 22, 25, 33 and 34, each with false as the fallback.
		absolute = bool(data, 22, false);
		timeout = num(data, 23, 0);
		level = num(data, 24, 0);
		broadcast = bool(data, 25, false);
		environmentKey = str(data, 26);
		owner = num(data, 27, 0);
		passChainId = num(data, 28, 0);
		failChainId = num(data, 29, 0);
		floating = Floating.fromDB(chr(data, 30, Floating.NO.code));
		logId = str(data, 31);
		finish = num(data, 32, 0);
		passWait = bool(data, 33, false);
		failWait = bool(data, 34, false);
		chainedBuildId = num(data, 35, 0);
		commandText = str(data, 36);
		environmentText = str(data, 37);
		return this;
	}

	public Object[] toArray() {
		// Must mirror fromArray slot for slot, 0 to 37; each enum is written as
		// String.valueOf(code), the one-letter form its fromDB reads back.
		return new Object[] { buildId, uid, projectId, originalStepId, resultStepId, startTimestamp,
				duration, String.valueOf(result.code), description, directory, caller,
				String.valueOf(flag.code), environmentGroupId, filterSetId, chainId, commandKey, passNotify,
				failNotify, String.valueOf(onFail.code), resource, server, String.valueOf(threaded.code),
				absolute, timeout, level, broadcast, environmentKey, owner, passChainId, failChainId,
				String.valueOf(floating.code), logId, finish, passWait, failWait, chainedBuildId,
				commandText, environmentText };
	}

	public String getTypeKey() {
		return "Result";
	}

	public boolean isLive() {
		// A result without a uid reads as not live, whatever its build and step ids.
		return !TextUtils.isEmpty(uid);
	}

	public void setBuildId(int buildId) { this.buildId = buildId; }
	public int getBuildId() { return buildId; }
	public void setUid(String uid) { this.uid = uid; }
	public String getUid() { return uid; }
	public void setProjectId(int projectId) { this.projectId = projectId; }
	public int getProjectId() { return projectId; }
	public void setOriginalStepId(int originalStepId) { this.originalStepId = originalStepId; }
	public int getOriginalStepId() { return originalStepId; }
	public void setResultStepId(int resultStepId) { this.resultStepId = resultStepId; }
	public int getResultStepId() { return resultStepId; }
	public void setStartTimestamp(int startTimestamp) { this.startTimestamp = startTimestamp; }
	public int getStartTimestamp() { return startTimestamp; }
	public void setDuration(int duration) { this.duration = duration; }
	public int getDuration() { return duration; }
	public void setResult(StepResult result) { this.result = result; }
	public StepResult getResult() { return result; }
	public void setDescription(String description) { this.description = description; }
	public String getDescription() { return description; }
	public void setDirectory(String directory) { this.directory = directory; }
	public String getDirectory() { return directory; }
	public void setCaller(int caller) { this.caller = caller; }
	public int getCaller() { return caller; }
	public void setFlag(StepFlag flag) { this.flag = flag; }
	public StepFlag getFlag() { return flag; }
	public void setEnvironmentGroupId(int environmentGroupId) { this.environmentGroupId = environmentGroupId; }
	public int getEnvironmentGroupId() { return environmentGroupId; }
	public void setFilterSetId(int filterSetId) { this.filterSetId = filterSetId; }
	public int getFilterSetId() { return filterSetId; }
	public void setChainId(int chainId) { this.chainId = chainId; }
	public int getChainId() { return chainId; }
	public void setCommandKey(String commandKey) { this.commandKey = commandKey; }
	public String getCommandKey() { return commandKey; }
	public void setPassNotify(String passNotify) { this.passNotify = passNotify; }
	public String getPassNotify() { return passNotify; }
	public void setFailNotify(String failNotify) { this.failNotify = failNotify; }
	public String getFailNotify() { return failNotify; }
	public void setOnFail(StepDBO.OnFail onFail) { this.onFail = onFail; }
	public StepDBO.OnFail getOnFail() { return onFail; }
	public void setResource(String resource) { this.resource = resource; }
	public String getResource() { return resource; }
	public void setServer(String server) { this.server = server; }
	public String getServer() { return server; }
	public void setThreaded(StepDBO.Threaded threaded) { this.threaded = threaded; }
	public StepDBO.Threaded getThreaded() { return threaded; }
	public void setAbsolute(boolean absolute) { this.absolute = absolute; }
	public boolean getAbsolute() { return absolute; }
	public void setTimeout(int timeout) { this.timeout = timeout; }
	public int getTimeout() { return timeout; }
	public void setLevel(int level) { this.level = level; }
	public int getLevel() { return level; }
	public void setBroadcast(boolean broadcast) { this.broadcast = broadcast; }
	public boolean getBroadcast() { return broadcast; }
	public void setEnvironmentKey(String environmentKey) { this.environmentKey = environmentKey; }
	public String getEnvironmentKey() { return environmentKey; }
	public void setOwner(int owner) { this.owner = owner; }
	public int getOwner() { return owner; }
	public void setPassChainId(int passChainId) { this.passChainId = passChainId; }
	public int getPassChainId() { return passChainId; }
	public void setFailChainId(int failChainId) { this.failChainId = failChainId; }
	public int getFailChainId() { return failChainId; }
	public void setFloating(Floating floating) { this.floating = floating; }
	public Floating getFloating() { return floating; }
	public void setLogId(String logId) { this.logId = logId; }
	public String getLogId() { return logId; }
	public void setFinish(int finish) { this.finish = finish; }
	public int getFinish() { return finish; }
	public void setPassWait(boolean passWait) { this.passWait = passWait; }
	public boolean getPassWait() { return passWait; }
	public void setFailWait(boolean failWait) { this.failWait = failWait; }
	public boolean getFailWait() { return failWait; }
	public void setChainedBuildId(int chainedBuildId) { this.chainedBuildId = chainedBuildId; }
	public int getChainedBuildId() { return chainedBuildId; }
	public void setCommandText(String commandText) { this.commandText = commandText; }
	public String getCommandText() { return commandText; }
	public void setEnvironmentText(String environmentText) { this.environmentText = environmentText; }
	public String getEnvironmentText() { return environmentText; }
}
