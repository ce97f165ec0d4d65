/*
 * Maps a configuration parameter row of eight slots to fields and back in one order. Every value,
 * including value and defaultValue, is kept as a string, and dataType and validate are carried as
 * text without being applied here.
 */
package com.brinonix.services.common.dbo;

import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.text.TextUtils;

/**
 * A system configuration parameter.
 */
public class SysConfigDBO extends AbstractDBO<SysConfigDBO> {

	private String name;
	private boolean isPublic;
	private String value;
	private String defaultValue;
	private String title;
	private String description;
	private String dataType;
	private String validate;

	public static void sanityCheckName(String name) throws APIException {
		// Only the name is checked, and only for emptiness; value is not validated here.
		if (TextUtils.isEmpty(name)) throw APIException.invalid("SysConfig", "Name");
	}

	public SysConfigDBO fromArray(Object[] data) throws APIException {
		name = str(data, 0);
		// Slot 1 becomes isPublic, and its accessors are named setIsPublic and getIsPublic to
		// match.
		isPublic = bool(data, 1, false);
		value = str(data, 2);
		defaultValue = str(data, 3);
		title = str(data, 4);
		description = str(data, 5);
		dataType = str(data, 6);
		validate = str(data, 7);
		return this;
	}

	public Object[] toArray() {
		return new Object[] { name, isPublic, value, defaultValue, title, description, dataType,
				validate };
	}

	public String getTypeKey() {
		return "SysConfig";
	}

	public boolean isLive() {
		// Always returns false, whatever the fields hold, unlike the other row types, whose
		// liveness depends on a key field.
		return false;
	}

	public void setName(String name) { this.name = name; }
	public String getName() { return name; }
	public void setIsPublic(boolean isPublic) { this.isPublic = isPublic; }
	public boolean getIsPublic() { return isPublic; }
	public void setValue(String value) { this.value = value; }
	public String getValue() { return value; }
	public void setDefaultValue(String defaultValue) { this.defaultValue = defaultValue; }
	public String getDefaultValue() { return defaultValue; }
	public void setTitle(String title) { this.title = title; }
	public String getTitle() { return title; }
	public void setDescription(String description) { this.description = description; }
	public String getDescription() { return description; }
	public void setDataType(String dataType) { this.dataType = dataType; }
	public String getDataType() { return dataType; }
	public void setValidate(String validate) { this.validate = validate; }
	public String getValidate() { return validate; }
}
