package com.brinonix.birt;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Interface-IReportItemHelper.java for abstraction and generalization of Table or Chart.
 *
 */
public interface IReportItemHelper extends Serializable {

	/**
	 * 
	 * @return fetchLimit
	 */
	public int getFetchLimit();
	
	/**
	 * 
	 * @param fetchLimit
	 */
	public void setFetchLimit(int fetchLimit);

	/**
	 * 
	 * @return List<Filter> filters
	 */
	public List<Filter> getFilters();

	/**
	 * 
	 * @param filters
	 */
	public void addUpdateFilters(List<Filter> filters);

	/**
	 * 
	 * @param columns
	 */
	public void addUpdateColumns(List<Column> columns);
	
	/**
	 * 
	 * @param columns
	 */
	public void addUpdateGroupColumns(List<Column> columns);

	/**
	 * 
	 * @param sortedColumns
	 */
	public void addUpdateSortedColumns(Map<String, String> sortedColumns);

	/**
	 * 
	 * @return boolean
	 */
	public boolean isRunnable();

}
