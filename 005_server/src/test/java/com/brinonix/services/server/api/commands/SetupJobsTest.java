/*
 * Drives the server's setup jobs as SYSTEM. Each test first clears its own rows by a name prefix
 * (j13 to j25) or a fixed id using direct SQL. It then creates, lists, updates and deletes records
 * through numbered API calls, and checks the replies plus a refusal of a blank or unknown key. One
 * SYSTEM client is logged in before all tests and shared. Records are passed as positional Object
 * arrays built with a, so every index read in a test depends on the slot order the server decodes.
 */
package com.brinonix.services.server.api.commands;

import static com.brinonix.services.server.api.ServerHarness.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.brinonix.services.common.api.APIClient;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.dbo.*;
import com.brinonix.services.common.text.Hex;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.api.ServerHarness;

/** Setup jobs of the API, each run as SYSTEM from the server's real start. */
public class SetupJobsTest {

	/**
	 * Set once in login before any test and shared by all of them, so every call in this class
	 * goes over one connection.
	 */
	static APIClient sys;

	@BeforeClass
	public static void login() throws Exception {
		sys = ServerHarness.system();
	}

	/**
	 * kv alternates key and value; an odd count fails in ServerHarness.map when it reads kv[i +
	 * 1].
	 */
	static Map<String, Object> call(int code, Object... kv) throws Exception {
		return sys.call(code, ServerHarness.map(kv));
	}

	/**
	 * Gives null when the key is absent, and a ClassCastException when the value is not a List.
	 */
	static List<?> list(Map<String, Object> reply, String key) {
		return (List<?>) reply.get(key);
	}

	/**
	 * Gives null when the reply has no record under key; tests use this after deletes.
	 */
	static Object[] dbo(Map<String, Object> reply, String key) {
		return (Object[]) reply.get(key);
	}

	/** @return the message keys of the refusal of a call that must fail */
	static List<String> refused(int code, Object... kv) throws Exception {
		try {
			call(code, kv);
		} catch (APIException e) {
			return Arrays.asList(e.getMessageObject().getArgs());
		}
		fail("call " + code + " passed");
		return null;
	}

	@Test
	public void stepResultsAndLogLines() throws Exception {
		// A fixed build id; its rows in all three tables are cleared first so reruns see the same
		// data.
		int bid = 913001;
		for (String t : new String[] {"bf_builds", "bf_results", "bf_logs"}) sql("DELETE FROM " + t + " WHERE bf_bid = ?", bid);
		sql("DELETE FROM bf_store WHERE bf_uid = 'j13msg'");
		sql("INSERT INTO bf_builds (bf_bid, bf_targetid, bf_state, bf_process, bf_level) VALUES (?, 1, 'C', 'B', 1)", bid);
		// Step 2 is inserted before step 1, so the later check that the first result is "step 1"
		// cannot pass just from insert order.
		for (int sid = 2; sid > 0; sid--) {
			sql("INSERT INTO bf_results (bf_bid, bf_uid, bf_pid, bf_sid, bf_result, bf_description, bf_level, bf_logid)"
					+ " VALUES (?, ?, 1, ?, 'P', ?, 1, ?)", bid, "j13r" + sid, sid, "step " + sid, "j13log" + sid);
		}
		// The first log line carries its text inline.
		sql("INSERT INTO bf_logs VALUES ('j13log1', 'out', 1, 0, '', 'first line', 'N', 0, ?)", bid);
		// The second line has empty text and points at the bf_store row j13msg instead; the test
		// expects its text to come back as "second line" from that row.
		sql("INSERT INTO bf_logs VALUES ('j13log1', 'out', 2, 0, 'j13msg', '', 'N', 0, ?)", bid);
		sql("INSERT INTO bf_store VALUES ('j13msg', 0, 0, 'second line')");

		List<?> results = list(call(6657, "build.bid", bid), "result.LIST");
		assertEquals(2, results.size());
		ResultDBO first = new ResultDBO().fromArray((Object[]) results.get(0));
		assertEquals("step 1", first.getDescription());
		List<?> lines = list(call(6913, "build.bid", bid, "result.uid", first.getUid()), "log.LIST");
		assertEquals("first line", new LogDBO().fromArray((Object[]) lines.get(0)).getMessageText());
		assertEquals("second line", new LogDBO().fromArray((Object[]) lines.get(1)).getMessageText());
		// bid + 1 has no build row, so the results call must be refused with APIInvalid.
		assertTrue(refused(6657, "build.bid", bid + 1).contains("APIInvalid"));
	}
	/**
	 * Varargs return the arguments as an array, so nested a(a(...), a(...)) calls build record
	 * lists.
	 */
	static Object[] a(Object... v) {
		return v;
	}

