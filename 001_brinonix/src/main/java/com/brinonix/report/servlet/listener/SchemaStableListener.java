/*
 * Blocks web application startup until the database reports its schema as complete. On context
 * initialization it opens one connection. It then polls the sysconfig value schema_complete every
 * SLEEP_TIME milliseconds, for at most CHECKS_BEFORE_ABANDON checks, and treats a SQL error the
 * same as a not-yet-complete answer. If the value never reads Y in any case, or the waiting thread
 * is interrupted, it throws a RuntimeException so initialization fails. The connection is closed
 * on every path.
 */
package com.brinonix.report.servlet.listener;

import com.brinonix.report.util.ConnectionFactory;
import com.brinonix.report.util.sysconfig.SysConfig;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class SchemaStableListener implements ServletContextListener {

    public static final long SLEEP_TIME = 2000L;
    /**
     * With 120 checks spaced 2000 ms apart, startup waits up to 240000 ms, which is the figure the
     * failure message reports.
     */
    public static final int CHECKS_BEFORE_ABANDON = 120;
    private static Logger log = Logger.getLogger(SchemaStableListener.class.getName());

    public void contextDestroyed(ServletContextEvent event) {
    }

    public void contextInitialized(ServletContextEvent event) {
        ServletContext context = event.getServletContext();
        Connection conn = null;
        try {
            // A failure to get the connection itself is not retried; it reaches the outer catch
            // and becomes "Unable to connect to database".
            conn = ConnectionFactory.getConnection(context);
            boolean happy = false;
            // check counts down from 120 to 1, so the log line reports the remaining attempts
            // including the current one.
            for (int check = CHECKS_BEFORE_ABANDON; check > 0; check--) {
                try {
                    String complete = SysConfig.getSysConfigValue(conn, "schema_complete");
                    if ((complete != null) && (complete.equalsIgnoreCase("Y"))) {
                        happy = true;
                        break;
                    } else {
                        log.log(Level.INFO, "Schema does not appear to be stable yet, retrying " + check + " more times before giving up.");
                    }
                } catch (SQLException sqlE) {
                    log.log(Level.INFO, "Schema does not appear to be stable yet, retrying " + check + " more times before giving up.", sqlE);
                }
                // The sleep also runs after the final failed check, so a full timeout spends all
                // 120 sleeps.
                try {
                    Thread.sleep(SLEEP_TIME);
                } catch (InterruptedException iE) {
                    log.log(Level.FINE, "Thread sleep interrupted", iE);
                    // The interrupt flag is restored before leaving the loop; happy stays false,
                    // so startup is abandoned with the same RuntimeException as a timeout.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            if (!happy) {
                String message = "Schema did not stablize (bf_sysconfig.schema_complete='Y') in "
                        + (CHECKS_BEFORE_ABANDON * SLEEP_TIME) + "ms, giving up.";
                // The bare Exception only attaches a stack trace to the severe log entry.
                log.log(Level.SEVERE, message, new Exception());
                throw new RuntimeException(message);
            }
            log.log(Level.INFO, "Schema confirmed to be stable, continuing.");
        } catch (SQLException e) {
            throw new RuntimeException("Unable to connect to database", e);
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException sqle) {
                log.log(Level.SEVERE, "Exception during Connection close", sqle);
            }
        }
    }

}
