/*
 * Holds one decoded request in final fields. Named values are read through TextUtils conversions,
 * so a handler gets a string, int or boolean with a default whatever type the wire carried. Flags
 * are a string of chars tested by membership.
 */
package com.brinonix.services.common.api;

import java.util.List;
import java.util.Map;

import com.brinonix.services.common.text.TextUtils;

/**
 * One request: a command code, the user it runs as (0 = the connection's own), flags and named
 * values.
 */
public class APIRequest {

	private final int command;
	private final int userId;
	private final String flags;
	private final Map<String, Object> values;

	public APIRequest(int command, int userId, String flags, Map<String, Object> values) {
		this.command = command;
		this.userId = userId;
		this.flags = flags;
		this.values = values;
	}

	public int getCommand() {
		return command;
	}

	public int getUserId() {
		return userId;
	}

	/**
	 * A flag counts as set when its char occurs anywhere in flags, so flags must not be null.
	 */
	public boolean isSet(char flag) {
		return flags.indexOf(flag) >= 0;
	}

	public boolean containsKey(String key) {
		return values.containsKey(key);
	}

	public Object get(String key) {
		return values.get(key);
	}

	public String getString(String key) {
		return TextUtils.toString(values.get(key), null);
	}

	public String getString(String key, String def) {
		return TextUtils.toString(values.get(key), def);
	}

	public int getInt(String key, int def) {
		Object v = values.get(key);
		// A missing key returns def without calling TextUtils. A present value goes through toInt,
		// which also receives def.
		return (v == null) ? def : TextUtils.toInt(v, def);
	}

	public boolean getBoolean(String key, boolean def) {
		return TextUtils.toBoolean(values.get(key), def);
	}

	/**
	 * @return a DBO's fields, or the elements of a list; null when absent
	 */
	public Object[] getArray(String key) {
		Object v = values.get(key);
		// An 'L' value decodes as a List and is copied to an array. An 'A' value already decodes
		// as Object[]. Any other type gives null.
		if (v instanceof List) return ((List<?>) v).toArray();
		return (v instanceof Object[]) ? (Object[]) v : null;
	}

	public StringBuilder append(StringBuilder sb, boolean verbose) {
		sb.append("0x").append(TextUtils.fixedHex(command, 8));
		// The uid appears only for a non-zero user, that is, when the request does not run as the
		// connection's own user.
		if (userId != 0) sb.append(" uid=").append(userId);
		if (flags.length() > 0) sb.append(" -").append(flags);
		for (Map.Entry<String, Object> e : values.entrySet()) {
			sb.append(' ').append(e.getKey());
			// Keys always print. Values print only in verbose mode, and never for a key starting
			// with *pass.
			if (verbose && !e.getKey().startsWith("*pass")) sb.append('=').append(PlainProtocolImpl.show(e.getValue()));
		}
		return sb;
	}
}