	/**
	 * Calling key.equals keeps a message with a null key from throwing.
	 */
	static long count(List<?> msgs, String key) throws Exception {
		long n = 0;
		for (Object m : msgs) if (key.equals(new MessageDBO().fromArray((Object[]) m).getMessageKey())) n++;
		return n;
	}

	@Test
	public void buildClasses() throws Exception {
		sql("DELETE FROM bf_classes WHERE bf_name LIKE 'j14%'");
		// The reply's *info list must hold exactly one ClassCreated message for the new class.
		Map<String, Object> r = call(1553, "class.DBO", a("j14a", 1, 2, "N", 0, "D", 0, 0, 0, null));
		assertEquals(1, count(list(r, "*info"), "ClassCreated"));
		call(1553, "class.DBO", a("j14b", 1, 2, "N", 0, "D", 0, 0, 0, null));
		List<?> all = list(call(1537), "class.LIST");
		// Other classes may already exist, so only entries whose name (slot 0) starts with j14 are
		// counted.
		assertEquals(2, all.stream().filter(c -> ((String) ((Object[]) c)[0]).startsWith("j14")).count());
		// j14c carries 5 and "D" in the slots read back below as getMaxBuilds 5 and
		// PurgeRule.DAYS.
		call(1555, "class.DBO", a("j14c", 1, 5, "D", 7, "D", 0, 0, 0, "j14a"));
		BuildClassDBO c = new BuildClassDBO().fromArray(dbo(call(1538, "class.name", "j14c"), "class.DBO"));
		assertEquals(5, c.getMaxBuilds());
		assertEquals(BuildClassDBO.PurgeRule.DAYS, c.getPurgeRule());
		call(1554, "class.name", "j14b");
		// After the delete, the read gives no class.DBO rather than a refusal.
		assertEquals(null, call(1538, "class.name", "j14b").get("class.DBO"));
		assertTrue(refused(1553, "class.DBO", a("", 1, 2, "N", 0, "D", 0, 0, 0, null)).contains("APIInvalid"));
	}

	@Test
	public void schedules() throws Exception {
		sql("DELETE FROM bf_cron WHERE bf_description LIKE 'j15%'");
		sql("DELETE FROM bf_classes WHERE bf_name = 'j15'");
		// Class j15 must exist first, since the cron records below name it in their last slot.
		call(1553, "class.DBO", a("j15", 1, 2, "N", 0, "D", 0, 0, 0, null));
		Object[] nightly = dbo(call(4113, "cron.DBO", a(0, "j15 nightly", 0, 0, 0, null, "Y", "0", "2", "*", "*", "*", 0, 0, "", "j15")), "cron.DBO");
		call(4113, "cron.DBO", a(0, "j15 weekly", 0, 0, 0, null, "Y", "0", "3", "*", "*", "0", 0, 0, "", "j15"));
		// Slot 0 of the returned record holds the id the server assigned; it is checked to be
		// positive.
		int cid = (Integer) nightly[0];
		assertTrue(cid > 0);
		assertEquals(2, list(call(4097), "cron.LIST").stream().filter(c -> ((String) ((Object[]) c)[1]).startsWith("j15")).count());
		// After setting active to "N", the read by description must show Active.NO with the hour
		// "2" unchanged.
		call(4116, "cron.cid", cid, "cron.active", "N");
		CronDBO c = new CronDBO().fromArray(dbo(call(4099, "cron.description", "j15 nightly"), "cron.DBO"));
		assertEquals(CronDBO.Active.NO, c.getActive());
		assertEquals("2", c.getHour());
		call(4114, "cron.cid", cid);
		assertEquals(null, call(4098, "cron.cid", cid).get("cron.DBO"));
		// cid 0 must be refused with APIInvalid.
		assertTrue(refused(4098, "cron.cid", 0).contains("APIInvalid"));
		// The third schedule refers to pid 915001, so that project row is written first.
		project(915001, "j15 project");
		Object[] byProject = dbo(call(4113, "cron.DBO", a(0, "j15 project", 915001, 0, 0, null, "Y", "0", "4", "*", "*", "*", 0, 0, "", null)), "cron.DBO");
		// Slot 8 holds the hour; changing "4" to "5" is confirmed by the read-back below.
		byProject[8] = "5";
		call(4115, "cron.DBO", byProject);
		assertEquals("5", new CronDBO().fromArray(dbo(call(4099, "cron.description", "j15 project"), "cron.DBO")).getHour());
	}

