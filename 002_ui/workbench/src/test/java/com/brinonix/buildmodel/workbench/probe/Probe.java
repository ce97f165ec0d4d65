package com.brinonix.buildmodel.workbench.probe;

import org.eclipse.ui.IStartup;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

/**
 * Installed by WorkbenchStartupTest: prints the open perspective and which of the three views it
 * finds, then closes the workbench.
 */
public class Probe implements IStartup {

	public void earlyStartup() {
		final IWorkbench wb = PlatformUI.getWorkbench();
		wb.getDisplay().asyncExec(() -> {
			IWorkbenchPage page = wb.getActiveWorkbenchWindow().getActivePage();
			StringBuilder sb = new StringBuilder("probe: ").append(page.getPerspective().getId());
			for (String id : new String[] { "BrinoNixConsoleExplorer.view", "BrinoNixBuildIdView.view", "BrinoNixLogView.view" }) {
				if (page.findView(id) != null) {
					sb.append(' ').append(id);
				}
			}
			System.out.println(sb);
			wb.close();
		});
	}
}
