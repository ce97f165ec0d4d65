/*
 * Holds the settings of one chart in a report design: the x, y and optional grouping columns, the
 * sort direction, the chart type, the filters and the fetch limit. The two-argument constructor
 * reads these out of a BIRT chart item. It takes the pie path for charts without axes and the axis
 * path otherwise, and uses the item's data set to find the grouping column by name. Callers can
 * then replace any setting through the addUpdate and set methods, and the getters pass the
 * settings on to whoever builds or runs the report. Both constructors take their logger from
 * QREngine, so QREngine's configuration must be initialised first.
 */
package com.brinonix.birt;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.component.Axis;
import org.eclipse.birt.chart.model.component.impl.SeriesImpl;
import org.eclipse.birt.chart.model.data.impl.QueryImpl;
import org.eclipse.birt.chart.model.data.impl.SeriesDefinitionImpl;
import org.eclipse.birt.chart.model.impl.ChartWithAxesImpl;
import org.eclipse.birt.chart.model.impl.ChartWithoutAxesImpl;
import org.eclipse.birt.report.model.api.DesignElementHandle;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.FilterConditionHandle;
import org.eclipse.birt.report.model.api.OdaDataSetHandle;
import org.eclipse.birt.report.model.api.PropertyHandle;
import org.eclipse.birt.report.model.api.extension.ExtendedElementException;

public class ChartHelper implements IChartHelper, Serializable{
	private transient Logger logger ;

	private Column xColumn ;

	private Column yColumn ;

	private Column groupColumn ;

	/**
	 * Holds a BIRT sorting value as text; it starts as "Ascending" and is replaced when the chart
	 * defines a sorting.
	 */
	private String sortDirection ;

	private String type ;

	private ExtendedItemHandle extendedItem ;

	private List<Filter> filters ;

	/**
	 * Stays 0 unless the item's first filter condition supplies a value or setFetchLimit is
	 * called.
	 */
	private int fetchLimit ;

	public static final long serialVersionUID = 10000000002L;

	/**
	 * Starts with empty x and y columns and no group, type, item or filters, for callers that fill
	 * the helper through the addUpdate methods.
	 */
	public ChartHelper() {
		//Initialize
		this.xColumn = new Column();
		this.yColumn = new Column();
		this.sortDirection = "Ascending" ;
		this.logger = QREngine.getResourceManager().getLogger();
		
		this.logger.log(Level.FINE, "Create chart helper object");
	}

