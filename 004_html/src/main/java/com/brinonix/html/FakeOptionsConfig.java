package com.brinonix.html;

/**
 * Class, double-click action and menu shared by the tree options of one kind.
 */
public class FakeOptionsConfig {

	private String clazz;
	private Menu menu;
	private String ondoubleclick;

	public FakeOptionsConfig() {}

	public String getClazz() {
		return clazz;
	}
	public void setClazz(String clazz) {
		this.clazz = clazz;
	}
	public Menu getMenu() {
		return menu;
	}
	public void setMenu(Menu menu) {
		this.menu = menu;
	}
	public String getOndoubleclick() {
		return ondoubleclick;
	}
	public void setOndoubleclick(String ondoubleclick) {
		this.ondoubleclick = ondoubleclick;
	}
}
