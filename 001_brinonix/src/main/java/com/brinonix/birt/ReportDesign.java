/*
 * Builds and edits a BIRT report design that holds one data source, one data set, one table, one
 * chart and a page title. openDesign must run first: it opens a file or creates an empty design,
 * swaps the design's styles for copies built by the ResourceManager, and rebuilds the table and
 * chart helpers from existing body items using filters read from the first data set.
 * addUpdateTable and addUpdateChart drop the previously tracked item and build a new one bound to
 * the first data set, with computed column bindings, sorting or grouping, and a row-number fetch
 * limit. They also push filters onto the data set and store a fresh helper. Data sources and data
 * sets are replaced at slot index 0, either from handles or from .rptlibrary files found through
 * the session's resource locator, and saveReport writes the design and then closes it.
 */
package com.brinonix.birt;

import com.brinonix.report.util.DateFormatUtil;
import com.ibm.icu.util.ULocale;

import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.ChartWithAxes;
import org.eclipse.birt.chart.model.ChartWithoutAxes;
import org.eclipse.birt.chart.model.attribute.Anchor;
import org.eclipse.birt.chart.model.attribute.AxisType;
import org.eclipse.birt.chart.model.attribute.ChartDimension;
import org.eclipse.birt.chart.model.attribute.DataType;
import org.eclipse.birt.chart.model.attribute.IntersectionType;
import org.eclipse.birt.chart.model.attribute.Orientation;
import org.eclipse.birt.chart.model.attribute.Position;
import org.eclipse.birt.chart.model.attribute.SortOption;
import org.eclipse.birt.chart.model.attribute.TickStyle;
import org.eclipse.birt.chart.model.attribute.impl.ColorDefinitionImpl;
import org.eclipse.birt.chart.model.component.Axis;
import org.eclipse.birt.chart.model.component.Series;
import org.eclipse.birt.chart.model.component.impl.SeriesImpl;
import org.eclipse.birt.chart.model.data.BaseSampleData;
import org.eclipse.birt.chart.model.data.DataFactory;
import org.eclipse.birt.chart.model.data.OrthogonalSampleData;
import org.eclipse.birt.chart.model.data.Query;
import org.eclipse.birt.chart.model.data.SampleData;
import org.eclipse.birt.chart.model.data.SeriesDefinition;
import org.eclipse.birt.chart.model.data.SeriesGrouping;
import org.eclipse.birt.chart.model.data.impl.QueryImpl;
import org.eclipse.birt.chart.model.data.impl.SeriesDefinitionImpl;
import org.eclipse.birt.chart.model.impl.ChartWithAxesImpl;
import org.eclipse.birt.chart.model.impl.ChartWithoutAxesImpl;
import org.eclipse.birt.chart.model.layout.Legend;
import org.eclipse.birt.chart.model.layout.Plot;
import org.eclipse.birt.chart.model.type.BarSeries;
import org.eclipse.birt.chart.model.type.LineSeries;
import org.eclipse.birt.chart.model.type.PieSeries;
import org.eclipse.birt.chart.model.type.impl.BarSeriesImpl;
import org.eclipse.birt.chart.model.type.impl.LineSeriesImpl;
import org.eclipse.birt.chart.model.type.impl.PieSeriesImpl;
import org.eclipse.birt.core.data.ExpressionUtil;
import org.eclipse.birt.report.data.adapter.internal.adapter.ExpressionAdapter;
import org.eclipse.birt.report.model.api.CellHandle;
import org.eclipse.birt.report.model.api.ColumnHandle;
import org.eclipse.birt.report.model.api.ComputedColumnHandle;
import org.eclipse.birt.report.model.api.DataItemHandle;
import org.eclipse.birt.report.model.api.DesignFileException;
import org.eclipse.birt.report.model.api.ElementFactory;
import org.eclipse.birt.report.model.api.ExtendedItemHandle;
import org.eclipse.birt.report.model.api.FilterConditionHandle;
import org.eclipse.birt.report.model.api.IResourceLocator;
import org.eclipse.birt.report.model.api.LabelHandle;
import org.eclipse.birt.report.model.api.LibraryHandle;
import org.eclipse.birt.report.model.api.OdaDataSetHandle;
import org.eclipse.birt.report.model.api.OdaDataSourceHandle;
import org.eclipse.birt.report.model.api.PropertyHandle;
import org.eclipse.birt.report.model.api.ReportDesignHandle;
import org.eclipse.birt.report.model.api.RowHandle;
import org.eclipse.birt.report.model.api.SessionHandle;
import org.eclipse.birt.report.model.api.SimpleMasterPageHandle;
import org.eclipse.birt.report.model.api.SlotHandle;
import org.eclipse.birt.report.model.api.StructureFactory;
import org.eclipse.birt.report.model.api.StyleHandle;
import org.eclipse.birt.report.model.api.TableGroupHandle;
import org.eclipse.birt.report.model.api.TableHandle;
import org.eclipse.birt.report.model.api.activity.SemanticException;
import org.eclipse.birt.report.model.api.command.ContentException;
import org.eclipse.birt.report.model.api.command.LibraryException;
import org.eclipse.birt.report.model.api.command.NameException;
import org.eclipse.birt.report.model.api.command.StyleException;
import org.eclipse.birt.report.model.api.elements.structures.ComputedColumn;
import org.eclipse.birt.report.model.api.elements.structures.FilterCondition;
import org.eclipse.birt.report.model.api.elements.structures.SortKey;

/**
 * ReportDesign class represents a complete report design and defines the
 * entry-point into the Report Driver API. A report design is a hierarchical
 * representation of the elements of the report.
 * 
 * It allows developers to create a new report design and populate it with data,
 * which has features like define data and add chart and tables. It also allows
 * users to update existing report design by adding, deleting or editing table
 * and chart.
 */

public class ReportDesign implements IReportHelper, Serializable
{
	/**
	 * Session used to open or create the design and to supply the locale for localized column
	 * names in table headers, bar series identifiers and axis titles.
	 */
	private SessionHandle sessionHandle;
	private Logger logger;
	private static final long serialVersionUID = 100000000L;
	
	/**
	 * The design being edited; it is null until openDesign runs, and most methods dereference it,
	 * so openDesign must be called before them.
	 */
	private ReportDesignHandle reportDesignHandle;
	/**
	 * Helper for the table currently tracked in the body; deleteTable drops its handle and clears
	 * it, and isRunnable consults it before the chart helper.
	 */
	private ITableHelper tableHelper;
	/**
	 * Helper for the tracked chart item; openDesign and addUpdateChart set it and deleteChart
	 * clears it.
	 */
	private IChartHelper chartHelper;
	private ElementFactory elementFactory;

	/**
	 * Style handles built by the ResourceManager in openDesign; copies of them are pasted into the
	 * design, while tableStyle and tableCellStyle are also tested for null to decide whether the
	 * table and its detail cells get a style name.
	 */
	private StyleHandle tableStyle;
	private StyleHandle tableHeaderStyle;
	private StyleHandle tableCellStyle;
	private StyleHandle titleStyle;
	private StyleHandle chartStyle;
	/**
	 * Pattern applied to date-time detail columns in addUpdateTable; setCustomDateFormat replaces
	 * it, and a null value turns the custom format off.
	 */
	private String customDateFormat = "MM/dd/yyyy";
	/**
	 * Maximum number of characters kept per column when addUpdateTable is asked to truncate, read
	 * once from the maxColumnSize property.
	 */
	private final int columnWidth;
	/**
	 * Output format written onto each new chart item; openDesign overrides this default with the
	 * chartOutputFormat property when it is present.
	 */
	private String chartOutputFormat = "JPG";

