/*
 * Tests rules that the jobs rely on without any UI. It checks the mapping from library status
 * codes to TorrentStatus and how sorting by status breaks ties. It also checks the MyUtils helpers
 * for MIME types, http URLs, and magnet links found in a saved HTML page.
 */
package com.sybeNor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** The rules of the model and utility classes that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

	private static Torrent row(String name, TorrentStatus status, long size, int rate, float done) {
		// Name fills both name fields, and the downloaded count is size * done, so size 1 with
		// done 1f gives 1.
		return new Torrent(0L, name, name, status, "", rate, 0, 0, 1, 1, 2, -1,
				(long) (size * done), 0L, size, done, 0, name, new Date());
	}

	@Test
	public void statusMappingCodesAndSortOrders() {
		// Indexed by code from 0 to 9; codes 1, 6 and 7 all map to Checking.
		TorrentStatus[] expected = { TorrentStatus.Waiting, TorrentStatus.Checking, TorrentStatus.Metadata,
				TorrentStatus.Downloading, TorrentStatus.Finished, TorrentStatus.Seeding, TorrentStatus.Checking,
				TorrentStatus.Checking, TorrentStatus.Paused, TorrentStatus.Unknown };
		for (int code = 0; code <= 9; code++)
			assertEquals("code " + code, expected[code], TorrentStatus.mapLibTorrentCode(code));
		// A code outside the table maps to Unknown.
		assertEquals(TorrentStatus.Unknown, TorrentStatus.mapLibTorrentCode(-1));

		// Status ties fall back to the downloaded (save) date.
		Torrent older = row("older", TorrentStatus.Finished, 1, 0, 1f);
		Torrent newer = row("newer", TorrentStatus.Finished, 1, 0, 1f);
		// The two strings differ only at the start, so older's sorts first; both rows are
		// Finished, which forces the tie-break.
		older.updateValuesOnFinished("/dl/x", "01-02 03:04:05");
		newer.updateValuesOnFinished("/dl/y", "11-02 03:04:05");
		List<Torrent> rows = new ArrayList<Torrent>(Arrays.asList(newer, older));
		// The list starts newest first, so a passing sort has to reorder it by the saved value.
		Collections.sort(rows, new TorrentsComparator(TorrentsSortBy.Status, false));
		assertEquals(Arrays.asList(older, newer), rows);
	}

	@Test
	public void mimeUrlAndMagnetHelpers() throws Exception {
		assertEquals("*/*", MyUtils.getMimeTypeForExt("nosuchext"));
		assertFalse(MyUtils.isHttpURL(null));
		// The scheme check ignores case, since upper-case HTTPS is accepted.
		assertTrue(MyUtils.isHttpURL("HTTPS://host/a"));
		assertFalse(MyUtils.isHttpURL("magnet:?xt=urn:btih:abc"));

		File html = File.createTempFile("page", ".html");
		// The href holds &amp;, so the helper has to unescape it to a plain & in the returned
		// link.
		Files.write(html.toPath(), "<a href=\"magnet:?xt=urn:btih:ab12&amp;dn=x\">get</a>".getBytes("UTF-8"));
		assertEquals("magnet:?xt=urn:btih:ab12&dn=x", MyUtils.tryGetMagnetLinkFrom(html.getPath()));
		Files.write(html.toPath(), "<html>none</html>".getBytes("UTF-8"));
		// A page with no magnet link gives null.
		assertNull(MyUtils.tryGetMagnetLinkFrom(html.getPath()));
		html.delete();
	}
}
