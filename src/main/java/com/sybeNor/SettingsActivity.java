/*
 * Settings screen that loads its preference tree from an XML resource, shows each current value as
 * that preference's summary, and checks some edits before they are kept. onCreate gives every
 * preference it looks up one shared change listener. It then fills the summaries from the default
 * shared preferences. List preferences turn a stored value into its display label through
 * updateListPrefSummary. The activity result starts as RESULT_CANCELED and becomes RESULT_OK once
 * any change reaches the listener; returning false from the listener makes the framework drop the
 * new value.
 */
package com.sybeNor;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.File;

public class SettingsActivity extends PreferenceActivity
{
	private static String TAG = "SettingsActivity";

	/**
	 * Default shared preferences, read only in onCreate to fill the starting summaries; accepted
	 * edits are written by the preference framework, not here.
	 */
	SharedPreferences myPrefs;
	
	/**
	 * Self reference the anonymous listener uses as the Context for Toast and to call setResult;
	 * it is assigned in onCreate before any listener can fire.
	 */
	SettingsActivity mThis = null;
	
	/**
	 * Order matters: addPreferencesFromResource must inflate the tree before findPreference can
	 * return widgets. Each result is used without a null check, so every key looked up here must
	 * exist in the preferences XML or onCreate throws a NullPointerException.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mThis = this;
		
		addPreferencesFromResource(R.xml.preferences);
		
		myPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		// get UI widgets and register listeners
		Preference prefNetworkPolicy = findPreference("pref_use_network_policy");
		// All preferences share mOnPrefChangeListener, which dispatches on the key; keys with no
		// branch there, such as the DHT and encryption ones, are accepted as entered and only set
		// the result to RESULT_OK.
		prefNetworkPolicy.setOnPreferenceChangeListener(mOnPrefChangeListener);
		
		Preference prefSavePath = findPreference("pref_default_download_path_key");
		prefSavePath.setOnPreferenceChangeListener(mOnPrefChangeListener);

		Preference prefSearchEngine = findPreference("pref_search_engine_key");
		prefSearchEngine.setOnPreferenceChangeListener(mOnPrefChangeListener);

		Preference prefDownLimit = findPreference("pref_download_limit_key");
		// get Download Limit
		prefDownLimit.setOnPreferenceChangeListener(mOnPrefChangeListener);
		
		Preference prefUpLimit = findPreference("pref_upload_limit_key");
		// get Upload Limit
		prefUpLimit.setOnPreferenceChangeListener(mOnPrefChangeListener);
		
		Preference prefMaxDownloading = findPreference("pref_max_active_download_key");
		prefMaxDownloading.setOnPreferenceChangeListener(mOnPrefChangeListener);
		
		Preference prefMaxSeeding = findPreference("pref_max_seeding_key");
		prefMaxSeeding.setOnPreferenceChangeListener(mOnPrefChangeListener);
				
		Preference prefSeedTimeLimit = findPreference("pref_seed_time_limit_key");
		prefSeedTimeLimit.setOnPreferenceChangeListener(mOnPrefChangeListener);
		
		Preference preTorrentPort = findPreference("pref_torrent_port_key");
		preTorrentPort.setOnPreferenceChangeListener(mOnPrefChangeListener);
		
		Preference preMaxErrRetry = findPreference("pref_max_error_retry_key");
		preMaxErrRetry.setOnPreferenceChangeListener(mOnPrefChangeListener);
		
		Preference preErrRetryInterval = findPreference("pref_error_retry_interval_key");
		preErrRetryInterval.setOnPreferenceChangeListener(mOnPrefChangeListener);
		
		Preference preTorrentMaxConn = findPreference("pref_torrent_max_connection_key");
		preTorrentMaxConn.setOnPreferenceChangeListener(mOnPrefChangeListener);
		
		Preference prefTheme = findPreference("pref_ui_theme_key");
		prefTheme.setOnPreferenceChangeListener(mOnPrefChangeListener);
		
		Preference prefDht = findPreference("pref_torrent_dht_key");
		prefDht.setOnPreferenceChangeListener(mOnPrefChangeListener);
		
		Preference prefIpFilter = findPreference("pref_enable_ip_filtering_key");
		prefIpFilter.setOnPreferenceChangeListener(mOnPrefChangeListener);
		
		Preference prefLogFilter = findPreference("pref_log_ip_filtering_key");
		prefLogFilter.setOnPreferenceChangeListener(mOnPrefChangeListener);
		
		Preference prefRssPeriodicCheck = findPreference("pref_rss_periodic_check_key");
		prefRssPeriodicCheck.setOnPreferenceChangeListener(mOnPrefChangeListener);
		
		Preference prefRssInterval = findPreference("pref_rss_check_interval_key");
		prefRssInterval.setOnPreferenceChangeListener(mOnPrefChangeListener);
		
		Preference prefKeepScreen = findPreference("pref_keep_screen_on_downloading_key");
		prefKeepScreen.setOnPreferenceChangeListener(mOnPrefChangeListener);
		
		Preference prefSelectFilter = findPreference("pref_select_filter_key");
		prefSelectFilter.setOnPreferenceChangeListener(mOnPrefChangeListener);
		
		Preference prefNotifyFinished = findPreference("pref_notify_finished_open_key");
		prefNotifyFinished.setOnPreferenceChangeListener(mOnPrefChangeListener);
		
		Preference prefEncrypt = findPreference("pref_enable_encrypt_key");
		prefEncrypt.setOnPreferenceChangeListener(mOnPrefChangeListener);
		
		Preference prefEncryptLevel = findPreference("pref_encrypt_level_key");
		prefEncryptLevel.setOnPreferenceChangeListener(mOnPrefChangeListener);
		
		Preference prefEncryptRc4 = findPreference("pref_encrypt_pref_rc4_key");
		prefEncryptRc4.setOnPreferenceChangeListener(mOnPrefChangeListener);
		
		Preference prefEncryptIncoming = findPreference("pref_encrypt_incoming_policy_key");
		prefEncryptIncoming.setOnPreferenceChangeListener(mOnPrefChangeListener);
		
		Preference prefEncryptOutgoing = findPreference("pref_encrypt_outgoing_policy_key");
		prefEncryptOutgoing.setOnPreferenceChangeListener(mOnPrefChangeListener);
		
		Preference prefIpFilterPath = findPreference("pref_ip_filtering_path_key");
		prefIpFilterPath.setOnPreferenceChangeListener(mOnPrefChangeListener);
		// update the UI widgets
		// Themes
		updateListPrefSummary(prefTheme, myPrefs.getString("pref_ui_theme_key", "2"), 
					   								  R.array.pref_ui_theme_entries, R.array.pref_ui_theme_values);	
				
		// default save path
		prefSavePath.setSummary(myPrefs.getString("pref_default_download_path_key", MyUtils.getDefaultSavePath()));
		
		// default Network Policy
		updateListPrefSummary(prefNetworkPolicy, myPrefs.getString("pref_use_network_policy", "3"),
												 R.array.pref_use_network_policy_entries, R.array.pref_use_network_policy_values);

		// search engine
		updateListPrefSummary(prefSearchEngine, myPrefs.getString("pref_search_engine_key", "site_kickasstorrents"),
				 								R.array.pref_search_engine_entries, R.array.pref_search_engine_values);
		
		// If the stored value is not in the values array, the summary from the XML stays as it is.
		updateListPrefSummary(prefRssInterval, myPrefs.getString("pref_rss_check_interval_key", "60"),
				                                R.array.pref_rss_check_interval_entries,
				                                R.array.pref_rss_check_interval_values);
		
		// Download limit
		String download_limit_str = myPrefs.getString("pref_download_limit_key", "0");
		// A stored "0" shows the unlimited-speed text; any other number, e.g. "512", shows "512 "
		// followed by the speed unit string. The stored string must parse as an integer, or new
		// Integer throws NumberFormatException.
		if(new Integer(download_limit_str)==0)
			prefDownLimit.setSummary(getString(R.string.unlimit_speed));
		else
			prefDownLimit.setSummary(download_limit_str + " " + getString(R.string.speed_KBps));
		
		// Upload limit
		String upload_limit_str = myPrefs.getString("pref_upload_limit_key", "0");
		// Same rule as the download limit, applied to the upload limit.
		if(new Integer(upload_limit_str)==0)
			prefUpLimit.setSummary(this.getString(R.string.unlimit_speed));
		else
			prefUpLimit.setSummary(upload_limit_str + " " + getString(R.string.speed_KBps));

		// Maximum parallel downloads
		updateListPrefSummary(prefMaxDownloading, myPrefs.getString("pref_max_active_download_key", "3"),
                						  R.array.pref_max_active_download_entries, R.array.pref_max_active_download_values);
		
		// Maximum parallel seeding
		updateListPrefSummary(prefMaxSeeding, myPrefs.getString("pref_max_seeding_key", "1"),
  																R.array.pref_max_seeding_entries, R.array.pref_max_seeding_values);
		
		// Maximum seeding time
		updateListPrefSummary(prefSeedTimeLimit, myPrefs.getString("pref_seed_time_limit_key", "3600"),
														R.array.pref_seed_time_limit_entries, R.array.pref_seed_time_limit_values);
		
		// Network Port
		preTorrentPort.setSummary(myPrefs.getString("pref_torrent_port_key", "6890"));

		// Max error Retry Number
		preMaxErrRetry.setSummary(myPrefs.getString("pref_max_error_retry_key", "10"));
		
		// Error Retry Interval
		preErrRetryInterval.setSummary(myPrefs.getString("pref_error_retry_interval_key", "10") + getString(R.string.seconds));
		
		// Connections limit
		preTorrentMaxConn.setSummary(getString(R.string.pref_torrent_max_connection_summary) + "(" 
									 + myPrefs.getString("pref_torrent_max_connection_key", "200") + ")");

		// Default RESULT_CANCELED 
       	mThis.setResult(RESULT_CANCELED);
	}

	/**
	 * The values and entries arrays are parallel. With values {"1","3"} and entries
	 * {"One","Three"}, a prefValue of "3" matches index 1 and the summary becomes "Three". If
	 * nothing matches, the summary is left unchanged.
	 */
	private void updateListPrefSummary(Preference prefCtrl, String prefValue, int entriesId, int valuesId)
	{
		String[] prefValues = this.getResources().getStringArray(valuesId);
		String[] prefEntries = this.getResources().getStringArray(entriesId);
		// The bound is the entries length but values is indexed, so the values array must be at
		// least as long as the entries array.
		for(int i = 0; i < prefEntries.length; i++){
			if(prefValues[i].equals(prefValue)){
				prefCtrl.setSummary(prefEntries[i]);				
				break;
			}
		}		
	}
	
