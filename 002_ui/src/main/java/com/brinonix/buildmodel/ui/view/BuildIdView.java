/*
 * Shows the active project node's build records in a four-column table and keeps it in step with
 * project-node selections, both from other parts and from its own rows. Five check-box toolbar
 * actions each add or remove a status filter on the shared viewer. They create their filters
 * lazily in the package-private filter fields. Header clicks swap in sorters through per-column
 * listeners. saveState writes each filter's checked state to the memento as 1 or 0. On the first
 * paint, initToolState reads those values back, or applies defaults when there is no memento.
 */
package com.brinonix.buildmodel.ui.view;

import com.brinonix.buildmodel.core.CorePlugin;
import com.brinonix.buildmodel.core.IProjectNode;
import com.brinonix.buildmodel.ui.UiPlugin;
import com.brinonix.buildmodel.ui.sorters.BuildRecordIdSorter;
import com.brinonix.buildmodel.ui.viewer.BuildIdViewContentProvider;
import com.brinonix.buildmodel.ui.viewer.BuildIdViewLabelProvider;

import java.net.URL;

import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

/**
 * The Build ID view allows the user to inspect the build records. 
 * This part is a selection provider.
 */
public class BuildIdView extends ViewPart implements ISelectionListener {
	
	/** The build id view id: "BrinoNixBuildIdView.view" */
	public static final String ID = "BrinoNixBuildIdView.view";
	
	// view filter actions
	private Action filterWaitAction;
    /**
     * Each filter field is written by its matching action the first time the box is checked and
     * read again when it is unchecked. That way the instance that was added is the one removed.
     */
    ViewerFilter filterWait;
	
    private Action filterRunningAction;
    ViewerFilter  filterRunning;
    
    private Action filterCompletedAction;
    ViewerFilter   filterCompleted;
    
    private Action filterArchivedAction;
    ViewerFilter filterArchived;

    private Action filterLockedAction;
    ViewerFilter   filterLocked;
    

    // the viewer object for this view
	TableViewer viewer = null;
	
	/** the memento for the state of this view as it closes. */
	private IMemento memento = null;
	/**
	 * Set to true after every paint. initToolState only acts while this is false, so saved or
	 * default filter states are applied once.
	 */
	private boolean mementoApplied = false;

	

