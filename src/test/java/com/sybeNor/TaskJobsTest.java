/*
 * Drives torrent tasks through the service's AIDL binder and the main activity's lists, menus and
 * dialogs. Results are checked against list rows, engine reports, database rows and files on disk.
 * Before each test the download folder is set and the service is started and bound. A Reports
 * callback that records engine reports into reports is registered, and then the activity is
 * launched. Tasks come from torrents written by AppHost with every file selected, and their data
 * is bytes placed under the download folder. poll() forces an engine report on every looper pass
 * until a condition holds.
 */
package com.sybeNor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.DeadObjectException;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Jobs 7-15: controlling torrent tasks, their details, seeding limits and the two lists. */
@RunWith(RobolectricTestRunner.class)
public class TaskJobsTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private File dl;
	private DroiDownloader act;
	private IaDownloaderService svc;
	/** the engine's reports as the service broadcasts them: "name state" and "path priority" */
	private final List<String> reports = new ArrayList<String>();

	@Before
	public void start() throws Exception {
		dl = tmp.newFolder("dl");
		// no update check: without the sites' stand-in it would fetch the update page from the network
		prefs("pref_default_download_path_key", dl.getPath(), "pref_auto_check_update_key", "4");
		// The callback is registered before the activity starts, so reports are recorded from the
		// first task on.
		svc = IaDownloaderService.Stub.asInterface(AppHost.startService().onBind(new Intent()));
		svc.registerCallback(new Reports());
		act = AppHost.launch(AppHost.launcherIntent()).get();
	}

	private class Reports extends IaDownloaderCbk.Stub {
		public void onDownloadProcess(String id, String title, int state, long total, long up, float done, int dr, int ur, int tp, int cp) throws RemoteException {
			// Only title and state are kept, e.g. "Pz 3", and tests match these strings exactly.
			reports.add(title + " " + state);
		}
		public void onTorrentFilesProcess(String id, String path, int index, long total, long done, int priority) {
			// Per-file reports are kept as path and priority, e.g. "Det/f1.bin 4".
			reports.add(path + " " + priority);
		}
		/**
		 * The remaining callbacks record nothing.
		 */
		public void onParseTorrentReady(String path, String id, String title, String desc, String[] names, long[] sizes) {}
		public void onDownloadError(String id, String title, boolean http) {}
		public void onDownloadFinished(String id, String title, long size, String path, String date, boolean http) {}
		public void onUpdateDownloadProcessFinished() {}
		public void onLoadIpFilterProgress(int progress, int total) {}
		public void onShutdownBusy() {}
	}

	@Test
	public void aClientThatDiedInABroadcastLeavesTheLaterBroadcastsToTheOthers() throws Exception {
		add("Live", 1000, 1000);
		// An array, so that the anonymous class can set the flag.
		boolean[] thrown = { false };
		IaDownloaderCbk dead = new Reports() {
			@Override public void onDownloadProcess(String id, String title, int state, long total, long up, float done, int dr, int ur, int tp, int cp) throws RemoteException {
				thrown[0] = true;
				// DeadObjectException is what a call into a client whose process has died throws.
				throw new DeadObjectException();
			}
		};
		svc.registerCallback(dead);
		// The dead client has now received at least one broadcast.
		assertTrue(poll(() -> thrown[0]));
		svc.unregisterCallback(dead);   // as the list drops a client whose process died
		reports.clear();
		// After the failure, later reports for Live must still reach the remaining client.
		await("Live 3");
	}

	@Test
	public void cancelAllWithAnEmptyIdCancelsEveryTaskWhileTheFirstSeeds() throws Exception {
		String first = add("First", 300);
		// All 300 bytes are present, so First is complete while Second has no data.
		put("First", 300);
		add("Second", 500);
		// Cancels only after First's database row holds state 16.
		assertTrue(poll(() -> is(first, 16)));
		// An empty id cancels every task, so the service queue empties.
		svc.CancelDownload("", 0);
		assertTrue(AppHost.waitFor(3000, () -> DroiDownloaderService.getInstance()._GetQueueDownloadCount() == 0));
	}

	@Test
	public void pauseFromDetailsAndResumeFromRowMenu() throws Exception {
		add("Pz", 1000, 1000);
		// 100 of the 2000 bytes are present, so the task is incomplete.
		put("Pz/f0.bin", 100);
		await("Pz 3");
		tap("Pz");
		click(R.id.pause_resume_task);
		assertEquals(act.getString(R.string.task_paused), ShadowToast.getTextOfLatestToast());
		// After the pause the engine's report for Pz changes from 3 to 8.
		await("Pz 8");
		ListView details = (ListView) act.findViewById(R.id.details_torrent);
		assertTrue(AppHost.row(details.getAdapter(), 0, details).contains(act.getString(R.string.status_paused)));

		click(R.id.title_downloading);
		rowMenu("Pz");
		// For a paused task the row menu's third entry is resume.
		assertEquals(act.getString(R.string.resume_torrent), latest().getListView().getAdapter().getItem(2));
		choose(2);
		assertEquals(act.getString(R.string.task_resumed), ShadowToast.getTextOfLatestToast());
		// Cleared so the await matches only a report made after the resume.
		reports.clear();
		await("Pz 3");
		waitRow("Pz", act.getString(R.string.downloading_torrent));
	}

	@Test
	public void finishedTaskMovesToDownloadedAndUnfinishedIsRemovedKeepingFiles() throws Exception {
		String done = add("Done", 300);
		put("Done", 300);
		String part = add("Part", 500, 500);
		// Part has 200 of 1000 bytes, so its row shows (20%).
		put("Part/f0.bin", 200);
		waitRow("Done", act.getString(R.string.seeding));
		waitRow("Part", "(20%)");
		assertTrue(AppHost.waitFor(3000, () -> is(done, 16)));

		// the stop button moves only a finished task: on an unfinished one it does nothing
		tap("Part");
		// Clicked on Part's details, which must leave Part in the downloading list.
		click(R.id.start_stop_task);
		click(R.id.title_downloading);
		tap("Done");
		click(R.id.start_stop_task);
		// Done leaves the downloading list and its database row reaches state 4.
		assertTrue(AppHost.waitFor(5000, () -> is(done, 4) && pos("Done") < 0));
		assertTrue(rows().toString(), pos("Part") >= 0);
		click(R.id.title_downloaded);
		assertTrue(row("Done").contains(act.getString(R.string.status_torrent_downloaded)));
		// A single-file torrent's data is a file named after the torrent, and it is kept.
		assertTrue(new File(dl, "Done").isFile());

		click(R.id.title_downloading);
		rowMenu("Part");
		choose(0);
		button(DialogInterface.BUTTON_POSITIVE);
		// the row and the stored .torrent go, the data stays
		assertTrue(AppHost.waitFor(5000, () -> state(part) == null && !new File(dl, "aDownloaderData/" + part + ".torrent").exists()));
		assertEquals(-1, pos("Part"));
		assertTrue(new File(dl, "Part/f0.bin").isFile());
	}

	@Test
	public void removeWithFilesFromDetailsAndFromDownloadedList() throws Exception {
		String gone = add("Gone", 500, 500);
		put("Gone/f0.bin", 200);
		// Gone has 200 of 1000 bytes, which shows as (20%).
		waitRow("Gone", "(20%)");
		tap("Gone");
		click(R.id.remove_task_files);
		button(DialogInterface.BUTTON_NEGATIVE);   // cancelled: nothing happens
		assertTrue(new File(dl, "Gone/f0.bin").exists());
		click(R.id.remove_task_files);
		button(DialogInterface.BUTTON_POSITIVE);
		// Confirmed, the task's data folder and database row are both removed.
		assertTrue(AppHost.waitFor(5000, () -> !new File(dl, "Gone").exists() && state(gone) == null));
		assertEquals(-1, pos("Gone"));

		String old = add("Old", 100, 100);
		put("Old/f0.bin", 100);
		put("Old/f1.bin", 100);
		waitRow("Old", act.getString(R.string.seeding));
		rowMenu("Old");
		choose(0);   // a seeding task removed without its files goes to the downloaded list
		assertTrue(AppHost.waitFor(5000, () -> is(old, 4)));
		click(R.id.title_downloaded);
		tap("Old");
		// In the downloaded list a tap opens a menu. Entry 2, once confirmed, deletes the data and
		// the row.
		choose(2);
		button(DialogInterface.BUTTON_POSITIVE);
		assertTrue(AppHost.waitFor(5000, () -> !new File(dl, "Old").exists() && state(old) == null));
		assertEquals(-1, pos("Old"));

		// a task still waiting in the queue has no saved path yet: its row and stored .torrent go too
		prefs("pref_max_active_download_key", "1");
		// reloadPreferences makes the service read the limit of one active download, so Wait stays
		// queued behind Run.
		svc.reloadPreferences();
		click(R.id.title_downloading);
		add("Run", 500, 500);
		String wait = add("Wait", 500, 500);
		rowMenu("Wait");
		// Entry 1 of the row menu, then the confirm button, removes the queued task.
		choose(1);
		button(DialogInterface.BUTTON_POSITIVE);
		assertTrue(AppHost.waitFor(5000, () -> state(wait) == null && !new File(dl, "aDownloaderData/" + wait + ".torrent").exists()));
	}

	@Test
	public void forceRecheckKeepsTheTaskAndReportsTheDataOnDisk() throws Exception {
		add("Chk", 1000, 1000);
		put("Chk/f0.bin", 1000);
		// 1000 of 2000 bytes, so the row shows (50%).
		waitRow("Chk", "(50%)");
		put("Chk/f0.bin", 400);   // the data shrank: a recheck finds less
		tap("Chk");
		reports.clear();
		click(R.id.force_recheck);
		await("Chk 1");   // the engine checks the data again
		click(R.id.title_downloading);
		// After the recheck, 400 of 2000 bytes shows as (20%).
		waitRow("Chk", "(20%)");
	}

	@Test
	public void detailsShowFilesCyclePriorityAndOpenAFile() throws Exception {
		add("Det", 1000, 1000);
		put("Det/f0.bin", 400);
		await("Det 3");
		tap("Det");
		// The details list shows each file's own share: 400 of 1000 bytes is (40%).
		waitRow("Det/f0.bin", "(40%)");
		waitRow("Det/f1.bin", "(0%)");
		// Low -> Normal -> High -> Off -> Low, each reaching the engine's next per-file report
		for (int prio : new int[] { 4, 7, 0, 1 }) {
			// The list is fetched again on every pass, and the file row's view is built fresh from
			// the adapter.
			ListView list = act.getListView();
			list.getAdapter().getView(pos("Det/f1.bin"), null, list).findViewById(R.id.more_actions).performClick();
			// Cleared after the click; poll's forced reports then bring the file's new priority.
			reports.clear();
			await("Det/f1.bin " + prio);
		}
		// Tapping a file row opens that file with ACTION_VIEW on its path.
		act.getListView().performItemClick(null, pos("Det/f0.bin"), 0);
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(new File(dl, "Det/f0.bin").getPath(), view.getData().getPath());
	}

	@Test
	public void seedingEndsAtTheSeedingLimits() throws Exception {
		// With a seeding limit of 0, the complete SeedA must leave the downloading list and reach
		// state 4.
		prefs("pref_max_seeding_key", "0");
		svc.reloadPreferences();
		String a = add("SeedA", 300);
		put("SeedA", 300);
		assertTrue(poll(() -> is(a, 4) && pos("SeedA") < 0));

		prefs("pref_max_seeding_key", "1", "pref_seed_time_limit_key", "2");
		// The new limits reach the service only through reloadPreferences.
		svc.reloadPreferences();
		String b = add("SeedB", 300);
		put("SeedB", 300);
		waitRow("SeedB", act.getString(R.string.seeding));
		// SeedB is first seen in state 16, then poll waits until it reaches state 4 and its row
		// leaves the list.
		assertTrue(AppHost.waitFor(3000, () -> is(b, 16)));
		assertTrue(poll(() -> is(b, 4) && pos("SeedB") < 0));
		click(R.id.title_downloaded);
		assertTrue(rows().toString(), pos("SeedA") >= 0 && pos("SeedB") >= 0);
		// The data is kept after seeding ends.
		assertTrue(new File(dl, "SeedB").isFile());
	}

	@Test
	public void downloadingRowsFollowTheBytesUnderTheDownloadPath() throws Exception {
		add("Live", 1000, 1000);
		add("Other", 400);
		waitRow("Live", "(0%)");
		put("Live/f0.bin", 500);
		// 500 of 2000 bytes shows as (25%).
		waitRow("Live", "(25%)");
		put("Live/f1.bin", 300);
		put("Other", 100);
		// 800 of 2000 bytes shows as (40%). Other's 100 of 400 bytes shows as (25%).
		waitRow("Live", "(40%)");
		waitRow("Other", "(25%)");
		assertEquals(2, act.getListView().getCount());
	}

	@Test
	public void downloadedListOpensAndDownloadsAgain() throws Exception {
		prefs("pref_max_seeding_key", "0");
		svc.reloadPreferences();
		add("Album", 100, 100);
		put("Album/f0.bin", 100);
		put("Album/f1.bin", 100);
		String paper = add("paper.pdf", 300);
		put("paper.pdf", 300);
		// at the engine's own pace: forced reports would queue several finish notices, the last without a path
		assertTrue(AppHost.waitFor(10000, () -> is(paper, 4) && act.getListView().getCount() == 0));
		click(R.id.title_downloaded);
		// Both finished tasks are in the downloaded list.
		assertEquals(2, act.getListView().getCount());

		tap("Album");
		choose(0);   // a folder: browsed
		// Browsing the folder fills the list with its two files.
		assertTrue(AppHost.waitFor(5000, () -> pos("f0.bin") >= 0 && pos("f1.bin") >= 0));
		click(R.id.title_downloaded);
		tap("paper.pdf");
		choose(0);   // a file: viewed
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(new File(dl, "paper.pdf").getPath(), view.getData().getPath());

		// downloaded again after its file was deleted: from the stored .torrent, back to the Downloading list
		new File(dl, "paper.pdf").delete();
		// The file is gone, but its row and stored .torrent remain.
		tap("paper.pdf");
		choose(3);
		// Entry 3 leads to the file selection dialog. The wait lasts until that dialog is showing
		// with its download button.
		assertTrue(AppHost.waitFor(5000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.select_tfiles_download_id) != null));
		ShadowDialog.getLatestDialog().findViewById(R.id.select_tfiles_download_id).performClick();
		assertEquals(act.getString(R.string.download_is_queued), ShadowToast.getTextOfLatestToast());
		// The row leaves the downloaded list.
		assertTrue(AppHost.waitFor(5000, () -> pos("paper.pdf") < 0));
		click(R.id.title_downloading);
		waitRow("paper.pdf", "(0%)");
		// the stored row is queued again, so a later start reloads it
		assertTrue(AppHost.waitFor(5000, () -> is(paper, 0) || is(paper, 3)));
	}

	@Test
	public void sortFromOptionsMenuAndRowMenuSavesTheChoice() throws Exception {
		add("Bravo", 100);
		add("Alpha", 300);
		add("Charlie", 200);
		// Waits for each task's report, so all three rows exist before sorting.
		for (String name : new String[] { "Alpha", "Bravo", "Charlie" }) await(name + " 3");
		// Menu item id 5 opens the sort choices, and entry 0 sorts by name.
		shadowOf(act).clickMenuItem(5);
		choose(0);   // by name
		assertEquals(Arrays.asList(0, 1, 2), Arrays.asList(pos("Alpha"), pos("Bravo"), pos("Charlie")));
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
		// The choice is saved as sort type 0, not reversed.
		assertTrue(AppHost.waitFor(3000, () -> sp.getInt("pref_sort_type_key", -1) == 0 && !sp.getBoolean("pref_sort_reversed_key", true)));

		rowMenu("Bravo");
		// Entry 4 of the row menu opens the same sort choices.
		choose(4);
		choose(9);   // by size, reversed
		// By size reversed: Alpha with 300 bytes, Charlie with 200, Bravo with 100.
		assertEquals(Arrays.asList(0, 1, 2), Arrays.asList(pos("Alpha"), pos("Charlie"), pos("Bravo")));
		// The choice is saved as sort type 1, reversed.
		assertTrue(AppHost.waitFor(3000, () -> sp.getInt("pref_sort_type_key", -1) == 1 && sp.getBoolean("pref_sort_reversed_key", false)));
	}

	// ---- helpers ----

	private void prefs(String... kv) {
		// Keys and values are read in pairs and all stored as strings, so an odd count throws on
		// the last key.
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(app).edit();
		for (int i = 0; i < kv.length; i += 2) e.putString(kv[i], kv[i + 1]);
		e.commit();
	}

	/** Queues a torrent of files of these sizes as the file selection does, all files selected. */
	private String add(String name, long... sizes) throws Exception {
		// The returned task id is this torrent's info hash.
		Map<String, Object> info = AppHost.info(name, sizes);
		File torrent = AppHost.writeTorrent(new File(tmp.getRoot(), name + ".torrent"), info);
		int[] prios = new int[sizes.length];
		// Priority 1 for every file marks them all as selected.
		Arrays.fill(prios, 1);
		svc.queueTorrentDownload(torrent.getPath(), AppHost.infoHash(info), name, prios);
		// Returns only once the task's row is visible.
		assertTrue(AppHost.waitFor(5000, () -> pos(name) >= 0));
		return AppHost.infoHash(info);
	}

	/** Places n bytes of data at a path under the download folder. */
	private void put(String rel, int n) throws Exception {
		File f = new File(dl, rel);
		// Parent folders are created so that paths like "Name/f0.bin" work. Writing again replaces
		// the content, which is how the recheck test shrinks a file.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), new byte[n]);
	}

	/** Runs the looper with the engine reporting at every tick, until the condition holds. */
	private boolean poll(BooleanSupplier condition) {
		return AppHost.waitFor(10000, () -> {
			// An engine report is forced on every pass, so the condition sees fresh progress; the
			// limit is 10000 ms.
			libTorrent.getInstance().forceUpdateProgress();
			return condition.getAsBoolean();
		});
	}

	private void await(String report) {
		// On failure the message lists every report received.
		assertTrue(report + " in " + reports, poll(() -> reports.contains(report)));
	}

	private void waitRow(String name, String text) {
		assertTrue(name + ": " + text + " in " + rows(), poll(() -> pos(name) >= 0 && row(name).contains(text)));
	}

	private List<String> rows() {
		return AppHost.rows(act.getListView());
	}

	private int pos(String name) {
		List<String> rows = rows();
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i).startsWith(name + " |") || rows.get(i).equals(name)) return i;
		return -1;
	}

	private String row(String name) {
		// Callers must know the row exists; pos gives -1 otherwise, and get throws.
		return rows().get(pos(name));
	}

	private void tap(String name) {
		assertTrue(name + " in " + rows(), pos(name) >= 0);
		// The position is looked up again after the assertion, and idle then runs what the tap
		// posted.
		act.getListView().performItemClick(null, pos(name), 0);
		AppHost.idle();
	}

	private void click(int id) {
		act.findViewById(id).performClick();
		AppHost.idle();
	}

	/** Opens the row's more-actions menu. */
	private void rowMenu(String name) {
		ListView list = act.getListView();
		// A new view is built from the adapter at the row's position, and clicking its button runs
		// that row's listener.
		list.getAdapter().getView(pos(name), null, list).findViewById(R.id.more_actions).performClick();
		AppHost.idle();
	}

	private AlertDialog latest() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void choose(int item) {
		// Always acts on the latest alert dialog, so the action that opens it must come first.
		shadowOf(latest()).clickOnItem(item);
		AppHost.idle();
	}

	private void button(int which) {
		latest().getButton(which).performClick();
		AppHost.idle();
	}

	private boolean is(String id, int state) {
		// Comparing through Integer.equals gives false for a missing row instead of failing on
		// unboxing null.
		return Integer.valueOf(state).equals(state(id));
	}

	/** The state column of the task's database row, or null without a row. */
	private Integer state(String id) {
		// Opens the database for each call and closes it before returning.
		DownloadDbAdapter db = new DownloadDbAdapter(app);
		assertTrue(db.open());
		Cursor c = db.fetchDownloaded(id);
		// A null cursor means there is no row. Otherwise it is read at once, so fetchDownloaded
		// must return it already on the row.
		Integer state = c == null ? null : c.getInt(9);
		if (c != null) c.close();
		db.close();
		return state;
	}
}
