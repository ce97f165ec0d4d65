/*
 * Wraps one project id of a console and fetches its builds through Console.call, keeping the last
 * successful list in records. getBuildRecordById looks there first before asking the console for a
 * single build.
 */
package com.brinonix.buildmodel.core;

import com.brinonix.services.common.dbo.BuildDBO;

import java.util.List;

/**
 * A project of a console with the builds last loaded for it.
 */
public class ProjectNode implements IProjectNode {

	private final Console parent;
	private final int projectId;
	String name;
	/**
	 * Starts empty, so lookups and failed loads return an empty array before any load succeeds.
	 */
	private IBuildRecord[] records = new IBuildRecord[0];

	ProjectNode(Console parent, int projectId, String name) {
		this.parent = parent;
		this.projectId = projectId;
		this.name = name;
	}

	public String getName() { return name; }
	public IConsole getParent() { return parent; }
	public int getProjectID() { return projectId; }

	public IBuildRecord[] getBuildIdRecords() {
		try {
			List<?> list = (List<?>) parent.call(1283, Console.args("build.pid", projectId)).get("build.LIST");
			IBuildRecord[] loaded = new IBuildRecord[list.size()];
			for (int i = 0; i < loaded.length; i++) {
				loaded[i] = new BuildRecord(this, new BuildDBO().fromArray((Object[]) list.get(i)));
			}
			// Replaced only on success; after a failure the previous array is returned.
			records = loaded;
		} catch (Exception e) {
			Console.error(e, this);
		}
		return records;
	}

	/** @return the loaded build of that id, else the console's, else null */
	public IBuildRecord getBuildRecordById(int buildId) {
		for (IBuildRecord r : records) {
			if (r.getBuildId() == buildId) {
				return r;
			}
		}
		try {
			Object[] build = (Object[]) parent.call(1282, Console.args("build.bid", buildId)).get("build.DBO");
			// A build fetched this way is not added to records, so later lookups for it ask the
			// console again.
			return build == null ? null : new BuildRecord(this, new BuildDBO().fromArray(build));
		} catch (Exception e) {
			Console.error(e, this);
			return null;
		}
	}
}
