package com.sybeNor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.sybeNor.util.SelectableArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** The rules of the model, utility, adapter and receiver classes that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

	private static Torrent row(String name, TorrentStatus status, long size, int rate, float done) {
		return new Torrent(0L, name, name, status, "", rate, 0, 0, 1, 1, 2, -1,
				(long) (size * done), 0L, size, done, 0, name, new Date());
	}

	private static List<String> names(List<Torrent> list) {
		List<String> out = new ArrayList<String>();
		for (Torrent t : list) out.add(t.getName());
		return out;
	}

	private static List<String> sorted(List<Torrent> list, TorrentsSortBy by, boolean reversed) {
		List<Torrent> copy = new ArrayList<Torrent>(list);
		Collections.sort(copy, new TorrentsComparator(by, reversed));
		return names(copy);
	}

	@Test
	public void statusMappingCodesAndSortOrders() {
		TorrentStatus[] expected = { TorrentStatus.Waiting, TorrentStatus.Checking, TorrentStatus.Metadata,
				TorrentStatus.Downloading, TorrentStatus.Finished, TorrentStatus.Seeding, TorrentStatus.Checking,
				TorrentStatus.Checking, TorrentStatus.Paused, TorrentStatus.Unknown };
		for (int code = 0; code <= 9; code++)
			assertEquals("code " + code, expected[code], TorrentStatus.mapLibTorrentCode(code));
		assertEquals(TorrentStatus.Unknown, TorrentStatus.mapLibTorrentCode(-1));

		// The preference default 2 is the Status sort; codes round-trip; unknown codes never give null.
		assertEquals(TorrentsSortBy.Status, TorrentsSortBy.getStatus(2));
		assertEquals(TorrentsSortBy.Status, TorrentsSortBy.getStatus(99));
		for (TorrentsSortBy s : TorrentsSortBy.values()) assertEquals(s, TorrentsSortBy.getStatus(s.getCode()));
		// Off is 0 (skipped by the engine), 1 is what the file selection sends for a chosen file.
		assertEquals(Priority.Off, Priority.getPriority(0));
		assertNotEquals(Priority.Off, Priority.getPriority(1));
		assertNotNull(Priority.getPriority(-3));
		for (Priority p : Priority.values()) assertEquals(p, Priority.getPriority(p.getCode()));

		List<Torrent> rows = Arrays.asList(row("b-paused", TorrentStatus.Paused, 300, 0, 0.5f),
				row("A-done", TorrentStatus.Finished, 100, 0, 1f), row("c-down", TorrentStatus.Downloading, 200, 50, 0.2f));
		// Status: active first by default, reversed puts finished first.
		assertEquals(Arrays.asList("c-down", "b-paused", "A-done"), sorted(rows, TorrentsSortBy.Status, false));
		assertEquals(Arrays.asList("A-done", "b-paused", "c-down"), sorted(rows, TorrentsSortBy.Status, true));
		assertEquals(Arrays.asList("A-done", "b-paused", "c-down"), sorted(rows, TorrentsSortBy.Alphanumeric, false));
		assertEquals(Arrays.asList("A-done", "b-paused", "c-down"), sorted(rows, TorrentsSortBy.PartDone, false));
		assertEquals(Arrays.asList("b-paused", "c-down", "A-done"), sorted(rows, TorrentsSortBy.TotalSize, true));
		assertEquals(Arrays.asList("c-down", "b-paused", "A-done"), sorted(rows, TorrentsSortBy.DownloadSpeed, true));
		// No upload yet: ratio 0, and the date sorts need non-null dates.
		sorted(rows, TorrentsSortBy.Ratio, false);
		sorted(rows, TorrentsSortBy.DateDone, true);

		// Status ties fall back to the downloaded (save) date.
		Torrent older = row("older", TorrentStatus.Finished, 1, 0, 1f);
		Torrent newer = row("newer", TorrentStatus.Finished, 1, 0, 1f);
		older.updateValuesOnFinished("/dl/x", "01-02 03:04:05");
		newer.updateValuesOnFinished("/dl/y", "11-02 03:04:05");
		assertEquals(Arrays.asList("older", "newer"), sorted(Arrays.asList(newer, older), TorrentsSortBy.Status, false));
		assertEquals("/dl/x", older.getLocationDir());
	}

	@Test
	public void queueEntryAndRowRules() {
		VideoItem item = new VideoItem("magnet:?xt=urn:btih:abc", "t");
		// Setting one file of a torrent without priorities grows the array; the new slots download.
		item.updateTorrentFilesPriority(2, 0);
		assertArrayEquals(new int[] { 1, 1, 0 }, item.getTorrentFilePriorities());
		item.setState(16);
		assertTrue(item.isDownloading());
		item.videoState = 12;
		assertEquals(12, item.getVideoState());
		assertTrue(item.isPaused() && !item.isDownloading());
		// A size change asks for a progress broadcast until cleared.
		item.setDownloadedSize(10);
		assertTrue(item.needUpdateProgress2Db());
		item.clearUpdateProgress2DbFlag();
		item.setDownloadedSize(10);
		assertFalse(item.needUpdateProgress2Db());

		Torrent http = new Torrent(0L, "h", "h", TorrentStatus.Finished, "", 0, 0, 0, 0, -1, 0, -1, 7, 0L, 7, 1f, 0, "h", null);
		assertTrue(http.isHttp() && http.canStop() && !http.canPause());
		assertNotNull(http.getDateAdded());
		assertNotNull(http.getDateDone());
		Torrent paused = row("p", TorrentStatus.Paused, 100, 0, 0.5f);
		assertTrue(paused.canResume() && !paused.canPause() && !paused.canStop() && !paused.isHttp());
	}

	@Test
	public void sizeMimeUrlAndMagnetHelpers() throws Exception {
		assertEquals("512B", MyUtils.fileSizeToString(512));
		assertEquals("1.5KB", MyUtils.fileSizeToString(1536));
		assertEquals("4.0GB", MyUtils.fileSizeToString(4L * 1024 * 1024 * 1024));
		TorrentFile file = new TorrentFile("0", "a", "a", "a", 2048, 512, Priority.getPriority(1));
		assertEquals("512B/2.0KB(25%)", file.getDownloadedAndTotalSizeText() + "(" + file.getProgressText() + ")");

		assertTrue(MyUtils.getMimeTypeForExt("MKV").startsWith("video/"));
		assertEquals("*/*", MyUtils.getMimeTypeForExt("nosuchext"));
		assertTrue(MyUtils.isMediaFiles("/x/song.mp3"));
		assertFalse(MyUtils.isMediaFiles("/x/a.torrent"));
		assertFalse(MyUtils.isHttpURL(null));
		assertTrue(MyUtils.isHttpURL("HTTPS://host/a"));
		assertFalse(MyUtils.isHttpURL("magnet:?xt=urn:btih:abc"));
		assertEquals("1.2.3", MyUtils.copyBetween("x version=1.2.3; url=u;", "version=", ";"));

		File html = File.createTempFile("page", ".html");
		Files.write(html.toPath(), "<a href=\"magnet:?xt=urn:btih:ab12&amp;dn=x\">get</a>".getBytes("UTF-8"));
		assertEquals("magnet:?xt=urn:btih:ab12&dn=x", MyUtils.tryGetMagnetLinkFrom(html.getPath()));
		Files.write(html.toPath(), "<html>none</html>".getBytes("UTF-8"));
		assertNull(MyUtils.tryGetMagnetLinkFrom(html.getPath()));

		// The save path may not exist yet: the free space is that of its nearest parent.
		String save = MyUtils.getDefaultSavePath();
		assertTrue(save.endsWith("/") && !MyUtils.getExternalDir(false).endsWith("/"));
		assertTrue(MyUtils.getFreeSpace(save + "not/made/yet") > 0);
		assertTrue(MyUtils.GetFsType(html.getParent()) > 2);
		html.delete();
	}

	static class RowAdapter extends SelectableArrayAdapter<String> {
		RowAdapter(List<String> items, OnSelectedChangedListenerEx listener) {
			super(RuntimeEnvironment.getApplication(), items, listener);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent, boolean selected) {
			return null;
		}
	}

	@Test
	public void adapterReplaceAndSelection() {
		final List<String> seen = new ArrayList<String>();
		final RowAdapter[] adapter = new RowAdapter[1];
		adapter[0] = new RowAdapter(new ArrayList<String>(Arrays.asList("c", "a", "b")),
				new SelectableArrayAdapter.OnSelectedChangedListenerEx() {
					public void onSelectedResultsChangedEx(int position, boolean selected) {
						seen.add(position + ":" + selected + ":" + adapter[0].getSelected());
					}
				});
		RowAdapter a = adapter[0];
		// The sort job: getAllItems, sort in place, replace.
		List<String> all = a.getAllItems();
		Collections.sort(all);
		a.replace(all);
		assertEquals(Arrays.asList("a", "b", "c"), a.getAllItems());

		a.itemChecked(a.getItem(2), true);
		a.checkItem(a.getItem(0), true, false);
		a.itemChecked(a.getItem(2), false);
		assertEquals(Arrays.asList("2:true:[c]", "2:false:[a]"), seen);
		assertEquals(Arrays.asList("a"), a.getSelected());
		a.replace(Arrays.asList("a", "d"));
		assertTrue(a.getSelected().isEmpty());
		assertEquals(-1, a.getPosition("b"));
	}

	@Test
	public void receiversHandOn() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		new AlarmReceiver().onReceive(app, new Intent());
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(AlarmService.class.getName(), started.getComponent().getClassName());
		assertNull(started.getAction());

		// The connectivity receiver posts the network change to the service (not created here).
		DroiDownloaderService service = Robolectric.buildService(DroiDownloaderService.class).get();
		Field instance = DroiDownloaderService.class.getDeclaredField("mThis");
		instance.setAccessible(true);
		Field handlerField = DroiDownloaderService.class.getDeclaredField("mMainHandler");
		handlerField.setAccessible(true);
		Handler handler = (Handler) handlerField.get(service);
		instance.set(null, service);
		try {
			new aReceiver().onReceive(app, new Intent());
			assertTrue(handler.hasMessages(DroiDownloaderService.MSG_NETWORK_STATUS_CHANGED));
		} finally {
			handler.removeCallbacksAndMessages(null);
			instance.set(null, null);
		}
	}
}
