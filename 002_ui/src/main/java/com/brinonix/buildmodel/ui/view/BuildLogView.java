package com.brinonix.buildmodel.ui.view;

import com.brinonix.buildmodel.core.CorePlugin;
import com.brinonix.buildmodel.core.IBuildRecord;
import com.brinonix.buildmodel.core.IStepDetailRecord;
import com.brinonix.buildmodel.core.util.Log;
import com.brinonix.buildmodel.ui.UiPlugin;
import com.brinonix.buildmodel.ui.viewer.BuildLogTreeViewContentProvider;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Path;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * This viewpart implements the build log tree-view. 
 * It is selection-aware and dependent on the logview tree widget. 
 */
public class BuildLogView extends ViewPart implements ISelectionListener  {
	
	/* The build log view ID: "BrinoNixLogView.view" */
	public static final String ID = "BrinoNixLogView.view";


    /**
     * The label provider for the tree view. The icons are decorated with the activity status.
     */
    static class LogViewLabelProvider extends LabelProvider implements ILabelProvider {
    	
       
       final BuildLogView view;

       private final Map<String, Image> images = new HashMap<String, Image>();
        
        LogViewLabelProvider(BuildLogView view) {
           this.view = view;
        }
        
        /**
         * Return the result status image for a step detail record.
         * @param element the object for the image
         * @return the image, or null for other elements
         */
        public Image getImage(Object element) {
            // Only step detail records get an image; every other element is shown without one.
            if (element instanceof IStepDetailRecord) {
                
                if (element == null) {
                    return null;
                }
                // The one-character result status picks the icon.
                char result = ((IStepDetailRecord)element).getResultsStatus();
                return getResultImage(result);
            }
            return null;
        }

        /**
         * The text for the columns. We only add text to a single column.
         * @param element the object for the label.
         * @return the text.
         */
        public String getColumnText(Object element) {
        	// LabelProvider.getText returns the element's toString, or an empty string for null.
        	return getText(element);
        }

        /**
         * Return the image for the result status.
         */
        private Image getResultImage(char result) {
            // 'N' and 'W' share one icon. A blank or any unlisted character falls back to the
            // no-result icon.
            if ('P' == result) {
                return createImage("icons/step_pass.gif");
            } else if ('F' == result) {
                return createImage("icons/step_failed.gif");
            } else if ('B' == result) {
                return createImage("icons/break.gif");
            } else if ('Q' == result) {
                return createImage("icons/status_queued.gif");
            } else if ('R' == result) {
                return createImage("icons/status_running.gif");
       
            } else if ('N' == result) {
                return createImage("icons/step_pass_error.gif");
            } else if ('W' == result) {
                return createImage("icons/step_pass_error.gif");
            } else if ('S' == result) {
                return createImage("icons/step_skipped.gif");

            } else if (' ' == result) {
                return createImage("icons/no_result.gif");
            }
            return createImage("icons/no_result.gif");
        }
        
        /**
         * Create an image.
         * @param gifFile is the actual file name as found in the icons directory. 
         * @return the generated image
         */
        private Image createImage(String gifFile) {
            // The path is resolved against the UI plug-in, so the icon must sit under its icons
            // folder. Each file's Image is built once and kept until the provider is disposed.
            Image image = images.get(gifFile);
            if (image == null) {
                URL url     = UiPlugin.getDefault().find(new Path(gifFile));
                ImageDescriptor id = ImageDescriptor.createFromURL(url);
                image = id.createImage();
                images.put(gifFile, image);
            }
            return image;
        }

        public void dispose() {
            for (Image image : images.values()) {
                image.dispose();
            }
            images.clear();
            super.dispose();
        }
    }

    
    // the tree view for this view part.
	TreeViewer viewer = null;

	
	/**
	 * Create the control: a tree viewer implements the tree widget.
	 */
	public void createPartControl(Composite parent) {
		Log.trace("Initializing Build Log View", this.getClass().getName());
		
		// The tree allows several rows to be selected at once.
		viewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.setContentProvider(new BuildLogTreeViewContentProvider());
		viewer.setLabelProvider(new LogViewLabelProvider(this));
		// Starts from the active build record; later input comes from page selections.
		viewer.setInput(CorePlugin.getConsoleList().getActiveBuildRecord());

        PlatformUI.getWorkbench().getHelpSystem().setHelp(viewer.getControl(), "com.brinonix.buildmodel.help.LogContextId");

		// The build id view publishes its table selection to the page, and this listener picks up
		// build records from it.
		this.getSite().getPage().addSelectionListener(this);
	}


	/**
	 * We make certain to pass through the focus to the tree view widget.
	 */
	public void setFocus() {
		viewer.getControl().setFocus();
	}

	public void dispose() {
		this.getSite().getPage().removeSelectionListener(this);
		super.dispose();
	}


	/*
	 * @see org.eclipse.ui.ISelectionListener#selectionChanged(org.eclipse.ui.IWorkbenchPart, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		// Unlike BuildIdView, selections from this part are not skipped. Only a first element that
		// is an IBuildRecord changes the input; anything else leaves it unchanged.
		if (selection instanceof IStructuredSelection) {
			Object obj = ((IStructuredSelection)selection).getFirstElement();
			if (obj instanceof IBuildRecord) {
				// A content provider is put back if missing, so setInput has one to read the
				// record.
				if (viewer.getContentProvider() == null) {
					viewer.setContentProvider(new BuildLogTreeViewContentProvider());
				}
				viewer.setInput((IBuildRecord)obj);
				// Refresh runs after the input is replaced.
				viewer.refresh();
			}
		}
	}
}
