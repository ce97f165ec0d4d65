// Stand-in for the StarTeam SDK's Server: an in-process server over a repository folder on disk, named by
// the system property starteam.root or the environment variable STARTEAM_ROOT; it serves local hosts only.
package com.starbase.starteam;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class Server {
	private final String host;
	private java.io.File root;
	private Properties users;
	private Integer uid;

	/**
	 * The port is ignored in this stub, whereas the StarTeam SDK's Server uses the host and port
	 * together to reach a server over the network.
	 */
	public Server(String host, int port) {
		this.host = host;
	}

	public void connect() {
		String dir = System.getProperty("starteam.root", System.getenv("STARTEAM_ROOT"));
		try {
			if (dir != null && new java.io.File(dir).isDirectory() && InetAddress.getByName(host).isLoopbackAddress()) {
				root = new java.io.File(dir);
				users = load(new java.io.File(root, "users.properties"));
			}
		} catch (IOException e) {
			root = null;
		}
	}

	public boolean isConnected() {
		return root != null;
	}

	/** Users are "<id>=<name>" with "<id>.password=<password>" in users.properties. */
	public int logOn(String user, String pass) {
		if (!isConnected())
			throw new IllegalStateException("Not connected to " + host);
		for (String id : users.stringPropertyNames())
			if (!id.contains(".") && users.getProperty(id).equals(user) && users.getProperty(id + ".password", "").equals(pass))
				return uid = Integer.valueOf(id);
		throw new IllegalStateException("Logon failed for " + user);
	}

	/** Nothing to keep alive in process. */
	public void setKeepAlive(boolean keepAlive) {
	}

	public TypeNames getTypeNames() {
		return new TypeNames();
	}

	public PropertyNames getPropertyNames() {
		return new PropertyNames();
	}

	public Project[] getProjects() {
		if (uid == null)
			throw new IllegalStateException("Not logged on");
		List<Project> projects = new ArrayList<>();
		for (java.io.File f : list(root))
			if (f.isDirectory())
				projects.add(new Project(this, f));
		return projects.toArray(new Project[0]);
	}

	public User getUser(int userId) {
		return new User(users.getProperty(String.valueOf(userId)));
	}

	static java.io.File[] list(java.io.File dir) {
		java.io.File[] files = dir.listFiles();
		if (files == null)
			return new java.io.File[0];
		Arrays.sort(files);
		return files;
	}

	static Properties load(java.io.File file) {
		Properties props = new Properties();
		if (file.isFile())
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		return props;
	}

	/** The instant in "<key>.time" as milliseconds since 1970. */
	static long time(Properties props, String key) {
		String time = props.getProperty(key + ".time");
		if (time == null)
			throw new IllegalArgumentException("No " + key);
		return Instant.parse(time).toEpochMilli();
	}
}
