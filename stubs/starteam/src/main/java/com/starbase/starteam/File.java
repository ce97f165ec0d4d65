// Stand-in for the StarTeam SDK's File: revision <n> of item <name> is the file "<name>.<n>" beside
// "<name>.properties", which holds binary=true|false and per revision <n>.time (an ISO instant),
// <n>.user (a user id) and <n>.comment.
package com.starbase.starteam;

import com.starbase.util.OLEDate;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.Properties;

public class File extends Item {
	private final Folder folder;
	private final String name;
	private final Properties props;
	private final int version;

	File(Folder folder, String name, Properties props, int version) {
		super(folder.view);
		this.folder = folder;
		this.name = name;
		this.props = props;
		this.version = version;
	}

	/** The newest revision made at or before the time, or null. */
	File at(long time) {
		int v = 0;
		for (int n = 1; props.containsKey(n + ".time") && Server.time(props, "" + n) <= time; n++)
			v = n;
		return v == 0 ? null : new File(folder, name, props, v);
	}

	public Item getFromHistoryByDate(OLEDate date) {
		return at(date.getTime());
	}

	public Item getFromHistoryByLabelID(int labelId) {
		return at(Server.time(view.props, "label." + labelId));
	}

	public String getName() {
		return name;
	}

	public boolean isBinary() {
		return Boolean.parseBoolean(props.getProperty("binary"));
	}

	public String getFullName() {
		return new java.io.File(folder.dir, name).getPath();
	}

	public void checkoutByVersion(java.io.File target, int version, int lockType, boolean timeStamp, boolean eol,
			boolean updateStatus) throws IOException {
		// Here the lock type, time-stamp, end-of-line and status arguments are ignored and the
		// revision's bytes are copied unchanged. The StarTeam SDK applies them on checkout.
		Files.copy(new java.io.File(folder.dir, name + "." + version).toPath(), target.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
	}

	public Server getServer() {
		return view.project.server;
	}

	public Object get(String property) {
		if (property.equals(PropertyNames.REVISION_NUMBER))
			return version;
		if (property.equals(PropertyNames.MODIFIED_TIME))
			return new OLEDate(new Date(Server.time(props, "" + version)));
		return null;
	}

	public int getModifiedBy() {
		return Integer.parseInt(props.getProperty(version + ".user"));
	}

	public String getComment() {
		return props.getProperty(version + ".comment", "");
	}

	public String getParentFolderHierarchy() {
		return folder.hierarchy + folder.name + "/";
	}

	public int getViewVersion() {
		return version;
	}

	public String getDotNotation() {
		return "1." + version;
	}
}
