/*
 * Checks the Build ID view's state filters, column sorters and label provider against a small
 * IBuildRecord stub. Two helpers turn a filter's choices and a sorter's order into one string
 * each, so every case is a single assertEquals. The icon test starts UiPlugin with proxied OSGi
 * objects that record each icon path asked for. It then checks which images are loaded, that they
 * are shared, and that they are disposed.
 */
package com.brinonix.buildmodel.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.brinonix.buildmodel.core.IBuildRecord;
import com.brinonix.buildmodel.core.IProjectNode;
import com.brinonix.buildmodel.core.IStepDetailRecord;
import com.brinonix.buildmodel.ui.filters.ArchivedStateFilter;
import com.brinonix.buildmodel.ui.filters.CompletedStateFilter;
import com.brinonix.buildmodel.ui.filters.LockedStateFilter;
import com.brinonix.buildmodel.ui.filters.RunningStateFilter;
import com.brinonix.buildmodel.ui.filters.WaitStateFilter;
import com.brinonix.buildmodel.ui.sorters.BuildRecordIdSorter;
import com.brinonix.buildmodel.ui.sorters.BuildRecordOwnerSorter;
import com.brinonix.buildmodel.ui.sorters.BuildRecordResultSorter;
import com.brinonix.buildmodel.ui.sorters.BuildRecordStateSorter;
import com.brinonix.buildmodel.ui.viewer.BuildIdViewLabelProvider;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The Build ID view's rules: its state filters, column sorters and label provider.
 */
public class ViewRulesTest {

	/**
	 * A stub that holds only id, status, result and owner. The tag is "tag" plus the id, and the
	 * parent and step records are null, which is all the filters, sorters and labels here read.
	 */
	static class Record implements IBuildRecord {
		final int id;
		final String status, result, owner;
		Record(int id, String status, String result, String owner) {
			this.id = id; this.status = status; this.result = result; this.owner = owner;
		}
		public int getBuildId() { return id; }
		public String getBuildTag() { return "tag" + id; }
		public String getStatus() { return status; }
		public String getResult() { return result; }
		public String getOwner() { return owner; }
		public IProjectNode getParent() { return null; }
		public IStepDetailRecord[] getStepDetailRecords() { return null; }
	}

	/**
	 * Runs the filter on one record per state and appends the state when it is selected or "-"
	 * when it is hidden. A selected empty state appends nothing, and a selected null appends
	 * "null".
	 */
	private static String shown(ViewerFilter f, String... states) {
		StringBuilder sb = new StringBuilder();
		for (String s : states) {
			sb.append(f.select(null, null, new Record(1, s, null, null)) ? s : "-");
		}
		return sb.toString();
	}

	@Test
	public void eachStateFilterHidesItsOwnState() {
		String[] states = { "W", "", "R", "C", "A", "L", null };
		// The output is "--RCALnull": the wait filter hides both "W" and the empty state. In every
		// other line the empty state is kept and adds nothing. Null passes all five filters.
		assertEquals("--RCALnull", shown(new WaitStateFilter(), states));
		assertEquals("W-CALnull", shown(new RunningStateFilter(), states));
		assertEquals("WR-ALnull", shown(new CompletedStateFilter(), states));
		assertEquals("WRC-Lnull", shown(new ArchivedStateFilter(), states));
		assertEquals("WRCA-null", shown(new LockedStateFilter(), states));
	}

