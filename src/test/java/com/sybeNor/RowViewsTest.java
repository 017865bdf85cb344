/*
 * Launches the main activity once per test, after starting the service, and builds row views
 * straight from it with the activity as context. It reads the rows back through their text,
 * progress bar, peer-area visibility, icon resource and check state. Each test rebinds a row,
 * either with setData or by passing it back as convertView. It then checks that only the new
 * item's data shows.
 */
package com.sybeNor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The list rows of torrents and files and the pop-down label list, inside the running activity. */
@RunWith(RobolectricTestRunner.class)
public class RowViewsTest {
	@Rule public TemporaryFolder mTmp = new TemporaryFolder();

	private DroiDownloader mActivity;

	@Before
	public void setUp() {
		// no update check: without the sites' stand-in it would fetch the update page from the network
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_auto_check_update_key", "4").commit();
		// The service has to be running before the activity launches.
		AppHost.startService();
		mActivity = AppHost.launch(AppHost.launcherIntent()).get();
	}

	@Test
	public void torrentRowShowsItemAndRebindsToHttpRowWithoutPeers() {
		// 262144 of 1048576 bytes and done 0.25, with peer counts 3, 3 and 10, make a torrent row
		// with peers.
		Torrent paused = new Torrent(0L, "t1", "Big.Movie", TorrentStatus.Paused, "", 0, 0, 0, 3, 3, 10, -1,
				262144L, 0L, 1048576L, 0.25F, 0, "Big.Movie", new Date());
		List<Torrent> clicked = new ArrayList<>();
		TorrentListView row = new TorrentListView(mActivity, paused, true, clicked::add);
		String text = AppHost.texts(row);
		assertTrue(text, text.contains("Big.Movie") && text.contains(MyUtils.fileSizeToString(1048576L))
				&& text.contains(mActivity.getString(R.string.status_paused)));
		// The fraction 0.25 shows as 25 on the progress bar.
		assertEquals(25, ((ProgressBar) row.findViewById(R.id.progressbar)).getProgress());
		assertEquals(View.VISIBLE, row.findViewById(R.id.progress_peers).getVisibility());

		// A recycled row shows the new item only, and its button reports the new item.
		Torrent http = new Torrent(0L, "h1", "song.mp3", TorrentStatus.Downloading, "", 2048, 0, 0, -1, -1, -1, -1,
				512L, 0L, 1024L, 0.5F, 0, "song.mp3", new Date());
		// Rebinds the same view object, so any leftover text from Big.Movie would fail the next
		// check.
		row.setData(http, true);
		text = AppHost.texts(row);
		assertTrue(text, text.contains("song.mp3") && !text.contains("Big.Movie")
				&& text.contains(mActivity.getString(R.string.status_http_downloading)));
		assertEquals(View.GONE, row.findViewById(R.id.progress_peers).getVisibility());
		// clicked is still empty here, so a list equal to just http proves the button reports the
		// item bound now.
		row.findViewById(R.id.more_actions).performClick();
		assertEquals(Arrays.asList(http), clicked);
	}

	@Test
	public void fileBrowserRowsHaveIconsByKind() throws Exception {
		// The upper-case .MKV checks that the extension is matched regardless of case; icons lines
		// up with files by index.
		File[] files = { mTmp.newFolder("sub"), mTmp.newFile("a.torrent"), mTmp.newFile("b.MKV"), mTmp.newFile("c.txt") };
		int[] icons = { R.drawable.folder, R.drawable.fmt_bt, R.drawable.fmt_media, R.drawable.fmt_unknown };
		fileListAdapter adapter = new fileListAdapter(mActivity, Arrays.asList(files));
		for (int i = 0; i < files.length; i++) {
			// A null convertView makes each row a fresh inflation.
			View row = adapter.getView(i, null, new FrameLayout(mActivity));
			assertTrue(AppHost.texts(row).startsWith(files[i].getName()));
			ImageView icon = (ImageView) row.findViewById(R.id.file_icon_id);
			// The drawable's source resource is compared, not the image, and the file name labels
			// any failure.
			assertEquals(files[i].getName(), icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void torrentFileRowRecycledShowsTheNewFilesCheck() {
		TorrentFile a = new TorrentFile("0", "a.mkv", "a.mkv", "", 100L, 0L, Priority.Normal);
		TorrentFile b = new TorrentFile("1", "b.nfo", "b.nfo", "", 10L, 0L, Priority.Off);
		TorrentFileListAdapter adapter = new TorrentFileListAdapter(mActivity, Arrays.asList(a, b), null);
		// Only a is checked; b is Priority.Off and never checked.
		adapter.checkItem(a, true, false);
		FrameLayout parent = new FrameLayout(mActivity);
		View row = adapter.getView(0, null, parent);
		assertTrue(((CheckBox) row.findViewById(R.id.check)).isChecked());
		// The adapter is expected to hand back the same view it was given.
		assertEquals(row, adapter.getView(1, row, parent));
		// The recycled row has to drop a's checked state and show b's.
		assertFalse(((CheckBox) row.findViewById(R.id.check)).isChecked());
	}
}
