/*
 * Checks that each LocalPreferences setting on the singleton starts at its default and reads back
 * what is written. The performance-test call does two things: any call marks the test as run, and
 * its argument sets whether PDF rendering is allowed.
 */
package com.galtero;

import com.galtero.db.LocalPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LocalPreferencesTest {
	private final LocalPreferences prefs = LocalPreferences.getInstance();

	@Test
	public void keepsEachSettingWithItsDefault() {
		assertFalse(prefs.getHelpDontNextShow());
		prefs.putHelpDontNextShow(true);
		assertTrue(prefs.getHelpDontNextShow());

		assertFalse(prefs.isPerformanceTestExecuted());
		assertFalse(prefs.isPdfRenderingAllowed());
		// Passing false still marks the test as executed but keeps rendering off; only true allows
		// it.
		prefs.putPerformanceTestExecuted(false);
		assertTrue(prefs.isPerformanceTestExecuted());
		assertFalse(prefs.isPdfRenderingAllowed());
		prefs.putPerformanceTestExecuted(true);
		assertTrue(prefs.isPdfRenderingAllowed());

		// Before any storage choice the SD card counts as used. putStorageUseData(false) records a
		// choice and turns SD use off.
		assertFalse(prefs.isStorageSelected());
		assertTrue(prefs.isSDCardUsed());
		prefs.putStorageUseData(false);
		assertTrue(prefs.isStorageSelected());
		assertFalse(prefs.isSDCardUsed());

		assertFalse(prefs.isGalleryOpenFromIssueList());
		prefs.setGalleryOpenFromIssueList(true);
		assertTrue(prefs.isGalleryOpenFromIssueList());
	}
}
