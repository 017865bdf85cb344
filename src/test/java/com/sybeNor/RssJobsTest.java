/*
 * Drives the RSS jobs end to end through the launched activity. A SiteServer started in setUp
 * serves the feeds and torrent files, and DownloadDbAdapter rows seed feeds and are read back from
 * the database. The helpers click views, long-press list rows, pick menu entries and fill dialogs,
 * and each one calls AppHost.idle so posted work finishes before any assertion. AlarmService is
 * never run on its own: runAlarmService picks its started intent and calls onHandleIntent on the
 * test thread.
 */
package com.sybeNor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.sybeNor.ifies.RssParser;
import com.sybeNor.rss.RssItemListAdapter;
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
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The RSS jobs through the activity, AlarmService, the receivers and the web-site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RssJobsTest {
	@Rule public TemporaryFolder mTmp = new TemporaryFolder();

	private Application mApp;
	private SiteServer mSites;
	private File mDl;
	private DroiDownloader mActivity;

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		mDl = mTmp.newFolder("dl");
		// Downloads land under mDl, where the last test looks for the fetched .torrent.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("pref_default_download_path_key", mDl.getPath())
				.putBoolean("pref_accept_disclaimer_key", true).commit();
		mSites = new SiteServer();
		mSites.start();
		// Switched in before the service starts, so every fetch the app makes goes to this server.
		mSites.useAsProxy();
		AppHost.startService();
	}

	@After
	public void tearDown() {
		mSites.stop();
	}

	private void addFeedRow(String name, String url, int auto, String lastNew) {
		DownloadDbAdapter db = new DownloadDbAdapter(mApp);
		db.open();
		// Only name, url, auto and lastNew vary between tests; total and new counts start at 0.
		db.createRssItem(name, url, auto, 0, 0, lastNew, "NA", 0, 0, 0, "");
		db.close();
	}

	/** The rss_settings rows: "title|url|auto|lastNew|total|newCount". */
	private List<String> feeds() {
		List<String> rows = new ArrayList<String>();
		DownloadDbAdapter db = new DownloadDbAdapter(mApp);
		db.open();
		Cursor c = db.fetchRss();
		// Reads the current row before moving, so a cursor that is not null is expected to already
		// be on its first row.
		for (boolean more = c != null; more; more = c.moveToNext())
			rows.add(c.getString(1) + "|" + c.getString(2) + "|" + c.getInt(3) + "|" + c.getString(6) + "|" + c.getInt(9) + "|" + c.getInt(10));
		if (c != null) c.close();
		db.close();
		return rows;
	}

	private ListView list() {
		return mActivity.getListView();
	}

	private String rows() {
		return AppHost.rows(list()).toString();
	}

	private void click(int id) {
		mActivity.findViewById(id).performClick();
		AppHost.idle();
	}

	/** Long-presses a row and picks an entry of its menu. */
	private void longPress(int pos, int entry) {
		// Calls the listener directly with a null view and requires it to return true, which means
		// the press was handled.
		assertTrue(list().getOnItemLongClickListener().onItemLongClick(list(), null, pos, pos));
		AppHost.idle();
		// entry is the index in the menu that the long press opened.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
		AppHost.idle();
	}

	private void tap(int pos) {
		list().performItemClick(null, pos, pos);
		AppHost.idle();
	}

	/** Fills the add/edit feed dialog and presses its add button. */
	private Dialog fillFeedDialog(String name, String link, boolean auto) {
		// The latest dialog is the one the previous click opened, both for adding and for editing.
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.rss_name_id)).setText(name);
		((EditText) d.findViewById(R.id.rss_link_id)).setText(link);
		((CheckBox) d.findViewById(R.id.rss_auto_download_id)).setChecked(auto);
		d.findViewById(R.id.add_rss_id).performClick();
		AppHost.idle();
		return d;
	}

	private String text(Dialog d, int id) {
		return ((EditText) d.findViewById(id)).getText().toString();
	}

	/** Which item rows show the "new" mark. */
	private String marks() {
		String s = "";
		for (int i = 0; i < list().getCount(); i++) {
			// Each row is built fresh with a null convertView, so no recycled icon leaks in. The
			// result reads like true,false, for each row in order.
			ImageView icon = (ImageView) list().getAdapter().getView(i, null, list()).findViewById(R.id.rssitem_new);
			s += (shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.icon_new) + ",";
		}
		return s;
	}

	private void openFeed(int pos, int items) {
		tap(pos);
		// Polls for up to 10 s until the list switches to RssItemListAdapter with the expected
		// number of items fetched from the server.
		assertTrue(rows(), AppHost.waitFor(10000, () -> list().getAdapter() instanceof RssItemListAdapter && list().getCount() == items));
	}

	/** Runs the AlarmService that was started last, as Android runs an IntentService. */
	private void runAlarmService(String action) {
		Intent started;
		// Skips any other services started earlier until it reaches an AlarmService intent.
		do started = shadowOf(mApp).getNextStartedService();
		while (!started.getComponent().getClassName().equals(AlarmService.class.getName()));
		assertEquals(action, started.getAction());
		// Because onHandleIntent runs on this thread, the database and notification changes are
		// done when this call returns.
		Robolectric.buildIntentService(AlarmService.class, started).create().get().onHandleIntent(started);
	}

	@Test
	public void feedsListAddFromLastSearchEditAndRemove() throws Exception {
		// Seeded before launch, so the list already holds one feed when the RSS view opens.
		addFeedRow("Old feed", "http://feeds.example/old.xml", 0, "");
		mActivity = AppHost.launch(AppHost.launcherIntent()).get();
		click(R.id.title_rss);
		assertTrue(rows(), list().getCount() == 1 && rows().contains("Old feed"));

		click(R.id.add_new);
		Dialog d = fillFeedDialog("", "http://feeds.example/shows.xml", true);
		// An empty name is rejected with a toast, and dialog 3 stays open.
		assertEquals(mActivity.getString(R.string.name_cannot_empty), ShadowToast.getTextOfLatestToast());
		assertTrue(d == shadowOf(mActivity).getDialogById(3) && d.isShowing());
		fillFeedDialog("Shows", "http://feeds.example/shows.xml", true);
		assertNull(shadowOf(mActivity).getDialogById(3)); // removed once saved

		// a search, then add_new in the RSS view offers that search as a feed
		click(R.id.search);
		((EditText) mActivity.findViewById(R.id.search_keywords_id)).setText("ubuntu");
		// The search button is clicked on both sides of typing the keywords; the list then has to
		// show two results.
		click(R.id.search);
		assertTrue(rows(), AppHost.waitFor(10000, () -> list().getCount() == 2));
		click(R.id.title_rss);
		click(R.id.add_new);
		d = ShadowDialog.getLatestDialog();
		// The dialog comes prefilled with a name and a link that both carry the last search's
		// keyword.
		assertEquals("KickassTorrents ubuntu", text(d, R.id.rss_name_id));
		assertEquals("http://kickass.to/usearch/ubuntu/?rss=1", text(d, R.id.rss_link_id));
		d.findViewById(R.id.add_rss_id).performClick();
		AppHost.idle();
		// Only Shows has auto set to 1; the feed added from the search keeps 0 because its
		// checkbox was never ticked.
		assertEquals(Arrays.asList("Old feed|http://feeds.example/old.xml|0||0|0", "Shows|http://feeds.example/shows.xml|1||0|0",
				"KickassTorrents ubuntu|http://kickass.to/usearch/ubuntu/?rss=1|0||0|0"), feeds());

		longPress(1, 1); // Edit
		d = ShadowDialog.getLatestDialog();
		assertEquals("Shows", text(d, R.id.rss_name_id));
		// Saving the edit also turns auto off, which the stored row shows as 0.
		fillFeedDialog("Shows HD", "http://feeds.example/hd.xml", false);
		// The row on screen has to update as well as the database.
		assertTrue(AppHost.texts(list().getChildAt(1)).startsWith("Shows HD")); // the row on screen
		longPress(0, 2); // Remove, then confirm
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		// Old feed is gone and Shows HD now leads; both remaining rows keep empty lastNew and zero
		// counts.
		assertEquals(Arrays.asList("Shows HD|http://feeds.example/hd.xml|0||0|0",
				"KickassTorrents ubuntu|http://kickass.to/usearch/ubuntu/?rss=1|0||0|0"), feeds());
		assertTrue(rows(), list().getCount() == 2 && rows().startsWith("[Shows HD") && !rows().contains("Old feed"));
	}

	@Test
	public void feedItemsListRefreshMarkReadViewAndDownload() throws Exception {
		String url = "http://feeds.example/show.xml";
		// Items are passed newest first, and the list shows them in that order.
		mSites.addFeed(url, "Show S01E02", "Show S01E01");
		addFeedRow("Show", url, 0, "");
		mActivity = AppHost.launch(AppHost.launcherIntent()).get();
		click(R.id.title_rss);
		openFeed(0, 2);
		assertTrue(rows(), rows().startsWith("[Show S01E02") && rows().contains(", Show S01E01"));
		assertEquals("true,true,", marks());

		longPress(0, 1); // Mark read
		assertEquals("false,false,", marks());
		String read = feeds().get(0);
		// Marking read stores the newest item's link as lastNew, with a total of 2 and 0 new.
		assertTrue(read, read.matches("Show\\|" + url + "\\|0\\|http://feeds.example/torrent/\\d+/show-s01e02/\\|2\\|0"));

		// a new item; Refresh checks every feed in AlarmService and saves the count
		mSites.addFeed(url, "Show S01E03");
		// Back leaves the item list for the feed list, where entry 0 of the long-press menu is
		// Refresh.
		mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(rows(), rows().startsWith("[Show"));
		longPress(0, 0);
		// The refresh only starts AlarmService with the force-check action; the check itself runs
		// here.
		runAlarmService("com.sybeNor.RSS_FORCE_CHECK");
		// lastNew is unchanged, the total rises to 3, and one item counts as new.
		assertTrue(feeds().get(0), feeds().get(0).endsWith("/show-s01e02/|3|1"));
		openFeed(0, 3);
		// Only E03, the first row, still carries the new mark.
		assertEquals("true,false,false,", marks());

		longPress(0, 2); // View
		Intent view = shadowOf(mApp).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// View opens the item's page link, not the .torrent file.
		assertTrue(view.getDataString(), view.getDataString().matches("http://feeds.example/torrent/\\d+/show-s01e03/"));

		tap(0); // download: the .torrent is fetched, then the file selection opens
		assertTrue(AppHost.waitFor(10000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("show-s01e03.mkv")));
		// The fetched file goes under aDownloaderTmp in mDl and is named after the item's title.
		assertTrue(new File(mDl, "aDownloaderTmp/Show S01E03.torrent").isFile());
	}

	@Test
	public void periodicCheckNotifiesAndAutoDownloads() throws Exception {
		String news = "http://feeds.example/news.xml", auto = "http://feeds.example/auto.xml";
		mSites.addFeed(news, "News 1");
		mSites.addFeed(auto, "Ep 1");
		// The feed is parsed now so that its only item's link can serve as lastNew, leaving only
		// later items to count as new.
		RssParser read = new RssParser(news); // the user has read News up to its item
		read.parse();
		addFeedRow("News", news, 0, read.getChannel().getItems().get(0).getTheLink());
		addFeedRow("Auto", auto, 1, "");
		shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
		// periodic check off: drops the alarm manager that BootReceiver keeps statically from an earlier test
		mApp.sendBroadcast(new Intent("com.sybeNor.UPDATE_ALARM"));

		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("pref_rss_periodic_check_key", true)
				.putString("pref_rss_check_interval_key", "15").commit();
		// The boot broadcast schedules the alarm from the preferences: 15 minutes becomes 15 *
		// 60000 = 900000 ms.
		mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		AppHost.idle();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
		assertEquals(15 * 60000L, alarm.getIntervalMs());

		// first check: nothing new; the new auto-download feed takes its newest item as its mark
		alarm.operation.send();
		AppHost.idle();
		runAlarmService(null);
		NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification 6 is absent and no activity starts, so the first check reports nothing.
		assertNull(shadowOf(nm).getNotification(6));
		assertNull(shadowOf(mApp).getNextStartedActivity());
		// An auto feed with an empty lastNew adopts its newest item as the mark, with a total of 1
		// and 0 new, and downloads nothing.
		assertTrue(feeds().toString(), feeds().get(1).matches("Auto\\|" + auto + "\\|1\\|http://feeds.example/torrent/\\d+/ep-1/\\|1\\|0"));

		mSites.addFeed(news, "News 3", "News 2");
		mSites.addFeed(auto, "Ep 3", "Ep 2");
		alarm.operation.send();
		AppHost.idle();
		runAlarmService(null);
		Notification n = shadowOf(nm).getNotification(6);
		assertEquals("2 new items in your RSS feeds", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// New items of the auto feed become an AddMultiples activity intent rather than a
		// notification entry.
		Intent add = shadowOf(mApp).getNextStartedActivity();
		assertEquals("com.sybeNor.AddMultiples", add.getAction());
		// Names and URLs come newest first, and urls matches names index by index.
		assertEquals(Arrays.asList("Ep 3", "Ep 2"), add.getStringArrayListExtra("com.sybeNor.TorrentNames"));
		List<String> urls = add.getStringArrayListExtra("com.sybeNor.TorrentUrls");
		assertTrue(urls.toString(), urls.get(0).endsWith("/ep-3.torrent") && urls.get(1).endsWith("/ep-2.torrent"));

		// tapping the notification opens the feed list; the auto-download intent then queues the torrents
		ActivityController<DroiDownloader> controller = AppHost.launch(shadowOf(n.contentIntent).getSavedIntent());
		mActivity = controller.get();
		// news_and_total with 2 and 3 means 2 new items out of 3 in the News feed.
		assertTrue(rows(), rows().contains("News") && rows().contains(mActivity.getString(R.string.news_and_total, 2, 3)));
		// Delivers the AddMultiples intent to the running activity.
		controller.newIntent(add);
		click(R.id.title_downloading);
		assertTrue(rows(), AppHost.waitFor(15000, () -> {
			// Forces a progress update on each poll so the downloading list refreshes within the
			// 15 s wait.
			libTorrent.getInstance().forceUpdateProgress();
			return list().getCount() == 2 && rows().contains("ep-3.mkv") && rows().contains("ep-2.mkv");
		}));

		// periodic check off again: the alarm is cancelled
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("pref_rss_periodic_check_key", false).commit();
		mApp.sendBroadcast(new Intent("com.sybeNor.UPDATE_ALARM"));
		AppHost.idle();
		// Turning the preference off and sending UPDATE_ALARM leaves no scheduled alarm.
		assertNull(alarms.peekNextScheduledAlarm());
	}
}
