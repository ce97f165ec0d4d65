/*
 * Reads database connection settings from a properties file and keeps one pool of idle connections
 * per settings file. The constructor loads the file through load, fills each field from its key or
 * a default, and sizes an ArrayBlockingQueue to the pool size. A static initializer builds the
 * default instance from the first readable candidate location, and get(filename) builds and caches
 * the others on demand. getConnection reuses a pooled connection or asks the provider for a new
 * one. putConnection takes connections back, rolls back unfinished work, and then pools or closes
 * them.
 */
package com.brinonix.services.server.db;

import com.brinonix.services.common.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBConfiguration {
    private static final Logger log = Logger.getLogger(DBConfiguration.class.getName());

    private static final String 
            PROP_BLOCK_SIZE = "db_text_block_size", PROP_DATABASE = "db_database",
            PROP_DRIVER = "db_driver", PROP_HOSTNAME = "db_hostname", PROP_PASSWORD = "db_password",
            PROP_POOL_SIZE = "db_pool", PROP_PROVIDER = "db_provider", PROP_SYSPASS = "db_system_password",
            PROP_TCPPORT = "db_tcp_port", PROP_TYPE = "db_type", PROP_URL = "db_url",
            PROP_USERNAME = "db_username", PROP_KEYSTORE_LOC="bf_keystore_location", PROP_KEYSTORE_PWD="bf_keystore_password";

    private static final String DEFAULT_DATABASE = "build", DEFAULT_HOSTNAME = "127.0.0.1", DEFAULT_PASSWORD = "build";
    private static final int DEFAULT_POOL_SIZE = 20;
    private static final String DEFAULT_USERNAME = "build";

    public static final String BRINONIX_CONF = "brinonix.conf";
    // Candidate locations of the configuration file, tried in order.
    private static final String[] BRINONIX_CONF_LOCATIONS = new String[] {
        System.getProperty("brinonix.conf", BRINONIX_CONF),
        "../" + BRINONIX_CONF, "../../" + BRINONIX_CONF,
        "../../../" + BRINONIX_CONF,
        "../engine/" + BRINONIX_CONF, "../Platform/" + BRINONIX_CONF
    };

    public static final String BF_RESOURCE_LOC = "com/brinonix/services/resources/Database/";
    public static final String PROPS_FILE = "/datasource.properties";
    
    // Configurations keyed by the file name they were loaded from.
    private static final Map<String, DBConfiguration> configs = new ConcurrentHashMap<String, DBConfiguration>();

    /**
     * Settings from the default file, built once by the static block below. It stays null if that
     * construction throws, and then get() and get(null) return null.
     */
    private static DBConfiguration instance;
    
    static {
        try {
            instance = new DBConfiguration(null);
        } catch (DBException dbe) {
            log.log(Level.WARNING, "!!!", dbe);
        }
    }

    /**
     * Takes back a connection released by DBConnection.close. An open transaction is rolled back
     * first so the next borrower never inherits pending work. If that rollback throws, the
     * connection is closed and false is returned instead of pooling it.
     */
    static boolean putConnection(DBConnection dbc) throws DBException {
        if (dbc.getTransactionStarted()) {
            if (dbc.getTransactionDirty()) {
                log.warning("Rolling back unfinished WRITE transaction!");
            } else {
                log.warning("Rolling back unfinished read transaction!");
            }
            try {
                dbc.rollback();
            } catch (DBException dbe) {
                log.log(Level.WARNING, "!!!", dbe);
                dbc.closeInternal();
                log.finer("Closing connection (rollback failed)");
                return false;
            }
        }
        DBConfiguration config = dbc.getConfig();
        // offer does not block. With a pool of 20 and 25 connections handed out, the first 20
        // returned are kept and the other 5 are closed here, so poolSize caps idle connections,
        // not open ones.
        if (config.pool.offer(dbc)) {
            log.finer("Returning connection to pool");
            return true;
        } else {
            dbc.closeInternal();
            log.finer("Closing connection (refused from pool)");
            return false;
        }
    }

    private final String database, driver, filename, hostname, password, syspass, url, username;
    private final Queue<DBConnection> pool;
    private final int poolSize, tcpPort, textBlockSize;
    private final DBType provider;

    /**
     * Never blocks: it returns an idle pooled connection if one exists, otherwise a fresh one from
     * the provider, so poolSize does not bound how many connections are open at once.
     */
    DBConnection getConnection() throws DBException {
        DBConnection dbc = pool.poll();
        if (dbc == null) {
            if (!DBConnection.quiet())
                log.info("Opening new database connection (pool was empty)");
            dbc = getProvider().getConnection(this);
        } else {
            if (!DBConnection.quiet())
                log.fine("Getting a pooled connection");
        }
        return dbc;
    }

    /**
     * @return The instance of DBConfiguration associated with the default properties file (brinonix.conf,
     * for example).
     */
    public static DBConfiguration get() {
        return instance;
    }

    /**
     * @param filename
     *            The "build.conf", for example, from which database
     *            connection properties should be read.
     * @return The instance of DBConfiguration from which database connections should be spawned.
     */
    public static DBConfiguration get(String filename) throws DBException {
        // A null name means the default file, so this path never builds a second instance for it.
        if (filename == null) {
            return get();
        }
        // The name is checked once without locking and again inside the lock, so two threads
        // asking for the same new name build only one configuration and one pool. Keys are the
        // name as passed, so "a.conf" and "./a.conf" get separate pools.
        DBConfiguration config = configs.get(filename);
        if (config == null) {
            synchronized (configs) {
                config = configs.get(filename);
                if (config == null) {
                    config = new DBConfiguration(filename);
                    configs.put(filename, config);
                }
            }
        }
        return config;
    }

    private DBConfiguration(String filename) throws DBException {
        Properties bfconf = load(filename);
        // For the default search, load records the candidate path that succeeded under "filename".
        // If no candidate was readable, that property is absent and the field stays null.
        this.filename = ((filename != null) ? filename : bfconf.getProperty("filename"));
        String dbType = bfconf.getProperty(PROP_TYPE, "local");
        String dbProvider = bfconf.getProperty(PROP_PROVIDER, "db2");
        // Any db_type other than "local" selects the provider named by db_provider, which defaults
        // to "db2". When db_type is absent, LOCAL is used and db_provider is ignored.
        provider = (dbType.equals("local")) ? DBType.LOCAL : DBType.lookup(dbProvider);
        database = bfconf.getProperty(PROP_DATABASE, DEFAULT_DATABASE);
        driver = bfconf.getProperty(PROP_DRIVER, null);
        hostname = (provider == DBType.LOCAL) ? DEFAULT_HOSTNAME : bfconf.getProperty(PROP_HOSTNAME, DEFAULT_HOSTNAME);
        password = bfconf.getProperty(PROP_PASSWORD, DEFAULT_PASSWORD);
        poolSize = TextUtils.toInt(bfconf.getProperty(PROP_POOL_SIZE), DEFAULT_POOL_SIZE);
        syspass = bfconf.getProperty(PROP_SYSPASS, null);
        // -1 marks port and text block size as unset. DBConnection then substitutes subclass
        // defaults: for the port when it is not positive, and for the block size when it is
        // negative.
        tcpPort = TextUtils.toInt(bfconf.getProperty(PROP_TCPPORT), -1);
        textBlockSize = TextUtils.toInt(bfconf.getProperty(PROP_BLOCK_SIZE), -1);
        username = bfconf.getProperty(PROP_USERNAME, DEFAULT_USERNAME);
        url = bfconf.getProperty(PROP_URL, null);
        // Keystore settings are passed on as system properties when present.
        String keystoreLoc = bfconf.getProperty(PROP_KEYSTORE_LOC, null);
        // These are JVM-wide, so the most recently constructed configuration that sets them wins.
        if(keystoreLoc != null) {
        	System.setProperty("brinonix.keystore.location", keystoreLoc);
        }
        String keystorePwd = bfconf.getProperty(PROP_KEYSTORE_PWD, null);
        if(keystorePwd != null) {
        	System.setProperty("brinonix.keystore.password", keystorePwd);
        }
        // ArrayBlockingQueue rejects a capacity below 1, so db_pool must be at least 1 or
        // construction throws IllegalArgumentException.
        pool = new ArrayBlockingQueue<DBConnection>(poolSize);
    }

    /* Loads database configuration data from the brinonix.conf. */
    private static Properties load(String filename) throws DBException {
        Properties props = new Properties();
        FileInputStream fis = null;
        // Candidates are tried in order, and the first existing, readable regular file wins. An
        // IOException on a candidate is only logged. If none loads, the empty Properties makes
        // every setting fall back to its default.
        if (filename == null) {
            for (String path : BRINONIX_CONF_LOCATIONS) {
                try {
                    File file = new File(path);
                    log.config("Attempting to load database configuration from: " + path + " (" + file.getCanonicalPath() + ")");
                    if (file.exists() && file.isFile() && file.canRead()) {
                        fis = new FileInputStream(file); 
                        props.load(fis);
                        log.config("Successfully loaded database configuration: " + path + " (" + file.getCanonicalPath() + ")");
                        props.setProperty("filename", path);
                        break;
                    }
                } catch (IOException ioe) {
                    log.log(Level.WARNING, "!!!", ioe);
                } finally {
                    closeQuietly(fis);
                }
            }
        } else {
            // An explicit name must be readable; a failure is raised as a DBException rather than
            // falling back to defaults.
            try {
                fis = new FileInputStream(filename);
                props.load(fis);
                log.config("Loading database configuration: " + filename);
                props.setProperty("filename", filename);
            } catch (IOException ioe) {
                throw new DBException("ConfigurationError", "load", ioe);
            } finally {
                closeQuietly(fis);
            }
        }
        return props;
    }

    /**
     * Close failures are only logged, so they never replace the load result or the exception
     * already being raised.
     */
    private static void closeQuietly(FileInputStream fis) {
        if (fis != null) {
            try {
                fis.close();
            } catch (IOException ioe) {
                log.log(Level.FINE, "!!!", ioe);
            }
        }
    }

    /**
     * @return the database
     */
    public String getDatabase() {
        return database;
    }


    /**
     * @return the driver
     */
    public String getDriver() {
        return driver;
    }


    /**
     * @return the filename
     */
    public String getFileName() {
        return filename;
    }


    /**
     * @return the hostname
     */
    public String getHostname() {
        return hostname;
    }


    /**
     * @return the password
     */
    public String getPassword() {
        return password;
    }


    /**
     * @return the poolSize
     */
    public int getPoolSize() {
        return poolSize;
    }


    /**
     * @return the provider
     */
    public DBType getProvider() {
        // LOCAL whenever db_type is absent or "local"; DBConnection keys driver registration by
        // this value.
        return provider;
    }


    /**
     * @return the syspass
     */
    public String getSystemPassword() {
        return syspass;
    }


    /**
     * @return the tcpPort
     */
    public int getTcpPort() {
        return tcpPort;
    }


    /**
     * @return the textBlockSize
     */
    public int getTextBlockSize() {
        return textBlockSize;
    }


    /**
     * @return the url
     */
    public String getUrl() {
        return url;
    }


    /**
     * @return the username
     */
    public String getUsername() {
        return username;
    }

}
