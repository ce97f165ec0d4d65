/*
 * Represents one logged catalogue message and converts it to and from a nine-slot array:
 * timestamp, user, process, severity code, type, message key, data key, indirection mask and
 * arguments. Text comes from translate, which asks one shared, swappable Localizer and falls back
 * to the generic one. The inUse factories build audit messages whose type words are flagged in the
 * mask so they are looked up as keys.
 */
package com.brinonix.services.common.dbo;

import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.text.Localizer;

/**
 * A message of the catalogue: its key, its arguments and who logged it when. Bit i of the
 * indirection mask says that argument i is itself a message key.
 */
public class MessageDBO extends AbstractDBO<MessageDBO> {

	/**
	 * Shared zero-length array for "no arguments", so args is never null after the constructors,
	 * setArgs or fromArray.
	 */
	public static final String[] EMPTY = new String[0];

	public enum Severity {
		AUDIT('A'), INFO('I'), WARNING('W'), ERROR('E');

		public final char code;

		Severity(char code) {
			this.code = code;
		}

		/** @return the severity stored as c; an unknown code reads as ERROR */
		public static Severity fromDB(char c) {
			for (Severity s : values()) {
				if (s.code == c) return s;
			}
			return ERROR;
		}
	}

	/**
	 * Volatile because one static localizer serves every message; a setLocalizer call from any
	 * thread is seen by later translate calls.
	 */
	private static volatile Localizer localizer = Localizer.Generic.INSTANCE;

	private int timestamp;
	private int userId;
	private int processId;
	private Severity severity = Severity.INFO;
	private String type;
	private String messageKey;
	private String dataKey;
	private String[] args = EMPTY;
	private int indirectionMask;

	public MessageDBO() {
	}

	public MessageDBO(Severity severity, String key, String... args) {
		this.severity = severity;
		this.messageKey = key;
		this.args = args == null ? EMPTY : args;
		// Stamps the message with the current time in seconds; the no-argument constructor leaves
		// the timestamp at 0.
		setTimestamp();
	}

	public static void setLocalizer(Localizer l) {
		localizer = l == null ? Localizer.Generic.INSTANCE : l;
	}

	/** "type name is in use by refType refName": the type words are message keys themselves. */
	public static MessageDBO inUse(String type, String name, String refType, String refName) {
		MessageDBO m = new MessageDBO(Severity.AUDIT, "GenericInUse", type, name, refType, refName);
		// 5 is binary 101: bits 0 and 2 flag type and refType as message keys, while name and
		// refName stay literal.
		m.setIndirectionMask(5);
		return m;
	}

	public static MessageDBO inUse(String type, String name, String refType, String refName,
			String refType2, String refName2) {
		MessageDBO m = new MessageDBO(Severity.AUDIT, "GenericInUse", type, name, refType, refName,
				refType2, refName2);
		// 21 is binary 10101: bits 0, 2 and 4 flag type, refType and refType2 as keys; the three
		// names stay literal.
		m.setIndirectionMask(21);
		return m;
	}

	public static void sanityCheckUserId(int id) throws APIException {
		if (id < 0) throw APIException.invalid("Message", "User");
	}

	public static void sanityCheckProcessId(int id) throws APIException {
		if (id < 0) throw APIException.invalid("Message", "Process");
	}

	/** @return the text of this message through the localizer in force */
	public String translate() {
		String s = localizer.render(this);
		// A null from the installed localizer falls back to the generic rendering of the same
		// message.
		return s != null ? s : Localizer.Generic.INSTANCE.render(this);
	}

	public MessageDBO fromArray(Object[] data) throws APIException {
		timestamp = num(data, 0, 0);
		userId = num(data, 1, 0);
		processId = num(data, 2, 0);
		severity = Severity.fromDB(chr(data, 3, Severity.INFO.code));
		type = str(data, 4);
		messageKey = str(data, 5);
		dataKey = str(data, 6);
		indirectionMask = num(data, 7, 0);
		// Slot 8 is optional; a null or short array leaves args empty. Any Object[] is accepted,
		// including the String[] that toArray writes, so a round trip keeps the arguments; each
		// element becomes its toString and null elements stay null.
		Object a = (data != null && data.length > 8) ? data[8] : null;
		if (a instanceof Object[]) {
			Object[] o = (Object[]) a;
			args = new String[o.length];
			for (int i = 0; i < o.length; i++) args[i] = o[i] == null ? null : o[i].toString();
		} else {
			args = EMPTY;
		}
		return this;
	}

	public Object[] toArray() {
		// Severity goes out as a one-character string, the form fromArray reads back in slot 3.
		return new Object[] { timestamp, userId, processId, String.valueOf(severity.code), type,
				messageKey, dataKey, indirectionMask, args };
	}

	public String getTypeKey() {
		return "Message";
	}

	public boolean isLive() {
		return false;
	}

	public void setTimestamp() {
		// Whole seconds since the epoch, cast to int.
		timestamp = (int) (System.currentTimeMillis() / 1000L);
	}

	public void setTimestamp(int timestamp) { this.timestamp = timestamp; }
	public int getTimestamp() { return timestamp; }
	public void setUserId(int userId) { this.userId = userId; }
	public int getUserId() { return userId; }
	public void setProcessId(int processId) { this.processId = processId; }
	public int getProcessId() { return processId; }
	public void setSeverity(Severity severity) { this.severity = severity; }
	public Severity getSeverity() { return severity; }
	public void setType(String type) { this.type = type; }
	public String getType() { return type; }
	public void setMessageKey(String messageKey) { this.messageKey = messageKey; }
	public String getMessageKey() { return messageKey; }
	public void setDataKey(String dataKey) { this.dataKey = dataKey; }
	public String getDataKey() { return dataKey; }
	public void setArgs(String... args) { this.args = args == null ? EMPTY : args; }
	public String[] getArgs() { return args; }
	public void setIndirectionMask(int indirectionMask) { this.indirectionMask = indirectionMask; }
	public int getIndirectionMask() { return indirectionMask; }
}
