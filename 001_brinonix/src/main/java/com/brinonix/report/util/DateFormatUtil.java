package com.brinonix.report.util;

import com.ibm.icu.text.DateFormat;
import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.ULocale;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns a user's date format (bf_users.bf_datefmt, strftime codes such as %m/%d/%Y) into an ICU
 * date pattern and derives the date selects from it. An empty format means MM/dd/yyyy.
 */
public class DateFormatUtil {

	/** The day field of a format that pads the day to two digits. */
	public static final String PADDED_DAY_FMT = "dd";
	private static final String DEFAULT_FMT = "MM/dd/yyyy";

	private static final Map<Character, String> CODES = new HashMap<Character, String>();

	static {
		String[] codes = { "a", "EEE", "A", "EEEE", "b", "MMM", "h", "MMM", "B", "MMMM", "d", "dd", "e", "d",
				"m", "MM", "y", "yy", "Y", "yyyy", "H", "HH", "k", "H", "I", "hh", "l", "h", "M", "mm", "S", "ss",
				"p", "a", "Z", "z", "z", "Z", "j", "DDD", "D", "MM/dd/yy", "F", "yyyy-MM-dd", "T", "HH:mm:ss",
				"R", "HH:mm", "%", "%" };
		for (int i = 0; i < codes.length; i += 2) {
			CODES.put(codes[i].charAt(0), codes[i + 1]);
		}
	}

	/**
	 * %x, %X and %c take the locale's short date, medium time and both; unknown codes are dropped
	 * and other text is kept literally.
	 */
	public static String unixToJava(String userDateFmt, ULocale locale) {
		if (userDateFmt == null || userDateFmt.trim().length() == 0) {
			return DEFAULT_FMT;
		}
		StringBuilder sb = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < userDateFmt.length(); i++) {
			char c = userDateFmt.charAt(i);
			String code = null;
			if (c == '%' && i + 1 < userDateFmt.length()) {
				char k = userDateFmt.charAt(++i);
				code = k == 'x' ? localPattern(DateFormat.getDateInstance(DateFormat.SHORT, locale))
						: k == 'X' ? localPattern(DateFormat.getTimeInstance(DateFormat.MEDIUM, locale))
						: k == 'c' ? localPattern(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, locale))
						: CODES.containsKey(k) ? CODES.get(k) : "";
			}
			if (quoted != (code == null && (Character.isLetter(c) || c == '\'' && quoted))) {
				sb.append('\'');
				quoted = !quoted;
			}
			sb.append(code != null ? code : c == '\'' ? "''" : String.valueOf(c));
		}
		return quoted ? sb.append('\'').toString() : sb.toString();
	}

	/**
	 * The day field of the format, PADDED_DAY_FMT when the day has two digits.
	 */
	public static String getDayFormat(String userDateFmt) {
		return fields(unixToJava(userDateFmt, ULocale.getDefault())).replaceAll("[^d]", "");
	}

	/**
	 * The twelve month labels (January first) as the format writes months: numbers, short or
	 * full names. A format without a month gives full names.
	 */
	public static String[] getMonthsForFormat(String userDateFmt, ULocale locale) {
		String month = fields(unixToJava(userDateFmt, locale)).replaceAll("[^M]", "");
		SimpleDateFormat format = new SimpleDateFormat(month.length() == 0 ? "MMMM" : month, locale);
		Calendar cal = Calendar.getInstance(locale);
		String[] months = new String[12];
		for (int i = 0; i < 12; i++) {
			cal.set(2000, i, 1);
			months[i] = format.format(cal.getTime());
		}
		return months;
	}

	/**
	 * The order of month (M), day (d) and year (y) in the format; fields it lacks follow in
	 * that order.
	 */
	public static String calendarOrder(String userDateFmt, ULocale locale) {
		StringBuilder order = new StringBuilder();
		for (char c : (fields(unixToJava(userDateFmt, locale)) + "Mdy").toCharArray()) {
			if ("Mdy".indexOf(c) >= 0 && order.indexOf(String.valueOf(c)) < 0) {
				order.append(c);
			}
		}
		return order.toString();
	}

	private static String localPattern(DateFormat format) {
		return ((SimpleDateFormat) format).toPattern();
	}

	// the pattern letters outside quoted text
	private static String fields(String pattern) {
		StringBuilder sb = new StringBuilder();
		boolean quoted = false;
		for (char c : pattern.toCharArray()) {
			if (c == '\'') {
				quoted = !quoted;
			} else if (!quoted && Character.isLetter(c)) {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
