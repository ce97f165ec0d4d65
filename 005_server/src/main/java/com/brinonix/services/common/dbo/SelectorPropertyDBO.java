/*
 * Holds one test of a selector, a property name and value with a comparison operator and a
 * required flag, mapped to and from a six-slot array. The operator is stored as its symbol string
 * and read back through Operator.fromDB. Liveness depends only on livePropertyName being
 * non-empty.
 */
package com.brinonix.services.common.dbo;

import com.brinonix.services.common.api.APIException;
import com.brinonix.services.common.text.TextUtils;

/**
 * A property test of a selector.
 */
public class SelectorPropertyDBO extends AbstractDBO<SelectorPropertyDBO> {

	public enum Operator {
		/**
		 * Codes are comparison symbols, not letters, so the stored column holds strings such as
		 * "<=" for LE; if a symbol changes, values stored under the old one read as EQ.
		 */
		EQ("="), NE("!="), LT("<"), LE("<="), GT(">"), GE(">=");

		public final String code;

		Operator(String code) {
			this.code = code;
		}

		/** @return the constant stored as c; an unknown code reads as EQ */
		public static Operator fromDB(String c) {
			return fromCode(values(), e -> e.code, c, EQ);
		}
	}

	private String selectorId;
	private String propertyName;
	private String propertyValue;
	private Operator operator = Operator.EQ;
	private boolean required;
	private String livePropertyName;

	public static void sanityCheckSelector(String selectorId) throws APIException {
		if (TextUtils.isEmpty(selectorId)) throw APIException.invalid("Selector", "ID");
	}

	public static void sanityCheckPropertyName(String name) throws APIException {
		if (TextUtils.isEmpty(name)) throw APIException.invalid("SelectorProperty", "Name");
	}

	public SelectorPropertyDBO fromArray(Object[] data) throws APIException {
		selectorId = str(data, 0);
		propertyName = str(data, 1);
		propertyValue = str(data, 2);
		// Unlike the char-coded enums, the operator is read with str and no explicit fallback; an
		// unmatched string such as "=>" becomes EQ.
		operator = Operator.fromDB(str(data, 3));
		required = bool(data, 4, false);
		livePropertyName = str(data, 5);
		return this;
	}

	public Object[] toArray() {
		// operator.code is written as it is, so the symbol round-trips through slot 3.
		return new Object[] { selectorId, propertyName, propertyValue, operator.code, required,
				livePropertyName };
	}

	public String getTypeKey() {
		return "SelectorProperty";
	}

	public boolean isLive() {
		return !TextUtils.isEmpty(livePropertyName);
	}

	public void setSelectorId(String selectorId) { this.selectorId = selectorId; }
	public String getSelectorId() { return selectorId; }
	public void setPropertyName(String propertyName) { this.propertyName = propertyName; }
	public String getPropertyName() { return propertyName; }
	public void setPropertyValue(String propertyValue) { this.propertyValue = propertyValue; }
	public String getPropertyValue() { return propertyValue; }
	public void setOperator(Operator operator) { this.operator = operator; }
	public Operator getOperator() { return operator; }
	public void setRequired(boolean required) { this.required = required; }
	public boolean getRequired() { return required; }
	public void setLivePropertyName(String livePropertyName) { this.livePropertyName = livePropertyName; }
	public String getLivePropertyName() { return livePropertyName; }
}
