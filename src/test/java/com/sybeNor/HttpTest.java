/*
 * Runs each test against a loopback HttpServer on a free port, and handle answers every request by
 * its path. The tests call Http.download and downloadWebpage against it and compare the saved file
 * with mData byte for byte. download applies the same conversion settings before every call, and
 * saved reads back the one file that the downloads keep writing. Steps inside a test therefore
 * build on each other's file and must stay in order.
 */
package com.sybeNor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Http against a loopback server: /file (honours Range), /gz (gzip body), /slow, anything else 404. */
public class HttpTest {
	/**
	 * A fresh root per test, so a partial file from one test never feeds a resume in another.
	 */
	@Rule public TemporaryFolder mTmp = new TemporaryFolder();
	private HttpServer mServer;
	/**
	 * Filled in setUp with i * 7 cut to a byte, so it repeats every 256 bytes; index 37 gives 259,
	 * stored as 3.
	 */
	private final byte[] mData = new byte[10000];
	private String mBase, mDir;

	@Before
	public void setUp() throws IOException {
		for (int i = 0; i < mData.length; i++) mData[i] = (byte) (i * 7);
		// Port 0 lets the system pick a free port, and backlog 0 takes the system default.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool gives each exchange its own thread, so the ten-second /slow response does
		// not hold up other requests.
		mServer.setExecutor(Executors.newCachedThreadPool());
		mServer.createContext("/", this::handle);
		mServer.start();
		// Built from the port actually bound, which is only known after start.
		mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
		// The sub folder is not created here, so the first download has to write into a folder
		// that does not exist yet.
		mDir = mTmp.getRoot() + "/sub/";
	}

	@After
	public void tearDown() {
		mServer.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String range = ex.getRequestHeaders().getFirst("Range");
		OutputStream out = ex.getResponseBody();
		try {
			if (path.equals("/file")) {
				// Removing every non-digit turns the open-ended form a resume sends into its start
				// offset, for example bytes=4000- becomes 4000.
				int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
				ex.getResponseHeaders().set("Accept-Ranges", "bytes");
				// A resume from 4000 gets 206 with a length of 10000 - 4000 = 6000, and a request
				// with no Range gets 200 with all 10000 bytes.
				ex.sendResponseHeaders(from > 0 ? 206 : 200, mData.length - from);
				out.write(mData, from, mData.length - from);
			} else if (path.equals("/gz")) {
				ByteArrayOutputStream gz = new ByteArrayOutputStream();
				// Closing the gzip stream writes its trailer, so gz.size() is final before it is
				// sent as the length.
				try (GZIPOutputStream g = new GZIPOutputStream(gz)) { g.write(mData); }
				ex.getResponseHeaders().set("Content-Encoding", "gzip");
				ex.sendResponseHeaders(200, gz.size());
				out.write(gz.toByteArray());
			} else if (path.equals("/slow")) {
				// Length 0 means a chunked body; 100 chunks of 1000 bytes with 100 ms pauses take
				// about 10 s unless the client leaves.
				ex.sendResponseHeaders(200, 0);
				for (int i = 0; i < 100; i++) {
					out.write(mData, 0, 1000);
					out.flush();
					Thread.sleep(100);
				}
			} else {
				// -1 sends the 404 with no body.
				ex.sendResponseHeaders(404, -1);
			}
		} catch (InterruptedException | IOException e) {
			// the client went away
		} finally {
			// Ends the exchange on every path, including a client that disconnected in the middle
			// of /slow.
			ex.close();
		}
	}

	private int download(Http http, String path, boolean resumable) throws IOException {
		// Set before every download so that each run saves under the same name plus .torrent,
		// which is the file saved reads.
		http.setConvertFormat(false, "", ".torrent", false);
		// A result of 0 means success, which is what the tests check for.
		return http.download(new URL(mBase + path), mDir, "name", false, resumable);
	}

	private byte[] saved() throws IOException {
		return Files.readAllBytes(new File(mDir + "name.torrent").toPath());
	}

	@Test
	public void downloadSavesResumesAndRewrites() throws IOException {
		Http http = new Http(null, false);
		assertEquals(0, download(http, "/file", false));
		assertArrayEquals(mData, saved());

		// a partial file of 4000 marker bytes is continued from its end (Range answered with 206)
		byte[] marker = new byte[4000];
		Arrays.fill(marker, (byte) 'x');
		// Overwrites the file with 'x' bytes, so a resume stays visibly distinct from a fresh
		// download.
		Files.write(new File(mDir + "name.torrent").toPath(), marker);
		assertEquals(0, download(http, "/file", true));
		byte[] expect = mData.clone();
		// After a resume, bytes 0 to 3999 stay 'x' and only bytes from 4000 on come from the
		// server.
		System.arraycopy(marker, 0, expect, 0, marker.length);
		assertArrayEquals(expect, saved());

		// not resumable: the file is rewritten
		assertEquals(0, download(http, "/file", false));
		assertArrayEquals(mData, saved());

		// Both sides decode the same bytes as UTF-8, so invalid sequences turn into the same
		// replacement characters.
		assertEquals(new String(mData, "UTF-8"), http.downloadWebpage(new URL(mBase + "/file"), true));
	}

	@Test
	public void errorsGiveCodeAndText() throws Exception {
		Http http = new Http(null, false);
		assertNotEquals(0, download(http, "/missing", false));
		assertTrue(http.getLastErrorText(), http.getLastErrorText().contains("404"));
		assertNull(http.downloadWebpage(new URL(mBase + "/missing"), true));
		// A null URL yields null rather than an exception.
		assertNull(http.downloadWebpage(null, true));

		// cancel from another thread stops a download that would take 10 s
		final Http slow = new Http(null, false);
		new Thread(() -> {
			try { Thread.sleep(300); } catch (InterruptedException e) { }
			// Cancels from a second thread 300 ms in, while download is still blocked reading the
			// slow body.
			slow.cancel();
		}).start();
		long start = System.currentTimeMillis();
		assertNotEquals(0, download(slow, "/slow", false));
		// The 3 s bound is far below the roughly 10 s the full body would take.
		assertTrue(System.currentTimeMillis() - start < 3000);
		assertTrue(slow.getLastErrorText().length() > 0);
	}

	@Test
	public void autoUngzipUnpacksGzipBody() throws IOException {
		Http http = new Http(null, false);
		http.setAutoUngzip(true);
		assertEquals(0, download(http, "/gz", false));
		assertArrayEquals(mData, saved());
	}
}
