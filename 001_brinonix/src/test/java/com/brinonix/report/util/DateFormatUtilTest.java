/*
 * Checks DateFormatUtil for the US locale. Strftime-style % formats must become ICU date patterns,
 * and a format also sets the day, month and year order, the day pattern and the month names
 * offered.
 */
package com.brinonix.report.util;

import static org.junit.Assert.assertEquals;

import com.ibm.icu.util.ULocale;

import org.junit.Test;

public class DateFormatUtilTest {

	@Test
	public void userFormatsBecomeIcuPatterns() {
		// A null format gives a fixed pattern with a four-digit year, while %x below gives the
		// locale's own pattern.
		assertEquals("MM/dd/yyyy", DateFormatUtil.unixToJava(null, ULocale.US));
		assertEquals("dd.MM.yyyy HH:mm", DateFormatUtil.unixToJava("%d.%m.%Y %H:%M", ULocale.US));
		// Plain text is quoted with its apostrophe doubled, and %% becomes a literal %.
		assertEquals("d MMM yy 'at' h a, 'o''clock' %", DateFormatUtil.unixToJava("%e %b %y at %l %p, o'clock %%", ULocale.US));
		assertEquals("M/d/yy", DateFormatUtil.unixToJava("%x", ULocale.US));
	}

	@Test
	public void selectsFollowTheFormat() {
		assertEquals("yMd", DateFormatUtil.calendarOrder("%Y-%m-%d", ULocale.US));
		// A field missing from the format, here the year, is placed after the ones present.
		assertEquals("dMy", DateFormatUtil.calendarOrder("%d %B", ULocale.US));
		assertEquals("Mdy", DateFormatUtil.calendarOrder("", ULocale.US));
		assertEquals(DateFormatUtil.PADDED_DAY_FMT, DateFormatUtil.getDayFormat("%d/%m/%Y"));
		assertEquals("d", DateFormatUtil.getDayFormat("%e/%m/%Y"));
		assertEquals("01", DateFormatUtil.getMonthsForFormat("%d/%m/%Y", ULocale.US)[0]);
		assertEquals("Dec", DateFormatUtil.getMonthsForFormat("%d %b %Y", ULocale.US)[11]);
		assertEquals("January", DateFormatUtil.getMonthsForFormat("%d %Y", ULocale.US)[0]);
	}
}
