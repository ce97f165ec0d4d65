package com.brinonix.services.server.db;

/**
 * Static helpers for obtaining a DBConnection from a DBConfiguration.
 */
public class ConnectionFactory {

    /**
     * Gets a connection from the default DB configuration.
     *
     * @throws DBException
     */
    public static DBConnection getConnection() throws DBException {
        // Nothing here caches or reuses the returned DBConnection.
        return DBConfiguration.get().getConnection();
    }

    public static DBConnection getConnection(String filename) throws DBException {
        return DBConfiguration.get(filename).getConnection();
    }

    /**
     * A null dbConfig throws NullPointerException, not DBException.
     */
    public static DBConnection getConnection(DBConfiguration dbConfig) throws DBException {
        return dbConfig.getConnection();
    }
}
