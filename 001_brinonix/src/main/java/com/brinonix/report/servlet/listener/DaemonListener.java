/*
 * Registers two workers, AccessCachePoller and TempFileReaper, with Daemon and then starts it with
 * the servlet context when the application starts. When the context is destroyed, Daemon.die is
 * called.
 */
package com.brinonix.report.servlet.listener;

import com.brinonix.report.util.daemon.Daemon;
import com.brinonix.report.util.daemon.worker.AccessCachePoller;
import com.brinonix.report.util.daemon.worker.TempFileReaper;

import java.util.logging.Logger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Starts the daemon thread with its workers and stops it with the web application.
 */
public class DaemonListener implements ServletContextListener {
    private static Logger log = Logger.getLogger(DaemonListener.class.getName());

    public void contextDestroyed(ServletContextEvent event) {
        log.fine("Killing daemon thread...");
        Daemon.die();
    }

    public void contextInitialized(ServletContextEvent event) {
        log.fine("Starting daemon thread...");
        Daemon.addWorker(new AccessCachePoller());
        Daemon.addWorker(new TempFileReaper());
        // The servlet context reaches Daemon only here, after both workers have been registered.
        Daemon.start(event.getServletContext());
     }
}
