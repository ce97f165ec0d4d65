/*
 * Task the daemon calls each cycle; exceptions it throws are logged.
 */
package com.brinonix.report.util.daemon;

import javax.servlet.ServletContext;

public interface DaemonWorker
{
	public void work( ServletContext ctx ) throws Exception;
}
