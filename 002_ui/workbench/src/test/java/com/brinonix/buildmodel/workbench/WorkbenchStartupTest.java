/*
 * Packs a probe jar from test resources: its manifest, plugin.xml and the Probe class. It then
 * starts run.sh on that jar in a child process with a new temporary workspace and waits up to
 * three minutes. It passes only if the process ended and its log holds the probe's line with the
 * perspective and all three views.
 */
package com.brinonix.buildmodel.workbench;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Test;

/**
 * Starts the assembled workbench (run.sh) with a probe bundle that reports the open perspective
 * and its views, then closes it.
 */
public class WorkbenchStartupTest {

	/**
	 * Copies the stream into a new entry and closes the input. The entry itself ends at the next
	 * putNextEntry or when the jar closes.
	 */
	private static void add(JarOutputStream jar, String name, InputStream in) throws Exception {
		jar.putNextEntry(new JarEntry(name));
		in.transferTo(jar);
		in.close();
	}

	@Test
	public void opensThePerspectiveWithItsThreeViews() throws Exception {
		File probe = new File("target/probe.jar");
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(probe),
				new Manifest(getClass().getResourceAsStream("/probe/MANIFEST.MF")))) {
			add(jar, "plugin.xml", getClass().getResourceAsStream("/probe/plugin.xml"));
			String cls = "com/brinonix/buildmodel/workbench/probe/Probe.class";
			add(jar, cls, getClass().getResourceAsStream("/" + cls));
		}
		ProcessBuilder pb = new ProcessBuilder("bash", "run.sh", probe.getAbsolutePath()).redirectErrorStream(true)
				.redirectOutput(new File("target/startup.log"));
		// Every run gets its own new temporary directory in the environment.
		pb.environment().put("BRINONIX_WORKSPACE", Files.createTempDirectory("workspace").toString());
		Process p = pb.start();
		boolean ended = p.waitFor(3, TimeUnit.MINUTES);
		// Kills the process if it did not end in time; it has no effect if it already ended.
		p.destroy();
		String out = new String(Files.readAllBytes(new File("target/startup.log").toPath()));
		// The whole log is the failure message, so a failed start shows its output.
		assertTrue(out, ended && out.contains("probe: com.brinonix.buildmodel.ui.perspective BrinoNixConsoleExplorer.view"
				+ " BrinoNixBuildIdView.view BrinoNixLogView.view"));
	}
}
