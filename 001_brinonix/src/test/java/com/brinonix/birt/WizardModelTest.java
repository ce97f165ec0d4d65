/*
 * Unit tests of the wizard's Column and Filter models. They check that looking up a column in a
 * list goes by name alone, and which operator and value combinations a filter accepts.
 */
package com.brinonix.birt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class WizardModelTest {

	/**
	 * Sets only name and type; display name and position stay null.
	 */
	private static Column column(String name, String type) {
		Column c = new Column();
		c.setName(name);
		c.setDataType(type);
		return c;
	}

	@Test
	public void aNameOnlyColumnFindsTheDataSetColumn() {
		List<Column> available = Arrays.asList(column("bf_bid", "integer"), column("bf_name", "string"));
		// The probe has a null type yet is found at index 1, because Column.equals compares names
		// only; the type is then read from the found column.
		int i = available.indexOf(column("bf_name", null));
		assertEquals(1, i);
		assertEquals("string", available.get(i).getDataType());
		assertEquals(-1, available.indexOf(column("missing", null)));
	}

	private static Filter filter(String expr, String op, String v1, String v2) {
		Filter f = new Filter();
		f.setExpression(expr);
		f.setOperator(op);
		f.setValue1(v1);
		f.setValue2(v2);
		return f;
	}

	@Test
	public void aFilterNeedsTheValuesItsOperatorTakes() {
		assertTrue(filter("dataSetRow['a']", "eq", "\"x\"", null).isValid());
		assertTrue(filter("dataSetRow['a']", "is-null", null, null).isValid());
		assertTrue(filter("dataSetRow['a']", "between", "1", "2").isValid());
		// between also needs value2, since the operator ends with between; is-null passes without
		// values because it starts with is-.
		assertFalse(filter("dataSetRow['a']", "between", "1", null).isValid());
		assertFalse(filter("dataSetRow['a']", "eq", null, null).isValid());
		assertFalse(filter(null, "eq", "1", null).isValid());
		assertFalse(filter("dataSetRow['a']", null, "1", null).isValid());
	}
}
