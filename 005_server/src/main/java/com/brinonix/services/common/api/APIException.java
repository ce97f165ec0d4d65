package com.brinonix.services.common.api;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.dbo.MessageDBO;

/**
 * A request the API refuses: a bad or missing value, a missing right, or a conflict with stored
 * rows.
 */
public class APIException extends ServiceException {

	private static final long serialVersionUID = 1L;

	public APIException(String id) {
		super(id);
	}

	public APIException(String id, Throwable cause) {
		super(id, cause);
	}

	public APIException(String id, String arg, Throwable cause) {
		super(id, arg, cause);
	}

	public APIException(String id, String arg) {
		super(id, new String[] { arg }, null);
	}

	public APIException(String id, int arg) {
		this(id, String.valueOf(arg));
	}

	public APIException(String id, String arg1, String arg2) {
		super(id, new String[] { arg1, arg2 }, null);
	}

	public APIException(String id, int arg1, int arg2) {
		this(id, String.valueOf(arg1), String.valueOf(arg2));
	}

	public APIException(MessageDBO msg) {
		super(msg, null);
	}

	private static APIException of(String id, String... args) {
		return new APIException(new MessageDBO(MessageDBO.Severity.ERROR, id, args));
	}

	/** A value of a field of a type is invalid, e.g. ("User", "ID"). */
	public static APIException invalid(String type, String field) {
		return of("APIInvalid", type, field);
	}

	/** A request value is missing. */
	public static APIException missing(String key) {
		return of("APIMissing", key);
	}

	public static APIException needLevel(int level) {
		return of("APINeedLevel", String.valueOf(level));
	}

	public static APIException needPerm(Permission perm) {
		return of("APINeedPerm", perm.toString());
	}

	public static APIException needRoot() {
		return of("APINeedRoot");
	}

	public static APIException noRows(String type, String id) {
		return of("APINoRows", type, id);
	}

	public static APIException collision(String type, String field, String value) {
		return of("APICollision", type, field, value);
	}

	/**
	 * The object of the type is live (stored) where a new one was expected. Thrown here as well
	 * as returned, so a call without throw still refuses.
	 */
	public static APIException live(String typeKey) throws APIException {
		throw of("APILive", typeKey);
	}
}
