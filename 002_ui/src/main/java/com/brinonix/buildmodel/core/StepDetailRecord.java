/*
 * Wraps one step result of a build and loads its log lines from the console on the first
 * populateLogInfo, keyed by the build id and the result uid. The views from getLogInfo and
 * getDetails are created on each call and read the record's fields when asked.
 */
package com.brinonix.buildmodel.core;

import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.dbo.LogDBO;
import com.brinonix.services.common.dbo.ResultDBO;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One step result of a build, labelled by its description; its log lines are loaded once.
 */
public class StepDetailRecord implements IStepDetailRecord {

	private final BuildRecord parent;
	private final ResultDBO result;
	/**
	 * Null until populated, and non-null from then on, even when loading failed.
	 */
	private String[] lines;

	StepDetailRecord(BuildRecord parent, ResultDBO result) {
		this.parent = parent;
		this.result = result;
	}

	public void populateLogInfo(IConsole console) {
		if (lines == null) {
			Map<String, Object> values = new HashMap<String, Object>();
			values.put("build.bid", parent.getBuildId());
			values.put("result.uid", result.getUid());
			try {
				// A console that is not a Console fails the cast here and is handled like any
				// failed request.
				load((List<?>) ((Console) console).call(6913, values).get("log.LIST"));
			} catch (Exception e) {
				Console.error(e, this);
				// A failed load is stored as no lines, so it is not retried.
				lines = new String[0];
			}
		}
	}

	/** Takes the log DBO arrays of this step; null is no log. */
	void load(List<?> logs) throws APIException {
		String[] loaded = new String[logs == null ? 0 : logs.size()];
		for (int i = 0; i < loaded.length; i++) {
			String text = new LogDBO().fromArray((Object[]) logs.get(i)).getMessageText();
			// Missing text becomes an empty line, so the view never holds null entries.
			loaded[i] = text == null ? "" : text;
		}
		lines = loaded;
	}

	/** @return the log lines, null until populated */
	public IStepLogInfo getLogInfo() {
		return new IStepLogInfo() {
			public IStepDetailRecord getParent() { return StepDetailRecord.this; }
			// Reads lines on each call, so a view taken before populating shows the lines once
			// they are loaded.
			public String[] getInfo() { return lines; }
		};
	}

	public IStepDetailInfo getDetails() {
		return new IStepDetailInfo() {
			public IStepDetailRecord getParent() { return StepDetailRecord.this; }
			public String[] getDetail() {
				// The start timestamp is scaled to milliseconds: 1 gives Date(1000), one second
				// after the epoch.
				return new String[] { "Command: " + result.getCommandText(), "Directory: " + result.getDirectory(),
						"Server: " + result.getServer(), "Started: " + new Date(result.getStartTimestamp() * 1000L),
						"Duration: " + result.getDuration() + " s" };
			}
			public String toString() { return "Details"; }
		};
	}

	/**
	 * A result without a code is shown as a space.
	 */
	public char getResultsStatus() { return result.getResult() == null ? ' ' : result.getResult().code; }

	public String toString() {
		return result.getDescription();
	}
}
