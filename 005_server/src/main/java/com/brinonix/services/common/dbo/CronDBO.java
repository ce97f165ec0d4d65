/*
 * Carries one scheduled build as a seventeen-column row. fromArray reads the columns by position,
 * and toArray writes them in the same order. The active flag is turned into its one-letter code in
 * both directions. The five schedule fields are kept as text exactly as read, with no parsing
 * here. isLive treats any cronId above 0 as stored, so a new object with id 0 reads as not yet
 * saved.
 */
package com.brinonix.services.common.dbo;

import com.brinonix.services.common.api.APIException;

/**
 * A scheduled build; the description is its unique name.
 */
public class CronDBO extends AbstractDBO<CronDBO> {

	/**
	 * Maps the active flag to the single character stored in its column. Both lookups fall back to
	 * NO, so a value they cannot match leaves a schedule inactive rather than active.
	 */
	public enum Active {
		YES('Y'), NO('N');

		public final char code;

		Active(char code) {
			this.code = code;
		}

		/** @return the constant stored as c; an unknown code reads as NO */
		public static Active fromDB(char c) {
			return fromCode(values(), e -> e.code, c, NO);
		}

		/** @return the constant a request names by its code or its name (first letter) */
		public static Active fromObject(Object o) {
			// As an example, "Y" and "YES" both reduce to the letter Y and so to YES. Any object
			// whose letter matches no code reads as NO.
			return fromDB(letter(o));
		}
	}

	private int cronId;
	private String description;
	private int projectId;
	private int ownerId;
	private int environmentGroupId;
	private String envKey;
	/**
	 * Defaults to NO so a new schedule is inactive until set. This matches the fallback fromArray
	 * uses for a missing column.
	 */
	private Active active = Active.NO;
	private String minute;
	private String hour;
	private String dayOfMonth;
	private String month;
	private String dayOfWeek;
	private int fired;
	private int nextRun;
	private String selectorId;
	private String buildClass;
	private String envText;

	public CronDBO fromArray(Object[] data) throws APIException {
		cronId = num(data, 0, 0);
		description = str(data, 1);
		projectId = num(data, 2, 0);
		ownerId = num(data, 3, 0);
		environmentGroupId = num(data, 4, 0);
		envKey = str(data, 5);
		// A missing column 6 falls back to 'N', which fromDB maps to NO.
		active = Active.fromDB(chr(data, 6, Active.NO.code));
		minute = str(data, 7);
		hour = str(data, 8);
		dayOfMonth = str(data, 9);
		month = str(data, 10);
		dayOfWeek = str(data, 11);
		fired = num(data, 12, 0);
		nextRun = num(data, 13, 0);
		selectorId = str(data, 14);
		buildClass = str(data, 15);
		envText = str(data, 16);
		return this;
	}

	/**
	 * Writes active as a one-character String of its code, so the column holds "Y" or "N". The
	 * other columns are written in the order fromArray reads them.
	 */
	public Object[] toArray() {
		return new Object[] { cronId, description, projectId, ownerId, environmentGroupId, envKey,
				String.valueOf(active.code), minute, hour, dayOfMonth, month, dayOfWeek, fired, nextRun,
				selectorId, buildClass, envText };
	}

	public String getTypeKey() {
		return "Cron";
	}

	/**
	 * An id of 0, which is also what fromArray gives when column 0 is missing, marks an unsaved
	 * schedule.
	 */
	public boolean isLive() {
		return cronId > 0;
	}

	public void setCronId(int cronId) { this.cronId = cronId; }
	public int getCronId() { return cronId; }
	public void setDescription(String description) { this.description = description; }
	public String getDescription() { return description; }
	public void setProjectId(int projectId) { this.projectId = projectId; }
	public int getProjectId() { return projectId; }
	public void setOwnerId(int ownerId) { this.ownerId = ownerId; }
	public int getOwnerId() { return ownerId; }
	public void setEnvironmentGroupId(int environmentGroupId) { this.environmentGroupId = environmentGroupId; }
	public int getEnvironmentGroupId() { return environmentGroupId; }
	public void setEnvKey(String envKey) { this.envKey = envKey; }
	public String getEnvKey() { return envKey; }
	public void setActive(Active active) { this.active = active; }
	public Active getActive() { return active; }
	public void setMinute(String minute) { this.minute = minute; }
	public String getMinute() { return minute; }
	public void setHour(String hour) { this.hour = hour; }
	public String getHour() { return hour; }
	public void setDayOfMonth(String dayOfMonth) { this.dayOfMonth = dayOfMonth; }
	public String getDayOfMonth() { return dayOfMonth; }
	public void setMonth(String month) { this.month = month; }
	public String getMonth() { return month; }
	public void setDayOfWeek(String dayOfWeek) { this.dayOfWeek = dayOfWeek; }
	public String getDayOfWeek() { return dayOfWeek; }
	public void setFired(int fired) { this.fired = fired; }
	public int getFired() { return fired; }
	public void setNextRun(int nextRun) { this.nextRun = nextRun; }
	public int getNextRun() { return nextRun; }
	public void setSelectorId(String selectorId) { this.selectorId = selectorId; }
	public String getSelectorId() { return selectorId; }
	public void setBuildClass(String buildClass) { this.buildClass = buildClass; }
	public String getBuildClass() { return buildClass; }
	public void setEnvText(String envText) { this.envText = envText; }
	public String getEnvText() { return envText; }
}