	/**
	 * Sorts a copy with the sorter's compare, passing a null viewer, and then lists the chosen
	 * field of each record. A null field prints as "null".
	 */
	private static String order(ViewerComparator sorter, String field, Record... records) {
		List<Record> list = new ArrayList<Record>(Arrays.asList(records));
		list.sort((a, b) -> sorter.compare(null, a, b));
		StringBuilder sb = new StringBuilder();
		for (Record r : list) {
			sb.append(field.equals("id") ? String.valueOf(r.id) : field.equals("owner") ? r.owner
					: field.equals("result") ? r.result : r.status).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void sortersOrderByTheirColumnBothWays() {
		// Record c has a null result and a null owner, to show where nulls fall.
		Record a = new Record(3, "W", "P", "carol"), b = new Record(10, "C", "F", "alice"), c = new Record(7, "R", null, null);
		assertEquals("3 7 10", order(new BuildRecordIdSorter(true), "id", b, a, c));
		assertEquals("10 7 3", order(new BuildRecordIdSorter(false), "id", a, c, b));
		// Ascending puts the null owner first, and descending puts it last; the result sorter does
		// the same.
		assertEquals("null alice carol", order(new BuildRecordOwnerSorter(true), "owner", a, b, c));
		assertEquals("carol alice null", order(new BuildRecordOwnerSorter(false), "owner", b, c, a));
		assertEquals("null F P", order(new BuildRecordResultSorter(true), "result", a, b, c));
		assertEquals("P F null", order(new BuildRecordResultSorter(false), "result", c, b, a));
		assertEquals("C R W", order(new BuildRecordStateSorter(true), "state", a, c, b));
		assertEquals("W R C", order(new BuildRecordStateSorter(false), "state", b, a, c));
	}

	@Test
	public void labelsNameEachStateAndResult() {
		// Columns are 0 for the tag, 1 for the state text, 2 for the result text and 3 for the
		// owner.
		BuildIdViewLabelProvider labels = new BuildIdViewLabelProvider();
		String[] states = { "A", "C", "R", "W", "L", "X", null };
		// An unknown state "X" and a null state both give empty text.
		String[] stateText = { "Archived", "Complete", "Running", "Waiting", "Locked", "", "" };
		for (int i = 0; i < states.length; i++) {
			assertEquals(stateText[i], labels.getColumnText(new Record(1, states[i], null, null), 1));
		}
		String[] results = { "PASS", "F", "B", "Q", "R", "N", "W", "S", "X", null };
		// Both "N" and "W" read "Warn", and "B" reads "Stopped". An unknown or null result gives
		// empty text.
		String[] resultText = { "Pass", "Fail", "Stopped", "Queued", "Running", "Warn", "Warn", "Skip", "", "" };
		for (int i = 0; i < results.length; i++) {
			assertEquals(resultText[i], labels.getColumnText(new Record(1, null, results[i], null), 2));
		}
		Record r = new Record(5, "C", "P", "bob");
		assertEquals("tag5", labels.getColumnText(r, 0));
		assertEquals("bob", labels.getColumnText(r, 3));
		// A null owner is shown as empty text.
		assertEquals("", labels.getColumnText(new Record(5, "C", "P", null), 3));
	}

	@Test
	public void iconsFollowStateAndResult() throws Exception {
		// Gathers, in order, every path the plugin asks the bundle for.
		final List<String> asked = new ArrayList<String>();
		final File root = new File(".");
		// getEntry records the path and answers a file URL under the working directory.
		// getSymbolicName gives the plugin's id, and every other method returns null.
		final Bundle bundle = (Bundle) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { Bundle.class },
				(p, m, args) -> {
					if (m.getName().equals("getEntry")) {
						asked.add((String) args[0]);
						return new File(root, (String) args[0]).toURI().toURL();
					}
					return m.getName().equals("getSymbolicName") ? "com.brinonix.buildmodel.ui" : null;
				});
		BundleContext context = (BundleContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { BundleContext.class }, (p, m, args) -> m.getName().equals("getBundle") ? bundle : null);
		UiPlugin ui = new UiPlugin();
		try {
			ui.start(context);
		} catch (org.eclipse.core.runtime.AssertionFailedException platformNotRunning) {
			// the bundle is set before the adapter factory is registered
		}
		// Makes sure a display exists before any image is created.
		Display.getDefault();
		BuildIdViewLabelProvider labels = new BuildIdViewLabelProvider();
		String[] states = { "C", "W", "R", "A", "L" };
		for (String s : states) {
			labels.getColumnImage(new Record(1, s, null, null), 1);
		}
		String[] results = { "P", "F", "B", "Q", "R", "N", "W", "S" };
		for (String s : results) {
			labels.getColumnImage(new Record(1, null, s, null), 2);
		}
		// Thirteen lookups ask for only eleven paths. Result "R" reuses the running icon and
		// result "W" the warn icon, because each path is loaded once and then kept.
		assertArrayEquals(new String[] { "icons/status_completed.gif", "icons/status_wait.gif", "icons/status_running.gif",
				"icons/status_archived.gif", "icons/locked.gif", "icons/status_pass.gif", "icons/status_fail.gif",
				"icons/stop.gif", "icons/status_queued.gif", "icons/status_warn.gif", "icons/status_skipped.gif" },
				asked.toArray());
		Image running = labels.getColumnImage(new Record(1, "R", null, null), 1);
		// The state "R" and the result "R" get the very same Image object.
		assertSame(running, labels.getColumnImage(new Record(1, null, "R", null), 2));
		labels.dispose();
		// Disposing the provider disposes the images it kept.
		assertTrue(running.isDisposed());
		// An unknown state gives no image. A null or empty result also gives none, and column 0
		// has no image at all.
		assertNull(labels.getColumnImage(new Record(1, "X", "X", null), 1));
		assertNull(labels.getColumnImage(new Record(1, null, null, null), 2));
		assertNull(labels.getColumnImage(new Record(1, null, "", null), 2));
		assertEquals("", labels.getColumnText(new Record(1, null, "", null), 2));
		assertNull(labels.getColumnImage(new Record(1, "C", "P", null), 0));
	}
}
