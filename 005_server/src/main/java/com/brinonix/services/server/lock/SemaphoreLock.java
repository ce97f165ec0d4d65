package com.brinonix.services.server.lock;

import com.brinonix.services.common.ServiceException;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

/**
 * A single fair permit. Reentry by the owning thread is counted rather than taking another permit.
 */
public class SemaphoreLock extends Lock {

	public static final int DEFAULT_PERMIT_COUNT = 1;

	public static final int DEFAULT_WAIT_TIME_MILLIS = 180000;

	private Logger log = Logger.getLogger(SemaphoreLock.class.getName());

	private String name = null;

	private Semaphore internalLock = new Semaphore(DEFAULT_PERMIT_COUNT, true); // fair

	private Thread threadOwner = null; //unsynchronized access unless warning ok.

	private long timestamp = -1l; //unsynchronized access unless warning ok.

	/**
	 * Nesting depth of the owner: 1 after acquiring, plus one per nested lock, minus one per
	 * release.
	 */
	private AtomicInteger ickyRefCount = new AtomicInteger(0);

	/**
	 * @param newName		name of the lock.
	 */
	public SemaphoreLock(String newName) {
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
		return internalLock.availablePermits() > 0; // warning, not synched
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
		// Only the owning thread can see itself here, so a nested call returns without waiting or
		// touching the semaphore.
		if (threadOwner != null) {
			if (threadOwner == thread) {
				ickyRefCount.incrementAndGet();
				return this;
			}
		}
		boolean holdsLock = false;
		tmillis = (tmillis > 0l) ? tmillis : DEFAULT_WAIT_TIME_MILLIS;

		try {
			holdsLock = internalLock.tryAcquire(tmillis, TimeUnit.MILLISECONDS);
			//  if we expect to have exclusive use, and the timeout has expired, and there is a way to reset this lock
			// that pretty much assumes the other user is dead or deadlocked and therefore will not clean up its mess
			// and recover. Take over the lock by clearing the global variables.
			if (!holdsLock && forceRelease) {
				boolean forced = false;
				synchronized (this) {
					Thread t = getOwningThread();
					// threadOwner is still the same owner and the lock is held for the duration + tmillis specified
					if (t != null && getTimestamp() <= (System.currentTimeMillis() - ((tmillis > 0l) ? tmillis : DEFAULT_WAIT_TIME_MILLIS))) {
						log.warning(thread + " releasing semaphore for presumed deadlocked or dead owner Thread : "
								+ t + " for semaphore lock '" + name + "'");
						// Unlike a ReentrantLock, a semaphore permit can be released by any
						// thread, so the stale owner's permit is handed back here and then
						// retaken.
						internalLock.release();
						forced = true;
					}
				}
				if (forced) {
					// stay the course
					holdsLock = internalLock.tryAcquire(tmillis, TimeUnit.MILLISECONDS);
					if (holdsLock == false) {
						log.warning(thread + " attempted to force semaphore lock '"
								+ name + "' and still did not acquire lock within timeout");
					}
				}
			}

		} catch (InterruptedException ie) {
			log.warning(thread + " interrupted while waiting for semaphore lock '" + name + "'");
			thread.interrupt();
		}

		if (holdsLock) {
			synchronized (this) {
				log.finest(thread + " acquiring semaphore lock '" + name + "'");
				// Reset to 1 so that a count left by a forced-out owner does not carry over.
				ickyRefCount.set(1);
				threadOwner = thread;
				timestamp = System.currentTimeMillis();
			}

			return this;
		}
		log.warning(thread + " failed to acquire semaphore lock '" + name + "'");
		return null;
	}

	/* (non-Javadoc)
	 * @see com.brinonix.services.server.lock.Lock#release()
	 */
	public void release() throws ServiceException {
		synchronized (this) {
			Thread thread = Thread.currentThread();
			if (thread == threadOwner) {
				int refCount = ickyRefCount.decrementAndGet();
				// For example, lock, lock, release, release moves the count 1, 2, 1, 0, and the
				// permit is returned only on the last release.
				if (refCount <= 0) {
					log.finest(threadOwner + " releasing semaphore lock '" + name + "'");
					threadOwner = null;
					timestamp = -1L;
					// reset in case of rogue release calls
					ickyRefCount.set(0);
					internalLock.release();
				}
			}
		}
	}
}
