package com.brinonix.buildmodel.core;

import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.dbo.BuildDBO;
import com.brinonix.services.common.dbo.ResultDBO;

import java.util.List;

/**
 * A build of a project; its step results are loaded from the console once, when first asked.
 */
public class BuildRecord implements IBuildRecord {

	private final ProjectNode parent;
	private final BuildDBO build;
	private IStepDetailRecord[] steps;

	BuildRecord(ProjectNode parent, BuildDBO build) {
		this.parent = parent;
		this.build = build;
	}

	public int getBuildId() { return build.getBuildId(); }
	public String getBuildTag() { return build.getTag(); }
	/** @return the server's state code, e.g. W, R, C, A or L */
	public String getStatus() { return build.getState() == null ? null : String.valueOf(build.getState().code); }
	public String getResult() { return build.getResult() == null ? null : String.valueOf(build.getResult().code); }
	public IProjectNode getParent() { return parent; }

	public String getOwner() {
		return ((Console) parent.getParent()).getLogin(build.getUserId());
	}

	public IStepDetailRecord[] getStepDetailRecords() {
		if (steps == null) {
			try {
				load((List<?>) ((Console) parent.getParent()).call(6657, Console.args("build.bid", getBuildId()), 'C').get("result.LIST"));
			} catch (Exception e) {
				Console.error(e, this);
				return new IStepDetailRecord[0];
			}
		}
		return steps;
	}

	/** Takes the result DBO arrays of this build. */
	void load(List<?> results) throws APIException {
		IStepDetailRecord[] loaded = new IStepDetailRecord[results.size()];
		for (int i = 0; i < loaded.length; i++) {
			loaded[i] = new StepDetailRecord(this, new ResultDBO().fromArray((Object[]) results.get(i)));
		}
		steps = loaded;
	}
}
