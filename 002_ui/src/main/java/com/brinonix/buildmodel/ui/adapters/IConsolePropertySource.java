/*
 * Property ids paired with the labels the Properties view shows. ConsolePropertySource uses the
 * ids as descriptor keys and to route reads and writes, so each id must stay unique.
 */
package com.brinonix.buildmodel.ui.adapters;

public interface IConsolePropertySource {
	public static final String PROP_ID_NAME = "CONSOLE_NAME";
	public static final String PROP_DISPLAY_NAME = "BrinoNix Console Name: ";

	public static final String PROP_ID_HOST = "HOST";
	public static final String PROP_DISPLAY_HOST = "BrinoNix Console URL: ";

	public static final String PROP_ID_USER = "USER_NAME";
	public static final String PROP_DISPLAY_USER = "User:";

	public static final String PROP_ID_PASSWORD = "PASSWORD";
	public static final String PROP_DISPLAY_PASSWORD = "Password: ";

	public static final String PROP_DISPLAY_LDAP_DOMAIN = "LDAP Domain (Optional)";
	public static final String PROP_ID_LDAP_DOMAIN = "LDAP_DOMAIN";
}
