package com.sybeNor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The engine stand-in through libTorrent, with its reports as the service broadcasts them. */
@RunWith(RobolectricTestRunner.class)
public class LibTorrentTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private File dl;
	private IaDownloaderService service;
	private final List<String> parsed = new ArrayList<String>();
	private final List<String> progress = new ArrayList<String>();
	private final List<String> files = new ArrayList<String>();

	@Before
	public void startService() throws Exception {
		dl = tmp.newFolder("dl");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_default_download_path_key", dl.getPath()).commit();
		service = IaDownloaderService.Stub.asInterface(AppHost.startService().onBind(new Intent()));
		service.registerCallback(new IaDownloaderCbk.Stub() {
			public void onParseTorrentReady(String path, String id, String title, String desc, String[] names, long[] sizes) {
				parsed.add(path + "|" + id + "|" + title + "|" + desc + "|" + Arrays.toString(names) + "|" + Arrays.toString(sizes));
			}
			public void onDownloadProcess(String id, String title, int state, long total, long up, float done, int dr, int ur, int tp, int cp) {
				progress.add(id + " " + title + " state=" + state + " total=" + total + " progress=" + done);
			}
			public void onTorrentFilesProcess(String id, String path, int index, long total, long done, int priority) {
				files.add(id + " " + path + " #" + index + " " + done + "/" + total + " prio=" + priority);
			}
			public void onDownloadError(String id, String title, boolean http) {}
			public void onDownloadFinished(String id, String title, long size, String path, String date, boolean http) {}
			public void onUpdateDownloadProcessFinished() {}
			public void onLoadIpFilterProgress(int progress, int total) {}
			public void onShutdownBusy() {}
		});
	}

	private File write(String name, String content) throws Exception {
		File f = new File(dl, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
		return f;
	}

	private void await(List<String> list, String line) {
		libTorrent.getInstance().forceUpdateProgress();
		boolean seen = AppHost.waitFor(10000, () -> list.contains(line));
		assertTrue(line + " in " + list, seen);
	}

	@Test
	public void parsesTorrentFilesAndMagnetLinks() throws Exception {
		Map<String, Object> info = Map.of("name", "clip.mkv", "length", 1234, "piece length", 16384, "pieces", "01234567890123456789");
		File torrent = write("clip.torrent", AppHost.bencode(Map.of("comment", "a clip", "info", info)));
		File junk = write("junk.torrent", "d4:infod4:name3:abce");
		String magnet = "magnet:?xt=urn:btih:ABCDEF0123456789ABCDEF0123456789ABCDEF01&dn=Some+Show%20S01&tr=udp%3A%2F%2Fx";
		libTorrent lib = libTorrent.getInstance();
		assertEquals(1, lib.IsTorrentFile(torrent.getPath()));
		assertEquals(0, lib.IsTorrentFile(junk.getPath()));
		assertTrue(lib.AsyncParseTorrent(junk.getPath()) < 0);
		assertEquals(0, lib.AsyncParseTorrent(torrent.getPath()));
		assertEquals(0, lib.AsyncParseTorrent(magnet));
		AppHost.idle();
		assertEquals(List.of(torrent.getPath() + "|" + AppHost.infoHash(info) + "|clip.mkv|a clip|[clip.mkv]|[1234]",
				magnet + "|abcdef0123456789abcdef0123456789abcdef01|Some Show S01||null|null"), parsed);
	}

	@Test
	public void progressFollowsTheBytesUnderTheDownloadPath() throws Exception {
		Map<String, Object> info = Map.of("name", "Show", "piece length", 16384, "pieces", "01234567890123456789",
				"files", List.of(Map.of("length", 1000, "path", List.of("a.bin")), Map.of("length", 500, "path", List.of("sub", "b.bin"))));
		String id = AppHost.infoHash(info);
		File torrent = write("show.torrent", AppHost.bencode(Map.of("info", info)));
		String btih = "ab".repeat(20);
		// queued as the service does it: parsed synchronously for the id, then added to the engine
		assertEquals(0, service.QueueDownload(torrent.getPath(), "show"));
		assertEquals(0, service.QueueDownload("magnet:?xt=urn:btih:" + btih + "&dn=Later", "later"));
		await(progress, id + " Show state=3 total=1500 progress=0.0");
		await(progress, btih + " Later state=2 total=0 progress=0.0");

		libTorrent lib = libTorrent.getInstance();
		write("Show/a.bin", "x".repeat(1000));
		write("Show/sub/b.bin", "x".repeat(200));
		lib.setDetailsTorrent(id);
		await(progress, id + " Show state=3 total=1500 progress=0.8");
		await(files, id + " Show/sub/b.bin #1 200/500 prio=1");

		// dropping the unfinished file completes the torrent (the service reports finished as 5)
		assertTrue(lib.updateFilePriority(id, 1, 0));
		await(progress, id + " Show state=5 total=1000 progress=1.0");
		await(files, id + " Show/sub/b.bin #1 200/500 prio=0");

		VideoItem item = new VideoItem(torrent.getPath(), "show");
		item.setHashId(id);
		lib.pauseTorrent(item);
		await(progress, id + " Show state=8 total=1000 progress=1.0");

		assertArrayEquals(new String[] { "Show/a.bin", "Show/sub/b.bin" }, lib.GetTorrentFiles(id));
		assertEquals(0, lib.removeTorrent(item, 1));
		assertFalse(new File(dl, "Show").exists());
		assertFalse(lib.isTorrentInList(item));
		assertNull(lib.GetTorrentFiles(id));
		assertEquals(1, lib.getTotalDownloads());
	}
}
