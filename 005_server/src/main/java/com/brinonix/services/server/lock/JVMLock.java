package com.brinonix.services.server.lock;

import java.util.HashMap;
import java.util.logging.Logger;

/**
 * The JVMLock class supplies locks suitable to JVM context.
 */
public class JVMLock extends Lock {

	private static final Logger log = Logger.getLogger(JVMLock.class.getName());
	private static final HashMap<String,JVMLock> locks = new HashMap<String,JVMLock>();

	private final String name;
	private volatile String owner = null; // JVM local thread lock
	private long timestamp = 0;

	/**
	 * Registers itself in the shared map, so it must only be constructed under lookup's class
	 * lock.
	 */
	private JVMLock(String name) {
		this.name = name;
		locks.put(name,this);
	}

	public static synchronized Lock lookup(String name) {
		JVMLock lock = locks.get(name);
		if(lock == null)
			lock = new JVMLock(name);
		return lock;
	}

	public synchronized Lock lock(long msec, boolean force) {
		final String thread = getThreadId();
		// A second lock by the owning thread throws rather than waiting on itself forever.
		if(thread.equals(owner)) {
			throw new IllegalStateException("Locks are not reentrant!");
		}
		long now = System.currentTimeMillis();
		if(msec>=0l) {
			long timeout = now+msec;
			while(owner!=null) {
				try {
					// Zero waits for notify with no time limit. A positive msec waits until its
					// timeout. A negative msec skips the loop.
					if(msec==0l)
						wait();
					else {
						long timeleft = timeout - now;
						if(timeleft<=0l)
							break;
						wait(timeleft);
					}
				}
				catch(InterruptedException ie) {
					Thread.currentThread().interrupt();
					// If the lock was freed before the interrupt, it is taken anyway.
					if(owner==null)
						break;
					log.severe("Lock request interrupted ["+name+"]: "+owner+" -> "+thread);
					return null;
				}
				now = System.currentTimeMillis();
			}
		}
		if(owner!=null) {
			if(!force) {
				log.severe("Lock request timed out ["+name+"]: "+owner+" -> "+thread);
				return null;
			}
			log.warning("Recovering lost lock ["+name+"]: "+owner+" -> "+thread);
		}
		// With force, this overwrites the current owner, and that owner's later release throws.
		owner = thread;
		timestamp = now;
		return this;
	}

	public synchronized void release() {
		final String thread = getThreadId();
		if(!thread.equals(owner)) {
			throw new IllegalStateException("Releasing apparently stolen lock ["+name+"]: "+owner+" <- "+thread);
		}
		owner = null; // lock is now free
		timestamp = 0l;
		// Waking one waiter is enough because only one thread can take the lock.
		notify();
	}

	/*
	 *  true when no thread holds the lock
	 */
	public boolean isAvailable() {
		return (owner == null);
	}

	/*
	 *  get the current lock thread id
	 */
	public String getOwner() {
		return owner;
	}

	/*
	 *  checks whether the specified thread id holds the lock
	 */
	public boolean isOwnedBy(String owner) {
		// The owner argument must not be null.
		return owner.equals(this.owner);
	}

	/*
	 *  only set when a lock is taken
	 */
	public long getTimestamp() {
		return timestamp;
	}

	public String getName() {
		return name;
	}

}
