/*
 * Bundle activator for the UI plug-in. Start registers a console adapter factory with the platform
 * adapter manager for IConsole, and stop unregisters that same factory before the superclass
 * shutdown and clears the static instance. The constructor publishes the instance, so getDefault
 * works once the framework has created the plug-in.
 */
package com.brinonix.buildmodel.ui;

import com.brinonix.buildmodel.core.IConsole;
import com.brinonix.buildmodel.core.util.Log;
import com.brinonix.buildmodel.ui.adapters.ConsoleAdapterFactory;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.core.runtime.IAdapterManager;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class UiPlugin extends AbstractUIPlugin {

	private static UiPlugin plugin;
	/**
	 * Holds the factory that start registered, so stop removes exactly that one; it is null before
	 * start and after stop.
	 */
	private IAdapterFactory consoleAdapterFactory;
	public UiPlugin()
    {
		plugin=this;
    }

   @Override
public void start(BundleContext context) throws Exception {
    	super.start(context);
    	Log.trace("starting BrinoNix UI Plugin.", this.getClass().getName());
    	// The factory adapts consoles to both of its adapter types.
    	IAdapterManager manager = Platform.getAdapterManager();
    	IAdapterFactory factory = new ConsoleAdapterFactory();
        manager.registerAdapters(factory, IConsole.class);
        consoleAdapterFactory = factory;
    }

    @Override
    public void stop(BundleContext context) throws Exception {
    	// The null check covers a stop without a completed start, and nulling the field keeps a
    	// second stop from unregistering twice.
    	if (consoleAdapterFactory != null) {
    		Platform.getAdapterManager().unregisterAdapters(consoleAdapterFactory, IConsole.class);
    		consoleAdapterFactory = null;
    	}
    	super.stop(context);
    	Log.trace("Stoping BrinoNix UI Plugin.", this.getClass().getName());
    	plugin = null;
    }

	public static UiPlugin getDefault() {
		return plugin;
	}

	public static ImageDescriptor getImageDescriptor(String path) {
		// The id string must match this bundle's symbolic name or the image lookup fails.
		return imageDescriptorFromPlugin("com.brinonix.buildmodel.ui", path);
	}

}