	/**
	 * This is a callback that will allow us to create the viewer and initialize it.
	 */
	public void createPartControl(Composite parent) {			
	    // The content and label providers are set before the input, so the content provider sees
	    // the active project node as its first input.
	    viewer = createTableViewer(parent);
		viewer.setContentProvider(new BuildIdViewContentProvider());
		viewer.setLabelProvider(new BuildIdViewLabelProvider());
		viewer.setInput(CorePlugin.getConsoleList().getActiveProjectNode());
		// Built with true, the same value IdColumnSelectionListener starts from, so the first
		// click on Tag switches to false.
		viewer.setSorter(new BuildRecordIdSorter(true));

        PlatformUI.getWorkbench().getHelpSystem().setHelp(viewer.getControl(), "com.brinonix.buildmodel.help.BuildInfoContextId");

		// Page-wide selection events let selectionChanged follow project nodes picked in other
		// parts; dispose removes this registration.
		getViewSite().getPage().addSelectionListener(this);
		// Publishing the viewer as the site's selection provider lets other parts receive the rows
		// picked here.
		getViewSite().setSelectionProvider(viewer);

        // The five actions stay null until createViewActions runs, so it must come before they are
        // added; the order of the add calls is the button order.
        createViewActions();
        getViewSite().getActionBars().getToolBarManager().add(filterWaitAction);
        getViewSite().getActionBars().getToolBarManager().add(filterRunningAction);
        getViewSite().getActionBars().getToolBarManager().add(filterCompletedAction);
        getViewSite().getActionBars().getToolBarManager().add(filterArchivedAction);
        getViewSite().getActionBars().getToolBarManager().add(filterLockedAction);
        getViewSite().getActionBars().getToolBarManager().add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
        getViewSite().getActionBars().getToolBarManager().add(new Separator());
		
        
		// PaintListener is needed because we need to wait until after
		// we call createPartControl to script the viewer.
		viewer.getControl().addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				// Runs on every repaint; the guard inside initToolState limits the restore to the
				// first call, when the actions and viewer already exist.
				initToolState();
				mementoApplied = true;
			}
		});
		
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				ISelection                     selection = event.getSelection();
				// The cast relies on a TableViewer reporting a structured selection. Picking a
				// project-node row makes it the console list's active node and its parent the
				// active console.
				if (((IStructuredSelection)selection).getFirstElement() instanceof IProjectNode) {
					Object obj = ((IStructuredSelection)selection).getFirstElement();
					CorePlugin.getConsoleList().setActiveProjectNode((IProjectNode)obj);
					CorePlugin.getConsoleList().setActiveConsole(((IProjectNode)obj).getParent());
				}
			}
		});
	}
	
	/**
	 * get the saved states of the tool buttons
	 */
	private void initToolState() {
		// Restores only once, and only when the workbench supplied saved state to init.
		if (!mementoApplied && memento != null) {
			try {
				Integer filterRunning = memento.getInteger("filterRunning");
				Integer filterWaiting = memento.getInteger("filterWaiting");
				Integer filterComplete = memento.getInteger("filterComplete");
				Integer filterArchive = memento.getInteger("filterArchive");
				Integer filterLock = memento.getInteger("filterLock");
				
				// For wait, running and completed, a missing key gives null and leaves the filter
				// unchecked.
				if (null != filterRunning && filterRunning.intValue() > 0) {
					filterRunningAction.setChecked(true);
					// setChecked must come before run, because run reads isChecked to choose
					// between adding and removing the filter.
					filterRunningAction.run();
				}
				if (null != filterWaiting && filterWaiting.intValue() > 0) {
					filterWaitAction.setChecked(true);
					filterWaitAction.run();
				}
				if (null != filterComplete && filterComplete.intValue() > 0) {
					filterCompletedAction.setChecked(true);
					filterCompletedAction.run();
				}
				// Archived and locked work the other way: a missing key counts as checked, so
				// those rows stay hidden. A stored 0 is the only value that leaves them visible.
				if (null == filterArchive || filterArchive.intValue() > 0) {
					filterArchivedAction.setChecked(true);
					filterArchivedAction.run();
				}
				if (null == filterLock || filterLock.intValue() > 0) {
					filterLockedAction.setChecked(true);
					filterLockedAction.run();
				}
				// keep this view in sync with the active project node.
				if (null != CorePlugin.getConsoleList().getActiveProjectNode()) {
					viewer.setInput(CorePlugin.getConsoleList().getActiveProjectNode());
				}
			} catch (NullPointerException e) {}
		} else if (! mementoApplied) {    
            filterArchivedAction.setChecked(true);
            filterArchivedAction.run();
            
            filterLockedAction.setChecked(true);
            filterLockedAction.run();
        }
	}

    /* (non-Javadoc)
     * @see org.eclipse.ui.IViewPart#init(org.eclipse.ui.IViewSite, org.eclipse.ui.IMemento)
     */
    public void init(IViewSite site, IMemento memento) throws PartInitException {
	    super.init(site, memento);
	    
	    // Kept for initToolState, which runs later on the first paint once the actions exist; a
	    // null memento makes it fall back to the defaults.
	    this.memento = memento;
	}

	public void saveState(IMemento memento) {
		// Writes 1 or 0 under the same five keys initToolState reads. The explicit 0 matters for
		// archived and locked, whose missing key would otherwise restore as checked.
		if (filterRunningAction.isChecked()) {
			memento.putInteger("filterRunning", 1);
		} else {
			memento.putInteger("filterRunning", 0);
		}

		if (filterWaitAction.isChecked()) {
			memento.putInteger("filterWaiting", 1);
		} else {
			memento.putInteger("filterWaiting", 0);
		}

		if (filterCompletedAction.isChecked()) {
			memento.putInteger("filterComplete", 1);
		} else {
			memento.putInteger("filterComplete", 0);
		}

		if (filterArchivedAction.isChecked()) {
			memento.putInteger("filterArchive", 1);
		} else {
			memento.putInteger("filterArchive", 0);
		}

	    if (filterLockedAction.isChecked()) {
	        memento.putInteger("filterLock", 1);
	    } else {
	        memento.putInteger("filterLock", 0);
	    }
	}

	
	private TableViewer createTableViewer(Composite parent) {
		// Full-row selection over several rows, with both scrollbars.
		Table          table = new Table(parent,
				SWT.FULL_SELECTION | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		
		// TableLayout applies column data in the order it is added, so each addColumnData call
		// must stay paired with the TableColumn created after it.
		final TableLayout layout = new TableLayout();
		table.setLayout(layout);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		
		TableColumn    tc;
		final String[] STD_HEADINGS = {
			"Tag",
			"State",
			"Result",
			"Owner",
		};
		
		// Weight 35 with a 30-pixel minimum. The weights 35, 15, 15 and 35 add to 100, so Tag and
		// Owner each get 35 percent of the width and State and Result 15 percent.
		layout.addColumnData(new ColumnWeightData(35, 30, true));
		tc = new TableColumn(table, SWT.NONE);
		tc.setText(STD_HEADINGS[0]);
		tc.setAlignment(SWT.LEFT);
		tc.setResizable(true);
		// Each header gets its own listener with its own direction flag, so clicking Tag and then
		// State does not carry Tag's direction over.
		tc.addSelectionListener(new IdColumnSelectionListener(this));
		
		layout.addColumnData(new ColumnWeightData(15, true));
		tc = new TableColumn(table, SWT.NONE);
		tc.setText(STD_HEADINGS[1]);
		tc.setAlignment(SWT.CENTER);
		tc.setResizable(true);
		tc.addSelectionListener(new StateColumnSelectionListener(this));
		
		layout.addColumnData(new ColumnWeightData(15, true));
		tc = new TableColumn(table, SWT.NONE);
		tc.setText(STD_HEADINGS[2]);
		tc.setAlignment(SWT.CENTER);
		tc.setResizable(true);
		tc.addSelectionListener(new ResultColumnSelectionListener(this));
		
		layout.addColumnData(new ColumnWeightData(35, true));
		tc = new TableColumn(table, SWT.NONE);
		tc.setText(STD_HEADINGS[3]);
		tc.setAlignment(SWT.LEFT);
		tc.setResizable(true);
		tc.addSelectionListener(new OwnerColumnSelectionListener(this));
		
		return new TableViewer(table);
	}

	public void setFocus() {
		viewer.getControl().setFocus();
	}

	public void dispose() {
		// Undoes the page selection registration made in createPartControl.
		getViewSite().getPage().removeSelectionListener(this);
		super.dispose();
	}


	/*
	 * @see org.eclipse.ui.ISelectionListener#selectionChanged(org.eclipse.ui.IWorkbenchPart, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		// Selections made in this view are skipped so its own row clicks do not reset the input;
		// only a project node as the first element changes it.
		if (part != this && selection instanceof IStructuredSelection) {
			Object obj = ((IStructuredSelection) selection).getFirstElement();
			if (obj instanceof IProjectNode) {
				IProjectNode selectedNode = (IProjectNode) obj;
				// These checks skip events that arrive before the viewer exists or before its
				// content provider is set.
				if (null != selectedNode && null != viewer &&
						null != viewer.getContentProvider()) {
					viewer.setInput((IProjectNode)obj);
				}
			}
		}
	}
	
	/**
	 * Builds the five filter actions; both the toolbar setup in createPartControl and
	 * initToolState need them to exist first.
	 */
	public void createViewActions() {
		
		// Each action is a check box whose run toggles one filter on the viewer; its icon is
		// looked up in the UI plug-in's icons folder.
		filterWaitAction = new WaitFilterAction(this, "Hide Wait Status", Action.AS_CHECK_BOX);
        filterWaitAction.setToolTipText("Hide any build with a wait status.");
        URL urlWait = UiPlugin.getDefault().find(new Path("icons/status_wait_hide.gif"));
        ImageDescriptor wait = ImageDescriptor.createFromURL(urlWait);
        filterWaitAction.setImageDescriptor(wait);

        filterRunningAction = new RunningFilterAction(this, "Hide Running Status", Action.AS_CHECK_BOX);
        filterRunningAction.setToolTipText("Hide any build with a running status.");
        URL urlRunning = UiPlugin.getDefault().find(new Path("icons/status_running_hide.gif"));
        ImageDescriptor running = ImageDescriptor.createFromURL(urlRunning);
        filterRunningAction.setImageDescriptor(running);

        filterCompletedAction = new CompletedFilterAction(this, "Hide Completed Status", Action.AS_CHECK_BOX);
        filterCompletedAction.setToolTipText("Hide any build with a completed status.");
        URL urlCompleted = UiPlugin.getDefault().find(new Path("icons/status_completed_hide.gif"));
        ImageDescriptor completed = ImageDescriptor.createFromURL(urlCompleted);
        filterCompletedAction.setImageDescriptor(completed);
        
        filterArchivedAction = new ArchivedFilterAction(this, "Hide Archived Status", Action.AS_CHECK_BOX);
        filterArchivedAction.setToolTipText("Hide any build with an archived status.");
        URL urlArchived = UiPlugin.getDefault().find(new Path("icons/status_archived_hide.gif"));
        ImageDescriptor archived = ImageDescriptor.createFromURL(urlArchived);
        filterArchivedAction.setImageDescriptor(archived);
        
        filterLockedAction = new LockedFilterAction(this, "Hide Locked Status", Action.AS_CHECK_BOX);
        filterLockedAction.setToolTipText("Hide any build with a locked status.");
        URL urlLocked = UiPlugin.getDefault().find(new Path("icons/status_locked_hide.gif"));
        ImageDescriptor locked = ImageDescriptor.createFromURL(urlLocked);
        filterLockedAction.setImageDescriptor(locked);
        
	}
}