	/**
	 * 
	 * @param extendedItemHandle
	 * @param filters
	 * @throws ExtendedElementException
	 */
	public ChartHelper(ExtendedItemHandle extendedItemHandle, List<Filter> filters) throws ExtendedElementException {

		//Initialize
		this.xColumn = new Column();
		this.yColumn = new Column();
		this.sortDirection = "Ascending";

		this.logger = QREngine.getResourceManager().getLogger();

		this.logger.log(Level.FINE, "Create chart helper object, extract values from extendedItemHandle");

		this.extendedItem = extendedItemHandle ;

		//Create map of ColumnName and Columns in DataSet, this is for fetching information relative to Group by
		Map<String, Column> columnsMap = new HashMap<String, Column>();
		// A chart with no bound data set leaves the map empty, so the grouping column looked up
		// below comes out null.
		OdaDataSetHandle dataSetHandle = (OdaDataSetHandle) this.extendedItem.getDataSet();
		if (dataSetHandle != null){
			columnsMap =  ReportLibrary.getColumns(dataSetHandle);
		}

		// The chart model is stored on the report item under the chart.instance property, and its
		// type string becomes this helper's type.
		Chart chart = (Chart) extendedItemHandle.getReportItem().getProperty("chart.instance");
		this.type = chart.getType();

		if(chart instanceof ChartWithoutAxesImpl){
			this.logger.log(Level.FINEST, "Chart is instance of ChartWithoutAxes");

			//This is for Pie chart
			//Get seriesDefinationImpl objects
			ChartWithoutAxesImpl chartWithoutAxesImpl = (ChartWithoutAxesImpl) chart;
			// The pie path takes the first base series definition for the category (x) column and
			// the first definition nested inside it for the value (y) column.
			SeriesDefinitionImpl xseriesDefinitionImpl = (SeriesDefinitionImpl) chartWithoutAxesImpl.getSeriesDefinitions().get(0);
			SeriesDefinitionImpl yseriesDefinitionImpl = (SeriesDefinitionImpl) xseriesDefinitionImpl.getSeriesDefinitions().get(0);

			//Get x and y columns
			Iterator iterator = xseriesDefinitionImpl.getSeries().iterator();
			// Each loop keeps only the last series' column name, so when there are several series
			// the final one wins.
			while(iterator.hasNext())
			{
				SeriesImpl seriesImpl = (SeriesImpl) iterator.next();
				QueryImpl queryImpl = (QueryImpl) seriesImpl.getDataDefinition().get(0);
				this.xColumn.setName(getName(queryImpl.getDefinition()) );
			}

			iterator = yseriesDefinitionImpl.getSeries().iterator();
			while(iterator.hasNext())
			{
				SeriesImpl seriesImpl = (SeriesImpl) iterator.next();
				// Pie charts have no axis titles, so the y display name comes from the series
				// identifier instead.
				this.yColumn.setDisplayName((String) seriesImpl.getSeriesIdentifier());
				QueryImpl queryImpl = (QueryImpl) seriesImpl.getDataDefinition().get(0);
				this.yColumn.setName(getName(queryImpl.getDefinition()));
			}
			
			// Grouping applies only when the value series definition has a query; that
			// definition's sorting then sets the direction, and without a sorting the direction
			// falls back to Ascending.
			if(yseriesDefinitionImpl.getQuery().getDefinition() != null){
				this.groupColumn = columnsMap.get(getName(yseriesDefinitionImpl.getQuery().getDefinition()));
				this.sortDirection = yseriesDefinitionImpl.getSorting() != null ? yseriesDefinitionImpl.getSorting().toString() : "Ascending";
			}

		}else{
			this.logger.log(Level.FINEST, "Chart is instance of ChartWithAxes");
			//For other than Pie chart
			ChartWithAxesImpl chartWithAxesImpl = (ChartWithAxesImpl) chart;
			// The axis path reads the first primary base axis as x and its primary orthogonal axis
			// as y, and takes the display names from their title captions.
			Axis xAxis = (Axis) chartWithAxesImpl.getPrimaryBaseAxes()[0];
			Axis yAxis = chartWithAxesImpl.getPrimaryOrthogonalAxis(xAxis);
			
			this.xColumn.setDisplayName(xAxis.getTitle().getCaption().getValue());
			this.yColumn.setDisplayName(yAxis.getTitle().getCaption().getValue());
			
			SeriesDefinitionImpl seriesDefinitionImpl = (SeriesDefinitionImpl) xAxis.getSeriesDefinitions().get(0);
			// ReportDesign sorts bar and line charts on the category (x) definition.
			this.sortDirection = seriesDefinitionImpl.getSorting() != null ? seriesDefinitionImpl.getSorting().toString(): "Ascending";
			Iterator iter = seriesDefinitionImpl.getSeries().iterator();
			while(iter.hasNext())
			{
				SeriesImpl seriesImpl = (SeriesImpl) iter.next();
				QueryImpl queryImpl = (QueryImpl) seriesImpl.getDataDefinition().get(0);
				this.xColumn.setName(getName(queryImpl.getDefinition()));
			}
			seriesDefinitionImpl = (SeriesDefinitionImpl) yAxis.getSeriesDefinitions().get(0);
			Iterator iter1 = seriesDefinitionImpl.getSeries().iterator();
			while(iter1.hasNext())
			{
				SeriesImpl seriesImpl = (SeriesImpl) iter1.next();
				QueryImpl queryImpl = (QueryImpl) seriesImpl.getDataDefinition().get(0);
				this.yColumn.setName(getName(queryImpl.getDefinition()));
			}
			
			// Unlike the pie path, the grouping step here leaves the sort direction unchanged.
			if(seriesDefinitionImpl.getQuery().getDefinition() != null){
				this.groupColumn = columnsMap.get(getName(seriesDefinitionImpl.getQuery().getDefinition()));
			}
		}

		//Read Filters and FetchLimit by ExtendedItemHandle
		this.logger.log(Level.FINEST, "Assign value to filters and fetchLimit variables");
		// The filters passed in are stored as given; they are separate from the item's own filter
		// property, which is read below only for the fetch limit.
		this.filters = filters;
		// Only the first filter condition is read, and its first value is parsed as the fetch
		// limit. For example "100" gives 100, a non-numeric value throws NumberFormatException,
		// and with no condition the limit stays 0.
		PropertyHandle ch = this.extendedItem.getPropertyHandle("filter");
		
		Iterator iterator= ch.iterator(); 
		if(iterator.hasNext()){
			FilterConditionHandle filterConditionHandle = (FilterConditionHandle)iterator.next();
			this.fetchLimit =  Integer.parseInt(filterConditionHandle.getValue1());
		}
	}
	
