/*
 * Does the host's part around the app under Robolectric. startService ends any engine left from a
 * previous start, sends the sticky connectivity broadcast, creates the service and registers its
 * binder for binding; launch then builds and sets up the activity. waitFor, texts, row and rows
 * let tests poll the main looper and read lists as their shown text. bencode, info, infoHash and
 * writeTorrent build minimal .torrent files whose ids the tests can compute ahead.
 */
package com.sybeNor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

/** The host's part, as Android does it: the connectivity broadcast, the bound service, the launch. */
public class AppHost {
	public static DroiDownloaderService startService() {
		// A new process has no engine of the last one running: it is ended as the process's end would end it.
		if (libTorrent.getInstance() != null) {
			libTorrent.getInstance().shutdown(0);
		}
		Application app = RuntimeEnvironment.getApplication();
		// Android keeps the last connectivity broadcast sticky, so a receiver gets it on registration.
		app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// create() runs onCreate only; no start command is sent.
		DroiDownloaderService service = Robolectric.buildService(DroiDownloaderService.class).create().get();
		// Any bind to this component gets this binder, so the activity talks to this service
		// instance.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName("com.sybeNor", "com.sybeNor.DroiDownloaderService"), service.onBind(new Intent()));
		return service;
	}

	public static ActivityController<DroiDownloader> launch(Intent intent) {
		// setup() takes the activity through create, start, post-create, resume and visible; idle
		// then runs what those steps posted.
		ActivityController<DroiDownloader> controller = Robolectric.buildActivity(DroiDownloader.class, intent).setup();
		idle();
		return controller;
	}

	public static Intent launcherIntent() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper while worker threads run, until the condition holds or the time is up. */
	public static boolean waitFor(long millis, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			idle();
			if (condition.getAsBoolean()) return true;
			if (System.currentTimeMillis() > end) return false;
			// idleFor moves the looper clock 100 ms and runs the messages due in it, so delayed
			// posts come due between checks.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
		}
	}

	/** The texts of a view's visible TextViews, joined by " | ". */
	public static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		collect(view, sb);
		return sb.toString();
	}

	private static void collect(View view, StringBuilder sb) {
		// A hidden view's whole subtree is skipped, so texts in gone panels never show up.
		if (view.getVisibility() != View.VISIBLE) return;
		// Empty TextViews add neither text nor separator.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			if (sb.length() > 0) sb.append(" | ");
			sb.append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), sb);
		}
	}

	public static String row(ListAdapter adapter, int position, ViewGroup parent) {
		return texts(adapter.getView(position, null, parent));
	}

	/** The texts of every row of the list, in order; none while it has no adapter. */
	public static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		// The adapter is read on each step, so a list without one yields an empty list.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			rows.add(row(list.getAdapter(), i, list));
		return rows;
	}

	/** Bencodes numbers, strings, lists and maps (keys sorted), as .torrent files are written. */
	@SuppressWarnings("unchecked")
	public static String bencode(Object o) {
		// Numbers become i<n>e and strings <length>:<text>, so 16384 gives i16384e and "Two" gives
		// 3:Two; lengths count chars, which equal bytes under ISO-8859-1 for the ASCII used here.
		if (o instanceof Number) return "i" + o + "e";
		if (o instanceof String) return ((String) o).length() + ":" + o;
		StringBuilder sb = new StringBuilder();
		if (o instanceof Map) {
			sb.append('d');
			// The TreeMap copy sorts the keys, as bencoding needs, even for Map.of maps whose
			// order is unspecified; anything that is not a number, string or map is cast to a
			// list.
			for (Map.Entry<String, Object> e : new TreeMap<String, Object>((Map<String, Object>) o).entrySet())
				sb.append(bencode(e.getKey())).append(bencode(e.getValue()));
		} else {
			sb.append('l');
			for (Object x : (List<Object>) o) sb.append(bencode(x));
		}
		return sb.append('e').toString();
	}

	/** The torrent id: the SHA-1 of the bencoded info dictionary, in hex. */
	public static String infoHash(Map<String, Object> info) throws Exception {
		// ISO-8859-1 turns each char into one byte, so these are the same info bytes writeTorrent
		// puts in the file.
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(bencode(info).getBytes(StandardCharsets.ISO_8859_1)));
	}

	/** The info dictionary of a torrent called name: one size gives a single file, more give files f0.bin, f1.bin, ... */
	public static Map<String, Object> info(String name, long... sizes) {
		// The TreeMap copy accepts the put below, which the immutable Map.of would refuse.
		Map<String, Object> info = new TreeMap<String, Object>(Map.of("name", name, "piece length", 16384, "pieces", "01234567890123456789"));
		if (sizes.length == 1) {
			// One size gives a single-file torrent, so info("Queued.Show", 3000) has length 3000
			// and no files list.
			info.put("length", sizes[0]);
		} else {
			List<Object> files = new ArrayList<Object>();
			// Each file has one path element, so sizes 1000 and 2^50 give f0.bin and f1.bin.
			for (int i = 0; i < sizes.length; i++) files.add(Map.of("length", sizes[i], "path", List.of("f" + i + ".bin")));
			info.put("files", files);
		}
		return info;
	}

	/** Writes a .torrent file holding the info dictionary, and returns the file. */
	public static File writeTorrent(File file, Map<String, Object> info) throws Exception {
		// Parent folders such as aDownloaderData are created as needed.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bencode(Map.of("info", info)).getBytes(StandardCharsets.ISO_8859_1));
		return file;
	}
}
