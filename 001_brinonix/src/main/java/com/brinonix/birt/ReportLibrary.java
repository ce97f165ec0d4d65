/*
 * Static helpers that open a BIRT report library through a session and read its data sources, data
 * sets and data set columns. The logger and the fallback library file name are read once, when the
 * class loads, from the resource manager held by QREngine, so that manager must be set up before
 * any method here is first used. A caller opens a library with openLibrary, takes its data sets,
 * and passes an ODA data set to getAvailableColumns or getColumns. Those two methods turn result
 * set definitions plus column hints into Column objects.
 */
package com.brinonix.birt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.report.model.api.CachedMetaDataHandle;
import org.eclipse.birt.report.model.api.ColumnHintHandle;
import org.eclipse.birt.report.model.api.ComputedColumnHandle;
import org.eclipse.birt.report.model.api.DesignFileException;
import org.eclipse.birt.report.model.api.LibraryHandle;
import org.eclipse.birt.report.model.api.OdaDataSetHandle;
import org.eclipse.birt.report.model.api.OdaDataSourceHandle;
import org.eclipse.birt.report.model.api.OdaResultSetColumnHandle;
import org.eclipse.birt.report.model.api.SessionHandle;
import org.eclipse.birt.report.model.api.elements.structures.ResultSetColumn;

/**
 * Represents the properties and methods to communicate with the report library
 * and fetch report library artifacts.
 * 
 */
public class ReportLibrary {

	/**
	 * Shared by every static method and taken from the resource manager at class load.
	 */
	private static Logger logger;
	/**
	 * Library path that openLibrary uses when the caller passes null; it is itself null when the
	 * property is absent, because getQRProperties returns null in that case.
	 */
	private static String libraryFileName;

	static {
		// Runs once, when the class loads; a null resource manager here makes class initialisation
		// fail, and a null logger makes every later method fail on its first log call.
		ResourceManager resourceManager = QREngine.getResourceManager();
		logger = resourceManager.getLogger();
		libraryFileName = resourceManager
				.getQRProperties(ResourceManager.LIBRARY_FILE_NAME);
	}

	/**
	 * Opens and returns the report library to operate on it. Falls back to the
	 * configured library file when no file name is given.
	 * 
	 * @param sessionHandle
	 * @param fileName
	 * @return
	 */
	public static LibraryHandle openLibrary(SessionHandle sessionHandle,
			String fileName) {
		logger.log(Level.FINE, "opening library file " + fileName);
		try {
			// Only a null name selects the configured library file; an empty string is passed on
			// unchanged.
			if (fileName == null) {
				fileName = libraryFileName;
			}
			logger.log(Level.FINEST, "opening library file " + fileName);
			return sessionHandle.openLibrary(fileName);
		} catch (DesignFileException dfe) {
			logger.log(Level.SEVERE, "problem in opening library file "
					+ fileName, dfe);
			throw new RuntimeException(dfe);
		}
	}

	/**
	 * Fetch the first data source from library
	 * 
	 * @param libraryHandle
	 * @return
	 */
	public static OdaDataSourceHandle getDataSource(LibraryHandle libraryHandle) {
		logger.log(Level.FINE, "fetching datasource from library");
		// Takes only the first data source; an empty list makes get(0) throw
		// IndexOutOfBoundsException, and a data source of another type fails the cast.
		OdaDataSourceHandle odaDataSourceHandle = ((OdaDataSourceHandle) libraryHandle
				.getAllDataSources().get(0));

		return odaDataSourceHandle;
	}

	/**
	 * Fetch all the data sets from library
	 * 
	 * @param libraryHandle
	 * @return
	 */
	public static List getDataSets(LibraryHandle libraryHandle) {
		logger.log(Level.FINE, "fetching datasets from library");
		// Raw-typed list straight from the library, so callers must cast each element themselves.
		return libraryHandle.getAllDataSets();
	}

