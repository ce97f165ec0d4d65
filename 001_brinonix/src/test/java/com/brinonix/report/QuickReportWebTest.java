/*
 * Starts the app once for the whole class against a freshly seeded MySQL database and drives it
 * over HTTP as three users. It checks login, licence gating, the startup listeners, the daemon,
 * the report wizard, the file tree, options, fields and BOM services, and report rendering. Setup
 * leaves schema_complete at N, and a side thread sets it to Y three seconds later, so startup must
 * wait for it. Tests share the server, folders and rows, and some add rows or files that later
 * tests can see.
 */
package com.brinonix.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brinonix.report.util.daemon.Daemon;

import java.io.File;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Comparator;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the web app through Jetty, on its own copy of the server's tables (database
 * brinonix_qrweb). The licence flag stays unset, so the tests start behind LicenseFilter.
 */
public class QuickReportWebTest {
	/**
	 * Also names the working folder under target through QuickReportServer.webapp, so runs against
	 * this database have their own copy of the app.
	 */
	static final String DB = "brinonix_qrweb";
	static final String URL = "jdbc:mysql://localhost:3306/";
	static Server server;
	static String base;
	static File webapp;
	/**
	 * Set by the side thread just before it marks the schema complete; startedAt is taken after
	 * server.start returns, and the listener test compares the two.
	 */
	static long schemaReadyAt;
	static long startedAt;

	/**
	 * allowMultiQueries lets one execute call run a whole script or several statements separated
	 * by semicolons, which setup and some tests rely on.
	 */
	static Connection db() throws Exception {
		return DriverManager.getConnection(URL + DB + "?allowMultiQueries=true", "brinonix", "brinonix");
	}