	/**
	 * Path of the opened file; it stays null for a newly created design unless setDesignPath is
	 * called.
	 */
	private String designPath;

	/**
	 * Creates an instance of ReportDesign using the given session handle.
	 * @param session - session handle, required for parsing report design
	 */
	public ReportDesign(SessionHandle session)
	{
		this.sessionHandle = session;
		this.logger = QREngine.getResourceManager().getLogger();
		// Integer.parseInt throws NumberFormatException if the property is absent or is not a
		// whole number, so construction fails in that case.
		this.columnWidth = Integer.parseInt(QREngine.getResourceManager().getQRProperties("maxColumnSize"));		
	}

	/**
	 * Opens or creates new report design file.
	 * 
	 * @param designName - report design file name with full path
	 * @return always true; failures are rethrown as RuntimeException
	 */
	public boolean openDesign(String designName)
	{
		try
		{			
			// A null name means starting from an empty design instead of reading a file.
			if (designName != null)
			{
				logger.log(Level.FINE, "Opening design file " + designName);
				reportDesignHandle = sessionHandle.openDesign(designName);
				this.designPath = designName;
			}
			else
			{
				logger.log(Level.FINE, "Creating new design");
				reportDesignHandle = sessionHandle.createDesign();
			}
			// The factory belongs to this design and creates every element added later, so it is
			// refreshed on each open.
			this.elementFactory = reportDesignHandle.getElementFactory();
			ResourceManager resourceManager = QREngine.getResourceManager();
			HashMap<String, StyleHandle> tableStyleMap = resourceManager.getTableProperties(elementFactory);

			logger.log(Level.FINEST, "Drop existing style handles");
			// All existing styles are collected before any is dropped, so the drops do not change
			// the slot while it is being iterated; stylesSize is taken before the loop and equals
			// the list length.
			SlotHandle slotHandle = reportDesignHandle.getStyles();
			int stylesSize = slotHandle.getCount();
			Iterator iterator = slotHandle.iterator();
			ArrayList<StyleHandle> styleList = new ArrayList<StyleHandle>();
			
			while (iterator.hasNext())
			{
				StyleHandle styleHandle = (StyleHandle) iterator.next();
				styleList.add(styleHandle);
			}
			
			for (int i = 0; i < stylesSize; i++)
			{
				reportDesignHandle.getStyles().drop(styleList.get(i));
			}

			logger.log(Level.FINEST, "Add new style handles");
			this.tableStyle = tableStyleMap.get("table");
			this.tableHeaderStyle = tableStyleMap.get("header");
			this.tableCellStyle = tableStyleMap.get("cell");
			// The setting is made on the cell style before the copies are pasted below.
			tableCellStyle.setShowIfBlank(false);
			this.titleStyle = resourceManager.getTitleProperties(elementFactory);
			this.chartStyle = resourceManager.getChartProperties(elementFactory);
			// Copies are pasted rather than the handles themselves; the fields keep the handles
			// returned by the ResourceManager.
			reportDesignHandle.getStyles().paste(this.titleStyle.copy());
			reportDesignHandle.getStyles().paste(this.tableStyle.copy());
			reportDesignHandle.getStyles().paste(this.tableCellStyle.copy());
			reportDesignHandle.getStyles().paste(this.tableHeaderStyle.copy());
			reportDesignHandle.getStyles().paste(this.chartStyle.copy());

			//for chart output format
			if (resourceManager.getQRProperties("chartOutputFormat") != null)
			{
				this.chartOutputFormat = resourceManager.getQRProperties("chartOutputFormat");
			}

			logger.log(Level.FINEST, "Looking for filters...");
			List<Filter> filters = null;
			OdaDataSetHandle odaDataSetHandle = null;
			// Only the first data set is read. Its filters, or null when it has none, are handed
			// to the helpers rebuilt below.
			if (reportDesignHandle.getDataSets().getCount() > 0)
			{
				odaDataSetHandle = (OdaDataSetHandle) reportDesignHandle.getDataSets().get(0);
				filters = getFilters(odaDataSetHandle);
				if (filters != null)
				{
					logger.log(Level.FINEST, "Found " + filters.size() + " filters");
				}
			}

			//This is to check if there is table or chart object existing in report design
			if (reportDesignHandle.getBody().getContents() != null)
			{
				// Every body item is examined, so if several tables or charts exist, the last of
				// each kind becomes the tracked helper; other item types are ignored.
				for (Object handle : reportDesignHandle.getBody().getContents())
				{
					logger.log(Level.FINEST, "Found an existing table handle");
					if (handle instanceof TableHandle)
					{
						this.tableHelper = new TableHelper((TableHandle) handle, filters);
					}
					if (handle instanceof ExtendedItemHandle)
					{
						logger.log(Level.FINEST, "Found an existing chart helper");
						this.chartHelper = new ChartHelper((ExtendedItemHandle) handle, filters);
					}
				}
			}

		}
		catch (DesignFileException designFileException)
		{
			// Each model exception is logged and rethrown unchecked, so a caller sees a
			// RuntimeException and never a false return.
			logger.log(Level.SEVERE, "DesignFileException", designFileException);
			throw new RuntimeException(designFileException);
		}
		catch (NameException nameException)
		{
			logger.log(Level.SEVERE, "NameException", nameException);
			throw new RuntimeException(nameException);
		}
		catch (ContentException contentException)
		{
			logger.log(Level.SEVERE, "ContentException", contentException);
			throw new RuntimeException(contentException);
		}
		catch (SemanticException semanticException)
		{
			logger.log(Level.SEVERE, "SemanticException", semanticException);
			throw new RuntimeException(semanticException);
		}
		return true;
	}

