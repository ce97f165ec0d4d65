/*
 * Creates a display and runs the workbench on it until it closes. The advisor turns on save and
 * restore and opens the BrinoNix perspective first. It gives each window a Window menu with the
 * views shortlist and Quit. start then maps the workbench's return code to an application exit
 * code and always disposes the display. stop closes a running workbench through the display's
 * thread.
 */
package com.brinonix.buildmodel.workbench;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ContributionItemFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * The smallest workbench application: one window on the BrinoNix perspective that keeps its
 * state across restarts, with a Window menu to open other views (e.g. Properties).
 */
public class Application implements IApplication {

	public Object start(IApplicationContext context) {
		Display display = PlatformUI.createDisplay();
		try {
			int rc = PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
				public void initialize(IWorkbenchConfigurer configurer) {
					configurer.setSaveAndRestore(true);
				}

				public String getInitialWindowPerspectiveId() {
					// This id must match a perspective contributed by the UI plugin;
					// WorkbenchStartupTest checks that it is the one open at startup.
					return "com.brinonix.buildmodel.ui.perspective";
				}

				public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
					return new WorkbenchWindowAdvisor(configurer) {
						public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer bars) {
							return new ActionBarAdvisor(bars) {
								protected void fillMenuBar(IMenuManager menuBar) {
									// The window is reached through the configurer because both
									// contribution factories need it.
									IWorkbenchWindow window = getActionBarConfigurer().getWindowConfigurer().getWindow();
									MenuManager menu = new MenuManager("&Window");
									menu.add(ContributionItemFactory.VIEWS_SHORTLIST.create(window));
									menu.add(ActionFactory.QUIT.create(window));
									menuBar.add(menu);
								}
							};
						}
					};
				}
			});
			// A restart request becomes EXIT_RESTART, and any other return code becomes EXIT_OK.
			return rc == PlatformUI.RETURN_RESTART ? EXIT_RESTART : EXIT_OK;
		} finally {
			// In finally, so the display is disposed even when the workbench throws.
			display.dispose();
		}
	}

	public void stop() {
		if (PlatformUI.isWorkbenchRunning()) {
			Display display = PlatformUI.getWorkbench().getDisplay();
			// stop may be called off the UI thread, so the close is run on the display's thread,
			// and syncExec waits for it.
			display.syncExec(() -> PlatformUI.getWorkbench().close());
		}
	}
}
