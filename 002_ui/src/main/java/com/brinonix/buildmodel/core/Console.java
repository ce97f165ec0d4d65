/*
 * Keeps the connection and login state for one server and sends the core's requests through one
 * shared API client. authenticate opens a connection and logs in with the stored token if there is
 * one, or else with user, encrypted password and optional domain, and it stores any token the
 * server returns. call reuses that client, logs in first whenever it is null, and drops it on an
 * I/O failure so that the next call logs in again. update, execBuild and getLogin wrap call and
 * turn failures into log entries and fallback values.
 */
package com.brinonix.buildmodel.core;

import com.brinonix.buildmodel.core.exception.BrinoNixAuthenticationException;
import com.brinonix.buildmodel.core.exception.BrinoNixException;
import com.brinonix.buildmodel.core.util.Log;
import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.api.APIClient;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.dbo.BuildDBO;
import com.brinonix.services.common.dbo.ProjectDBO;
import com.brinonix.services.common.dbo.UserDBO;
import com.brinonix.services.common.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.PlatformObject;

/**
 * A BrinoNix server reached through its API client. Logs in with the session token it keeps, or
 * with user, password and LDAP domain, which yields a new token.
 */
public class Console extends PlatformObject implements IConsole {

	static final String PLUGIN_ID = "com.brinonix.buildmodel.core";
	private static final int DEFAULT_PORT = 3966;

