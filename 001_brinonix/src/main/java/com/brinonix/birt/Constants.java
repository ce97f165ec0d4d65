/*
 * Holds three fixed lookup tables that static blocks fill once: filter operator names to BIRT
 * operator codes, BIRT data type names to the application's type names, and the reverse of that
 * second table. The getters return the maps themselves rather than copies, so a change made
 * through one getter is seen by every caller.
 */
package com.brinonix.birt;

import java.util.HashMap;
import java.util.Map;

public class Constants {

	private static Map<String, String> operatorNameValues = new HashMap();
	private static Map<String, String> dataTypesMap = new HashMap();

	private static Map<String, String> usToBirtDataTypeMap = new HashMap();

	static {
		operatorNameValues.put("EQUALS", "eq");
		operatorNameValues.put("NOT_EQUALS", "ne");
		operatorNameValues.put("LESS_THAN", "lt");
		operatorNameValues.put("LESS_THAN_EQUALS", "le");
		operatorNameValues.put("GREATER_THAN", "gt");
		operatorNameValues.put("GREATER_THAN_EQUALS", "ge");
		operatorNameValues.put("BETWEEN", "between");
		operatorNameValues.put("NOT_BETWEEN", "not-between");
		operatorNameValues.put("NULL", "is-null");
		operatorNameValues.put("NOT_NULL", "is-not-null");
		operatorNameValues.put("TRUE", "is-true");
		operatorNameValues.put("FALSE", "is-false");
		operatorNameValues.put("LIKE", "like");
		operatorNameValues.put("TOP_N", "top-n");
		operatorNameValues.put("BOTTOM_N", "bottom-n");
		operatorNameValues.put("TOP_PERCENT", "top-percent");
		operatorNameValues.put("BOTTOM_PERCENT", "bottom-percent");
	}
	
	static{
		// Keys are BIRT column data types; for example "float" maps to "Double".
		dataTypesMap.put("string", "String");
		dataTypesMap.put("date-time", "Date");
		dataTypesMap.put("float", "Double");
		dataTypesMap.put("integer", "Int");
	}

	static{
		// Exact inverse of dataTypesMap, so each of the four names round-trips; for example
		// "Double" maps to "float" and back.
		usToBirtDataTypeMap.put("String","string");
		usToBirtDataTypeMap.put("Date", "date-time");
		usToBirtDataTypeMap.put("Double", "float");
		usToBirtDataTypeMap.put("Int", "integer");
	}

	/**
	 * 
	 * @return Map<String, String>
	 */
	public static Map<String, String> getOperatorNameValue() {
		return operatorNameValues;
	}

	/**
	 * 
	 * @return Map<String, String>
	 */
	public static Map<String, String> getDataTypes() {
		return dataTypesMap;
	}

	public static Map<String, String> getDataTypeMapFromUsToBirt(){
		return usToBirtDataTypeMap;
	}

}