	@Test
	public void environmentsAndVariables() throws Exception {
		// MySQL refuses a DELETE whose subquery reads the same table directly, so the ids go
		// through the derived table x; this removes every row of each group whose header row
		// (bf_entryid 0) is named j16%.
		sql("DELETE FROM bf_env WHERE bf_envid IN (SELECT bf_envid FROM (SELECT bf_envid FROM bf_env WHERE bf_name LIKE 'j16%' AND bf_entryid = 0) x)");
		Map<String, Object> r = call(2065, "env.DBO", a(0, 1, "j16"),
				"env.entry.LIST", a(a(0, 1, "PATH", "/bin", "S", "N"), a(0, 2, "HOME", "/root", "S", "N")));
		int id = (Integer) dbo(r, "env.DBO")[0];
		assertEquals(2, list(r, "env.entry.LIST").size());
		call(2068, "env.entry.DBO", a(id, 3, "LANG", "C", "A", "N"));
		// Starting from PATH, HOME, LANG, moving index 0 to index 2 gives HOME, LANG, PATH, the
		// order checked next.
		call(2071, "env.bid", id, "env.from.index", 0, "env.to.index", 2);
		List<?> entries = list(call(2051, "env.name", "j16"), "env.entry.LIST");
		assertEquals(Arrays.asList("HOME", "LANG", "PATH"), Arrays.asList(((Object[]) entries.get(0))[2],
				((Object[]) entries.get(1))[2], ((Object[]) entries.get(2))[2]));
		// The last entry must carry the group's id as its env group id.
		assertEquals(id, new EnvironmentEntryDBO().fromArray((Object[]) entries.get(2)).getEnvGroupId());
		call(2066, "env.bid", id);
		assertEquals(null, call(2050, "env.bid", id).get("env.DBO"));
		assertTrue(refused(2065, "env.DBO", a(0, 1, "")).contains("APIInvalid"));
	}

	@Test
	public void selectors() throws Exception {
		sql("DELETE FROM bf_selector WHERE bf_sid LIKE 'j17%'");
		Map<String, Object> r = call(5393, "selector.DBO", a("j17", 1, null),
				"selectorProperty.LIST", a(a("j17", "os", "linux", "=", true, null), a("j17", "cpus", "4", ">=", false, null)));
		assertEquals(2, list(r, "selectorProperty.LIST").size());
		call(5396, "selectorProperty.DBO", a("j17", "arch", "x86", "=", false, null));
		// The last slot names the existing property os; afterwards os must read debian and the
		// count must be 3, the two original properties plus arch.
		call(5398, "selectorProperty.DBO", a("j17", "os", "debian", "=", true, "os"));
		List<?> props = list(call(5378, "selector.id", "j17"), "selectorProperty.LIST");
		assertEquals(3, props.size());
		// subList(1, 3) compares just the name and value slots.
		assertTrue(props.stream().anyMatch(p -> Arrays.asList((Object[]) p).subList(1, 3).equals(Arrays.asList("os", "debian"))));
		// Naming arch in the last slot removes it, bringing the count back to 2.
		call(5397, "selectorProperty.DBO", a("j17", "arch", "x86", "=", false, "arch"));
		assertEquals(2, list(call(5378, "selector.id", "j17"), "selectorProperty.LIST").size());
		call(5394, "selector.id", "j17");
		assertEquals(null, call(5378, "selector.id", "j17").get("selector.DBO"));
		assertTrue(refused(5393, "selector.DBO", a("", 1, null)).contains("APIInvalid"));
	}

