/*
 * Shows a tree of build consoles and their project nodes in an Eclipse view, with the shared
 * console list from CorePlugin as input, the tree content provider supplying children and the
 * nested label provider supplying names and status icons. createPartControl builds the viewer,
 * creates the actions, fills the view and context menus and installs a selection listener. That
 * listener toggles which actions are enabled, records the active console and project node in the
 * console list, and schedules a UI-thread job that authenticates and updates the chosen console.
 * The active console and project held by the list are shared state: those jobs read them, and
 * initSelection, run on the tree's first paint, uses them to restore the earlier selection.
 */
package com.brinonix.buildmodel.ui.view;

import com.brinonix.buildmodel.core.CorePlugin;
import com.brinonix.buildmodel.core.IConsole;
import com.brinonix.buildmodel.core.IConsoleList;
import com.brinonix.buildmodel.core.IProjectNode;
import com.brinonix.buildmodel.core.exception.BrinoNixAuthenticationException;
import com.brinonix.buildmodel.core.exception.BrinoNixException;
import com.brinonix.buildmodel.core.util.Log;
import com.brinonix.buildmodel.ui.UiPlugin;
import com.brinonix.buildmodel.ui.viewer.ConsoleExplorerTreeViewProvider;

import java.net.URL;
import java.util.Iterator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.dialogs.PropertyDialogAction;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.progress.WorkbenchJob;

/**
 * Actions are stored in fields so that createActions, the view menu, the context menu and the
 * selection listener all work on the same instances.
 */
public class ConsoleExplorerView extends ViewPart {

	public static final String ID = "BrinoNixConsoleExplorer.view";
	/**
	 * Set on the first paint of the tree so that initSelection runs once, after the control is
	 * visible.
	 */
	private boolean initialSelectionComplete = false;
	/**
	 * Created in createPartControl; setFocus and every action read it, so none of them may run
	 * before that method.
	 */
	TreeViewer viewer;
	Action addConsoleAction;
	Action deleteConsoleAction;
	/**
	 * Enabled by the selection listener only when a named project node is selected.
	 */
	Action executeBuild;
	Action propertiesAction;
	/**
	 * Bound to the viewer as selection provider; it is the global Properties handler and is also
	 * driven directly by propertiesAction.
	 */
	protected PropertyDialogAction propertiesDialogAction;
	private Action refreshAction;

	/**
	 * Labels the tree: the text is the element's name, and icons are loaded once per provider and
	 * cached until dispose.
	 */
	static class ViewLabelProvider extends LabelProvider implements
			ILabelProvider {

		final ConsoleExplorerView view;

		/**
		 * Icon for consoles whose isDisabled() is true; the two other fields hold the
		 * connected-console and project icons.
		 */
		private Image failImage;
		private Image passImage;
		private Image execImage;

		ViewLabelProvider(final ConsoleExplorerView view) {
			this.view = view;

		}

		/**
		 * Nodes and consoles show their own names; any other element gets null text.
		 */
		public String getText(final Object obj) {
			if (obj instanceof IProjectNode) {
				return ((IProjectNode) obj).getName();
			}

			if (obj instanceof IConsole) {
				return ((IConsole) obj).getName();
			}

			return null;
		}

		@Override
		public Image getImage(final Object obj) {

			// isDisabled is checked on every call, so a viewer refresh after an authentication
			// change switches between the disconnected and connected icons.
			if (obj instanceof IConsole) {

				if (((IConsole) obj).isDisabled()) {
					// The image is created on first use and reused, so each icon costs one SWT
					// image per provider.
					if (failImage == null) {
						URL url = UiPlugin.getDefault().find(
								new Path("icons/server_disconnected.gif"));
						ImageDescriptor id = ImageDescriptor.createFromURL(url);
						failImage = id.createImage();
					}
					return failImage;
				}

				if (passImage == null) {
					URL url = UiPlugin.getDefault().find(
							new Path("icons/server_connected.gif"));
					ImageDescriptor id = ImageDescriptor.createFromURL(url);
					passImage = id.createImage();
				}
				return passImage;
			}

			// Project nodes share one icon whatever their state.
			if (obj instanceof IProjectNode) {
				if (execImage == null) {
					URL url = UiPlugin.getDefault().find(
							new Path("icons/project.gif"));
					ImageDescriptor id = ImageDescriptor.createFromURL(url);
					execImage = id.createImage();
				}
				return execImage;
			}

			return null;
		}

		/**
		 * Frees the SWT images the provider created. Setting each field to null makes a later
		 * getImage build a fresh image instead of returning a disposed one.
		 */
		@Override
		public void dispose() {
			if (failImage != null) {
				failImage.dispose();
				failImage = null;
			}
			if (passImage != null) {
				passImage.dispose();
				passImage = null;
			}
			if (execImage != null) {
				execImage.dispose();
				execImage = null;
			}
			super.dispose();
		}
	}

