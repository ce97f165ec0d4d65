/*
 * Carries one build log line as a seven-column row, read by position in fromArray and written in
 * the same order by toArray. The filter action reuses FilterPatternDBO.Action, is stored as its
 * one-letter code, and falls back to NONE. isLive always returns false. Six of the seven fields
 * have setters only, so apart from the message text, values leave this object only through
 * toArray.
 */
package com.brinonix.services.common.dbo;

import com.brinonix.services.common.api.APIException;

/**
 * A line of a build log.
 */
public class LogDBO extends AbstractDBO<LogDBO> {

	private String uid;
	private String type;
	private int lineId;
	private int stamp;
	private String messageText;
	private FilterPatternDBO.Action filterAction = FilterPatternDBO.Action.NONE;
	private int stepPart;

	public LogDBO fromArray(Object[] data) throws APIException {
		uid = str(data, 0);
		type = str(data, 1);
		lineId = num(data, 2, 0);
		stamp = num(data, 3, 0);
		messageText = str(data, 4);
		filterAction = FilterPatternDBO.Action.fromDB(chr(data, 5, FilterPatternDBO.Action.NONE.code));
		stepPart = num(data, 6, 0);
		return this;
	}

	public Object[] toArray() {
		return new Object[] { uid, type, lineId, stamp, messageText, String.valueOf(filterAction.code),
				stepPart };
	}

	public String getTypeKey() {
		return "Log";
	}

	public boolean isLive() {
		return false;
	}

	public void setUid(String uid) { this.uid = uid; }
	public void setType(String type) { this.type = type; }
	public void setLineId(int lineId) { this.lineId = lineId; }
	public void setStamp(int stamp) { this.stamp = stamp; }
	public void setMessageText(String messageText) { this.messageText = messageText; }
	public String getMessageText() { return messageText; }
	public void setFilterAction(FilterPatternDBO.Action filterAction) { this.filterAction = filterAction; }
	public void setStepPart(int stepPart) { this.stepPart = stepPart; }
}
