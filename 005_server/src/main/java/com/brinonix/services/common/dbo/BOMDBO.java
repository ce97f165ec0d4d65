/*
 * Moves one bill-of-materials entry through the API as a six-element array: buildId, stepResultId,
 * name, data, the type code, path. The Type enum maps between its char codes and constants.
 */
package com.brinonix.services.common.dbo;

import com.brinonix.services.common.api.APIException;

/**
 * A file or directory recorded in a build's bill of materials.
 */
public class BOMDBO extends AbstractDBO<BOMDBO> {

	public enum Type {
		NONE(' '), DIRECTORY('D'), FILE('F');

		public final char code;

		Type(char code) {
			this.code = code;
		}

		/** @return the constant stored as c; an unknown code reads as NONE */
		public static Type fromDB(char c) {
			// The char is boxed to a Character and compared by equals with each boxed code. An
			// unknown char such as 'X' gives NONE.
			return fromCode(values(), e -> e.code, c, NONE);
		}
	}

	private int buildId;
	private String stepResultId;
	private String name;
	private String data;
	private Type type = Type.NONE;
	private String path;

	public BOMDBO fromArray(Object[] data) throws APIException {
		buildId = num(data, 0, 0);
		stepResultId = str(data, 1);
		name = str(data, 2);
		// this.data is needed because the parameter data shadows the field.
		this.data = str(data, 3);
		// Only the first char of entry 4 counts, so "File" also reads as FILE. A missing or empty
		// entry gives NONE's code.
		type = Type.fromDB(chr(data, 4, Type.NONE.code));
		path = str(data, 5);
		return this;
	}

	public Object[] toArray() {
		// The type goes out as a one-char String, which chr reads back by its first char.
		return new Object[] { buildId, stepResultId, name, data, String.valueOf(type.code), path };
	}

	public String getTypeKey() {
		return "BOM";
	}

	public boolean isLive() {
		// Never live, so checkLive always refuses a BOM entry with its invalid ID error.
		return false;
	}

	public void setBuildId(int buildId) { this.buildId = buildId; }
	public int getBuildId() { return buildId; }
	public void setStepResultId(String stepResultId) { this.stepResultId = stepResultId; }
	public String getStepResultId() { return stepResultId; }
	public void setName(String name) { this.name = name; }
	public String getName() { return name; }
	public void setData(String data) { this.data = data; }
	public String getData() { return data; }
	public void setType(Type type) { this.type = type; }
	public Type getType() { return type; }
	public void setPath(String path) { this.path = path; }
	public String getPath() { return path; }
}
