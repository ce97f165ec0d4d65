package com.brinonix.report.servlet.listener;

import com.brinonix.report.exception.MissingConfigurationException;

import java.io.File;
import java.util.logging.Logger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Reads the web.xml for the configuration file location. Searches the configuration
 * file location both at the path defined by the web.xml parameter and relative to the web application root.
 */
public class BFConfigurationListener implements ServletContextListener {
    /**
     * This path is resolved against the web application root, two directory levels above it.
     */
    private static final String BF_CONF_TOMCAT_ROOT = "../../brinonix.conf";
    private static Logger log = Logger.getLogger(BFConfigurationListener.class.getName());

    public void contextDestroyed(ServletContextEvent event) {
    }

    public void contextInitialized(ServletContextEvent event) {
        String webXMLPath = event.getServletContext().getInitParameter("brinonix.conf.path");

        // getRealPath can return null, for example when the init parameter is absent. The null is
        // handled below as "not found".
        String configuredPath = event.getServletContext().getRealPath(webXMLPath);

        log.fine("Searching for Brinonix Configuration file at (from web.xml) : " + configuredPath);

        if (configuredPath == null || !fileExists(configuredPath)) {
            // Couldn't find it at the path specified in web.xml, try the fallback location
            configuredPath = event.getServletContext().getRealPath(BF_CONF_TOMCAT_ROOT);
            log.fine("Missed web.xml location, now searching " + configuredPath);
            if (configuredPath == null || !fileExists(configuredPath)) {
                // Couldn't find it either place.
                throw new MissingConfigurationException("Unable to find brinonix.conf at either '" + webXMLPath + "', or '" + configuredPath + "'");
            }
        }
        log.fine("Brinonix Conf file successfully found at : " + configuredPath);
        // DatabasePoolListener and DataSourceListener read "bfConfLocation", so this listener must
        // be registered before them.
        event.getServletContext().setAttribute("bfConfLocation", configuredPath);
    }

    /**
     * Checks if the specified path points to a file that exists
     *
     * @param fullPathAndFile
     * @return boolean existance
     */
    private boolean fileExists(String fullPathAndFile) {
        // A SecurityException is treated as the file not existing.
        boolean exists = false;
        try {
            exists = (new File(fullPathAndFile)).exists();
        } catch (SecurityException se) {
        }
        return exists;
    }
}
