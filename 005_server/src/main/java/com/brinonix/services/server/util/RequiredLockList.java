package com.brinonix.services.server.util;

import java.util.ArrayList;
import java.util.List;

import com.brinonix.services.common.ServiceException;
import com.brinonix.services.server.lock.Lock;

/**
 * The locks a command needs, taken in order before it runs and released after it (on the same
 * thread).
 */
public class RequiredLockList {

	private final Lock[] locks;

	public RequiredLockList(Lock[] locks) {
		this.locks = locks;
	}

	/**
	 * Takes every lock; on failure releases those already taken.
	 * @return the locks taken, for releaseLocks
	 */
	public List<Lock> acquireLocks() throws ServiceException {
		List<Lock> taken = new ArrayList<Lock>(locks.length);
		boolean ok = false;
		try {
			for (Lock l : locks) {
				if (l.lock() == null) {
					throw new ServiceException("LockFailed", l.getName(), null);
				}
				taken.add(l);
			}
			ok = true;
		} finally {
			if (!ok) releaseLocks(taken);
		}
		return taken;
	}

	/**
	 * Releases the locks in reverse order; the first failure is thrown after all were tried.
	 */
	public static void releaseLocks(List<Lock> locks) throws ServiceException {
		ServiceException first = null;
		for (int i = locks.size() - 1; i >= 0; i--) {
			try {
				locks.get(i).release();
			} catch (ServiceException se) {
				if (first == null) first = se;
			}
		}
		locks.clear();
		if (first != null) throw first;
	}
}
