package com.brinonix.birt;

import com.brinonix.report.LocalizationCache;
import com.ibm.icu.util.ULocale;

import java.io.Serializable;
import java.util.MissingResourceException;

/**
 * A data set column as the wizard shows it. Two columns are equal when their names are.
 */
public class Column implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String displayName;
	private String dataType;
	private Integer position;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * The display name looked up as a key of the text bundle; the display name itself when the
	 * bundle has no such key. Null without a display name.
	 */
	public String getLocalizedDisplayName(ULocale locale) {
		if (displayName == null) {
			return null;
		}
		try {
			return LocalizationCache.getBundle(locale).getString(displayName);
		} catch (MissingResourceException e) {
			return displayName;
		}
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public void setPosition(Integer position) {
		this.position = position;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Column && (name == null ? ((Column) o).name == null : name.equals(((Column) o).name));
	}

	@Override
	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}
}
