/*
 * Carries a build record through the API as a 24-element array, with fromArray and toArray sharing
 * the index order. The three enum fields travel as one-char strings of their codes and come back
 * through fromDB. fromDB maps an unknown char to the first constant of each enum. Missing trailing
 * entries default to 0, null, false or those first constants, so a short array still yields an
 * object. A positive buildId marks a stored build.
 */
package com.brinonix.services.common.dbo;

import com.brinonix.services.common.api.APIException;

/**
 * A build (or clobber/purge) request and its progress.
 */
public class BuildDBO extends AbstractDBO<BuildDBO> {

	public enum State {
		WAITING('W'), PENDING('P'), RUNNING('R'), LOCKED('L'), COMPLETED('C'), ARCHIVED('A');

		public final char code;

		State(char code) {
			this.code = code;
		}

		/** @return the constant stored as c; an unknown code reads as WAITING */
		public static State fromDB(char c) {
			// Codes are matched by exact char, so a lower-case 'r' reads as WAITING, not RUNNING.
			return fromCode(values(), e -> e.code, c, WAITING);
		}

		/** @return the constant a request names by its code or its name (first letter) */
		public static State fromObject(Object o) {
			// letter upper-cases the first char, so "running" and "R" both give RUNNING, since
			// each code is its name's first letter. A null or empty value gives ' ', which matches
			// no code and yields WAITING.
			return fromDB(letter(o));
		}
	}

	public enum Process {
		BUILD('B'), CLOBBER('C'), PURGE('P');

		public final char code;

		Process(char code) {
			this.code = code;
		}

		/** @return the constant stored as c; an unknown code reads as BUILD */
		public static Process fromDB(char c) {
			return fromCode(values(), e -> e.code, c, BUILD);
		}
	}

	public enum Result {
		/**
		 * Several Result codes are not the first letter of the name: STOPPED is 'B', FAILED_WARN
		 * 'W' and PASSED_WARN 'N'. Result has no fromObject and reads only through its code.
		 */
		QUEUED('Q'), RUNNING('R'), PASSED('P'), STOPPED('B'), SKIPPED('S'), FAILED_WARN('W'), PASSED_WARN('N'), FAILED('F');

		public final char code;

		Result(char code) {
			this.code = code;
		}

		/** @return the constant stored as c; an unknown code reads as QUEUED */
		public static Result fromDB(char c) {
			return fromCode(values(), e -> e.code, c, QUEUED);
		}
	}

	private int buildId;
	private int targetId;
	private int startTime;
	private State state = State.WAITING;
	private Process process = Process.BUILD;
	private boolean cancellation;
	private String selectorId;
	private String tag;
	private int userId;
	private int level;
	private Result result = Result.QUEUED;
	private int duration;
	private int size;
	private String stage;
	private int fired;
	private int jobId;
	private String envKey;
	private String buildClass;
	private String engineId;
	private int passChainId;
	private int failChainId;
	private int chainedBuildId;
	private String geoId;
	private String envText;

	public static void sanityCheckId(int id) throws APIException {
		// Zero and negative ids get the same invalid Build ID error that badId gives, matching
		// isLive's positive-only rule.
		if (id <= 0) throw APIException.invalid("Build", "ID");
	}

	public BuildDBO fromArray(Object[] data) throws APIException {
		buildId = num(data, 0, 0);
		targetId = num(data, 1, 0);
		startTime = num(data, 2, 0);
		// chr takes the first char of entry 3, so the string "R" gives RUNNING, and a missing
		// entry gives WAITING's code.
		state = State.fromDB(chr(data, 3, State.WAITING.code));
		process = Process.fromDB(chr(data, 4, Process.BUILD.code));
		cancellation = bool(data, 5, false);
		selectorId = str(data, 6);
		tag = str(data, 7);
		userId = num(data, 8, 0);
		level = num(data, 9, 0);
		// result sits at index 10, after userId and level. Inserting a field anywhere shifts every
		// later index in both methods.
		result = Result.fromDB(chr(data, 10, Result.QUEUED.code));
		duration = num(data, 11, 0);
		size = num(data, 12, 0);
		stage = str(data, 13);
		fired = num(data, 14, 0);
		jobId = num(data, 15, 0);
		envKey = str(data, 16);
		buildClass = str(data, 17);
		engineId = str(data, 18);
		passChainId = num(data, 19, 0);
		failChainId = num(data, 20, 0);
		chainedBuildId = num(data, 21, 0);
		geoId = str(data, 22);
		envText = str(data, 23);
		return this;
	}

