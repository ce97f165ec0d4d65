/*
 * Collects MenuItem objects from nested tags into a list. On end it builds a Menu from that list
 * plus the id, trigger, trigger action and class attributes, and hands the Menu to the enclosing
 * MenuTagParent. The list is created in doStartTag, so addMenuItem works only while the body runs.
 */
package com.brinonix.html.tag.menu;

import com.brinonix.html.Menu;
import com.brinonix.html.MenuItem;
import com.brinonix.html.tag.parent.MenuItemTagParent;
import com.brinonix.html.tag.parent.MenuTagParent;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

public class MenuTag extends TagSupport implements MenuItemTagParent {

	private List<MenuItem> items;
	
	// tag properties
	private String id;
	private String trigger;
	private String triggerAction;
	private String clazz;
	/**
	 * Method doStartTag.
	 * @return int
	 * @see javax.servlet.jsp.tagext.Tag#doStartTag()
	 */
	@Override
	public int doStartTag() {
		// A new list on each start matters because the Menu built at the end keeps this very list
		// reference; reusing one list would mix items across menus.
		items = new ArrayList<MenuItem>();
		return EVAL_BODY_INCLUDE;
	}
	/**
	 * Method doEndTag.
	 * @return int
	 * @throws JspTagException
	 * @see javax.servlet.jsp.tagext.Tag#doEndTag()
	 */
	@Override
	public int doEndTag() throws JspTagException {
		Tag parent = getParent();
		// Only the direct parent is checked; without a MenuTagParent nothing is built and a
		// JspTagException is thrown.
		if (parent instanceof MenuTagParent) {

			Menu menu = new Menu();
			menu.setTrigger(trigger);
			// If the trigger action is null, Menu writes the trigger under the onclick attribute.
			menu.setTriggerAction(triggerAction);
			menu.setItems(items);
			menu.setId(id);
			menu.setClazz(clazz);

			((MenuTagParent)parent).addMenu(menu);
		} else {
			throw new JspTagException("MenuTag MUST be nested in a tag that implements MenuTagParent");
		}
		return EVAL_PAGE;
	}

	public void addMenuItem(MenuItem item) {
		// items is null before doStartTag, so an earlier call throws NullPointerException.
		items.add(item);
	}

	/**
	 * Method getTrigger.
	 * @return String
	 */
	public String getTrigger() {
		return trigger;
	}
	/**
	 * Method setTrigger.
	 * @param openAction String
	 */
	public void setTrigger(String openAction) {
		this.trigger = openAction;
	}

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getClazz() {
		return clazz;
	}
	public void setClazz(String clazz) {
		this.clazz = clazz;
	}
	public String getTriggerAction() {
		return triggerAction;
	}
	public void setTriggerAction(String triggerAction) {
		this.triggerAction = triggerAction;
	}
}
