/*
 * Adapter factory that, for a console, builds a new workbench adapter or property source wrapper
 * on each request and advertises those two adapter types.
 */
package com.brinonix.buildmodel.ui.adapters;

import com.brinonix.buildmodel.core.IConsole;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.ui.model.IWorkbenchAdapter;
import org.eclipse.ui.views.properties.IPropertySource;

public class ConsoleAdapterFactory implements IAdapterFactory {
	static Class[] ADAPTABLES;
	static {
    ConsoleAdapterFactory.ADAPTABLES = new Class[] { IPropertySource.class, IWorkbenchAdapter.class };
}
        
	
	/**
	 * Casts without checking, so callers must pass an IConsole; any other adapter type yields
	 * null.
	 */
	public Object getAdapter(Object adaptableObject, Class adapterType)
	{

		if (IWorkbenchAdapter.class.equals(adapterType)) {
			return new ConsoleWorkbenchAdapter((IConsole)adaptableObject);
		}
		if (IPropertySource.class.equals(adapterType)){
			return new ConsolePropertySource((IConsole)adaptableObject);
		}
		return null;
	}

	
	public Class[] getAdapterList() {
		return ConsoleAdapterFactory.ADAPTABLES;

	}
	
}
