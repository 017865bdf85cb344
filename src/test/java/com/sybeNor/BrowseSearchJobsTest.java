/*
 * Exercises the activity's file browser, site search, result actions, menus, player prompt, ad
 * view teardown and update check under Robolectric. setUp starts a SiteServer used as proxy,
 * points the download path at a temporary folder, turns the update check off and starts the
 * service; each test then calls launch, which keeps the activity and its list for the helpers.
 * Helpers drain the main looper with AppHost.idle after each action. Waits that depend on worker
 * threads, such as listings, searches, fetches and the update check, poll through AppHost.waitFor
 * or join the thread.
 */
package com.sybeNor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mopub.mobileads.MoPubView;
import com.sybeNor.search.SearchResult;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The file browser, the site search and its results, help, the update check, the player prompt and the ad view. */
@RunWith(RobolectricTestRunner.class)
public class BrowseSearchJobsTest {
	@Rule public TemporaryFolder mTmp = new TemporaryFolder();

	private final Application mApp = RuntimeEnvironment.getApplication();
	private SiteServer mServer;
	private SharedPreferences mPrefs;
	private File mDl;
	private DroiDownloader mActivity;
	/**
	 * The activity's list, read for browser entries and search results alike.
	 */
	private ListView mList;

	@Before
	public void setUp() throws Exception {
		mServer = new SiteServer();
		mServer.start();
		mServer.useAsProxy();
		mDl = mTmp.newFolder("dl");
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
		// The update check stays off except in its own test, so its dialog doesn't come up elsewhere.
		mPrefs.edit().putString("pref_default_download_path_key", mDl.getPath())
				.putString("pref_auto_check_update_key", "4").commit();
		// Started before each launch, so the activity binds to a running service.
		AppHost.startService();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	private ActivityController<DroiDownloader> launch() {
		ActivityController<DroiDownloader> controller = AppHost.launch(AppHost.launcherIntent());
		mActivity = controller.get();
		mList = mActivity.getListView();
		return controller;
	}

	private void click(int id) {
		mActivity.findViewById(id).performClick();
		// Runs what the click posted, but not work on other threads.
		AppHost.idle();
	}

	/** Waits for the file browser to list these names (a listing runs on a thread). */
	private void assertFiles(String... expected) {
		List<String> names = new ArrayList<String>();
		// names is refilled on each poll; on timeout the assertion reports the last listing seen.
		AppHost.waitFor(5000, () -> {
			names.clear();
			// Only the browser's adapter counts, so rows of another kind in the list can't match.
			if (mList.getAdapter() instanceof fileListAdapter)
				for (int i = 0; i < mList.getCount(); i++) names.add(((File) mList.getItemAtPosition(i)).getName());
			return names.equals(Arrays.asList(expected));
		});
		assertEquals(Arrays.asList(expected), names);
	}

	private void tap(int pos) {
		mList.performItemClick(null, pos, pos);
		AppHost.idle();
	}

	private void longPress(int pos) {
		// Calls the listener directly and requires it to report the press as consumed.
		assertTrue(mList.getOnItemLongClickListener().onItemLongClick(mList, null, pos, pos));
		AppHost.idle();
	}

	private void pressBack() {
		mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppHost.idle();
	}

	private static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		AppHost.idle();
	}

	/** Types the keywords into the shown box and sends the IME action, then waits for the site's rows. */
	private void search(String words, int rows) {
		EditText box = (EditText) mActivity.findViewById(R.id.search_keywords_id);
		assertEquals(View.VISIBLE, box.getVisibility());
		box.setText(words);
		// Sends the keyboard's done action, which the box's editor listener handles.
		box.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Waits for the exact row count, so a stale list of another size doesn't pass.
		assertTrue(AppHost.waitFor(10000, () -> mList.getCount() == rows));
	}

	private SearchResult result(int pos) {
		return (SearchResult) mList.getItemAtPosition(pos);
	}

