/*
 * Holds the StarTeam session state that every mode shares, together with the steps that fill it:
 * project, then view, then active folder. Each of these is found by exact name and stores 0 on
 * success or 1 on failure in the shared Status field. After every step, subclasses call
 * testStatus, which logs the message for a nonzero Status and exits the JVM with code 1, so later
 * steps may assume earlier ones succeeded. diffFileVersions writes a line-tagged change report for
 * one file to standard output, checking text revisions out to the temp directory to diff them.
 */
package com.ibm.rational.brinonix.adaptor.starteam;

import com.ibm.rational.brinonix.adaptor.AdaptorLog;
import com.ibm.rational.brinonix.adaptor.BuildEnv;
import com.starbase.diff.BasicCompare;
import com.starbase.diff.ConsoleWriter;
import com.starbase.diff.DiffException;
import com.starbase.diff.Edit;
import com.starbase.diff.EditList;
import com.starbase.diff.ParsedCharSequence;
import com.starbase.diff.StarTeamDiff;
import com.starbase.starteam.DisembodiedItemException;
import com.starbase.starteam.File;
import com.starbase.starteam.Folder;
import com.starbase.starteam.Project;
import com.starbase.starteam.PropertyNames;
import com.starbase.starteam.Server;
import com.starbase.starteam.TypeNames;
import com.starbase.starteam.View;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Properties;

public class ModeProcessor {
	protected Properties buildEnv;
	protected int Status;
	protected Server stServer;
	protected Project stProject;
	protected View stView;
	protected Folder stFolder;
	private String tempDir;
	protected TypeNames tNames;
	protected PropertyNames pNames;
	protected BasicCompare bcFlags;

	public ModeProcessor(BuildEnv env, Server stServer) {
		Init(env, stServer);
	}

	private void Init(BuildEnv env, Server stServer) {
		Status = 0;
		buildEnv = env.getBuildEnv();
		this.stServer = stServer;
		stProject = null;
		stView = null;
		stFolder = null;

		tempDir = System.getProperty("java.io.tmpdir");
		doDebug("tempdir[" + tempDir + "]");
		
		// stServer is dereferenced here, so it must be non-null; BrinoNixAdaptor only builds
		// processors after its setup has created the server.
		if(this.stServer.isConnected()){
			doDebug("Connection Established...");
		}
		else{
			doDebug("Connection broken...");
		}

		tNames = this.stServer.getTypeNames();
		pNames = this.stServer.getPropertyNames();
	}

	protected void defaultProcess() {
		Status = setProject();
		testStatus("InvalidProject", new String[] { buildEnv.getProperty("STA_PROJECT") });
	}

	protected void diffFileVersions(File prevFile, File curFile) {
		boolean isNew = false;
		int cVersion = curFile.getViewVersion();
		int pVersion = 0;

		// A file with no earlier revision is treated as new: pVersion becomes cVersion - 1, so the
		// change block is always printed, e.g. 4 against 3.
		if (prevFile == null) {
			isNew = true;
			pVersion = cVersion - 1;
		} else
			pVersion = prevFile.getViewVersion();

		System.out.println("CHECKING:" + curFile.getParentFolderHierarchy()
				+ curFile.getName());
		doDebug("viewVersion[" + cVersion + "] prevVersion[" + pVersion + "]");
		// Equal versions print only the CHECKING line; e.g. current 5 with previous 5 reports
		// nothing more, while previous 4 reports the change.
		if (cVersion > pVersion) {
			System.out.println("CHANGE:" + curFile.getParentFolderHierarchy()
					+ curFile.getName());
			System.out.println("VERSION:" + curFile.getDotNotation() + " USER:"
					+ curFile.getServer().getUser(curFile.getModifiedBy())
							.getName() + " TIME:"
					+ curFile.get(pNames.MODIFIED_TIME).toString());
			System.out.println("COMMENTBEGIN:");
			System.out.println(curFile.getComment());
			System.out.println("COMMENTEND:");
			System.out.println("DIFFBEGIN:");
			if (isNew) {
				System.out.println("-- New File --");
			} else if (curFile.isBinary()) {
				System.out.println("-- Binary File --");
			} else {
				Status = diffVersions(prevFile, curFile, cVersion, pVersion);
				// Closes the diff block before testStatus exits the run, so the report stays well
				// formed.
				if (Status > 0)
					System.out.println("DIFFEND:");
				testStatus("VersionDiffError", new String[] { curFile
						.getFullName() });
			}
			System.out.println("DIFFEND:");
		}
	}

