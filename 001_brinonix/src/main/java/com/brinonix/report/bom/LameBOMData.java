/*
 * Builds an XML report of build data by running per-build SQL queries over one JDBC connection and
 * turning each result row into a self-closing bomdata element under a single root element.
 * generateXML opens the root and calls appendBOMXML for each build id, which runs five section
 * appenders in a fixed order: server manifest, step results, interface data, filter event counts
 * and file records. Each appender binds the build id, maps columns to attribute values through
 * escape and small formatting helpers, and passes them to appendBOMDataTag, which writes into the
 * one shared StringBuilder. Interface data values are first resolved through getStoreValue, which
 * joins a stored value from its ordered parts.
 */
package com.brinonix.report.bom;

import com.brinonix.services.common.text.Hex;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Holds a connection it never closes; each query opens and closes only its own statement and
 * result set, so the caller owns the connection's lifetime.
 */
class LameBOMData
{
    // SQL queries
    protected static final String SERVER_MANIFEST_SQL =
        "SELECT bf_name, bf_prop, bf_value FROM bf_bom_manifests WHERE bf_bid = ?";
    protected static final String STORE_SQL =
        "SELECT bf_hex, bf_text FROM bf_store WHERE bf_uid=? ORDER BY bf_part";
    protected static final String STEP_RESULT_SQL =
        "SELECT bf_duration, bf_resource, bf_description, bf_result FROM bf_results WHERE bf_bid=? ORDER BY bf_sid";
    protected static final String ARBITRARY_BOM_SQL =
        "SELECT bf_category, bf_section, bf_field, bf_data FROM bf_interfacedata where bf_bid=? ORDER BY bf_category, bf_section";
    /**
     * Within each group every bf_type is the same, so MAX(bf_type) returns that group's type; the
     * query gives one row per distinct type with its row count.
     */
    protected static final String FILTER_EVENT_SQL =
        "SELECT MAX(bf_type) AS type, count(bf_type) AS count FROM bf_filterevents WHERE bf_bid = ? GROUP BY bf_type";
    /**
     * The column aliases checkpoint and md5 are the names appendFileData reads, so changing them
     * here means changing the getString calls too.
     */
    protected static final String FILE_DATA_SQL =
        "SELECT bf_sid AS checkpoint, bf_data AS md5, bf_type, bf_path FROM bf_bom WHERE bf_bid = ? ORDER BY bf_sid";

    // XML tag names
    protected static final String ROOT_TAG = "root";
    protected static final String BOM_DATA_TAG = "bomdata";

    // XML attribute names
    protected static final String PROJECT_ID_ATTR = "projectId";
    protected static final String BUILD_ID_ATTR = "buildId";
    protected static final String DATA_TYPE_ATTR = "dataType";
    protected static final String SERVER_NAME_ATTR = "serverName";
    protected static final String PROPERTY_NAME_ATTR = "propertyName";
    protected static final String PROPERTY_VALUE_ATTR = "propertyValue";
    protected static final String STEP_NAME_ATTR = "stepName";
    protected static final String TIME_ATTR = "time";
    protected static final String RESOURCE_ATTR = "resource";
    protected static final String RESULT_ATTR = "result";
    protected static final String CATEGORY_ATTR = "category";
    protected static final String SECTION_ATTR = "section";
    protected static final String COLUMN_NAME_ATTR = "column";
    protected static final String DATA_ATTR = "data";
    protected static final String FILTER_COUNT_ATTR = "matchCount";
    protected static final String FILTER_TYPE_ATTR = "filterType";
    protected static final String FILE_TYPE_ATTR = "fileType";
    protected static final String ACTION_ATTR = "action";
    protected static final String MD5_ATTR = "md5";
    protected static final String CHECKPOINT_ATTR = "checkpoint";
    protected static final String PATH_ATTR = "path";

    // data type values
    protected static final String MANIFEST_DATA_TYPE = "serverManifest";
    protected static final String STEP_RESULT_DATA_TYPE = "stepResult";
    protected static final String DOT_BOM_DATA_TYPE = "dotBOM";
    protected static final String FILTER_EVENT_DATA_TYPE = "filterEvent";
    protected static final String FILE_DATA_TYPE = "fileData";

    private Connection conn;

