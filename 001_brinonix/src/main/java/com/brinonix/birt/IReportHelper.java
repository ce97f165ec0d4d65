package com.brinonix.birt;

import java.io.Serializable;

import org.eclipse.birt.report.model.api.OdaDataSetHandle;
import org.eclipse.birt.report.model.api.OdaDataSourceHandle;

/**
 * Operations on a single report design: its table, chart, data source, data set and title.
 */
public interface IReportHelper extends Serializable {

	/**
	 * 
	 * @param reportFileName
	 * @return boolean
	 */
	public boolean openDesign(String reportFileName);
	
	/**
	 * 
	 * @param tableHelper
	 * @param tableAdded
	 * @return  ITableHelper
	 */
	public ITableHelper addUpdateTable(ITableHelper tableHelper, boolean tableAdded);

	/**
	 * 
	 * @param chartType
	 * @param xLabel
	 * @param yLabel
	 * @param chartHelper
	 */
	public void addUpdateChart(String chartType, String xLabel, String yLabel, IChartHelper chartHelper);


	/**
	 * These take no argument, since getTable and getChart expose only one table and one chart per
	 * report.
	 */
	public void deleteTable();
	
	public void deleteChart();


	/**
	 * @return ITableHelper 
	 */
	public ITableHelper getTable();

	/**
	 * 
	 * @param asFileName
	 */
	public void saveReport(String asFileName);

	/**
	 * 
	 * @param odaDataSource
	 */
	public void addUpdateDataSource(OdaDataSourceHandle odaDataSource);

	/**
	 * 
	 * @param odaDataSet
	 */
	public void addUpdateDataSet(OdaDataSetHandle odaDataSet);
	/**
	 * 
	 * @return IChartHelper
	 */
	public IChartHelper getChart();

	/**
	 * 
	 * @return OdaDataSourceHandle
	 */
	public OdaDataSourceHandle getDataSource(); 
	
	/**
	 * 
	 * @return OdaDataSetHandle
	 */
	public OdaDataSetHandle getDataSet();
	
	/**
	 * 
	 * @return String
	 */
	public String getTitle();
	
	/**
	 * 
	 * @param title
	 */
	public void addUpdateTitle(String title);

}
