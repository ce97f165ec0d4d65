/*
 * Builds a model of a BIRT table's layout from its TableHandle: the displayed columns, the group
 * columns, sort directions and a fetch limit, plus filters supplied by the caller. The
 * two-argument constructor reads all of this from the handle once, using the columns of the
 * table's ODA data set to fill in data types and group columns. After that, the addUpdate and set
 * methods replace whole lists or maps without touching the handle. The no-argument constructor
 * only sets the logger, leaving every collection null and the fetch limit zero.
 */
package com.brinonix.birt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.report.model.api.CellHandle;
import org.eclipse.birt.report.model.api.DataItemHandle;
import org.eclipse.birt.report.model.api.FilterConditionHandle;
import org.eclipse.birt.report.model.api.LabelHandle;
import org.eclipse.birt.report.model.api.OdaDataSetHandle;
import org.eclipse.birt.report.model.api.PropertyHandle;
import org.eclipse.birt.report.model.api.RowHandle;
import org.eclipse.birt.report.model.api.SlotHandle;
import org.eclipse.birt.report.model.api.SortKeyHandle;
import org.eclipse.birt.report.model.api.TableGroupHandle;
import org.eclipse.birt.report.model.api.TableHandle;

/**
 * Represents various properties of a table like columns to display, columns to
 * group, sort etc...
 * 
 */
public class TableHelper implements ITableHelper {

	public static final long serialVersionUID = 10000000005L;

	/*
	 * Private members
	 */
	private TableHandle tableHandle;
	private Logger logger;
	private List<Filter> filters;
	private List<Column> group;
	private List<Column> columns;
	private Map<String, String> sortedColumn;

	/**
	 * Zero unless the table has a filter or setFetchLimit is called.
	 */
	private int fetchLimit;

	/*
	 * Constructor
	 */
	public TableHelper() {
		logger = QREngine.getResourceManager().getLogger();
	}

	/*
	 * Constructor
	 */
	public TableHelper(TableHandle handle, List<Filter> filterList) {		
		tableHandle = handle;
		logger = QREngine.getResourceManager().getLogger();
		logger.log(Level.FINEST, "Setting filters");
		filters = filterList;
		logger = QREngine.getResourceManager().getLogger();
		Map<String, Column> columnsMap = new HashMap<String, Column>();
		// A data set of another type fails this cast. Without an ODA data set the map stays empty,
		// so every column gets a null data type and every group entry is null.
		OdaDataSetHandle ds = (OdaDataSetHandle) handle.getDataSet();
		if (ds != null){
			columnsMap = ReportLibrary.getColumns(ds);
		}
		// Only the first header row and the first detail row are read.
		RowHandle tableHeaderHandle = (RowHandle) handle.getHeader().get(0);
		SlotHandle slot = tableHeaderHandle.getCells();
		boolean headerCellExist = false;
		// Header labels are used only when the header row has cells, and they are paired with
		// detail cells by position; a header row shorter than the detail row makes
		// headerIterator.next() throw NoSuchElementException.
		if (slot.getCount() > 0) {
			headerCellExist = true;
		}
		Iterator headerIterator = slot.iterator();

		RowHandle tackleRowHandle = (RowHandle) handle.getDetail().get(0);
		Iterator cellIterator = tackleRowHandle.getCells().iterator();
		logger.log(Level.FINEST, "Setting Columns objects");
		columns = new ArrayList<Column>();
		CellHandle th = null;
		DataItemHandle dih = null;
		LabelHandle lh = null;
		Column col = null;
		TableGroupHandle tgh = null;
		while (cellIterator.hasNext()) {
			th = (CellHandle) cellIterator.next();
			// Each detail cell must hold a data item as its first content, and that item's bound
			// result set column name becomes the column name.
			dih = (DataItemHandle) th.getContent().get(0);
			col = new Column();
			col.setName(dih.getResultSetColumn());
			// The type comes from the data set's column of that name, when there is one.
			col.setDataType(columnsMap.containsKey(col.getName()) ? columnsMap.get(col.getName()).getDataType() : null);
			if (headerCellExist) {
				// the header cell in the same position holds the display name
				th = (CellHandle) headerIterator.next();
				// The header cell's first content must be a label, whose text becomes the display
				// name.
				lh = (LabelHandle) th.getContent().get(0);
				col.setDisplayName(lh.getText());
			}

			columns.add(col);

		}
		logger.log(Level.FINEST, "Setting group columns ");
		slot = handle.getGroups();
		group = new ArrayList<Column>();
		cellIterator = slot.iterator();
		col = null;
		while (cellIterator.hasNext()) {
			tgh = (TableGroupHandle) cellIterator.next();
			// Groups are matched to data set columns by the group's own name; a group whose name
			// differs from every column adds null to the list.
			group.add(columnsMap.get(tgh.getName()));
		}

		logger.log(Level.FINEST, "Setting sorted columns ");
		sortedColumn = new HashMap<String, String>();
		PropertyHandle ph = handle.getPropertyHandle("sort");
		cellIterator = ph.iterator();
		while (cellIterator.hasNext()) {
			SortKeyHandle skh = (SortKeyHandle) cellIterator.next();
			// A key such as row["amount"] is stored as amount; a later sort key on the same column
			// replaces the earlier direction.
			sortedColumn.put(getName(skh.getKey()), skh.getDirection());

		}
		logger.log(Level.FINEST, "Setting fetch limit ");
		// only the first filter carries the fetch limit
		cellIterator = handle.getPropertyHandle("filter").iterator();
		while (cellIterator.hasNext()) {
			FilterConditionHandle filterHandle = (FilterConditionHandle) cellIterator
					.next();
			// The first filter's first value must parse as an integer, otherwise
			// NumberFormatException escapes the constructor; for example, value 100 gives a fetch
			// limit of 100.
			fetchLimit = Integer.parseInt(filterHandle.getValue1());
			break;
		}
	}

	/**
	 * Returns true if this table can be run i.e. contains sufficient
	 * information to run on server. e.g. table with atleast 1 column can be run
	 * on server.
	 */
	public boolean isRunnable() {
		// A table with no columns is not runnable, and neither is one built with the no-argument
		// constructor before addUpdateColumns is called.
		return (columns != null && !(columns.isEmpty()));
	}

	public void addUpdateGroupColumns(List<Column> columnsName) {
		// Stores the caller's list itself, so later changes to that list show up here.
		group = columnsName;
	}

	public void addUpdateColumns(List<Column> columnsName) {
		columns = columnsName;
	}

	public void addUpdateSortedColumns(Map<String, String> sortKeyDirection) {
		this.sortedColumn = sortKeyDirection;
	}

	public List<Column> getGroupedColumns() {

		return group;
	}

	public List<Column> getColumns() {

		return columns;
	}

	public Map<String, String> getSortedColumns() {

		return sortedColumn;
	}

	public TableHandle getTableHandle() {
		return tableHandle;
	}

	public void addUpdateFilters(List<Filter> filters) {
		this.filters = filters;
	}

	public int getFetchLimit() {
		return this.fetchLimit;
	}

	public List<Filter> getFilters() {
		return filters;
	}

	public void setFetchLimit(int fetch) {
		this.fetchLimit = fetch;
	}

	/*
	 * Strips the row["..."] wrapper from a sort key expression.
	 */
	private String getName(String key) {

		// Both markers are removed wherever they occur, so row["a"]+row["b"] becomes a+b rather
		// than a single name.
		key = key.replace("row[\"", "");
		key = key.replace("\"]", "");
		return key;

	}

}
