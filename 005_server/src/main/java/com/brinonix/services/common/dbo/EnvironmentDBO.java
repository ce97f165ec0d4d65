package com.brinonix.services.common.dbo;

import com.brinonix.services.common.api.APIException;

import java.util.ArrayList;
import java.util.List;

/**
 * An environment group. A null entry list means the entries were not loaded; a list set as null
 * reads as empty. A new group id is passed on to the entries held.
 */
public class EnvironmentDBO extends AbstractDBO<EnvironmentDBO> {

	private int envGroupId;
	private int level;
	private String name;

	private List<EnvironmentEntryDBO> entries;

	public List<EnvironmentEntryDBO> getEntries() {
		return entries;
	}

	public void setEntries(List<EnvironmentEntryDBO> entries) {
		this.entries = entries != null ? entries : new ArrayList<EnvironmentEntryDBO>();
	}

	public void addEntry(EnvironmentEntryDBO entry) {
		if (entries == null) entries = new ArrayList<EnvironmentEntryDBO>();
		entries.add(entry);
	}

	public EnvironmentDBO fromArray(Object[] data) throws APIException {
		setEnvGroupId(num(data, 0, 0));
		level = num(data, 1, 0);
		name = str(data, 2);
		return this;
	}

	public Object[] toArray() {
		return new Object[] { envGroupId, level, name };
	}

	public String getTypeKey() {
		return "Env";
	}

	public boolean isLive() {
		return envGroupId > 0;
	}

	public void setEnvGroupId(int envGroupId) {
		this.envGroupId = envGroupId;
		if (entries != null) {
			for (EnvironmentEntryDBO e : entries) e.setEnvGroupId(envGroupId);
		}
	}
	public int getEnvGroupId() { return envGroupId; }
	public void setLevel(int level) { this.level = level; }
	public int getLevel() { return level; }
	public void setName(String name) { this.name = name; }
	public String getName() { return name; }
}
