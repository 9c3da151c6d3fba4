/*
 * Robolectric test of CrblmStorage: with nothing stored it reports no value and expired, a stored
 * map with a future expiry reads back equal, and storing again with a past expiry reports expired.
 */
package com.solrotix.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrblmStorageTest {

	@Test
	public void storedReadBackAndExpired() {
		Context context = RuntimeEnvironment.getApplication();
		assertFalse(CrblmStorage.hasCrblm(context));
		// An empty store must read as expired, so callers fetch a fresh value.
		assertTrue("nothing stored counts as expired", CrblmStorage.isCrblmExpired(context));
		assertNull(CrblmStorage.getCrblmValue(context));

		// A value holding '=' and an empty value check that awkward strings survive the round
		// trip; LinkedHashMap keeps the entry order fixed.
		Map<String, String> value = new LinkedHashMap<>();
		value.put("seg", "a=b");
		value.put("id", "");
		// Expiry is an absolute time in milliseconds, here one minute ahead.
		CrblmStorage.storeCrblm(context, value, System.currentTimeMillis() + 60000);
		assertTrue(CrblmStorage.hasCrblm(context));
		assertFalse(CrblmStorage.isCrblmExpired(context));
		assertEquals(value, CrblmStorage.getCrblmValue(context));

		// Storing again overwrites the expiry; one millisecond in the past is already expired.
		CrblmStorage.storeCrblm(context, value, System.currentTimeMillis() - 1);
		assertTrue(CrblmStorage.isCrblmExpired(context));
	}
}
