// Stand-in for the host's logger: message ids, values and errors go to java.util.logging.
package com.ibm.rfidic.utils.logger;

import java.util.logging.Level;

public class Logger {

    private final java.util.logging.Logger log;

    private Logger(Class type) {
        log = java.util.logging.Logger.getLogger(type.getName());
    }

    public static Logger getLogger(Class type) {
        return new Logger(type);
    }

    public void debug(int id) {
        log.fine(String.valueOf(id));
    }

    public void debug(int id, Object value) {
        log.log(Level.FINE, "{0} {1}", new Object[] {id, value});
    }

    public void error(Throwable t) {
        log.log(Level.SEVERE, t.getMessage(), t);
    }

    public void fatal(int id) {
        log.severe(String.valueOf(id));
    }
}
