/*
 * Workbench adapter that gives a console a label from its name, an icon file from this plug-in and
 * an empty child list. Viewers can therefore show the console as a leaf with no parent.
 */
package com.brinonix.buildmodel.ui.adapters;

import com.brinonix.buildmodel.core.IConsole;
import com.brinonix.buildmodel.core.util.Log;
import com.brinonix.buildmodel.ui.UiPlugin;

import java.net.URL;

import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.model.IWorkbenchAdapter;

public class ConsoleWorkbenchAdapter  implements IWorkbenchAdapter {

	private IConsole console;
    public ConsoleWorkbenchAdapter(IConsole console) {
    	Log.trace("Created ConsoleWorkbenchAdapter", this.getClass().getName());
    	this.console = console;
    }

	
	public Object[] getChildren(Object o) {
		Log.trace("Getting children from ConsoleWorkbenchAdapter", this.getClass().getName());
		// There are no children
		return new Object[]{};
	}

	
	public ImageDescriptor getImageDescriptor(Object object) {
		// Needs UiPlugin.getDefault() to be non-null; the path is resolved against the bundle root
		// on every call.
		URL url = UiPlugin.getDefault().find(new Path("icons/bf.ico"));
		ImageDescriptor id = ImageDescriptor.createFromURL(url);
		return id;
	}

	
	public String getLabel(Object o) {
		Log.trace("Getting Properties Page Title", this.getClass().getName());
		return console.getName();
	}

	
	public Object getParent(Object o) {
		return null;
	}

	

}
