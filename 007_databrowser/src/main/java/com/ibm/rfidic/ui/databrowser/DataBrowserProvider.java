package com.ibm.rfidic.ui.databrowser;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.rfidic.attribute.IAttribute;
import com.ibm.rfidic.event.impl.Event;
import com.ibm.rfidic.event.impl.EventSet;
import com.ibm.rfidic.messages.RFIDICMessages;
import com.ibm.rfidic.qg.qsm.SecurityContext;
import com.ibm.rfidic.ui.common.RFIDICUIException;
import com.ibm.rfidic.ui.common.RFIDICXMLHTTPException;
import com.ibm.rfidic.utils.db.DatabaseException;
import com.ibm.rfidic.utils.db.DatasourceFactory;
import com.ibm.rfidic.utils.db.RFIDICDataSource;
import com.ibm.rfidic.utils.db.RFIDICRowProcessor;
import com.ibm.rfidic.utils.globalization.DateGlobalizationHelper;
import com.ibm.rfidic.utils.logger.Logger;
import com.ibm.rfidic.utils.security.WASSecurityUtil;

import java.io.IOException;
import java.security.Principal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.handlers.ArrayListHandler;

/** 
 * This class is used for getting required data for Data Browser UI.
 * It acts as a layer for Data Browser UI Messages and Interface.
 */

public class DataBrowserProvider {
   
    // Copyright information as a Java String
	public static final String copyright = "(c) Copyright Example Vendor 2008.";

    /** Class object variable to support for the logger.*/
    private static final Logger logger = Logger.getLogger(DataBrowserProvider.class);
    /**
     * Saved filter rows keyed by filtername and username; getQueryResultJSON reads them by
     * position (columns 3, 5, 7 and 8).
     */
    private static final String TABLE_NAME = "UISCHEMA.DATABROWSER_FILTER";
    /**
     * Attribute rows linked to a filter by id; exttype 0 holds event fields, 1 product extensions
     * and 2 location extensions.
     */
    private static final String TABLE_NAME_ATTRIBS = "UISCHEMA.DATABROWSER_ATTRIBUTES";
    /**
     * Organization given to every non-superuser SecurityContext built by getSecurityContext.
     */
    private static final String DEFAULT_ORGANIZATION = "DEFAULT_ORGANIZATION";
    /**
     * Name getUserName returns when the request has no principal; getSecurityContext turns it into
     * the superuser context.
     */
    private static final String DEFAULT_USER = "DEFAULT_USER";
	