	/**
	 * The order matters: the viewer must exist before the property dialog action, and
	 * createActions must run before the menus are filled and the listener refers to the action
	 * fields.
	 */
	public void createPartControl(final Composite parent) {
		Log.trace("Initializing tree viewer", getClass().getName());
		viewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL
				| SWT.V_SCROLL);
		viewer.setContentProvider(new ConsoleExplorerTreeViewProvider());
		viewer.setLabelProvider(new ViewLabelProvider(this));
		// The whole console list is the tree input; the content provider derives consoles and
		// their projects from it.
		viewer.setInput(CorePlugin.getConsoleList());
		// Publishing the viewer as the site selection provider lets the workbench Properties
		// command and other parts see the selected console.
		getViewSite().setSelectionProvider(viewer);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(viewer.getControl(),
				"com.brinonix.buildmodel.help.ConsoleContextId");

		Shell shell = getViewSite().getShell();
		propertiesDialogAction = new PropertyDialogAction(shell, viewer);

		// Create actions
		createActions();

		// PROPERTIES
		getViewSite().getActionBars().setGlobalActionHandler(
				ActionFactory.PROPERTIES.getId(), propertiesDialogAction);

		// MENU MANAGER
		IMenuManager mgr = getViewSite().getActionBars().getMenuManager();
		// Adding the actions here relies on createActions having just filled these fields.
		mgr.add(addConsoleAction);
		mgr.add(deleteConsoleAction);
		mgr.add(refreshAction);
		mgr.add(executeBuild);
		mgr.add(propertiesAction);

		// CREATE CONTEXT MENU
		createContextMenu();

