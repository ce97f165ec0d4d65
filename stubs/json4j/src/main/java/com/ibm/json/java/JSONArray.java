// Stand-in for JSON4J's JSONArray (not served): a list that JSONObject.serialize writes as a JSON array.
package com.ibm.json.java;

import java.util.ArrayList;

public class JSONArray extends ArrayList<Object> {
}