	public void addUpdateXColumn(Column column) {
		this.xColumn = column;
	}

	public void addUpdateYColumn(Column column) {
		this.yColumn = column;
	}

	public void addUpdateColumns(List<Column> columns) {
		// Fewer than two columns is rejected, and any columns after the first two are ignored.
		if (columns.size() < 2) {
			throw new IllegalArgumentException("ChartHelper.addUpdateColumns() requires 2 columns in X-Y order");
		}

		addUpdateXColumn(columns.get(0));
		addUpdateYColumn(columns.get(1));
	}

	public Column getXColumn() {
		return this.xColumn ;
	}

	public Column getYColumn() {
		return this.yColumn ;
	}
	public void addUpdateGroupColumn(Column column) {
		this.groupColumn = column;
	}

	public void addUpdateGroupColumns(List<Column> columns) {
		// More than one column is rejected because a chart groups on at most one column; an empty
		// list clears the grouping.
		if (columns.size() > 1) {
			throw new IllegalArgumentException("ChartHelper.addUpdateGroupColumns() can only have one grouping column");
		}

		if (columns.size() == 1) {
			this.groupColumn = columns.get(0);
		} else {
			this.groupColumn = null;
		}
	}

	public Column getGroupedColumn() {
		return this.groupColumn ;
	}

	public void addUpdateSortDirection(String sortDirection) {
		
		this.sortDirection = sortDirection;
	}
	public void addUpdateSortedColumns(Map<String, String> columns) {
		// The map must have exactly one key. Only its value, the direction, is kept; the
		// column-name key is not stored.
		if (columns.keySet().size() != 1) {
			throw new IllegalArgumentException("ChartHelper.addUpdateSortColumns() can only have one sorting column");
		}

		String key = null;
		Iterator i = columns.keySet().iterator();
		if(i.hasNext()){
			key = (String) i.next();
			addUpdateSortDirection(columns.get(key));
		}

	}
	
	public boolean isRunnable() {
		// Both constructors create the two columns, so this turns false only if null is passed to
		// addUpdateXColumn or addUpdateYColumn.
		return getXColumn() != null && getYColumn() != null;
	}
	
	public String getSortDirection() {
		return sortDirection;
	}

	public List<Filter> getFilters() {
		return this.filters;
	}

	public void addUpdateFilters(List<Filter> filters) {
		this.filters = filters;
	}

	public int getFetchLimit() {
		return this.fetchLimit ;
	}

	public void setFetchLimit(int fetch) {
		this.fetchLimit = fetch ;
	}

	public void setType(String typeIN) {
		this.type = typeIN ;
	}

	public String getType(){
		return this.type ;
	}

	//Get DataSetColumn- Name
	private String getName(String rowDefinition){
		// Strips the row["..."] wrapper from a BIRT column binding and trims the result, so
		// row["Region"] becomes Region. A string without the wrapper is only trimmed, and null or
		// empty input returns null.
		String name = null ;

		if(rowDefinition == null || rowDefinition.length() == 0){
			return name;
		}
		name = rowDefinition.replace("row[\"","");
		name = name.replace("\"]","");
		return name.trim();
	}

	public ExtendedItemHandle getExtendedItem() {
		return this.extendedItem;
	}
	
	public DesignElementHandle getItemHandle() {
		return null;
	}

}
