/*
 * Daemon worker that passes the servlet context to AccessCache.check on every cycle.
 */
package com.brinonix.report.util.daemon.worker;

import com.brinonix.report.util.access.AccessCache;
import com.brinonix.report.util.daemon.DaemonWorker;

import javax.servlet.ServletContext;

public class AccessCachePoller implements DaemonWorker
{
	public void work( ServletContext ctx ) throws Exception
	{
		AccessCache.check( ctx );
	}
}
