/*
 * Runs the core against a real server process. startServer rebuilds a MySQL database from the
 * server's schema and seed scripts plus one session, class, selector and project row. It then
 * writes a config that points at that database, launches the server's Main in a separate JVM on a
 * free port, and waits until the port accepts connections. The tests log in with the stored
 * session as token, insert builds, results and log lines straight into the database, and read them
 * back through the core. Each step depends on the rows inserted before it.
 */
package com.brinonix.buildmodel.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brinonix.buildmodel.core.exception.BrinoNixAuthenticationException;
import com.brinonix.services.server.Main;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Scanner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The core against a running server on its own database (brinonix_ui), logged in as root with a
 * session row as a login leaves it.
 */
public class LiveServerTest {

	/**
	 * The URL names no database, so statements either qualify tables with brinonix_ui or select it
	 * with USE.
	 */
	private static final String DB = "jdbc:mysql://localhost:3306/?user=brinonix&password=brinonix";
	private static int port;
	private static Process server;

	private static void sql(Statement st, String resource) throws Exception {
		InputStream in = Main.class.getResourceAsStream("/com/brinonix/services/server/db/mysql/" + resource);
		// The \A delimiter reads the whole script as one token. Statements are then split at a
		// semicolon followed by whitespace up to a line break.
		for (String s : new Scanner(in, "UTF-8").useDelimiter("\\A").next().split(";\\s*\n")) {
			// Chunks that hold only -- comment lines are skipped.
			if (s.replaceAll("(?m)^--.*$", "").trim().length() > 0) {
				st.execute(s);
			}
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		try (Connection c = DriverManager.getConnection(DB); Statement st = c.createStatement()) {
			// Dropping the database first makes every run start from the same rows.
			st.execute("DROP DATABASE IF EXISTS brinonix_ui");
			st.execute("CREATE DATABASE brinonix_ui CHARACTER SET utf8mb4");
			st.execute("USE brinonix_ui");
			sql(st, "schema.sql");
			sql(st, "seed.sql");
			// The console sends this session id as its token, so login works without a valid
			// password.
			st.execute("INSERT INTO bf_sessions VALUES ('ui-session', 1, 0, 0, 0)");
			st.execute("INSERT INTO bf_classes (bf_name, bf_level, bf_maxbuilds) VALUES ('default', 1, 0)");
			st.execute("INSERT INTO bf_selector (bf_sid, bf_level, bf_name) VALUES ('any', 1, '')");
			// Gives the console exactly one project, pid 1, whose description the test expects
			// back as the name "app".
			st.execute("INSERT INTO bf_projects (bf_pid, bf_level, bf_description, bf_class, bf_selector, bf_tag, bf_envid,"
					+ " bf_active, bf_tagsync) VALUES (1, 1, 'app', 'default', 'any', 'app-1', 0, 'Y', 0)");
		}
		File conf = new File(java.nio.file.Files.createTempDirectory("brinonix").toFile(), "brinonix.conf");
		try (FileWriter w = new FileWriter(conf)) {
			w.write("db_type=mysql\ndb_provider=mysql\ndb_hostname=localhost\ndb_tcp_port=3306\n"
					+ "db_database=brinonix_ui\ndb_username=brinonix\ndb_password=brinonix\ndb_pool=5\n");
		}
		// Binding port 0 picks a free port, which is closed again before the server takes it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// The server runs in its own JVM on the test class path, with its output written to
		// target/live-server.log.
		server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dbrinonix.conf=" + conf.getPath(), "-cp", System.getProperty("surefire.test.class.path"),
				Main.class.getName(), "-p", String.valueOf(port)).directory(conf.getParentFile())
				.redirectErrorStream(true).redirectOutput(new File("target/live-server.log")).start();
		// Polls every 100 ms, up to 300 tries or about 30 seconds, until the port accepts a
		// connection.
		for (int i = 0; i < 300; i++) {
			try (Socket s = new Socket("localhost", port)) {
				return;
			} catch (Exception notYet) {
				Thread.sleep(100);
			}
		}
		fail("server did not start");
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	private static Console console(String token) {
		Console console = new Console();
		console.setName("test");
		console.setHost("localhost:" + port);
		console.setUser("root");
		// With a wrong password, only the token can log these consoles in.
		console.setPassword("wrong");
		console.setAuthEnabled(true);
		console.setAuthenticationTokens(token);
		return console;
	}

	@Test
	public void listsProjectsAndBuildsAndReadsResultsAndLogLines() throws Exception {
		Console console = console("ui-session");
		assertTrue(console.verifiedConnection());
		assertTrue(console.authenticate());
		console.update();
		assertEquals(1, console.getProjects().size());
		IProjectNode app = (IProjectNode) console.getProjects().get(0);
		assertEquals("app", app.getName());

		// The server refuses every fire: TagVarManager's tag pattern is blank in this code.
		assertEquals(-1, console.execBuild(app.getProjectID()));
		int bid = 5;
		try (Connection c = DriverManager.getConnection(DB); Statement st = c.createStatement()) {
			st.execute("INSERT INTO brinonix_ui.bf_builds (bf_bid, bf_targetid, bf_start, bf_state, bf_process, bf_tag,"
					+ " bf_userid, bf_level, bf_result) VALUES (5, 1, 0, 'C', 'B', 'app-5', 1, 1, 'F')");
		}
		IBuildRecord[] builds = app.getBuildIdRecords();
		assertEquals(1, builds.length);
		assertEquals(bid, builds[0].getBuildId());
		assertEquals("app-5", builds[0].getBuildTag());
		assertEquals("C", builds[0].getStatus());
		assertEquals("F", builds[0].getResult());
		// User id 1 in the build row must resolve to root through getLogin.
		assertEquals("root", builds[0].getOwner());
		// Found in the records just loaded, so the console is not asked.
		assertEquals(bid, app.getBuildRecordById(bid).getBuildId());

		try (Connection c = DriverManager.getConnection(DB); Statement st = c.createStatement()) {
			st.execute("INSERT INTO brinonix_ui.bf_results (bf_bid, bf_uid, bf_pid, bf_result, bf_description, bf_directory,"
					+ " bf_level, bf_logid) VALUES (" + bid + ", 'r1', 1, 'F', 'compile', '/src', 1, 'log1')");
			st.execute("INSERT INTO brinonix_ui.bf_logs (bf_logid, bf_type, bf_lineid, bf_stamp, bf_text, bf_action,"
					+ " bf_steppart, bf_bid) VALUES ('log1', 'O', 1, 0, 'cc -c a.c', 'N', 0, " + bid + "),"
					+ " ('log1', 'O', 2, 0, 'a.c:3: error', 'N', 0, " + bid + ")");
		}
		// This is the same cached record as builds[0]. Its steps were never asked for, so they
		// load now and see the result row just inserted.
		IStepDetailRecord[] steps = app.getBuildRecordById(bid).getStepDetailRecords();
		assertEquals(1, steps.length);
		assertEquals("compile", steps[0].toString());
		assertEquals('F', steps[0].getResultsStatus());
		steps[0].populateLogInfo(console);
		// The two log lines must come back in line order.
		assertArrayEquals(new String[] { "cc -c a.c", "a.c:3: error" }, steps[0].getLogInfo().getInfo());
	}

	@Test
	public void refusedLoginAndDeadHostAreReported() throws Exception {
		try {
			// Without a token the login uses root with the wrong password, which must surface as
			// an authentication failure.
			console(null).authenticate();
			fail("logged in without a session");
		} catch (BrinoNixAuthenticationException expected) {
		}
		Console dead = console("ui-session");
		// The port is released before use, so nothing listens on it and the ping is expected to
		// fail to connect.
		try (ServerSocket s = new ServerSocket(0)) {
			dead.setHost("localhost:" + s.getLocalPort());
		}
		try {
			dead.verifiedConnection();
			fail("a closed port answered");
		} catch (java.net.ConnectException expected) {
		}
	}
}