	/**
	 * This method returns JSON of Query Result for given Filter details.
	 * @param request
	 * @return JSON String
	 * @throws RFIDICXMLHTTPException: Exception with ID.
	 */
	@SuppressWarnings("unchecked")
	public static String getQueryResultJSON(HttpServletRequest request) throws RFIDICXMLHTTPException {
		
        // Get Filter Details from Request Object.
		String filterName = request.getParameter("filterName");
		
		// Result holder for ArrayListHandler.
		ResultSetHandler rsh = new ArrayListHandler(RFIDICRowProcessor.instance());
		
		// Query to get Filter & Filter Attributes details.
		String filterQuery = new StringBuffer("SELECT * FROM ").append(TABLE_NAME).append(" WHERE filtername='").append(escapeSql(filterName)).append("' AND username='").append(escapeSql(getUserName(request))).append("' ").toString();
		// The three attribute queries differ only in exttype; each finds the filter id through a
		// subquery on the same filtername and username as filterQuery.
		String filterAttribsQuery = new StringBuffer("SELECT * FROM ").append(TABLE_NAME_ATTRIBS).append(" WHERE id=").append("(select id from ").append(TABLE_NAME).append(" where filtername='").append(escapeSql(filterName)).append("' AND username='").append(escapeSql(getUserName(request))).append("') and exttype=0").toString();
		String prodAttribsQuery = new StringBuffer("SELECT * FROM ").append(TABLE_NAME_ATTRIBS).append(" WHERE id=").append("(select id from ").append(TABLE_NAME).append(" where filtername='").append(escapeSql(filterName)).append("' AND username='").append(escapeSql(getUserName(request))).append("') and exttype=1").toString();
		String locAttribsQuery = new StringBuffer("SELECT * FROM ").append(TABLE_NAME_ATTRIBS).append(" WHERE id=").append("(select id from ").append(TABLE_NAME).append(" where filtername='").append(escapeSql(filterName)).append("' AND username='").append(escapeSql(getUserName(request))).append("') and exttype=2").toString();
		// Only the filter query is logged; the attribute queries are not.
		logger.debug(2010161125, filterQuery);
		
        // Variables to hold the value returned from database call.
		ArrayList filter = null;
		ArrayList valuesArray = null;
		ArrayList productArray = null;
		ArrayList locationArray = null;
		try {
			// Execute database query.
			RFIDICDataSource dataSource = DatasourceFactory.getDatasource();
			// The same handler serves all four queries, so each result is a list of Object[] rows
			// in column order.
			filter = (ArrayList) dataSource.runQuery(filterQuery, rsh);
			valuesArray = (ArrayList) dataSource.runQuery(filterAttribsQuery, rsh);
			productArray = (ArrayList) dataSource.runQuery(prodAttribsQuery, rsh);
			locationArray = (ArrayList) dataSource.runQuery(locAttribsQuery, rsh);	
			
		} catch (DatabaseException dbE) {
			logger.error(dbE);
			throw new RFIDICXMLHTTPException(dbE);
		}
		
		// Process the results returned from database call.
		if (filter.isEmpty()) {
			throw new RFIDICXMLHTTPException("No saved filter found with the name " + filterName);
		}
		// Only the first matching row is used; the filter name is replaced by the stored value.
		Object[] col = (Object[]) filter.get(0);
		filterName = (String) col[3];
		String eventType = (String) col[5];
		
		String  filterSort= (String)col[7];
		String filterOrder = (String) col[8];

		// Maps attribute name to a query string. Column 1 is the name, column 2 the value (null
		// becomes "") and column 3 a flag or second value (null becomes "false").
		Hashtable eventFil = new Hashtable();		
		for(int z=0; z < valuesArray.size(); z++){
			Object[] column = (Object[]) valuesArray.get(z);
			String fieldName = (String) column[1];
			String fieldValue = (column[2] != null) ? (String) column[2] : "";
			String fieldPresent = (column[3] != null) ? (String) column[3] : "false";
			// For the two time fields, an empty value with flag "false" is still stored as "", so
			// the key is present in the map.
			if(fieldName.equals("eventTime") || fieldName.equals("recordTime")){
				if(fieldValue.equals("") && fieldPresent.equals("false")){
					eventFil.put(fieldName, fieldValue);
				}
				else{
				try {
					if(fieldValue != null && !fieldValue.equals("")){
						fieldValue = DateGlobalizationHelper.formatToXMLDateTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(fieldValue));
					}
					// Any flag other than "", "false", "true" or "datVal" is parsed as a second
					// date, which makes the pair a range.
					if(fieldPresent != null && !fieldPresent.equals("") && !fieldPresent.equals("false") && !fieldPresent.equals("true") && !fieldPresent.equals("datVal"))
					{
						
							 fieldPresent = DateGlobalizationHelper.formatToXMLDateTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(fieldPresent));	 
					}
				} catch (ParseException pE) {
					logger.error(pE);
					throw new RFIDICXMLHTTPException(pE);
				}
				// With value A and second date B this stores "A,B". With value A and flag "true"
				// it stores "A,true", and with flag "false" just "A".
				if(fieldValue != null && !fieldValue.equals("")){
					if(fieldPresent != null && !fieldPresent.equals("") && !fieldPresent.equals("false"))
						{eventFil.put(fieldName, new StringBuffer().append(fieldValue).append(",").append(fieldPresent).toString());}
					else
						{eventFil.put(fieldName, fieldValue);}
                    }
				else if(fieldPresent != null && !fieldPresent.equals("")){
					eventFil.put(fieldName, new StringBuffer().append(",").append(fieldPresent).toString());					
				}
				}
            }
			else{
				// These flags mark single-valued fields: "datVal" means the value is a stored date
				// that needs conversion, and the other three keep the value as text.
				if(fieldPresent.equals("true") || fieldPresent.equals("false") || fieldPresent.equals("datVal") || fieldPresent.equals("boo"))
				{
					if(fieldPresent.equals("datVal"))
					{
						try {
							if(fieldValue != null && !fieldValue.equals(""))
							{
							   fieldValue = DateGlobalizationHelper.formatToXMLDateTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(fieldValue));
							}
							} 
							catch (ParseException pE) 
							{
							logger.error(pE);
							throw new RFIDICXMLHTTPException(pE);
							}
						
						eventFil.put(fieldName, fieldValue);
					}
					else
					{
						eventFil.put(fieldName, fieldValue);
					}
				}
				else
				{
					// Any other flag is handled like the time fields: the value and the flag are
					// both parsed as dates and joined with a comma.
					try {
						if(fieldValue != null && !fieldValue.equals("")){
							fieldValue = DateGlobalizationHelper.formatToXMLDateTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(fieldValue));
						}
						if(fieldPresent != null && !fieldPresent.equals("") && !fieldPresent.equals("false") && !fieldPresent.equals("true") && !fieldPresent.equals("datVal"))
						{
							
								 fieldPresent= DateGlobalizationHelper.formatToXMLDateTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(fieldPresent));	 
						}
					} catch (ParseException pE) {
						logger.error(pE);
						throw new RFIDICXMLHTTPException(pE);
					}
					// Same combining rule as for the time fields, giving "A,B", "A" or ",B".
					if(fieldValue != null && !fieldValue.equals(""))
					 {
					   if(fieldPresent != null && !fieldPresent.equals("") && !fieldPresent.equals("false"))
					    eventFil.put(fieldName, new StringBuffer().append(fieldValue).append(",").append(fieldPresent).toString());
					   else
					    eventFil.put(fieldName, fieldValue);
					 }
					else if(fieldPresent != null && !fieldPresent.equals(""))
					 {
					  eventFil.put(fieldName, new StringBuffer().append(",").append(fieldPresent).toString());     
					 }
				}
			}
		}
		// Product extension rows are skipped when their value is null or empty. Column 3 equal to
		// "Y" marks a date value to convert to XML date-time.
		Hashtable prodExtFil = new Hashtable();
		if(productArray != null){
			for(int i=0;i < productArray.size();i++){
				Object[] prodColumn = (Object[]) productArray.get(i);
				String prodName = (String) prodColumn[1];
				String prodValue = (String) prodColumn[2];
				String prodType = (String) prodColumn[3];
				if(prodValue != null && !prodValue.equals("")){
					if(prodType.equals("Y") && prodValue != null && !prodValue.equals("")){
						try {
							if(prodValue != null && !prodValue.equals("")){
								prodValue = DateGlobalizationHelper.formatToXMLDateTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(prodValue));
							}
						} catch (ParseException pE) {
							logger.error(pE);
							throw new RFIDICXMLHTTPException(pE);
						}
					}
					prodExtFil.put(prodName, prodValue);
				}
			}
		}
		
				
		// Location extensions follow exactly the product extension rules.
		Hashtable locExtFil = new Hashtable();
		if(locationArray != null){
			for(int i=0;i < locationArray.size();i++){
				Object[] locColumn = (Object[]) locationArray.get(i);
				String locName = (String) locColumn[1];
				String locValue = (String) locColumn[2];
				String locType = (String) locColumn[3];				
				if(locValue != null && !locValue.equals("")){
					if(locType.equals("Y") && locValue != null){
						try {
							if(!locValue.equals("")){
								locValue = DateGlobalizationHelper.formatToXMLDateTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(locValue));	
							}
						} catch (ParseException pE) {
							logger.error(pE);
							throw new RFIDICXMLHTTPException(pE);
						}
					}
					locExtFil.put(locName, locValue);
				}
			}
		}
		
		// Create an instance of QueryBuilder.
		QueryBuilder query = null;
		try{
			// A failure while constructing QueryBuilder is logged and rethrown as the HTTP
			// exception.
			query = new QueryBuilder();
		}
		catch(RFIDICUIException rUIE){
			logger.error(rUIE);
			throw new RFIDICXMLHTTPException(rUIE);
		}
		logger.debug(2010161169, query);
		if (query == null) {
			logger.fatal(2010161317);
			throw new RFIDICXMLHTTPException(RFIDICMessages.getMessage(60006));
		}
		
		EventSet queryResult = null;
		// Obtain the security context for current user.
		SecurityContext ctx = getSecurityContext(request);
		
		// Execute the query and get the result set.
		try {
			// Event type, the three maps, sort column and order all come from the saved filter;
			// ctx limits the query to what the current user may see.
			queryResult = (EventSet) query.executeQuery(eventType, eventFil, prodExtFil, locExtFil, filterSort, filterOrder, ctx);
		} catch (RFIDICUIException rUIE) {
			logger.error(rUIE);
			// Only the cause of the UI exception is wrapped, with a fixed message.
			throw new RFIDICXMLHTTPException("Error occured while processing the query ", rUIE.getCause());			
		}
			
		String dateFormatVal = "";
		String timeFormatVal = "";				
		//Convert the result obtained from database query into JSON
		String jsonString = "";
		// A null result yields an empty JSON object with neither TableHeaders nor TableRows.
		JSONObject jsonObj = getTableJSON(queryResult, dateFormatVal, timeFormatVal);
		try {
			jsonString = jsonObj.serialize(true);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new StringBuffer().append("/*").append(jsonString).append("*/").toString();
	}
	
	/**
	 * Doubles single quotes so the value can be embedded in an SQL string literal.
	 * @param value
	 * @return the escaped value, or null if the value is null
	 */
	private static String escapeSql(String value) {
		// Doubling keeps a quote inside the literal, so "it's" becomes "it''s"; a null value stays
		// null.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * This method constructs JSON for query result and returns the same.
	 * @param events
	 * @param dateFormatVal
	 * @param timeFormatVal
	 * @return JSON object holding the table headers and rows
	 */
	private static JSONObject getTableJSON(EventSet events,String dateFormatVal,String timeFormatVal) {
		JSONObject eventsInfo = new JSONObject();
		JSONArray eventRows = new JSONArray();
		// i counts events read. When the maximum is 100, the 101st pass breaks before calling
		// next(), so at most 100 rows are added.
		int i = 0;
	        if (events != null) {
	            Iterator it = events.getIterator();
	            while (it.hasNext()) {
	            	i++;
	                if(i > Databrowser.getMaximumNumberOfEvents()){
	                	break;
	                }
	                Event eventObject = (Event) it.next();                
	                // Headers come from the first event alone. An empty set still gets an empty
	                // TableRows array but no TableHeaders key.
	                if(i == 1) {
	                	eventsInfo.put("TableHeaders", getTableHeaders(eventObject));
	                }
	                eventRows.add(getTableRow(eventObject, dateFormatVal, timeFormatVal));
	            }
	            eventsInfo.put("TableRows",eventRows);
	            return eventsInfo;
	        }
		
		return eventsInfo;
	}
	
	@SuppressWarnings("unchecked")
	private static JSONArray getTableHeaders(Event eventObject) {
		JSONArray tableHeaders = new JSONArray();
		// A run of list attributes sharing one relative path yields a single header; for example,
		// paths a, a, b give two headers. Only the last list path is remembered, so non-list
		// attributes between them do not reset it.
		List attributes = eventObject.getAllAttributes();
		String savedMetaDataPath = "";
        Iterator it = attributes.iterator();
        while (it.hasNext()) {
            IAttribute attr = (IAttribute) it.next(); 
            if(attr.isList()) {
            	String metaDataPath = attr.getMetaData().getRelativePath();
            	if (!metaDataPath.equals(savedMetaDataPath)) {
            		tableHeaders.add(attr.getMetaData().getName());
            		savedMetaDataPath = metaDataPath; 
            	} 
            	
            } else {
            	tableHeaders.add(attr.getMetaData().getName());
            }
                
        }
		return tableHeaders;
	}
    
	@SuppressWarnings("unchecked")
    private static JSONArray getTableRow (Event eventObject, String dateFormatVal,String timeFormatVal) {
    	JSONArray eventValues = new JSONArray();
        List attributes = eventObject.getAllAttributes();
        String savedMetaDataPath = "";
        Iterator it = attributes.iterator();
        while (it.hasNext()) {
            IAttribute attr = (IAttribute) it.next(); 
            // If the attribute is a list then find the metadata path.  If it is different from the last path you saw
            // then put "<List>:" in the output.  If it is the same do not put "<List>:" because this is the second row
            // in the value of the list. 
            if(attr.isList()) {
            	// This must apply the same collapse rule as getTableHeaders, or the row cells
            	// would no longer line up with the headers.
            	String metaDataPath = attr.getMetaData().getRelativePath();
            	if (!metaDataPath.equals(savedMetaDataPath)) {
            		// The cell holds a "<List>:" marker plus the path instead of values.
            		eventValues.add(new StringBuffer().append("<List>:").append(metaDataPath).toString());
            		savedMetaDataPath = metaDataPath; 
            	}
            	
            } else {
            	// A null SQL value becomes an empty cell, so every non-list attribute still fills
            	// exactly one position.
            	if(attr.getAttributeValue().getSQLValue() == null) {
            		eventValues.add("");
            	} else {
                    eventValues.add(attr.getAttributeValue().getSQLValue().toString()); 
            	}
            	
            }
                
        }
    	
    	return eventValues;
    }
	
	 /**
     * Populates a SecurityContext object based on the HttpServletRequest
     * @param request The request object
     * @return The security context; the super user context if no user is logged in
     */
    private static SecurityContext getSecurityContext(HttpServletRequest request) {
    	
        logger.debug(2010161171);
        
        String userName = getUserName(request);
        // A request with no principal runs with the SuperUser context.
        if (userName.equals(DEFAULT_USER)){
        	//If user name is not set in Security Context then 
        	//SecurityContext object should be SuperUser.
        	return SecurityContext.SuperUser;
        }
        
		// Every named user gets the fixed organization, plus the group list that WASSecurityUtil
		// returns for that name.
		SecurityContext ctx = new SecurityContext(userName, DEFAULT_ORGANIZATION);
		ctx.setUserGroups(WASSecurityUtil.getUserGroups(userName));
		logger.debug(2010161172, ctx);
			
		return ctx;
	}
    
    /**
	 * This method retrieves current user login name.
	 * @param request
	 * @return the login name, or DEFAULT_USER if no user is logged in
	 */
	private static String getUserName(HttpServletRequest request){
    	
		logger.debug(2010161180);
		
		// Falls back to DEFAULT_USER so callers never get null; getQueryResultJSON embeds this
		// name directly in its SQL.
		Principal userPrincipal = request.getUserPrincipal();
		String userName = null;
		if (userPrincipal == null) {
			userName = DEFAULT_USER;
		}
		else { 
			userName = userPrincipal.getName();
		}
		
		logger.debug(2010161181, userName);
		
		return userName;
	}
	
}
