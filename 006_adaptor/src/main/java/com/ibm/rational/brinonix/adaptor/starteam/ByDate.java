/*
 * Date mode reports every file that changed between the LASTRUN and CURDATE timestamps. After the
 * project and view are set, it parses both stamps and moves to the STA_DIR folder. It then walks
 * that folder tree, comparing each file's revision at each date; any failing step exits through
 * testStatus.
 */
package com.ibm.rational.brinonix.adaptor.starteam;

import com.ibm.rational.brinonix.adaptor.BuildEnv;
import com.starbase.starteam.File;
import com.starbase.starteam.Folder;
import com.starbase.starteam.ItemList;
import com.starbase.starteam.Server;
import com.starbase.util.OLEDate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ByDate extends ModeProcessor {

	private OLEDate lastDate;
	private OLEDate curDate;

	public ByDate(BuildEnv env, Server stServer) {
		super(env, stServer);
	}

	public void Process() {
		defaultProcess(); // sets project
		Status = setView();
		testStatus("NoViewContext", new String[] { buildEnv.getProperty("STA_VIEW") });

		Status = determineDateStamps();
		testStatus("InvalidTimeStamp");

		Status = setActiveFolder();
		testStatus("InvalidFolder", new String[] { buildEnv.getProperty("STA_DIR") });

		Status = diffDates();
		testStatus("DiffError");
	}

	private int determineDateStamps() {
		// Expects month/day/two-digit year, a 12-hour time with seconds, an AM/PM marker and a
		// time-zone name.
		SimpleDateFormat localeDate = new SimpleDateFormat("MM/dd/yy hh:mm:ss a z");

		Date dTmp = null;
		try {
			dTmp = localeDate.parse(buildEnv.getProperty("LASTRUN").toString());
			lastDate = new OLEDate(dTmp);
			dTmp = localeDate.parse(buildEnv.getProperty("CURDATE").toString());
			curDate = new OLEDate(dTmp);
		} catch (ParseException e) {
			return 1;
		}
		// Equal stamps also fail, so LASTRUN must be strictly earlier than CURDATE.
		if (lastDate.getDoubleValue() >= curDate.getDoubleValue()) {
			return 1;
		}
		
		return 0;
	}

	private Date getDateForStamp(String string) {
		SimpleDateFormat localeDate = new SimpleDateFormat();
		Date dTmp;
		try {
			dTmp = localeDate.parse(string);
		} catch (ParseException e) {
			// A parse failure sets the shared Status and yields the epoch instead of throwing.
			Status = 1;
			dTmp = new Date(0);
		}

		return dTmp;
	}

	private int diffDates() {
		Status = diffDates(stFolder);

		return Status;
	}

	private int diffDates(Folder curFolder) {
		ItemList fList = curFolder.getList(tNames.FILE);

		for (int i = 0; i < fList.size(); i++) {
			File currentFile = (File) (fList.getAt(i).getFromHistoryByDate(curDate));
			File prevFile = (File) (fList.getAt(i)
					.getFromHistoryByDate(lastDate));
			diffFileVersions(prevFile, currentFile);
		}

		ItemList subFolderList = curFolder.getList(tNames.FOLDER);

		for (int i = 0; i < subFolderList.size(); i++) {
			// Each subfolder's result overwrites Status, so only the last one is returned;
			// failures inside diffFileVersions have already exited.
			Status = diffDates((Folder) subFolderList.getAt(i));
		}

		return Status;
	}

}
