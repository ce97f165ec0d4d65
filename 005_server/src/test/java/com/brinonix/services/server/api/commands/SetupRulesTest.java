/*
 * Checks rules that sit behind the setup commands, using the API helpers from SetupJobsTest and
 * direct SQL. An object that another object refers to cannot be removed. A second object under a
 * taken name is refused with APICollision. A user holding only level 6 lists only level-6 objects
 * and gets APINeedPerm when it tries to create one. Each test first deletes rows left by earlier
 * runs, matched by its own name prefix or fixed id, so the tests can run again on the same
 * database.
 */
package com.brinonix.services.server.api.commands;

import static com.brinonix.services.server.api.ServerHarness.sql;
import static com.brinonix.services.server.api.commands.SetupJobsTest.a;
import static com.brinonix.services.server.api.commands.SetupJobsTest.call;
import static com.brinonix.services.server.api.commands.SetupJobsTest.dbo;
import static com.brinonix.services.server.api.commands.SetupJobsTest.list;
import static com.brinonix.services.server.api.commands.SetupJobsTest.project;
import static com.brinonix.services.server.api.commands.SetupJobsTest.refused;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.brinonix.services.common.api.APIClient;
import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.text.TextUtils;
import com.brinonix.services.server.api.ServerHarness;

/** The rules the setup jobs rest on: in-use refusals, name collisions, levels and permissions of a plain user. */
public class SetupRulesTest {

	@BeforeClass
	public static void login() throws Exception {
		// Logs in once for the class through SetupJobsTest, before any of the call, list or
		// refused helpers imported from it run.
		SetupJobsTest.login();
	}

	/**
	 * Joins column col of each row, each value followed by ';'. For example, rows {"r3 open", x}
	 * and {"y", z} with col 0 give "r3 open;y;", so contains("r3 open;") matches a whole name and
	 * not a longer name that starts with it.
	 */
	static String names(List<?> rows, int col) {
		StringBuilder sb = new StringBuilder();
		for (Object r : rows) sb.append(((Object[]) r)[col]).append(';');
		return sb.toString();
	}

	@Test
	public void referencedObjectsAreNotDeleted() throws Exception {
		// Rows that refer to other r1 objects (cron, server, scope) are removed before the objects
		// they name, and the rest are then removed by the r1 prefix.
		sql("DELETE FROM bf_cron WHERE bf_description = 'r1 cron'");
		sql("DELETE FROM bf_servers WHERE bf_name = 'r1srv'");
		sql("DELETE FROM bf_scopes WHERE bf_adaptor = 'r1face'");
		for (String t : new String[] {"bf_classes WHERE bf_name", "bf_selector WHERE bf_sid", "bf_serverauth WHERE bf_authid",
				"bf_collector WHERE bf_cid", "bf_interface WHERE bf_id", "bf_env WHERE bf_name"}) sql("DELETE FROM " + t + " LIKE 'r1%'");
		project(930001, "r1 project");
		call(1553, "class.DBO", a("r1class", 1, 2, "N", 0, "D", 0, 0, 0, null));
		call(5393, "selector.DBO", a("r1sel", 1, null));
		call(4113, "cron.DBO", a(0, "r1 cron", 0, 0, 0, null, "Y", "0", "2", "*", "*", "*", 0, 0, "r1sel", "r1class"));
		// The env id is generated, so it is read from the first field of the returned env.DBO and
		// passed on to the server and to the checks below.
		int env = (Integer) dbo(call(2065, "env.DBO", a(0, 1, "r1env")), "env.DBO")[0];
		call(4881, "serverauth.DBO", a("r1auth", "u", TextUtils.bf_encrypt("p"), 1, null));
		call(5137, "collector.DBO", a("r1col", null));
		// After these calls every r1 object is referenced: the cron names r1sel and r1class, the
		// server names env, r1auth and r1col, and the scope names r1face in project 930001.
		call(4625, "server.DBO", a(0, "r1srv", 1, "localhost", "/tmp", "", env, "r1auth", true, "r1col", "N", null, "U", null));
		call(4369, "interface.DBO", a("r1face", "O", null, "", 0, 1, "<x/>", null));
		call(7441, "scope.DBO", a(0, 930001, "Y", 0, "", 0, "r1face", "r1 link", 0));

		// Each object is now in use, so each of these calls, keyed by name or id, must be refused.
		refused(1554, "class.name", "r1class");
		refused(5394, "selector.id", "r1sel");
		refused(2066, "env.bid", env);
		refused(4882, "serverauth.authId", "r1auth");
		refused(5138, "collector.id", "r1col");
		refused(4370, "interface.id", "r1face");
		Object[][] still = {{1538, "class.name", "r1class", "class.DBO"}, {5378, "selector.id", "r1sel", "selector.DBO"},
				{2050, "env.bid", env, "env.DBO"}, {4866, "serverauth.authId", "r1auth", "serverauth.DBO"},
				{5122, "collector.id", "r1col", "collector.DBO"}, {4354, "interface.id", "r1face", "interface.DBO"}};
		// A refusal must leave the object in place: reading it back by the same key must return a
		// non-null DBO, with the DBO field name as the failure message.
		for (Object[] q : still) assertTrue(q[3].toString(), dbo(call((Integer) q[0], q[1], q[2]), (String) q[3]) != null);
	}