	@Test
	public void logFilters() throws Exception {
		// Same derived-table form as above; header rows are those with bf_ordinal 0.
		sql("DELETE FROM bf_filters WHERE bf_fid IN (SELECT bf_fid FROM (SELECT bf_fid FROM bf_filters WHERE bf_pattern LIKE 'j18%' AND bf_ordinal = 0) x)");
		Map<String, Object> r = call(2321, "filter.DBO", a(0, "j18", 1),
				"filter.pattern.LIST", a(a(0, 1, "ERROR.*", "E", 1), a(0, 2, "WARN.*", "W", 2)));
		int fid = (Integer) dbo(r, "filter.DBO")[0];
		call(2324, "filter.pattern.DBO", a(fid, 3, "INFO.*", "I", 3));
		// Moving index 2 to index 0 turns ERROR, WARN, INFO into INFO, ERROR, WARN.
		call(2327, "filter.did", fid, "filter.from.index", 2, "filter.to.index", 0);
		List<?> pats = list(call(2306, "filter.did", fid), "filter.pattern.LIST");
		assertEquals(Arrays.asList("INFO.*", "ERROR.*", "WARN.*"), Arrays.asList(((Object[]) pats.get(0))[2],
				((Object[]) pats.get(1))[2], ((Object[]) pats.get(2))[2]));
		// Ordinal 0 is INFO after the move, so removing it leaves ERROR, WARN.
		call(2325, "filter.pattern.filterId", fid, "filter.pattern.ordinal", 0);
		pats = list(call(2306, "filter.did", fid), "filter.pattern.LIST");
		assertEquals(Arrays.asList("ERROR.*", "WARN.*"), Arrays.asList(((Object[]) pats.get(0))[2], ((Object[]) pats.get(1))[2]));
		call(2322, "filter.did", fid);
		assertEquals(null, call(2306, "filter.did", fid).get("filter.DBO"));
		assertTrue(refused(2321, "filter.DBO", a(0, "", 1)).contains("APIInvalid"));
	}
	/** @return property name to value of the manifest of server name */
	static Map<Object, Object> manifest(String name) throws Exception {
		// Slot 1 of each property is its name and slot 2 its value; with a HashMap a repeated name
		// keeps its last value.
		Map<Object, Object> m = new java.util.HashMap<Object, Object>();
		for (Object p : list(call(7169, "manifest.server.name", name), "manifest.property.LIST")) m.put(((Object[]) p)[1], ((Object[]) p)[2]);
		return m;
	}