	/**
	 * Adds or updates a table to report design.
	 * 
	 * @param tableHelperIN - this object will contain data for populating table on report
	 * @param isTruncate set truncate expression if true
	 * @return helper for the newly added table
	 */
	public ITableHelper addUpdateTable(ITableHelper tableHelperIN, boolean isTruncate)
	{
		try
		{
			logger.log(Level.FINEST, "Delete existing table handle");
			// A table from openDesign or from an earlier call is dropped, so the body keeps only
			// the one table built here.
			tableHelper = getTable();
			if (tableHelper != null && tableHelper.getTableHandle() != null)
			{
				deleteTable();
			}

			List<Column> columns = tableHelperIN.getColumns();
			logger.log(Level.FINEST, "Create new table with columns " + columns);
			// The table gets one column per requested Column and is created with no name.
			TableHandle tableHandle = elementFactory.newTableItem(null, columns.size()); //new table
			tableHandle.setWidth("100%");
			// Binds the table to the first data set; getDataSet returns null when the design has
			// none.
			tableHandle.setDataSet(getDataSet());

			logger.log(Level.FINEST, "Adding computed column");
			ComputedColumn computedColumn = null;
			PropertyHandle computedPropertyHandle = tableHandle.getColumnBindings();
			ReportLibrary.getComputedColumnHandles(this.getDataSet());
			
			// Each column gets a binding named after the column whose expression reads the data
			// set row, so the detail data items below can refer to it by name.
			for (int i = 0; i < columns.size(); i++)
			{
				computedColumn = StructureFactory.createComputedColumn();
				String name = columns.get(i).getName();
				computedColumn.setName(name);
				String expression = null;
				// A name keeps its case when, lowercased, it matches bf_<anything>_<digits> or
				// does not start with bf_; any other bf_ name is upper-cased. For example,
				// "bf_sales_2" and "Region" stay as given, while "bf_region" becomes "BF_REGION".
				String columnName = (name.toLowerCase().matches("^bf_.*_\\d+$") || !name.toLowerCase().startsWith("bf_")) ? name : name.toUpperCase();
				if (isTruncate)
				{
					// With columnWidth 30 and column "Region", the expression becomes
					// if(dataSetRow["Region"] !=null)  dataSetRow["Region"].substr(0,30), which
					// keeps the first 30 characters of non-null values.
					expression = "if(dataSetRow[\"" + columnName + "\"] !=null)  dataSetRow[\"" + columnName + "\"].substr(0," + columnWidth + ")";
				}
				else
				{
					//handle [BF_ name case
                    expression = "dataSetRow[\"" + columnName + "\"]"; 
				}
				computedColumn.setExpression(expression);
				computedPropertyHandle.addItem(computedColumn);

			}

			logger.log(Level.FINEST, "Adding table header");
			// A new table has one header row; its cell i receives the label for column i, so
			// header order matches column order.
			RowHandle tableheader = (RowHandle) tableHandle.getHeader().get(0);
			tableheader.setStyleName("header");
			LabelHandle labelHandle = null;
			CellHandle cellHandle = null;
			for (int i = 0; i < columns.size(); i++)
			{
				// Element names include the index, so two columns with the same display name still
				// get distinct names, such as label_0_Region and label_1_Region.
				labelHandle = elementFactory.newLabel("label_" + i + "_" + columns.get(i).getLocalizedDisplayName(sessionHandle.getULocale())); //create a lable handle object
				labelHandle.setText(columns.get(i).getLocalizedDisplayName(sessionHandle.getULocale()));
				cellHandle = (CellHandle) tableheader.getCells().get(i);
				cellHandle.setProperty("textAlign", "left");
				cellHandle.getContent().add(labelHandle);
			}

			logger.log(Level.FINEST, "Adding table detail");
			DataItemHandle dataItemHandle = null;
			// The first detail row holds one data item per column, right-aligned for decimal,
			// integer and float types and left-aligned otherwise.
			RowHandle tabledetail = (RowHandle) tableHandle.getDetail().get(0);
			for (int i = 0; i < columns.size(); i++)
			{
				cellHandle = (CellHandle) tabledetail.getCells().get(i);
				cellHandle.setProperty("textAlign", getDefaultAlignment(columns.get(i).getDataType()));
				String name = columns.get(i).getName();
				dataItemHandle = elementFactory.newDataItem("data_" + i + "_" + name); //create a dataItem handle object
				// Only columns whose data type is exactly "date-time" get the custom pattern, and
				// only while customDateFormat is not null.
				if ("date-time".equals(columns.get(i).getDataType()) && customDateFormat != null)
				{
					dataItemHandle.getPrivateStyle().setDateTimeFormatCategory("Custom");
					dataItemHandle.getPrivateStyle().setDateTimeFormat(customDateFormat);
				}
				// Refers to the binding of the same name created above.
				dataItemHandle.setResultSetColumn(name);
				if (this.tableCellStyle != null)
				{
					cellHandle.setStyleName("cell");
				}
				cellHandle.getContent().add(dataItemHandle);
				
			}

			List<Column> groupColumns = tableHelperIN.getGroupedColumns();
			logger.log(Level.FINEST, "Adding table group");
			// Groups are optional; a null or empty list leaves the table ungrouped and skips all
			// of the aggregation rewriting below.
			if (groupColumns != null && groupColumns.size() > 0)
			{
				String groupName = null;
				TableGroupHandle tableGroupHandle = null;
				RowHandle groupHeader = null;
				cellHandle = null;
				dataItemHandle = null;
				RowHandle groupFooter = null;
				ArrayList<String> columnsName = new ArrayList<String>();
				for (int i = 0; i < groupColumns.size(); i++)
				{
					// The trimmed name is used for the group name, its key expression and the
					// aggregateOn lookup, so a group column has to match a bound column name after
					// trimming.
					groupName = groupColumns.get(i).getName().trim();
					logger.log(Level.FINEST, "Add new group " + groupName);
					columnsName.add(groupName);
					tableGroupHandle = elementFactory.newTableGroup(); //create a tableGroup handle object
					tableGroupHandle.setName(groupName);
					// Groups are appended in list order, each keyed on the binding of the same
					// name.
					tableGroupHandle.setKeyExpr("row[\"" + groupName + "\"]");
					tableHandle.getGroups().add(tableGroupHandle);

					logger.log(Level.FINEST, "Add group header");
					// Width of the detail row, which equals columns.size(). The group header row
					// gets that many cells, with the group value in the first cell and the cell
					// style on all of them.
					int noOfColumns = ((RowHandle) tableHandle.getDetail().get(0)).getCells().getCount();
					groupHeader = elementFactory.newTableRow(noOfColumns); //create a rowHandle object
					cellHandle = (CellHandle) groupHeader.getCells().get(0);
					cellHandle.setStyleName("cell");
					dataItemHandle = elementFactory.newDataItem(null); //create a dataItem handle object
					dataItemHandle.setResultSetColumn(groupName);
					cellHandle.getContent().add(dataItemHandle);
					for (int j = 1; j < noOfColumns; j++)
					{
						cellHandle = (CellHandle) groupHeader.getCells().get(j);
						cellHandle.setStyleName("cell");
					}
					tableGroupHandle.getHeader().add(groupHeader);

					logger.log(Level.FINEST, "Add group footer");
					// The footer is a single-cell row with no content.
					groupFooter = elementFactory.newTableRow(1);
					tableGroupHandle.getFooter().add(groupFooter);
				}

				logger.log(Level.FINEST, "Set aggregateOn properties of  bound data columns");
				PropertyHandle boundDataPropertyHandle = tableHandle.getPropertyHandle("boundDataColumns");
				ComputedColumnHandle computedColumnHandle;
				// Any binding whose name equals a group name is set to aggregate on the group of
				// that name; bindings with other names are left unchanged.
				for (Iterator computedColumnIterator = boundDataPropertyHandle.iterator(); computedColumnIterator.hasNext();)
				{
					computedColumnHandle = (ComputedColumnHandle) computedColumnIterator.next();
					int index = columnsName.indexOf(computedColumnHandle.getName());
					if (index >= 0)
					{
						computedColumnHandle.setAggregateOn((String) columnsName.get(index));
					}
				}
				// Computed columns of the data set whose expressions contain an aggregation are
				// rewritten and copied onto table bindings of the same name.
				if (columnsName.size() > 0)
				{
					for (Iterator i = tableHandle.getDataSet().computedColumnsIterator(); i.hasNext();)
					{
						ComputedColumnHandle column = (ComputedColumnHandle) i.next();
						if (ExpressionUtil.hasAggregation(column.getExpression()))
						{
							ExpressionAdapter expr = new ExpressionAdapter(column);
							// Every comma followed by optional spaces and a 0 becomes ", N", where
							// N is the number of groups; with two groups, "x, 0)" turns into "x,
							// 2)". The next line rewrites row[ to dataSetRow[ so the expression
							// reads data set values.
							expr.setText(expr.getText().replaceAll(",\\s*0", ", " + columnsName.size()));
							expr.setText(expr.getText().replaceAll("row\\[", "dataSetRow["));
							// Only bindings already created above with the same name receive the
							// rewritten text; a computed column with no matching binding is left
							// alone.
							for (Iterator innerIterator = boundDataPropertyHandle.iterator(); innerIterator.hasNext();)
							{
								ComputedColumnHandle handle = (ComputedColumnHandle) innerIterator.next();
								if (handle.getName().equals(column.getName()))
									handle.setExpression(expr.getText());
							}
						}
					}
				}
			}
			//iterate over the table columns and set suppressDuplicates properties as true
			for (int i = 0; i < tableHandle.getColumns().getCount(); i++)
			{
				ColumnHandle handle = (ColumnHandle) tableHandle.getColumns().get(i); //get the column from the column Handle
				handle.setSuppressDuplicates(true);//set the property suppressDuplicates as true
			}

			Map<String, String> sortKeyDirection = tableHelperIN.getSortedColumns();
			logger.log(Level.FINEST, "Add new sorted columns: " + sortKeyDirection);
			String direction = null;
			if (sortKeyDirection != null)
			{
				PropertyHandle propertyHandle = tableHandle.getPropertyHandle("sort");
				// Sort keys are added in the map's iteration order, which decides which key sorts
				// first. Each key becomes row["key"] with the given direction string.
				for (String key : sortKeyDirection.keySet())
				{
					direction = sortKeyDirection.get(key);
					SortKey sortKey = StructureFactory.createSortKey();
					sortKey.setKey("row[\"" + key + "\"]");
					sortKey.setDirection(direction);
					propertyHandle.addItem(sortKey);
				}
			}

			int fetch = tableHelperIN.getFetchLimit();
			logger.log(Level.FINEST, "Add new filters for fetch limit:" + fetch);
			if (fetch > 0)
			{
				PropertyHandle filterProperyHandle = tableHandle.getPropertyHandle("filter");
				FilterCondition filterCondition = StructureFactory.createFilterCond();
				// With a fetch limit of 100, the filter keeps rows whose row.__rownum is below
				// 100; a zero or negative limit adds no filter.
				filterCondition.setExpr("row.__rownum");
				filterCondition.setOperator("lt");
				filterCondition.setValue1("" + fetch);
				filterProperyHandle.addItem(filterCondition);
			}

			List<Filter> filters = tableHelperIN.getFilters();
			logger.log(Level.FINEST, "Add filters to data set:" + fetch);
			if (filters != null)
			{

				// The filters go onto the shared data set and replace any it had, so they also
				// affect a chart bound to that data set.
				this.addUpdateFilters(filters);
			}

			logger.log(Level.FINEST, "Creating table helper object");
			if (this.tableStyle != null)
			{
				tableHandle.setStyleName("table");
			}
			// The table is appended after the body's current contents.
			reportDesignHandle.getBody().add(tableHandle);

			// The helper is rebuilt with filters read back from the data set, not with the list
			// passed in, and is stored as the tracked table.
			this.tableHelper = new TableHelper(tableHandle, getFilters(getDataSet()));
			return tableHelper;

		}
		catch (NameException nameException)
		{
			logger.log(Level.SEVERE, "NameException", nameException);
			throw new RuntimeException(nameException);
		}
		catch (ContentException contentException)
		{
			logger.log(Level.SEVERE, "ContentException", contentException);
			throw new RuntimeException(contentException);
		}
		catch (SemanticException semanticException)
		{
			logger.log(Level.SEVERE, "SemanticException", semanticException);
			throw new RuntimeException(semanticException);
		}
	}

