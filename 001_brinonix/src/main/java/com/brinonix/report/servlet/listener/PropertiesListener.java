package com.brinonix.report.servlet.listener;

import com.brinonix.report.resources.BFBundle;
import com.brinonix.report.resources.BFBundleFactory;
import com.brinonix.report.user.User;
import com.brinonix.report.util.ConnectionFactory;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.eclipse.birt.report.model.api.BundleFactory;

/**
 * The properties of the 'Brinonix Report' site
 * including common resource locations and configuration parameters.
 * Ensures proper initialization and directory structure is in place.
 */
public class PropertiesListener implements ServletContextListener {
    private static Logger log = Logger.getLogger(PropertiesListener.class.getName());
    /**
     * context and props are set only in contextInitialized. Every static method below depends on
     * them, so none may be called before this listener has run.
     */
    private static ServletContext context;
    private static BFBundle props;

    public void contextDestroyed(ServletContextEvent event) {
    }

    /**
     * Loads the properties bundle from the database and creates the configured directories.
     * 
     * @param event
     */
    public void contextInitialized(ServletContextEvent event) {
        context = event.getServletContext();
        Connection conn = null;
        try {
            conn= ConnectionFactory.getConnection(context);
            // Registers BFBundleFactory as BIRT's bundle factory. props is taken from it right
            // after, while the connection is still open.
            BundleFactory.setBundleFactory(BFBundleFactory.getInstance(conn));
            props = BFBundleFactory.getBundle();

            // setup folder structures and first time initialization
            checkDirectory("report_public_dir");
            checkDirectory("report_temp_dir");
            checkDirectory("report_users_dir");

            checkSubDirectory("report_public_dir", "report_rpt_subdir");
            checkSubDirectory("report_public_dir", "report_ds_subdir");
            checkSubDirectory("report_public_dir", "report_xml_subdir");
        } catch (SQLException e) {
            // An unreachable database aborts application startup.
            throw new RuntimeException("unable to connect to database", e);
        }
        finally {
            try {
              if (conn != null) {
                conn.close();
              }
            } catch (SQLException e) {
              // A close failure is only logged, so it does not hide an earlier exception.
              log.log(Level.INFO, "SQLException during connection close", e);
            }
          }
    }

    /**
     * 
     * Gets the absolute path for a bf_sysconfig directory
     * @param directoryKey
     * @return absolute path for a bf_sysconfig directory
     */
    public static String getAbsolutePath(String directoryKey) {
        // Empty or whitespace-only values throw. Other values are resolved with getRealPath,
        // relative to the web application root.
        String dirString = props.getProperty(directoryKey);
        if (dirString != null && !"".equals(dirString.trim())) {
            String path = context.getRealPath(dirString);
            log.fine("Resolving directoryKey '"+directoryKey+"' to absolute path '"+path+"'");
            return path;
        } else {
            throw new RuntimeException(directoryKey+" is not set in bf_sysconfig"); 
        }
    }

    /**
     * Returns the main public directory; 
    * specified in the 'report_public_dir' property.
     *
     * @return File the public directory
     */
    public static File getPublicDirectory() {
        return new File(getAbsolutePath("report_public_dir"));
    }

    /**
     * Returns the temporary directory location in which temporary files can safely be stored.
    * specified in the 'report_temp_dir' property.
     *
     * @return File the temp directory
     */
    public static File getTempDirectory() {
        return new File(getAbsolutePath("report_temp_dir"));
    }

    /**
     * Returns the QuickReport temporary directory, the '/temp' folder of the web application.
    *
    * @return File the temp directory
    */
    public static File getQRTempDirectory() {
        // This directory is not configurable. It is always "/temp" inside the web application.
        return new File(context.getRealPath("/temp"));
    }

    /**
     * Returns the user directory; the top level of the entire user tree structure.
    * specified in the 'report_users_dir' property.
     *
     * @return File the user directory
     */
    public static File getUserDirectory() {
        return new File(getAbsolutePath("report_users_dir"));
    }

    /**
     * Returns the user's root directory for the specified User object
     *
     * @param user
    * @return File the root directory for the user
     */
    public static File getUserDirectory(User user) {
        // A null user yields the top-level user directory.
        if (user == null) {
            return getUserDirectory();
        }
        // The login names the subdirectory. For example, login "builder1" maps to
        // "<report_users_dir>/builder1".
        return new File(getAbsolutePath("report_users_dir"), user.getLogin());
    }

    /**
     * Checks for the existence of the specified directory, creates it if not found
     *
     * @param directoryKey
     */
    private void checkDirectory(String directoryKey) {
        File directory = new File(getAbsolutePath(directoryKey));
        if (!directory.exists()) {
            // A failed mkdirs is only logged, and startup continues.
            if (!directory.mkdirs()) {
                log.log(Level.SEVERE, "Could not create directory '"+directory+"'");
            }
        }
    }

    /**
     * Checks for the existence of the specified sub-directory, creates it if not found
     *
     * @param directoryKey
     * @param subdirKey
     */
    private void checkSubDirectory(String directoryKey, String subdirKey) {
        // The subdirectory name is used as-is from the bundle and resolved relative to the parent
        // directory.
        File directory = new File(getAbsolutePath(directoryKey), props.getProperty(subdirKey));
        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                log.log(Level.SEVERE, "Could not create directory '"+directory+"'");
            }
        }
    }

}
