/*
 * Models a build server row and converts it between a 14-slot Object[] and typed fields. Three
 * nested enums each pair a constant with the code stored in the row. fromArray decodes those codes
 * through fromDB and toArray writes them back as strings, so a row that is read and written again
 * keeps the same codes. The static checks validate a name or id before use, and isLive treats any
 * positive serverId as a stored row.
 */
package com.brinonix.services.common.dbo;

import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.text.TextUtils;

/**
 * A build server.
 */
public class ServerDBO extends AbstractDBO<ServerDBO> {

	public enum Publish {
		NONE(""), FTP("ftp"), SFTP("sftp"), FILE("file");

		public final String code;

		Publish(String code) {
			this.code = code;
		}

		/** @return the constant stored as c; an unknown code reads as NONE */
		public static Publish fromDB(String c) {
			return fromCode(values(), e -> e.code, c, NONE);
		}
	}

	public enum Error {
		NONE('N'), TESTING('T'), FAILED('F');

		public final char code;

		Error(char code) {
			this.code = code;
		}

		/** @return the constant stored as c; an unknown code reads as NONE */
		public static Error fromDB(char c) {
			return fromCode(values(), e -> e.code, c, NONE);
		}
	}

	public enum Upstate {
		UNKNOWN('U'), UP('Y'), DOWN('N');

		public final char code;

		Upstate(char code) {
			this.code = code;
		}

		/** @return the constant stored as c; an unknown code reads as UNKNOWN */
		public static Upstate fromDB(char c) {
			return fromCode(values(), e -> e.code, c, UNKNOWN);
		}
	}

	private int serverId;
	private String name;
	private int level;
	private String host;
	private String path;
	/**
	 * The enum fields start at their defaults so that toArray can read .code on a fresh object.
	 * Setting any of the three enum fields to null makes toArray throw NullPointerException.
	 */
	private Publish publish = Publish.NONE;
	private int environmentId;
	private String authId;
	private boolean active;
	private String collectorId;
	private Error error = Error.NONE;
	private String testKey;
	private Upstate upstate = Upstate.UNKNOWN;
	private String testText;

	public static void sanityCheckName(String name) throws APIException {
		if (TextUtils.isEmpty(name)) throw APIException.invalid("Server", "Name");
	}

	public static void sanityCheckId(int id) throws APIException {
		// Ids start at 1, so 0 and every negative id fail; for example, sanityCheckId(0) throws
		// the invalid Server ID error.
		if (id < 1) throw APIException.invalid("Server", "ID");
	}

	public ServerDBO fromArray(Object[] data) throws APIException {
		serverId = num(data, 0, 0);
		name = str(data, 1);
		level = num(data, 2, 0);
		host = str(data, 3);
		path = str(data, 4);
		publish = Publish.fromDB(str(data, 5));
		environmentId = num(data, 6, 0);
		authId = str(data, 7);
		active = bool(data, 8, false);
		collectorId = str(data, 9);
		// chr gets NONE's own code as its third argument, and fromDB maps any char it does not
		// know to NONE, so slot 10 always yields a constant; 'F' reads as FAILED.
		error = Error.fromDB(chr(data, 10, Error.NONE.code));
		testKey = str(data, 11);
		upstate = Upstate.fromDB(chr(data, 12, Upstate.UNKNOWN.code));
		testText = str(data, 13);
		return this;
	}

	public Object[] toArray() {
		// Enum fields go out as their codes: Publish as its string, and Error and Upstate as
		// one-character strings via String.valueOf. So FAILED becomes "F" and UP becomes "Y",
		// which is what fromArray reads back at slots 10 and 12.
		return new Object[] { serverId, name, level, host, path, publish.code, environmentId, authId,
				active, collectorId, String.valueOf(error.code), testKey, String.valueOf(upstate.code),
				testText };
	}

	public String getTypeKey() {
		return "Server";
	}

	public boolean isLive() {
		// A serverId of 0, as on a new object, means the server is not live.
		return serverId > 0;
	}

	public void setServerId(int serverId) { this.serverId = serverId; }
	public int getServerId() { return serverId; }
	public void setName(String name) { this.name = name; }
	public String getName() { return name; }
	public void setLevel(int level) { this.level = level; }
	public int getLevel() { return level; }
	public void setHost(String host) { this.host = host; }
	public String getHost() { return host; }
	public void setPath(String path) { this.path = path; }
	public String getPath() { return path; }
	public void setPublish(Publish publish) { this.publish = publish; }
	public Publish getPublish() { return publish; }
	public void setEnvironmentId(int environmentId) { this.environmentId = environmentId; }
	public int getEnvironmentId() { return environmentId; }
	public void setAuthId(String authId) { this.authId = authId; }
	public String getAuthId() { return authId; }
	public void setActive(boolean active) { this.active = active; }
	public boolean getActive() { return active; }
	public void setCollectorId(String collectorId) { this.collectorId = collectorId; }
	public String getCollectorId() { return collectorId; }
	public void setError(Error error) { this.error = error; }
	public Error getError() { return error; }
	public void setTestKey(String testKey) { this.testKey = testKey; }
	public String getTestKey() { return testKey; }
	public void setUpstate(Upstate upstate) { this.upstate = upstate; }
	public Upstate getUpstate() { return upstate; }
	public void setTestText(String testText) { this.testText = testText; }
	public String getTestText() { return testText; }
}
