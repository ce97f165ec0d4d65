/*
 * Drives one adaptor run. It reads the environment, checks that the StarTeam connection settings
 * are present and picks a mode from which optional variables exist. It then connects and logs on,
 * and hands the shared environment and server to the matching mode processor. Debug output is
 * printed only when BF_ADAPTOR_DEBUG is set.
 */
package com.ibm.rational.brinonix.adaptor.starteam;

import com.ibm.rational.brinonix.adaptor.BuildEnv;
import com.starbase.starteam.Server;

import java.util.Enumeration;
import java.util.Properties;

public class BrinoNixAdaptor {
	private BuildEnv bEnv;
	private int Status;
	private Server stServer;
	private String Mode;

	public BrinoNixAdaptor() {
		Init();
	}

	private int Init() {
		Status = 0;
		bEnv = new BuildEnv();
		// On failure stServer stays null and Mode stays unset, so process only prints the no-mode
		// error and never touches the server.
		if (!validateEnvSettings()) {
			Status = 1;
			Error("Required Environment not configured");
			return Status;
		}

		Properties eTmp = bEnv.getBuildEnv();

		Integer port;
		// Throws NumberFormatException if STA_PORT is not a decimal integer.
		port = new Integer(eTmp.getProperty("STA_PORT"));

		stServer = new Server(eTmp.getProperty("STA_HOST"), port);

		stServer.connect();
		if (stServer.isConnected()) {
			doDebug("Connection Established...", eTmp);
		} else {
			doDebug("Connection broken...", eTmp);
		}
		// The uid returned by logOn is only echoed in debug output; Status is not changed by it.
		int uid = stServer.logOn(eTmp.getProperty("STA_USER"), eTmp.getProperty("STA_PASS"));

		doDebug("Connected!" + Status + " uid[" + uid + "]", eTmp);
		stServer.setKeepAlive(true);

		return Status;
	}

	public void process() {
		// Reference comparison works because Mode is only ever assigned these same interned
		// literals.
		if (Mode == "Promotion") {
			ByPromotion mP = new ByPromotion(bEnv, stServer);
			mP.Process();
		} else if (Mode == "Tag") {
			ByTag mT = new ByTag(bEnv, stServer);
			mT.Process();
		} else if (Mode == "Date") {
			ByDate mD = new ByDate(bEnv, stServer);
			mD.Process();
		} else {
			Error("No Mode detected for execution.");
		}
	}

	private boolean validateEnvSettings() {
		Properties eTmp = bEnv.getBuildEnv();
		String[] rArray = { "STA_HOST", "STA_PORT", "STA_USER", "STA_PASS",
				"STA_PROJECT", "STA_VIEW", "STA_DIR", "BF_TAG_PHYS", "BF_TAG" };

		for (int i = 0; i < rArray.length; i++) {
			if (!eTmp.containsKey(rArray[i])) {
				return false;
			}
		}

		// Modes are checked in priority order: with STA_LAST_TAG, LASTRUN and CURDATE all set but
		// no STA_PROMOTION_STATE, Tag mode wins.
		if (eTmp.containsKey("STA_PROMOTION_STATE")
				&& eTmp.containsKey("STA_LAST_TAG")) {
			Mode = "Promotion";
		} else if (eTmp.containsKey("STA_LAST_TAG")) {
			Mode = "Tag";
		} else if (eTmp.containsKey("LASTRUN") && eTmp.containsKey("CURDATE")) {
			Mode = "Date";
		} else {
			return false;
		}

		return true;
	}

	public void testEnv() {
		Properties eTmp = bEnv.getBuildEnv();
		Enumeration<?> eList = eTmp.keys();

		while (eList.hasMoreElements()) {
			String key = eList.nextElement().toString();
			// never echo the password
			String value = key.equals("STA_PASS") ? "****" : eTmp.getProperty(key);
			doDebug("[" + key + "] = [" + value + "]", eTmp);
		}
	}

	private void Error(String string) {
		System.out.println("ERROR: " + string);
	}

	private void doDebug(String string, Properties eTmp) {
		if (eTmp.containsKey("BF_ADAPTOR_DEBUG")) {
			System.out.println("DEBUG:BFA:" + string);
		}
	}
}
