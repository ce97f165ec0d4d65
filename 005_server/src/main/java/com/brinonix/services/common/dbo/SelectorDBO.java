/*
 * Holds a selector's id, level and live id, plus a list of property tests; only the three scalar
 * fields go into the array form. isLive depends on the live id being non-empty, not on selectorId.
 */
package com.brinonix.services.common.dbo;

import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A server selector: the properties a build server must match.
 */
public class SelectorDBO extends AbstractDBO<SelectorDBO> {

	private String selectorId;
	private int level;
	private String liveSelectorId;

	private List<SelectorPropertyDBO> properties = new ArrayList<SelectorPropertyDBO>();

	/** @return the properties, never null */
	public List<SelectorPropertyDBO> getProperties() {
		return properties;
	}

	public void setProperties(List<SelectorPropertyDBO> properties) {
		// A null argument is replaced by a new empty list, keeping getProperties from ever
		// returning null.
		this.properties = properties != null ? properties : new ArrayList<SelectorPropertyDBO>();
	}

	public static void sanityCheck(String selectorId) throws APIException {
		if (TextUtils.isEmpty(selectorId)) throw APIException.invalid("Selector", "ID");
	}

	public SelectorDBO fromArray(Object[] data) throws APIException {
		selectorId = str(data, 0);
		level = num(data, 1, 0);
		liveSelectorId = str(data, 2);
		return this;
	}

	public Object[] toArray() {
		// The property list is left out of this three-slot form.
		return new Object[] { selectorId, level, liveSelectorId };
	}

	public String getTypeKey() {
		return "Selector";
	}

	public boolean isLive() {
		// A selector with an id but no live id reads as not live.
		return !TextUtils.isEmpty(liveSelectorId);
	}

	public void setSelectorId(String selectorId) { this.selectorId = selectorId; }
	public String getSelectorId() { return selectorId; }
	public void setLevel(int level) { this.level = level; }
	public int getLevel() { return level; }
	public void setLiveSelectorId(String liveSelectorId) { this.liveSelectorId = liveSelectorId; }
	public String getLiveSelectorId() { return liveSelectorId; }
}
