/*
 * Forwards each broadcast it receives as a network status change: always to DroiDownloaderService,
 * and to DroiDownloader only while its getInstance() is not null.
 */
package com.sybeNor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Connectivity changes, registered by the service. The sticky broadcast delivered on
 * registering is also what makes the service load its saved downloads at start.
 */
public class aReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		DroiDownloaderService.postNetworkStatusChange();
		if (DroiDownloader.getInstance() != null) {
			DroiDownloader.postNetworkStatusChange();
		}
	}
}
