/*
 * Holds report-wide configuration: property sets for table, title and chart styling, the general
 * quick report properties, and the logger. Setters store Properties objects. On their first call,
 * the matching getters turn those objects into BIRT StyleHandles through the given ElementFactory
 * and cache the result, so a later setter call does not change a style that is already built. The
 * logger must be set before any style getter is called, because each getter logs first. Properties
 * are applied by name through StyleHandle.setProperty, and a rejected name or value ends in a
 * RuntimeException.
 */
package com.brinonix.birt;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.report.model.api.ElementFactory;
import org.eclipse.birt.report.model.api.StyleHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.birt.report.model.api.command.NameException;

/**
 * Top level component for report engine. Provides access to resources like styles and properties.
 */
public class ResourceManager implements Serializable {
	
	/*
	 * Constants
	 */
	public final static String LIBRARY_FILE_NAME = "libraryFile";
	/**
	 * Further keys for getQRProperties, alongside LIBRARY_FILE_NAME, which ReportLibrary reads.
	 */
	public final static String CHART_OUTPUT_FORMAT = "chartOutputFormat";
	public final static String MAX_COLUMN_SIZE = "maxColumnSize";
	private static final long serialVersionUID = 1234567890L;	
	/**
	 * Built lazily from tableProperties and keyed by TABLE, TABLE_HEADER and TABLE_CELL.
	 */
	private HashMap<String, StyleHandle> tableStyles;
	private StyleHandle titleStyle;
	private StyleHandle chartStyle;
	private Properties tableProperties;
	private Properties chartProperties;
	private Properties titleProperties;
	private Properties quickReportProperties;
	private Logger logger;
	/**
	 * Names given to the created StyleHandles; TABLE, TABLE_HEADER and TABLE_CELL are also the key
	 * prefixes expected in the table properties.
	 */
	public static final String TABLE = "table";
	public static final String TABLE_HEADER = "header";
	public static final String TABLE_CELL = "cell";
	public static final String CHART = "chart";
	public static final String TITLE = "title";

	/*
	 * Methods
	 */
	public HashMap<String, StyleHandle> getTableProperties(ElementFactory fact) {
		logger.log(Level.FINE,"getting table properties");
		// Builds the map only while none is cached and properties exist; with no table properties
		// set, this returns null.
		if(tableStyles == null & tableProperties != null) {		
			tableStyles = populateTableStyleHandle(fact,tableProperties);		
		}		
		return tableStyles;
	}
	
	public void setTableProperties(Properties ptProperties) {
		// Has no effect on the styles once getTableProperties has built and cached them.
		this.tableProperties=ptProperties;
		
	}
	
	
	public StyleHandle getTitleProperties( ElementFactory fact) {
		logger.log(Level.FINE,"getting title properties");
		if(titleStyle == null & titleProperties != null) {		
			titleStyle = populateStyleHandle(fact,titleProperties,TITLE);		
		}		
		return titleStyle;
	}
	
	public void setTitleProperties(Properties ptProperties) {
			this.titleProperties = ptProperties;
	}
	


	public StyleHandle getChartProperties(ElementFactory fact) {
		logger.log(Level.FINE,"getting chart properties");
		if(chartStyle == null & chartProperties != null) {		
			chartStyle = populateStyleHandle(fact,chartProperties,CHART);		
		}		
		return chartStyle;
	}
	
	public void setChartProperties(Properties cProperties) {
		this.chartProperties = cProperties;
		
	}
	public void setQRProperties(Properties qrProperties){
		this.quickReportProperties=qrProperties;
		
	}
	
	/**
	 * Returns null both when no properties were set and when the name is absent.
	 */
	public String getQRProperties(String propertyName){
		if(quickReportProperties!=null){
			return quickReportProperties.getProperty(propertyName);
		}
		return null;
		
	}
	
	public Logger getLogger() {
		return logger;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	@SuppressWarnings("rawtypes")
	private StyleHandle populateStyleHandle(ElementFactory fact, Properties properties, String styleName) {
		logger.log(Level.FINEST,"populate " + styleName +" style handle");
		// Every key becomes a property of one new style named styleName; for example, title
		// properties color=red and fontSize=12pt give a style named title with those two
		// properties.
		Iterator keyIt = properties.keySet().iterator();
		StyleHandle handle = fact.newStyle(styleName);
		String key = "";
		String value = "";
		try {
			while(keyIt.hasNext()) {
				key = (String)keyIt.next();
				value = properties.getProperty(key);

				handle.setProperty(key, value);
			}
		} catch (SemanticException se) {
			logger.log(Level.SEVERE, "Inside populateStyleHandle", se);
			throw new RuntimeException("Properties name/value pair is not corrrect.\n"+properties);
		}
		return handle;
	}
	
	@SuppressWarnings("rawtypes")
	private HashMap<String, StyleHandle> populateTableStyleHandle(ElementFactory fact, Properties properties) {
		logger.log(Level.FINEST,"populate table style handle");
		HashMap<String, StyleHandle> styles = null;
		Iterator keyIt = properties.keySet().iterator();
		String key = "";
		String value = "";
		try {
			StyleHandle tableStyleHandle = fact.newStyle(TABLE);			
			tableStyleHandle.setName(TABLE);
			StyleHandle tableHeaderStyleHandle = fact.newStyle(TABLE_HEADER);	
			tableHeaderStyleHandle.setName(TABLE_HEADER);
			StyleHandle tableCellStyleHandle = fact.newStyle(TABLE_CELL);	
			tableCellStyleHandle.setName(TABLE_CELL);
			styles = new HashMap<String, StyleHandle>();
			String styleName = "";
			int utilityIndex = 0;
			// Each key is routed case-insensitively by its prefix before the first underscore:
			// table_color=blue sets color on the table style, cell_font_size=10pt sets font_size
			// on the cell style, and keys with no underscore or another prefix are ignored.
			while(keyIt.hasNext()) {
				key = (String)keyIt.next();
				value = properties.getProperty(key);
				// keys are of the form <style>_<property>
				utilityIndex = key.indexOf("_");
				if(utilityIndex != -1) {
					styleName = key.substring(0,utilityIndex);
					key = key.substring(utilityIndex+1);
				} else {
					styleName = "";
				}

				if(TABLE.equalsIgnoreCase(styleName)) {
					tableStyleHandle.setProperty(key,value);
				}else if(TABLE_HEADER.equalsIgnoreCase(styleName)) {
					tableHeaderStyleHandle.setProperty(key,value);
				}else if(TABLE_CELL.equalsIgnoreCase(styleName)){
					tableCellStyleHandle.setProperty(key,value);
				}

			}
			// All three styles go into the map, including any that received no properties.
			styles.put(TABLE, tableStyleHandle);
			styles.put(TABLE_HEADER, tableHeaderStyleHandle);
			styles.put(TABLE_CELL, tableCellStyleHandle);
			return styles;
		}catch(NameException ne) {
			logger.severe("Inside populateTableStyleHandle..." + ne.getMessage());
			throw new RuntimeException("Properties name/value pair is not corrrect.\n"+properties);
		}catch (SemanticException se) {
			logger.severe("Inside populateTableStyleHandle..." + se.getMessage());
			throw new RuntimeException("Properties name/value pair is not corrrect.\n"+properties);
		}
	}
}
