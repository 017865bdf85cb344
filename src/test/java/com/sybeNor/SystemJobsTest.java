/*
 * Exercises the app through DroiDownloader and DroiDownloaderService: HTTP downloads, settings,
 * the IP filter, the network policy, notifications, shutdown and recreation. Before each test a
 * SiteServer is started and used as proxy, and a temporary folder becomes the default download
 * path. Each test starts the service (kept in mService) and the activity through start(). It then
 * reaches the service through its AIDL binder, or reads private fields by reflection. Settings are
 * changed on a real SettingsActivity by clicking rows and dialog items, and its result is handed
 * back to the main activity. Most waits poll a condition through AppHost.waitFor.
 */
package com.sybeNor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.sybeNor.stub.SiteServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.Map;

/** HTTP links, settings, IP filter, network policy, notifications, shutdown and saved state, through activity and service. */
@RunWith(RobolectricTestRunner.class)
public class SystemJobsTest {
	/**
	 * A new folder for each test; it holds the download folder, the torrents and the other files,
	 * and is deleted afterwards.
	 */
	@Rule public TemporaryFolder mTmp = new TemporaryFolder();

	private Application mApp;
	private SiteServer mSites;
	/**
	 * The download folder written into the preferences in setUp. Tests check that files appear in
	 * it or vanish from it.
	 */
	private File mDl;
	/**
	 * Null until start() runs, so every test calls start() before using it.
	 */
	private DroiDownloaderService mService;

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		mSites = new SiteServer();
		mSites.start();
		mSites.useAsProxy();
		mDl = mTmp.newFolder("dl");
		// no update check: its dialog would come between the test and the dialogs it drives
		prefs().edit().putString("pref_default_download_path_key", mDl.getPath())
				.putString("pref_auto_check_update_key", "4").commit();
	}

	@After
	public void tearDown() {
		mSites.stop();
	}

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(mApp);
	}

	/**
	 * Starts the service first and keeps it in mService, then launches the main activity. The
	 * controller is returned so a test can send new intents or recreate the activity.
	 */
	private ActivityController<DroiDownloader> start() {
		mService = AppHost.startService();
		return AppHost.launch(AppHost.launcherIntent());
	}

	private String s(int id, Object... args) {
		return mApp.getString(id, args);
	}

	private Notification notification(int id) {
		// Returns null when nothing is posted under the id, which tests use to wait for a
		// notification or to check that it was removed.
		return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	private static String text(Notification n) {
		// Throws NullPointerException when the notification has no EXTRA_TEXT.
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	/** The add_new button with the link on the clipboard: the HTTP dialog it opens. */
	private static Dialog openHttpDialog(DroiDownloader a, String link) {
		((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", link));
		// The click reads the clipboard set just above, so the link must be placed there first.
		a.findViewById(R.id.add_new).performClick();
		return ShadowDialog.getLatestDialog();
	}

	private static void setNetwork(int type, boolean connected) {
		// The NetworkInfo has the given type, subtype 0, is marked available, and is marked
		// connected only when connected is true.
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only the active network changes here; the app hears of it only when a
		// CONNECTIVITY_ACTION broadcast is sent.
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	private static Object field(Object o, String name) throws Exception {
		// getDeclaredField searches only the object's own class, not its superclasses.
		// setAccessible lets private fields be read.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Taps the preference's row on the settings screen. */
	private static void tap(SettingsActivity s, String key) {
		ListView list = s.getListView();
		int i = 0;
		while (list.getAdapter().getItem(i) != s.findPreference(key)) i++;
		// A null view is enough for the list to open the preference as a tap would; idle then runs
		// the posted dialog work.
		list.performItemClick(null, i, i);
		AppHost.idle();
	}

	private static void choose(SettingsActivity s, String key, String value) {
		tap(s, key);
		ListPreference p = (ListPreference) s.findPreference(key);
		// Clicks the dialog entry at the value's index. findIndexOfValue gives -1 for a value not
		// among the entries.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(p.findIndexOfValue(value));
		AppHost.idle();
	}

	private static void type(SettingsActivity s, String key, String value) {
		tap(s, key);
		EditTextPreference p = (EditTextPreference) s.findPreference(key);
		// The text is typed into the preference's own edit field and confirmed with the positive
		// button, so the change listener sees it as it would see user input.
		p.getEditText().setText(value);
		((AlertDialog) p.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
	}

	/** Opens the settings as title_setting does, lets the user act, and returns their result to the activity. */
	private SettingsActivity settings(DroiDownloader a, java.util.function.Consumer<SettingsActivity> user) {
		a.findViewById(R.id.title_setting).performClick();
		// The click must have started SettingsActivity for a result. The recorded request supplies
		// the intent used to build the real screen.
		ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(SettingsActivity.class.getName(), request.intent.getComponent().getClassName());
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, request.intent).setup().get();
		AppHost.idle();
		user.accept(s);
		// The screen finishes before its code and intent are handed back, so the main activity's
		// onActivityResult runs as it would after a real return.
		s.finish();
		shadowOf(a).receiveResult(request.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		AppHost.idle();
		// Returned so the caller can still read the summaries after the screen has closed.
		return s;
	}

	@Test
	public void httpLinkFromClipboardOrShareIsDownloadedRenamedAndAnnounced() throws Exception {
		String url = "http://files.example/music/song.mp3";
		// The server answers this URL with this body, and the saved file is later compared against
		// it.
		mSites.setPage(url, "the served bytes");
		ActivityController<DroiDownloader> c = start();
		DroiDownloader a = c.get();
		Dialog dlg = openHttpDialog(a, url);
		EditText name = (EditText) dlg.findViewById(R.id.http_rename_edit_id);
		assertEquals(url, ((EditText) dlg.findViewById(R.id.http_link_id)).getText().toString());
		// The name field is filled in beforehand with the link's last path segment.
		assertEquals("song.mp3", name.getText().toString());
		name.setText("renamed.mp3");
		dlg.findViewById(R.id.http_download_id).performClick();
		assertEquals(s(R.string.download_is_queued), ShadowToast.getTextOfLatestToast());
		// The dialog closes once the download is queued.
		assertFalse(dlg.isShowing());

		File saved = new File(mDl, "renamed.mp3");
		// The finished toast is the sign that the file is complete before it is read.
		assertTrue(AppHost.waitFor(10000, () -> s(R.string.download_finished).equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("the served bytes", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
		// The media scan reaches MediaScannerConnection.scanFile with the file (Robolectric has no
		// media provider, so the connection logs the path as not scanned).
		assertTrue(AppHost.waitFor(3000, () -> ShadowLog.getLogsForTag("MediaScannerConnection").stream()
				.anyMatch(l -> l.msg.contains(saved.getPath()))));
		// The notification under id 19 carries the renamed file's name and opens the saved file
		// with ACTION_VIEW and type audio/mpeg.
		Notification done = notification(19);
		assertEquals("renamed.mp3" + s(R.string.downloaded_click_watch), text(done));
		Intent open = shadowOf(done.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(saved.getPath(), open.getData().getPath());
		assertEquals("audio/mpeg", open.getType());

		// A link shared from another app opens the same dialog; an emptied name is refused.
		c.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "http://files.example/doc/notes.txt"));
		// Waits until a dialog other than the first one is the latest, meaning the shared link has
		// opened its own dialog.
		assertTrue(AppHost.waitFor(3000, () -> ShadowDialog.getLatestDialog() != dlg));
		Dialog share = ShadowDialog.getLatestDialog();
		EditText shareName = (EditText) share.findViewById(R.id.http_rename_edit_id);
		assertEquals("notes.txt", shareName.getText().toString());
		shareName.setText("");
		share.findViewById(R.id.http_download_id).performClick();
		assertEquals(s(R.string.name_cannot_empty), ShadowToast.getTextOfLatestToast());
		// A refused name leaves nothing in the service queue.
		assertEquals(0, mService._GetQueueDownloadCount());
	}

	@Test
	public void runningHttpDownloadRemovedWithItsFileLeavesNone() throws Exception {
		String url = "http://files.example/video/clip.mp4";
		mSites.setPage(url, "the served bytes");
		start();
		// Goes through the AIDL interface built from onBind as a client would, in the same process
		// as the service.
		IaDownloaderService binder = IaDownloaderService.Stub.asInterface(mService.onBind(new Intent()));
		DownloadItemHttp item;
		synchronized (mSites) {   // the site holds its answer: the download is running
			binder.QueueDownload(url, "clip.mp4");
			// The only queued item is read from the private mDownloadQueue, so its connection and
			// thread can be watched.
			item = (DownloadItemHttp) ((java.util.List<?>) field(mService, "mDownloadQueue")).get(0);
			// A non-null mHttp shows the request has started, so the cancel below reaches a
			// running download.
			assertTrue(AppHost.waitFor(3000, () -> item.mHttp != null));
			// The task id of an HTTP download is the MD5 of its URL, as computed by MyUtils.toMd5.
			binder.CancelDownload(MyUtils.toMd5(url), 1);
		}
		// Once the monitor is released the server can answer. The test waits for the download
		// thread to end before checking the file.
		assertTrue(AppHost.waitFor(5000, () -> !item.mThread.isAlive()));
		assertFalse(new File(mDl, "clip.mp4").exists());
	}

	@Test
	public void settingsReachServiceAndEngineAndRefuseAFileAsFolder() throws Exception {
		DroiDownloader a = start().get();
		// A plain file offered as the download folder; the screen must refuse it.
		File notFolder = mTmp.newFile("plain.txt");
		SettingsActivity s = settings(a, st -> {
			choose(st, "pref_max_active_download_key", "1");
			choose(st, "pref_max_seeding_key", "3");
			type(st, "pref_default_download_path_key", notFolder.getPath());
			// The refusal is shown while the settings screen is still open.
			assertEquals(st.getString(R.string.path_not_valid), ShadowToast.getTextOfLatestToast());
		});
		assertEquals("1", s.findPreference("pref_max_active_download_key").getSummary().toString());
		// After the refusal both the stored preference and the summary keep the old folder.
		assertEquals(mDl.getPath(), prefs().getString("pref_default_download_path_key", null));
		assertEquals(mDl.getPath(), s.findPreference("pref_default_download_path_key").getSummary().toString());

		// After the result reaches the main activity, the service holds the new limits. It also
		// holds the folder with a trailing slash added.
		assertEquals(1, field(mService, "mPrefMaxActiveDownloading"));
		assertEquals(3, field(mService, "mPrefMaxSeeding"));
		assertEquals(mDl.getPath() + "/", field(mService, "mPrefDefaultDownloadPath"));
		// The engine singleton receives the same limits as the service.
		libTorrent engine = libTorrent.getInstance();
		assertEquals(1, field(engine, "mPrefMaxActiveDownloading"));
		assertEquals(3, field(engine, "mPrefMaxSeeding"));
		// a setting changed alone is reloaded too
		settings(a, st -> tap(st, "pref_notify_finished_open_key"));
		// A single toggled setting is enough for the service to reload its preferences, as
		// mPrefNotifyOpen shows.
		assertEquals(false, field(mService, "mPrefNotifyOpen"));
	}

	@Test
	public void ipFilterTurnedOnInSettingsLoadsWithProgressAndCount() throws Exception {
		File ranges = mTmp.newFile("ipfilter.dat");
		// The file holds a comment line, two ranges and one junk line. The loaded toast below
		// expects a count of 2, so only the two ranges count.
		Files.write(ranges.toPath(), ("# blocked ranges\nBad Host:1.2.3.4-1.2.3.9\njunk\n"
				+ "Other Host:10.0.0.1-10.0.0.255\n").getBytes(StandardCharsets.US_ASCII));
		prefs().edit().putString("pref_ip_filtering_path_key", ranges.getPath()).commit();
		Map<String, Object> info = AppHost.info("Kept", 1000);
		File torrent = AppHost.writeTorrent(mTmp.newFile("kept.torrent"), info);
		DroiDownloader a = start().get();
		IaDownloaderService binder = IaDownloaderService.Stub.asInterface(mService.onBind(new Intent()));
		binder.QueueDownload(torrent.getPath(), "kept");
		ListView list = a.getListView();
		assertTrue(AppHost.waitFor(5000, () -> list.getCount() == 1));
		// The user pauses the task before the filter loads; the last check depends on this pause.
		binder.pauseTorrent(AppHost.infoHash(info));
		assertTrue(AppHost.waitFor(5000, () -> AppHost.row(list.getAdapter(), 0, list).contains(s(R.string.status_paused))));
		settings(a, st -> tap(st, "pref_enable_ip_filtering_key"));
		// The tap turned filtering on and the preference was stored.
		assertTrue(prefs().getBoolean("pref_enable_ip_filtering_key", false));

		String loaded = s(R.string.ip_filtering_loaded, 2);
		assertTrue(AppHost.waitFor(10000, () -> loaded.equals(ShadowToast.getTextOfLatestToast())));
		// Takes the last ProgressDialog among all the dialogs shown, since it is already dismissed
		// by now. If none was shown, progress stays null and the next line throws.
		ProgressDialog progress = null;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof ProgressDialog) progress = (ProgressDialog) d;
		assertEquals(s(R.string.loading_ip_filter_data), shadowOf(progress).getMessage().toString());
		// Once loading ends the progress dialog is dismissed.
		assertFalse(progress.isShowing());
		// the engine paused and resumed as a whole keeps the user's pause
		assertFalse(AppHost.waitFor(1000, () -> {
			// For the whole 1000 ms the row must keep its paused status, with an engine report
			// forced at every poll.
			libTorrent.getInstance().forceUpdateProgress();
			return !AppHost.row(list.getAdapter(), 0, list).contains(s(R.string.status_paused));
		}));
	}

	@Test
	public void wifiOnlyRefusesOtherNetworksUnloadsAndReloadsSavedDownloads() throws Exception {
		Map<String, Object> info = AppHost.info("Saved.Show", 1000, 500);
		String id = AppHost.infoHash(info);
		// The torrent is stored as aDownloaderData/<info hash>.torrent under the download folder,
		// where the saved database row points.
		File torrent = AppHost.writeTorrent(new File(mDl, "aDownloaderData/" + id + ".torrent"), info);
		DownloadDbAdapter db = new DownloadDbAdapter(mApp);
		db.open();
		// A database row of the kind the service reads back on start. The end of the test expects
		// this download to be shown as paused.
		db.createDownloadedItem(id, "Saved.Show", "Saved.Show", 1500, 0, torrent.getPath(), "", "01-01 10:00:00", 1, 12, "1;1;");
		db.close();
		// The network policy value this test runs under, with Wi-Fi connected at start.
		prefs().edit().putString("pref_use_network_policy", "1").commit();
		setNetwork(ConnectivityManager.TYPE_WIFI, true);
		DroiDownloader a = start().get();
		ListView list = a.getListView();
		// At start the saved row is loaded into both the list and the service queue.
		assertTrue(AppHost.waitFor(5000, () -> list.getCount() == 1 && mService._GetQueueDownloadCount() == 1));

		// Wi-Fi that drops (present, not connected), then another network: the service unloads the
		// queue, the list empties without a word, and the HTTP dialog is refused.
		String url = "http://files.example/x.bin";
		mSites.setPage(url, "x");
		Dialog dlg = openHttpDialog(a, url);
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
			// Wi-Fi gets connected false and the mobile network gets connected true. The loop
			// therefore covers both a Wi-Fi that is present but down and a working other network.
			setNetwork(type, type != ConnectivityManager.TYPE_WIFI);
			// Toasts are reset so that the count below can show that the network change itself
			// showed none.
			ShadowToast.reset();
			// Only this broadcast makes the app notice the change that setNetwork made.
			mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			assertTrue(AppHost.waitFor(3000, () -> list.getCount() == 0 && mService._GetQueueDownloadCount() == 0));
			assertEquals(0, ShadowToast.shownToastCount());
			// The dialog opened while Wi-Fi was up is still there, and its download button is now
			// refused.
			dlg.findViewById(R.id.http_download_id).performClick();
			AppHost.idle();
			assertEquals(s(R.string.wifi_not_connected), ShadowToast.getTextOfLatestToast());
			assertEquals(0, mService._GetQueueDownloadCount());
		}

		// Back on Wi-Fi the saved download is loaded again, still paused.
		setNetwork(ConnectivityManager.TYPE_WIFI, true);
		// Back on Wi-Fi the same broadcast triggers the reload.
		mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(AppHost.waitFor(5000, () -> list.getCount() == 1 && mService._GetQueueDownloadCount() == 1));
		String row = AppHost.row(list.getAdapter(), 0, list);
		assertTrue(row, row.contains("Saved.Show") && row.contains(s(R.string.status_paused)));
	}

	@Test
	public void shutdownOutlastedByAnEngineReportEndsItsThread() throws Exception {
		File torrent = AppHost.writeTorrent(mTmp.newFile("slow.torrent"), AppHost.info("Slow", 1000));
		start();
		IaDownloaderService.Stub.asInterface(mService.onBind(new Intent())).QueueDownload(torrent.getPath(), "slow");
		// The engine's progress thread must be running before it can be caught in a post.
		assertTrue(AppHost.waitFor(5000, () -> libTorrent.getInstance().updateProgressRunning()));
		// a report held up (its post to the main thread waits) until the shutdown has stopped waiting for it
		Thread progress = libTorrent.getInstance().mTorrentProgressUpdateThread;
		// MessageQueue.enqueueMessage synchronizes on the queue, so holding this monitor makes any
		// post to the main thread wait.
		synchronized (Looper.getMainLooper().getQueue()) {
			libTorrent.getInstance().forceUpdateProgress();
			// The BLOCKED state shows the progress thread is stuck at its post while shutdown is
			// called.
			assertTrue(AppHost.waitFor(3000, () -> progress.getState() == Thread.State.BLOCKED));
			libTorrent.getInstance().shutdown(0);
		}
		// Once the monitor is released, the thread must end within 3000 ms.
		progress.join(3000);
		assertFalse(progress.isAlive());
	}

	@Test
	public void ongoingNotificationCountsTasksAndFinishedTorrentOpensItsFolder() throws Exception {
		Map<String, Object> info = AppHost.info("HolidayPictures2012", 300, 200);
		File folder = new File(mDl, "HolidayPictures2012");
		folder.mkdirs();
		// f0.bin and f1.bin under the torrent's folder match the 300 and 200 byte sizes given to
		// AppHost.info.
		Files.write(new File(folder, "f0.bin").toPath(), new byte[300]);
		Files.write(new File(folder, "f1.bin").toPath(), new byte[200]);
		File torrent = AppHost.writeTorrent(mTmp.newFile("holiday.torrent"), info);
		DroiDownloader a = start().get();
		// The ongoing notification under id 18 exists as soon as the service and activity have
		// started, and it opens the main activity.
		Notification ongoing = notification(18);
		assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(DroiDownloader.class.getName(), shadowOf(ongoing.contentIntent).getSavedIntent().getComponent().getClassName());

		IaDownloaderService binder = IaDownloaderService.Stub.asInterface(mService.onBind(new Intent()));
		assertEquals(0, binder.QueueDownload(torrent.getPath(), "holiday"));
		String zero = MyUtils.fileSizeToString(0);
		// With one task queued, the status text counts 1 task and formats zero for both amounts.
		assertEquals(s(R.string.status_bar_info, 1, zero, zero), text(notification(18)));

		// All its data is present: it seeds, and after the seed time limit (1 hour) it finishes.
		ListView list = a.getListView();
		libTorrent.getInstance().forceUpdateProgress();
		assertTrue(AppHost.waitFor(10000, () -> list.getCount() == 1
				&& AppHost.row(list.getAdapter(), 0, list).contains(s(R.string.seeding))));
		// idleFor advances the main looper's clock by an hour and runs the delayed tasks that fall
		// due, instead of waiting an hour.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
		assertTrue(AppHost.waitFor(3000, () -> notification(19) != null));
		Notification done = notification(19);
		// The 19-character name "HolidayPictures2012" is cut to its first 13 characters,
		// "HolidayPictur", followed by "...".
		assertEquals("HolidayPictur..." + s(R.string.downloaded_click_watch), text(done));
		assertTrue((done.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		Intent open = shadowOf(done.contentIntent).getSavedIntent();
		// A finished torrent with a folder opens that folder with the Browse action and folder
		// type, not with ACTION_VIEW on a file.
		assertEquals("com.sybeNor.Browse", open.getAction());
		assertEquals("application/folder", open.getType());
		assertEquals(folder.getPath(), open.getData().getPath());
		// After the task finishes, the ongoing notification counts 0 tasks.
		assertEquals(s(R.string.status_bar_info, 0, zero, zero), text(notification(18)));
	}

	/** The host's part of System.exit: a security manager that turns the exit into this exception. */
	static class ExitTrapped extends SecurityException {
		/**
		 * The status passed to System.exit, which the test expects to be 0.
		 */
		final int mStatus;

		ExitTrapped(int status) {
			mStatus = status;
		}
	}

	@Test
	public void shutdownSavesEveryItemAndExits() throws Exception {
		Map<String, Object> halfInfo = AppHost.info("Half.Done", 1000);
		Map<String, Object> pausedInfo = AppHost.info("Held.One", 400);
		// 500 bytes on disk for a single 1000-byte file, so the row shows (50%).
		Files.write(new File(mDl, "Half.Done").toPath(), new byte[500]);
		File half = AppHost.writeTorrent(mTmp.newFile("half.torrent"), halfInfo);
		File paused = AppHost.writeTorrent(mTmp.newFile("paused.torrent"), pausedInfo);
		DroiDownloader a = start().get();
		IaDownloaderService binder = IaDownloaderService.Stub.asInterface(mService.onBind(new Intent()));
		binder.QueueDownload(half.getPath(), "half");
		binder.QueueDownload(paused.getPath(), "paused");
		String halfId = AppHost.infoHash(halfInfo), pausedId = AppHost.infoHash(pausedInfo);
		ListView list = a.getListView();
		assertTrue(AppHost.waitFor(10000, () -> list.getCount() == 2));
		binder.pauseTorrent(pausedId);
		libTorrent.getInstance().forceUpdateProgress();
		assertTrue(AppHost.waitFor(10000, () -> AppHost.texts(list).contains("(50%)") && AppHost.texts(list).contains(s(R.string.status_paused))));

		a.findViewById(R.id.title_shutdown).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(s(R.string.confirm_shutdown), shadowOf(confirm).getMessage().toString());
		// Every permission is allowed, including the one setSecurityManager itself checks, so only
		// checkExit throws.
		SecurityManager host = new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new ExitTrapped(status);
			}
		};
		ExitTrapped exit = null;
		System.setSecurityManager(host);
		try {
			// The exit may be raised inside looper work, so it can arrive either directly or
			// wrapped in the cause chain of another RuntimeException.
			confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// The looper runs for up to 10 s; the exit is expected to end this early by throwing.
			AppHost.waitFor(10000, () -> false);
		} catch (RuntimeException e) {
			// The walk starts at e itself, which also covers an ExitTrapped that is thrown
			// unwrapped.
			for (Throwable t = e; t != null && exit == null; t = t.getCause())
				if (t instanceof ExitTrapped) exit = (ExitTrapped) t;
			// Any other failure is rethrown unchanged.
			if (exit == null) throw e;
		} finally {
			// Cleared in finally, so a failed test does not leave exits trapped for later tests.
			System.setSecurityManager(null);
		}
		// If no exit came, exit is still null and this line throws.
		assertEquals(0, exit.mStatus);
		assertTrue(a.isFinishing());
		assertNull(notification(18));

		DownloadDbAdapter db = new DownloadDbAdapter(mApp);
		db.open();
		// fetchDownloaded returns a cursor on the saved row. Column 9 holds the state and column 4
		// holds the 500 bytes that were on disk.
		Cursor row = db.fetchDownloaded(halfId);
		assertEquals(3, row.getInt(9));
		assertEquals(500, row.getLong(4));
		row.close();
		row = db.fetchDownloaded(pausedId);
		assertEquals(12, row.getInt(9));
		row.close();
		db.close();
	}

	@Test
	public void recreatedScreenKeepsSearchResultsAndRssView() {
		// The disclaimer preference is set to true before the activity starts.
		prefs().edit().putBoolean("pref_accept_disclaimer_key", true).commit();
		ActivityController<DroiDownloader> c = start();
		DroiDownloader a = c.get();
		a.findViewById(R.id.search).performClick();
		((EditText) a.findViewById(R.id.search_keywords_id)).setText("ubuntu 12.04");
		// The search button is clicked once before the keywords are typed and once after.
		a.findViewById(R.id.search).performClick();
		// SiteServer's answer gives two result rows.
		assertTrue(AppHost.waitFor(10000, () -> a.getListView().getCount() == 2));

		// recreate destroys and rebuilds the activity, so a new instance must restore the search
		// adapter, its rows and the typed keywords.
		DroiDownloader b = c.recreate().get();
		AppHost.idle();
		ListView list = b.getListView();
		assertTrue(b != a && list.getAdapter() instanceof SearchListAdapter);
		assertEquals(2, list.getCount());
		assertTrue(AppHost.row(list.getAdapter(), 0, list).contains("Ubuntu 12.04 LTS Desktop i386"));
		assertEquals("ubuntu 12.04", ((EditText) b.findViewById(R.id.search_keywords_id)).getText().toString());

		b.findViewById(R.id.title_rss).performClick();
		// A second recreate after switching to the RSS view must restore the RSS adapter instead.
		DroiDownloader r = c.recreate().get();
		AppHost.idle();
		assertTrue(r.getListView().getAdapter() instanceof com.sybeNor.rss.RssFeedListAdapter);
	}
}
