/*
 * Carries one log filter set as a three-column row, plus a list of its patterns that the row does
 * not include. The pattern list is never null: it starts empty, and setPatterns swaps null for a
 * new empty list. This lets addPattern and setFilterId iterate without a null check.
 */
package com.brinonix.services.common.dbo;

import com.brinonix.services.common.api.APIException;

import java.util.ArrayList;
import java.util.List;

/**
 * A log filter set. A new filter id is passed on to the patterns held.
 */
public class FilterDBO extends AbstractDBO<FilterDBO> {

	private int filterId;
	private String name;
	private int level;

	private List<FilterPatternDBO> patterns = new ArrayList<FilterPatternDBO>();

	public List<FilterPatternDBO> getPatterns() {
		return patterns;
	}

	public void setPatterns(List<FilterPatternDBO> patterns) {
		this.patterns = patterns != null ? patterns : new ArrayList<FilterPatternDBO>();
	}

	public void addPattern(FilterPatternDBO pattern) {
		patterns.add(pattern);
	}

	public FilterDBO fromArray(Object[] data) throws APIException {
		// Goes through setFilterId so that any patterns already held take the loaded id.
		setFilterId(num(data, 0, 0));
		name = str(data, 1);
		level = num(data, 2, 0);
		return this;
	}

	public Object[] toArray() {
		return new Object[] { filterId, name, level };
	}

	public String getTypeKey() {
		return "Filter";
	}

	public boolean isLive() {
		return filterId > 0;
	}

	public void setFilterId(int filterId) {
		this.filterId = filterId;
		for (FilterPatternDBO p : patterns) p.setFilterId(filterId);
	}
	public int getFilterId() { return filterId; }
	public void setName(String name) { this.name = name; }
	public String getName() { return name; }
	public void setLevel(int level) { this.level = level; }
	public int getLevel() { return level; }
}
