package com.brinonix.services.server.lock;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.common.dbo.SysConfigDBO;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.Main;
import com.brinonix.services.server.api.ServerContext;
import com.brinonix.services.server.db.DBConnection;
import com.brinonix.services.server.db.DBException;
import com.brinonix.services.server.manager.SysConfigManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Lock kept as a sysconfig row named "lock_" + name. Value "1" with the owner id in the title
 * means held; value "0" with an empty title means free. All database work synchronizes on the
 * shared ServerContext and commits in a finally block.
 */
public class DBLock extends Lock {

	private static final String LOCK_CHECK="sysconf.lock.check";
	private static final String LOCK_FORCE="sysconf.lock.force";
	private static final String LOCK_UPD="sysconf.lock.upd";
	private static final Logger log = Logger.getLogger(DBLock.class.getName());
	private static final Random rand = new Random();
	/**
	 * One instance per name, guarded by the synchronized lookup.
	 */
	private static final HashMap<String,DBLock> locks = new HashMap<String,DBLock>();
	public static final String LOCK_RETRIES_KEY = "max_lock_tries";

	private final String name;
	private final String param;

	private DBLock(String name) {
		log.finest("new: "+name);
		this.name = name;
		param = "lock_"+name;
	}

	public final String getName() {
		return name;
	}

	public static synchronized Lock lookup(String name) {
		if(log.isLoggable(Level.FINEST))
			log.finest("Lookup: "+name);
		DBLock lock = locks.get(name);
		if(lock==null) {
			lock=new DBLock(name);
			locks.put(name,lock);
		}
		return lock;
	}

	private boolean exists(DBConnection dbc) throws DBException {
		PreparedStatement ps = dbc.prepare(LOCK_CHECK);
		try {
			dbc.setString(ps,1,param);
			ResultSet rs = dbc.query(ps);
			return dbc.next(rs);
		}
		finally {
			dbc.close(ps);
		}
	}

	/**
	 * creates a DBO representing a lock.
	 *
	 * @param	owner	the thread id that owns this lock.
	 */
	private void create(ServerContext ctx, String owner) throws ServiceException {
		boolean free = TextUtils.isEmpty(owner);
		if(log.isLoggable(Level.FINEST))
			log.finest("addLock: ["+name+']');
		SysConfigDBO sysconf = new SysConfigDBO();
		sysconf.setIsPublic(false);
		sysconf.setName(param);
		// A row created with an owner starts out held, so the first caller gets the lock without a
		// separate update.
		sysconf.setValue(free? "0" : "1");
		sysconf.setTitle(free? "" : owner);
		sysconf.setDefaultValue("");
		sysconf.setDataType("string");
		sysconf.setValidate("");
		SysConfigManager.create(ctx,sysconf);
	}

	private boolean delay(long msec) {
		if(msec>0l) {
			try {
				Thread.sleep(msec);
				return true;
			}
			catch(InterruptedException ie) {
				// Restores the interrupt flag. delay then returns false so the retry loops stop.
				Thread.currentThread().interrupt();
			}
		}
		return false;
	}

	private boolean lock(String owner, long timeout, boolean force) throws ServiceException {
		final ServerContext ctx = Main.getServerContext();
		long now;
		synchronized(ctx) {
			DBConnection dbc = ctx.getDBConnection();
			try {
				if(!exists(dbc)) {
					create(ctx,owner);
				  return true;
				}
				if(tryLock(dbc,owner))
					return true;
				if(timeout<0l) { // no retries
					log.warning("getLock: ["+name+"] BUSY");
					return force && forceLock(dbc,owner);
				}
			}
			finally {
				// This runs on the early returns too, so a created row or a successful update is
				// committed before the method returns.
				commit(dbc);
			}
		}
		// The context monitor is released between attempts so other threads can use the connection
		// while this one sleeps.
		if(timeout>0l) { // retry till timeout
			// From here on, now holds the deadline, not the current time.
			now = System.currentTimeMillis()+timeout;
			do {
				// Each sleep is capped at 200 ms while more than 300 ms remain; a shorter
				// remainder is slept in full. For example, 1000 ms gives sleeps of about 200, 200,
				// 200, 200 and then the rest.
				if(timeout>300l) {
					timeout=200;
				}
				if(!delay(timeout))
			    break;
				if(tryLock(owner))
					return true;
				timeout = now - System.currentTimeMillis();
			}
			while(timeout>0l);
			log.warning("getLock: ["+name+"] TIMED OUT");
			return force && forceLock(owner);
		}
		// retry a fixed number of times
		int max;
		synchronized(ctx) {
			DBConnection dbc = ctx.getDBConnection();
			// The number of tries comes from the max_lock_tries system parameter, falling back to
			// 3. The rollback ends the read-only transaction.
			max = TextUtils.toInt(dbc.getSysParam(LOCK_RETRIES_KEY),3);
			dbc.rollback();
		}
		// The first delay is 100 to 399 ms and doubles on each try. Starting at 200 with 3 tries
		// gives sleeps of 200, 400 and 800 ms. The random start keeps competing callers from
		// retrying in step.
		timeout = 100+rand.nextInt(300);
		for(int i=0;i<max;i++) {
			if(!delay(timeout))
				break;
			if(tryLock(owner))
				return true;
			timeout<<=1;
		}
		log.warning("getLock: ["+name+"] FAILED");
		return force && forceLock(owner);
	}

	private boolean tryLock(String owner) throws DBException {
		final ServerContext ctx = Main.getServerContext();
		synchronized(ctx) {
			DBConnection dbc = ctx.getDBConnection();
			try {
			  return tryLock(dbc,owner);
			}
			finally {
				commit(dbc);
			}
		}
	}

