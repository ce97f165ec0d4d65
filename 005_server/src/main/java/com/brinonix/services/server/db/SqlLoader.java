/*
 * Holds the SQL statements for the configured provider, read once from sql.properties with the
 * provider code as variant, and returns them by key.
 */
package com.brinonix.services.server.db;

import com.brinonix.services.common.ServiceException;

import java.util.Properties;

public class SqlLoader extends PropertiesLoader {
    private static final String BASE_PACKAGE = "com/brinonix/services/server/db/";
    
    public static final String CONFIG_FILE = "sql.properties";
    
    @Override
    protected String getBasePath() {
        return BASE_PACKAGE;
    }
    
    private Properties commands;
    
    SqlLoader() {
        String dbType = DBConfiguration.get().getProvider().code;
        commands = load(CONFIG_FILE, dbType);
    }
    
    public static SqlLoader getInstance() throws DBException {
        try {
            // The holder class is set up on first access, so the file is read lazily and once. If
            // setup fails, a wrapped DBException is rethrown and any other cause rethrows the
            // error; later calls get NoClassDefFoundError instead.
            return Singleton.instance;
        }
        catch (ExceptionInInitializerError eiie) {
            Throwable e = eiie.getCause();
            if (e instanceof ServiceException.WrappedServiceException) {
                ServiceException.WrappedServiceException wse = (ServiceException.WrappedServiceException)e;
                ServiceException se = wse.unwrap();
                if (se instanceof DBException)
                    throw (DBException)se;
            }
            throw eiie;
        }
    }
    
    public String getSQL(String key) {
        // Returns null for a key found in neither file.
        return commands.getProperty(key);
    }
    
    private static class Singleton {
        static final SqlLoader instance = new SqlLoader();
    }
}