	@Test
	public void takenNamesAreRefused() throws Exception {
		for (String t : new String[] {"bf_classes WHERE bf_name", "bf_serverauth WHERE bf_authid", "bf_interface WHERE bf_id",
				"bf_tzones WHERE bf_tzone", "bf_env WHERE bf_name", "bf_filters WHERE bf_pattern"}) sql("DELETE FROM " + t + " LIKE 'r2%'");
		Object[][] twice = {{1553, "class.DBO", a("r2class", 1, 2, "N", 0, "D", 0, 0, 0, null)},
				{4881, "serverauth.DBO", a("r2auth", "u", TextUtils.bf_encrypt("p"), 1, null)},
				{4369, "interface.DBO", a("r2face", "O", null, "", 0, 1, "<x/>", null)},
				{5649, "timeZone.DBO", a("r2zone", "Zone", 0, 0, 0, 0, 0, 0, 0, 0, null)},
				{2065, "env.DBO", a(0, 1, "r2env")},
				{2321, "filter.DBO", a(0, "r2filter", 1)}};
		for (Object[] c : twice) {
			// The first call creates the object, and the identical second call must be refused
			// with APICollision in its message.
			call((Integer) c[0], c[1], c[2]);
			assertTrue(c[1].toString(), refused((Integer) c[0], c[1], c[2]).contains("APICollision"));
		}
	}

	@Test
	public void aPlainUserSeesItsLevelsOnlyAndNeedsPermissions() throws Exception {
		sql("DELETE FROM bf_users WHERE bf_userid = 9301");
		sql("DELETE FROM bf_access WHERE bf_userid = 9301");
		// User 9301 is created at level 6 with one access row for level 6, so it can see level-6
		// objects but nothing at level 1.
		sql("INSERT INTO bf_users (bf_userid, bf_level, bf_name, bf_login, bf_password) VALUES (9301, 6, 'Plain', 'r3plain', '')");
		sql("INSERT INTO bf_access VALUES (6, 9301, 0)");
		for (String t : new String[] {"bf_env WHERE bf_name", "bf_filters WHERE bf_pattern", "bf_servers WHERE bf_name"}) sql("DELETE FROM " + t + " LIKE 'r3%'");
		// Each type gets an open object at level 6 and a closed one at level 1, and the closed
		// filter's id is kept for the direct read below.
		call(2065, "env.DBO", a(0, 6, "r3 open"));
		call(2065, "env.DBO", a(0, 1, "r3 closed"));
		call(2321, "filter.DBO", a(0, "r3 open", 6));
		int closed = (Integer) dbo(call(2321, "filter.DBO", a(0, "r3 closed", 1)), "filter.DBO")[0];
		call(4625, "server.DBO", a(0, "r3 open", 6, "localhost", "/tmp", "", 0, "", true, "", "N", null, "U", null));
		call(4625, "server.DBO", a(0, "r3 closed", 1, "localhost", "/tmp", "", 0, "", true, "", "N", null, "U", null));
		ServerHarness.sync(SetupJobsTest.sys);
		try (APIClient user = ServerHarness.user(9301)) {
			for (Object[] q : new Object[][] {{2049, "env.LIST", 2}, {2305, "filter.LIST", 1}, {4609, "server.LIST", 1}}) {
				// The third entry of each triple gives the column that holds the name: column 2
				// for env rows, column 1 for filter and server rows.
				String seen = names(list(user.call((Integer) q[0], ServerHarness.map()), (String) q[1]), (Integer) q[2]);
				assertTrue(seen, seen.contains("r3 open;") && !seen.contains("r3 closed;"));
			}
			// Fetching the level-1 filter by its id returns an answer without filter.DBO instead
			// of failing.
			Map<String, Object> r = user.call(2306, ServerHarness.map("filter.did", closed));
			assertEquals(null, r.get("filter.DBO"));
			for (Object[] c : new Object[][] {{1553, "class.DBO", a("r3class", 6, 2, "N", 0, "D", 0, 0, 0, null)},
					{2321, "filter.DBO", a(0, "r3 mine", 6)}, {5649, "timeZone.DBO", a("r3zone", "Z", 0, 0, 0, 0, 0, 0, 0, 0, null)},
					{4369, "interface.DBO", a("r3face", "O", null, "", 0, 6, "<x/>", null)}}) {
				try {
					// Creating at level 6 still needs a permission the user lacks; if the call
					// returns, the server accepted it and the test fails.
					user.call((Integer) c[0], ServerHarness.map(c[1], c[2]));
					throw new AssertionError(c[1] + " passed");
				} catch (APIException e) {
					assertTrue(c[1].toString(), java.util.Arrays.asList(e.getMessageObject().getArgs()).contains("APINeedPerm"));
				}
			}
		}
	}
}
