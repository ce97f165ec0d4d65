package com.brinonix.services.common.dbo;

import com.brinonix.services.common.api.APIException;

import java.util.Objects;

/**
 * A property of a server manifest. Two properties are equal when server, name and category match
 * (the value may differ).
 */
public class ManifestPropertyDBO extends AbstractDBO<ManifestPropertyDBO> {

	public enum Category {
		AUTO('A'), USER('U');

		public final char code;

		Category(char code) {
			this.code = code;
		}

		/** @return the constant stored as c; an unknown code reads as USER */
		public static Category fromDB(char c) {
			return fromCode(values(), e -> e.code, c, USER);
		}

		/** @return the constant a request names by its code or its name (first letter) */
		public static Category fromObject(Object o) {
			return fromDB(letter(o));
		}
	}

	private String serverName;
	private String propertyName;
	private String propertyValue;
	private Category propertyCategory = Category.USER;

	public boolean equals(Object o) {
		if (!(o instanceof ManifestPropertyDBO)) return false;
		ManifestPropertyDBO p = (ManifestPropertyDBO) o;
		return Objects.equals(serverName, p.serverName) && Objects.equals(propertyName, p.propertyName)
				&& propertyCategory == p.propertyCategory;
	}

	public int hashCode() {
		return Objects.hash(serverName, propertyName, propertyCategory);
	}

	public ManifestPropertyDBO fromArray(Object[] data) throws APIException {
		serverName = str(data, 0);
		propertyName = str(data, 1);
		propertyValue = str(data, 2);
		propertyCategory = Category.fromDB(chr(data, 3, Category.USER.code));
		return this;
	}

	public Object[] toArray() {
		return new Object[] { serverName, propertyName, propertyValue,
				String.valueOf(propertyCategory.code) };
	}

	public String getTypeKey() {
		return "ManifestProperty";
	}

	public boolean isLive() {
		return false;
	}

	public void setServerName(String serverName) { this.serverName = serverName; }
	public String getServerName() { return serverName; }
	public void setPropertyName(String propertyName) { this.propertyName = propertyName; }
	public String getPropertyName() { return propertyName; }
	public void setPropertyValue(String propertyValue) { this.propertyValue = propertyValue; }
	public String getPropertyValue() { return propertyValue; }
	public void setPropertyCategory(Category propertyCategory) { this.propertyCategory = propertyCategory; }
	public Category getPropertyCategory() { return propertyCategory; }
}