	/**
	 * Deletes table from report design.
	 */
	public void deleteTable()
	{
		logger.log(Level.FINE, "Delete table");
		try
		{
			// With no tracked table, the method returns without touching the body.
			if (tableHelper == null)
			{
				return;
			}
			reportDesignHandle.getBody().drop(tableHelper.getTableHandle());
			// Clearing the helper keeps a second call from dropping the same handle again.
			tableHelper = null;
		}
		catch (SemanticException semanticException)
		{
			logger.log(Level.SEVERE, "SemanticException", semanticException);
			throw new RuntimeException(semanticException);
		}
	}

	/**
	 * @return table from the report design
	 */
	public ITableHelper getTable()
	{
		logger.log(Level.FINE, "Get table");
		return this.tableHelper;
	}

	/**
	 * Gives a chart fixed sample values: base categories A,B,C,D and orthogonal values 3,4,12,8,
	 * linked to series definition index 0.
	 */
	private void setSampleData(Chart chart)
	{
		SampleData sampleData = DataFactory.eINSTANCE.createSampleData();
		BaseSampleData baseSampleData = DataFactory.eINSTANCE.createBaseSampleData();
		baseSampleData.setDataSetRepresentation("A,B,C,D"); //$NON-NLS-1$
		sampleData.getBaseSampleData().add(baseSampleData);
		OrthogonalSampleData orthogonalSampleData = DataFactory.eINSTANCE.createOrthogonalSampleData();
		orthogonalSampleData.setDataSetRepresentation("3,4,12,8"); //$NON-NLS-1$
		orthogonalSampleData.setSeriesDefinitionIndex(0);
		sampleData.getOrthogonalSampleData().add(orthogonalSampleData);
		chart.setSampleData(sampleData);
	}

	/**
	 * Adds chart or updates existing chart on report design.
	 * 
	 * @param dataSet
	 * @param height
	 * @param width
	 * @param chartHelperIN
	 */

