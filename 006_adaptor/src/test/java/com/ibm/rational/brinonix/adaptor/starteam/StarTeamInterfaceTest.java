package com.ibm.rational.brinonix.adaptor.starteam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.starbase.starteam.Server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the adaptor in a subprocess (it calls System.exit) on a repository of the stand-in server. */
public class StarTeamInterfaceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File root;
	private int exit;

	@Before
	public void repository() throws Exception {
		root = tmp.getRoot();
		write("users.properties", "1=alice\n1.password=secret\n2=bob\n2.password=pw\n");
		write("demo/main.properties", "label.1=B1\nlabel.1.time=2024-01-15T00:00:00Z\nlabel.2=B2\n"
				+ "label.2.time=2024-02-15T00:00:00Z\nstate.1=QA\nstate.1.label=2\n");
		write("demo/release.properties", "parent=main\nlabel.1=B1\nlabel.1.time=2024-01-15T00:00:00Z\n");
		rev("src/App.java", 1, "2024-01-01", 1, "Initial", "class App {\n  run();\n}\n");
		rev("src/App.java", 2, "2024-02-01", 2, "Say hello", "class App {\n  hello();\n  run();\n}\n");
		rev("src/App.java", 3, "2024-03-01", 1, "Exit", "class App {\n  hello();\n  exit();\n}\n");
		rev("src/Util.java", 1, "2024-01-01", 1, "Initial", "class Util {}\n");
		rev("src/New.java", 1, "2024-02-02", 2, "Add New", "class New {}\n");
		rev("src/img/logo.png", 1, "2024-01-01", 1, "Logo", "\u0001");
		rev("src/img/logo.png", 2, "2024-02-03", 1, "New logo", "\u0002");
		write("demo/main/src/img/logo.png.properties", "binary=true\n");
	}

	private void write(String path, String text) throws Exception {
		File f = new File(root, path);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	private void rev(String path, int n, String day, int user, String comment, String text) throws Exception {
		write("demo/main/" + path + "." + n, text);
		write("demo/main/" + path + ".properties", n + ".time=" + day + "T10:00:00Z\n" + n + ".user=" + user + "\n" + n + ".comment=" + comment + "\n");
	}

	/** Runs main with the base environment plus name/value pairs; returns stdout and sets exit. */
	private String run(String... env) throws Exception {
		File lang = new File(getClass().getResource("/lang/en_US.ini").toURI()).getParentFile().getParentFile();
		String cp = new File(StarTeamInterface.class.getProtectionDomain().getCodeSource().getLocation().toURI()) + File.pathSeparator
				+ new File(Server.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.language=en",
				"-Duser.country=US", "-cp", cp, StarTeamInterface.class.getName()).directory(lang).redirectErrorStream(true);
		Map<String, String> e = pb.environment();
		e.clear();
		String[] base = { "STARTEAM_ROOT", root.getPath(), "STA_HOST", "localhost", "STA_PORT", "49201", "STA_USER", "alice",
				"STA_PASS", "secret", "STA_PROJECT", "demo", "STA_VIEW", "main", "STA_DIR", "src", "BF_TAG_PHYS", "b7", "BF_TAG", "7" };
		for (int i = 0; i < base.length; i += 2)
			e.put(base[i], base[i + 1]);
		for (int i = 0; i < env.length; i += 2)
			e.put(env[i], env[i + 1]);
		Process p = pb.start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		exit = p.waitFor();
		return out;
	}

	private static final String NEW = "CHANGE:main/src/New.java\nVERSION:1.1 USER:bob TIME:2024-02-02T10:00:00Z\n"
			+ "COMMENTBEGIN:\nAdd New\nCOMMENTEND:\nDIFFBEGIN:\n-- New File --\nDIFFEND:\n";
	private static final String BINARY = "CHANGE:main/src/img/logo.png\nVERSION:1.2 USER:alice TIME:2024-02-03T10:00:00Z\n"
			+ "COMMENTBEGIN:\nNew logo\nCOMMENTEND:\nDIFFBEGIN:\n-- Binary File --\nDIFFEND:\n";

	@Test
	public void byDate() throws Exception {
		String out = run("LASTRUN", "01/15/24 12:00:00 AM UTC", "CURDATE", "02/15/24 12:00:00 AM UTC");
		assertEquals(out, 0, exit);
		assertTrue(out, out.contains("CHECKING:main/src/App.java\nCHANGE:main/src/App.java\n"
				+ "VERSION:1.2 USER:bob TIME:2024-02-01T10:00:00Z\nCOMMENTBEGIN:\nSay hello\nCOMMENTEND:\nDIFFBEGIN:\n"
				+ "INSERT: SOURCE=[1, 1]; TARGET=[1, 2]\n@@ -2,0 +2,1 @@\n    1 class App {\n+   2   hello();\n    2   run();\n\nDIFFEND:\n"));
		assertTrue(out, out.contains("CHECKING:main/src/New.java\n" + NEW));
		assertTrue(out, out.contains("CHECKING:main/src/Util.java\nCHECKING:main/src/img/logo.png\n" + BINARY));
	}

	@Test
	public void byTag() throws Exception {
		String out = run("STA_LAST_TAG", "B1");
		assertEquals(out, 0, exit);
		assertTrue(out, out.contains("VERSION:1.3 USER:alice TIME:2024-03-01T10:00:00Z\nCOMMENTBEGIN:\nExit\nCOMMENTEND:\n"
				+ "DIFFBEGIN:\nREPLACE: SOURCE=[1, 2]; TARGET=[1, 3]\n"));
		assertTrue(out, out.contains(NEW) && out.contains(BINARY));
		assertTrue(new String(Files.readAllBytes(new File(root, "demo/main.properties").toPath())).contains("label.3=b7"));
	}

	@Test
	public void byPromotionState() throws Exception {
		// release sees main's files as of label B2, the one promotion state QA points at
		String out = run("STA_VIEW", "release", "STA_PROMOTION_STATE", "QA", "STA_LAST_TAG", "B1");
		assertEquals(out, 0, exit);
		assertTrue(out, out.contains("CHANGE:release/src/App.java\nVERSION:1.2 USER:bob"));
		assertTrue(out, out.contains("CHANGE:release/src/New.java") && out.contains("CHANGE:release/src/img/logo.png"));
		assertFalse(out, out.contains("VERSION:1.3"));
		// a root view takes the states of its own promotion model
		out = run("STA_PROMOTION_STATE", "QA", "STA_LAST_TAG", "B1");
		assertEquals(out, 0, exit);
		assertTrue(out, out.contains("CHANGE:main/src/App.java\nVERSION:1.2 USER:bob"));
		assertFalse(out, out.contains("VERSION:1.3"));
	}

	@Test
	public void errorsExitWithTheirMessage() throws Exception {
		String[][] cases = {
				{ "ERROR:Could not set the project to 'nope'.\n", "STA_PROJECT", "nope", "STA_LAST_TAG", "B1" },
				{ "ERROR:Could not set the view context for view 'nope'.\n", "STA_VIEW", "nope", "STA_LAST_TAG", "B1" },
				{ "ERROR:Could not set the active folder to 'src/nope'.\n", "STA_DIR", "src/nope", "STA_LAST_TAG", "B1" },
				{ "ERROR:Could not find the previously applied build tag 'nope'.\n", "STA_LAST_TAG", "nope" },
				{ "ERROR:Could not set the promotion state to 'nope'.\n", "STA_VIEW", "release", "STA_PROMOTION_STATE", "nope", "STA_LAST_TAG", "B1" },
				{ "ERROR:Could not identify date time stamps.\n", "LASTRUN", "2024-01-15", "CURDATE", "02/15/24 12:00:00 AM UTC" } };
		for (String[] c : cases) {
			String out = run(Arrays.copyOfRange(c, 1, c.length));
			assertEquals(c[0], out);
			assertEquals(1, exit);
		}
	}
}
