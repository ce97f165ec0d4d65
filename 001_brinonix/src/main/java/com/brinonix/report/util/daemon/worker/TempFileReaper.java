/*
 * Daemon worker that deletes entries in the two temporary directories from PropertiesListener
 * whose last change is older than the maximum age, thirty minutes unless setMaxAge changes it. The
 * directory array is filled once when the reaper is created, and null entries are logged and
 * skipped.
 */
package com.brinonix.report.util.daemon.worker;

import com.brinonix.report.servlet.listener.PropertiesListener;
import com.brinonix.report.util.daemon.DaemonWorker;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.ServletContext;

public class TempFileReaper implements DaemonWorker
{
	private static Logger log = Logger.getLogger( TempFileReaper.class.getName() );
	
	// 30mins
	private long maxFileAgeInMillis = 1800000;
	
	private File[] directoriesToWatch = {
										 PropertiesListener.getTempDirectory(),
										 PropertiesListener.getQRTempDirectory()
										 };
	
	public long getMaxAge()
	{
		return maxFileAgeInMillis;
	}
	
	public void setMaxAge( long newMaxFileAgeInMillis )
	{
		maxFileAgeInMillis = newMaxFileAgeInMillis;
	}
	
	public void work( ServletContext ctx ) throws IOException
	{
		for ( File dir : directoriesToWatch )
		{
			if ( dir == null )
			{
				log.warning( "Null directory in reaper watch list, skipping..." );
			}
			else
			{
				reap( dir );
			}
		}
	}
	
	private void reap( File directory ) throws IOException
	{
		File[] files = directory.listFiles();
		
		// listFiles returns null when the path is not a readable directory, so that directory is
		// simply passed over.
		if ( files != null )
		{
			for ( File file : files )
			{
				// With the default age, a file last changed at time t is deleted on the first
				// cycle after t + 1800000 ms.
				long expirationDate = file.lastModified() + maxFileAgeInMillis;
				if ( expirationDate < System.currentTimeMillis() )
				{
					log.fine( "Deleting due to expiration : " + file.getName() );
					// Subdirectories are listed too, and delete removes one only if it is empty.
					file.delete();
				}
			}
		}
	}
}
