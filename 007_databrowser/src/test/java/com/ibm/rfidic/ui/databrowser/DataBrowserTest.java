/*
 * Runs the Data Browser query path against a local MySQL UISCHEMA database loaded from
 * databrowser.sql. The first three tests go through DataBrowserProvider.getQueryResultJSON with a
 * proxy request that carries only a filter name and an optional user. They check the JSON headers
 * and row order, that an unknown filter fails, and that a named user sees only his groups' events.
 * The rest call QueryBuilder.executeQuery directly with hand-made filters to check open time
 * ranges, sort order, and refusal of bad input.
 */
package com.ibm.rfidic.ui.databrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.rfidic.attribute.IAttribute;
import com.ibm.rfidic.event.impl.Event;
import com.ibm.rfidic.event.impl.EventSet;
import com.ibm.rfidic.qg.qsm.SecurityContext;
import com.ibm.rfidic.ui.common.RFIDICUIException;
import com.ibm.rfidic.ui.common.RFIDICXMLHTTPException;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.junit.BeforeClass;
import org.junit.Test;

public class DataBrowserTest {

	@BeforeClass
	public static void loadEvents() throws Exception {
		// The script is split at each semicolon that ends a line, so that pattern may appear only
		// at the end of a statement.
		String script = new String(DataBrowserTest.class.getResourceAsStream("/databrowser.sql").readAllBytes(), StandardCharsets.UTF_8);
		try (Connection c = DriverManager.getConnection("jdbc:mysql://localhost:3306/UISCHEMA", "brinonix", "brinonix");
				Statement s = c.createStatement()) {
			for (String sql : script.split(";\n")) {
				s.execute(sql);
			}
		}
	}

	private static HttpServletRequest request(String filterName, String user) {
		// The proxy returns the filter name for getParameter("filterName"). For getUserPrincipal
		// it returns a lambda Principal whose getName gives user, but only when user is non-null.
		// Every other call returns null, which stands for no login and no other parameters.
		return (HttpServletRequest) Proxy.newProxyInstance(DataBrowserTest.class.getClassLoader(), new Class[] {HttpServletRequest.class},
				(proxy, method, args) -> method.getName().equals("getParameter") && args[0].equals("filterName") ? filterName
						: method.getName().equals("getUserPrincipal") && user != null ? (Principal) () -> user : null);
	}

	@Test
	public void storedFilterAnswersItsEventsSorted() throws Exception {
		// All whitespace is stripped so the checks ignore formatting; none of the expected values
		// contain spaces.
		String json = DataBrowserProvider.getQueryResultJSON(request("dbtest", null)).replaceAll("\\s", "");
		assertTrue(json, json.startsWith("/*{") && json.endsWith("}*/"));
		assertTrue(json, json.contains("\"TableHeaders\":[\"eventId\",\"eventType\",\"eventTime\",\"recordTime\",\"action\",\"bizStep\",\"product\",\"location\",\"epcList\"]"));
		// The event with EPCs shows the "<List>:epcList" marker in its last cell, and the one
		// without shows "".
		assertTrue(json, json.contains("\"TableRows\":[[\"9006\",\"DBTestEvent\",\"2008-01-06T10:00\",\"2008-01-06T10:01\",\"OBSERVE\",\"receiving\",\"urn:test:p1\",\"urn:test:l1\",\"<List>:epcList\"],"
				+ "[\"9005\",\"DBTestEvent\",\"2008-01-05T10:00\",\"2008-01-05T10:01\",\"OBSERVE\",\"receiving\",\"urn:test:p1\",\"urn:test:l1\",\"\"]]"));
	}

	@Test(expected = RFIDICXMLHTTPException.class)
	public void unknownFilterNameFails() throws Exception {
		// No filter is stored under this name in the loaded data.
		DataBrowserProvider.getQueryResultJSON(request("dbtest-none", null));
	}

	@Test
	public void loggedInUserSeesTheEventsOfHisGroups() throws Exception {
		String json = DataBrowserProvider.getQueryResultJSON(request("dbtest", "dbtest-alice")).replaceAll("\\s", "");
		// With these rows, the user's groups include event 9005 but not 9006.
		assertTrue(json, json.contains("\"TableRows\":[[\"9005\",") && !json.contains("9006"));
	}

	private static List<Object> ids(Object events) {
		List<Object> ids = new ArrayList<Object>();
		for (Iterator it = ((EventSet) events).getIterator(); it.hasNext();) {
			// The first attribute is eventId because QueryBuilder adds the columns in COLUMNS
			// order. Its SQL value comes back as an Integer, which is what the asserted lists
			// hold.
			ids.add(((IAttribute) ((Event) it.next()).getAllAttributes().get(0)).getAttributeValue().getSQLValue());
		}
		return ids;
	}

	private static Hashtable filter(String name, String value) {
		// A raw Hashtable because executeQuery takes raw Hashtables and reads them as String to
		// String.
		Hashtable filter = new Hashtable();
		filter.put(name, value);
		return filter;
	}

	@Test
	public void openTimeRangesAndDefaultOrder() throws Exception {
		QueryBuilder query = new QueryBuilder();
		Hashtable none = new Hashtable();
		// With no comma the value splits into one part, so only eventTime >= is added. The empty
		// sort falls back to eventId ascending, giving 9006 then 9007.
		assertEquals(Arrays.asList(9006, 9007), ids(query.executeQuery("DBTestEvent", filter("eventTime", "2008-01-05T22:00:00Z"), none, none, "", "", SecurityContext.SuperUser)));
		// The leading comma leaves the first part empty, so only the upper bound applies; "desc"
		// matches DESC regardless of case.
		assertEquals(Arrays.asList(9002, 9001), ids(query.executeQuery("DBTestEvent", filter("eventTime", ",2008-01-02T22:00:00Z"), none, none, "eventId", "desc", SecurityContext.SuperUser)));
	}

	@Test
	public void badFilterOrSortIsRefused() throws Exception {
		QueryBuilder query = new QueryBuilder();
		// Three cases: a filter key that names no column fails in column(); "yesterday" fails
		// OffsetDateTime.parse; the sort userGroup is not in COLUMNS, and this is what fails,
		// since the empty action filter is skipped.
		String[][] cases = {{"eventId; DROP", "1", "", ""}, {"eventTime", "yesterday", "", ""}, {"action", "", "userGroup", ""}};
		for (String[] c : cases) {
			try {
				query.executeQuery("DBTestEvent", filter(c[0], c[1]), new Hashtable(), new Hashtable(), c[2], c[3], SecurityContext.SuperUser);
				// fail throws AssertionError, which the catch below does not catch, so a query
				// that is not refused ends the test.
				fail(Arrays.toString(c));
			} catch (RFIDICUIException expected) {
			}
		}
	}
}
