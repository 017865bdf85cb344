/*
 * Starts the service and launches the main activity with the launcher intent, lets the main looper
 * run for three seconds, and prints the title bar, the daemon status and the list rows. The test
 * asserts nothing. The SiteServer is stopped in finally, so a failed launch does not leave it
 * running.
 */
package com.sybeNor;

import android.widget.ListView;
import android.widget.TextView;

import com.sybeNor.stub.SiteServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does the host's part only (the web sites' stand-in, the bound service, the launcher
 * intent, the main looper) and prints what the main screen shows. Run it with
 * `mvn test -Dtest=StartExample`; its name keeps it out of the plain `mvn test` run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void start() throws Exception {
		SiteServer sites = new SiteServer();
		sites.start();
		sites.useAsProxy();
		try {
			AppHost.startService();
			DroiDownloader activity = AppHost.launch(AppHost.launcherIntent()).get();
			// The condition never holds, so this waits for the full 3000 ms before the screen is
			// read.
			AppHost.waitFor(3000, () -> false);
			System.out.println("Title bar: " + ((TextView) activity.findViewById(R.id.title_bar)).getText());
			System.out.println("Status:    " + ((TextView) activity.findViewById(R.id.daemon_status)).getText());
			ListView list = activity.getListView();
			System.out.println("Rows:      " + list.getCount());
			// Each row is printed as the text that AppHost.rows builds for it.
			for (String row : AppHost.rows(list)) {
				System.out.println("  " + row);
			}
		} finally {
			sites.stop();
		}
	}
}
