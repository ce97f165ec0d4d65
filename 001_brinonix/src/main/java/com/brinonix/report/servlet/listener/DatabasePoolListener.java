package com.brinonix.report.servlet.listener;

import com.brinonix.report.BFConfHelper;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.sql.DataSource;

import org.apache.tomcat.dbcp.dbcp.BasicDataSource;

/**
 * 
 * Retrieves the JNDI connection pool and sets its connection parameters from the
 * Brinonix configuration file, then stores it in the servlet context as 'DBCPool'.
 * 
 * 
 */
public class DatabasePoolListener implements ServletContextListener {
    Logger log = Logger.getLogger(DatabasePoolListener.class.getName());

    /**
     * NOOP
     * @param sce
     */
    public void contextDestroyed(ServletContextEvent sce) {
        
    }
    
    /**
     * Retrieves the JNDI connection pool and sets the username, password, URL and driver class
     * read from the Brinonix configuration file.
     * 
     * @param event
     */
    public void contextInitialized(ServletContextEvent event) {
        Context ctx, envCtx;
        try {
            log.log(Level.FINE, "bf conf is at: " + (String)event.getServletContext().getAttribute("bfConfLocation"));

            ctx = new InitialContext();
            envCtx = (Context) ctx.lookup("java:comp/env");
            // The container must declare "jdbc/build" under java:comp/env, otherwise a
            // NamingException leaves "DBCPool" unset.
            DataSource ds = (DataSource) envCtx.lookup("jdbc/build");
            try {
                // Reads the path stored by BFConfigurationListener, so that listener must run
                // first.
                BFConfHelper bfconf = new BFConfHelper((String)event.getServletContext().getAttribute("bfConfLocation"));
                log.fine("Setting DataSource username to : " + bfconf.getUsername());
                ((BasicDataSource)ds).setUsername(bfconf.getUsername());
                // The password value is set but never logged.
                log.fine("Setting DataSource password");
                ((BasicDataSource)ds).setPassword(bfconf.getPassword());
                log.fine("Setting DataSource URL to : " + bfconf.getUrl());
                ((BasicDataSource)ds).setUrl(bfconf.getUrl());
                log.fine("Setting DataSource Driver Class to : " + bfconf.getDriver());
                ((BasicDataSource)ds).setDriverClassName(bfconf.getDriver());
            } catch (IOException e) {
                // Falls through; the pool keeps its configured defaults
                e.printStackTrace();
            }
            
            // The pool is stored even when reading the configuration file failed, keeping the
            // values it already had.
            event.getServletContext().setAttribute("DBCPool", ds);               
        } catch (NamingException e) {
            e.printStackTrace();
        }
    }
}
