/*
 * Builds or reads BIRT library files that hold one XML data source and one XML data set sharing
 * commonName. To build one, a caller adds the source with addDataSource, adds the data set with
 * addDataSet, and writes the file with saveLibrary. To read one, openLibary loads a file and the
 * getters return the decoded columns, root path and XML file. Column definitions travel as
 * "name;type;xpath[;displayName]" strings: addDataSet encodes them into the data set's query text
 * and openLibary decodes them from it.
 */
package com.brinonix.birt;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.report.model.api.ColumnHintHandle;
import org.eclipse.birt.report.model.api.DesignFileException;
import org.eclipse.birt.report.model.api.ElementFactory;
import org.eclipse.birt.report.model.api.LibraryHandle;
import org.eclipse.birt.report.model.api.OdaDataSetHandle;
import org.eclipse.birt.report.model.api.OdaDataSourceHandle;
import org.eclipse.birt.report.model.api.PropertyHandle;
import org.eclipse.birt.report.model.api.SessionHandle;
import org.eclipse.birt.report.model.api.StructureFactory;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.birt.report.model.api.elements.structures.ColumnHint;
import org.eclipse.birt.report.model.api.elements.structures.OdaResultSetColumn;

/**
 * This class is used to create a library with data source and data set that are connected to xml file
 *
 */
public class XmlLibrary implements Serializable  {
	private static final long serialVersionUID = 100000070L;

	/**
	 * opened library 
	 */
	private LibraryHandle libraryHandle;
	
	/**
	 * the element factory
	 */
	private ElementFactory elementFactory;
	
	
	private Logger logger;
	/**
	 * is used to name the data set and data source and save the library
	 */
	private String commonName;
	
	/**
	 * The combined rootpath.
	 */
	private String rootPath;
	
	/**
	 * The xml file
	 */
	private String fileName;
	
	/**
	 *  The column def.
	 */
	private List<String> columns;

	/**
	 * Creates a new library in the given session.
	 * 
	 * @param name
	 * @param sessionHandle
	 */
	public XmlLibrary(String name, SessionHandle sessionHandle) {
		commonName = name;
		libraryHandle = sessionHandle.createLibrary();
		elementFactory = libraryHandle.getElementFactory();
		logger = QREngine.getResourceManager().getLogger();
	}

