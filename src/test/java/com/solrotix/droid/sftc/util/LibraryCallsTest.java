/*
 * Checks three utility calls directly: SharedPreferenceHelper's typed put and get in a named
 * preference file, ClearDirectoryTask emptying a directory and reporting the bytes it freed
 * through a callback, and CombinerSettings rewriting an image URL's query parameters.
 */
package com.solrotix.droid.sftc.util;

import static com.solrotix.droid.sftc.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.solrotix.widgets.utilities.CombinerSettings;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Library calls: SharedPreferenceHelper, ClearDirectoryTask and CombinerSettings. */
@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {

	@Test
	public void sharedPreferenceHelperKeepsEachTypeInItsFile() {
		Context context = RuntimeEnvironment.getApplication();
		SharedPreferenceHelper.putValueSharedPrefs(context, "file", "count", 3);
		SharedPreferenceHelper.putValueSharedPrefs(context, "file", "name", "Joe");
		// Each value reads back when given a default of the matching type. The same key in the
		// file "other" returns the default 0.
		assertEquals(3, SharedPreferenceHelper.getValueSharedPrefs(context, "file", "count", 0));
		assertEquals("Joe", SharedPreferenceHelper.getValueSharedPrefs(context, "file", "name", null));
		assertEquals("other file", 0, SharedPreferenceHelper.getValueSharedPrefs(context, "other", "count", 0));
		SharedPreferenceHelper.clearSharedPrefs(context, "file");
		assertFalse(SharedPreferenceHelper.containsKey(context, "file", "name"));
	}

	@Test
	public void clearDirectoryDeletesTheContentsAndReportsTheBytes() throws Exception {
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "images");
		new File(dir, "sub").mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, "a.png"))) {
			out.write(new byte[100]);
		}
		try (FileOutputStream out = new FileOutputStream(new File(dir, "sub/b.png"))) {
			out.write(new byte[23]);
		}
		// A directory's own length depends on the file system, so it is read here instead of being
		// written as a number. The expected total is 100 + 23 bytes plus that length.
		long directory = new File(dir, "sub").length();
		// Starts at -1 so that any reported size, even 0, marks completion. The array lets the
		// lambda write the value.
		long[] freed = {-1};
		new ClearDirectoryTask(dir).execute((task, size) -> freed[0] = size);
		waitFor("the clearing", () -> freed[0] >= 0);
		assertEquals("the files and the emptied folder", 123 + directory, freed[0]);
		assertTrue(dir.isDirectory());
		// The top directory survives but is empty: sub and both files are gone.
		assertEquals(0, dir.list().length);
	}

	@Test
	public void combinerSettingsMergeWithTheUrlsOwnParameters() {
		CombinerSettings settings = CombinerSettings.createNew();
		settings.setWidth(300);
		// Setting the height to the parsed useDefault value removes h from the URL, overriding the
		// URL's own h=100.
		settings.setHeight(Integer.parseInt(CombinerSettings.useDefault));
		// Width 300 replaces w=50, scale=fit becomes crop, transparent=true is added, and img
		// passes through unchanged.
		String url = settings.addSettingsToUrl("https://img.example/combiner/i?img=/a.png&h=100&w=50&scale=fit");
		android.net.Uri uri = android.net.Uri.parse(url);
		assertEquals("300", uri.getQueryParameter("w"));
		assertEquals("crop", uri.getQueryParameter("scale"));
		assertEquals("true", uri.getQueryParameter("transparent"));
		assertEquals("/a.png", uri.getQueryParameter("img"));
		assertEquals(null, uri.getQueryParameter("h"));
		// An empty URL comes back empty, with no parameters added.
		assertEquals("", settings.addSettingsToUrl(""));
	}
}
