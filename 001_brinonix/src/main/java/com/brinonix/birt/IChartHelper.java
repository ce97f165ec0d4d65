/*
 * Declares the chart-specific part of a report item helper: the x, y and grouping columns, the
 * chart type, the sort direction and the BIRT item behind the chart. These sit on top of the
 * shared filter, fetch-limit and column contract.
 */
package com.brinonix.birt;

import org.eclipse.birt.report.model.api.ExtendedItemHandle;

public interface IChartHelper extends IReportItemHelper {

	public static final String LINE_CHART = "Line Chart";
	
	public static final String BAR_CHART = "Bar Chart";
	
	public static final String PIE_CHART = "Pie Chart";

	/**
	 * ChartHelper's default direction matches ASCENDING's text.
	 */
	public static final String ASCENDING = "Ascending";
	
	public static final String DESCENDING = "Descending";

	public void addUpdateXColumn(Column column);

	public void addUpdateYColumn(Column column);

	public Column getXColumn() ;

	public Column getYColumn();

	public void setType(String type) ;

	public String getType();

	public ExtendedItemHandle getExtendedItem() ;

	public void addUpdateGroupColumn(Column column) ;
	
	public Column getGroupedColumn();

	public void addUpdateSortDirection(String sortDirection);

	/**
	 * 
	 * @return Sort Direction
	 */
	public String getSortDirection();

}
