/*
 * Carries one adaptor interface as an eight-column row. fromArray reads by position and maps
 * column 1 from a one-letter code to Type; toArray writes the same order with the type as a
 * one-character String. The last column holds a separate live id, and isLive looks only at that.
 * Setting interfaceId alone does not make a record read as stored.
 */
package com.brinonix.services.common.dbo;

import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.text.TextUtils;

/**
 * An adaptor interface.
 */
public class InterfaceDBO extends AbstractDBO<InterfaceDBO> {

	public enum Type {
		SCM('S'), ISSUE('I'), OTHER('O');

		public final char code;

		Type(char code) {
			this.code = code;
		}

		/** @return the constant stored as c; an unknown code reads as OTHER */
		public static Type fromDB(char c) {
			return fromCode(values(), e -> e.code, c, OTHER);
		}
	}

	private String interfaceId;
	/**
	 * OTHER by default, which is also what a missing or unknown type code becomes in fromArray.
	 */
	private Type type = Type.OTHER;
	private String dataKey;
	private String template;
	private int lineId;
	private int level;
	private String dataText;
	private String liveInterfaceId;

	public static void sanityCheck(String interfaceId) throws APIException {
		// Rejects a missing interface id before a lookup uses it.
		if (TextUtils.isEmpty(interfaceId)) throw APIException.invalid("Interface", "ID");
	}

	public InterfaceDBO fromArray(Object[] data) throws APIException {
		interfaceId = str(data, 0);
		type = Type.fromDB(chr(data, 1, Type.OTHER.code));
		dataKey = str(data, 2);
		template = str(data, 3);
		lineId = num(data, 4, 0);
		level = num(data, 5, 0);
		dataText = str(data, 6);
		// Read from the final column, so toArray writes the live id back unchanged unless
		// setLiveInterfaceId is called in between.
		liveInterfaceId = str(data, 7);
		return this;
	}

	public Object[] toArray() {
		return new Object[] { interfaceId, String.valueOf(type.code), dataKey, template, lineId, level,
				dataText, liveInterfaceId };
	}

	public String getTypeKey() {
		return "Interface";
	}

	public boolean isLive() {
		return !TextUtils.isEmpty(liveInterfaceId);
	}

	public void setInterfaceId(String interfaceId) { this.interfaceId = interfaceId; }
	public String getInterfaceId() { return interfaceId; }
	public void setType(Type type) { this.type = type; }
	public Type getType() { return type; }
	public void setDataKey(String dataKey) { this.dataKey = dataKey; }
	public String getDataKey() { return dataKey; }
	public void setTemplate(String template) { this.template = template; }
	public String getTemplate() { return template; }
	public void setLineId(int lineId) { this.lineId = lineId; }
	public int getLineId() { return lineId; }
	public void setLevel(int level) { this.level = level; }
	public int getLevel() { return level; }
	public void setDataText(String dataText) { this.dataText = dataText; }
	public String getDataText() { return dataText; }
	public void setLiveInterfaceId(String liveInterfaceId) { this.liveInterfaceId = liveInterfaceId; }
	public String getLiveInterfaceId() { return liveInterfaceId; }
}