	private String name;
	private String host;
	private String user;
	private String password;
	private String ldapDomain;
	/**
	 * Session token, sent instead of user and password when set. It is replaced by any token a
	 * login returns and cleared by invalidateAuthenticationTokens.
	 */
	private String token;
	private boolean authEnabled;
	/**
	 * Replaced as a whole by update and never edited in place, so a list already handed out by
	 * getProjects keeps its old contents.
	 */
	private List<IProjectNode> projects = new ArrayList<IProjectNode>();
	/**
	 * Cache from user id to login, filled by getLogin. An id the server does not know maps to the
	 * empty string.
	 */
	private final Map<Integer, String> logins = new HashMap<Integer, String>();
	/**
	 * The logged-in connection; null means the next call must log in first.
	 */
	private APIClient client;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getHost() { return host; }
	public void setHost(String host) { this.host = host; }
	public String getUser() { return user; }
	public void setUser(String user) { this.user = user; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
	public String getLdapDomain() { return ldapDomain; }
	public void setLdapDomain(String domain) { this.ldapDomain = domain; }
	public void setAuthEnabled(boolean enabled) { this.authEnabled = enabled; }
	/**
	 * A new console starts with auth disabled, so it refuses to authenticate until
	 * setAuthEnabled(true) is called.
	 */
	public boolean isDisabled() { return !authEnabled; }
	public String getAuthenticationTokens() { return token; }
	void setAuthenticationTokens(String token) { this.token = token; }
	public List getProjects() { return projects; }

	public void invalidateAuthenticationTokens() {
		token = null;
		// Closing as well forces the next call to log in again, now with user and password because
		// the token is gone.
		close();
	}

	private APIClient open() throws IOException {
		// The last colon splits host and port: "localhost:4000" connects to localhost on 4000, and
		// a host without a colon uses DEFAULT_PORT. A non-numeric port throws
		// NumberFormatException.
		int colon = host.lastIndexOf(':');
		if (colon < 0) {
			return new APIClient(host, DEFAULT_PORT);
		}
		return new APIClient(host.substring(0, colon), Integer.parseInt(host.substring(colon + 1)));
	}

	private void close() {
		if (client != null) {
			try {
				client.close();
			} catch (Exception e) {
				// the connection is dropped either way
			}
			// Reset even when close failed, so call treats the console as logged out.
			client = null;
		}
	}

	/** @return whether the host answers a ping with the value sent */
	public boolean verifiedConnection() throws Exception {
		// Uses its own short-lived client, closed in finally, so the check leaves the logged-in
		// connection untouched.
		APIClient c = open();
		try {
			Map<String, Object> ping = new HashMap<String, Object>();
			ping.put("*ping", name);
			// Success needs the echoed value to equal the console name; a null name makes this
			// throw NullPointerException.
			return name.equals(c.call(-2147483645, ping).get("*ping"));
		} finally {
			c.close();
		}
	}

	/** @return false while the console is disabled or has no host */
	public boolean authenticate() throws BrinoNixAuthenticationException, BrinoNixException {
		if (isDisabled() || TextUtils.isEmpty(host)) {
			return false;
		}
		// Any earlier connection is dropped first, so each login runs on a fresh client.
		close();
		Map<String, Object> values = new HashMap<String, Object>();
		// A stored token wins; user and password are sent only when there is none.
		if (!TextUtils.isEmpty(token)) {
			values.put("*token", token);
		} else {
			if (!TextUtils.isEmpty(ldapDomain)) {
				values.put("*domain", ldapDomain);
			}
			values.put("*user", user);
			// A null password is encrypted as the empty string.
			values.put("*pass", TextUtils.bf_encrypt(password == null ? "" : password));
		}
		try {
			client = open();
			Object newToken = client.call(-2147483632, values).get("*token");
			// If the answer carries no new token, the current one is kept.
			if (newToken != null) {
				token = (String) newToken;
			}
			return true;
		} catch (APIException e) {
			// Both failure paths leave client null, so a later call tries a full login again. An
			// APIException is reported as a refused login and anything else as a general failure.
			close();
			throw new BrinoNixAuthenticationException(e.getLocalizedMessage());
		} catch (Exception e) {
			close();
			throw new BrinoNixException(e.getMessage());
		}
	}

	/** One request on the logged-in connection; a broken connection is reopened on the next. */
	Map<String, Object> call(int command, Map<String, Object> values, char... flags) throws BrinoNixException {
		// Logs in lazily. A disabled console, or one without a host, makes authenticate return
		// false, and the request fails here.
		if (client == null && !authenticate()) {
			throw new BrinoNixException("Not logged in to " + name);
		}
		try {
			return client.call(command, values, flags);
		} catch (IOException e) {
			// After an I/O error the connection is closed so that the next call reconnects; a
			// ServiceException leaves it open.
			close();
			throw new BrinoNixException(e.getMessage());
		} catch (ServiceException e) {
			throw new BrinoNixException(e.getLocalizedMessage());
		}
	}

	static Map<String, Object> args(String key, Object value) {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put(key, value);
		return m;
	}

	static void error(Exception e, Object source) {
		// A null exception message is logged as the text "null".
		Log.errorLogMessage(String.valueOf(e.getMessage()), IStatus.ERROR, source.getClass().getName(), PLUGIN_ID);
	}

	public void update() {
		try {
			List<IProjectNode> loaded = new ArrayList<IProjectNode>();
			// A missing project list makes the loop throw; the catch below logs it and keeps the
			// old list.
			for (Object data : (List<?>) call(3585, new HashMap<String, Object>()).get("project.LIST")) {
				ProjectDBO dbo = new ProjectDBO().fromArray((Object[]) data);
				ProjectNode node = null;
				// Reusing the existing node for an id keeps any holder of it, along with its
				// loaded builds, valid across refreshes. The loop does not stop early, so with
				// duplicate ids the last node matches.
				for (IProjectNode old : projects) {
					if (old.getProjectID() == dbo.getProjectId()) {
						node = (ProjectNode) old;
					}
				}
				if (node == null) {
					node = new ProjectNode(this, dbo.getProjectId(), dbo.getName());
				}
				// The name is refreshed on reused nodes too.
				node.name = dbo.getName();
				loaded.add(node);
			}
			// Projects missing from the answer drop out here.
			projects = loaded;
		} catch (Exception e) {
			error(e, this);
		}
	}

	/** @return the id of the fired build, or -1 when the console refused it */
	public int execBuild(int projectId) {
		try {
			// Any exception on the way is logged and gives -1.
			Object[] build = (Object[]) call(1300, args("project.pid", projectId)).get("build.DBO");
			return new BuildDBO().fromArray(build).getBuildId();
		} catch (Exception e) {
			error(e, this);
			return -1;
		}
	}

	/** @return the login of a user id, looked up once per console */
	String getLogin(int userId) {
		// Only answered lookups are cached: an unknown id caches "", while a failed request
		// returns "" without caching, so it is tried again next time.
		String login = logins.get(userId);
		if (login == null) {
			try {
				Object[] u = (Object[]) call(514, args("user.userid", userId)).get("user.DBO");
				login = u == null ? "" : new UserDBO().fromArray(u).getLogin();
				logins.put(userId, login);
			} catch (Exception e) {
				error(e, this);
				return "";
			}
		}
		return login;
	}
}
