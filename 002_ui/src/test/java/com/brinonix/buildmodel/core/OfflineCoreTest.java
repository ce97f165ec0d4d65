/*
 * Builds core records from DBO arrays and checks the shape the build log tree content provider
 * gives them: step nodes, a Details node with its lines, the log lines, and placeholders for empty
 * cases. The second test fills a ConsoleList, saves it to a temporary properties file, reads it
 * back with a new ConsoleList on that file, and compares the result.
 */
package com.brinonix.buildmodel.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.brinonix.buildmodel.ui.viewer.BuildLogTreeViewContentProvider;
import com.brinonix.services.common.dbo.BuildDBO;
import com.brinonix.services.common.dbo.LogDBO;
import com.brinonix.services.common.dbo.ResultDBO;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The build log tree over core records made from DBO arrays, and the console list across restarts.
 */
public class OfflineCoreTest {

	/**
	 * Makes one step result as an array, the form BuildRecord.load takes for each step. The
	 * command, directory, server and duration (12) are fixed so the Details lines can be checked
	 * exactly.
	 */
	private static Object[] result(String uid, String description, ResultDBO.StepResult r) {
		ResultDBO dbo = new ResultDBO();
		dbo.setUid(uid);
		dbo.setDescription(description);
		dbo.setResult(r);
		dbo.setCommandText("make all");
		dbo.setDirectory("/src");
		dbo.setServer("agent1");
		dbo.setDuration(12);
		return dbo.toArray();
	}

	/**
	 * Makes one log line as an array, the form StepDetailRecord.load takes for each line.
	 */
	private static Object[] log(String text) {
		LogDBO dbo = new LogDBO();
		dbo.setMessageText(text);
		return dbo.toArray();
	}

	@Test
	public void logTreeShowsStepsDetailsAndLines() throws Exception {
		Console console = new Console();
		ProjectNode project = new ProjectNode(console, 4, "app");
		BuildDBO dbo = new BuildDBO();
		dbo.setBuildId(31);
		// The record gets a copy rebuilt from the array form, so the tree works on what survives
		// toArray and fromArray.
		BuildRecord build = new BuildRecord(project, new BuildDBO().fromArray(dbo.toArray()));
		build.load(Arrays.asList(result("u1", "compile", ResultDBO.StepResult.FAILED), result("u2", "test", ResultDBO.StepResult.QUEUED)));
		// Step detail records follow the order of the loaded list: compile at 0, test at 1.
		StepDetailRecord compile = (StepDetailRecord) build.getStepDetailRecords()[0];
		StepDetailRecord test = (StepDetailRecord) build.getStepDetailRecords()[1];
		compile.load(Arrays.asList(log("cc -c a.c"), log("a.c:3: error")));
		// An empty list, so the test step shows the placeholder checked further on.
		test.load(new ArrayList<Object>());

		BuildLogTreeViewContentProvider tree = new BuildLogTreeViewContentProvider();
		Object[] steps = tree.getElements(build);
		assertEquals("compile", steps[0].toString());
		// A FAILED result is reported as the status character 'F'.
		assertEquals('F', ((IStepDetailRecord) steps[0]).getResultsStatus());
		Object[] children = tree.getChildren(steps[0]);
		// Three children: the Details node first, then the two log lines in load order.
		assertEquals(3, children.length);
		assertEquals("Details", children[0].toString());
		assertSame(compile, tree.getParent(children[0]));
		assertEquals(Arrays.asList("cc -c a.c", "a.c:3: error"), Arrays.asList(children).subList(1, 3));
		String[] details = (String[]) tree.getChildren(children[0]);
		assertEquals("Command: make all", details[0]);
		assertEquals("Directory: /src", details[1]);
		assertEquals("Server: agent1", details[2]);
		// Index 3 is not checked; the duration of 12 is shown as "12 s".
		assertEquals("Duration: 12 s", details[4]);
		// A step with no lines gets one message string instead of an empty child list.
		assertArrayEquals(new String[] { "No step results to display for this step" }, tree.getChildren(steps[1]));

		BuildRecord empty = new BuildRecord(project, new BuildDBO().fromArray(dbo.toArray()));
		empty.load(new ArrayList<Object>());
		// A build with no steps still gives one top-level element.
		assertEquals(1, tree.getElements(empty).length);
		// A log line is a leaf, and its children are null rather than an empty array.
		assertNull(tree.getChildren(children[1]));
	}

	@Test
	public void consoleListSurvivesARestart() throws Exception {
		File file = File.createTempFile("consoles", ".properties");
		// createTempFile makes the file, so it is deleted to leave only the path for ConsoleList.
		file.delete();
		ConsoleList list = new ConsoleList(file);
		IConsole first = list.createEmptyConsoleEntry();
		Console second = (Console) list.createEmptyConsoleEntry();
		second.setName("prod");
		second.setHost("localhost:3966");
		second.setUser("bob");
		second.setPassword("secret");
		second.setLdapDomain("corp");
		second.setAuthEnabled(true);
		second.setAuthenticationTokens("abc");
		list.setActiveConsole(second);
		list.setActiveProjectNode(new ProjectNode(second, 7, "app"));
		// The first entry is removed after the second is made active, so exactly one console is
		// saved.
		list.removeConsole(first);
		list.save();

		// A new list on the same file sees only what save wrote.
		ConsoleList restored = new ConsoleList(file);
		file.delete();
		assertEquals(1, restored.getConsoles().length);
		IConsole c = restored.getActiveConsole();
		assertSame(restored.getConsoles()[0], c);
		// The expected password is null while every other field comes back as set.
		assertEquals(Arrays.asList("prod", "localhost:3966", "bob", null, "corp", "abc"),
				Arrays.asList(c.getName(), c.getHost(), c.getUser(), c.getPassword(), c.getLdapDomain(), c.getAuthenticationTokens()));
		assertEquals(false, c.isDisabled());
		assertEquals("app", restored.getActiveProjectNode().getName());
		assertEquals(7, restored.getActiveProjectNode().getProjectID());
		// The restored project node hangs on the restored console instance itself, not on an equal
		// copy.
		assertSame(c, restored.getActiveProjectNode().getParent());
	}
}
