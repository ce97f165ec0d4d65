/*
 * Resolves JDBC connection settings from a brinonix.conf properties file. Its db_provider picks a
 * per-database datasource.properties resource on the context class loader. That resource's odaURL
 * template is filled with the host, database name and port from the conf file. The driver class
 * comes from the resource and the username and password from the conf file; all are set once in
 * the constructor and read through getters.
 */
package com.brinonix.report;

import com.brinonix.services.common.text.TextUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * BF Conf Helper Class.
 * BF Conf Helper.
 *
 */
public class BFConfHelper  {

    public static final String PROPS_FILE = "/datasource.properties";
    public static final String BF_RESOURCE_LOC = "com/brinonix/report/resources/Database/";

    private static transient Logger log = Logger.getLogger(BFConfHelper.class.getName());

    private String username;

	private String password;

	private String url;

	private String driver;

    /**
     * Reads the database connection settings from brinonix.conf.
     *
     * @param pathToBfConf path to brinonix.conf
     * @throws IOException if an error occurs.
     */
    public BFConfHelper(String pathToBfConf) throws IOException {
        Properties bfconf = new Properties();
        FileInputStream is = new FileInputStream(pathToBfConf);
        try {
            bfconf.load(is);
        } finally {
            is.close();
        }
        
        Properties config = new Properties();
        // db_provider must be present or toLowerCase fails. The lowered value names the resource
        // folder, so "MySQL" loads
        // com/brinonix/report/resources/Database/mysql/datasource.properties.
        String dbType = bfconf.getProperty("db_provider").toLowerCase();
    	URL resource = Thread.currentThread().getContextClassLoader().getResource(BF_RESOURCE_LOC + dbType + PROPS_FILE);
    	if (resource == null) {
    		String message = "Unable to find datasource definitions for db_provider : " + bfconf.getProperty("db_provider");
    		log.log(Level.SEVERE, message);
    		throw new IOException(message);
    	}
    	InputStream resourceStream = resource.openStream();
    	try {
    		config.load(resourceStream);
    	} finally {
    		resourceStream.close();
    	}
        
        // The resource must define odaURL. Each replaceAll swaps one placeholder, and because the
        // replacement is a regex replacement string, a '$' or '\' in a conf value is interpreted
        // rather than copied.
        String urlTemplate = config.getProperty("odaURL");
        
        // fill in placeholders
        urlTemplate = urlTemplate.replaceAll("<!--DBNAME-->", (String) bfconf.get("db_database"));
        urlTemplate = urlTemplate.replaceAll("<!--DBHOST-->", (String) bfconf.get("db_hostname"));
        urlTemplate = urlTemplate.replaceAll("<!--DBPORT-->", getPort(dbType, bfconf));
        
        driver = config.getProperty("odaDriverClass");
        url = urlTemplate;
        username = (String) bfconf.get("db_username");
        password = (String) bfconf.get("db_password");
    }
    
    public String getDriver() {
		return driver;
	}
    
    public String getPassword() {
		return password;
	}
    
    public String getUrl() {
		return url;
	}
    
    public String getUsername() {
		return username;
	}
    
    /**
     * Gets database specific default port
     * @param dbType
     * @param bfconf
     * @return
     */
    public String getPort(String dbType, Properties bfconf) {
    	// Returns db_tcp_port when TextUtils finds it non-empty. Otherwise a known dbType gets its
    	// default port, so "mysql" gives "3306", and an unknown one throws
    	// IllegalArgumentException. An empty dbType returns the port unchanged.
    	String port = (String) bfconf.get("db_tcp_port");
    	if (!TextUtils.isEmpty(dbType) && TextUtils.isEmpty(port)) {
    		if (dbType.equals("db2")) {
    			return "50000";
    		} else if (dbType.equals("mysql")) {
    			return "3306";
    		} else if (dbType.equals("oracle")) {
    			return "1521";
    		} else if (dbType.equals("sqlserver")) {
    			return "1433";
    		} else if (dbType.equals("sybase")) {
    			return "4100";
    		} 
    		throw new IllegalArgumentException("Unknown database type " + dbType);
    	}
    	return port;
    }
}
