/*
 * Drives the downloader's add and queue paths end to end under Robolectric: each test seeds
 * preferences or the downloaded table, starts the service and activity through AppHost, then feeds
 * intents, taps and dialog clicks and waits for list rows, toasts and database rows. A SiteServer
 * started in setUp is used as proxy for the app's HTTP fetches and can be switched to failing. The
 * download path preference points at a fresh temporary folder per test. Every wait goes through
 * await, which runs the main looper one message at a time while the engine's and fetchers' threads
 * work, and start must run before any helper that reads activity.
 */
package com.sybeNor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sybeNor.stub.SiteServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Jobs 1, 2, 3, 5 and 6: the start with the saved history, adding torrents and magnet links, fetching a .torrent, the queue. */
@RunWith(RobolectricTestRunner.class)
public class AddJobsTest {
	/**
	 * A fresh folder per test, so the download path, its aDownloaderData backups and
	 * aDownloaderTmp fetches never carry over between tests.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private File dl;
	private SiteServer sites;
	/**
	 * Set by start; the list, toast and dialog helpers read it, so they only work after start.
	 */
	private DroiDownloader activity;

	@Before
	public void setUp() throws Exception {
		dl = tmp.newFolder("dl");
		sites = new SiteServer();
		sites.start();
		// With the server as proxy, the example hosts used below are answered by SiteServer rather
		// than the network.
		sites.useAsProxy();
		// Every download and backup path asserted below lies under dl because of this preference.
		pref("pref_default_download_path_key", dl.getPath());
	}

	@After
	public void tearDown() {
		// Each test starts its own server, so each one is stopped here.
		sites.stop();
	}

