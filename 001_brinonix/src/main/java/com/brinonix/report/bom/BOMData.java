/*
 * Queries the build tables over one shared JDBC connection and builds an XML string by hand for
 * one or more builds. generateXML opens a root element carrying the project id. For each build id,
 * in array order, appendBOMXML writes a bom element whose children come from five queries in a
 * fixed order: manifest properties, step results, category/section data, filter-event counts and
 * file entries. Each section method prepares, runs and closes its own statement and appends to the
 * caller's StringBuilder. It turns SQLException into RuntimeException, so a failure part-way
 * leaves the builder half-written. Text and most attribute values pass through escape before being
 * appended.
 */
package com.brinonix.report.bom;

import com.brinonix.services.common.text.Hex;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 *
 * Builds the BOM XML for the builds of a project
 *
 */
class BOMData {
	/**
	 * Shared by every query; it is never closed here, so the caller owns its lifetime.
	 */
	private Connection conn;
	protected final static String SERVER_MANIFEST_SQL = "SELECT bf_name, bf_prop, bf_value FROM bf_bom_manifests WHERE bf_bid = ?";
	/**
	 * Rows for one key come back in bf_part order, so getStoreValue can join the pieces in
	 * sequence.
	 */
	protected final static String STORE_SQL = "SELECT bf_hex, bf_text FROM bf_store WHERE bf_uid=? ORDER BY bf_part";
	protected final static String STEP_RESULT_SQL = "SELECT bf_duration, bf_resource, bf_description, bf_result FROM bf_results WHERE bf_bid=? ORDER BY bf_sid";
	protected final static String ARBITRARY_BOM_SQL = "SELECT bf_category, bf_section, bf_field, bf_data FROM bf_interfacedata where bf_bid=? ORDER BY bf_category, bf_section";
	/**
	 * Grouping by bf_type yields one row per type, so MAX(bf_type) is just that group's type and
	 * count is how many events it has.
	 */
	protected final static String FILTER_EVENT_SQL = "SELECT MAX(bf_type) AS type, count(bf_type) AS count FROM bf_filterevents WHERE bf_bid = ? GROUP BY bf_type";
	protected final static String FILE_DATA_SQL = "SELECT bf_sid AS checkpoint, bf_data AS md5, bf_type, bf_path FROM bf_bom WHERE bf_bid = ? ORDER BY bf_sid";

	protected final static String ROOT_TAG = "root";
	protected final static String BOM_TAG = "bom";
	protected final static String MANIFEST_TAG = "server-manifest";
	protected final static String PROPERTY_TAG = "property";
	protected final static String STEP_RESULTS_TAG = "step-results";
	protected final static String STEP_TAG = "step";
	protected final static String DOT_BOM_TAG = "dot-bom"; // .bom config data
	protected final static String CATEGORY_TAG = "category";
	protected final static String SECTION_TAG = "section";
	protected final static String DATA_TAG = "data";
	protected final static String FILTER_EVENT_TAG = "filter-event";

	protected final static String ITEM_TAG = "item";
	
	protected final static String PROJECT_ID_ATTR = "projectId";
	protected final static String BUILD_ID_ATTR = "buildId";
	protected final static String NAME_ATTR = "name";
	protected final static String TIME_ATTR = "time";
	protected final static String RESOURCE_ATTR = "resource";
	protected final static String COUNT_ATTR = "count";
	protected final static String TYPE_ATTR = "type";
	protected final static String ACTION_ATTR = "action";
	protected final static String MD5_ATTR = "md5";
	protected final static String CHECKPOINT_ATTR = "checkpoint";
	
	protected BOMData(Connection newConnection) {
		this.conn = newConnection;
	}
	
	/**
	 * An empty buildIds array still yields a document holding only the root element; a null array
	 * throws NullPointerException in the loop.
	 */
	protected String generateXML(int projectId, int[] buildIds) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		appendTag(ROOT_TAG, new String[] { PROJECT_ID_ATTR }, new String[] { "" + projectId }, xml);
		for(int buildId : buildIds)
			appendBOMXML(projectId, buildId, xml);
		appendEndTag(ROOT_TAG, xml);
		
