/*
 * Holds the consoles in order together with the active console, project and build, and round-trips
 * them through a properties file. Per-console keys are indexed by position ("0.name", "0.host",
 * ...), "consoles" holds the count and "active" the index of the active console. The constructor
 * reads that file and save writes it back. The active build is never written, and a restored
 * active project is a fresh ProjectNode with no builds loaded.
 */
package com.brinonix.buildmodel.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The consoles and the active console, project and build; the consoles, their tokens and the
 * active console and project are kept in a properties file across sessions. Passwords are not.
 */
public class ConsoleList implements IConsoleList {

	private final File file;
	private final List<IConsole> consoles = new ArrayList<IConsole>();
	private IConsole activeConsole;
	private IProjectNode activeProject;
	private IBuildRecord activeBuild;

	/** Restores the list saved in the file, if any. */
	public ConsoleList(File file) throws IOException {
		this.file = file;
		// A missing file leaves an empty list with nothing active.
		if (!file.exists()) {
			return;
		}
		Properties p = new Properties();
		InputStream in = new FileInputStream(file);
		try {
			p.load(in);
		} finally {
			in.close();
		}
		// An absent count means no consoles; consoles=2 restores entries 0 and 1 in order.
		int count = Integer.parseInt(p.getProperty("consoles", "0"));
		for (int i = 0; i < count; i++) {
			Console c = new Console();
			c.setName(p.getProperty(i + ".name"));
			c.setHost(p.getProperty(i + ".host"));
			c.setUser(p.getProperty(i + ".user"));
			c.setLdapDomain(p.getProperty(i + ".ldap"));
			c.setAuthEnabled(Boolean.parseBoolean(p.getProperty(i + ".auth")));
			// The saved token lets a restored console log in without a password.
			c.setAuthenticationTokens(p.getProperty(i + ".token"));
			consoles.add(c);
		}
		// The active index refers to the consoles just restored; -1 or a missing key means none.
		int active = Integer.parseInt(p.getProperty("active", "-1"));
		if (active >= 0) {
			activeConsole = consoles.get(active);
			if (p.getProperty("project") != null) {
				activeProject = new ProjectNode((Console) activeConsole, Integer.parseInt(p.getProperty("project")),
						p.getProperty("project.name"));
			}
		}
	}

	public void save() throws IOException {
		Properties p = new Properties();
		p.setProperty("consoles", String.valueOf(consoles.size()));
		for (int i = 0; i < consoles.size(); i++) {
			IConsole c = consoles.get(i);
			set(p, i + ".name", c.getName());
			set(p, i + ".host", c.getHost());
			set(p, i + ".user", c.getUser());
			set(p, i + ".ldap", c.getLdapDomain());
			set(p, i + ".auth", String.valueOf(!c.isDisabled()));
			set(p, i + ".token", c.getAuthenticationTokens());
		}
		// indexOf gives -1 when no listed console is active, which the constructor reads back as
		// none.
		p.setProperty("active", String.valueOf(consoles.indexOf(activeConsole)));
		// The project is written only when it belongs to the active console, compared by identity.
		if (activeProject != null && activeProject.getParent() == activeConsole) {
			p.setProperty("project", String.valueOf(activeProject.getProjectID()));
			set(p, "project.name", activeProject.getName());
		}
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		try {
			p.store(out, null);
		} finally {
			out.close();
		}
	}

	/**
	 * Null values are skipped because Properties rejects them, so a later load sees the key as
	 * absent.
	 */
	private static void set(Properties p, String key, String value) {
		if (value != null) {
			p.setProperty(key, value);
		}
	}

	public IProjectNode getActiveProjectNode() { return activeProject; }
	public void setActiveProjectNode(IProjectNode node) { activeProject = node; }
	public IConsole getActiveConsole() { return activeConsole; }
	public void setActiveConsole(IConsole console) { activeConsole = console; }
	public IBuildRecord getActiveBuildRecord() { return activeBuild; }
	public void setActiveBuildRecord(IBuildRecord record) { activeBuild = record; }
	public Object[] getConsoles() { return consoles.toArray(); }
	public void setBuildExecuted(int projectId) { }

	/** @return a disabled console named "New Console", added to the list */
	public IConsole createEmptyConsoleEntry() {
		// A new Console has auth disabled.
		Console c = new Console();
		c.setName("New Console");
		consoles.add(c);
		return c;
	}

	public void removeConsole(IConsole console) {
		consoles.remove(console);
		// Clearing the active state together with its console keeps save from writing a project of
		// a console that is no longer listed.
		if (activeConsole == console) {
			activeConsole = null;
			activeProject = null;
			activeBuild = null;
		}
	}
}
