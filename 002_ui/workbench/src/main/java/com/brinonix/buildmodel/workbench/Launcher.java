package com.brinonix.buildmodel.workbench;

import org.eclipse.core.runtime.adaptor.EclipseStarter;

/**
 * Runs the framework with the given arguments and ends the JVM when the application returns;
 * the framework's own main leaves the JVM running.
 */
public class Launcher {

	public static void main(String[] args) throws Exception {
		Object result = EclipseStarter.run(args, null);
		EclipseStarter.shutdown();
		System.exit(result instanceof Integer ? (Integer) result : 0);
	}
}