	/**
	 * Only Boolean and String values are stored; any other type fails the cast to String. commit
	 * writes synchronously, so the service and activity started afterwards read the value.
	 */
	private void pref(String key, Object value) {
		if (value instanceof Boolean)
			PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, (Boolean) value).commit();
		else
			PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, (String) value).commit();
	}

	private ActivityController<DroiDownloader> start(Intent intent) {
		// The service comes first so the bind made while the activity starts finds it registered.
		AppHost.startService();
		ActivityController<DroiDownloader> controller = AppHost.launch(intent);
		activity = controller.get();
		return controller;
	}

	private static Intent view(String uri) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
	}

	/**
	 * Runs the UI queue a message at a time while worker threads run, until the condition holds or
	 * the time is up; fails if the queue never idles. After each message it does the host's part
	 * that Robolectric leaves out: Android's removeDialog also dismisses the dialog (running its
	 * dismiss listener), Robolectric's only forgets it.
	 */
	private boolean await(long millis, BooleanSupplier condition) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + millis;
		while (true) {
			// n caps one drain at 5000 messages, so a queue that keeps refilling itself fails the
			// test instead of hanging it.
			for (int n = 0; !looper.isIdle(); n++) {
				assertTrue("the UI queue idles", n < 5000);
				looper.runOneTask();
				// After every message, a selection dialog still showing but no longer held by the
				// activity under dialog id 1 or 2 is dismissed, so its dismiss listener runs as it
				// would on a device.
				for (Dialog d : ShadowDialog.getShownDialogs())
					if (d.isShowing() && d.findViewById(R.id.select_tfiles_download_id) != null
							&& shadowOf(activity).getDialogById(1) != d && shadowOf(activity).getDialogById(2) != d)
						d.dismiss();
			}
			// The condition is checked only after a full drain, so await(0, () -> true) just
			// drains the queue once and returns.
			if (condition.getAsBoolean()) return true;
			if (System.currentTimeMillis() > end) return false;
			// Each round moves the emulated clock 100 ms while sleeping at least 20 ms of real
			// time, so delayed messages such as retry timers come due up to five times faster than
			// real time: a 3000 ms wait can cover about 15 s of emulated time.
			ShadowSystemClock.advanceBy(Duration.ofMillis(100));
			try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
		}
	}

	private List<String> rows() {
		return AppHost.rows(activity.getListView());
	}

	private int rowOf(String text) {
		List<String> rows = rows();
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i).contains(text)) return i;
		return -1;
	}

	/** Waits for a row of the current list that holds every text. */
	private void awaitRow(String... texts) {
		// The failure message lists the rows last seen; the 10 s limit is real time.
		assertTrue(String.join(",", texts) + " in " + rows(), await(10000, () -> rows().stream()
				.anyMatch(row -> Arrays.stream(texts).allMatch(row::contains))));
	}

	private void tapRow(int pos) {
		// Clicks with no row view; the list's item listener gets only the position and id.
		activity.getListView().performItemClick(null, pos, pos);
	}

	/** The file selection dialog once it shows. */
	private Dialog awaitDialog() {
		// Only a showing dialog that has the download button counts, so other dialogs don't end
		// the wait.
		assertTrue(await(10000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.select_tfiles_download_id) != null));
		return ShadowDialog.getLatestDialog();
	}

	private void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		// Drains the queue so what the click posted, such as a toast or a new list, is in place
		// for the next assertion.
		await(0, () -> true);
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static void check(ListView files, int pos) {
		// Builds a detached row view and clicks its checkbox; the size text asserted afterwards
		// shows the click still changes the dialog's selection.
		files.getAdapter().getView(pos, null, files).findViewById(R.id.result_check).performClick();
	}

	private void awaitToast(int id) {
		String expect = activity.getString(id);
		assertTrue(expect + " / " + ShadowToast.getTextOfLatestToast(),
				await(5000, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(expect)));
		// Clearing the latest toast keeps a later wait from matching this one.
		ShadowToast.reset();
	}

	/** The row of the downloaded table as "title|url|extra", or null. */
	private String dbRow(String id) {
		// A new adapter is opened and closed for each read, so this can be polled from inside
		// await.
		DownloadDbAdapter db = new DownloadDbAdapter(app);
		db.open();
		Cursor c = db.fetchDownloaded(id);
		// A null cursor means no row for the id, which keeps awaitDbRow waiting.
		String row = c == null ? null : c.getString(1) + "|" + c.getString(5) + "|" + c.getString(10);
		if (c != null) c.close();
		db.close();
		return row;
	}

	private void awaitDbRow(String id, String row) {
		// The whole joined row is compared, so a wrong file selection in the extra column fails as
		// well.
		assertTrue(row + " / " + dbRow(id), await(5000, () -> row.equals(dbRow(id))));
	}

	/** Saved rows as the service writes them: an HTTP link, or a torrent backed up in aDownloaderData. */
	private void saveRows(Object[]... rows) {
		DownloadDbAdapter db = new DownloadDbAdapter(app);
		db.open();
		for (Object[] r : rows) {
			String url = (String) r[2];
			// r holds id, name, url, size and state, in the order torrentRow and httpRow build
			// them.
			long size = (Long) r[3];
			int state = (Integer) r[4];
			// Rows in state 4 are saved with every byte downloaded, others with none; an HTTP URL
			// gets 0 and an empty extra, anything else 1 and "1;", the extra the add tests expect
			// for a fully selected one-file torrent.
			assertTrue(db.createDownloadedItem((String) r[0], (String) r[1], (String) r[1], size, state == 4 ? size : 0, url,
					dl.getPath(), "05-01 10:00:00", MyUtils.isHttpURL(url) ? 0 : 1, state, MyUtils.isHttpURL(url) ? "" : "1;") > 0);
		}
		db.close();
	}

	private Object[] torrentRow(String name, long size, int state) throws Exception {
		// The id is the info hash, so the backup gets the name the service gives an added torrent,
		// aDownloaderData/<hash>.torrent.
		Map<String, Object> info = AppHost.info(name, size);
		String id = AppHost.infoHash(info);
		File torrent = AppHost.writeTorrent(new File(dl, "aDownloaderData/" + id + ".torrent"), info);
		return new Object[] { id, name, torrent.getPath(), size, state };
	}

	private static Object[] httpRow(String url, long size, int state) {
		// The id is the URL's MD5 and the name is the text after the last slash, e.g. done.mp3 for
		// the first saved row below.
		return new Object[] { MyUtils.toMd5(url), url.substring(url.lastIndexOf('/') + 1), url, size, state };
	}

	@Test
	public void startShowsDownloadingViewWithSavedHistory() throws Exception {
		// One link saved as finished (state 4) and one torrent saved unfinished (state 3).
		saveRows(httpRow("http://files.example/done.mp3", 5000, 4), torrentRow("Queued.Show", 3000, 3));
		start(AppHost.launcherIntent());
		// the unfinished row is queued again and started in the engine; the finished one is history
		awaitRow("Queued.Show", activity.getString(R.string.downloading_torrent));
		// The finished link has no row in the downloading list.
		assertEquals(-1, rowOf("done.mp3"));
		assertTrue(((TextView) activity.findViewById(R.id.daemon_status)).getText().toString()
				.startsWith(activity.getString(R.string.downloading_view)));

		// The downloaded list holds the finished link alone.
		activity.findViewById(R.id.title_downloaded).performClick();
		await(0, () -> true);
		assertEquals(1, rows().size());
		assertTrue(rows().get(0), rows().get(0).contains("done.mp3") && rows().get(0).contains(activity.getString(R.string.status_http_downloaded)));
	}

	@Test
	public void addTorrentFileChoosingFilesWithSizeChecks() throws Exception {
		// up to 5 files: the flat list, here from a file:// link
		Map<String, Object> two = AppHost.info("Two", 1000, 1L << 50);
		// Two files of 1000 bytes and 2^50 bytes; the second alone shows as 1024.0TB, more than
		// any free space.
		String twoId = AppHost.infoHash(two);
		File twoFile = AppHost.writeTorrent(new File(tmp.getRoot(), "in/two.torrent"), two);
		ActivityController<DroiDownloader> controller = start(view(Uri.fromFile(twoFile).toString()));
		Dialog d = awaitDialog();
		assertEquals("Two", text(d, R.id.select_tfiles_name_id));
		ListView files = (ListView) d.findViewById(R.id.select_tfiles_list_id);
		assertEquals("f1.bin | 1024.0TB", AppHost.row(files.getAdapter(), 1, files));
		// All files start selected, so this first Download is refused for lack of space.
		click(d, R.id.select_tfiles_download_id);
		awaitToast(R.string.total_size_exceed_free_space);
		click(d, R.id.select_none_id);
		click(d, R.id.select_tfiles_download_id);
		// With none selected, Download is refused again.
		awaitToast(R.string.select_at_least_one_file);
		// Checking f0 alone gives 1 of 2 files and 1000 B of 1024.0 TB in the size line.
		check(files, 0);
		assertEquals("(1/2,1000B/1024.0TB)", text(d, R.id.select_tfiles_size_id));
		click(d, R.id.select_tfiles_download_id);
		awaitToast(R.string.download_is_queued);
		assertFalse(d.isShowing());
		awaitRow("Two", "0B / 1000B", activity.getString(R.string.downloading_torrent));
		File backup = new File(dl, "aDownloaderData/" + twoId + ".torrent");
		// The extra column holds one flag per file: f0 selected and f1 not give 1;0;.
		awaitDbRow(twoId, "Two|" + backup + "|1;0;");
		// The backup is a copy, and the opened file stays where it was.
		assertTrue(backup.exists() && twoFile.exists());

		// above 5 files: the folder tree, here from the file browser
		Map<String, Object> seven = AppHost.info("Seven", 1, 2, 3, 4, 5, 6, 7);
		String sevenId = AppHost.infoHash(seven);
		// Written into the app's external folder, which the file browser opened by
		// title_add_torrent lists.
		AppHost.writeTorrent(new File(MyUtils.getExternalDir(true) + "seven.torrent"), seven);
		activity.findViewById(R.id.title_add_torrent).performClick();
		awaitRow("seven.torrent");
		tapRow(rowOf("seven.torrent"));
		d = awaitDialog();
		files = (ListView) d.findViewById(R.id.select_tfiles_list_id);
		// Seven files are more than five, so the list first shows only the torrent's folder;
		// clicking it opens the seven files.
		assertEquals(1, files.getAdapter().getCount());
		assertEquals("Seven", AppHost.row(files.getAdapter(), 0, files));
		files.performItemClick(null, 0, 0);
		assertEquals(7, files.getAdapter().getCount());
		assertEquals("f2.bin | 3B", AppHost.row(files.getAdapter(), 2, files));
		// Unchecking f2 (3 B) leaves 6 of 7 files and 1+2+4+5+6+7 = 25 B of 28 B.
		check(files, 2);
		assertEquals("(6/7,25B/28B)", text(d, R.id.select_tfiles_size_id));
		click(d, R.id.select_tfiles_download_id);
		awaitToast(R.string.download_is_queued);
		activity.findViewById(R.id.title_downloading).performClick();
		awaitRow("Seven", "0B / 25B");
		// Only the third flag, for f2, is 0.
		awaitDbRow(sevenId, "Seven|" + new File(dl, "aDownloaderData/" + sevenId + ".torrent") + "|1;1;0;1;1;1;1;");

		// a file that isn't a torrent
		File junk = new File(tmp.getRoot(), "in/junk.torrent");
		// HTML saved under a .torrent name must be rejected by its content.
		Files.write(junk.toPath(), "<html>not a torrent</html>".getBytes("UTF-8"));
		// newIntent hands the link to the running activity, as a second open from outside would.
		controller.newIntent(view(Uri.fromFile(junk).toString()));
		awaitToast(R.string.not_torrent_format);
	}

	@Test
	public void fileTreeFilterTakesWholeExtensionsAndFolderShowsPartial() {
		TorrentFilesTree tree = new TorrentFilesTree(new String[] { "d/a.txt", "d/b.mp4", "c.tx" }, new long[] { 1, 2, 3 });
		// Extensions match whole: c.tx doesn't match txt, so it keeps 1 under both filters while
		// matching files get 3.
		tree.initAutoSelectFiles("mp4,txt");
		assertArrayEquals(new int[] { 3, 3, 1 }, tree.getSelectStatusList());
		tree.initAutoSelectFiles("txt");
		assertArrayEquals(new int[] { 3, 1, 1 }, tree.getSelectStatusList());
		// With only a.txt matched, folder d holds one matched and one unmatched file and reports
		// partial.
		assertEquals(TorrentFilesTree.CHECK_PARTTIAL_CHECKED, tree.getSelectStatus("d", true));
	}

	@Test
	public void addMagnetLinkWhileAnotherIsPending() throws Exception {
		// Each hash is 40 hex digits of one repeated pair, so the second link's id is "bb" twenty
		// times, as looked up in the database below.
		String first = "magnet:?xt=urn:btih:" + "aa".repeat(20) + "&dn=First";
		String second = "magnet:?xt=urn:btih:" + "bb".repeat(20) + "&dn=Second+Show";
		ActivityController<DroiDownloader> controller = start(view(first));
		// a second link opened at once: its parse result comes while the first one's dialog is open
		controller.newIntent(view(second));
		Dialog d = awaitDialog();
		// dn is decoded with + as a space, and a magnet has no file list, so the list view is
		// gone.
		assertEquals(activity.getString(R.string.magnetlink) + "\nSecond Show", text(d, R.id.select_tfiles_name_id));
		assertEquals(View.GONE, d.findViewById(R.id.select_tfiles_list_id).getVisibility());
		click(d, R.id.select_tfiles_download_id);
		awaitToast(R.string.download_is_queued);
		awaitRow("Second Show", activity.getString(R.string.status_waitingtodl));
		// Only the link whose parse result came last is queued; First has no row.
		assertEquals(-1, rowOf("First"));
		// For a magnet the url column holds the link itself and the extra column is empty.
		awaitDbRow("bb".repeat(20), "Second Show|" + second + "|");
	}

	@Test
	public void fetchTorrentFromSearchResultThenAdd() throws Exception {
		// Accepted ahead, so the first search click opens the keyword box without the disclaimer.
		pref("pref_accept_disclaimer_key", true);
		pref("pref_search_engine_key", "site_kickasstorrents");
		start(AppHost.launcherIntent());
		// The first click shows the keyword box; the second, once keywords are set, runs the
		// search.
		activity.findViewById(R.id.search).performClick();
		((EditText) activity.findViewById(R.id.search_keywords_id)).setText("sintel");
		activity.findViewById(R.id.search).performClick();
		awaitRow("Sintel 2010 720p");

		// With the server failing, fetching the result's .torrent fails and the toast ends with
		// the HTTP status line.
		sites.setFailing(true);
		tapRow(0);
		assertTrue(await(5000, () -> String.valueOf(ShadowToast.getTextOfLatestToast())
				.equals(activity.getString(R.string.cannot_download_torrent) + ":HTTP 500 Internal Server Error")));
		sites.setFailing(false);
		// A second tap on the same result fetches again now that the server answers.
		tapRow(0);
		Dialog d = awaitDialog();
		// The dialog names the torrent by its info name, not by the result title.
		assertEquals("sintel-2010-720p.mkv", text(d, R.id.select_tfiles_name_id));
		File fetched = new File(dl, "aDownloaderTmp/Sintel 2010 720p.torrent");
		// Read before Download, because the file leaves aDownloaderTmp afterwards.
		byte[] bytes = Files.readAllBytes(fetched.toPath());
		click(d, R.id.select_tfiles_download_id);
		awaitToast(R.string.download_is_queued);
		activity.findViewById(R.id.title_downloading).performClick();
		awaitRow("sintel-2010-720p.mkv", activity.getString(R.string.downloading_torrent));
		// the fetched file is backed up in aDownloaderData under the torrent's id and leaves aDownloaderTmp
		assertTrue(await(5000, () -> !fetched.exists()));
		File[] backups = new File(dl, "aDownloaderData").listFiles();
		// Exactly one backup, byte for byte the fetched file; its name minus .torrent is the id
		// the database row is keyed by.
		assertEquals(1, backups.length);
		assertTrue(Arrays.equals(bytes, Files.readAllBytes(backups[0].toPath())));
		awaitDbRow(backups[0].getName().replace(".torrent", ""), "sintel-2010-720p.mkv|" + backups[0] + "|1;");
	}

	@Test
	public void queueStartsUpToActiveLimitAndRetriesErrors() throws Exception {
		// A limit of one active download makes the torrent and the failing links compete for one
		// slot.
		pref("pref_max_active_download_key", "1");
		pref("pref_error_retry_interval_key", "1");
		// an address that doesn't parse and a link that answers 404: errors, retried every second
		// while the saved torrent stays paused
		saveRows(httpRow("http://files.example:port/bad.bin", 0, 0), httpRow("http://files.example/missing.bin", 0, 0),
				torrentRow("Long.Show", 5000, 12));
		start(AppHost.launcherIntent());
		// Both links fail and their rows show a retry count.
		awaitRow("bad.bin", "(retry ");
		awaitRow("missing.bin", "(retry ");
		// resumed from its row menu, the torrent takes the one active slot when a link fails
		ListView list = activity.getListView();
		list.getAdapter().getView(rowOf("Long.Show"), null, list).findViewById(R.id.more_actions).performClick();
		// Item 2 of the row's action menu resumes the paused torrent.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		awaitRow("Long.Show", activity.getString(R.string.downloading_torrent));
		// The regex keeps only the digits inside "(retry N)".
		String retries = rows().get(rowOf("missing.bin")).replaceAll(".*\\(retry (\\d+)\\).*", "$1");
		// with one active download the link does not run again while the torrent runs
		await(3000, () -> false);
		// The count is unchanged after many emulated retry intervals, so the failing link did not
		// run while the torrent held the slot.
		awaitRow("missing.bin", "(retry " + retries + ")");
	}
}
