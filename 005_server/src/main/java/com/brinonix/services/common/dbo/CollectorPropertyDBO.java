/*
 * Holds one collector property as a flat row: fromArray reads eight columns by position and
 * toArray writes them back in the same order, so the two must change together. The stored sequence
 * and the live sequence are kept apart, and isLive looks only at the live one. The static checks
 * reject an empty collector id, or a sequence below 1, before a request goes further.
 */
package com.brinonix.services.common.dbo;

import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.text.TextUtils;

/**
 * A property of a collector; stored sequence numbers start at 1. A live sequence of -1 means not stored.
 */
public class CollectorPropertyDBO extends AbstractDBO<CollectorPropertyDBO> {

	private String collectorId;
	private String propertyName;
	private String propertyValue;
	private boolean userDefined;
	private String regex;
	private boolean dirty;
	private int sequenceNumber;
	/**
	 * Starts at -1 so a new object reads as not live until a row is loaded or the live sequence is
	 * set.
	 */
	private int liveSequenceNumber = -1;

	public static void sanityCheck(String collectorId) throws APIException {
		if (TextUtils.isEmpty(collectorId)) throw APIException.invalid("Collector", "ID");
	}

	/**
	 * Both 0 and negative values fail, so a sequence that was never assigned cannot pass.
	 */
	public static void sanityCheck(int sequence) throws APIException {
		if (sequence < 1) throw APIException.invalid("CollectorProperty", "ID");
	}

	public CollectorPropertyDBO fromArray(Object[] data) throws APIException {
		collectorId = str(data, 0);
		propertyName = str(data, 1);
		propertyValue = str(data, 2);
		userDefined = bool(data, 3, false);
		regex = str(data, 4);
		dirty = bool(data, 5, false);
		sequenceNumber = num(data, 6, 0);
		// A missing column 7 gives -1, which isLive reads as not stored. Because the test is >= 0,
		// a row holding 0 here would read as live.
		liveSequenceNumber = num(data, 7, -1);
		return this;
	}

	public Object[] toArray() {
		return new Object[] { collectorId, propertyName, propertyValue, userDefined, regex, dirty,
				sequenceNumber, liveSequenceNumber };
	}

	public String getTypeKey() {
		return "CollectorProperty";
	}

	public boolean isLive() {
		return liveSequenceNumber >= 0;
	}

	public void setCollectorId(String collectorId) { this.collectorId = collectorId; }
	public String getCollectorId() { return collectorId; }
	public void setPropertyName(String propertyName) { this.propertyName = propertyName; }
	public String getPropertyName() { return propertyName; }
	public void setPropertyValue(String propertyValue) { this.propertyValue = propertyValue; }
	public String getPropertyValue() { return propertyValue; }
	public void setUserDefined(boolean userDefined) { this.userDefined = userDefined; }
	public boolean getUserDefined() { return userDefined; }
	public void setRegex(String regex) { this.regex = regex; }
	public String getRegex() { return regex; }
	public void setDirty(boolean dirty) { this.dirty = dirty; }
	public boolean getDirty() { return dirty; }
	public void setSequenceNumber(int sequenceNumber) { this.sequenceNumber = sequenceNumber; }
	public int getSequenceNumber() { return sequenceNumber; }
	public void setLiveSequenceNumber(int liveSequenceNumber) { this.liveSequenceNumber = liveSequenceNumber; }
	public int getLiveSequenceNumber() { return liveSequenceNumber; }
}
