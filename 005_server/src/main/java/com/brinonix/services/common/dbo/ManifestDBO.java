/*
 * Holds a server manifest: a name plus a list of property records that callers fill through
 * addProperty. Only the name goes through fromArray and toArray, in slot 0; the property list
 * stays outside that array form.
 */
package com.brinonix.services.common.dbo;

import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The manifest of a server: its properties.
 */
public class ManifestDBO extends AbstractDBO<ManifestDBO> {

	private String name;

	/**
	 * Final and created empty, so getProperties never returns null; it hands out the live list, so
	 * callers adding to it change this record.
	 */
	private final Collection<ManifestPropertyDBO> properties = new ArrayList<ManifestPropertyDBO>();

	public Collection<ManifestPropertyDBO> getProperties() {
		return properties;
	}

	public void addProperty(ManifestPropertyDBO property) {
		properties.add(property);
	}

	public static void sanityCheck(String name) throws APIException {
		if (TextUtils.isEmpty(name)) throw APIException.invalid("Manifest", "Name");
	}

	public ManifestDBO fromArray(Object[] data) throws APIException {
		name = str(data, 0);
		return this;
	}

	public Object[] toArray() {
		return new Object[] { name };
	}

	public String getTypeKey() {
		return "Manifest";
	}

	public boolean isLive() {
		return false;
	}

	public void setName(String name) { this.name = name; }
	public String getName() { return name; }
}
