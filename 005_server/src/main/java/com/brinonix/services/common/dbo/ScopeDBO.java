/*
 * Holds a link between a project and a named adaptor interface, with its active flag, stamp,
 * status, job id and environment group, and maps it to and from a nine-slot array. The static
 * checks validate names and ids and report errors under "Link", "Project" or "Interface". A link
 * is live once its id is above zero.
 */
package com.brinonix.services.common.dbo;

import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.text.TextUtils;

/**
 * A link (scope) between a project and an adaptor interface.
 */
public class ScopeDBO extends AbstractDBO<ScopeDBO> {

	public enum Active {
		/**
		 * Example: a request value of "NO" gives 'N' and so NO; a value whose first letter is
		 * neither 'Y' nor 'N' falls to NO as well.
		 */
		YES('Y'), NO('N');

		public final char code;

		Active(char code) {
			this.code = code;
		}

		/** @return the constant stored as c; an unknown code reads as NO */
		public static Active fromDB(char c) {
			return fromCode(values(), e -> e.code, c, NO);
		}

		/** @return the constant a request names by its code or its name (first letter) */
		public static Active fromObject(Object o) {
			return fromDB(letter(o));
		}
	}

	private int scopeId;
	private int projectId;
	/**
	 * The field starts at YES and YES's code is the fromArray fallback, yet an unrecognized stored
	 * letter becomes NO; a link is active by default but not on a bad code.
	 */
	private Active active = Active.YES;
	private int stamp;
	private String status;
	private int jobId;
	private String adaptorName;
	private String name;
	private int environmentGroupId;

	public static void sanityCheckName(String name) throws APIException {
		if (TextUtils.isEmpty(name)) throw APIException.invalid("Link", "Name");
	}

	public static void sanityCheckId(int id) throws APIException {
		// Ids below 1 are refused, which lines up with isLive's test of scopeId > 0.
		if (id < 1) throw APIException.invalid("Link", "ID");
	}

	public static void sanityCheckProject(int projectId) throws APIException {
		if (projectId < 1) throw APIException.invalid("Project", "ID");
	}

	public static void sanityCheckAdaptor(String adaptorName) throws APIException {
		if (TextUtils.isEmpty(adaptorName)) throw APIException.invalid("Interface", "ID");
	}

	public ScopeDBO fromArray(Object[] data) throws APIException {
		scopeId = num(data, 0, 0);
		projectId = num(data, 1, 0);
		active = Active.fromDB(chr(data, 2, Active.YES.code));
		stamp = num(data, 3, 0);
		status = str(data, 4);
		jobId = num(data, 5, 0);
		adaptorName = str(data, 6);
		name = str(data, 7);
		environmentGroupId = num(data, 8, 0);
		return this;
	}

	public Object[] toArray() {
		// Active is written as a one-character string in slot 2, the form fromArray reads back
		// there.
		return new Object[] { scopeId, projectId, String.valueOf(active.code), stamp, status, jobId,
				adaptorName, name, environmentGroupId };
	}

	public String getTypeKey() {
		return "Link";
	}

	public boolean isLive() {
		return scopeId > 0;
	}

	public void setScopeId(int scopeId) { this.scopeId = scopeId; }
	public int getScopeId() { return scopeId; }
	public void setProjectId(int projectId) { this.projectId = projectId; }
	public int getProjectId() { return projectId; }
	public void setActive(Active active) { this.active = active; }
	public Active getActive() { return active; }
	public void setStamp(int stamp) { this.stamp = stamp; }
	public int getStamp() { return stamp; }
	public void setStatus(String status) { this.status = status; }
	public String getStatus() { return status; }
	public void setJobId(int jobId) { this.jobId = jobId; }
	public int getJobId() { return jobId; }
	public void setAdaptorName(String adaptorName) { this.adaptorName = adaptorName; }
	public String getAdaptorName() { return adaptorName; }
	public void setName(String name) { this.name = name; }
	public String getName() { return name; }
	public void setEnvironmentGroupId(int environmentGroupId) { this.environmentGroupId = environmentGroupId; }
	public int getEnvironmentGroupId() { return environmentGroupId; }
}