	@Test
	public void buildServersCredentialsCollectorsManifests() throws Exception {
		sql("DELETE FROM bf_servers WHERE bf_name LIKE 'j19%'");
		sql("DELETE FROM bf_manifest WHERE bf_server LIKE 'j19%'");
		sql("DELETE FROM bf_serverauth WHERE bf_authid LIKE 'j19%'");
		sql("DELETE FROM bf_collector WHERE bf_cid LIKE 'j19%'");
		// Passwords go in through bf_encrypt; j19a is named by the first server below.
		call(4881, "serverauth.DBO", a("j19a", "builder", TextUtils.bf_encrypt("secret"), 1, null));
		call(4881, "serverauth.DBO", a("j19b", "other", TextUtils.bf_encrypt("secret"), 1, null));
		// The last slot names j19b; the read-back expects slot 1 to become "renamed".
		call(4883, "serverauth.DBO", a("j19b", "renamed", TextUtils.bf_encrypt("secret2"), 1, "j19b"));
		assertEquals("renamed", dbo(call(4866, "serverauth.authId", "j19b"), "serverauth.DBO")[1]);
		call(4882, "serverauth.authId", "j19b");
		// With j19b deleted, one j19 credential must remain.
		assertEquals(1, list(call(4865), "serverauth.LIST").stream().filter(x -> ((String) ((Object[]) x)[0]).startsWith("j19")).count());

		Map<String, Object> r = call(5137, "collector.DBO", a("j19c", null),
				"collector.prop.LIST", a(a("j19c", "os", "", false, "os=(.*)", false, 1, -1), a("j19c", "mem", "", false, "mem=(.*)", false, 2, -1)));
		assertEquals(2, list(r, "collector.prop.LIST").size());
		assertEquals(1, count(list(r, "*info"), "CollectorCreated"));
		call(5140, "collector.prop.DBO", a("j19c", "cpu", "", true, "cpu=(.*)", false, 3, -1));
		assertEquals(3, list(call(5122, "collector.id", "j19c"), "collector.prop.LIST").size());
		// Removing sequence 0 takes the collector from three properties to two.
		call(5141, "collector.id", "j19c", "collector.property.seq", 0);
		assertEquals(2, list(call(5122, "collector.id", "j19c"), "collector.prop.LIST").size());

		// j19s1 refers to credential j19a and collector j19c, so both must exist before this call.
		int sid = (Integer) dbo(call(4625, "server.DBO", a(0, "j19s1", 1, "localhost", "/tmp", "", 0, "j19a", true, "j19c", "N", null, "U", Hex.stringToHex("ServerUp"))), "server.DBO")[0];
		call(4625, "server.DBO", a(0, "j19s2", 1, "localhost", "/tmp", "", 0, "", true, "", "N", null, "U", null));
		assertEquals(2, list(call(4609), "server.LIST").stream().filter(x -> ((String) ((Object[]) x)[1]).startsWith("j19")).count());
		call(4628, "server.id", sid, "server.active", false);
		call(4629, "server.id", sid);
		// After the two calls above, the read-back must show the server inactive with
		// Error.TESTING.
		ServerDBO s = new ServerDBO().fromArray(dbo(call(4611, "server.name", "j19s1"), "server.DBO"));
		assertEquals(false, s.getActive());
		assertEquals(ServerDBO.Error.TESTING, s.getError());
		call(4641, "server.id", sid);
		call(4641, "server.id", sid);
		call(4642, "server.id", sid);
		call(7170, "manifest.server.name", "j19s1");
		// After these calls the manifest must give BF_JOB_COUNT "1" and BF_LAST_UPDATE "0".
		assertEquals("1", manifest("j19s1").get("BF_JOB_COUNT"));
		assertEquals("0", manifest("j19s1").get("BF_LAST_UPDATE"));
		call(4626, "server.id", sid);
		assertEquals(null, call(4610, "server.id", sid).get("server.DBO"));
		// An unknown server name is refused with the key server.name.
		assertTrue(refused(7169, "manifest.server.name", "j19none").contains("server.name"));
	}
	/** A project row as ProjectManager.create writes it (project create stops at TagVarManager's blank patterns). */
	static void project(int pid, String name) throws Exception {
		// Only the named columns are written; the rest take their table defaults.
		sql("DELETE FROM bf_projects WHERE bf_pid = ? OR bf_description = ?", pid, name);
		sql("INSERT INTO bf_projects (bf_pid, bf_level, bf_description, bf_class, bf_selector, bf_tag, bf_envid, bf_active)"
				+ " VALUES (?, 1, ?, '', '', '', 0, 'Y')", pid, name);
	}

