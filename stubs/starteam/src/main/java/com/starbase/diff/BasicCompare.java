// Stand-in for the StarTeam SDK's BasicCompare: how two lines are compared; flag 1 ignores trailing blanks.
package com.starbase.diff;

public class BasicCompare {
	private final int flags;

	public BasicCompare(int flags, Object options) {
		this.flags = flags;
	}

	boolean equal(String a, String b) {
		return (flags & 1) != 0 ? a.stripTrailing().equals(b.stripTrailing()) : a.equals(b);
	}
}