	/**
	 * attemps to get the lock.
	 * lock must exist before execution of this method.
	 *
	 * @param	owner	the thread id that owns this lock.
	 * @return <code>true</code> is the lock was aquired.
	 */
	private boolean tryLock(DBConnection dbc, String owner) throws DBException {
		// Parameters are: new value, new title, row name, expected value, expected title. Exactly
		// one changed row means the row was in the expected state. This moves "0"/"" to "1"/owner,
		// and release binds the reverse, so release only clears a row held by the same owner.
		PreparedStatement ps = dbc.prepare(LOCK_UPD);
		try {
			dbc.setString(ps,1,"1");
			dbc.setString(ps,2,owner);
			dbc.setString(ps,3,param);
			dbc.setString(ps,4,"0");
			dbc.setString(ps,5,"");
			boolean ok = dbc.execute(ps) == 1;
			if(log.isLoggable(Level.FINEST)) {
				StringBuilder sb = new StringBuilder(128);
				sb.append("tryLock: [").append(name).append("] ");
				if(ok)
					sb.append("-> [").append(owner).append("] locked");
				else
					sb.append("FAILED");
				log.finest(sb.toString());
			}
			return ok;
		}
		finally {
			dbc.close(ps);
		}
	}

	private boolean forceLock(String owner) throws DBException {
		final ServerContext ctx = Main.getServerContext();
		synchronized(ctx) {
			DBConnection dbc = ctx.getDBConnection();
			try {
					return forceLock(dbc,owner);
			}
			finally {
				commit(dbc);
			}
		}
	}

	/**
	 * Binds no expected state, only the new value, the owner and the row name, so success does not
	 * depend on who holds the row.
	 */
	private boolean forceLock(DBConnection dbc, String owner) throws DBException {
		log.warning("forceLock: ["+name+"] -> ["+owner+']');
		PreparedStatement ps = dbc.prepare(LOCK_FORCE);
		try {
			dbc.setString(ps,1,"1");
			dbc.setString(ps,2,owner);
			dbc.setString(ps,3,param);
			return dbc.execute(ps) == 1;
		}
		finally {
			dbc.close(ps);
		}
	}

	/**
	 * locks the data for the current thread.
	 * a negative timeout tries once, a positive one retries until it expires,
	 * zero retries a configured number of times.
	 *
	 * @return the filled Lock object or null if could not be acquired.
	 */
	public Lock lock(long timeout, boolean force) throws ServiceException {
		// The owner is the host:thread id of the calling thread, and release must come from that
		// same thread.
		return lock(getThreadId(),timeout,force) ? this : null;
	}

	/**
	 * releases the lock so it can be used by the next thread.
	 *
	 * <p> release will only remove a lock owned by this client.
	 *
	 * @throws	DBException		if the lock could not be released.
	 */
	public void release() throws DBException {

		final String owner = getThreadId();
		if(log.isLoggable(Level.FINEST))
			log.finest("release: ["+name+"] -> ["+owner+']');
		final ServerContext ctx = Main.getServerContext();
		synchronized(ctx) {
			DBConnection dbc = ctx.getDBConnection();
			try{
				PreparedStatement ps = dbc.prepare(LOCK_UPD);
				try {
					dbc.setString(ps,1,"0");
					dbc.setString(ps,2,"");
					dbc.setString(ps,3,param);
					dbc.setString(ps,4,"1");
					dbc.setString(ps,5,owner);
					dbc.execute(ps);
				}
				finally {
					dbc.close(ps);
				}
			}
			finally {
				commit(dbc);
			}
		}

	}

	// Returns true when there is no lock on this variable
	public boolean isAvailable() throws DBException {
		return (getOwner() == null);
	}

	/*
	 *  get the current lock thread id
	 */
	public String getOwner() throws DBException {
		final ServerContext ctx = Main.getServerContext();
		synchronized(ctx) {
			DBConnection dbc = ctx.getDBConnection();
			PreparedStatement ps = dbc.prepare(LOCK_CHECK);
			try {
				dbc.setString(ps,1,param);
				ResultSet rs = dbc.query(ps);
				if(dbc.next(rs)) {
					String value = dbc.getString(rs,1);
			   	String title = dbc.getString(rs,2);
			 		// Treated as free when the value is "0" or the title is empty, and also when
			 		// no row exists.
			 		return (value.equals("0")||TextUtils.isEmpty(title))? null : title;
				}
			 	return null;
			}
			finally {
				dbc.close(ps);
				commit(dbc);
			}
		}
	}

	/*
	 * @return <code>true</code> if the specified owner holds this lock.
	 * @see com.brinonix.services.server.lock.Lock#isOwnedBy(java.lang.String)
	 */
	public boolean isOwnedBy(String owner) throws DBException {
		return TextUtils.isEmpty(owner)? getOwner() == null :
		  owner.equals(getOwner());
	}

	/**
	 * lock timestamp is system time if the lock is held, else 0
	 */
	public long getTimestamp() throws DBException {
		// This returns the time of this call while the lock is held, not the time it was taken.
		return (getOwner() == null)? 0l : System.currentTimeMillis();
	}

	private void commit(DBConnection dbc) throws DBException {
		try {
			dbc.commit();
		}
		catch(DBException dbe) {
			// A failed rollback is dropped so that the commit exception is the one rethrown.
			try { dbc.rollback(); } catch(DBException skip) {}
			throw dbe;
		}
	}

}