	/**
	 * Open library
	 * 
	 * @param fileName
	 * @param sessionHandle
	 */
	@SuppressWarnings("unchecked")
	public void openLibary(String fileName, SessionHandle sessionHandle) {
		
			try {
			logger.log(Level.FINE, "Opening file " + fileName);
			// The old handle is closed only after the new library opens, so a failing open leaves
			// the previous library in use.
			LibraryHandle previousHandle = libraryHandle;
			libraryHandle = sessionHandle.openLibrary(fileName);
			previousHandle.close();

			// Only the first data set is read; when there is none, columns, rootPath and fileName
			// keep their earlier values.
			if (libraryHandle.getDataSets().iterator().hasNext() == true) {
				logger.log(Level.FINEST,"Fetch dataset");
				OdaDataSetHandle dataSetHandle = (OdaDataSetHandle) libraryHandle
				.getDataSets().get(0);
				this.fileName = (String) dataSetHandle.getPrivateDriverProperty("XML_FILE");
				String queryText = dataSetHandle.getQueryText();
				// Decodes the text that createQueryText writes. For example,
				// "table0#-TNAME-#table0#:#[/r/row]#:#{id;String;/a/id}" loses its prefix,
				// rootPath becomes "/r/row", and the rest becomes "id;String;/a/id}". Without
				// "]#:#{", indexOf gives -1 and substring throws.
				queryText = queryText.replace("table0#-TNAME-#table0#:#[","");
				int index = queryText.indexOf("]#:#{");
				rootPath = queryText.substring(0, index);
				queryText = queryText.substring(index);
				queryText = queryText.replace("]#:#{", "");
			
				// Display names are stored in separate column hints keyed by column name; they are
				// gathered here so each parsed column can carry its own.
				PropertyHandle columnHintPropertyHandle = dataSetHandle
				.getPropertyHandle("columnHints");
				Iterator columnHintIterator = columnHintPropertyHandle.iterator();
				Map displayNamesMap = new LinkedHashMap();
				while (columnHintIterator.hasNext()) {
					ColumnHintHandle columnHintHandle = (ColumnHintHandle) columnHintIterator
					.next();
					displayNamesMap.put(columnHintHandle.getColumnName(),columnHintHandle.getDisplayName());
				}
					
				// Each character of "},{" is a separate delimiter, so a comma or brace inside an
				// xpath splits a definition as well.
				StringTokenizer stringTokenizer = new StringTokenizer(queryText,"},{");
				String columnDef = "";
				String columnName = "";
				columns = new ArrayList<String>();
				while (stringTokenizer.hasMoreTokens() == true) {
					columnDef = stringTokenizer.nextToken();
					// A token without ';' makes substring throw. "id;String;/a/id" with hint
					// "Identifier" becomes "id;String;/a/id;Identifier"; without a hint it ends in
					// a bare ";", which addDataSet reads as no display name.
					columnName = columnDef.substring(0, columnDef.indexOf(";"));
					columnDef = columnDef
					+ ";"
					+ (displayNamesMap.get(columnName) == null ? ""
							: displayNamesMap.get(columnName));
					columns.add(columnDef);
				}
			}
		} catch (DesignFileException e) {
			logger.log(Level.SEVERE,"DesignFileException", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Adding the data source for the library.
	 * @param fileName
	 */
	public void addDataSource(String fileName) {
		
		try {
			logger.log(Level.FINE, "File name is " + fileName);
			// The path goes into the source's FILELIST property. addDataSet stores the file
			// separately in the data set's XML_FILE property, and that is the one openLibary reads
			// back.
			OdaDataSourceHandle dataSourceHandle = elementFactory
					.newOdaDataSource(
							commonName,
							 "org.eclipse.birt.report.data.oda.xml");
			dataSourceHandle.setProperty("displayName", commonName);
			dataSourceHandle.setProperty("FILELIST", fileName);

			libraryHandle.getDataSources().add(dataSourceHandle);
		} catch (SemanticException e) {
			logger.log(Level.SEVERE, "SemanticException", e);
			throw new RuntimeException(e);
		}

	}

	/**
	 * Returns the columns definition
	 * 
	 * @return List<String> columns definition
	 */
	public List<String> getColumns() {
		return columns;
	}

	/**
	 * Returns the getRootPath combined by root and xpath  
	 * @return
	 */
	public String getRootPath() {
		return rootPath;
	}

	/**
	 * @return String the file name
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * Adding the data set for XML data source. .
	 * 
	 * @param columns
	 * @param rootPath
	 * @param fileName
	 */
	@SuppressWarnings("unchecked")
	public void addDataSet(List<String> columns, String rootPath,String fileName) {
		
		try {
			logger.log(Level.FINE, "Columns are  " + columns +"\n Rootpath is " +
					rootPath + "\t and File name is " + fileName);
			this.columns = columns;
			this.rootPath = rootPath; 
			// Keeps column order for the query text. A repeated name replaces the earlier
			// definition in its first position, while both columns still get result set entries.
			Map columnsDefinition = new LinkedHashMap();
			OdaDataSetHandle dataSetHandle = elementFactory.newOdaDataSet(
					commonName, "org.eclipse.birt.report.data.oda.xml.dataSet");
			// Links to the data source by name, matching the source that addDataSource creates
			// under commonName.
			dataSetHandle.setDataSource(commonName);
			dataSetHandle.setProperty("displayName", commonName);
			PropertyHandle resultSetPropertyHandle = dataSetHandle
					.getPropertyHandle("resultSet");
			PropertyHandle columnHintPropertyHandle = dataSetHandle
					.getPropertyHandle("columnHints");
			OdaResultSetColumn odaResultSetColumn = null;

			StringTokenizer stringTokenizer = null;
			ColumnHint columnHint = null;
			String columnName = "";
			String dataType = "";
			String xPath = "";
			String displayName = "";
			String colDef="";
			for (int i = 0; i < columns.size(); i++) {
				odaResultSetColumn = StructureFactory
						.createOdaResultSetColumn();
				// Each entry needs name, type and xpath tokens, or nextToken throws
				// NoSuchElementException. A fourth token becomes a column hint, the only place the
				// display name is kept.
				stringTokenizer = new StringTokenizer(columns.get(i), ";");
				columnName = stringTokenizer.nextToken().trim();
				dataType = stringTokenizer.nextToken().trim();
				xPath = stringTokenizer.nextToken().trim();
				if (stringTokenizer.hasMoreTokens() == true) {
					displayName = stringTokenizer.nextToken().trim();
					columnHint = StructureFactory.createColumnHint();
					columnHint.setProperty("columnName", columnName);
					columnHint.setProperty("displayName", displayName);
					columnHintPropertyHandle.addItem(columnHint);
				}
				odaResultSetColumn.setPosition(i + 1);
				odaResultSetColumn.setColumnName(columnName);
				// Maps the type token to a BIRT type through the Constants map; an unmapped type
				// yields null.
				odaResultSetColumn.setDataType((String) Constants
						.getDataTypeMapFromUsToBirt().get(dataType));
				resultSetPropertyHandle.addItem(odaResultSetColumn);
				colDef = "{" + columnName + ";" + dataType + ";"
						+ xPath + "}";
				columnsDefinition.put(columnName, colDef);
			}

			// Example: root "/r/row" and column "id;String;/a/id;Identifier" give
			// "table0#-TNAME-#table0#:#[/r/row]#:#{id;String;/a/id}".
			dataSetHandle.setProperty("queryText", createQueryText(rootPath,
					columnsDefinition));
			dataSetHandle.setPrivateDriverProperty("XML_FILE", fileName);

			libraryHandle.getDataSets().add(dataSetHandle);
		} catch (SemanticException e) {
			logger.log(Level.SEVERE,"SemanticException", e);
			throw new RuntimeException(e);
		}

	}

	/**
	 * Saves the library to the given location and closes the library handle.
	 * 
	 * @param location
	 */
	public void saveLibrary(String location) {
		logger.log(Level.FINE, "Save library file as " + commonName);
		try {
			// Writes location/commonName.rptlibrary and then closes the handle, so saving is the
			// last step for this object's library.
			libraryHandle.saveAs(new File(location, commonName
					+ ".rptlibrary").getAbsolutePath());
			libraryHandle.close();
		} catch (IOException e) {
			logger.log(Level.SEVERE,"IOException", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Creates the query text 
	 * @param rootPath
	 * @param columns the columns definition HashMap
	 * @return String the query text
	 */
	@SuppressWarnings("unchecked")
	private String createQueryText(String rootPath, Map columns) {
		    String temp = "";
			// An empty map leaves only the prefix, the root path and "]#:#"; otherwise the
			// definitions are joined with commas in insertion order.
			if (columns.isEmpty() == false) {
				Collection columnCollection = columns.values();
				Iterator itr = columnCollection.iterator();
				temp = itr.next().toString();
				while (itr.hasNext() == true) {
					temp = temp + "," + itr.next().toString();
				}
			}
			return "table0#-TNAME-#table0#:#[" + rootPath + "]#:#" + temp;
		}

	
}
