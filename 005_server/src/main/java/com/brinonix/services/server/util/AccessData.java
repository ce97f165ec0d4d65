package com.brinonix.services.server.util;

import java.util.BitSet;
import java.util.EnumSet;

import com.brinonix.services.common.api.Permission;

/**
 * The flattened levels and permissions of a user or group. Inheritance is resolved by the cache.
 */
public class AccessData {

	final BitSet levels = new BitSet();
	final EnumSet<Permission> perms = EnumSet.noneOf(Permission.class);

	AccessData() {
	}

	/** @return whether this access includes the level */
	public boolean canAccess(int level) {
		return (level > 0) && levels.get(level);
	}

	public boolean canDo(Permission perm) {
		return (perm != null) && perms.contains(perm);
	}

	/** @return a copy of the levels */
	public BitSet getLevels() {
		return (BitSet) levels.clone();
	}

	/** @return a copy of the permissions */
	public EnumSet<Permission> getPermissions() {
		return EnumSet.copyOf(perms);
	}

	/** @return the levels as a comma list such as "1,4,7" */
	public String getLevelString() {
		StringBuilder sb = new StringBuilder(64);
		BitSet levels = getLevels();
		for (int i = levels.nextSetBit(1); i > 0; i = levels.nextSetBit(i + 1)) {
			if (sb.length() > 0) sb.append(',');
			sb.append(i);
		}
		return sb.toString();
	}

	/** Root's access: every valid level and every permission. */
	public static final AccessData ROOT_ACCESS = new AccessData() {
		@Override
		public boolean canAccess(int level) {
			return AccessCache.get().isValidLevel(level);
		}

		@Override
		public boolean canDo(Permission perm) {
			return perm != null;
		}

		@Override
		public BitSet getLevels() {
			return AccessCache.get().getAllLevels();
		}

		@Override
		public EnumSet<Permission> getPermissions() {
			return EnumSet.allOf(Permission.class);
		}
	};

	public static final AccessData NO_ACCESS = new AccessData();
}