	public void addUpdateChart(String dataSet, String height, String width, IChartHelper chartHelperIN)
	{

		try
		{

			logger.log(Level.FINE, "Height is " + height + " ,Width is " + width + " , Chart type is " + chartHelperIN.getType());

			// Any tracked chart is dropped first, so the body holds only the one chart built here.
			deleteChart();

			ExtendedItemHandle extendedItemHandle = elementFactory.newExtendedItem(null, "Chart"); //$NON-NLS-1$
			// Height and width are point counts passed as strings. They are also parsed as doubles
			// below for the chart bounds, so a non-numeric value throws NumberFormatException.
			extendedItemHandle.setHeight(height + "pt"); //$NON-NLS-1$
			extendedItemHandle.setWidth(width + "pt");//$NON-NLS-1$
			// The item is bound by name to the first data set of the design.
			extendedItemHandle.setProperty("dataSet", getDataSet().getName()); //$NON-NLS-1$
			extendedItemHandle.setProperty("outputFormat", this.chartOutputFormat); //$NON-NLS-1$
			extendedItemHandle.setStyleName("chart");
			PropertyHandle computedSet = extendedItemHandle.getColumnBindings();
			ComputedColumn computedColumn = StructureFactory.createComputedColumn();
			computedColumn.setName(chartHelperIN.getXColumn().getName());
			// The binding keeps the column name as given, while its expression reads the
			// upper-cased data set column; for example, column "Region" binds
			// dataSetRow["REGION"]. The queries below use row["Region"], the binding name.
			computedColumn.setExpression("dataSetRow[\"" + chartHelperIN.getXColumn().getName().toUpperCase() + "\"]"); //$NON-NLS-1$ //$NON-NLS-2$
			computedSet.addItem(computedColumn);
			// This comparison is case-sensitive; a Y column with the same name as X reuses the X
			// binding.
			if (!chartHelperIN.getYColumn().getName().equals(chartHelperIN.getXColumn().getName()))
			{
				computedColumn = StructureFactory.createComputedColumn();
				computedColumn.setName(chartHelperIN.getYColumn().getName());
				computedColumn.setExpression("dataSetRow[\"" + chartHelperIN.getYColumn().getName().toUpperCase() + "\"]"); //$NON-NLS-1$ //$NON-NLS-2$
				computedSet.addItem(computedColumn);
			}

			ReportLibrary.getComputedColumnHandles(this.getDataSet());
			if (chartHelperIN.getGroupedColumn() != null && chartHelperIN.getGroupedColumn().getName() != null)
			{
				String groupedName = chartHelperIN.getGroupedColumn().getName().toLowerCase();
				String xName = chartHelperIN.getXColumn().getName().toLowerCase();
				String yName = chartHelperIN.getYColumn().getName().toLowerCase();
				// The group binding is added only when its name differs from both X and Y ignoring
				// case, so a group "region" with X "Region" adds no binding.
				if (!groupedName.equals(xName) && !groupedName.equals(yName))
				{
					computedColumn = StructureFactory.createComputedColumn();
					computedColumn.setName(chartHelperIN.getGroupedColumn().getName());
					computedColumn.setExpression("dataSetRow[\"" + chartHelperIN.getGroupedColumn().getName().toUpperCase() + "\"]"); //$NON-NLS-1$ //$NON-NLS-2$
					computedSet.addItem(computedColumn);
				}

			}

			if ("Pie Chart".equalsIgnoreCase(chartHelperIN.getType())) //$NON-NLS-1$
			{
				logger.log(Level.FINEST, "Create Pie Chart");
				ChartWithoutAxes charWithoutAxes;
				// A pie chart has no axes; its title is hidden and its bounds are taken directly
				// from height and width.
				charWithoutAxes = ChartWithoutAxesImpl.create();
				charWithoutAxes.getBlock().getBounds().setHeight(Double.parseDouble(height));
				charWithoutAxes.getBlock().getBounds().setWidth(Double.parseDouble(width));
				charWithoutAxes.setType("Pie Chart"); //$NON-NLS-1$
				charWithoutAxes.setSubType("Standard Pie Chart"); //$NON-NLS-1$
				charWithoutAxes.getTitle().setVisible(false);
				setSampleData(charWithoutAxes);
				Series categorySeries = SeriesImpl.create();
				Query query = QueryImpl.create("row[\"" + chartHelperIN.getXColumn().getName() + "\"]"); //$NON-NLS-1$//$NON-NLS-2$
				categorySeries.getDataDefinition().add(query);
				// Set up 1st base series
				SeriesDefinition seriesDefinition = SeriesDefinitionImpl.create();
				// The base definition holds the category series, which queries the X binding.
				seriesDefinition.getSeries().add(categorySeries);

				charWithoutAxes.getSeriesDefinitions().add(seriesDefinition);
				PieSeries pieSeries = (PieSeries) PieSeriesImpl.create();

				query = QueryImpl.create("row[\"" + chartHelperIN.getYColumn().getName() + "\"]"); //$NON-NLS-1$ //$NON-NLS-2$
				pieSeries.getDataDefinition().add(query);

				// This definition is nested under the base definition and holds the pie series
				// that reads Y. When a group column is set, it also carries that column's query
				// and a sort order.
				SeriesDefinition groupSeriesDefinition = SeriesDefinitionImpl.create();
				if (chartHelperIN.getGroupedColumn() != null && chartHelperIN.getGroupedColumn().getName() != null)
				{
					query = QueryImpl.create("row[\"" + chartHelperIN.getGroupedColumn().getName() + "\"]"); //$NON-NLS-1$ //$NON-NLS-2$
					groupSeriesDefinition.setQuery(query);
					SortOption sortOption = null;
					// Descending for "desc" or "Descending", ignoring case. Any other value,
					// including null, sorts ascending.
					if (isDescending(chartHelperIN.getSortDirection()))
					{
						sortOption = SortOption.DESCENDING_LITERAL;
						groupSeriesDefinition.setSorting(sortOption);
					}
					else
					{
						sortOption = SortOption.ASCENDING_LITERAL;
						groupSeriesDefinition.setSorting(sortOption);
					}
				}
				seriesDefinition.getSeriesPalette().update(0);
				seriesDefinition.getSeriesDefinitions().add(groupSeriesDefinition);
				groupSeriesDefinition.getSeries().add(pieSeries);
				pieSeries.getLabel().setVisible(true);
				extendedItemHandle.getReportItem().setProperty("chart.instance", charWithoutAxes); //$NON-NLS-1$

			}
			else
			//for bar and line chart
			{
				Series categorySeries;
				Series barOrLineSeries;
				ChartWithAxes chartWithAxes;
				Axis xAxisPrimary;
				Axis yAxisPrimary;
				Query query;
				Plot plot;
				chartWithAxes = ChartWithAxesImpl.create();
				chartWithAxes.getBlock().setBackground(ColorDefinitionImpl.WHITE());
				chartWithAxes.getBlock().getOutline().setVisible(true);
				// Bounds are 0.5 smaller than the requested size in each direction; for example, a
				// width of 300 becomes 299.5.
				chartWithAxes.getBlock().getBounds().setHeight(Double.parseDouble(height) - 0.5);
				chartWithAxes.getBlock().getBounds().setWidth(Double.parseDouble(width) - 0.5);
				chartWithAxes.setDimension(ChartDimension.TWO_DIMENSIONAL_LITERAL);
				chartWithAxes.getTitle().setVisible(false);

				// Any type other than "Bar Chart" (ignoring case), including "Line Chart" and
				// unknown strings, builds a line chart.
				if ("Bar Chart".equalsIgnoreCase(chartHelperIN.getType())) //$NON-NLS-1$				
				{
					logger.log(Level.FINEST, "Create Bar Chart");
					chartWithAxes.setType("Bar Chart");
					chartWithAxes.setSubType("Side-by-side");
				}
				else
				{
					logger.log(Level.FINEST, "Create Line Chart");
					chartWithAxes.setType("Line Chart");
					chartWithAxes.setSubType("Overlay");
				}

				plot = chartWithAxes.getPlot();
				plot.getClientArea().setBackground(ColorDefinitionImpl.create(255, 255, 225));
				plot.getOutline().setVisible(false);

				Legend legend = chartWithAxes.getLegend();
				legend.getInsets().set(10, 5, 0, 0);
				legend.setAnchor(Anchor.NORTH_LITERAL);

				// The primary base axis carries X as text categories with its origin at the
				// minimum; the orthogonal axis below is linear and carries Y.
				xAxisPrimary = chartWithAxes.getPrimaryBaseAxes()[0];
				this.formatAxis(xAxisPrimary, AxisType.TEXT_LITERAL, TickStyle.ACROSS_LITERAL, chartHelperIN.getXColumn());
				xAxisPrimary.getOrigin().setType(IntersectionType.MIN_LITERAL);

				yAxisPrimary = chartWithAxes.getPrimaryOrthogonalAxis(xAxisPrimary);
				this.formatAxis(yAxisPrimary, AxisType.LINEAR_LITERAL, TickStyle.ACROSS_LITERAL, chartHelperIN.getYColumn());

				setSampleData(chartWithAxes);

				categorySeries = SeriesImpl.create();
				query = QueryImpl.create("row[\"" + chartHelperIN.getXColumn().getName() + "\"]"); //$NON-NLS-1$ //$NON-NLS-2$
				categorySeries.getDataDefinition().add(query);

				// Only bar series get the localized Y name as series identifier and labels placed
				// outside.
				if ("Bar Chart".equalsIgnoreCase(chartHelperIN.getType())) //$NON-NLS-1$
				{
					barOrLineSeries = (BarSeries) BarSeriesImpl.create();
					barOrLineSeries.setSeriesIdentifier(chartHelperIN.getYColumn().getLocalizedDisplayName(sessionHandle.getULocale()));
					barOrLineSeries.setLabelPosition(Position.OUTSIDE_LITERAL);
				}
				else
				{
					barOrLineSeries = (LineSeries) LineSeriesImpl.create();
				}

				query = QueryImpl.create("row[\"" + chartHelperIN.getYColumn().getName() + "\"]"); //$NON-NLS-1$ //$NON-NLS-2$
				barOrLineSeries.getDataDefinition().add(query);
				barOrLineSeries.getLabel().setVisible(true);

				SeriesDefinition xSeriesDefinition = SeriesDefinitionImpl.create();
				xSeriesDefinition.getSeriesPalette().update(0);
				xAxisPrimary.getSeriesDefinitions().add(xSeriesDefinition);
				// Grouping on the X definition is enabled with interval 0, text grouping and a Sum
				// aggregate.
				SeriesGrouping grouping = xSeriesDefinition.getGrouping();
				grouping.setEnabled(true);
				grouping.setGroupingInterval(0);
				grouping.setGroupType(DataType.TEXT_LITERAL);
				grouping.setAggregateExpression("Sum"); //$NON-NLS-1$

				SeriesDefinition ySeriesDefinition = SeriesDefinitionImpl.create();
				// The optional group column becomes the query of the Y series definition.
				if (chartHelperIN.getGroupedColumn() != null && chartHelperIN.getGroupedColumn().getName() != null)
				{
					query = QueryImpl.create("row[\"" + chartHelperIN.getGroupedColumn().getName() + "\"]"); //$NON-NLS-1$ //$NON-NLS-2$
					ySeriesDefinition.setQuery(query);
				}

				// Descending for "desc" or "Descending", as for the pie chart.
				if (isDescending(chartHelperIN.getSortDirection()))
				{
					xSeriesDefinition.setSorting(SortOption.DESCENDING_LITERAL);
				}
				else
				{
					xSeriesDefinition.setSorting(SortOption.ASCENDING_LITERAL);
				}

				ySeriesDefinition.getSeriesPalette().update(0);
				yAxisPrimary.getSeriesDefinitions().add(ySeriesDefinition);

				xSeriesDefinition.getSeries().add(categorySeries);
				ySeriesDefinition.getSeries().add(barOrLineSeries);

				chartWithAxes.setOrientation(Orientation.VERTICAL_LITERAL);
				extendedItemHandle.getReportItem().setProperty("chart.instance", chartWithAxes); //$NON-NLS-1$

			}

			// Chart filters replace the data set's filters, which the table shares.
			if (chartHelperIN.getFilters() != null)
			{
				logger.log(Level.FINEST, "Adding filters");
				this.addUpdateFilters(chartHelperIN.getFilters());
			}

			// Only a limit above zero adds the filter, as in the table path.
			if (chartHelperIN.getFetchLimit() > 0)
			{
				logger.log(Level.FINEST, "Adding filter for fetch limit");

				// Unlike the filters above, the fetch limit is placed on the chart item itself.
				PropertyHandle filterProperyHandle = extendedItemHandle.getPropertyHandle("filter"); //$NON-NLS-1$				
				FilterCondition filterCondition = StructureFactory.createFilterCond();
				filterCondition.setExpr("row.__rownum"); //$NON-NLS-1$
				filterCondition.setOperator("lt"); //$NON-NLS-1$
				filterCondition.setValue1("" + chartHelperIN.getFetchLimit()); //$NON-NLS-1$				
				filterProperyHandle.addItem(filterCondition);
			}

			reportDesignHandle.getBody().add(extendedItemHandle);
			// The helper receives filters read back from the data set after the update.
			this.chartHelper = new ChartHelper(extendedItemHandle, this.getFilters(this.getDataSet()));

		}
		catch (ContentException contentException)
		{
			logger.log(Level.SEVERE, "ContentException", contentException);
			throw new RuntimeException(contentException);
		}
		catch (SemanticException semanticException)
		{
			logger.log(Level.SEVERE, "SemanticException", semanticException);
			throw new RuntimeException(semanticException);
		}
	}

