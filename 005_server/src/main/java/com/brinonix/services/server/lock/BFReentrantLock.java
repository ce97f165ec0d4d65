package com.brinonix.services.server.lock;

import com.brinonix.services.common.ServiceException;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

/**
 * Named lock backed by one fair ReentrantLock. The owner thread and timestamp are written under
 * this object's monitor, but the getters read them without it.
 */
public class BFReentrantLock extends Lock {

	public static final int DEFAULT_WAIT_TIME_MILLIS = 180000;

	private Logger log = Logger.getLogger(BFReentrantLock.class.getName());

	private String name = null;

	private volatile ReentrantLock internalLock = new ReentrantLock(true); // fair

	private Thread threadOwner = null; //unsynchronized access unless warning ok.

	private long timestamp = -1; //unsynchronized access unless warning ok.

	/**
	 * @param newName		name of the lock.
	 */
	public BFReentrantLock(String newName) {
		name = newName;
	}

	/* (non-Javadoc)
	 * @see com.brinonix.services.server.lock.Lock#getTimestamp()
	 */
	public long getTimestamp() throws ServiceException {
		return timestamp; // warning, not synched
	}

	/* (non-Javadoc)
	 * @see com.brinonix.services.server.lock.Lock#getName()
	 */
	public String getName() {
		return name;
	}

	/* (non-Javadoc)
	 * @see com.brinonix.services.server.lock.Lock#getOwner()
	 */
	public String getOwner() throws ServiceException {
		return getThreadId(threadOwner); // warning, not synched
	}

	/**
	 * @return owning Thread, or {@code null}.
	 */
	public Thread getOwningThread() {
		return threadOwner;
	}

	/* (non-Javadoc)
	 * @see com.brinonix.services.server.lock.Lock#isAvailable()
	 */
	public boolean isAvailable() throws ServiceException {
		return !internalLock.isLocked(); // warning, not synched
	}

	/* (non-Javadoc)
	 * @see com.brinonix.services.server.lock.Lock#isOwnedBy(java.lang.String)
	 */
	public boolean isOwnedBy(String owner) throws ServiceException {
		if (threadOwner != null) { // warning, not synched
			return (owner != null) ? owner.equals(getThreadId(threadOwner)) : threadOwner == null; // warning, not synched
		} else {
			return false;
		}
	}

	/*
	 * lock in a reentrant kinda way.
	 * 
	 * @param	tmillis			millis to wait to acquire lock, 0 or less to use the default wait time
	 * @param	forceRelease	release the lock if the timeout has expired and there is an owner
	 * @return	the lock on success, otherwise {@code null}
	 * @see com.brinonix.services.server.lock.Lock#lock(long, boolean)
	 */
	public Lock lock(long tmillis, boolean forceRelease) throws ServiceException {

		Thread thread = Thread.currentThread();
		boolean holdsLock = false;
		// A zero or negative wait falls back to DEFAULT_WAIT_TIME_MILLIS, which is 180000 ms
		// (three minutes).
		tmillis = (tmillis > 0l) ? tmillis : DEFAULT_WAIT_TIME_MILLIS;

		try {
			holdsLock = internalLock.tryLock(tmillis, TimeUnit.MILLISECONDS);
			//  if we expect to have exclusive use, and the timeout has expired, and there is a way to reset this lock
			// that pretty much assumes the other user is dead or deadlocked and therefore will not clean up its mess
			// and recover. Take over the lock by clearing the global variables.
			if (!holdsLock && forceRelease) {
				synchronized (this) {
					// Takeover needs a recorded owner whose timestamp is at least tmillis old.
					// With the default wait, that means an owner that locked 180000 ms or more
					// before this check.
					Thread t = getOwningThread();
					// threadOwner is still the same owner and the lock is held for the duration + tmillis specified
					if (t != null && getTimestamp() <= (System.currentTimeMillis() - ((tmillis > 0l) ? tmillis : DEFAULT_WAIT_TIME_MILLIS))) {
						log.warning(thread + " clobbering internal reentrant lock due to presumed deadlocked or dead owner Thread : "
								+ t + " for reentrant lock '" + name + "'");
						// The old instance is replaced rather than unlocked because a
						// ReentrantLock can only be unlocked by the thread holding it.
						internalLock = new ReentrantLock(true); // create a new internal lock using the same fair property (true).
						// stay the course
						holdsLock = internalLock.tryLock(tmillis, TimeUnit.MILLISECONDS);
						if (holdsLock == false) {
							log.warning(thread + " attempted to force reentrant lock '"
									+ name + "' and still did not acquire lock within timeout");
						}
					}
				}
			}

		} catch (InterruptedException ie) {
			// On interrupt, holdsLock stays false and the call returns null. The interrupt flag
			// cleared by tryLock is set again here.
			thread.interrupt();
			log.warning(thread + " interrupted while waiting for reentrant lock '" + name + "'");
		}

		if (holdsLock) {
			// A nested call by the owning thread also reaches this point, because tryLock succeeds
			// at once, and it refreshes the timestamp.
			synchronized (this) {
				log.finest(thread + " acquiring reentrant lock '" + name + "'");
				threadOwner = thread;
				timestamp = System.currentTimeMillis();
			}

			return this;
		}
		log.warning(thread + " failed to acquire reentrant lock '" + name + "'");
		return null;
	}

	/* (non-Javadoc)
	 * @see com.brinonix.services.server.lock.Lock#release()
	 */
	public void release() throws ServiceException {
		synchronized (this) {
			Thread thread = Thread.currentThread();
			// Calls from any thread other than the recorded owner are ignored without error.
			if (thread == threadOwner) {
				log.finest(threadOwner + " releasing reentrant lock '" + name + "'");
				internalLock.unlock();
				if (!internalLock.isHeldByCurrentThread()) {
					threadOwner = null;
					timestamp = -1L;
				}
			}
		}
	}
}
