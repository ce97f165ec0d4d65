/*
 * Property page that shows a console's name, URL, user, password and optional LDAP domain as label
 * and text pairs in a two-column grid, filled from the IConsole the page was opened on. The add
 * methods build the rows in the order createContents calls them, and each stores its Text in a
 * field. performOk copies every field back to the console, then saves through CorePlugin only when
 * the required fields are non-empty; otherwise it shows an error and keeps the page open.
 */
package com.brinonix.buildmodel.ui.property;

import com.brinonix.buildmodel.core.CorePlugin;
import com.brinonix.buildmodel.core.IConsole;
import com.brinonix.buildmodel.core.exception.BrinoNixException;
import com.brinonix.buildmodel.core.util.Log;
import com.brinonix.buildmodel.ui.UiPlugin;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PropertyPage;

public class ConsolePropertyPage extends PropertyPage {

	/**
	 * Width of each text box in average characters, turned into pixels with the page font by
	 * convertWidthInCharsToPixels.
	 */
	private static final int TEXT_WIDTH = 50;
	private Text hostText;
	private Text userText;
	private Text ldapDomainText;
	private Text passwordText;
	private Text consoleNameText;
	
	protected Control createContents(Composite parent) {
		Log.trace("Console property page: createing contents.", getClass().getName());
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		// Two columns put each label and its text box on one row; separators span both.
		layout.numColumns = 2;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);
		GridData data = new GridData();
		data.verticalAlignment = GridData.FILL_VERTICAL;
		data.horizontalAlignment = GridData.FILL_HORIZONTAL;
		composite.setLayoutData(data);
		// Call order sets row order: name, URL, then login fields, each group followed by a
		// separator.
		addConsoleNameInfo(composite);
		addSeparator(composite);
		addConsoleHostInfo(composite);
		addSeparator(composite);
		addConsoleLoginInfo(composite);
		addSeparator(composite);
		Log.trace("Console property page: finished creating.", getClass().getName());
		return composite;
	}

	private void addConsoleLoginInfo(Composite parent) {
		IConsole console = (IConsole) getElement();		

		GridData gd = new GridData();
		gd.widthHint = convertWidthInCharsToPixels(TEXT_WIDTH);
		Label consoleUserLabel = new Label(parent, SWT.NONE);
		consoleUserLabel.setText("User:");
		userText = new Text(parent, SWT.BORDER);
		userText.setLayoutData(gd);
		String user = console.getUser();
		// Missing values show as an empty box, since SWT's Text rejects a null string.
		userText.setText(user != null ? user : "");

		GridData gd2 = new GridData();
		gd2.widthHint = convertWidthInCharsToPixels(TEXT_WIDTH);
		Label consolePasswordLabel = new Label(parent, SWT.NONE);
		consolePasswordLabel.setText("Password: ");
		passwordText = new Text(parent, SWT.BORDER
				| SWT.PASSWORD);
		passwordText.setLayoutData(gd2);
		String pass = console != null ? console.getPassword() : null;
		// Masks typed characters with '*' so the password is not shown.
		passwordText.setEchoChar('*');
		passwordText.setText(pass != null ? pass : "");
		
		GridData gd3 = new GridData();
		gd3.widthHint = convertWidthInCharsToPixels(TEXT_WIDTH);
		Label consoleLdapDomainLabel = new Label(parent, SWT.NONE);
		// The domain is left out of performOk's empty check, so it may stay blank.
		consoleLdapDomainLabel.setText("LDAP Domain (Optional)");
		ldapDomainText = new Text(parent, SWT.BORDER);
		ldapDomainText.setLayoutData(gd3);
		String ldapDomain = console.getLdapDomain();
		ldapDomainText.setText(ldapDomain != null ? ldapDomain : "");
	}

	private void addConsoleHostInfo(Composite parent) {
		IConsole console = (IConsole) getElement();
		GridData gd = new GridData();
		gd.widthHint = convertWidthInCharsToPixels(TEXT_WIDTH);
		Label consoleHostLabel = new Label(parent, SWT.NONE);
		consoleHostLabel.setText("BrinoNix Console URL: ");
		hostText = new Text(parent, SWT.BORDER);
		hostText.setLayoutData(gd);
		String host = console != null ? console.getHost() : null;
		hostText.setText(host != null ? host : "");
	}
	
	private void addConsoleNameInfo(Composite parent) {
		IConsole console = (IConsole) getElement();
		GridData gd = new GridData();
		gd.widthHint = convertWidthInCharsToPixels(TEXT_WIDTH);
		Label consoleNameLabel = new Label(parent, SWT.NONE);
		consoleNameLabel.setText("BrinoNix Console Name: ");
		consoleNameText = new Text(parent, SWT.BORDER);
		consoleNameText.setLayoutData(gd);
		String consName = console != null ? console.getName() : null;
		consoleNameText.setText(consName != null ? consName : "");
	}

	private void addSeparator(Composite parent) {
		Label separator = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		gridData.grabExcessHorizontalSpace = true;
		// Spanning both columns gives the separator a row of its own and keeps the next label in
		// the first column.
		gridData.horizontalSpan = 2;
		separator.setLayoutData(gridData);
	}
	
	public boolean performOk() {
		Log.trace("Console property page: Ok clicked. Storing information in the current console.", getClass().getName());
		((IConsole) getElement()).setHost(hostText.getText());
		((IConsole) getElement()).setUser(userText.getText());
		((IConsole) getElement()).setPassword(passwordText.getText());
		((IConsole) getElement()).setName(consoleNameText.getText());
		((IConsole) getElement()).setLdapDomain(ldapDomainText.getText());
		((IConsole) getElement()).setAuthEnabled(true);
		// All five values and the auth flag are set on the console before this check, so the check
		// only decides saving and closing. Example: host, user and name filled but password blank
		// gives the error dialog and false.
		if(!"".equals(hostText.getText()) && !"".equals(userText.getText()) && !"".equals(passwordText.getText()) && !"".equals(consoleNameText.getText())  ) {
			CorePlugin.getDefault().save();
			return true;
		} else {
			ErrorDialog.openError(UiPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell(), 
					"BrinoNix Console Configuration Error", "A property of this console is empty, please reconfigure " +
							"the properties on this Console.", 
					Log.getMultiStatus(UiPlugin.getDefault().getBundle(), new BrinoNixException("Console information fields cannot be empty."), IStatus.ERROR));
			// Returning false keeps the property dialog open so the user can fill the empty field.
			return false;
		}
	}
	
}
