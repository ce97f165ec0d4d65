/*
 * Base for option entries drawn with a radio, checkbox or link input instead of a native option.
 * Value, label and selected go to Option, and subclasses supply the input markup through
 * getInputHtml.
 */
package com.brinonix.html;

public abstract class FakeOption extends Option {

	// types of button for FakeOptions
	public static final String RADIO_INPUT = "radio";
	public static final String CHECK_INPUT = "checkbox";
	public static final String LINK_INPUT = "link";

	// instance variables
	protected String inputType;

	// constructor
	public FakeOption(String value, String label, boolean selected, String inputType) {
		super(value, label, selected);
		// The check is case-sensitive and calls equals on the constants, so null or "Radio" gets
		// an IllegalArgumentException.
		if (
			RADIO_INPUT.equals(inputType) ||
			CHECK_INPUT.equals(inputType) ||
			LINK_INPUT.equals(inputType)
			) {
			this.inputType = inputType;
		} else {
			throw new IllegalArgumentException("Input type for fakeOptions must be of type radio, checkbox, or link");
		}
	}
	
	
	public void setOnClick(String onclick) {
		this.onclick = onclick;
	}
	public void setInputType(String inputType) {
		this.inputType = inputType;
	}
	
	// abstract method for obtaining the input element
	public abstract String getInputHtml();
}