	/**
	 * fetch all column details which are added in dataset from source
	 * 
	 * @param odaDataSetHandle
	 * @return
	 */
	public static List<Column> getAvailableColumns(
			OdaDataSetHandle odaDataSetHandle) {
		logger.log(Level.FINE,
				"Get available columns from data set "
						+ odaDataSetHandle.getName());

		List<Column> listColumns = null;
		// Maps each column name to its display name from the data set's column hints; a later hint
		// for the same column name replaces an earlier one.
		Map<String, String> columnsHint = new HashMap<String, String>();
		Iterator itCols = odaDataSetHandle.getPropertyHandle("columnHints")
				.iterator();
		ColumnHintHandle cHint = null;
		while (itCols.hasNext()) {
			cHint = (ColumnHintHandle) itCols.next();
			columnsHint.put(cHint.getColumnName(), cHint.getDisplayName());
		}
		// Fill the column list with data set columns
		CachedMetaDataHandle cachedMetaDataHandle = odaDataSetHandle
				.getCachedMetaDataHandle();
		listColumns = new ArrayList<Column>();

		// Column definitions come from the cached result set metadata when it exists, otherwise
		// from the data set's own resultSet property.
		if (cachedMetaDataHandle != null) {
			// i.e. Dataset is bound to data source
			List getResultSets = cachedMetaDataHandle.getResultSet()
					.getListValue();
			// A null list gives an empty result rather than an error.
			if (getResultSets != null) {
				Iterator resultSetsIt = getResultSets.iterator();
				while (resultSetsIt.hasNext()) {
					ResultSetColumn columnDef = (ResultSetColumn) resultSetsIt
							.next();
					Column column = new Column();
					column.setName(columnDef.getColumnName());
					column.setDataType(columnDef.getDataType());
					column.setPosition(columnDef.getPosition());
					// The display name is set only when a hint supplies a non-null one; otherwise
					// the Column keeps its default.
					if (columnsHint.get(column.getName()) != null) {
						column.setDisplayName((String) columnsHint.get(column
								.getName()));
					}
					listColumns.add(column);
				}
			}
		} else {
			// Dataset is not bound with datasource
			Iterator resultSetIterator = odaDataSetHandle.getPropertyHandle(
					"resultSet").iterator();
			while (resultSetIterator.hasNext()) {
				OdaResultSetColumnHandle resultSetColumnHandle = (OdaResultSetColumnHandle) resultSetIterator
						.next();
				Column column = new Column();
				column.setName(resultSetColumnHandle.getColumnName());
				column.setDataType(resultSetColumnHandle.getDataType());
				column.setPosition(resultSetColumnHandle.getPosition());

				if (columnsHint.get(column.getName()) != null) {
					column.setDisplayName((String) columnsHint.get(column
							.getName()));
				}
				listColumns.add(column);
			}
		}
		// Order follows the result set definitions; for example, columns ID and NAME with the hint
		// NAME to Customer give two Columns, and only the second has display name Customer.
		return listColumns;
	}

	/**
	 * fetch all column details which are added in dataset from source
	 * 
	 * @param odaDataSetHandle
	 * @return
	 */
	public static Map<String, Column> getColumns(
			OdaDataSetHandle odaDataSetHandle) {
		logger.log(Level.FINE,
				"Get available columns from data set "
						+ odaDataSetHandle.getName());

		// Same extraction as getAvailableColumns, but the result is keyed by column name for
		// lookup and so loses the order; when two definitions share a name, the later one replaces
		// the earlier.
		Map<String, Column> mapColumns = null;
		Map<String, String> columnsHint = new HashMap<String, String>();
		Iterator itCols = odaDataSetHandle.getPropertyHandle("columnHints")
				.iterator();
		ColumnHintHandle cHint = null;
		while (itCols.hasNext()) {
			cHint = (ColumnHintHandle) itCols.next();
			columnsHint.put(cHint.getColumnName(), cHint.getDisplayName());
		}
		// Fill the column list with data set columns
		CachedMetaDataHandle cachedMetaDataHandle = odaDataSetHandle
				.getCachedMetaDataHandle();
		mapColumns = new HashMap<String, Column>();

		if (cachedMetaDataHandle != null) {
			// i.e. Dataset is bound to data source
			List getResultSets = cachedMetaDataHandle.getResultSet()
					.getListValue();
			if (getResultSets != null) {
				Iterator resultSetsIt = getResultSets.iterator();
				while (resultSetsIt.hasNext()) {
					ResultSetColumn columnDef = (ResultSetColumn) resultSetsIt
							.next();
					Column column = new Column();
					column.setName(columnDef.getColumnName());
					column.setDataType(columnDef.getDataType());
					column.setPosition(columnDef.getPosition());
					if (columnsHint.get(column.getName()) != null) {
						column.setDisplayName((String) columnsHint.get(column
								.getName()));
					}
					mapColumns.put(column.getName(), column);
				}
			}
		} else {
			// Dataset is not bound with datasource
			Iterator resultSetIterator = odaDataSetHandle.getPropertyHandle(
					"resultSet").iterator();
			while (resultSetIterator.hasNext()) {
				OdaResultSetColumnHandle resultSetColumnHandle = (OdaResultSetColumnHandle) resultSetIterator
						.next();
				Column column = new Column();
				column.setName(resultSetColumnHandle.getColumnName());
				column.setDataType(resultSetColumnHandle.getDataType());
				column.setPosition(resultSetColumnHandle.getPosition());

				if (columnsHint.get(column.getName()) != null) {
					column.setDisplayName((String) columnsHint.get(column
							.getName()));
				}
				mapColumns.put(column.getName(), column);
			}
		}
		return mapColumns;
	}

	/**
	 * Collects the data set's computed columns keyed by their names, with ComputedColumnHandle
	 * values; the method is package-private and raw-typed, and a duplicate name keeps the last
	 * handle.
	 */
	@SuppressWarnings("all")
	static Map getComputedColumnHandles(OdaDataSetHandle odaDataSetHandle) {
		Iterator it = null;
		Map mhColCols = null;
		mhColCols = new HashMap();

		it = odaDataSetHandle.computedColumnsIterator();
		ComputedColumnHandle cHandle;

		while (it.hasNext()) {
			cHandle = (ComputedColumnHandle) it.next();
			mhColCols.put(cHandle.getName(), cHandle);
		}

		return mhColCols;
	}
}
