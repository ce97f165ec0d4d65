/*
 * Carries one environment variable as a six-column row. The action and mode are stored as
 * one-letter codes; fromArray maps them to enum constants, and toArray writes them back as
 * one-character Strings. isLive needs both the group id and the entry id above 0. The static
 * checks reject ids below 1 for the group and the entry separately.
 */
package com.brinonix.services.common.dbo;

import com.brinonix.services.common.api.APIException;

/**
 * A variable of an environment group; stored entry ids start at 1.
 */
public class EnvironmentEntryDBO extends AbstractDBO<EnvironmentEntryDBO> {

	public enum Action {
		SET('S'), APPEND('A'), PREPEND('P');

		public final char code;

		Action(char code) {
			this.code = code;
		}

		/** @return the constant stored as c; an unknown code reads as SET */
		public static Action fromDB(char c) {
			return fromCode(values(), e -> e.code, c, SET);
		}
	}

	public enum Mode {
		NORMAL('N'), REQUIRED('R'), MUST_CHANGE('M');

		public final char code;

		Mode(char code) {
			this.code = code;
		}

		/** @return the constant stored as c; an unknown code reads as NORMAL */
		public static Mode fromDB(char c) {
			return fromCode(values(), e -> e.code, c, NORMAL);
		}
	}

	private int envGroupId;
	private int entryId;
	private String parameterName;
	private String parameterValue;
	/**
	 * These defaults match the fallbacks in fromArray and fromDB. So a new entry, and a row with
	 * missing or unknown codes, both read as SET and NORMAL.
	 */
	private Action action = Action.SET;
	private Mode mode = Mode.NORMAL;

	public static void sanityCheckGroupId(int id) throws APIException {
		if (id < 1) throw APIException.invalid("Env", "ID");
	}

	public static void sanityCheckEntryId(int id) throws APIException {
		if (id < 1) throw APIException.invalid("EnvVar", "ID");
	}

	public EnvironmentEntryDBO fromArray(Object[] data) throws APIException {
		envGroupId = num(data, 0, 0);
		entryId = num(data, 1, 0);
		parameterName = str(data, 2);
		parameterValue = str(data, 3);
		// A missing column 4 gives 'S'. A code that is present but unknown also ends up as SET
		// through fromDB.
		action = Action.fromDB(chr(data, 4, Action.SET.code));
		mode = Mode.fromDB(chr(data, 5, Mode.NORMAL.code));
		return this;
	}

	public Object[] toArray() {
		return new Object[] { envGroupId, entryId, parameterName, parameterValue,
				String.valueOf(action.code), String.valueOf(mode.code) };
	}

	public String getTypeKey() {
		return "EnvVar";
	}

	public boolean isLive() {
		// Both parts of the key must be positive. For example, group 3 with entry 0 is not live,
		// so an entry belongs to a saved group only once both are set.
		return envGroupId > 0 && entryId > 0;
	}

	public void setEnvGroupId(int envGroupId) { this.envGroupId = envGroupId; }
	public int getEnvGroupId() { return envGroupId; }
	public void setEntryId(int entryId) { this.entryId = entryId; }
	public int getEntryId() { return entryId; }
	public void setParameterName(String parameterName) { this.parameterName = parameterName; }
	public String getParameterName() { return parameterName; }
	public void setParameterValue(String parameterValue) { this.parameterValue = parameterValue; }
	public String getParameterValue() { return parameterValue; }
	public void setAction(Action action) { this.action = action; }
	public Action getAction() { return action; }
	public void setMode(Mode mode) { this.mode = mode; }
	public Mode getMode() { return mode; }
}
