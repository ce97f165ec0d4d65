package com.brinonix.birt;

import java.io.Serializable;

/**
 * A data set filter condition: expression, BIRT operator code and its values.
 */
public class Filter implements Serializable {
	private static final long serialVersionUID = 1L;

	private String expression;
	private String operator;
	private String value1;
	private String value2;

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public String getValue1() {
		return value1;
	}

	public void setValue1(String value1) {
		this.value1 = value1;
	}

	public String getValue2() {
		return value2;
	}

	public void setValue2(String value2) {
		this.value2 = value2;
	}

	/**
	 * An expression and an operator are needed. The is-null, is-not-null, is-true and is-false
	 * operators take no value, between and not-between take two, the others one.
	 */
	public boolean isValid() {
		if (expression == null || operator == null) {
			return false;
		}
		if (operator.startsWith("is-")) {
			return true;
		}
		return value1 != null && (!operator.endsWith("between") || value2 != null);
	}
}