	public Object[] toArray() {
		// Enum codes go out as Strings, not Characters, so writeValue tags them 'S' rather than
		// 'C'.
		return new Object[] { buildId, targetId, startTime, String.valueOf(state.code),
				String.valueOf(process.code), cancellation, selectorId, tag, userId, level,
				String.valueOf(result.code), duration, size, stage, fired, jobId, envKey, buildClass,
				engineId, passChainId, failChainId, chainedBuildId, geoId, envText };
	}

	public String getTypeKey() {
		return "Build";
	}

	public boolean isLive() {
		// Only a positive buildId counts as stored; the 0 from a missing entry 0 marks a request
		// not yet stored.
		return buildId > 0;
	}

	public void setBuildId(int buildId) { this.buildId = buildId; }
	public int getBuildId() { return buildId; }
	public void setTargetId(int targetId) { this.targetId = targetId; }
	public int getTargetId() { return targetId; }
	public void setStartTime(int startTime) { this.startTime = startTime; }
	public int getStartTime() { return startTime; }
	public void setState(State state) { this.state = state; }
	public State getState() { return state; }
	public void setProcess(Process process) { this.process = process; }
	public Process getProcess() { return process; }
	public void setCancellation(boolean cancellation) { this.cancellation = cancellation; }
	public boolean getCancellation() { return cancellation; }
	public void setSelectorId(String selectorId) { this.selectorId = selectorId; }
	public String getSelectorId() { return selectorId; }
	public void setTag(String tag) { this.tag = tag; }
	public String getTag() { return tag; }
	public void setUserId(int userId) { this.userId = userId; }
	public int getUserId() { return userId; }
	public void setLevel(int level) { this.level = level; }
	public int getLevel() { return level; }
	public void setResult(Result result) { this.result = result; }
	public Result getResult() { return result; }
	public void setDuration(int duration) { this.duration = duration; }
	public int getDuration() { return duration; }
	public void setSize(int size) { this.size = size; }
	public int getSize() { return size; }
	public void setStage(String stage) { this.stage = stage; }
	public String getStage() { return stage; }
	public void setFired(int fired) { this.fired = fired; }
	public int getFired() { return fired; }
	public void setJobId(int jobId) { this.jobId = jobId; }
	public int getJobId() { return jobId; }
	public void setEnvKey(String envKey) { this.envKey = envKey; }
	public String getEnvKey() { return envKey; }
	public void setBuildClass(String buildClass) { this.buildClass = buildClass; }
	public String getBuildClass() { return buildClass; }
	public void setEngineId(String engineId) { this.engineId = engineId; }
	public String getEngineId() { return engineId; }
	public void setPassChainId(int passChainId) { this.passChainId = passChainId; }
	public int getPassChainId() { return passChainId; }
	public void setFailChainId(int failChainId) { this.failChainId = failChainId; }
	public int getFailChainId() { return failChainId; }
	public void setChainedBuildId(int chainedBuildId) { this.chainedBuildId = chainedBuildId; }
	public int getChainedBuildId() { return chainedBuildId; }
	public void setGeoId(String geoId) { this.geoId = geoId; }
	public String getGeoId() { return geoId; }
	public void setEnvText(String envText) { this.envText = envText; }
	public String getEnvText() { return envText; }
}