	@BeforeClass
	public static void start() throws Exception {
		// Connects without a database first, because the test database may not exist yet.
		try (Connection c = DriverManager.getConnection(URL, "brinonix", "brinonix"); Statement s = c.createStatement()) {
			s.execute("CREATE DATABASE IF NOT EXISTS " + DB);
		}
		try (Connection c = db(); Statement s = c.createStatement()) {
			for (String script : new String[] { "schema.sql", "seed.sql" }) {
				// Each script is sent whole in one execute call.
				try (InputStream in = QuickReportWebTest.class.getResourceAsStream("/com/brinonix/services/server/db/mysql/" + script)) {
					s.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				}
			}
			// Level 7 gets the three public report permissions. Sessions sw, sv and sa belong to
			// users 11 (writer, level 7, empty date format), 12 (viewer, level 6, %d.%m.%Y) and 13
			// (auditor, no bf_access row yet). Project 1 is tied to level 7 and project 2 to level
			// 6. Build 100 has a pass and a fail for project 1, build 101 a pass for project 2.
			// The single manifest value contains an ampersand, which the BOM test expects escaped.
			s.execute("UPDATE bf_sysconfig SET bf_value='N' WHERE bf_param='schema_complete';"
					+ "INSERT INTO bf_levels VALUES (7, 'Report writers', 'N', '', 1);"
					+ "INSERT INTO bf_ptable VALUES (7, 'ReadPublicReports'), (7, 'SavePublicReports'), (7, 'DeletePublicReports');"
					+ "INSERT INTO bf_users (bf_userid, bf_level, bf_name, bf_login, bf_lang, bf_datefmt) VALUES"
					+ " (11, 7, 'Writer', 'writer', 'en', ''), (12, 6, 'Viewer', 'viewer', 'en', '%d.%m.%Y'), (13, 6, 'Auditor', 'auditor', 'en', '');"
					+ "INSERT INTO bf_access VALUES (7, 11, 0), (6, 12, 0);"
					+ "INSERT INTO bf_sessions VALUES ('sw', 11, 0, 0, 0), ('sv', 12, 0, 0, 0), ('sa', 13, 0, 0, 0);"
					+ "INSERT INTO bf_projects (bf_pid, bf_level, bf_description) VALUES (1, 7, 'Alpha'), (2, 6, 'Beta');"
					+ "INSERT INTO bf_results (bf_bid, bf_uid, bf_pid, bf_sid, bf_duration, bf_result, bf_description, bf_resource) VALUES"
					+ " (100, 'a1', 1, 1, 10, 'P', 'compile', 'r1'), (100, 'a2', 1, 2, 20, 'F', 'test', 'r1'), (101, 'b1', 2, 1, 5, 'P', 'compile', 'r2');"
					+ "INSERT INTO bf_bom_manifests (bf_bid, bf_name, bf_prop, bf_value) VALUES (100, 'srv1', 'os', 'linux & co');");
		}
		// Runs while the server starts: it waits three seconds, records the time, then marks the
		// schema complete, so server.start is expected to block until after this.
		new Thread(() -> {
			try (Connection c = db(); Statement s = c.createStatement()) {
				Thread.sleep(3000);
				schemaReadyAt = System.currentTimeMillis();
				s.execute("UPDATE bf_sysconfig SET bf_value='Y' WHERE bf_param='schema_complete'");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
		// Set before start so that, through parent-first loading, the app's daemon polls every
		// second; the daemon test depends on this.
		Daemon.setPollTime(1000);
		webapp = QuickReportServer.webapp(DB);
		if (webapp.exists()) {
			try (Stream<Path> files = Files.walk(webapp.toPath())) {
				// Reverse order deletes children before their folders, so every run starts from an
				// empty working copy; failed deletes are ignored.
				files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
		// Port 0 lets the system pick a free port, which is then read back from the first
		// connector.
		server = QuickReportServer.start(0, DB);
		startedAt = System.currentTimeMillis();
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/quickReport";
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/**
	 * A new cookie manager per client gives each client its own container session cookie.
	 */
	static HttpClient client() {
		return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	}

	/** A client whose container session belongs to the bf_sessions row with the given id. */
	static HttpClient login(String sessionId) throws Exception {
		HttpClient c = client();
		// Only this first call carries sessionId; later requests are recognised through the cookie
		// the client keeps.
		assertEquals(200, get(c, "/jsp/console.jsp?sessionId=" + sessionId).statusCode());
		return c;
	}

	static HttpResponse<String> get(HttpClient c, String path) throws Exception {
		return c.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Arguments alternate name and value. Only values are URL-encoded, and a repeated name such as
	 * fields gives a multi-valued parameter. An odd count throws ArrayIndexOutOfBoundsException.
	 */
	static HttpResponse<byte[]> post(HttpClient c, String path, String... nameValues) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < nameValues.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(nameValues[i]).append('=').append(URLEncoder.encode(nameValues[i + 1], "UTF-8"));
		}
		return c.send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form.toString())).build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	static String body(HttpResponse<byte[]> r) {
		return new String(r.body(), StandardCharsets.UTF_8);
	}

	/** Sets up a new wizard report, runs it and returns the fileInfo of its temp design. */
	static String runWizard(HttpClient c, String... nameValues) throws Exception {
		assertEquals(200, get(c, "/wizard?command=new").statusCode());
		assertEquals(200, post(c, "/wizard", nameValues).statusCode());
		// run answers a 302 to the render page. The fileInfo is cut out between fileInfo= and the
		// next &, so the Location must carry a later parameter; for example
		// …fileInfo=temp::x.rptdesign&… gives temp::x.rptdesign.
		HttpResponse<byte[]> r = post(c, "/wizard", "command", "run");
		assertEquals(302, r.statusCode());
		String location = r.headers().firstValue("Location").get();
		assertTrue(location, location.contains("/quickReport/jsp/wizard/render.jsp?fileInfo=temp::"));
		return location.replaceAll(".*fileInfo=([^&]*)&.*", "$1");
	}

	@Test
	public void authenticationRedirectsToTheConsoleWithoutASession() throws Exception {
		HttpResponse<String> r = get(client(), "/jsp/reports/home.jsp");
		assertEquals(302, r.statusCode());
		assertEquals("http://localhost", r.headers().firstValue("Location").get());
		assertEquals(302, get(client(), "/jsp/reports/home.jsp?sessionId=nosuch").statusCode());
	}

	@Test
	public void unlicensedPassesTheAllowedPagesAndServletsOnly() throws Exception {
		HttpClient c = login("sv");
		// These six report pages pass while unlicensed, but the wizard start page is sent to the
		// home page with the performance report. The options servlet still answers.
		for (String page : new String[] { "home", "performance", "analysis", "queries", "report", "results" }) {
			assertEquals(page, 200, get(c, "/jsp/reports/" + page + ".jsp").statusCode());
		}
		HttpResponse<String> r = get(c, "/jsp/wizard/start.jsp");
		assertEquals(302, r.statusCode());
		assertTrue(r.headers().firstValue("Location").get().endsWith(
				"/quickReport/jsp/reports/home.jsp?reportLocation=reports&reportName=Performance/performance.rptdesign"));
		assertEquals(200, get(c, "/options?table=bf_levels&value=bf_level&label=bf_name").statusCode());
	}

	@Test
	public void listenersWaitForTheSchemaAndPrepareFoldersAndLibrary() throws Exception {
		// startedAt not before schemaReadyAt shows that server.start waited until schema_complete
		// was Y.
		assertTrue(schemaReadyAt > 0 && startedAt >= schemaReadyAt);
		for (String dir : new String[] { "public/rpt", "public/ds", "public/xml", "temp", "users" }) {
			assertTrue(dir, new File(webapp, "WEB-INF/reports/" + dir).isDirectory());
		}
		String library = Files.readString(new File(webapp, "datasource.rptlibrary").toPath());
		assertTrue(library, library.contains("jdbc:mysql://localhost:3306/" + DB));
	}

	@Test
	public void daemonReapsOldTempFilesAndReloadsChangedAccess() throws Exception {
		// Backdated 31 minutes so that the daemon treats the file as old and deletes it on a later
		// pass.
		File old = new File(webapp, "WEB-INF/reports/temp/old.rptdesign");
		old.createNewFile();
		old.setLastModified(System.currentTimeMillis() - 31 * 60 * 1000);
		HttpClient c = login("sa");
		String tree = "/filetree?fileInfo=user:auditor/:&subdir=reports&directoryLabel=Mine&pubDirectoryLabel=Public";
		// The auditor has no bf_access row, so the tree lacks the public folder.
		assertFalse(get(c, tree).body().contains("Public"));
		try (Connection d = db(); Statement s = d.createStatement()) {
			// Grants the auditor level 7 and marks the access cache dirty, so the daemon reloads
			// access and the existing session picks it up.
			s.execute("INSERT INTO bf_access VALUES (7, 13, 0); UPDATE bf_sysconfig SET bf_value='1' WHERE bf_param='access_cache_dirty'");
		}
		// Two and a half seconds cover at least two one-second daemon polls.
		Thread.sleep(2500);
		assertFalse(old.exists());
		assertTrue(get(c, tree).body().contains("Public"));
	}

	@Test
	public void wizardRunsRendersAndSavesATableAndABarChart() throws Exception {
		HttpClient c = login("sw");
		// fields is repeated to pick two columns. The writer's level reaches project Alpha only,
		// so Beta must not appear.
		String table = runWizard(c, "dataSetName", "Projects", "title", "Projects", "format", "table", "fields", "BF_PID", "fields", "BF_DESCRIPTION");
		String page = get(c, "/wizard?goto=/jsp/wizard/render.jsp&format=table&fileInfo=" + table).body();
		assertTrue(page, page.contains("Alpha") && !page.contains("Beta"));
		HttpResponse<byte[]> saved = post(c, "/wizard", "command", "save", "fileInfo", table, "outFormat", "html");
		// table looks like temp::name.rptdesign; substring drops the six-character temp:: prefix
		// and the ten-character .rptdesign suffix to form the attachment name.
		assertEquals("attachment; filename=" + table.substring(6, table.length() - 10) + ".html",
				saved.headers().firstValue("Content-Disposition").get());
		assertTrue(body(saved).contains("Alpha"));

		String chart = runWizard(c, "dataSetName", "Projects", "format", "Bar Chart", "seriesX", "BF_DESCRIPTION", "seriesY", "BF_PID");
		page = get(c, "/wizard?goto=/jsp/wizard/render.jsp&format=chart&fileInfo=" + chart).body();
		// The leading greedy .* selects the last img with a src under /quickReport; the path after
		// the context is requested and must come back as PNG.
		String image = page.replaceAll("(?s).*<img[^>]* src=\"/quickReport([^\"]*)\".*", "$1");
		assertEquals(page, "image/png", get(c, image).headers().firstValue("Content-Type").get());
		saved = post(c, "/wizard", "command", "save", "fileInfo", chart, "outFormat", "html");
		assertEquals("image/png", saved.headers().firstValue("Content-Type").get());
		// Saving a chart as html returns the image itself; bytes 1 to 3 of a PNG file are the
		// ASCII letters PNG.
		assertEquals("PNG", new String(saved.body(), 1, 3, StandardCharsets.US_ASCII));
	}

	@Test
	public void wizardRunWithoutColumnsShowsTheErrorInsteadOfRendering() throws Exception {
		HttpClient c = login("sw");
		get(c, "/wizard?command=new");
		post(c, "/wizard", "dataSetName", "Projects", "format", "table");
		HttpResponse<byte[]> r = post(c, "/wizard", "command", "run");
		// Without fields, run answers 200 with the wizard page and its error instead of the 302 to
		// the render page.
		assertEquals(200, r.statusCode());
		assertTrue(body(r), body(r).contains("The report lacks a data set or columns and cannot run"));
	}

	@Test
	public void fieldsServiceListsTheDataSetColumnsOfAType() throws Exception {
		HttpClient c = login("sw");
		get(c, "/wizard?command=new");
		// blank=1 adds an empty first option; dataType=numeric keeps only the two numeric columns,
		// in data set order.
		assertEquals("<option value=\"\"></option><option value=\"BF_PID\">Project ID</option>"
				+ "<option value=\"BF_DESCRIPTION\">Project</option><option value=\"BF_LEVEL\">Level</option>",
				get(c, "/fields?dataSetName=Projects&blank=1").body());
		assertEquals("<option value=\"BF_PID\">Project ID</option><option value=\"BF_LEVEL\">Level</option>",
				get(c, "/fields?dataSetName=Projects&dataType=numeric").body());
	}

	@Test
	public void fileTreeServiceManagesReportsWithinThePermissions() throws Exception {
		HttpClient w = login("sw");
		String temp = runWizard(w, "dataSetName", "Projects", "format", "table", "fields", "BF_DESCRIPTION");
		String ft = "/filetree?idPrefix=t&subdir=reports&directoryLabel=Mine&pubDirectoryLabel=Public&command=";
		// A temp design goes through exists, save, rename and two moves. save answers Saved plus
		// the new fileInfo, and saving a temp file that does not exist gives the error text.
		assertEquals("notExists", get(w, ft + "exists&file2=Mine&fileInfo=" + temp).body());
		assertEquals("Saved|user:writer/rpt/:Mine.rptdesign", get(w, ft + "save&file2=Mine&fileInfo=" + temp).body());
		assertEquals("ERROR: The file operation failed", get(w, ft + "save&file2=Mine&fileInfo=temp::gone.rptdesign").body());
		assertEquals("exists", get(w, ft + "exists&file2=Mine&fileInfo=user:writer/rpt/:Mine.rptdesign").body());
		File rpt = new File(webapp, "WEB-INF/reports/users/writer/rpt");
		// newFolder answers the refreshed tree, which for the writer includes Public.
		assertTrue(get(w, ft + "newFolder&file2=Sub&fileInfo=user:writer/rpt/:").body().contains("Public"));
		get(w, ft + "rename&file2=Mine2.rptdesign&fileInfo=user:writer/rpt/:Mine.rptdesign");
		get(w, ft + "move&file2=user:writer/rpt/Sub/:&fileInfo=user:writer/rpt/:Mine2.rptdesign");
		assertTrue(new File(rpt, "Sub/Mine2.rptdesign").isFile());
		get(w, ft + "move&file2=public:rpt/:&fileInfo=user:writer/rpt/Sub/:Mine2.rptdesign");
		assertTrue(new File(webapp, "WEB-INF/reports/public/rpt/Mine2.rptdesign").isFile());

		HttpClient v = login("sv");
		// The viewer lacks the public report permissions, so the tree shows no Public, and delete,
		// moving into public and saving from a public file are refused. Each refusal has its own
		// wording and spacing, and the public file stays.
		String tree = get(v, ft + "list&fileInfo=user:viewer/:").body();
		assertTrue(tree, tree.contains("Mine") && !tree.contains("Public"));
		assertEquals("ERROR:You may not delete public reports", get(v, ft + "delete&fileInfo=public:rpt/:Mine2.rptdesign").body());
		String mine = runWizard(v, "dataSetName", "Projects", "format", "table", "fields", "BF_DESCRIPTION");
		assertEquals("ERROR:You may not change public reports", get(v, ft + "move&file2=public:rpt/:&fileInfo=" + mine).body());
		assertEquals("ERROR: You may not change public reports", get(v, ft + "save&file2=Other&fileInfo=public:rpt/:Mine2.rptdesign").body());
		assertTrue(new File(webapp, "WEB-INF/reports/public/rpt/Mine2.rptdesign").isFile());

		get(w, ft + "delete&fileInfo=public:rpt/:Mine2.rptdesign");
		assertFalse(new File(webapp, "WEB-INF/reports/public/rpt/Mine2.rptdesign").exists());
		get(w, ft + "deleteFolder&fileInfo=user:writer/rpt/Sub/:");
		assertFalse(new File(rpt, "Sub").exists());
	}

	@Test
	public void optionsServiceListsAnyTable() throws Exception {
		// where is passed as a whole URL-encoded clause. The clause with <> leaves only Beta, and
		// one the database cannot run leaves the body empty.
		assertEquals("<option value=\"\"></option><option value=\"1\">Alpha</option><option value=\"2\">Beta</option>",
				get(login("sv"), "/options?table=bf_projects&value=bf_pid&label=bf_description&sort=1&blank=1").body());
		assertEquals("<option value=\"2\">Beta</option>", get(login("sv"),
				"/options?table=bf_projects&value=bf_pid&label=bf_description&where=where%20bf_description%20%3C%3E%20'Alpha'").body());
		assertEquals("", get(login("sv"),
				"/options?table=bf_projects&value=bf_pid&label=bf_description&where=where%20bf_description%20=%20'Bob's'").body());
	}

	@Test
	public void performanceReportRendersWithParamsTheUserMayRead() throws Exception {
		// project_rpt_param=1 selects Alpha for the writer. The viewer's home page lists Beta
		// only, since the viewer's level maps to project 2.
		String page = get(login("sw"), "/jsp/reports/performance.jsp?project_rpt_param=1").body();
		assertTrue(page, page.contains("Alpha") && page.contains(">Pass<") && page.contains(">Fail<"));
		page = get(login("sv"), "/jsp/reports/home.jsp").body();
		assertTrue(page, page.contains("Beta") && !page.contains("Alpha"));
	}

	@Test
	public void tagsWriteDatesProjectsAndTypes() throws Exception {
		HttpClient v = login("sv");
		String page = get(v, "/jsp/reports/performance.jsp").body();
		// The viewer's %d.%m.%Y becomes dd.MM.yyyy, whose field order dMy puts the day select
		// before the month select.
		assertTrue(page, page.indexOf("StartDate_date_performance") < page.indexOf("StartDate_month_performance"));
		// The project select holds a blank option plus only the project the viewer's level allows.
		assertTrue(page.contains("<option value=\"\"></option><option value=\"2\">Beta</option></select>"));
		assertTrue(get(v, "/wizard?command=new").body().contains("<option value=\"Projects\">Projects</option>"));
	}

	@Test
	public void bomServiceBuildsAnXmlLibraryTheWizardOffers() throws Exception {
		HttpClient w = login("sw");
		assertEquals("user:writer/xml/:bom.xml|user:writer/ds/:bom.rptlibrary", get(w, "/bom?projectId=1&buildId=100").body());
		// The service's library makes bom appear as a data set of the new wizard.
		assertTrue(get(w, "/wizard?command=new").body().contains("<option value=\"bom\">bom</option>"));
		String report = runWizard(w, "dataSetName", "bom", "format", "table", "fields", "serverName", "fields", "propertyValue");
		String page = get(w, "/wizard?goto=/jsp/wizard/render.jsp&format=table&fileInfo=" + report).body();
		// The ampersand in the manifest value arrives HTML-escaped.
		assertTrue(page, page.contains("srv1") && page.contains("linux &amp; co"));
	}

	@Test
	public void wizardFiltersOnTheTextOfTheFormsFilter() throws Exception {
		HttpClient w = login("sw");
		// Reads from the new form the name of the last filter_isText field checked by default and
		// sends it on, so the filter value is taken from the text input.
		String isText = get(w, "/wizard?command=new").body().replaceAll("(?s).*name=\"(filter_isText[^\"]*)\" value=\"on\".*", "$1");
		String report = runWizard(w, "dataSetName", "Projects", "format", "table", "fields", "BF_DESCRIPTION", "setFilters", "on",
				"filter_expr_0", "BF_DESCRIPTION", "filter_operator_0", "ne", isText, "on", "filter_value_text_0", "Alpha");
		String page = get(w, "/wizard?goto=/jsp/wizard/render.jsp&format=table&fileInfo=" + report).body();
		assertTrue(page, page.contains(">Project<") && !page.contains("Alpha"));
	}

	@Test
	public void performanceCountsOnlyResultsStartedBetweenTheChosenDates() throws Exception {
		try (Connection d = db(); Statement s = d.createStatement()) {
			// Adds two project 1 results, one started shortly before the end day closes and one
			// shortly after; UNIX_TIMESTAMP reads them in the database's time zone.
			s.execute("INSERT INTO bf_results (bf_bid, bf_uid, bf_pid, bf_start, bf_duration, bf_result) VALUES"
					+ " (102, 'c1', 1, UNIX_TIMESTAMP('2020-03-02 23:00'), 7, 'P'), (102, 'c2', 1, UNIX_TIMESTAMP('2020-03-03 01:00'), 9, 'F')");
		}
		String page = get(login("sw"), "/jsp/reports/performance.jsp?StartDate_month_performance=2&StartDate_date_performance=1"
				+ "&StartDate_year_performance=2020&EndDate_month_performance=2&EndDate_date_performance=2&EndDate_year_performance=2020").body();
		// With tags and whitespace stripped, the Alpha row must read Alpha107, built from the one
		// result inside the range, the one with duration 7.
		assertTrue(page, page.replaceAll("<[^>]*>|\\s", "").contains("Alpha107"));
	}
}