    protected LameBOMData(Connection newConnection)
    {
        conn = newConnection;
    }

    /**
     * Output is a declaration, then the root element holding every build's elements in the order
     * of buildIds; an empty array yields just the empty root element.
     */
    protected String generateXML(int projectId, int[] buildIds)
    {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        appendTag(ROOT_TAG, xml);
        for (int buildId : buildIds)
        {
            appendBOMXML(projectId, buildId, xml);
        }
        appendEndTag(ROOT_TAG, xml);

        return xml.toString();
    }

    /**
     * The section order here fixes the order of elements for each build in the output; all five
     * sections append to the same builder.
     */
    protected void appendBOMXML(int projectId, int buildId, StringBuilder xml)
    {
        appendServerManifestData(projectId, buildId, xml);
        appendStepResultData(projectId, buildId, xml);
        appendArbitraryBOMData(projectId, buildId, xml);
        appendFilterEventData(projectId, buildId, xml);
        appendFileData(projectId, buildId, xml);
    }

    /**
     * Writes one element per manifest row, with server name, property name and property value
     * escaped in the order of attributeNames.
     */
    protected void appendServerManifestData(int projectId, int buildId, StringBuilder xml)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            try
            {
                ps = conn.prepareStatement(SERVER_MANIFEST_SQL);
                ps.setInt(1, buildId);
                rs = ps.executeQuery();

                // Names and values are matched by position, so this array and the value array
                // below must keep the same order and length or appendBOMDataTag throws.
                final String[] attributeNames = new String[] {SERVER_NAME_ATTR,
                                                              PROPERTY_NAME_ATTR,
                                                              PROPERTY_VALUE_ATTR};
                while (rs.next())
                {
                    appendBOMDataTag(projectId, buildId, MANIFEST_DATA_TYPE, attributeNames,
                        new String[] {escape(rs.getString("bf_name")),
                                      escape(rs.getString("bf_prop")),
                                      escape(rs.getString("bf_value"))}, xml);
                }
            }
            finally
            {
                if (rs != null)
                {
                    rs.close();
                }

                if (ps != null)
                {
                    ps.close();
                }
            }
        }
        catch (SQLException sqlE)
        {
            throw new RuntimeException("Exception during server manifest data retrieval", sqlE);
        }
    }

    /**
     * Maps description to stepName and duration to time, and turns the one-letter result code into
     * readable text via makePrettyResult.
     */
    protected void appendStepResultData(int projectId, int buildId, StringBuilder xml)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            try
            {
                ps = conn.prepareStatement(STEP_RESULT_SQL);
                ps.setInt(1, buildId);
                rs = ps.executeQuery();

                final String[] attributeNames = new String[] {STEP_NAME_ATTR,
                                                              TIME_ATTR,
                                                              RESOURCE_ATTR,
                                                              RESULT_ATTR};
                while (rs.next())
                {
                    // fix up the result resource name
                    String resource = rs.getString("bf_resource");
                    // A null or blank resource becomes "Default", so "  " is written as Default
                    // while a name like "agent1" is kept as is.
                    resource = (resource != null && !resource.trim().equals("")) ? resource : "Default";

                    appendBOMDataTag(projectId, buildId, STEP_RESULT_DATA_TYPE, attributeNames,
                        new String[] {escape(rs.getString("bf_description")),
                                      escape(rs.getString("bf_duration")),
                                      escape(resource),
                                      makePrettyResult(rs.getString("bf_result"))}, xml);
                }
            }
            finally
            {
                if (rs != null)
                {
                    rs.close();
                }

                if (ps != null)
                {
                    ps.close();
                }
            }
        }
        catch (SQLException sqlE)
        {
            throw new RuntimeException("Exception during server manifest data retrieval", sqlE);
        }
    }

    /**
     * Each bf_data value is treated as a key into the store table and swapped for the joined
     * stored text before escaping; a blank key or missing entry gives null.
     */
    protected void appendArbitraryBOMData(int projectId, int buildId, StringBuilder xml)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            try
            {
                ps = conn.prepareStatement(ARBITRARY_BOM_SQL);
                ps.setInt(1, buildId);
                rs = ps.executeQuery();

                final String[] attributeNames = new String[] {CATEGORY_ATTR,
                                                              SECTION_ATTR,
                                                              COLUMN_NAME_ATTR,
                                                              DATA_ATTR};
                while (rs.next())
                {
                    appendBOMDataTag(projectId, buildId, DOT_BOM_DATA_TYPE, attributeNames,
                        new String[] {escape(rs.getString("bf_category")),
                                      escape(rs.getString("bf_section")),
                                      escape(rs.getString("bf_field")),
                                      escape(getStoreValue(rs.getString("bf_data")))}, xml);
                }
            }
            finally
            {
                if (rs != null)
                {
                    rs.close();
                }

                if (ps != null)
                {
                    ps.close();
                }
            }
        }
        catch (SQLException sqlE)
        {
            throw new RuntimeException("Exception during server manifest data retrieval", sqlE);
        }
    }

    /**
     * The count comes from getInt and is prefixed with an empty string to make it text; a number
     * needs no escaping.
     */
    protected void appendFilterEventData(int projectId, int buildId, StringBuilder xml)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            try
            {
                ps = conn.prepareStatement(FILTER_EVENT_SQL);
                ps.setInt(1, buildId);
                rs = ps.executeQuery();

                final String[] attributeNames = new String[] {FILTER_COUNT_ATTR,
                                                              FILTER_TYPE_ATTR};
                while (rs.next())
                {
                    appendBOMDataTag(projectId, buildId, FILTER_EVENT_DATA_TYPE, attributeNames,
                        new String[] {"" + rs.getInt("count"),
                                      escape(rs.getString("type"))}, xml);
                }
            }
            finally
            {
                if (rs != null)
                {
                    rs.close();
                }

                if (ps != null)
                {
                    ps.close();
                }
            }
        }
        catch (SQLException sqlE)
        {
            throw new RuntimeException("Exception during server manifest data retrieval", sqlE);
        }
    }

    /**
     * Marks each file row Base or Addition from its checkpoint and spells out the type code
     * through makePrettyFileType.
     */
    protected void appendFileData(int projectId, int buildId, StringBuilder xml)
    {
        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            try
            {
                ps = conn.prepareStatement(FILE_DATA_SQL);
                ps.setInt(1, buildId);
                rs = ps.executeQuery();

                final String[] attributeNames = new String[] {FILE_TYPE_ATTR,
                                                              ACTION_ATTR,
                                                              MD5_ATTR,
                                                              CHECKPOINT_ATTR,
                                                              PATH_ATTR};
                while (rs.next())
                {
                    String type = makePrettyFileType(rs.getString("bf_type"));
                    String checkpoint = rs.getString("checkpoint");
                    // A checkpoint of null or "0" counts as Base; any other value, for example
                    // "3", counts as Addition.
                    String action = (checkpoint == null || checkpoint.equals("0")) ? "Base" : "Addition";

                    // action and checkpoint are passed unescaped: action is one of two fixed
                    // words, and the checkpoint is used as the database returns it.
                    appendBOMDataTag(projectId, buildId, FILE_DATA_TYPE, attributeNames,
                        new String[] {escape(type),
                                      action,
                                      escape(rs.getString("md5")),
                                      checkpoint,
                                      escape(rs.getString("bf_path"))}, xml);
                }
            }
            finally
            {
                if (rs != null)
                {
                    rs.close();
                }

                if (ps != null)
                {
                    ps.close();
                }
            }
        }
        catch (SQLException sqlE)
        {
            throw new RuntimeException("Exception during server manifest data retrieval", sqlE);
        }
    }

    protected void appendTag(String name, StringBuilder xml)
    {
        xml.append("<").append(name).append(">");
    }

    /**
     * Writes a self-closing bomdata element with projectId, buildId and dataType first, then each
     * name and value pair in array order.
     */
    protected void appendBOMDataTag(int projectId, int buildId, String dataType, String[] attrNames,
                                    String[] attrValues, StringBuilder xml)
    {
        // Both arrays must be non-null and of equal length; names {a,b} with values {x} throw
        // "Size mismatch, attribute names (2) vs. values (1)".
        if (attrNames != null && attrValues != null)
        {
            if (attrNames.length == attrValues.length)
            {
                xml.append("<").append(BOM_DATA_TAG);
                xml.append(" ").append(PROJECT_ID_ATTR).append("=\"").append(projectId).append("\"");
                xml.append(" ").append(BUILD_ID_ATTR).append("=\"").append(buildId).append("\"");
                xml.append(" ").append(DATA_TYPE_ATTR).append("=\"").append(escape(dataType)).append("\"");
                for (int i = 0; i < attrNames.length; i++)
                {
                    // Values are appended as given, so callers escape them; a null value is
                    // written by StringBuilder as the text null.
                    xml.append(" ").append(attrNames[i]).append("=\"").append(attrValues[i]).append("\"");
                }
                xml.append("/>");
            }
            else
            {
                throw new IllegalArgumentException("Size mismatch, attribute names (" + attrNames.length +
                    ") vs. values (" + attrValues.length + ")");
            }
        }
        else
        {
            throw new IllegalArgumentException("Null attribute names (" + attrNames + ") or values (" +
                    attrValues + ") provided!");
        }
    }

    protected void appendEndTag(String name, StringBuilder xml)
    {
        xml.append("</").append(name).append(">");
    }

    /**
     * Returns null, empty and whitespace-only input unchanged; otherwise replaces the five XML
     * special characters with entities.
     */
    protected String escape(String value)
    {
        if (value == null || value.trim().equals(""))
        {
            return value;
        }

        // this is not so optimal
        return value.replaceAll("&", "&amp;").replaceAll("\"", "&quot;").replaceAll("'", "&apos;").
            replaceAll(">", "&gt;").replaceAll("<", "&lt;");
    }

    /**
     * Joins a stored value from all rows with the given key, in bf_part order, and returns null
     * for a blank key, for no rows, or after a database error.
     */
    protected String getStoreValue(String storeKey)
    {
        // A null or blank key skips the query, so rows with no store reference produce a null data
        // value.
        if (storeKey == null || storeKey.trim().equals(""))
        {
            return null;
        }

        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            try
            {
                ps = conn.prepareStatement(STORE_SQL);
                ps.setString(1, storeKey);
                rs = ps.executeQuery();

                boolean hex = false;
                StringBuilder string = null;

                if (rs.next())
                {
                    string = new StringBuilder();
                    do
                    {
                        // The hex flag is read again for each row, so parts of one value can mix
                        // hex-coded and plain text; a flag of 1 sends the piece through
                        // Hex.hexToString.
                        hex = (rs.getInt("bf_hex") == 1);
                        String piece = rs.getString("bf_text");
                        string.append(hex ? Hex.hexToString(piece) : piece);
                    }
                    while (rs.next());

                    return string.toString();
                }
            }
            finally
            {
                if (rs != null)
                {
                    rs.close();
                }

                if (ps != null)
                {
                    ps.close();
                }
            }
        }
        catch (SQLException sqlE)
        {
            // Generate a trace, but move on, not the end of the world.
            sqlE.printStackTrace();
        }

        return null;
    }

    /**
     * Maps eight single-letter codes to labels, for example "P" to Passed and "W" to Failed with
     * Warnings; any other code returns "Unknown code : " plus the code, and resultCode must not be
     * null.
     */
    protected String makePrettyResult(String resultCode)
    {
        if (resultCode.equals("Q"))
        {
            return "None";
        }
        else if (resultCode.equals("R"))
        {
            return "Running";
        }
        else if (resultCode.equals("P"))
        {
            return "Passed";
        }
        else if (resultCode.equals("B"))
        {
            return "Stopped";
        }
        else if (resultCode.equals("S"))
        {
            return "Skipped";
        }
        else if (resultCode.equals("W"))
        {
            return "Failed with Warnings";
        }
        else if (resultCode.equals("N"))
        {
            return "Passed with Warnings";
        }
        else if (resultCode.equals("F"))
        {
            return "Failed";
        }

        return "Unknown code : " + resultCode;
    }

    /**
     * Null or blank gives "None", "D" gives "Dir" and "F" gives "File"; any other code, such as
     * "L", is returned unchanged.
     */
    protected String makePrettyFileType(String type)
    {
        if (type == null || type.trim().equals(""))
        {
            return "None";
        }
        else if (type.equals("D"))
        {
            return "Dir";
        }
        else if (type.equals("F"))
        {
            return "File";
        }

        return type;
    }
}
