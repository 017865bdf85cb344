package com.sybeNor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.preference.Preference;
import android.preference.PreferenceManager;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	private static final String[] KEYS = { "pref_use_network_policy", "pref_default_download_path_key",
			"pref_search_engine_key", "pref_download_limit_key", "pref_upload_limit_key",
			"pref_max_active_download_key", "pref_max_seeding_key", "pref_seed_time_limit_key",
			"pref_torrent_port_key", "pref_max_error_retry_key", "pref_error_retry_interval_key",
			"pref_torrent_max_connection_key", "pref_ui_theme_key", "pref_torrent_dht_key",
			"pref_enable_ip_filtering_key", "pref_log_ip_filtering_key", "pref_rss_periodic_check_key",
			"pref_rss_check_interval_key", "pref_keep_screen_on_downloading_key" };

	/** The shipped screen holds every key, its defaults are the code's and the list summaries find them. */
	@Test
	public void opensOnShippedPreferencesWithDefaults() {
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		for (String key : KEYS)
			assertNotNull(key, a.findPreference(key));

		assertEquals("Black", summary(a, "pref_ui_theme_key"));
		assertEquals("All networks", summary(a, "pref_use_network_policy"));
		assertEquals("KickassTorrents", summary(a, "pref_search_engine_key"));
		assertEquals("1 hour", summary(a, "pref_rss_check_interval_key"));
		assertEquals("3", summary(a, "pref_max_active_download_key"));
		assertEquals("1", summary(a, "pref_max_seeding_key"));
		assertEquals("1 hour", summary(a, "pref_seed_time_limit_key"));
		assertEquals("Unlimited", summary(a, "pref_download_limit_key"));
		assertEquals("6890", summary(a, "pref_torrent_port_key"));
		assertEquals("10 seconds", summary(a, "pref_error_retry_interval_key"));
		assertEquals("Maximum connections (200)", summary(a, "pref_torrent_max_connection_key"));
		// Opening the screen stores the XML defaults as strings, as the service reads them.
		assertEquals("2", PreferenceManager.getDefaultSharedPreferences(a).getString("pref_use_network_policy", null));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
	}

	/** A port that is not a positive number is refused with a toast; a good one is taken and shown. */
	@Test
	public void refusesAnInvalidPort() {
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Preference port = a.findPreference("pref_torrent_port_key");
		Preference.OnPreferenceChangeListener check = port.getOnPreferenceChangeListener();

		assertFalse(check.onPreferenceChange(port, "0"));
		assertFalse(check.onPreferenceChange(port, "abc"));
		assertEquals("The value must be a positive number", ShadowToast.getTextOfLatestToast());
		assertEquals("6890", port.getSummary().toString());

		assertTrue(check.onPreferenceChange(port, "7000"));
		assertEquals("7000", port.getSummary().toString());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	private static String summary(SettingsActivity a, String key) {
		CharSequence s = a.findPreference(key).getSummary();
		return s == null ? null : s.toString();
	}
}
