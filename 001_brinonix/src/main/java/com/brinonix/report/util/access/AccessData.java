package com.brinonix.report.util.access;

import java.io.Serializable;
import java.util.BitSet;
import java.util.HashSet;

/**
 * Holds per user (or per group) access levels/permissions.
 * Inheritance is resolved by the cache, which collects
 * all the levels and then gathers all the permissions.
 * All the attributes in this class should be immutable.
 */
public class AccessData implements Serializable {

	private static final long serialVersionUID = 1L;

	AccessData() {
	}

	final BitSet levels = new BitSet();
	final HashSet<String> perms = new HashSet<String>();
	
	/**
	 * Returns whether the given level ID is allowed
	 * 
	 * @param level is the ID to ask for. We don't check
	 * that the level exists per the database levels.
	 * @return true only if this user belongs to that level
	 */
	public boolean canAccess(int level) {
		return (level > 0) && levels.get(level);
	}

	/**
	 * Returns whether this user has access to all the levels
	 * in the given set.
	 * 
	 * @return true iff this object includes all the levels in
	 * the given bitset.
	 */
	public boolean canAccessAll(BitSet levels) {
		if (levels == null) return false;
		BitSet need = (BitSet)levels.clone();
		need.andNot(this.levels);
		return (need.nextSetBit(1) < 0);
	}

	
	/**
	 * Returns if the permissions belonging to this object
	 * include the provided permission string
	 */
	public boolean canDo(String perm) {
		return (perm != null) && perms.contains(perm);
	}
	
	/**
	 * Returns the underlying set of levels as a BitSet,
	 * this is returned as a copy so the object itself
	 * could be immutable
	 */
	public BitSet getLevels() {
		return (BitSet)levels.clone();
	}

	public String getLevelString() {
		return buildLevelString(levels);
	}

	static String buildLevelString(BitSet levels) {
		StringBuilder sb = new StringBuilder(64);
		int i = levels.nextSetBit(1);
		if (i < 0) return "";
		sb.append(i);
		while ((i = levels.nextSetBit(i + 1)) > 0) {
			sb.append(',').append(i);
		}
		return sb.toString();
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(1024).append("AccessData[levels={").append(getLevelString()).append("},perms={");
		for (String perm : perms) {
			sb.append(perm).append(',');
		}
		if (sb.charAt(sb.length() - 1) == ',') {
			sb.deleteCharAt(sb.length() - 1);
		}
		return sb.append("}]").toString();
	}

	/**
	 * Shared instance for the root users, granting every
	 * valid level and every permission.
	 */
	public static final AccessData ROOT_ACCESS = new AccessData() {
		private static final long serialVersionUID = 1L;
	
		@Override
		public boolean canAccess(int level) {
			return AccessCache.get().isValidLevel(level);
		}
	
		@Override
		public boolean canAccessAll(BitSet levels) {
			return AccessCache.get().isValidLevelSet(levels);
		}
	
		@Override
		public boolean canDo(String perm) {
			return perm != null;
		}
		
		@Override
		public BitSet getLevels() {
			return AccessCache.get().getAllLevels();
		}

		@Override
		public String getLevelString() {
			return buildLevelString(getLevels());
		}

		@Override
		public String toString() {
			return "ROOT_ACCESS[levels={" + getLevelString() + "}]";
		}
	};
	
	public static final AccessData NO_ACCESS = new AccessData() {
		private static final long serialVersionUID = 1L;
	
		@Override
		public boolean canAccess(int level) {
			return false;
		}
	
		@Override
		public boolean canAccessAll(BitSet levels) {
			return (levels.nextSetBit(1) == -1);
		}
	
		@Override
		public boolean canDo(String perm) {
			return false;
		}

		@Override
		public BitSet getLevels() {
			return new BitSet();
		}

		@Override
		public String getLevelString() {
			return "";
		}

		@Override
		public String toString() {
			return "NO_ACCESS";
		}
	};
}
