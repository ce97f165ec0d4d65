/*
 * Carries a collector through the API as a two-element array of collectorId and liveCollectorId.
 * Its property list is held beside that array and travels with neither toArray nor fromArray.
 * Liveness rests on liveCollectorId alone.
 */
package com.brinonix.services.common.dbo;

import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A collector: a named list of properties gathered from servers.
 */
public class CollectorDBO extends AbstractDBO<CollectorDBO> {

	private String collectorId;
	private String liveCollectorId;

	/**
	 * Starts empty so callers can add properties without a null check.
	 */
	private List<CollectorPropertyDBO> properties = new ArrayList<CollectorPropertyDBO>();

	/** @return the properties, never null */
	public List<CollectorPropertyDBO> getCollectorProperties() {
		// Returns the held list itself, so a caller's changes show in this object.
		return properties;
	}

	public void setProperties(List<CollectorPropertyDBO> properties) {
		// A null argument is replaced with an empty list, which keeps getCollectorProperties
		// non-null.
		this.properties = properties != null ? properties : new ArrayList<CollectorPropertyDBO>();
	}

	public void addCollectorProperty(CollectorPropertyDBO property) {
		properties.add(property);
	}

	public CollectorDBO fromArray(Object[] data) throws APIException {
		collectorId = str(data, 0);
		liveCollectorId = str(data, 1);
		// The property list is left untouched here, so properties added earlier survive a
		// fromArray call.
		return this;
	}

	public Object[] toArray() {
		return new Object[] { collectorId, liveCollectorId };
	}

	public String getTypeKey() {
		return "Collector";
	}

	public boolean isLive() {
		// collectorId plays no part, so a collector with only collectorId set is not live.
		return !TextUtils.isEmpty(liveCollectorId);
	}

	public void setCollectorId(String collectorId) { this.collectorId = collectorId; }
	public String getCollectorId() { return collectorId; }
	public void setLiveCollectorId(String liveCollectorId) { this.liveCollectorId = liveCollectorId; }
	public String getLiveCollectorId() { return liveCollectorId; }
}