	/**
	 * Called before the framework stores a new value. The result is set to RESULT_OK first, so
	 * even a rejected edit marks the screen as changed.
	 */
	private Preference.OnPreferenceChangeListener mOnPrefChangeListener = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			// Starts as accepted; only the path and numeric branches set it to false, and the
			// connection limit branch returns false directly.
			boolean bRet=true;
			
			mThis.setResult(RESULT_OK);
			
			String prefKey = preference.getKey();
			// compareTo(...) == 0 is string equality on the key; branches are tried in order and
			// at most one runs.
			if(prefKey.compareTo("pref_default_download_path_key") == 0)
			{
				/*
				 	Validate whether save path is valid
				 		If the directory doesn't exist, create it; if that fails, return false and tell user.
				 		If there's no "/" at the end, add one.
				 */
				String sPath = newValue.toString();
				// The "/" appended to sPath only affects the local File checks. The value the
				// framework stores and the summary set below both use newValue unchanged.
				boolean bValid = true;
				
				File file = new File(sPath);
				// An existing path is accepted only if it is a directory.
				if(file.exists())
				{
					if(!file.isDirectory())
					{
						bValid  = false;
						Toast.makeText(mThis, getString(R.string.path_not_valid), Toast.LENGTH_LONG).show();
					}		
					
					// if exists and path is valid, check whether path ends with "/"
					if(sPath.endsWith("/") == false){
						sPath += "/";
					}
				}
				else
				{
					// if not exists, check whether path ends with "/"
					if(sPath.endsWith("/") == false){
						sPath += "/";
					}
				
					// if so, create it.
					File dirFile = new File(sPath);
					// mkdirs also creates missing parents; when it returns false the edit is
					// refused and a short toast is shown.
					if(!dirFile.mkdirs())
					{
						bValid  = false;
						Toast.makeText(mThis, getString(R.string.path_not_valid), Toast.LENGTH_SHORT).show();
					}
				}
				
				// if exist and is valid, update it.
				if(bValid){
					preference.setSummary(newValue.toString());
					bRet = true;
				}
				else{
					bRet=false;
				}
			}
			// numeric values: must be positive integers
			else if(prefKey.compareTo("pref_torrent_port_key") == 0 ||
					prefKey.compareTo("pref_max_error_retry_key") == 0 ||
					prefKey.compareTo("pref_error_retry_interval_key")  == 0 ||
					prefKey.compareTo("pref_torrent_max_connection_key") == 0)
			{
				// Shared check for port, retry count, retry interval and connection limit. Zero,
				// negatives and non-numbers (NumberFormatException is caught below) are all
				// rejected, and so is a port above 65535.
				boolean bValueValid = false;
				// If parsing fails, value stays -1 and bValueValid stays false, so the
				// invalid-value toast is shown. A port of "70000" parses but fails the 65535
				// bound; a connection limit of "70000" passes this check, since that bound applies
				// only to the port key.
				int value = -1;
				try
				{
					value = new Integer(newValue.toString());
					if(value > 0 && (value <= 65535 || prefKey.compareTo("pref_torrent_port_key") != 0))
					{
						bValueValid = true;
					}
				}
				catch(NumberFormatException e)
				{
					e.printStackTrace();
				}
				
				if(bValueValid){
					if(prefKey.compareTo("pref_error_retry_interval_key") == 0){
						preference.setSummary(newValue.toString() + getString(R.string.seconds));
					}
					
					if(prefKey.compareTo("pref_torrent_max_connection_key") == 0){
						
						// The connection limit has its own upper bound. "1500" passes the shared
						// check but is refused here: the too-large toast is shown and false is
						// returned before the summary changes.
						if(value > 999){
							// 错误提示
							Toast.makeText(mThis, getString(R.string.max_connections_too_large), Toast.LENGTH_SHORT).show();
							return false;
						}
						
						preference.setSummary(getString(R.string.pref_torrent_max_connection_summary) + "(" 
			    								+ newValue.toString() + ")");
					}else{
						preference.setSummary(newValue.toString());
					}
					
					bRet = true;
				}else{
					Toast.makeText(mThis, getString(R.string.value_not_valid), Toast.LENGTH_SHORT).show();
					bRet = false;
				}
			}
			// Network Policy
			else if(prefKey.compareTo("pref_use_network_policy") == 0)
			{
				// List preferences need no validation; their summary is refreshed from the same
				// entries and values arrays used in onCreate.
				updateListPrefSummary(preference, newValue.toString(), 
		  					  R.array.pref_use_network_policy_entries, R.array.pref_use_network_policy_values);
			}
			// Search engine
			else if(prefKey.compareTo("pref_search_engine_key") == 0)
			{
				updateListPrefSummary(preference, newValue.toString(), 
						  			 R.array.pref_search_engine_entries, R.array.pref_search_engine_values);
			}
			// Download limit
			else if(prefKey.compareTo("pref_download_limit_key") == 0)
			{
				String download_limit_str = newValue.toString();
				// There is no NumberFormatException handling here, so the value must be an
				// integer. "0" shows the unlimited text; anything else shows the number plus the
				// speed unit.
				if((new Integer(download_limit_str)).intValue() == 0){
					preference.setSummary(getString(R.string.unlimit_speed));
				}else{
					preference.setSummary(download_limit_str + " " + getString(R.string.speed_KBps));
				}
			}
			// Upload limit
			else if(prefKey.compareTo("pref_upload_limit_key") == 0)
			{
				String upload_limit_str = newValue.toString();
				if(new Integer(upload_limit_str).intValue() == 0){
					preference.setSummary(getString(R.string.unlimit_speed));
				}else{
					preference.setSummary(upload_limit_str + " " + getString(R.string.speed_KBps));
				}
				
			}
			// Maximum parallel downloads
			else if(prefKey.compareTo("pref_max_active_download_key") == 0)
			{
				updateListPrefSummary(preference, newValue.toString(), 
									  R.array.pref_max_active_download_entries, R.array.pref_max_active_download_values);
			}
			// Maximum parallel seeding
			else if(prefKey.compareTo("pref_max_seeding_key") == 0)
			{
				updateListPrefSummary(preference, newValue.toString(), 
									  R.array.pref_max_seeding_entries, R.array.pref_max_seeding_values);
			}
			// Maximum seeding time
			else if(prefKey.compareTo("pref_seed_time_limit_key") == 0)
			{
				updateListPrefSummary(preference, newValue.toString(), 
									  R.array.pref_seed_time_limit_entries, R.array.pref_seed_time_limit_values);
			}
			// Themes
			else if(prefKey.compareTo("pref_ui_theme_key") == 0)
			{
				updateListPrefSummary(preference, newValue.toString(), 
									  R.array.pref_ui_theme_entries, R.array.pref_ui_theme_values);
			}
			else if(prefKey.compareTo("pref_rss_check_interval_key") == 0)
			{
				updateListPrefSummary(preference, newValue.toString(), 
									  R.array.pref_rss_check_interval_entries,
									  R.array.pref_rss_check_interval_values);
			}
			// true lets the framework store newValue; false keeps the previous stored value.
			return bRet;
		}
	};

	/**
	 * These lifecycle overrides only call the superclass.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

}
