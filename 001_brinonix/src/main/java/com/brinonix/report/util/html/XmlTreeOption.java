package com.brinonix.report.util.html;

import com.brinonix.html.TreeOption;

/**
 * Radio option for one XML path that calls select_xpath on click, renders no input markup and
 * emits padding only when indented.
 */
public class XmlTreeOption extends TreeOption
{
    public XmlTreeOption( String value, String label, boolean selected )
    {
        super( value, label, selected, "radio" );
        setOnClick( "select_xpath(this)" );
    }
    
    public String getIndent()
    {
        if ( indent != 0 )
        {
            return "padding-left: " + indent + "px;";
        }
        else
        {
            return "";
        }
    }
    
    public String getInputHtml()
    {
        return "";
    }
}
