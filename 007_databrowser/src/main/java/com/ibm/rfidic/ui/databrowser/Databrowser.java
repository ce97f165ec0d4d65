package com.ibm.rfidic.ui.databrowser;

/**
 * Settings of the Data Browser UI.
 */
public class Databrowser {

	/**
	 * @return the most events a query result shows: the system property databrowser.maxEvents, 500 by default
	 */
	public static int getMaximumNumberOfEvents() {
		return Integer.getInteger("databrowser.maxEvents", 500);
	}
}
