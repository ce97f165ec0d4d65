/*
 * Sets the starting layout of a workbench perspective: the editor area is hidden and three
 * single-view folders surround it.
 */
package com.brinonix.buildmodel.ui.perspective;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class BrinoNixPerspective implements IPerspectiveFactory {
	
	public void createInitialLayout(IPageLayout layout) {		
		String editorAreaId = layout.getEditorArea();
		layout.setEditorAreaVisible(false);
		
		// Each folder splits whatever space the editor area still holds, so the later folders
		// divide a smaller area in half.
		IFolderLayout bottomLeftFolder = layout.createFolder("bottom", IPageLayout.BOTTOM, 0.5f, editorAreaId);
		bottomLeftFolder.addView("BrinoNixLogView.view");
		
		IFolderLayout topRightFolder = layout.createFolder("right", IPageLayout.RIGHT, 0.5f, editorAreaId);
		topRightFolder.addView("BrinoNixBuildIdView.view");
		
		IFolderLayout topLeftFolder = layout.createFolder("left", IPageLayout.LEFT, 0.5f, editorAreaId);
		topLeftFolder.addView("BrinoNixConsoleExplorer.view");
	}
}
