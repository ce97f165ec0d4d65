/*
 * Checks the validation rules and parent-child links of the DBO classes. Reflection calls every
 * static sanityCheck method with boundary ids and blank names. Hand-built DBOs confirm that a
 * parent id set later reaches its children, that null child lists read as empty, that manifest
 * properties compare without their value, and that a cloned step is independent.
 */
package com.brinonix.services.common.dbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brinonix.services.common.api.APIException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The checks and links between DBOs the managers rely on. */
public class DBORuleTest {

	/**
	 * Returns true only when the invoked static method threw an APIException. A normal return
	 * gives false, and any other cause is rethrown wrapped, which fails the test.
	 */
	private static boolean refuses(Method m, Object arg) throws Exception {
		try {
			m.invoke(null, arg);
			return false;
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof APIException) return true;
			throw e;
		}
	}

	/** Id checks refuse ids below 1 (stored ids and positions start at 1); name checks refuse blanks. */
	@Test
	public void staticSanityChecksRefuseEmptyNamesAndIdsBelowOne() throws Exception {
		int checks = 0;
		for (Class<?> c : DBOTypes.ALL) {
			for (Method m : c.getDeclaredMethods()) {
				// Only static methods whose name starts with sanityCheck are probed. The first
				// parameter type decides which inputs apply, and methods taking any other type are
				// skipped without being counted.
				if (!m.getName().startsWith("sanityCheck") || !Modifier.isStatic(m.getModifiers())) continue;
				Class<?> p = m.getParameterTypes()[0];
				String id = c.getSimpleName() + "." + m.getName();
				if (p == int.class) {
					// MessageDBO's int checks must accept 0; every other int check must refuse 0.
					// All int checks must accept 1 and refuse -1.
					boolean message = c == MessageDBO.class;
					assertEquals(id, !message, refuses(m, 0));
					assertFalse(id, refuses(m, 1));
					assertTrue(id, refuses(m, -1));
				} else if (p == String.class) {
					// Null and a single space must both be refused as blank, while "x" must pass.
					assertTrue(id, refuses(m, null));
					assertTrue(id, refuses(m, " "));
					assertFalse(id, refuses(m, "x"));
				} else {
					continue;
				}
				checks++;
			}
		}
		// The total of int and String checks found; adding or removing a check changes it.
		assertEquals(27, checks);
	}

	/**
	 * A step with a project id and a description passes, and it fails once the description is
	 * empty. A fresh TimeZoneDBO, with no id set, must be refused.
	 */
	@Test
	public void stepAndTimeZoneChecks() throws APIException {
		StepDBO step = new StepDBO();
		step.setProjectId(1);
		step.setDescription("compile");
		StepDBO.sanityCheck(step);
		step.setDescription("");
		try {
			StepDBO.sanityCheck(step);
			fail("a step without description passed");
		} catch (APIException expected) {
		}
		try {
			TimeZoneDBO.sanityCheck(new TimeZoneDBO());
			fail("a zone without id passed");
		} catch (APIException expected) {
		}
	}

	/** The new id of an environment, filter or project reaches the children created with it. */
	@Test
	public void newParentIdReachesChildren() {
		EnvironmentDBO env = new EnvironmentDBO();
		env.addEntry(new EnvironmentEntryDBO());
		// The parent id is set after the child was added, so the setter itself must push the id
		// down to existing children.
		env.setEnvGroupId(5);
		assertEquals(5, env.getEntries().get(0).getEnvGroupId());
		FilterDBO filter = new FilterDBO();
		filter.addPattern(new FilterPatternDBO());
		filter.setFilterId(6);
		assertEquals(6, filter.getPatterns().get(0).getFilterId());
		ProjectDBO project = new ProjectDBO();
		project.setSteps(Arrays.asList(new StepDBO()));
		project.setProjectId(7);
		assertEquals(7, project.getSteps().get(0).getProjectId());
	}

	/** A create request without its optional child list iterates an empty list. */
	@Test
	public void absentChildListReadsEmpty() {
		CollectorDBO collector = new CollectorDBO();
		collector.setProperties(null);
		assertTrue(collector.getCollectorProperties().isEmpty());
		SelectorDBO selector = new SelectorDBO();
		selector.setProperties(null);
		assertTrue(selector.getProperties().isEmpty());
		EnvironmentDBO env = new EnvironmentDBO();
		env.setEntries(null);
		assertNotNull(env.getEntries());
	}

	/** Manifest update finds new/changed/removed properties by server, name and category. */
	@Test
	public void manifestPropertiesMatchWithoutValue() {
		List<ManifestPropertyDBO> stored = new ArrayList<ManifestPropertyDBO>();
		stored.add(prop("a", "1", ManifestPropertyDBO.Category.AUTO));
		stored.add(prop("b", "2", ManifestPropertyDBO.Category.AUTO));
		List<ManifestPropertyDBO> wanted = Arrays.asList(prop("a", "9", ManifestPropertyDBO.Category.AUTO),
				prop("b", "2", ManifestPropertyDBO.Category.USER));
		// retainAll relies on ManifestPropertyDBO.equals. "a" matches despite values 1 and 9, "b"
		// is dropped because its category changed from AUTO to USER, and the kept element is the
		// stored one, still holding value 1.
		stored.retainAll(wanted);
		assertEquals(1, stored.size());
		assertEquals("1", stored.get(0).getPropertyValue());
	}

	private static ManifestPropertyDBO prop(String name, String value, ManifestPropertyDBO.Category cat) {
		ManifestPropertyDBO p = new ManifestPropertyDBO();
		p.setServerName("srv");
		p.setPropertyName(name);
		p.setPropertyValue(value);
		p.setPropertyCategory(cat);
		return p;
	}

	/** A copied step is dead once its uid is cleared, and leaves the original alone. */
	@Test
	public void clonedStepIsIndependent() throws APIException {
		StepDBO step = new StepDBO();
		step.setUid("u1");
		step.setDescription("d");
		// checkDead must not throw once the copy's uid is null. The later asserts show that the
		// original's uid and description are untouched.
		StepDBO copy = step.clone();
		copy.setUid(null);
		copy.setDescription("d2");
		copy.checkDead();
		assertEquals("u1", step.getUid());
		assertEquals("d", step.getDescription());
	}
}
