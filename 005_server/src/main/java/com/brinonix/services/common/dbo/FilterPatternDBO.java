/*
 * Carries one filter pattern as a five-column row keyed by filter id and ordinal. The action is
 * stored as a one-letter code: fromArray maps it through Action.fromDB, and toArray writes it back
 * as a one-character String. isLive needs both key parts above 0.
 */
package com.brinonix.services.common.dbo;

import com.brinonix.services.common.api.APIException;

/**
 * A pattern of a log filter set; stored ordinals start at 1.
 */
public class FilterPatternDBO extends AbstractDBO<FilterPatternDBO> {

	/**
	 * LogDBO reuses this enum for the action recorded on each log line, so its codes are shared by
	 * both rows.
	 */
	public enum Action {
		NONE('N'), ERROR('E'), WARNING('W'), INFO('I');

		public final char code;

		Action(char code) {
			this.code = code;
		}

		/** @return the constant stored as c; an unknown code reads as NONE */
		public static Action fromDB(char c) {
			return fromCode(values(), e -> e.code, c, NONE);
		}
	}

	private int filterId;
	private int filterOrdinal;
	private String pattern;
	/**
	 * NONE by default, the same value fromArray uses for a missing or unknown code.
	 */
	private Action action = Action.NONE;
	private int notificationLevel;

	public static void sanityCheckFilterId(int id) throws APIException {
		if (id < 1) throw APIException.invalid("Filter", "ID");
	}

	public static void sanityCheckOrdinal(int ordinal) throws APIException {
		if (ordinal < 1) throw APIException.invalid("FilterPattern", "ID");
	}

	public FilterPatternDBO fromArray(Object[] data) throws APIException {
		filterId = num(data, 0, 0);
		filterOrdinal = num(data, 1, 0);
		pattern = str(data, 2);
		action = Action.fromDB(chr(data, 3, Action.NONE.code));
		notificationLevel = num(data, 4, 0);
		return this;
	}

	public Object[] toArray() {
		return new Object[] { filterId, filterOrdinal, pattern, String.valueOf(action.code),
				notificationLevel };
	}

	public String getTypeKey() {
		return "FilterPattern";
	}

	public boolean isLive() {
		// For example, filter 4 with ordinal 0 is not live. This agrees with sanityCheckOrdinal,
		// which requires ordinals of 1 or more.
		return filterId > 0 && filterOrdinal > 0;
	}

	public void setFilterId(int filterId) { this.filterId = filterId; }
	public int getFilterId() { return filterId; }
	public void setFilterOrdinal(int filterOrdinal) { this.filterOrdinal = filterOrdinal; }
	public int getFilterOrdinal() { return filterOrdinal; }
	public void setPattern(String pattern) { this.pattern = pattern; }
	public String getPattern() { return pattern; }
	public void setAction(Action action) { this.action = action; }
	public Action getAction() { return action; }
	public void setNotificationLevel(int notificationLevel) { this.notificationLevel = notificationLevel; }
	public int getNotificationLevel() { return notificationLevel; }
}
