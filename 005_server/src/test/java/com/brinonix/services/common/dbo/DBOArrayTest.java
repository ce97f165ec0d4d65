package com.brinonix.services.common.dbo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brinonix.services.common.api.APIException;

import org.junit.Test;

/** A DBO travels as an Object[]: fromArray reads what toArray writes, and the live key decides. */
public class DBOArrayTest {

	/** Every field of every DBO comes back from its own array at the same place. */
	@Test
	public void arrayRoundTripsEveryField() throws Exception {
		for (Class<?> c : DBOTypes.ALL) {
			Object[] a = ((AbstractDBO<?>) c.getDeclaredConstructor().newInstance()).toArray();
			for (int i = 0; i < a.length; i++) {
				if (a[i] == null) a[i] = "s" + i;
				else if (a[i] instanceof Integer) a[i] = 100 + i;
				else if (a[i] instanceof Boolean) a[i] = !(Boolean) a[i];
			}
			AbstractDBO<?> back = ((AbstractDBO<?>) c.getDeclaredConstructor().newInstance()).fromArray(a);
			assertArrayEquals(c.getSimpleName(), a, back.toArray());
		}
	}

	/** A client-built object (no live key) is dead; one read from the server's array is live. */
	@Test
	public void requestArrayWithoutLiveKeyIsDead() throws APIException {
		ProjectDBO p = new ProjectDBO().fromArray(new Object[] { "0", "3", "new project" });
		assertEquals("new project", p.getName());
		p.checkDead();
		try {
			p.checkLive();
			fail("a new project passed checkLive");
		} catch (APIException expected) {
		}
		assertFalse(new CollectorPropertyDBO().fromArray(new Object[] { "c", "n", "v", true, "", false, 2 }).isLive());
		assertTrue(new ProjectDBO().fromArray(new Object[] { 7 }).isLive());
	}
}
