/*
 * Keeps process-wide static state for the report engine: the configured logger, the
 * ResourceManager holding the loaded property files, and a lazily created BIRT design engine.
 * getResourceManager returns null until initConfiguration has run. initConfiguration reads the
 * logging configuration and QuickReport.properties from the class path, opens a log file and loads
 * the optional style property files. getDesignEngine starts the BIRT platform on its first call
 * and reuses the engine afterwards. Every public static entry point is synchronized on the class,
 * so concurrent first calls initialise only once.
 */
package com.brinonix.birt;

import com.brinonix.services.common.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.servlet.ServletContext;

import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.core.framework.IPlatformContext;
import org.eclipse.birt.core.framework.Platform;
import org.eclipse.birt.core.framework.PlatformServletContext;
import org.eclipse.birt.report.model.api.DesignConfig;
import org.eclipse.birt.report.model.api.IDesignEngine;
import org.eclipse.birt.report.model.api.IDesignEngineFactory;

public class QREngine {
	/**
	 * java.util.logging's FileHandler replaces %u with a unique number, so a second process gets
	 * its own file instead of clashing on a locked one.
	 */
	private static final String LOG_FILE_NAME = "QuickReport%u.log";
	private static final String DEFAULT_LOG_SUBDIR = "logs";

	private static String LOG_DIR = null ;
	private static Logger logger = Logger.getLogger("com.brinonix.birt");

	private static ResourceManager resourceManager = null ;

	private static IDesignEngine designEngine = null ;

	public static synchronized void initConfiguration(String baseDirectory) {
		logger.log(Level.FINE, "initializing quick report engine");

		// Loading runs once after a success. A load that fails with an IOException resets
		// resourceManager to null, so a later call tries again.
		if (resourceManager == null) {
			loadEngineProperties(baseDirectory);
		}
	}

	public static synchronized ResourceManager getResourceManager() {
		logger.log(Level.FINE, "getting ResourceManager");
		return resourceManager;
	}

	public static synchronized IDesignEngine getDesignEngine(ServletContext servletContext) {
		//Return the engine
		if(designEngine != null){
			return designEngine;
		}

		//Startup the engine
		DesignConfig config = new DesignConfig();
		IPlatformContext context = new PlatformServletContext(servletContext);
		config.setPlatformContext(context);
		try{
			logger.log(Level.FINE, "Platform startup");

			Platform.startup(config);
		}catch(BirtException birtException){
			logger.log(Level.SEVERE, birtException.getMessage(), birtException);
			// A startup failure is logged and rethrown unchecked, without the cause. designEngine
			// stays null, so the next call retries the startup.
			throw new RuntimeException();
		}
		//Get the engine
		logger.log(Level.FINE, "creating design engine");
		IDesignEngineFactory factory = (IDesignEngineFactory) Platform.createFactoryObject(IDesignEngineFactory.EXTENSION_DESIGN_ENGINE_FACTORY);
		designEngine = factory.createDesignEngine(config);

		return designEngine;
	}

	/**
	 * Refuses copies of the engine holder and logs the attempt at SEVERE.
	 */
	public Object clone() throws CloneNotSupportedException {
		logger.log(Level.SEVERE, "tried to clone");
		throw new CloneNotSupportedException();
	}

	//loadlogger, create FileHandler
	private static void loadEngineProperties(String baseDirectory) {
		try {
			logger.log(Level.FINE, "read logging.properties file");

			ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
			InputStream inputStream = classLoader.getResourceAsStream("com/brinonix/birt/logging.properties");

			try {
				// readConfiguration resets the LogManager and removes existing handlers, which is
				// why the file handler is added only after this call.
				LogManager.getLogManager().readConfiguration(inputStream);
			} finally {
				inputStream.close();
			}

			logger.log(Level.FINE, "read QuickReport.properties file");
			final Properties quickReportConfProps = loadProperties(classLoader, "com/brinonix/birt/QuickReport.properties");

			logger.log(Level.FINE, "create ResourceManager object");
			resourceManager = new ResourceManager();

			logger.log(Level.FINE, "create FileHandler and set log file");

			String logDirString = (String) quickReportConfProps.get("logDirectory");
			// When TextUtils.isEmpty reports the logDirectory setting empty, logs go to a logs
			// folder under baseDirectory; for example /app gives /app/logs.
			File logDir = TextUtils.isEmpty(logDirString) ?
					new File(baseDirectory, DEFAULT_LOG_SUBDIR) :
						new File(logDirString);

					// Creates the folder and any missing parents. A folder that can't be used
					// shows up as an IOException when the FileHandler opens its file.
					logDir.mkdirs();
					LOG_DIR = logDir.getCanonicalPath();
					logger.log(Level.FINE, "Setting log dir to : " + LOG_DIR);
					File logFile = new File(logDir, LOG_FILE_NAME);
					FileHandler fileHandler = new FileHandler(logFile.getCanonicalPath());
					// A missing or unknown logLevel makes Level.parse throw an unchecked
					// exception, which the IOException handler below does not catch.
					fileHandler.setLevel(Level.parse((String) quickReportConfProps.get("logLevel")));
					logger.addHandler(fileHandler);

					resourceManager.setLogger(logger);
					resourceManager.setQRProperties(quickReportConfProps);

					// tableStyle, chartStyle and titleStyle each name another class-path
					// properties resource; when a key is absent, that style stays unset in the
					// ResourceManager.
					String styleName = (String) quickReportConfProps.get("tableStyle");
					logger.log(Level.FINE, "table properties file is "+ styleName);
					if(styleName != null) {
						logger.log(Level.FINE, "reading table properties file");
						Properties tableProperties = loadProperties(classLoader, styleName);
						resourceManager.setTableProperties(tableProperties);
					}

					styleName = (String) quickReportConfProps.get("chartStyle");
					logger.log(Level.FINE, "chart properties file is "+ styleName);
					if(styleName != null) {
						logger.log(Level.FINE, "reading chart properties file");
						Properties chartProperties = loadProperties(classLoader, styleName);
						resourceManager.setChartProperties(chartProperties);
					}

					styleName = (String) quickReportConfProps.get("titleStyle");
					logger.log(Level.FINE, "title properties file is "+ styleName);
					if(styleName != null) {
						logger.log(Level.FINE, "reading title properties file");
						Properties titleProperties = loadProperties(classLoader, styleName);
						resourceManager.setTitleProperties(titleProperties);
					}

		}catch (IOException ioException) {
            logger.log(Level.SEVERE, ioException.getMessage(), ioException);
            // Dropping the half-built ResourceManager makes getResourceManager return null and
            // lets initConfiguration try again.
            resourceManager = null;
		}

	}

	/**
	 * Turns read failures into an unchecked exception, so an unreadable style file escapes
	 * loadEngineProperties instead of being caught there as an IOException.
	 */
	private static Properties loadProperties(ClassLoader classLoader , String fileName) {
		try {
			logger.log(Level.FINEST, "loading properties from file " + fileName);

			Properties properties = new Properties();
            InputStream inputStream = classLoader.getResourceAsStream(fileName);
            try {
                properties.load(inputStream);
            } finally {
                inputStream.close();
            }
            return properties;
		}catch (IOException ioException) {
            logger.log(Level.SEVERE, "Error opening file "+ fileName, ioException);
            throw new RuntimeException("Error opening file "+ fileName);
         }
	}

	/**
	 * Null until initConfiguration has created the log folder; after that, the folder's canonical
	 * path.
	 */
	public static String getLogDirectory() {
		return LOG_DIR ;
	}

}
