/*
 * Starts AlarmService on every broadcast it receives. The plain intent carries no action, so the
 * service runs its normal periodic check.
 */
package com.sybeNor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The periodic RSS alarm set by BootReceiver: starts AlarmService without the force-check
 * action, so the periodic-check and background-data settings still apply.
 */
public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, AlarmService.class));
	}
}