	// the table's sort key form (desc) or the chart's SortOption literal (Descending)
	private static boolean isDescending(String direction)
	{
		return "desc".equalsIgnoreCase(direction) || "Descending".equalsIgnoreCase(direction);
	}

	/**
	 * Sets the axis type and the grid tick style, then shows a title taken from the column's
	 * localized display name, using an empty caption when that name is null.
	 */
	private void formatAxis(Axis axis, AxisType type, TickStyle style, Column axisColumn)
	{
		axis.setType(type);
		axis.getMajorGrid().setTickStyle(style);
		
		String title = axisColumn.getLocalizedDisplayName(sessionHandle.getULocale());
		if(title == null) 
		{
			title = "";
		}
		
		axis.getTitle().getCaption().setValue(title); 
		axis.getTitle().setVisible(true);
	}

	/**
	 * Deletes chart from report design.
	 */
	public void deleteChart()
	{
		logger.log(Level.FINE, "Delete chart");
		try
		{
			// With no tracked chart, the method returns without touching the body; clearing the
			// field afterwards keeps the handle from being dropped twice.
			if (chartHelper == null)
			{
				return;
			}
			ExtendedItemHandle extendedItemHandle = chartHelper.getExtendedItem();
			reportDesignHandle.getBody().drop(extendedItemHandle);
			this.chartHelper = null;
		}
		catch (SemanticException semanticException)
		{
			logger.log(Level.SEVERE, "SemanticException", semanticException);
			throw new RuntimeException(semanticException);
		}
	}

