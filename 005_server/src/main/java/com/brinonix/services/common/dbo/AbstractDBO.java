package com.brinonix.services.common.dbo;

import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.text.TextUtils;

/**
 * What every DBO shares: its travel over the API as an Object[] (fromArray and its inverse
 * toArray, in the same order), whether it stands for a stored row (live), and the refusals
 * named after its type.
 */
public abstract class AbstractDBO<T extends AbstractDBO<T>> {

	/**
	 * Fills this object from a request array, in the order of toArray.
	 * @return this
	 */
	public abstract T fromArray(Object[] data) throws APIException;

	/**
	 * @return the fields of this object, in the order fromArray reads them
	 */
	public abstract Object[] toArray();

	/**
	 * @return the type's name in messages, e.g. "Project"
	 */
	public abstract String getTypeKey();

	/**
	 * @return whether this object refers to a stored row
	 */
	public abstract boolean isLive();

	public void checkLive() throws APIException {
		if (!isLive()) throw badId();
	}

	public void checkDead() throws APIException {
		if (isLive()) throw APIException.live(getTypeKey());
	}

	public APIException badName() {
		return APIException.invalid(getTypeKey(), "Name");
	}

	public APIException badId() {
		return APIException.invalid(getTypeKey(), "ID");
	}

	public APIException collision(String field, String value) {
		return APIException.collision(getTypeKey(), field, value);
	}

	/** @return the constant of values whose code is c, def for an unknown code */
	protected static <E> E fromCode(E[] values, java.util.function.Function<E, Object> code, Object c, E def) {
		for (E e : values) {
			if (code.apply(e).equals(c)) return e;
		}
		return def;
	}

	/** @return the first letter of o in upper case, a space when o is null or empty */
	protected static char letter(Object o) {
		String s = TextUtils.toString(o, "");
		return s.length() == 0 ? ' ' : Character.toUpperCase(s.charAt(0));
	}

	/** @return data[i] as a string, null when absent */
	protected static String str(Object[] data, int i) {
		return (data == null || i >= data.length) ? null : TextUtils.toString(data[i], null);
	}

	/** @return data[i] as an int, def when absent or not a number */
	protected static int num(Object[] data, int i, int def) {
		return (data == null || i >= data.length) ? def : TextUtils.toInt(data[i], def);
	}

	/** @return data[i] as a boolean, def when absent */
	protected static boolean bool(Object[] data, int i, boolean def) {
		return (data == null || i >= data.length) ? def : TextUtils.toBoolean(data[i], def);
	}

	/** @return the first character of data[i], def when absent or empty */
	protected static char chr(Object[] data, int i, char def) {
		String s = str(data, i);
		return (s == null || s.length() == 0) ? def : s.charAt(0);
	}
}