	@Test
	public void adaptorInterfacesAndProjectLinks() throws Exception {
		sql("DELETE FROM bf_scopes WHERE bf_adaptor LIKE 'j20%'");
		sql("DELETE FROM bf_interface WHERE bf_id LIKE 'j20%'");
		sql("DELETE FROM bf_adaptor_templates WHERE bf_id = 'j20tpl'");
		// Template j20tpl holds '<scm/>'; an interface created from it must come back with that
		// text in slot 6.
		sql("INSERT INTO bf_adaptor_templates VALUES ('j20tpl', 0, '<scm/>')");
		project(920001, "j20 one");
		project(920002, "j20 two");
		Map<String, Object> r = call(4369, "interface.DBO", a("j20scm", "S", null, "j20tpl", 0, 1, null, null));
		assertEquals("<scm/>", dbo(r, "interface.DBO")[6]);
		call(4369, "interface.DBO", a("j20iss", "I", null, "", 0, 1, "<issues/>", null));
		assertEquals(2, list(call(4353), "interface.LIST").stream().filter(x -> ((String) ((Object[]) x)[0]).startsWith("j20")).count());
		assertTrue(list(call(4385), "interface.template.id.LIST").contains("j20tpl"));
		// The last slot names j20iss; reading j20iss2 afterwards must give 4 in slot 4.
		call(4371, "interface.DBO", a("j20iss2", "I", null, "", 4, 1, "<issues/>", "j20iss"));
		assertEquals(4, dbo(call(4354, "interface.id", "j20iss2"), "interface.DBO")[4]);

		int scid = (Integer) dbo(call(7441, "scope.DBO", a(0, 920001, "Y", 0, "", 0, "j20scm", "j20 link1", 0)), "scope.DBO")[0];
		call(7441, "scope.DBO", a(0, 920002, "Y", 0, "", 0, "j20scm", "j20 link2", 0));
		assertEquals(2, list(call(7427, "interface.id", "j20scm"), "scope.LIST").size());
		call(7444, "scope.id", scid, "scope.active", "N");
		assertEquals("N", dbo(call(7428, "scope.id", scid), "scope.DBO")[2]);
		// A second link between the same project and interface must be refused with scope.exists.
		assertTrue(refused(7441, "scope.DBO", a(0, 920001, "Y", 0, "", 0, "j20scm", "j20 again", 0)).contains("scope.exists"));
		call(7443, "scope.DBO", a(scid, 920001, "N", 0, "", 0, "j20scm", "j20 link1", 0));
		// After link1 is stored as inactive, the two projects' scope lists must hold one entry
		// between them.
		assertEquals(1, list(call(7426, "project.pid", 920002), "scope.LIST").size() + list(call(7426, "project.pid", 920001), "scope.LIST").size());
		call(4370, "interface.id", "j20iss2");
		assertEquals(null, call(4354, "interface.id", "j20iss2").get("interface.DBO"));
		assertTrue(refused(4369, "interface.DBO", a("", "I", null, "", 0, 1, "", null)).contains("APIInvalid"));
	}
	@Test
	public void engines() throws Exception {
		sql("DELETE FROM bf_engines WHERE bf_engineid LIKE 'j21%'");
		// e1 is kept so that slot 3 can be changed and the same record sent again.
		Object[] e1 = a("j21e1", "1.0", "Y", 10, "Y", 1, "Y", "N", "", 0, 0, "UTC", "", 1);
		call(5905, "engine.DBO", e1);
		call(5905, "engine.DBO", a("j21e2", "1.0", "Y", 10, "N", 1, "Y", "N", "", 0, 0, "UTC", "", 1));
		assertEquals(2, list(call(5889), "engine.LIST").stream().filter(x -> ((String) ((Object[]) x)[0]).startsWith("j21")).count());
		// Slot 3 goes from 10 to 99, which the read-back below must show.
		e1[3] = 99;
		call(5907, "engine.DBO", e1);
		assertEquals(99, dbo(call(5890, "engine.engineid", "j21e1"), "engine.DBO")[3]);
		call(5906, "engine.engineid", "j21e2");
		assertEquals(null, call(5890, "engine.engineid", "j21e2").get("engine.DBO"));
		call(5908);
		assertEquals("Y", dbo(call(3073, "sysconfig.name", "engine_pause"), "sysconfig.DBO")[2]);
		// The same command sent with the extra 'R' argument must set engine_pause back from "Y" to
		// "N".
		sys.call(5908, ServerHarness.map(), 'R');
		assertEquals("N", dbo(call(3073, "sysconfig.name", "engine_pause"), "sysconfig.DBO")[2]);
		// A blank engine id is refused with APIMissing rather than APIInvalid.
		assertTrue(refused(5906, "engine.engineid", "").contains("APIMissing"));
	}

	@Test
	public void semaphores() throws Exception {
		sql("DELETE FROM bf_semaphores WHERE bf_name LIKE 'j22%'");
		call(3344, "semaphore.DBO", a("j22a", 0, "", 0, false, "", null));
		call(3344, "semaphore.DBO", a("j22b", 0, "", 0, false, "", null));
		assertEquals(2, list(call(3329), "semaphore.LIST").stream().filter(x -> ((String) ((Object[]) x)[0]).startsWith("j22")).count());
		// The first taker of j22a gets semaphore.active true; a second taker gets false while it
		// is held.
		assertEquals(true, call(3346, "semaphore.DBO", a("j22a", 0, "u1", 0, false, "first", "j22a")).get("semaphore.active"));
		assertEquals(false, call(3346, "semaphore.DBO", a("j22a", 0, "u2", 0, false, "second", "j22a")).get("semaphore.active"));
		call(3347, "semaphore.name", "j22a");
		// Once j22a is released, the second taker gets it, and slot 5 must hold its text "second".
		assertEquals(true, call(3346, "semaphore.DBO", a("j22a", 0, "u2", 0, false, "second", "j22a")).get("semaphore.active"));
		assertEquals("second", dbo(call(3330, "semaphore.name", "j22a"), "semaphore.DBO")[5]);
		call(3345, "semaphore.name", "j22b");
		assertEquals(null, call(3330, "semaphore.name", "j22b").get("semaphore.DBO"));
		assertTrue(refused(3344, "semaphore.DBO", a("", 0, "", 0, false, "", null)).contains("APIInvalid"));
	}

