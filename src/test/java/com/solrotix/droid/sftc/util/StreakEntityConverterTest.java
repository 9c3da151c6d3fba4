/*
 * Checks that convertEntitiesInString decodes a numeric entity such as &#252; to ü, leaves a bare
 * ampersand as written, and returns null for null.
 */
package com.solrotix.droid.sftc.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreakEntityConverterTest {

	@Test
	public void decodesEntitiesAndKeepsWhatCannotBeParsed() {
		StreakEntityConverter converter = new StreakEntityConverter();
		assertEquals("T\u00fcbingen", converter.convertEntitiesInString("T&#252;bingen"));
		assertEquals("Fish & Chips", converter.convertEntitiesInString("Fish & Chips"));
		assertNull(converter.convertEntitiesInString(null));
	}
}