		//SELECTION CHANGED LISTENER
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {

			// Every selection change first resets enablement to the defaults, then each selected
			// element overrides it in turn, so with several elements the last one decides.
			// Example: a console followed by a project leaves only New Console and Execute
			// enabled.
			public void selectionChanged(final SelectionChangedEvent event) {

				addConsoleAction.setEnabled(true);
				deleteConsoleAction.setEnabled(false);
				executeBuild.setEnabled(false);
				propertiesAction.setEnabled(false);

				if (event.getSelection() instanceof IStructuredSelection) {
					IStructuredSelection selection = (IStructuredSelection) event
							.getSelection();

					for (Iterator iter = selection.iterator(); iter.hasNext();) {
						final Object subject = iter.next();

						if (subject instanceof IProjectNode) {
							// Elements with a null name leave the defaults in place and do not
							// change the active console.
							if (((IProjectNode) subject).getName() != null) {
								deleteConsoleAction.setEnabled(false);
								executeBuild.setEnabled(true);
								propertiesAction.setEnabled(false);
								// Manage the active console/project node
								CorePlugin.getConsoleList().setActiveProjectNode(
										(IProjectNode) subject);
								// The project's parent becomes the active console, so the list's
								// active console and project node stay consistent.
								CorePlugin.getConsoleList().setActiveConsole(
										((IProjectNode) subject).getParent());
							}
						}

						if (subject instanceof IConsole) {
							if (((IConsole) subject).getName() != null) {
								deleteConsoleAction.setEnabled(true);
								executeBuild.setEnabled(false);
								propertiesAction.setEnabled(true);

								// Set the active console in the list controller
								final IConsoleList consoleList = CorePlugin
										.getConsoleList();
								// The selected console becomes active before the job is built,
								// because the job reads the active console when it runs.
								CorePlugin.getConsoleList().setActiveConsole(
										(IConsole) subject);
								consoleList
										.setActiveConsole((IConsole) subject);

								// Create a WorkbenchJob to authenticate the session
								WorkbenchJob execJob = new WorkbenchJob(
										"Build Data Processing") {

									// Reads the active console at run time, not the captured
									// subject, so if the active console has changed before the job
									// runs, that console is the one authenticated.
									public IStatus runInUIThread(
											final IProgressMonitor monitor) {

										IConsole console = CorePlugin
												.getConsoleList()
												.getActiveConsole();

										if (console != null) {
											try {

												Log
														.trace(
																"Attempting to Authenticate with console ["
																		+ console
																				.getName(),
																getClass()
																		.getName());

												// Check for reauthentication
												if (console.isDisabled()) {
													// A disabled console gets its tokens cleared and
													// authentication re-enabled so that the authenticate
													// call below actually tries again.
													Log
															.trace(
																	"Reconnecting to console "
																			+ console
																					.getName(),
																	getClass()
																			.getName());
													console
															.invalidateAuthenticationTokens();
													console
															.setAuthEnabled(true);
												}
												// update runs only when authenticate returns true; a
												// false result leaves the console as it was.
												if (console.authenticate()) {
													console.update();
												}

											} catch (BrinoNixAuthenticationException bae) {
												Log
														.errorLogMessage(
																"Authentication error caught",
																IStatus.ERROR,
																getClass()
																		.getName(),
																UiPlugin
																		.getDefault()
																		.getBundle()
																		.getSymbolicName());
												ErrorDialog
														.openError(
																UiPlugin
																		.getDefault()
																		.getWorkbench()
																		.getActiveWorkbenchWindow()
																		.getShell(),
																"BrinoNix Authentication Error",
																"Unable to Authenticate with the BrinoNix Console.  "
																		+ bae
																				.getMessage(),
																Log
																		.getMultiStatus(
																				UiPlugin
																						.getDefault()
																						.getBundle(),
																				bae,
																				IStatus.ERROR));
												// Disabling authentication after a failure makes the
												// label provider show the disconnected icon on the
												// next refresh.
												console
														.setAuthEnabled(false);
											} catch (BrinoNixException be) {
												Log
														.errorLogMessage(
																"Communications Error ",
																IStatus.ERROR,
																getClass()
																		.getName(),
																UiPlugin
																		.getDefault()
																		.getBundle()
																		.getSymbolicName());
												ErrorDialog
														.openError(
																UiPlugin
																		.getDefault()
																		.getWorkbench()
																		.getActiveWorkbenchWindow()
																		.getShell(),
																"BrinoNix Error",
																"Problems found while communicating with the BrinoNix Console.  "
																		+ be
																				.getMessage(),
																Log
																		.getMultiStatus(
																				UiPlugin
																						.getDefault()
																						.getBundle(),
																				be,
																				IStatus.ERROR));
												console
														.setAuthEnabled(false);
											}
										}
										// Errors are reported through the dialogs above, so the
										// job returns OK even when authentication failed.
										return Status.OK_STATUS;
									}
								};

								// System jobs are hidden from the progress view.
								execJob.setSystem(true);
								// For a disabled console the connection is checked first; a false
								// result or any exception returns from the whole listener, so
								// later selected elements are skipped and no job is scheduled.
								if (((IConsole) subject).isDisabled()) {
									try {
										boolean verified = ((IConsole) subject)
												.verifiedConnection();
										if (!verified) {
											return;
										}
									} catch (Exception e) {
										return;
									}
								}
								// The job runs later on the UI thread, so this refresh shows the
								// state before authentication finishes.
								execJob.schedule();
								viewer.refresh();
							}
						}

					}
				}
			}
		}); // -- SELECTION CHANGED END

		// Restore the initial selection on the first paint of the tree
		viewer.getControl().addPaintListener(new PaintListener() {

			public void paintControl(final PaintEvent e) {
				if (!initialSelectionComplete) {
					initSelection();
				}
				// Set after the first call so every later paint skips the restore.
				initialSelectionComplete = true;
			}
		});

		// Starts the refresh job at once, so all consoles are re-authenticated when the view
		// opens.
		refreshAction.run();
	}

	/**
	 * Restores the tree to the console list's active console and project node, and does so only
	 * when the console's connection verifies.
	 */
	private void initSelection() {

		if (CorePlugin.getConsoleList() != null) {

			// Pull the 'active' console and project
			IConsole activeConsole = CorePlugin.getConsoleList().getActiveConsole();
			IProjectNode activeProject = CorePlugin.getConsoleList().getActiveProjectNode();

			// If there is one, start processing
			if (activeConsole != null) {
				// Check for valid host

				boolean verifiedHost = false;

				try {
					// Any exception from the check is treated as an unverified host.
					verifiedHost = activeConsole.verifiedConnection();
				} catch (Exception e) {
					// fail silently
				}

				if (verifiedHost) {

					// Stays empty when there is no active project; it is only compared when one
					// exists.
					String projectName = "";

					StructuredSelection sel = new StructuredSelection(
							activeConsole);
					StructuredSelection projSel = null;

					if (activeProject != null) {
						projectName = activeProject.getName();
					}

					// Authenticating and updating first is meant to give a current project list to
					// search; any BrinoNixException is ignored and the search runs on whatever
					// list the console holds.
					try {
						activeConsole.authenticate();
						activeConsole.update();
					} catch (BrinoNixException e) {
						// fail silently
					}

					// Find the active project among the console's projects
					IProjectNode foundProj = null;
					if (activeProject != null) {
						// The loop does not stop at a match, so with duplicate names the last
						// project wins. Example: two projects named core select the second one.
						for (int i = 0; i < activeConsole.getProjects().size(); i++) {

							IProjectNode p = (IProjectNode) activeConsole
									.getProjects().get(i);

							if (projectName.equals(p.getName())) {
								foundProj = p;
							}
						}
						if (foundProj != null) {
							projSel = new StructuredSelection(foundProj);
						}
					}

					// The console is expanded so that its project node exists in the tree before
					// it is selected.
					viewer.setExpandedElements(new Object[] { activeConsole });

					if (activeProject != null && foundProj != null) {
						// The active project is replaced by the instance found in the console's
						// current project list.
						CorePlugin.getConsoleList().setActiveProjectNode(foundProj);
						viewer.setSelection(projSel, true);
					} else {
						// Without a matching project the console itself is selected, which fires
						// the selection listener and its authentication job.
						viewer.setSelection(sel, true);
					}

				} else {
					// An unverified host leaves nothing selected and marks the console disabled by
					// clearing tokens and turning authentication off.
					System.out.println("disabling the active console");
					activeConsole.invalidateAuthenticationTokens();
					activeConsole.setAuthEnabled(false);
				}

			}

		}

	}

	public void setFocus() {
		viewer.getControl().setFocus();
	}

	/**
	 * Builds the five actions. The menus and the selection listener read these fields, so this
	 * must run before either of them.
	 */
	public void createActions() {
		Log.trace("ConsoleExplorerView : Creating Actions", getClass()
				.getName());
		addConsoleAction = new Action("&New Console") {
			@Override
			public void run() {
				Log.trace("Creating new Console entry.", getClass().getName());

				// The new entry is added to the shared console list; the refresh makes it appear
				// in the tree.
				IConsole newConsole = CorePlugin.getConsoleList()
						.createEmptyConsoleEntry();
				Log.trace("ConsoleExplorerView : New Console is named "
						+ newConsole.getName(), getClass().getName());
				viewer.refresh();
			}
		};

		addConsoleAction
				.setId("com.brinonix.buildmodel.ui.ConsoleExplorerView.NewConsoleAction");

		// Deletes only the first selected element, and only when it is a console; with several
		// consoles selected, just one is removed.
		deleteConsoleAction = new Action("&Delete Console") {
			@Override
			public void run() {
				Log.trace("ConsoleExplorerView : executing delete action",
						getClass().getName());
				final IStructuredSelection selection = (IStructuredSelection) viewer
						.getSelection();
				final Object first = selection.getFirstElement();
				if (first instanceof IConsole) {
					Log.trace("ConsoleExplorerView : deleting console "
							+ ((IConsole) first).getName(), getClass()
							.getName());
					CorePlugin.getConsoleList().removeConsole((IConsole) first);

					viewer.refresh();
				}
			}
		};

		// Re-authenticates every console in a UI-thread job, re-enabling authentication only on
		// the console that is selected when the job runs.
		refreshAction = new Action("&Refresh") {
			@Override
			public void run() {
				Log.trace("ConsoleExplorerView : executing refresh action",
						getClass().getName());

				WorkbenchJob execJob = new WorkbenchJob("Build Data Processing") {

					@Override
					public IStatus runInUIThread(IProgressMonitor monitor) {

						final IStructuredSelection selection = (IStructuredSelection) viewer
								.getSelection();
						final Object first = selection.getFirstElement();

						// An empty name when no console is selected; the comparison below then
						// matches no console, unless a console's name equals the empty string.
						String consoleName = "";
						if (first instanceof IConsole) {
							consoleName = ((IConsole) first).getName();
						}

						// Collect all consoles to refresh
						Object[] consoles = CorePlugin.getConsoleList().getConsoles();
						for (int i = 0; i < consoles.length; i++) {

							if (consoles[i] != null) {
								try {

									// Consoles other than the selected one keep their current
									// auth-enabled flag, but all of them have their tokens cleared
									// and are authenticated again.
									if (consoleName.equals(((IConsole) consoles[i]).getName())) {
										((IConsole) consoles[i]).setAuthEnabled(true);
									}

									((IConsole) consoles[i])
											.invalidateAuthenticationTokens();
									// A false result from authenticate disables authentication,
									// just as an exception does.
									if (((IConsole) consoles[i]).authenticate()) {
										((IConsole) consoles[i]).update();
									} else {
										((IConsole) consoles[i])
												.setAuthEnabled(false);
									}

								} catch (BrinoNixAuthenticationException bae) {
									Log
											.errorLogMessage(
													"Authentication error caught",
													IStatus.ERROR,
													getClass().getName(),
													UiPlugin
															.getDefault()
															.getBundle()
															.getSymbolicName());

									ErrorDialog
											.openError(
													UiPlugin.getDefault()
															.getWorkbench()
															.getActiveWorkbenchWindow()
															.getShell(),
													"BrinoNix Authentication Error",
													"Unable to Authenticate with the BrinoNix Console.  "
															+ bae
																	.getMessage(),
													Log
															.getMultiStatus(
																	UiPlugin
																			.getDefault()
																			.getBundle(),
																	bae,
																	IStatus.ERROR));
									((IConsole) consoles[i])
											.setAuthEnabled(false);
								} catch (BrinoNixException be) {
									Log
											.errorLogMessage(
													"Communications Error ",
													IStatus.ERROR,
													getClass().getName(),
													UiPlugin
															.getDefault()
															.getBundle()
															.getSymbolicName());

									ErrorDialog
											.openError(
													UiPlugin.getDefault()
															.getWorkbench()
															.getActiveWorkbenchWindow()
															.getShell(),
													"BrinoNix Error",
													"Problems found while communicating with the BrinoNix Console.  "
															+ be.getMessage(),
													Log
															.getMultiStatus(
																	UiPlugin
																			.getDefault()
																			.getBundle(),
																	be,
																	IStatus.ERROR));
									((IConsole) consoles[i])
											.setAuthEnabled(false);

								}
							}
						}

						return Status.OK_STATUS;
					}

				};
				execJob.setSystem(true);
				execJob.schedule();
				// The job is asynchronous, so this refresh does not show its results.
				viewer.refresh();
			}

		};

		// Runs a build for the first selected element when it is a project node.
		executeBuild = new Action("&Execute this build") {
			@Override
			public void run() {
				Log.trace("ConsoleExplorerView : execute action called",
						getClass().getName());

				final IStructuredSelection selection = (IStructuredSelection) viewer
						.getSelection();
				final Object first = selection.getFirstElement();

				if (first instanceof IProjectNode) {

					// The job gets the action, a job name and the selected node.
					WorkbenchJob execJob = new BuildExecutionJob(this, "Build Data Processing", first);

					// A user job is shown with progress feedback, unlike the system jobs used for
					// authentication.
					execJob.setUser(true);
					execJob.schedule();

					// Re-applying the current selection runs the viewer's selection handling
					// again.
					viewer.setSelection(viewer.getSelection());

				} else {
					// Any other selection only logs an error; nothing runs.
					Log.errorLogMessage(
							"It is illegal to execute a build on a non-ProjectNode object",
							IStatus.ERROR, getClass().getName(), UiPlugin
									.getDefault().getBundle()
									.getSymbolicName());
				}
			}
		};

		// Opens the property dialog for the selected console, then forces re-authentication in
		// case connection settings changed.
		propertiesAction = new Action("&Properties") {
			@Override
			public void run() {
				Log.trace("ConsoleExplorerView : executing console properties",
						getClass().getName());
				final IStructuredSelection selection = (IStructuredSelection) viewer
						.getSelection();
				final Object first = selection.getFirstElement();
				if (first instanceof IConsole) {

					Log.trace("ConsoleExplorerView : creating properties page",
							getClass().getName());
					// The dialog action must be told the current selection before run, or it would
					// not target this console.
					propertiesDialogAction.selectionChanged(selection);
					propertiesDialogAction.run();
					try {
						Log
								.trace(
										"ConsoleExplorerView : forcing reauthentication with console after properties change",
										getClass().getName());

						((IConsole) first).invalidateAuthenticationTokens();
						((IConsole) first).setAuthEnabled(true);
						((IConsole) first).authenticate();
						((IConsole) first).update();

					} catch (BrinoNixAuthenticationException bfe) {
						// Any failure disables authentication on the console, so it shows as
						// disconnected after the refresh below.
						Log
								.errorLogMessage(
										"Unable to Authenticate with the BrinoNix Console after potential change of properties.",
										IStatus.ERROR, getClass().getName(),
										UiPlugin.getDefault().getBundle()
												.getSymbolicName());
						ErrorDialog
								.openError(
										UiPlugin.getDefault().getWorkbench()
												.getActiveWorkbenchWindow()
												.getShell(),
										"BrinoNix Authentication Error",
										"Unable to Authenticate with the BrinoNix Console, please check the properties on this Console.",
										Log.getMultiStatus(UiPlugin
												.getDefault().getBundle(), bfe,
												IStatus.ERROR));
						((IConsole) first).setAuthEnabled(false);
					} catch (BrinoNixException be) {
						Log
								.errorLogMessage("Communications Error ",
										IStatus.ERROR, getClass().getName(),
										UiPlugin.getDefault().getBundle()
												.getSymbolicName());

						ErrorDialog
								.openError(
										UiPlugin.getDefault().getWorkbench()
												.getActiveWorkbenchWindow()
												.getShell(),
										"BrinoNix Error",
										"Problems found while communicating with the BrinoNix Console.  "
												+ be.getMessage(),
										Log.getMultiStatus(UiPlugin.getDefault()
												.getBundle(), be,
												IStatus.ERROR));
						((IConsole) first).setAuthEnabled(false);
					}

					// The refresh shows the icon for the console's new auth state.
					viewer.refresh();
				} else {
					// Non-console selections are logged as a warning only.
					Log
							.errorLogMessage(
									"Properties should only be called on a Console.",
									IStatus.WARNING, getClass().getName(),
									UiPlugin.getDefault().getBundle()
											.getSymbolicName());
				}
			}
		};
	}

	/**
	 * The menu is emptied before every showing and rebuilt through fillContextMenu.
	 */
	public void createContextMenu() {
		Log.trace("ConsoleExplorerView : Creating Context Menu", getClass()
				.getName());
		MenuManager menuManager = new MenuManager();

		menuManager.setRemoveAllWhenShown(true);

		menuManager.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(final IMenuManager manager) {
				fillContextMenu(manager);
			}
		});

		Menu menu = menuManager.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);

		// Registering the menu with the site lets other plug-ins add entries, which go into the
		// additions group that fillContextMenu adds.
		getSite().registerContextMenu(menuManager, viewer);
	}

	/**
	 * Adds the same action instances the view menu uses, so the enablement set by the selection
	 * listener applies in both menus.
	 */
	private void fillContextMenu(final IMenuManager manager) {

		Log.trace("ConsoleExplorerView : populating context menu", getClass()
				.getName());
		manager.add(addConsoleAction);
		manager.add(new GroupMarker("additions"));
		manager.add(deleteConsoleAction);
		manager.add(refreshAction);
		manager.add(new Separator());
		manager.add(executeBuild);
		manager.add(propertiesAction);

	}
}
