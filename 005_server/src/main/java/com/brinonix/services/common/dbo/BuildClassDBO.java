/*
 * Carries a build class through the API as a ten-element array. purgeRule travels as its String
 * code, purgeType as a one-char string, and the stored name id comes last. A stored class carries
 * its stored name in id and the wanted name in name, and the two may differ.
 */
package com.brinonix.services.common.dbo;

import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.text.TextUtils;

/**
 * A build class. The id is the stored name (the live key); the name is the wanted one.
 */
public class BuildClassDBO extends AbstractDBO<BuildClassDBO> {

	/**
	 * Unlike the other code enums, the codes here are Strings, matched whole by equals.
	 */
	public enum PurgeRule {
		NEVER("N"), DAYS("D"), COUNT("C");

		public final String code;

		PurgeRule(String code) {
			this.code = code;
		}

		/** @return the constant stored as c; an unknown code reads as NEVER */
		public static PurgeRule fromDB(String c) {
			// "N".equals(null) is false, so a null code from a missing entry 3 reads as NEVER, as
			// does a lower-case "d".
			return fromCode(values(), e -> e.code, c, NEVER);
		}
	}

	public enum PurgeType {
		DELETE('D'), ARCHIVE('A'), CHAIN('C');

		public final char code;

		PurgeType(char code) {
			this.code = code;
		}

		/** @return the constant stored as c; an unknown code reads as DELETE */
		public static PurgeType fromDB(char c) {
			// An unknown char, or the DELETE default that chr supplies when entry 5 is missing or
			// empty, gives DELETE.
			return fromCode(values(), e -> e.code, c, DELETE);
		}
	}

	private String name;
	private int level;
	private int maxBuilds;
	private PurgeRule purgeRule = PurgeRule.NEVER;
	private int purgeDays;
	private PurgeType purgeType = PurgeType.DELETE;
	private int purgeChainProjectId;
	private int enterChainProjectId;
	private int exitChainProjectId;
	private String id;

	public BuildClassDBO fromArray(Object[] data) throws APIException {
		name = str(data, 0);
		level = num(data, 1, 0);
		maxBuilds = num(data, 2, 0);
		purgeRule = PurgeRule.fromDB(str(data, 3));
		purgeDays = num(data, 4, 0);
		purgeType = PurgeType.fromDB(chr(data, 5, PurgeType.DELETE.code));
		purgeChainProjectId = num(data, 6, 0);
		enterChainProjectId = num(data, 7, 0);
		exitChainProjectId = num(data, 8, 0);
		// id is read last, at index 9, to match toArray's order.
		id = str(data, 9);
		return this;
	}

	public Object[] toArray() {
		return new Object[] { name, level, maxBuilds, purgeRule.code, purgeDays,
				String.valueOf(purgeType.code), purgeChainProjectId, enterChainProjectId, exitChainProjectId,
				id };
	}

	public String getTypeKey() {
		return "Class";
	}

	public boolean isLive() {
		// Liveness depends only on id, never on name, so a class with only a name set is not live.
		return !TextUtils.isEmpty(id);
	}

	public void setName(String name) { this.name = name; }
	public String getName() { return name; }
	public void setLevel(int level) { this.level = level; }
	public int getLevel() { return level; }
	public void setMaxBuilds(int maxBuilds) { this.maxBuilds = maxBuilds; }
	public int getMaxBuilds() { return maxBuilds; }
	public void setPurgeRule(PurgeRule purgeRule) { this.purgeRule = purgeRule; }
	public PurgeRule getPurgeRule() { return purgeRule; }
	public void setPurgeDays(int purgeDays) { this.purgeDays = purgeDays; }
	public int getPurgeDays() { return purgeDays; }
	public void setPurgeType(PurgeType purgeType) { this.purgeType = purgeType; }
	public PurgeType getPurgeType() { return purgeType; }
	public void setPurgeChainProjectId(int purgeChainProjectId) { this.purgeChainProjectId = purgeChainProjectId; }
	public int getPurgeChainProjectId() { return purgeChainProjectId; }
	public void setEnterChainProjectId(int enterChainProjectId) { this.enterChainProjectId = enterChainProjectId; }
	public int getEnterChainProjectId() { return enterChainProjectId; }
	public void setExitChainProjectId(int exitChainProjectId) { this.exitChainProjectId = exitChainProjectId; }
	public int getExitChainProjectId() { return exitChainProjectId; }
	public void setId(String id) { this.id = id; }
	public String getId() { return id; }
}