	@Test
	public void notificationTemplates() throws Exception {
		project(923001, "j23 project");
		sql("DELETE FROM bf_templates WHERE bf_pid = 923001");
		call(2833, "template.DBO", a(923001, "pass", "on pass", "bf@localhost", "passed", null, 0, "en", "Build passed", 0, 0, null, null));
		call(2833, "template.DBO", a(923001, "fail", "on fail", "bf@localhost", "failed", null, 0, "en", "Build failed", 0, 0, null, null));
		assertEquals(2, list(call(2818, "template.projectId", 923001), "template.LIST").size());
		// The list of all templates may hold others, so only those with project 923001 in slot 0
		// are counted.
		assertEquals(2, list(call(2817), "template.LIST").stream().filter(x -> ((Object[]) x)[0].equals(923001)).count());
		// The last three slots name the existing record (project 923001, fail, en); slots 4 and 8
		// carry the new values checked below.
		call(2835, "template.DBO", a(923001, "fail", "on fail", "bf@localhost", "FAILED", null, 0, "en", "Build failed!", 923001, 0, "fail", "en"));
		Object[] t = dbo(call(2819, "template.projectId", 923001, "template.name", "fail", "template.locale", "en"), "template.DBO");
		assertEquals("FAILED", t[4]);
		assertEquals("Build failed!", t[8]);
		call(2834, "template.projectId", 923001, "template.name", "pass", "template.locale", "en");
		assertEquals(1, list(call(2818, "template.projectId", 923001), "template.LIST").size());
		assertTrue(refused(2833, "template.DBO", a(923001, "", "", "", "", null, 0, "en", "", 0, 0, null, null)).contains("APIInvalid"));
	}

	@Test
	public void timeZones() throws Exception {
		sql("DELETE FROM bf_tzones WHERE bf_tzone LIKE 'j24%'");
		// Offsets are in seconds: 3600 is one hour and -19800 is five and a half hours behind.
		call(5649, "timeZone.DBO", a("j24a", "Zone A", 3600, 0, 0, 0, 0, 0, 0, 0, null));
		call(5649, "timeZone.DBO", a("j24b", "Zone B", -19800, 0, 0, 0, 0, 0, 0, 0, null));
		assertEquals(2, list(call(5633), "timeZone.LIST").stream().filter(x -> ((String) ((Object[]) x)[0]).startsWith("j24")).count());
		call(5651, "timeZone.DBO", a("j24a", "Zone A+", 7200, 0, 0, 0, 0, 0, 0, 0, "j24a"));
		// The request key is spelled "timezone.zoneId" while the reply key is "timeZone.DBO"; both
		// spellings must be kept as written.
		Object[] z = dbo(call(5634, "timezone.zoneId", "j24a"), "timeZone.DBO");
		assertEquals(Arrays.asList("Zone A+", 7200), Arrays.asList(z[1], z[2]));
		call(5650, "timezone.zoneId", "j24b");
		assertEquals(null, call(5634, "timezone.zoneId", "j24b").get("timeZone.DBO"));
		assertTrue(refused(5634, "timezone.zoneId", "").contains("APIInvalid"));
	}

	@Test
	public void geoRecords() throws Exception {
		sql("DELETE FROM bf_geo WHERE bf_geoid LIKE 'j25%'");
		sql("INSERT INTO bf_geo VALUES ('j25a', 'j25 north', 'localhost', 'brinonix', '3306', 'brinonix', '', 'mysql', 'Y', '')");
		// j25b names j25a in its last column, which must come back as its failover.
		sql("INSERT INTO bf_geo VALUES ('j25b', 'j25 south', 'localhost', 'brinonix', '3306', 'brinonix', '', 'mysql', 'N', 'j25a')");
		assertEquals(2, list(call(7681), "geo.LIST").stream().filter(x -> ((String) ((Object[]) x)[0]).startsWith("j25")).count());
		GeoDBO g = new GeoDBO().fromArray(dbo(call(7682, "geo.id", "j25b"), "geo.DBO"));
		assertEquals("j25a", g.getFailover());
		// Looking up by the location name "j25 north" must return the record whose slot 0 is j25a.
		assertEquals("j25a", dbo(call(7683, "geo.location", "j25 north"), "geo.DBO")[0]);
		assertTrue(refused(7682, "geo.id", "").contains("APIInvalid"));
	}
}
