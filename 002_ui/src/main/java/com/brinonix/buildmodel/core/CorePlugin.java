package com.brinonix.buildmodel.core;

import com.brinonix.buildmodel.core.util.Log;

import java.io.IOException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * Activator of the core bundle. Holds the console list, restored from the bundle's state area at
 * start and saved there on save and at stop.
 */
public class CorePlugin extends Plugin {

	private static CorePlugin plugin;
	private ConsoleList consoleList;

	public CorePlugin() {
		plugin = this;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		consoleList = new ConsoleList(getStateLocation().append("consoles.properties").toFile());
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		save();
		plugin = null;
		super.stop(context);
	}

	public static CorePlugin getDefault() {
		return plugin;
	}

	/** @return the console list, null while the plug-in is not started */
	public static IConsoleList getConsoleList() {
		return plugin == null ? null : plugin.consoleList;
	}

	public void save() {
		try {
			consoleList.save();
		} catch (IOException e) {
			Log.errorLogMessage("Unable to save the consoles: " + e.getMessage(), IStatus.ERROR, getClass().getName(),
					Console.PLUGIN_ID);
		}
	}
}
