package com.brinonix.html;

import java.util.List;

public class Menu extends Html {

	// instance variables
	private String trigger;
	private String triggerAction;

	private String id;
	private String clazz;

	/**
	 * Stored as given, so list changes made after setItems show up when rendered.
	 */
	private List<MenuItem> items;

	// (empty) constructor
	public Menu() {};

	/**
	 * Method getHtml.
	 * @return String
	 * @see com.brinonix.html.Html#getHtml()
	 */
	@Override
	public String getHtml() {
		// create the StringBuilder
		StringBuilder sb = new StringBuilder();
		// open the div, add the id
		sb.append("<div ");
		addProperty(sb, "id", id);
		addProperty(sb, "class", clazz);
		
		// add the trigger-action
		addProperty(sb, (triggerAction==null) ? "onclick" : triggerAction, trigger);
		sb.append(">\n");

		// add the items
		sb.append("<ol>");
		// items must be set before rendering; a null list throws here. Items render in list order.
		for (MenuItem item : items) {
			sb.append(item.getHtml());
		}
		sb.append("</ol></div>");
		
		return sb.toString();
	}

	/**
	 * Method getId.
	 * @return String
	 */
	public String getId() {
		return id;
	}
	/**
	 * Method setId.
	 * @param id String
	 */
	public void setId(String id) {
		this.id = id;
	}
	
	/**
	 * Method getItems.
	 * @return List<MenuItem>
	 */
	public List<MenuItem> getItems() {
		return items;
	}

	/**
	 * Method setItems.
	 * @param items List<MenuItem>
	 */
	public void setItems(List<MenuItem> items) {
		this.items = items;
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
	 * @param trigger String
	 */
	public void setTrigger(String trigger) {
		this.trigger = trigger;
	}

	/**
	 * Method getClazz.
	 * @return String
	 */
	public String getClazz() {
		return clazz;
	}

	/**
	 * Method setClazz.
	 * @param clazz String
	 */
	public void setClazz(String clazz) {
		this.clazz = clazz;
	}

	/**
	 * Method getTriggerAction.
	 * @return String
	 */
	public String getTriggerAction() {
		return triggerAction;
	}

	/**
	 * Method setTriggerAction.
	 * @param triggerAction String
	 */
	public void setTriggerAction(String triggerAction) {
		this.triggerAction = triggerAction;
	}

}
