/*
 * Tests the port preference of SettingsActivity by calling its change listener directly instead of
 * going through the dialog. Refused values must leave the summary at its earlier value and show a
 * toast. An accepted value must update the summary and set RESULT_OK on the activity.
 */
package com.sybeNor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.preference.Preference;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	/** A port that is not a positive number is refused with a toast; a good one is taken and shown. */
	@Test
	public void refusesAnInvalidPort() {
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Preference port = a.findPreference("pref_torrent_port_key");
		Preference.OnPreferenceChangeListener check = port.getOnPreferenceChangeListener();

		// Both zero and non-numeric text are refused. Returning false from onPreferenceChange
		// means the preference does not store the value.
		assertFalse(check.onPreferenceChange(port, "0"));
		assertFalse(check.onPreferenceChange(port, "abc"));
		assertEquals("The value must be a positive number", ShadowToast.getTextOfLatestToast());
		// The summary still shows 6890, the value held before the two refused attempts.
		assertEquals("6890", port.getSummary().toString());

		assertTrue(check.onPreferenceChange(port, "7000"));
		assertEquals("7000", port.getSummary().toString());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}
}