	/**
	 * 
	 * @return chart from the report design
	 */
	public IChartHelper getChart()
	{
		logger.log(Level.FINE, "Get chart helper");
		return this.chartHelper;
	}
	
	/**
	 * Looks up "<name>.rptlibrary" through the session's resource locator. If that library exists
	 * and defines a data source of the same name, that source is copied into the design; otherwise
	 * the method falls back to datasource.rptlibrary and its data source named "brinonix".
	 */
	public void addUpdateDataSource(String dataSourceName) throws LibraryException
	{
        
        IResourceLocator locator = reportDesignHandle.getModule().getSession().getResourceLocator();
        URL url = locator.findResource( reportDesignHandle.getModuleHandle() ,  dataSourceName + ".rptlibrary", 2 ); //$NON-NLS-1$
        
        LibraryHandle lib = null;
        if (url != null)
        {
        	// The file part of the URL is percent-decoded, so escaped characters such as %20
        	// become plain path characters before the library is opened.
        	lib = com.brinonix.birt.ReportLibrary.openLibrary(sessionHandle, URLDecoder.decode(url.getFile()));
        }
        
        if (lib != null && lib.findDataSource(dataSourceName) != null)
        {
            addUpdateDataSource( (OdaDataSourceHandle) lib.findDataSource(dataSourceName));
        }
        else
		{
            // fall back to the shared data source library
            url = locator.findResource( reportDesignHandle.getModuleHandle() , "datasource.rptlibrary", 2 ); //$NON-NLS-1$
            lib = com.brinonix.birt.ReportLibrary.openLibrary(sessionHandle, URLDecoder.decode(url.getFile()));
            addUpdateDataSource( (OdaDataSourceHandle) lib.findDataSource("brinonix") ); //$NON-NLS-1$
        }
    }

    /*
     * used to set up a resource locator for birt use
     */
	public void setResourceLocator(IResourceLocator locator)
	{
		reportDesignHandle.getModule().getSession().setResourceLocator(locator);
	}
    
    /**
     * Finds "<name>.rptlibrary" and copies its data set of the same name into the design; when the
     * library cannot be found, a LibraryException with the LIBRARY_NOT_FOUND key is thrown.
     */
    public void addUpdateDataSet(String dataSetName) throws LibraryException
	{
        IResourceLocator locator = reportDesignHandle.getModule().getSession().getResourceLocator();
        URL resource = locator.findResource(reportDesignHandle.getModuleHandle(), dataSetName + ".rptlibrary", 2);
        
        if(resource == null)
        {
        	throw new LibraryException( reportDesignHandle.getModule() , "Error.LibraryException.LIBRARY_NOT_FOUND");
        }
        String url = URLDecoder.decode(resource.getFile());
    	
        LibraryHandle lib = com.brinonix.birt.ReportLibrary.openLibrary(sessionHandle, url);
    	addUpdateDataSet((OdaDataSetHandle) lib.findDataSet(dataSetName));
    }
	
	/**
	 * Adds or updates data source on report design
	 * 
	 * @param odaDataSourceHandle - data source object that will be added to design
	 *            file
	 */
	public void addUpdateDataSource(OdaDataSourceHandle odaDataSourceHandle)
	{
		logger.log(Level.FINE, "Add data source " + odaDataSourceHandle.getName());
		try
		{
			// Only the element at index 0 is dropped, and the copy is pasted at index 0, which is
			// the position getDataSource reads.
			SlotHandle slotHandle = reportDesignHandle.getDataSources();
			if (slotHandle.getCount() > 0)
			{
				reportDesignHandle.getDataSources().drop(0);
			}
			reportDesignHandle.getDataSources().paste(odaDataSourceHandle.copy(), 0);
		}
		catch (NameException nameException)
		{
			logger.log(Level.SEVERE, "NameException", nameException);
			throw new RuntimeException(nameException);
		}
		catch (ContentException contentException)
		{
			logger.log(Level.SEVERE, "ContentException", contentException);
			throw new RuntimeException(contentException);
		}
		catch (SemanticException semanticException)
		{
			logger.log(Level.SEVERE, "SemanticException", semanticException);
			throw new RuntimeException(semanticException);
		}
	}

	/**
	 * Adds or updates dataset for the existing data source on report design
	 * 
	 * @param odaDataSetHandle - data set object that will be added to design file
	 */
	public void addUpdateDataSet(OdaDataSetHandle odaDataSetHandle)
	{
		logger.log(Level.FINE, "Add data set " + odaDataSetHandle.getName());
		try
		{
			// The same replacement is done at index 0 for data sets; getDataSet, the table, the
			// chart and the filter methods all use that first data set.
			SlotHandle slotHandle = reportDesignHandle.getDataSets();
			if (slotHandle.getCount() > 0)
			{
				reportDesignHandle.getDataSets().drop(0);
			}
			reportDesignHandle.getDataSets().paste(odaDataSetHandle.copy(), 0);
		}
		catch (NameException nameException)
		{
			logger.log(Level.SEVERE, "NameException", nameException);
			throw new RuntimeException(nameException);
		}
		catch (ContentException contentException)
		{
			logger.log(Level.SEVERE, "ContentException", contentException);
			throw new RuntimeException(contentException);
		}
		catch (SemanticException semanticException)
		{
			logger.log(Level.SEVERE, "SemanticException", semanticException);
			throw new RuntimeException(semanticException);
		}
	}

	/**
	 * 
	 * @return data source from the report design
	 */
	public OdaDataSourceHandle getDataSource()
	{
		logger.log(Level.FINE, "Get data source");
		SlotHandle slotHandle = reportDesignHandle.getDataSources();
		// Returns null when the design has no data source.
		if (slotHandle.getCount() > 0)
		{
			return (OdaDataSourceHandle) reportDesignHandle.getDataSources().get(0);
		}
		else
		{
			return null;
		}
	}

	/**
	 * 
	 * @return data set from the report design
	 */
	public OdaDataSetHandle getDataSet()
	{
		logger.log(Level.FINE, "Get data set");
		SlotHandle slotHandle = reportDesignHandle.getDataSets();
		// Only the first data set is returned, or null when there is none.
		if (slotHandle.getCount() > 0)
		{
			return (OdaDataSetHandle) reportDesignHandle.getDataSets().get(0);
		}
		else
		{
			return null;
		}

	}

	/**
	 * Replaces the filter list of the first data set: existing conditions are removed through the
	 * iterator, then each Filter becomes a new condition with its expression, operator and both
	 * values. A null list leaves the data set with no filters.
	 */
	@SuppressWarnings("unchecked")
	private void addUpdateFilters(List<Filter> filters)
	{
		try
		{
			OdaDataSetHandle odaDataSetHandle = (OdaDataSetHandle) this.getDataSet();
			PropertyHandle filterProperyHandle = odaDataSetHandle.getPropertyHandle("filter"); //$NON-NLS-1$
			FilterConditionHandle filterConditionHandle = null;

			logger.log(Level.FINEST, "Drop existing filters");
			for (Iterator filtersIterator = filterProperyHandle.iterator(); filtersIterator.hasNext();)
			{
				filtersIterator.remove();
			}

			logger.log(Level.FINEST, "Add new filters:" + filters);
			if (filters == null)
			{
				return;
			}

			FilterCondition filterCondition = null;
			Filter filter = null;
			for (int i = 0; i < filters.size(); i++)
			{
				filterCondition = StructureFactory.createFilterCond();
				filter = filters.get(i);
				filterCondition.setExpr(filter.getExpression());
				filterCondition.setOperator(filter.getOperator());
				filterCondition.setValue1(filter.getValue1());
				filterCondition.setValue2(filter.getValue2());
				filterProperyHandle.addItem(filterCondition);
			}

		}
		catch (SemanticException semanticException)
		{
			logger.log(Level.SEVERE, "SemanticException", semanticException);
			throw new RuntimeException(semanticException);
		}
	}