	/** Cancel in the file selection dialog. Robolectric's removeDialog forgets the dialog; Android also dismisses it. */
	private static void cancelSelection() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.select_tfiles_cancel_id).performClick();
		dialog.dismiss();
		AppHost.idle();
	}

	private static String latestDialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// No dialog gives an empty string, so startsWith checks fail instead of throwing.
		return dialog == null ? "" : AppHost.texts(dialog.getWindow().getDecorView());
	}

	@Test
	public void fileBrowserEntersFolderPlaysMediaDeletesAndGoesBack() throws Exception {
		// Files are made under the emulated external storage root, where the browser opens.
		File root = Environment.getExternalStorageDirectory();
		File clip = new File(root, "movies/clip.mkv");
		clip.getParentFile().mkdirs();
		clip.createNewFile();
		new File(root, "old/part.bin").getParentFile().mkdirs();
		new File(root, "old/part.bin").createNewFile();
		new File(root, "notes.txt").createNewFile();
		launch();

		click(R.id.title_add_torrent);
		assertFiles("movies", "old", "notes.txt");
		// Tapping a folder lists its contents.
		tap(0);
		assertFiles("clip.mkv");

		// Two players can show the video: the tap hands it to them with its type.
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(clip), "video/x-matroska");
		// Two resolvers registered for this exact intent, so the tap finds apps for the file's
		// type instead of the install prompt.
		for (String pkg : new String[] { "org.videolan.vlc", "com.mxtech.videoplayer" }) {
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = pkg;
			info.activityInfo.name = pkg + ".Player";
			shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(view, info);
		}
		tap(0);
		Intent started = shadowOf(mApp).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.fromFile(clip), started.getData());
		assertEquals("video/x-matroska", started.getType());

		// Back leaves movies for the root.
		pressBack();
		assertFiles("movies", "old", "notes.txt");

		// Long press, Remove, confirm: the folder and what it holds are gone from disk and list.
		longPress(1);
		// Item 1 of the long-press menu is Remove; the confirm message ends with the entry's name.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		AppHost.idle();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(confirm).getMessage().toString().endsWith(":old"));
		press(confirm, DialogInterface.BUTTON_POSITIVE);
		assertFiles("movies", "notes.txt");
		// The folder is gone with its part.bin, and the other folder is untouched.
		assertFalse(new File(root, "old").exists());
		assertTrue(clip.exists());

		// A listing that ends while the one before waits for the screen is shown whole, under its own folder.
		for (int i = 0; i < 3000; i++) new File(root, "f" + i).createNewFile();
		mList.performItemClick(null, 0, 0);
		// The movies listing has ended and posted its result, but no idle has run that result yet.
		mActivity.mListFilesThread.join();
		mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The sleep lets the root listing get under way before the pending movies result runs.
		Thread.sleep(20);
		AppHost.idle();
		mActivity.mListFilesThread.join();
		AppHost.idle();
		// 3000 new files plus movies and notes.txt give 3002: the root listing's result is what
		// stays, with the root in the status line.
		assertEquals(3002, mList.getCount());
		assertTrue(((TextView) mActivity.findViewById(R.id.daemon_status)).getText().toString().endsWith(root.getPath()));
	}

	@Test
	public void siteSearchAfterDisclaimerSwitchesEnginesAndReportsFailingSite() {
		launch();
		// Without acceptance the search click shows the disclaimer, and accepting it saves the
		// flag.
		click(R.id.search);
		AlertDialog disclaimer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mActivity.getString(R.string.disclaimer), shadowOf(disclaimer).getTitle().toString());
		press(disclaimer, DialogInterface.BUTTON_POSITIVE);
		assertTrue(mPrefs.getBoolean("pref_accept_disclaimer_key", false));
		EditText box = (EditText) mActivity.findViewById(R.id.search_keywords_id);
		assertEquals(View.VISIBLE, box.getVisibility());

		// Blank keywords only close the box.
		box.setText("   ");
		click(R.id.search);
		assertEquals(View.GONE, box.getVisibility());
		assertEquals(0, mList.getCount());

		// Already accepted, so no new disclaimer: the latest alert is still the first one.
		click(R.id.search);
		assertSame(disclaimer, ShadowAlertDialog.getLatestAlertDialog());
		// SiteServer answers the first engine's search with two results.
		search("ubuntu 12.04", 2);
		assertEquals("Ubuntu 12.04 LTS Desktop i386", result(0).getTitle());
		assertTrue(result(0).getTorrentUrl().startsWith("http://kickass.to/"));
		String row = AppHost.row(mList.getAdapter(), 0, mList);
		assertTrue(row, row.contains("Ubuntu 12.04 LTS Desktop i386") && row.contains("1520"));
		// The status line starts with the engine's name.
		assertTrue(((TextView) mActivity.findViewById(R.id.daemon_status)).getText().toString().startsWith("KickassTorrents"));

		// Another site from the engine menu: saved, and the same keywords searched there.
		click(R.id.more_actions);
		// The engine list lives in a popup; position 1 picks the second engine and searches the
		// same keywords again.
		ListView engines = (ListView) shadowOf(mApp).getLatestPopupWindow().getContentView().findViewById(R.id.labelsList);
		engines.performItemClick(null, 1, 1);
		assertEquals("site_demonoid", mPrefs.getString("pref_search_engine_key", null));
		assertTrue(AppHost.waitFor(10000, () -> mList.getCount() == 2 && result(0).getTorrentUrl().startsWith("http://www.demonoid.me/")));
		assertTrue(((TextView) mActivity.findViewById(R.id.daemon_status)).getText().toString().startsWith("Demonoid"));

		// With the server failing, the third engine's search fails, the toast suggests another
		// engine and the list stays empty.
		mServer.setFailing(true);
		click(R.id.more_actions);
		engines.performItemClick(null, 2, 2);
		assertEquals("site_1337x", mPrefs.getString("pref_search_engine_key", null));
		assertTrue(AppHost.waitFor(10000, () -> String.valueOf(ShadowToast.getTextOfLatestToast())
				.endsWith(mActivity.getString(R.string.try_switch_search_engine))));
		assertEquals(0, mList.getCount());
	}

	private static String item(String title, String torrentUrl) {
		// Spaces in the title become hyphens in the details link, which View details opens.
		return "<item><title>" + title + "</title><link>http://kickass.to/torrent/" + title.replace(' ', '-') + "/</link><enclosure url=\""
				+ torrentUrl + "\"/><torrent:contentLength>1048576</torrent:contentLength><torrent:seeds>5</torrent:seeds><torrent:peers>1</torrent:peers></item>";
	}

	@Test
	public void searchResultMagnetParsedTorrentFetchedDetailsViewed() throws Exception {
		// The first item's enclosure is a magnet with its & escaped for XML, the second a .torrent
		// on the first site, the third a page that answers with HTML instead of a torrent.
		mServer.setPage("http://kickass.to/usearch/open%20movies/1/?rss=1", "<rss><channel>"
				+ item("Sintel", "magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567&amp;dn=Sintel")
				+ item("Elephants Dream", "http://kickass.to/download/6/elephants-dream-2006.torrent")
				+ item("Limited", "http://www.demonoid.me/files/download/9/") + "</channel></rss>");
		mServer.setPage("http://www.demonoid.me/files/download/9/", "<html>Register to download more torrents</html>");
		mPrefs.edit().putBoolean("pref_accept_disclaimer_key", true).commit();
		launch();
		click(R.id.search);
		search("open movies", 3);

		// Long press, Download on a magnet, as a tap: to the engine as it is and back for the selection, without a file list.
		longPress(0);
		// Item 0 of the long-press menu is Download; the dialog text leads with the name row, the
		// magnet label and dn.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(AppHost.waitFor(5000, () -> latestDialogText().startsWith("Name: | " + mActivity.getString(R.string.magnetlink) + "\nSintel")));
		assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.select_tfiles_list_id).getVisibility());
		cancelSelection();

		// Long press, View details: the result's page in a browser.
		longPress(1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent details = shadowOf(mApp).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, details.getAction());
		assertEquals("http://kickass.to/torrent/Elephants-Dream/", details.getDataString());

		// Long press, Download: the .torrent is fetched into aDownloaderTmp and its file offered; Cancel deletes it.
		longPress(1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The fetched torrent's file row shows name and size.
		assertTrue(AppHost.waitFor(10000, () -> latestDialogText().contains("elephants_dream_1024.avi | 428.0MB")));
		File fetched = new File(mDl, "aDownloaderTmp/Elephants Dream.torrent");
		assertTrue(fetched.exists());
		cancelSelection();
		// Deletion is awaited rather than checked at once.
		assertTrue(AppHost.waitFor(3000, () -> !fetched.exists()));

		// A page that isn't a torrent: the site's own message.
		tap(2);
		// The toast appends the site's own message taken from the page.
		assertTrue(AppHost.waitFor(10000, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(
				mActivity.getString(R.string.cannot_download_torrent) + ":Demonoid: Non-registered visitors")));
	}

	@Test
	public void playerInstallPromptUntilNeverShownAgain() throws Exception {
		// No resolver is registered for audio/mpeg, so the tap finds no app.
		new File(Environment.getExternalStorageDirectory(), "song.mp3").createNewFile();
		launch();
		click(R.id.title_add_torrent);
		assertFiles("song.mp3");
		String noApp = mActivity.getString(R.string.need_app_to_open_type, "audio/mpeg");

		// No app plays it: the prompt, whose Find one opens the player's market page.
		tap(0);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mActivity.getString(R.string.app_install), shadowOf(prompt).getTitle().toString());
		assertEquals(noApp, shadowOf(prompt).getMessage().toString());
		// Positive opens the player's store page through a view intent.
		press(prompt, DialogInterface.BUTTON_POSITIVE);
		assertEquals("http://market.android.com/details?id=com.AndroidA.OnlinePlayer", shadowOf(mApp).getNextStartedActivity().getDataString());

		tap(0);
		prompt = ShadowAlertDialog.getLatestAlertDialog();
		// Neutral stores the never-prompt flag as 1.
		press(prompt, DialogInterface.BUTTON_NEUTRAL);
		assertEquals(1, mPrefs.getInt("pref_never_prompt_app_install", 0));

		// Never again: a toast only.
		tap(0);
		// The latest alert is still the previous prompt, so none was shown: only a toast and no
		// started activity.
		assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(noApp, ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(mApp).getNextStartedActivity());
	}

	@Test
	public void helpAndAboutFromMenuAndAdViewLifecycle() throws Exception {
		ActivityController<DroiDownloader> controller = launch();
		// Menu positions 6 and 7 are help and about; the help title carries the app's version
		// 1.0.0.0.
		shadowOf(mActivity).clickMenuItem(6);
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mActivity.getString(R.string.help) + " - " + mActivity.getString(R.string.app_name) + " 1.0.0.0", shadowOf(help).getTitle().toString());
		String shown = AppHost.texts(help.getWindow().getDecorView());
		// The help body is the HTML resource shown as rendered text.
		assertTrue(shown, shown.contains(Html.fromHtml(mActivity.getString(R.string.help_details_html)).toString()));

		shadowOf(mActivity).clickMenuItem(7);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mActivity.getString(R.string.about_liobtorrent), shadowOf(about).getTitle().toString());
		assertEquals(mActivity.getString(R.string.libtorrent_copying), shadowOf(about).getMessage().toString());

		// The ad view that the start loaded is the layout's; the end destroys it.
		Field ad = DroiDownloader.class.getDeclaredField("moPubView");
		ad.setAccessible(true);
		assertSame(mActivity.findViewById(R.id.adview), ad.get(mActivity));
		boolean[] destroyed = { false };
		// A subclass that only records destroy replaces the real ad view, so just the call is
		// checked.
		ad.set(mActivity, new MoPubView(mActivity, null) {
			@Override public void destroy() { destroyed[0] = true; }
		});
		// Running the lifecycle to destroy must call destroy on the ad view held in the field.
		controller.pause().stop().destroy();
		assertTrue(destroyed[0]);
	}

	/** Waits for the update check's thread of the last start, then runs what it posted. */
	private static void awaitUpdateCheck() throws InterruptedException {
		// Joins every live thread named checkupdate, waiting up to 10 s each; with none alive
		// there is no wait.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("checkupdate")) t.join(10000);
		// Runs what the thread posted, such as the update dialog.
		AppHost.idle();
	}

	@Test
	public void updateCheckOffersNewerVersionOnly() throws Exception {
		long start = System.currentTimeMillis();
		// Setting 1 with the last check two days back (2 × 86400000 ms) makes the check due at
		// launch.
		mPrefs.edit().putString("pref_auto_check_update_key", "1").putLong("last_update_check_date", start - 2 * 86400000L).commit();
		launch();
		awaitUpdateCheck();
		// The check saves its time, so the date is at least the test's start.
		assertTrue(mPrefs.getLong("last_update_check_date", 0) >= start);
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mActivity.getString(R.string.update_available), shadowOf(update).getTitle().toString());
		// The version is shown without its dots.
		assertEquals(mActivity.getString(R.string.update_info, "1001"), shadowOf(update).getMessage().toString());
		// Positive opens the page named in the server's update answer.
		press(update, DialogInterface.BUTTON_POSITIVE);
		Intent view = shadowOf(mApp).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.app-site.example/", view.getDataString());

		// The same version as this one: checked and saved, no dialog.
		mServer.setPage("http://www.app-site.example/update_check.html", "version=1.0.0.0;url=http://www.app-site.example/;");
		// Date 0 makes the next launch check again; the same version brings no dialog, shown by
		// the latest alert staying the first one.
		mPrefs.edit().putLong("last_update_check_date", 0).commit();
		launch();
		awaitUpdateCheck();
		assertTrue(mPrefs.getLong("last_update_check_date", 0) >= start);
		assertSame(update, ShadowAlertDialog.getLatestAlertDialog());
	}
}
