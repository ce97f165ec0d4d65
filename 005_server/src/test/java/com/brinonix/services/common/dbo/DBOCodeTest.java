/*
 * Checks, by reflection over the classes in DBOTypes.ALL, that each nested type with a public code
 * field maps every constant's code back to that constant through its static fromDB. It then checks
 * that fromObject resolves request strings. The reflection test counts the enums it checks, so
 * adding or removing a code enum changes the expected total.
 */
package com.brinonix.services.common.dbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

/** Code enums: every DB write uses .code and every read fromDB, so the two must agree. */
public class DBOCodeTest {

	/**
	 * Nested types without a public code field are skipped. Each remaining type must give back
	 * every constant from its own code and must give a non-null constant for the probe '#'.
	 */
	@Test
	public void fromDBReadsBackEveryCodeAndUnknownIsNotNull() throws Exception {
		int enums = 0;
		for (Class<?> c : DBOTypes.ALL) {
			for (Class<?> e : c.getDeclaredClasses()) {
				Field code;
				try {
					code = e.getField("code");
				} catch (NoSuchFieldException noCode) {
					continue;
				}
				// fromDB is looked up with the code field's own type, so char-coded and
				// String-coded enums are both found.
				Method fromDB = e.getMethod("fromDB", code.getType());
				for (Object k : e.getEnumConstants()) {
					assertSame(e.getName(), k, fromDB.invoke(null, code.get(k)));
				}
				// The probe matches the code type: a char for char codes, otherwise a String.
				Object unknown = code.getType() == char.class ? (Object) '#' : "#";
				assertNotNull(e.getName(), fromDB.invoke(null, unknown));
				enums++;
			}
		}
		// The total of code enums found across DBOTypes.ALL.
		assertEquals(23, enums);
	}

	/** Request strings name a constant by its code or its name. */
	@Test
	public void fromObjectTakesCodeOrName() {
		assertSame(BuildDBO.State.COMPLETED, BuildDBO.State.fromObject("C"));
		assertSame(BuildDBO.State.PENDING, BuildDBO.State.fromObject("pending"));
		assertSame(CronDBO.Active.YES, CronDBO.Active.fromObject("Y"));
		assertSame(ScopeDBO.Active.NO, ScopeDBO.Active.fromObject("no"));
		assertSame(ManifestPropertyDBO.Category.AUTO, ManifestPropertyDBO.Category.fromObject("A"));
	}
}
