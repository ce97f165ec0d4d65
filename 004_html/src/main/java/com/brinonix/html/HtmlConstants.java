/*
 * Holds one shared int constant, INDENT_INCREMENT, set to 20.
 */
package com.brinonix.html;

public class HtmlConstants {

	public static final int INDENT_INCREMENT = 20;

}