	private int diffVersions(File prevFile, File curFile, int cVersion,
			int pVersion) {
		// Write file to temp dir
		java.io.File cFile = new java.io.File(tempDir, curFile.getName()
				+ cVersion);
		java.io.File pFile = new java.io.File(tempDir, prevFile.getName()
				+ pVersion);
		try {
			doDebug("cFile:[" + cFile.getCanonicalPath() + "] pFile:["
					+ pFile.getCanonicalPath() + "]");
			curFile.checkoutByVersion(cFile, cVersion,
					3, true, false, false);
			prevFile.checkoutByVersion(pFile, pVersion,
					3, true, false, false);

			ParsedCharSequence cur, prv;
			try {
				cur = new ParsedCharSequence(cFile);
				prv = new ParsedCharSequence(pFile);

				// Instantiate the diff object
				StarTeamDiff foo = new StarTeamDiff();

				BasicCompare cF = new BasicCompare(1 | 0x10, null);

				// Generate Diff
				EditList list = foo.diff(prv, cur, cF);

				// The text diff is buffered here and printed after the per-edit summary lines.
				StringWriter cW = new StringWriter();
				// Create and make the Console Writer
				ConsoleWriter cWriter = new ConsoleWriter(cW, true, 1,
						1, prv, cur);
				// Print diff output
				cWriter.write(list, prv.size(), cur.size());

				Edit[] edits = list.getChanges();
				for (int i = 0; i < edits.length; i++) {
					String delta = "CHANGE";
					// Action codes map as 0 UNCHANGED, 1 INSERT, 2 DELETE and 3 REPLACE; any other
					// value keeps the CHANGE label.
					switch (edits[i].getAction()) {
					case 1:
						delta = "INSERT";
						break;
					case 2:
						delta = "DELETE";
						break;
					case 3:
						delta = "REPLACE";
						break;
					case 0:
						delta = "UNCHANGED";
						break;
					default:
						break;
					}
					System.out.println(delta + ": SOURCE=["
							+ edits[i].startSource() + ", "
							+ edits[i].endSource() + "]; TARGET=["
							+ edits[i].startTarget() + ", "
							+ edits[i].endTarget() + "]");
				}
				System.out.println(cW.toString());
			} catch (DiffException e) {
				Status = 1;
				System.out.println("ERROR:");
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				Status = 1;
				System.out.println("ERROR:");
				e.printStackTrace();
			}
		} catch (IOException e) {
			Status = 1;
			System.out.println("ERROR:");
			e.printStackTrace();
		}

		cFile.delete();
		pFile.delete();

		// Status is only raised to 1 here; on success the method returns the value Status already
		// held.
		return Status;
	}

	protected int setProject() {
		Status = validateAndSetProject(buildEnv.getProperty("STA_PROJECT"));

		return Status;
	}

	protected int setView() {
		Status = validateAndSetView(buildEnv.getProperty("STA_VIEW"));

		return Status;
	}