		return xml.toString();
	}

	/**
	 * 
	 * @param projectId  Ignored for now
	 * @param buildId
	 * @param xml
	 */
	protected void appendBOMXML(int projectId, int buildId, StringBuilder xml) {
			// A section whose query returns no rows adds nothing, so a bom element can be empty.
			appendTag(BOM_TAG, new String[] { BUILD_ID_ATTR }, new String[] { "" + buildId }, xml);
			appendServerManifestData(buildId, xml);
			appendStepResultData(buildId, xml);
			appendArbitraryBOMData(buildId, xml);
			appendFilterEventData(buildId, xml);
			appendFileData(buildId, xml);
			appendEndTag(BOM_TAG, xml);
	}
	
	protected void appendServerManifestData(int buildId, StringBuilder xml) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			try {
				ps = conn.prepareStatement(SERVER_MANIFEST_SQL);
				ps.setInt(1, buildId);
				rs = ps.executeQuery();
				// The manifest wrapper opens only once a first row exists, and its name comes from
				// that first row alone; bf_name is not read from later rows.
				if(rs.next()) {
					appendTag(MANIFEST_TAG, new String[] { NAME_ATTR }, new String[] { escape(rs.getString("bf_name")) }, xml);
					do {
						appendTag(PROPERTY_TAG, new String[] { NAME_ATTR }, new String[] { escape(rs.getString("bf_prop")) }, xml);
						xml.append(escape(rs.getString("bf_value")));
						appendEndTag(PROPERTY_TAG, xml);
					}
					while(rs.next());
					appendEndTag(MANIFEST_TAG, xml);
				}
			}
			finally {
				if(rs!=null) rs.close();
				if(ps!=null) ps.close();
			}
		}
		catch(SQLException sqlE) { throw new RuntimeException("Exception during server manifest data retrieval", sqlE); }
	}
	
	protected void appendStepResultData(int buildId, StringBuilder xml) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			try {
				ps = conn.prepareStatement(STEP_RESULT_SQL);
				ps.setInt(1, buildId);
				rs = ps.executeQuery();
				if(rs.next()) {
					appendTag(STEP_RESULTS_TAG, xml);
					do {
						String resource = rs.getString("bf_resource");
						// Null or blank resources are shown as Default, so the resource attribute
						// always has a value.
						resource = (resource==null || resource.trim().equals("")) ? "Default" : resource;
						
						appendTag(STEP_TAG, new String[] { NAME_ATTR, TIME_ATTR, RESOURCE_ATTR }, 
								new String[] { escape(rs.getString("bf_description")), escape(rs.getString("bf_duration")), escape(resource) }, xml);
		
						// The one-letter result code is mapped to readable text and is not
						// escaped; makePrettyResult calls equals on the code, so a null bf_result
						// throws NullPointerException.
						xml.append(makePrettyResult(rs.getString("bf_result")));
						appendEndTag(STEP_TAG, xml);
					}
					while(rs.next());
					appendEndTag(STEP_RESULTS_TAG, xml);
				}
			}
			finally {
				if(rs!=null) rs.close();
				if(ps!=null) ps.close();
			}
		}
		catch(SQLException sqlE) { throw new RuntimeException("Exception during server manifest data retrieval", sqlE); }
	}

	protected void appendArbitraryBOMData(int buildId, StringBuilder xml) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			try {
				ps = conn.prepareStatement(ARBITRARY_BOM_SQL);
				ps.setInt(1, buildId);
				rs = ps.executeQuery();
				if(rs.next()) {
					appendTag(DOT_BOM_TAG, xml);
					// The query sorts by category then section, so each group arrives contiguously
					// and only a change from the prior row needs closing and opening tags.
					String priorCategory = null;
					String priorSection = null;
					do {
						String currentCategory = rs.getString("bf_category");
						String currentSection = rs.getString("bf_section");
						// Both columns must be non-null, since equals is called on them; the null
						// prior values compare unequal, which opens the first category and
						// section.
						boolean startingNewCategory = !currentCategory.equals(priorCategory);
						boolean startingNewSection = startingNewCategory || !currentSection.equals(priorSection);
						// Sections close before categories to keep nesting valid. For rows (A,s1),
						// (A,s2), (B,s1): row two closes s1 and opens s2; row three closes s2,
						// closes A, opens B and opens s1.
						if(priorSection!=null && (startingNewCategory || startingNewSection))
							appendEndTag(SECTION_TAG, xml);
						if(priorCategory!=null && startingNewCategory)
							appendEndTag(CATEGORY_TAG, xml);
						if(startingNewCategory) {
							appendTag(CATEGORY_TAG, new String[] { NAME_ATTR }, new String[] { escape(currentCategory) }, xml);
							priorCategory = currentCategory;
							startingNewCategory = false;
						}
						if(startingNewSection) {
							appendTag(SECTION_TAG, new String[] { NAME_ATTR }, new String[] { escape(currentSection) }, xml);
							priorSection = currentSection;
							startingNewSection = false;
						}
						appendTag(DATA_TAG, new String[] {NAME_ATTR}, new String[] { escape(rs.getString("bf_field")) }, xml);
						// bf_data holds a key into bf_store; the stored value is fetched and
						// escaped, and a missing value gives null, which StringBuilder appends as
						// the text null.
						xml.append(escape(getStoreValue(rs.getString("bf_data"))));
						appendEndTag(DATA_TAG, xml);
					}
					while(rs.next());
					// At least one row was read, so exactly one section and one category are still
					// open here.
					appendEndTag(SECTION_TAG, xml);
					appendEndTag(CATEGORY_TAG, xml);
					appendEndTag(DOT_BOM_TAG, xml);
				}
			}
			finally {
				if(rs!=null) rs.close();
				if(ps!=null) ps.close();
			}
		}
		catch(SQLException sqlE) { throw new RuntimeException("Exception during server manifest data retrieval", sqlE); }
	}
	
	protected void appendFilterEventData(int buildId, StringBuilder xml) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			try {
				ps = conn.prepareStatement(FILTER_EVENT_SQL);
				ps.setInt(1, buildId);
				rs = ps.executeQuery();
				// There is no wrapper element: each type becomes its own empty filter-event
				// element directly under bom.
				while(rs.next()) {
					appendTag(FILTER_EVENT_TAG, new String[] { COUNT_ATTR, TYPE_ATTR }, 
							new String[] { "" + rs.getInt("count"), escape(rs.getString("type")) }, xml);
					appendEndTag(FILTER_EVENT_TAG, xml);
				}
			}
			finally {
				if(rs!=null) rs.close();
				if(ps!=null) ps.close();
			}
		}
		catch(SQLException sqlE) { throw new RuntimeException("Exception during server manifest data retrieval", sqlE); }
	}
	
	protected void appendFileData(int buildId, StringBuilder xml) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			try {
				ps = conn.prepareStatement(FILE_DATA_SQL);
				ps.setInt(1, buildId);
				rs = ps.executeQuery();
				while(rs.next()) {
					String type = makePrettyFileType(rs.getString("bf_type"));
					String checkpoint = rs.getString("checkpoint");
					// A checkpoint of 0 or null marks a base file and any other value an addition,
					// so checkpoint 0 gives Base and 3 gives Addition.
					String action = (checkpoint!=null && !checkpoint.equals("0")) ? "Addition" : "Base";
					appendTag(ITEM_TAG, new String[] { ACTION_ATTR, TYPE_ATTR, MD5_ATTR, CHECKPOINT_ATTR },
							new String[] { action, escape(type), escape(rs.getString("md5")), checkpoint }, xml);
					xml.append(escape(rs.getString("bf_path")));
					appendEndTag(ITEM_TAG, xml);
				}
			}
			finally {
				if(rs!=null) rs.close();
				if(ps!=null) ps.close();
			}
		}
		catch(SQLException sqlE) { throw new RuntimeException("Exception during server manifest data retrieval", sqlE); }
	}
	
	/**
	 * Unlike the attribute form, this one writes a newline after the opening tag.
	 */
	protected void appendTag(String name, StringBuilder xml) {
		xml.append('<').append(name).append(">\n");
	}
	
	/**
	 * Both arrays must be non-null and the same length, or IllegalArgumentException is thrown.
	 * The callers escape the values; they are written as given.
	 */
	protected void appendTag(String name, String[] attrNames, String[] attrValues, StringBuilder xml) {
		if(attrNames!=null && attrValues!=null) 
			if(attrNames.length==attrValues.length) {
				xml.append('<').append(name);
				// Names and values pair up by index, each written as name="value"; with two empty
				// arrays only <name> is written.
				for(int i=0; i<attrNames.length; i++)
					xml.append(' ').append(attrNames[i]).append("=\"").append(attrValues[i]).append('\"');
				xml.append('>');
			}
			else throw new IllegalArgumentException("Size mismatch, attribute names (" + attrNames.length + ") vs. values (" + attrValues.length + ")");
		else throw new IllegalArgumentException("Null attribute names (" + attrNames + ") or values (" + attrValues + ") provided!");
	}
	
	protected void appendEndTag(String name, StringBuilder xml) {
		xml.append("</").append(name).append('>');
	}
	
	protected String escape(String value) {
		// Null, empty and whitespace-only values are returned unchanged. The ampersand is replaced
		// first so the entities added by later replacements are not escaped again: "a<b" becomes
		// "a&lt;b", not "a&amp;lt;b".
		if(value!=null && !value.trim().equals("")) 
			return value.replaceAll("&", "&amp;").replaceAll("\"", "&quot;").replaceAll("'", "&apos;").replaceAll(">", "&gt;").replaceAll("<", "&lt;");
		else 
			return value;
	}
	
	/**
	 * Reassembles a stored value from its ordered parts, passing each part whose bf_hex is 1
	 * through Hex.hexToString and keeping the rest as stored. A blank key, a key with no rows, or
	 * a SQLException (whose trace is printed) all yield null rather than an exception, unlike the
	 * section methods.
	 */
	protected String getStoreValue(String storeKey) {
		if(storeKey!=null && !storeKey.trim().equals("")) {
			PreparedStatement ps = null;
			ResultSet rs = null;
			try { 
				try {
					ps = conn.prepareStatement(STORE_SQL);
					ps.setString(1, storeKey);
					rs = ps.executeQuery();
					boolean hex = false;
					if(rs.next()) {
						StringBuilder string = new StringBuilder();
						do {
							hex = rs.getInt("bf_hex") == 1;
							String piece = rs.getString("bf_text");
							string.append(hex ? Hex.hexToString(piece) : piece);
						}
						while(rs.next());
					
						return string.toString();
					}
					else return null;
				}
				finally {
					if(rs!=null) rs.close();
					if(ps!=null) ps.close();
				}
			}
			catch(SQLException sqlE) { sqlE.printStackTrace(); return null; }
		}
		else return null;
	}
	
	protected String makePrettyResult(String resultCode) {
		// An unrecognised code is reported with the raw code appended rather than rejected, so X
		// gives "Unknown code : X".
		if(resultCode.equals("Q")) return "None";
		else if(resultCode.equals("R")) return "Running";
		else if(resultCode.equals("P")) return "Passed";
		else if(resultCode.equals("B")) return "Stopped";
		else if(resultCode.equals("S")) return "Skipped";
		else if(resultCode.equals("W")) return "Failed with Warnings";
		else if(resultCode.equals("N")) return "Passed with Warnings";
		else if(resultCode.equals("F")) return "Failed";
		else return "Unknown code : " + resultCode;
	}
	
	protected String makePrettyFileType(String type) {
		// Null or blank types become None; D and F are expanded, and any other value passes
		// through as it is.
		if(type == null || type.trim().equals("")) return "None";
		else if(type.equals("D")) return "Dir";
		else if(type.equals("F")) return "File";
		else return type;
	}
}
