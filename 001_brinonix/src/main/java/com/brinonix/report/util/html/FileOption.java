/*
 * Tree option for a file or folder that renders no input element and pads its label 20 pixels past
 * its indent. It can carry its own copy of a popup menu, whose HTML follows the option's.
 */
package com.brinonix.report.util.html;

import com.brinonix.html.Menu;
import com.brinonix.html.TreeOption;

public class FileOption extends TreeOption
{
	protected Menu menu;
	
    public FileOption( String id, String name, String location, boolean selected, String inputType )
    {
        super( location, name, false, inputType );
        this.id = id;
    }
    
    public String getIndent()
    {
        // For indent 40 this yields "padding-left:60px;background-position:40px -2px".
        return "padding-left:" + ( indent + 20 ) + "px;background-position:" + indent + "px -2px";
    }
    
    public String getHtml()
    {
        StringBuilder sb = new StringBuilder( super.getHtml() );
        
        if ( menu != null )
        {
        	sb.append( "\n" + menu.getHtml() );
        }
        
        return sb.toString();
    }
    
    public Menu getMenu()
    {
    	return menu;
    }
    
    public void setMenu( Menu menu )
    {
    	if ( menu == null )
    		return;
    	
    	// The menu is copied so each option gets the id "menu_" plus its own id, leaving the
    	// shared config menu untouched.
    	Menu newmenu = new Menu();
    	newmenu.setClazz( menu.getClazz() );
    	newmenu.setId( "menu_" + id );
    	newmenu.setItems( menu.getItems() );
    	newmenu.setTrigger( menu.getTrigger() );
    	newmenu.setTriggerAction( menu.getTriggerAction() );
    	this.menu = newmenu;
    	
    	// The trigger is appended to any existing onclick, separated by a space.
    	onclick = ( onclick == null ? "" : onclick + " " ) + menu.getTrigger();
    }
    
    public String getInputHtml()
    {
        return "";
    }
}
