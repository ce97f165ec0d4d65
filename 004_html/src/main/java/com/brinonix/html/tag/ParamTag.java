/*
 * A JSP tag that passes its name and value attributes to the enclosing ParamTagParent when it
 * ends. It also accepts nested params into a map that exists only between doStartTag and doEndTag.
 */
package com.brinonix.html.tag;

import com.brinonix.html.tag.parent.ParamTagParent;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.jsp.JspTagException;

public class ParamTag extends HtmlTag implements ParamTagParent {

	private String name;
	private Object value;
	
	private Map<String, Object> params;
	
	@Override
	public int doStartTag() throws JspTagException {
		params = new HashMap<String, Object>();
		return EVAL_BODY_INCLUDE;
	}
	@Override
	public int doEndTag() throws JspTagException {
		// getParent gives only the directly enclosing tag, so any other nesting stops the page
		// with a JspTagException.
		if (getParent() instanceof ParamTagParent) {
			((ParamTagParent)getParent()).registerParam(name, value);
		} else {
			throw new JspTagException("ParamTag must be included in a tag that implements ParamTagParent");
		}
		// Clearing the fields after registering means a pooled tag instance starts its next use
		// with no leftover name, value or map.
		name = null;
		value = null;
		params = null;
		return EVAL_PAGE;
	}
	public void registerParam(String name, Object value) {
		// params is null outside the start and end of the tag, so a call then throws
		// NullPointerException.
		params.put(name, value);
	}

	/**
	 * Method getName.
	 * @return String
	 */
	public String getName() {
		return name;
	}
	/**
	 * Method setName.
	 * @param name String
	 */
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * Method getValue.
	 * @return Object
	 */
	public Object getValue() {
		return value;
	}
	/**
	 * Method setValue.
	 * @param value Object
	 */
	public void setValue(Object value) {
		this.value = value;
	}
}
