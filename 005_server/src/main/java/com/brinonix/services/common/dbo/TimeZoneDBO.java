/*
 * Maps a time zone row of 11 slots to fields and back in one order. The slots hold the zone id and
 * description, the GMT offset, three ints each for the DST start and end rules, the DST offset and
 * liveZoneId. sanityCheck requires only a zone id, and isLive requires text in liveZoneId.
 */
package com.brinonix.services.common.dbo;

import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.text.TextUtils;

/**
 * A time zone: GMT and DST offsets in seconds and the DST start and end rules.
 */
public class TimeZoneDBO extends AbstractDBO<TimeZoneDBO> {

	private String zoneId;
	private String description;
	private int gmtOffset;
	private int dstStartPos;
	private int dstStartDay;
	private int dstStartMon;
	private int dstEndPos;
	private int dstEndDay;
	private int dstEndMon;
	private int dstOffset;
	private String liveZoneId;

	public static void sanityCheck(TimeZoneDBO zone) throws APIException {
		// Offsets and DST rule fields are not checked, so a zone with an id and all-zero numbers
		// passes.
		if (TextUtils.isEmpty(zone.zoneId)) throw APIException.invalid("TimeZone", "ID");
	}

	/**
	 * Each DST rule is read as three consecutive slots for position, day and month. The start rule
	 * begins at slot 3 and the end rule at slot 6, and dstOffset follows at slot 9.
	 */
	public TimeZoneDBO fromArray(Object[] data) throws APIException {
		zoneId = str(data, 0);
		description = str(data, 1);
		gmtOffset = num(data, 2, 0);
		dstStartPos = num(data, 3, 0);
		dstStartDay = num(data, 4, 0);
		dstStartMon = num(data, 5, 0);
		dstEndPos = num(data, 6, 0);
		dstEndDay = num(data, 7, 0);
		dstEndMon = num(data, 8, 0);
		dstOffset = num(data, 9, 0);
		liveZoneId = str(data, 10);
		return this;
	}

	public Object[] toArray() {
		// Mirrors fromArray's slot order, so the start and end rule triples stay in slots 3 to 5
		// and 6 to 8.
		return new Object[] { zoneId, description, gmtOffset, dstStartPos, dstStartDay, dstStartMon,
				dstEndPos, dstEndDay, dstEndMon, dstOffset, liveZoneId };
	}

	public String getTypeKey() {
		return "TimeZone";
	}

	public boolean isLive() {
		// Uses liveZoneId rather than zoneId, so a zone that passes sanityCheck may still not be
		// live.
		return !TextUtils.isEmpty(liveZoneId);
	}

	public void setZoneId(String zoneId) { this.zoneId = zoneId; }
	public String getZoneId() { return zoneId; }
	public void setDescription(String description) { this.description = description; }
	public String getDescription() { return description; }
	public void setGmtOffset(int gmtOffset) { this.gmtOffset = gmtOffset; }
	public int getGmtOffset() { return gmtOffset; }
	public void setDstStartPos(int dstStartPos) { this.dstStartPos = dstStartPos; }
	public int getDstStartPos() { return dstStartPos; }
	public void setDstStartDay(int dstStartDay) { this.dstStartDay = dstStartDay; }
	public int getDstStartDay() { return dstStartDay; }
	public void setDstStartMon(int dstStartMon) { this.dstStartMon = dstStartMon; }
	public int getDstStartMon() { return dstStartMon; }
	public void setDstEndPos(int dstEndPos) { this.dstEndPos = dstEndPos; }
	public int getDstEndPos() { return dstEndPos; }
	public void setDstEndDay(int dstEndDay) { this.dstEndDay = dstEndDay; }
	public int getDstEndDay() { return dstEndDay; }
	public void setDstEndMon(int dstEndMon) { this.dstEndMon = dstEndMon; }
	public int getDstEndMon() { return dstEndMon; }
	public void setDstOffset(int dstOffset) { this.dstOffset = dstOffset; }
	public int getDstOffset() { return dstOffset; }
	public void setLiveZoneId(String liveZoneId) { this.liveZoneId = liveZoneId; }
	public String getLiveZoneId() { return liveZoneId; }
}
