/*
 * Exposes a console's name, host, user, password and LDAP domain to the Properties view by mapping
 * the ids from IConsolePropertySource to the console's getters and setters. The constructor fills
 * the descriptors and the view reads them through getPropertyDescriptors. Values then pass through
 * getPropertyValue and setPropertyValue straight to the wrapped console, which is also returned as
 * the editable value.
 */
package com.brinonix.buildmodel.ui.adapters;

import com.brinonix.buildmodel.core.IConsole;

import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.PropertyDescriptor;
import org.eclipse.ui.views.properties.TextPropertyDescriptor;

public class ConsolePropertySource  implements IPropertySource , IConsolePropertySource{
	private IConsole console;

	/**
	 * The name uses a plain PropertyDescriptor with no cell editor, so the view shows it
	 * read-only, while the other four use text editors.
	 */
	PropertyDescriptor propDescriptor= 
		new PropertyDescriptor(IConsolePropertySource.PROP_ID_NAME, IConsolePropertySource.PROP_DISPLAY_NAME);
	/**
	 * Reused as a temporary while the four text descriptors are built; afterwards it holds the
	 * LDAP domain descriptor.
	 */
	TextPropertyDescriptor textDescriptor;
	/**
	 * Static, so all instances share one array and each constructor call replaces all five
	 * entries; the slot order here is the order the view receives.
	 */
	static final IPropertyDescriptor[] propertyDescriptors = new IPropertyDescriptor[5];
	
	public ConsolePropertySource(IConsole console) {
		this.propDescriptor.setCategory("Modifiable");
		ConsolePropertySource.propertyDescriptors[0] = this.propDescriptor;
		this.textDescriptor = new TextPropertyDescriptor(IConsolePropertySource.PROP_ID_HOST, IConsolePropertySource.PROP_DISPLAY_HOST);
		this.textDescriptor.setCategory("Modifiable");
		ConsolePropertySource.propertyDescriptors[1] = this.textDescriptor;
		this.textDescriptor = new TextPropertyDescriptor(IConsolePropertySource.PROP_ID_USER, IConsolePropertySource.PROP_DISPLAY_USER);
		this.textDescriptor.setCategory("Modifiable");
		ConsolePropertySource.propertyDescriptors[2] = this.textDescriptor;
		this.textDescriptor = new TextPropertyDescriptor(IConsolePropertySource.PROP_ID_PASSWORD, IConsolePropertySource.PROP_DISPLAY_PASSWORD);
		this.textDescriptor.setCategory("Modifiable");
		ConsolePropertySource.propertyDescriptors[3] = this.textDescriptor;
		this.textDescriptor = new TextPropertyDescriptor(IConsolePropertySource.PROP_ID_LDAP_DOMAIN, IConsolePropertySource.PROP_DISPLAY_LDAP_DOMAIN);
		this.textDescriptor.setCategory("Modifiable");
		ConsolePropertySource.propertyDescriptors[4] = this.textDescriptor;
	  this.console = console;
	}

	public Object getEditableValue() {
		return this.console;
	}
	public IPropertyDescriptor[] getPropertyDescriptors() {
		return ConsolePropertySource.propertyDescriptors;
	}

	
	/**
	 * Ids are compared with equals on the id, so id must be non-null; an unknown id yields an
	 * empty string rather than null.
	 */
	public Object getPropertyValue(Object id) {
		if (id.equals(IConsolePropertySource.PROP_ID_NAME))
            return this.console.getName();
		if (id.equals(IConsolePropertySource.PROP_ID_HOST))
            return this.console.getHost();
		if (id.equals(IConsolePropertySource.PROP_ID_USER))
            return this.console.getUser();
		if (id.equals(IConsolePropertySource.PROP_ID_PASSWORD))
            return this.console.getPassword();
		if (id.equals(IConsolePropertySource.PROP_ID_LDAP_DOMAIN)){
            return this.console.getLdapDomain();
		}
        return "";
	}

	public boolean isPropertySet(Object id) {
		return false;
	}

	public void resetPropertyValue(Object id) {
	}

	
	/**
	 * Casts the value to String for every known id and ignores unknown ids; the name check stands
	 * alone, and host, user, password and domain form one else-if chain.
	 */
	public void setPropertyValue(Object id, Object value) {
		if (id.equals(IConsolePropertySource.PROP_ID_NAME))
			this.console.setName((String)value);
		if (id.equals(IConsolePropertySource.PROP_ID_HOST)){
			this.console.setHost((String)value);
		}
		else if (id.equals(IConsolePropertySource.PROP_ID_USER)){
			this.console.setUser((String)value);
		}
		else if (id.equals(IConsolePropertySource.PROP_ID_PASSWORD)){
			this.console.setPassword((String)value);
		}else if(id.equals(IConsolePropertySource.PROP_ID_LDAP_DOMAIN)){
			this.console.setLdapDomain((String)value);	
		}
	}
	
	
}
