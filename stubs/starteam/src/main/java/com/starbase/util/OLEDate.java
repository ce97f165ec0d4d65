// Stand-in for the StarTeam SDK's OLEDate: a point in time, as OLE days since 1899-12-30.
package com.starbase.util;

import java.time.Instant;
import java.util.Date;

public class OLEDate {
	/** Asks for the server's clock; compared by identity. */
	public static final OLEDate CURRENT_SERVER_TIME = new OLEDate(new Date(0));

	private final long millis;

	public OLEDate() {
		this(new Date());
	}

	public OLEDate(Date date) {
		millis = date.getTime();
	}

	public double getDoubleValue() {
		return millis / 86400000.0 + 25569;
	}

	/** Milliseconds since 1970, for the repository stand-in. */
	public long getTime() {
		return millis;
	}

	public String toString() {
		return Instant.ofEpochMilli(millis).toString();
	}
}