	protected int setActiveFolder() {
		// The search always restarts from the view's root folder, so the folder from a previous
		// call does not carry over.
		stFolder = stView.getRootFolder();

		String targetPath = buildEnv.getProperty("STA_DIR");
		doDebug("Folder:[" + targetPath + "] system sep:["
				+ java.io.File.separator + "]");

		if (targetPath != null && targetPath.compareTo("") != 0) {
			Status = setActiveFolder(targetPath);
		} else {
			// An empty or missing STA_DIR counts as a failure rather than meaning the root folder.
			return 1;
		}

		try {
			doDebug("Populating folder name [" + stFolder.getName() + "]");
			String[] pList = { pNames.REVISION_NUMBER, pNames.MODIFIED_TIME };
			// This runs even when the path search failed, preloading file revision numbers and
			// modified times for whatever folder was reached; Status keeps the search result
			// unless this throws.
			stFolder.populateNow(tNames.FILE, pList, -1);
		} catch (DisembodiedItemException e) {
			Status = 1;
		}

		return Status;
	}

	private int setActiveFolder(String targetPath) 
	{
		Folder[] pFolder = stFolder.getSubFolders();
		// The pattern matches only '/', so src/main walks src and then main. A path of "/" alone
		// splits to no segments and leaves the root active, while a leading '/' yields an empty
		// first segment to match.
		String[] pathArr = targetPath.split("[\\/]");

		if (pathArr.length < 1) {
			return 0;
		} else {
			doDebug("Looking for Foler Part [" + pathArr[0] + "]");
			for (int i = 0; i < pFolder.length; i++) {
				doDebug("Testing Folder[" + pFolder[i].getName() + "]");
				// Names must match exactly and case-sensitively; the first matching subfolder is
				// taken, and the rest of the path is resolved beneath it.
				if (pFolder[i].getName().equals(pathArr[0])) {
					stFolder = pFolder[i];
					doDebug("Setting folder name [" + stFolder.getName() + "]");
					if (pathArr.length > 1)
						return setActiveFolder(popjoin(pathArr, "/"));
					else
						return 0;
				}
			}
		}

		return 1;
	}

	private String popjoin(String[] pathArr, String sep) {
		// Drops the first segment and appends sep after each remaining one, e.g. [src, main, java]
		// gives main/java/; the next split drops the trailing separator again.
		String retVal = "";
		if (pathArr.length <= 1) {
			return retVal;
		} else {
			for (int i = 1; i < pathArr.length; i++) {

				if (i < pathArr.length) {
					retVal = retVal + pathArr[i] + sep;
				} else {
					retVal = retVal + pathArr[i];
				}

			}
		}

		return retVal;
	}

	private int validateAndSetProject(String pName) {
		doDebug("Looking for Project[" + pName + "]");
		if(stServer.isConnected()){
			doDebug("Connection Established...");
		}
		else{
			doDebug("Connection broken...");
		}
		Project[] pProj = stServer.getProjects();
		int rVal = 1;

		for (int i = 0; i < pProj.length; i++) {
			doDebug("Testing project [" + pProj[i].getName() + "]");
			if (pProj[i].getName().equals(pName)) {
				doDebug("Set Project!");
				stProject = pProj[i];
				rVal = 0;
				break;
			}
		}

		return rVal;
	}

	/**
	 * Requires stProject, so setProject must run first; defaultProcess does this at the start of
	 * every mode.
	 */
	protected int validateAndSetView(String vName) {
		doDebug("Looking for View[" + vName + "]");
		View[] pViews = stProject.getViews();
		int rVal = 1;

		for (int i = 0; i < pViews.length; i++) {
			doDebug("Testing [" + pViews[i].getName() + "]");
			if (pViews[i].getName().equals(vName)) {
				stView = pViews[i];
				doDebug("View Set");
				rVal = 0;
				break;
			}
		}

		return rVal;
	}

	protected void doDebug(String string) {
		if (buildEnv.containsKey("BF_ADAPTOR_DEBUG")) {
			System.out.println("DEBUG:ModeProcessor:" + string);
		}
	}

	protected void testStatus(String string) {
		testStatus(string, new Object[0]);
	}

	protected void testStatus(String string, Object[] objects) {
		// Any positive Status logs the keyed message and ends the whole JVM with exit code 1; zero
		// or a negative value returns normally.
		if (Status > 0) {
			AdaptorLog.getAdaptorLog().errorOut(string, objects);
			System.exit(1);
		}
	}

}