	/**
	 * Copies each filter condition of the given data set into a Filter. It returns null rather
	 * than an empty list when there are none, and callers pass that null on to the helpers.
	 */
	private List<Filter> getFilters(OdaDataSetHandle odaDataSetHandle)
	{
		logger.log(Level.FINE, "Dataset name is " + odaDataSetHandle.getName());
		PropertyHandle propertyHandle = odaDataSetHandle.getPropertyHandle("filter");
		Iterator iterator = propertyHandle.iterator();

		if (!iterator.hasNext())
		{
			return null;
		}

		List<Filter> filters = new ArrayList<Filter>();
		FilterConditionHandle filterConditionHandle = null;
		Filter filter = null;
		while (iterator.hasNext())
		{
			filterConditionHandle = (FilterConditionHandle) iterator.next();
			filter = new Filter();
			filter.setOperator(filterConditionHandle.getOperator());
			filter.setExpression(filterConditionHandle.getExpr());
			filter.setValue1(filterConditionHandle.getValue1());
			filter.setValue2(filterConditionHandle.getValue2());
			filters.add(filter);
		}
		return filters;
	}

	/**
	 * Adds or modifies title on report.
	 * 
	 * @param title - new title for the report file.
	 */
	public void addUpdateTitle(String title)
	{
		logger.log(Level.FINE, "New title of the page is " + title);
		try
		{
			// The first master page holds the title; a design without one gets a new page named
			// "Master Page".
			SlotHandle slotHandle = reportDesignHandle.getMasterPages();
			SimpleMasterPageHandle simpleMasterPageHandle = null;
			if (slotHandle.getCount() > 0)
			{
				logger.log(Level.FINEST, "Update the title");
				simpleMasterPageHandle = (SimpleMasterPageHandle) reportDesignHandle.getMasterPages().get(0);
			}
			if (simpleMasterPageHandle == null)
			{
				logger.log(Level.FINEST, "Create new Master Page and the title");
				simpleMasterPageHandle = elementFactory.newSimpleMasterPage("Master Page"); //$NON-NLS-1$
				reportDesignHandle.getMasterPages().add(simpleMasterPageHandle);
			}

			// Slot 0 of the page header is treated as the title label.
			LabelHandle labelHandle = (LabelHandle) simpleMasterPageHandle.getPageHeader().get(0);

			if (labelHandle == null)
			{
				labelHandle = elementFactory.newLabel(title);
			}
			else
			{
				// An existing label is detached from the header, updated and then added back, so
				// it ends up after any other header contents.
				simpleMasterPageHandle.getPageHeader().drop(0);
			}

			labelHandle.setText(title);
			labelHandle.setStyleName("title");
			labelHandle.setProperty("textAlign", "center");
			simpleMasterPageHandle.getPageHeader().add(labelHandle);

		}
		catch (NameException nameException)
		{
			logger.log(Level.SEVERE, "NameException", nameException);
			throw new RuntimeException(nameException);
		}
		catch (ContentException contentException)
		{
			logger.log(Level.SEVERE, "ContentException", contentException);
			throw new RuntimeException(contentException);
		}
		catch (StyleException styleException)
		{
			logger.log(Level.SEVERE, "StyleException", styleException);
			throw new RuntimeException(styleException);
		}
		catch (SemanticException semanticException)
		{
			logger.log(Level.SEVERE, "SemanticException", semanticException);
			throw new RuntimeException(semanticException);
		}
	}

	/**
	 * 
	 * @return title of the report from the report design
	 */
	public String getTitle()
	{
		logger.log(Level.FINE, "Get title of the page.");
		SlotHandle slotHandle = reportDesignHandle.getMasterPages();
		SimpleMasterPageHandle simpleMasterPageHandle = null;
		// Returns null when there is no master page or no label in header slot 0.
		if (slotHandle.getCount() > 0)
		{
			logger.log(Level.FINEST, "Simple master page exist");
			simpleMasterPageHandle = (SimpleMasterPageHandle) reportDesignHandle.getMasterPages().get(0);
			LabelHandle labelHandle = (LabelHandle) simpleMasterPageHandle.getPageHeader().get(0);
			if (labelHandle != null)
			{
				return labelHandle.getText();
			}
		}
		return null;
	}

	/**
	 * Save the report design to a user defined path.
	 * 
	 * @param fileName - report file name with full path
	 * 
	 */
	public void saveReport(String fileName)
	{
		logger.log(Level.FINE, "Save design file as " + fileName);
		try
		{
			// saveAs writes to fileName and close then releases the design, so openDesign must be
			// called again before any further edits on this object.
			reportDesignHandle.saveAs(fileName);
			reportDesignHandle.close();
		}
		catch (IOException ioException)
		{
			logger.log(Level.SEVERE, "IOException", ioException);
			throw new RuntimeException(ioException);
		}
	}

	
	/**
	 * A design without a data set is never runnable. Otherwise the table helper decides when a
	 * table is tracked, the chart helper decides when only a chart is tracked, and with neither
	 * the result is false.
	 */
	public boolean isRunnable()
	{
		if (this.getDataSet() == null)
		{
			return false;
		}

		if (this.tableHelper != null)
		{
			return this.tableHelper.isRunnable();
		}

		if (this.chartHelper != null)
		{
			return this.chartHelper.isRunnable();
		}

		return false;
	}

	/**
	 * Maps the data types decimal, integer and float to "right" and every other value, including
	 * null, to "left".
	 */
	private String getDefaultAlignment(String dataType)
	{
		String align = "left";
		if ("decimal".equals(dataType))
		{
			align = "right";
		}
		else if ("integer".equals(dataType))
		{
			align = "right";
		}
		else if ("float".equals(dataType))
		{
			align = "right";
		}
		return align;
	}

	/**
	 * @return format of custom date
	 */
	public String getCustomDateFormat()
	{
		return this.customDateFormat;
	}

	/**
	 * Set a custom date format
	 * 
	 * @param dateFormat
	 *            - format of date
	 * @param locale
	 *            - user locale
	 */
	public void setCustomDateFormat(String dateFormat, ULocale locale)
	{
		// Converts the given pattern with DateFormatUtil for the locale; addUpdateTable uses the
		// result as is for date-time columns.
		this.customDateFormat = DateFormatUtil.unixToJava(dateFormat, locale);
	}

	/**
	 * @return full design path
	 */
	public String getDesignPath()
	{
		return this.designPath;
	}

	/**
	 * Set design path for current design object
	 * 
	 * @param designName
	 *            path of the design
	 */

	public void setDesignPath(String designName)
	{
		this.designPath = designName;
	}

}
