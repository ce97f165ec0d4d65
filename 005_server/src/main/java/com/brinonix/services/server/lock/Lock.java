package com.brinonix.services.server.lock;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.util.UUIDGenerator;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Logger;

/**
 * Base for named locks. Owners are identified by host:thread-id strings so that database locks can
 * tell servers apart.
 */
public abstract class Lock {

	public static final Logger log = Logger.getLogger(Lock.class.getName());
	/**
	 * The kind of each lock is fixed here: SemaphoreLock for in-process data, lookup for
	 * database-backed locks, and BFReentrantLock for the event queue.
	 */
	public static final Lock ACCESS_DATA_LOCK = new SemaphoreLock("bf_access");
	public static final Lock ACCESS_GROUP_DATA_LOCK = new SemaphoreLock("bf_levels");
	public static final Lock AUTHTYPE_DATA_LOCK = new SemaphoreLock("bf_authtype");
	public static final Lock BUILD_CLASS_DATA_LOCK = lookup("bf_classes");
	public static final Lock BUILD_DATA_LOCK = lookup("bf_builds");
	public static final Lock COLLECTOR_DATA_LOCK = lookup("bf_collector");
	public static final Lock COMPONENT_DATA_LOCK = new SemaphoreLock("bf_component");
	public static final Lock CRON_DATA_LOCK = new SemaphoreLock("bf_cron");
	public static final Lock DATA_LOCK = lookup("bf_data");
	public static final Lock ENV_DATA_LOCK = new SemaphoreLock("bf_env");
	public static final Lock ENGINE_DATA_LOCK = lookup("bf_engines");
	public static final Lock EVENT_DATA_LOCK = new BFReentrantLock("bf_eventqueue");
	public static final Lock EVENT_REG_DATA_LOCK = new SemaphoreLock("bf_eventreg");
	public static final Lock FILTER_DATA_LOCK = new SemaphoreLock("bf_filters");
	public static final Lock INTERFACE_DATA_LOCK = lookup("bf_interface");
	public static final Lock LDAP_DATA_LOCK = new SemaphoreLock("bf_ldap");
	public static final Lock MANIFEST_DATA_LOCK = lookup("bf_manifest");
	public static final Lock NOTE_DATA_LOCK = lookup("bf_notes");
	public static final Lock PREFERENCE_DATA_LOCK = lookup("bf_preferences");
	public static final Lock PROJECT_DATA_LOCK = new SemaphoreLock("bf_projects");
	public static final Lock SELECTOR_DATA_LOCK = new SemaphoreLock("bf_selector");
	public static final Lock SEMAPHORE_DATA_LOCK = lookup("bf_semaphores");

	public static final Lock SESSIONS_DATA_LOCK = new SemaphoreLock("bf_sessions");
	public static final Lock SCOPE_DATA_LOCK = lookup("bf_scopes");
	public static final Lock SERVER_DATA_LOCK = lookup("bf_servers");
	public static final Lock SERVERAUTH_DATA_LOCK = new SemaphoreLock("bf_serverauth");
	public static final Lock SNAPSHOT_DATA_LOCK = new SemaphoreLock("bf_versions");
	public static final Lock SSO_DATA_LOCK = new SemaphoreLock("bf_security_sso");
	public static final Lock SYSCONFIG_DATA_LOCK = lookup("bf_sysconfig");
	public static final Lock TEMPLATE_DATA_LOCK = lookup("bf_templates");
	public static final Lock TIMEZONE_DATA_LOCK = new SemaphoreLock("bf_tzones");
	public static final Lock UIFILTER_DATA_LOCK = new SemaphoreLock("bf_uifilters");
	public static final Lock USER_DATA_LOCK = lookup("bf_users");
	public static final Lock UICONFIG_DATA_LOCK = new SemaphoreLock("bf_navigation");
	/**
	 * This is initialized after the lock constants above, so nothing run while building them may
	 * call getThreadId, or the id would begin with null.
	 */
	private static final String hostname = getHostname();


	/**
	 * For example, thread 42 on host buildhost gives "buildhost:42".
	 */
	public static final String getThreadId() {
		return hostname+':'+Thread.currentThread().getId();
	}

	public static final String getThreadId(Thread t) {
		// A null thread gives "host:null", which the in-process locks return from getOwner when
		// unowned instead of null.
		return hostname+':'+(t!=null? t.getId() : "null");
	}

	/**
	 * What timeout 0 means depends on the subclass: DBLock retries a configured number of times,
	 * while BFReentrantLock and SemaphoreLock wait the default 180000 ms.
	 */
	public final Lock lock() throws ServiceException {
		return lock(0l,true);
	}

	public final Lock lock(long msec) throws ServiceException {
		return lock(msec,true);
	}

	public final Lock lock(boolean force) throws ServiceException {
		return lock(0l,force);
	}

	/**
	 * locks the data specific to this object.
	 * @param	msec specifies how long to wait for the lock.
	 *        a negative value means do not wait.
	 * @param	force allows the method to force the lock when timeout occurs. The caller is responsible for releasing the lock.
	 * @return the lock or <code>null</code> if could not be acquired.
	 */
	public abstract Lock lock(long msec, boolean force) throws ServiceException;

	/**
	 * releases the lock, freed for aquisition by other threads.
	 * @throws	ServiceException	on error
	 */
	public abstract void release() throws ServiceException;

	/**
	 * @return <code>true</code> if the lock is not held.
	 */
	public abstract boolean isAvailable() throws ServiceException;

	/**
	 * @return the lock name.
	 */
	public abstract String getName();

	/**
	 * @return the current lock owner.
	 */
	public abstract String getOwner() throws ServiceException;

	/**
	 * valid if its the current owner, or lock is uninitialized and owner is <code>null</code>
	 * @return <code>true</code> if the specified owner holds this lock or can use it.
	 */
	public abstract boolean isOwnedBy(String owner) throws ServiceException;

	/**
	 * @return the time the lock was taken.
	 */
	public abstract long getTimestamp() throws ServiceException;

	/**
	 * Looks up a lock in the cache. If the lock does not exists, it is returned
	 * anyway, and will be created when it is actually used.
	 *
	 * @param	name	the name of the lock.
	 */
	public static Lock lookup(String name) {
		// Every lookup yields a DBLock.
		return DBLock.lookup(name);
	}

	private static String getHostname() {
		String hostname;

		try {
			InetAddress addr = InetAddress.getLocalHost();
			// If the host name cannot be resolved, a random hex string keeps ids distinct, but it
			// changes on each start.
			hostname = addr.getHostName();
		} catch (UnknownHostException e) {
			// use a long enough random number to retain uniqueness
			hostname = UUIDGenerator.getInstance().generateHexString();
		}

		return hostname;
	}

}
