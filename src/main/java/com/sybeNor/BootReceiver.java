/*
 * Schedules or cancels a repeating broadcast to AlarmReceiver according to the stored RSS
 * preferences whenever a broadcast arrives. The alarm manager and pending intent sit in static
 * fields shared by both static methods. startAlarm reads the static preference fields, so
 * loadPreferences must run first.
 */
package com.sybeNor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

/**
 * Receiver that schedules or cancels the periodic RSS check alarm
 */
public class BootReceiver extends BroadcastReceiver {	
	private static AlarmManager mgr=null;
	private static PendingIntent pi=null;
	
	private static final String LOG_NAME = "Boot receiver";


	private static int mPrefRssCheckInterval = 10;
	private static boolean mPrefRssPeriodicCheck = false;

	
	@Override
	public void onReceive(Context context, Intent intent) {
		loadPreferences(context);
		if (mPrefRssPeriodicCheck && mPrefRssCheckInterval>0)
			startAlarm(context);
		else
			cancelAlarm(context);
	}
	
	
	
	/**
	 * When nothing is cached, it builds a matching pending intent so that cancel can find the
	 * alarm. It then clears the cache, so the next start builds both again.
	 */
	public static void cancelAlarm(Context context) {
		if (mgr == null){
			mgr=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			Intent i = new Intent(context, AlarmReceiver.class);
			pi=PendingIntent.getBroadcast(context, 0, i, 0);
		}
		if (mgr != null) {
			mgr.cancel(pi);
			mgr = null;
			pi = null;
		}
	}

	public void loadPreferences(Context context){
		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		BootReceiver.mPrefRssCheckInterval = Integer.valueOf(myPrefs.getString("pref_rss_check_interval_key", "60"));
		BootReceiver.mPrefRssPeriodicCheck = myPrefs.getBoolean("pref_rss_periodic_check_key", false);
	}
	
	public static void startAlarm(Context context) {
		if (!mPrefRssPeriodicCheck || mPrefRssCheckInterval<=0)
			return;
		
		// Converts minutes to milliseconds; 60 gives 3,600,000.
		long invertal = 1 * mPrefRssCheckInterval * 60 * 1000;  // mPrefRssCheckInterval is in minutes
		if (mgr == null){
			mgr=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			Intent i = new Intent(context, AlarmReceiver.class);
			pi=PendingIntent.getBroadcast(context, 0, i, 0);
		}
		// The first run comes 10 seconds from now on the elapsed clock, which does not wake the
		// device. setRepeating replaces an earlier alarm that uses the same pending intent.
		mgr.setRepeating(
				AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime()+10000,
				invertal, pi);											
	}
}
