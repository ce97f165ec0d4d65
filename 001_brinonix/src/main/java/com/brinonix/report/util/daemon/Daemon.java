/*
 * Runs one shared background thread that, once started with a servlet context, sleeps for the poll
 * interval and then passes that context to each registered worker in list order, repeating until
 * die() clears the run flag and interrupts it. The worker list, poll interval and running instance
 * are static, so all callers share them. The list is locked during add, remove and each whole work
 * cycle.
 */
package com.brinonix.report.util.daemon;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;

public class Daemon extends Thread
{
	private static Logger log = Logger.getLogger( Daemon.class.getName() );

	// Give it one min
	private final static long DEFAULT_POLL_INTERVAL = 60000;

	private static long pollInterval = DEFAULT_POLL_INTERVAL;
	
	private static Daemon instance = null;
	
	private static boolean run = true;
	
	private static ArrayList<DaemonWorker> workers = new ArrayList<DaemonWorker>();

	private ServletContext ctx = null;

	public static void addWorker( DaemonWorker newWorker )
	{
		checkWorkerQueue();
		addWorker( workers.size(), newWorker );
	}
	
	public static void addWorker( int index, DaemonWorker newWorker )
	{
		checkWorkerQueue();
		
		synchronized ( workers )
		{
			workers.add( index, newWorker );
		}
	}
	
	public static DaemonWorker removeWorker( int index )
	{
		checkWorkerQueue();
		
		DaemonWorker worker = null;
		synchronized ( workers )
		{
			worker = workers.remove( index );
		}
		
		return worker;
	}
	
	public static void start( ServletContext newContext )
	{
		instance = new Daemon( newContext );
		instance.start();
	}
	
	public static void die()
	{
		run = false;
		if ( instance != null )
		{
			instance.interrupt();
		}
	}
	
	public static long getPollTime()
	{
		return pollInterval;
	}
	
	public static void setPollTime( long newPoll )
	{
		pollInterval = newPoll;
	}
	
	private static void checkWorkerQueue()
	{
		workers = workers == null ? new ArrayList<DaemonWorker>() : workers;
	}
	
	private Daemon( ServletContext newContext )
	{
		super( "Reporting Daemon Thread" );
		ctx = newContext;
		setDaemon( true );
	}
	
	public void run()
	{
		log.info( "Started Reporting Daemon Thread" );
		
		// Work always follows a sleep, so the first cycle runs one poll interval after start, and
		// a die() that cuts a sleep short still lets one more cycle run.
		while ( run )
		{
			sleep();
			
			work();
		}
	}
	
	private void sleep()
	{
		try
		{
			// This resolves to Thread.sleep(long), not the no-argument method it sits in.
			this.sleep( pollInterval );
		}
		catch ( InterruptedException ie )
		{
			interrupted();
			log.warning( "sleep: interrupted: " + ie.getMessage() );
		}
	}
	
	
	private void work()
	{
		log.fine( "Daemon thread work cycle beginning..." );
		
		synchronized ( workers )
		{
			// The lock is held for the whole cycle, so addWorker and removeWorker block until
			// every worker has finished.
			for ( DaemonWorker worker : workers )
			{
				try
				{
					log.fine( "Daemon thread work cycle executing : " + worker.getClass().getName() );
					worker.work( ctx );
				}
				catch ( java.lang.Exception ex )
				{
					log.log( Level.WARNING, "!!!", ex );
				}
				catch ( java.lang.ThreadDeath td )
				{
					log.log( Level.SEVERE, "!!!", td );
					// ThreadDeath is rethrown so the thread can end, while any other failure only
					// skips to the next worker.
					throw td;
				}
				catch ( java.lang.Throwable t )
				{
					log.log( Level.SEVERE, "!!!", t );
				}
			}
		}
		
		log.fine( "Daemon thread work cycle complete." );
	}
}
