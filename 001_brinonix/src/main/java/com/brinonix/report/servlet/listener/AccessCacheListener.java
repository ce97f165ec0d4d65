/*
 * Fills the access cache from the servlet context when the web application starts; shutdown does
 * nothing.
 */
package com.brinonix.report.servlet.listener;

import com.brinonix.report.util.access.AccessCache;

import java.sql.SQLException;
import java.util.logging.Logger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Initializes the access cache when the web application starts.
 */
public class AccessCacheListener implements ServletContextListener {
    private static Logger log = Logger.getLogger(AccessCacheListener.class.getName());

    public void contextDestroyed(ServletContextEvent event) {
    }

    public void contextInitialized(ServletContextEvent event) {
        try {
            AccessCache.init(event.getServletContext());
        } catch (SQLException sqlE) {
            // SQLException is checked and contextInitialized cannot declare it, so it is wrapped
            // and propagates out of startup unchecked.
            throw new RuntimeException(sqlE);
        }
    }
}
