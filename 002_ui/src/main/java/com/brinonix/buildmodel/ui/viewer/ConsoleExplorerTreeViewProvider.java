/*
 * Feeds a tree viewer whose roots are the consoles of an IConsoleList and whose second level is
 * each console's projects. hasChildren refreshes a console with update() before checking its
 * project list, while getChildren reads that list without refreshing it.
 */
package com.brinonix.buildmodel.ui.viewer;

import com.brinonix.buildmodel.core.IConsole;
import com.brinonix.buildmodel.core.IConsoleList;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Tree content provider that shows the consoles of a console list and the projects of each console.
 */
public class ConsoleExplorerTreeViewProvider implements ITreeContentProvider{
	/**
	 * Only read and written through isInitialized and setInitialized; no other method here
	 * consults it.
	 */
	private boolean initialized = false;
	
	public Object[] getChildren(Object node) {
		if (node instanceof IConsole) {
			// A disabled console gives null instead of an empty array.
			if (((IConsole)node).isDisabled())
				return null;
			return ((IConsole)node).getProjects().toArray();
		}
			
		return null;
	}

	public Object getParent(Object node) {
		return null;
	}

	public boolean hasChildren(Object node){
		if (node instanceof IConsole){
			// A disabled console, or one with null or empty authentication tokens, is not updated
			// and shows no expand arrow.
			if (((IConsole)node).isDisabled() || (((IConsole)node).getAuthenticationTokens() == null || "".equals(((IConsole)node).getAuthenticationTokens()))){
				return false;
			}else {
				((IConsole)node).update();
				return !((IConsole)node).getProjects().isEmpty();
			}
		}
		return false;
	}

	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof IConsoleList) {
			return ((IConsoleList)inputElement).getConsoles();		
		}
		return null;
	}

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
	{
		
	}

	public void addListener(ILabelProviderListener listener)
	{
		
	}

	public void removeListener(ILabelProviderListener listener)
	{
		
	}

	public boolean isInitialized(){
		return this.initialized;
	}
	
	public void setInitialized(boolean bool){
		this.initialized = bool;
	}
}
