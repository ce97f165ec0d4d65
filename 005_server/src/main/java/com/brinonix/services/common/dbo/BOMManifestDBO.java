/*
 * Moves one manifest property of a build through the API as a five-element array: buildId, linkId,
 * name, propertyName, propertyValue. It is read back in the same order, with 0 or null for missing
 * entries.
 */
package com.brinonix.services.common.dbo;

import com.brinonix.services.common.api.APIException;

/**
 * A server manifest property recorded with a build.
 */
public class BOMManifestDBO extends AbstractDBO<BOMManifestDBO> {

	private int buildId;
	private String linkId;
	private String name;
	private String propertyName;
	private String propertyValue;

	public BOMManifestDBO fromArray(Object[] data) throws APIException {
		buildId = num(data, 0, 0);
		linkId = str(data, 1);
		name = str(data, 2);
		propertyName = str(data, 3);
		propertyValue = str(data, 4);
		return this;
	}

	public Object[] toArray() {
		return new Object[] { buildId, linkId, name, propertyName, propertyValue };
	}

	public String getTypeKey() {
		return "BOMManifest";
	}

	public boolean isLive() {
		// Never live, so checkLive always throws the invalid ID error and checkDead never throws.
		return false;
	}

	public void setBuildId(int buildId) { this.buildId = buildId; }
	public int getBuildId() { return buildId; }
	public void setLinkId(String linkId) { this.linkId = linkId; }
	public String getLinkId() { return linkId; }
	public void setName(String name) { this.name = name; }
	public String getName() { return name; }
	public void setPropertyName(String propertyName) { this.propertyName = propertyName; }
	public String getPropertyName() { return propertyName; }
	public void setPropertyValue(String propertyValue) { this.propertyValue = propertyValue; }
	public String getPropertyValue() { return propertyValue; }
}
