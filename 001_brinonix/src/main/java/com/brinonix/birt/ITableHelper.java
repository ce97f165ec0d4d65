/*
 * Declares the table variant of a report item helper; unlike a chart, it keeps several grouped
 * columns, several sorted columns with their directions, and the BIRT table handle.
 */
package com.brinonix.birt;

import java.util.List;
import java.util.Map;

import org.eclipse.birt.report.model.api.TableHandle;

public interface ITableHelper extends IReportItemHelper {

	public void addUpdateGroupColumns(List<Column> columns);
	
	public List<Column> getGroupedColumns();

	public void addUpdateColumns(List<Column> columns);

	public List<Column> getColumns();

	public void addUpdateSortedColumns(Map<String, String> sortedColumns);

	public Map<String, String> getSortedColumns();

	public TableHandle getTableHandle();

}
