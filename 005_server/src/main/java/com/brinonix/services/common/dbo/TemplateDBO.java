/*
 * Maps a notification template row of 13 slots to fields and back in one order. The first nine
 * slots hold the template itself. The last four hold liveProjectId, liveStepId, liveName and
 * liveLocale, which are read and written with the rest but not otherwise used here, except that
 * isLive looks at liveName.
 */
package com.brinonix.services.common.dbo;

import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.text.TextUtils;

/**
 * A notification template. Project id 0 is the global template set.
 */
public class TemplateDBO extends AbstractDBO<TemplateDBO> {

	private int projectId;
	private String name;
	private String description;
	private String from;
	private String subject;
	private String bodyKey;
	private int stepId;
	private String locale;
	private String bodyText;
	private int liveProjectId;
	private int liveStepId;
	private String liveName;
	private String liveLocale;

	/**
	 * The slot order here must match toArray; bodyKey sits at slot 5 and bodyText at slot 8, with
	 * stepId and locale between them.
	 */
	public TemplateDBO fromArray(Object[] data) throws APIException {
		projectId = num(data, 0, 0);
		name = str(data, 1);
		description = str(data, 2);
		from = str(data, 3);
		subject = str(data, 4);
		bodyKey = str(data, 5);
		stepId = num(data, 6, 0);
		locale = str(data, 7);
		bodyText = str(data, 8);
		liveProjectId = num(data, 9, 0);
		liveStepId = num(data, 10, 0);
		liveName = str(data, 11);
		liveLocale = str(data, 12);
		return this;
	}

	public Object[] toArray() {
		// Writes the 13 fields in the order fromArray reads them, so a row that is read and
		// written back keeps each value in its slot.
		return new Object[] { projectId, name, description, from, subject, bodyKey, stepId, locale,
				bodyText, liveProjectId, liveStepId, liveName, liveLocale };
	}

	public String getTypeKey() {
		return "Template";
	}

	public boolean isLive() {
		// Liveness depends on liveName alone, so a template with liveProjectId or liveStepId set
		// but no text in liveName is not live.
		return !TextUtils.isEmpty(liveName);
	}

	public void setProjectId(int projectId) { this.projectId = projectId; }
	public int getProjectId() { return projectId; }
	public void setName(String name) { this.name = name; }
	public String getName() { return name; }
	public void setDescription(String description) { this.description = description; }
	public String getDescription() { return description; }
	public void setFrom(String from) { this.from = from; }
	public String getFrom() { return from; }
	public void setSubject(String subject) { this.subject = subject; }
	public String getSubject() { return subject; }
	public void setBodyKey(String bodyKey) { this.bodyKey = bodyKey; }
	public String getBodyKey() { return bodyKey; }
	public void setStepId(int stepId) { this.stepId = stepId; }
	public int getStepId() { return stepId; }
	public void setLocale(String locale) { this.locale = locale; }
	public String getLocale() { return locale; }
	public void setBodyText(String bodyText) { this.bodyText = bodyText; }
	public String getBodyText() { return bodyText; }
	public void setLiveProjectId(int liveProjectId) { this.liveProjectId = liveProjectId; }
	public int getLiveProjectId() { return liveProjectId; }
	public void setLiveStepId(int liveStepId) { this.liveStepId = liveStepId; }
	public int getLiveStepId() { return liveStepId; }
	public void setLiveName(String liveName) { this.liveName = liveName; }
	public String getLiveName() { return liveName; }
	public void setLiveLocale(String liveLocale) { this.liveLocale = liveLocale; }
	public String getLiveLocale() { return liveLocale; }
}
