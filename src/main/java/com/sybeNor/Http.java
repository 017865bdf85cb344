/*
 * Downloads http(s) resources on the calling thread, either into a file through download or into a
 * string through downloadWebpage. Both methods open the connection through open, which sets
 * timeouts and an optional Range header, and read through body, which may unwrap gzip.
 * setConvertFormat and setAutoUngzip must be called before a download, because the download reads
 * the extension, item id and progress flag from fields while it runs. Each call resets or
 * overwrites mLastErrorText. cancel sets a volatile flag that the copy loop checks between reads.
 */
package com.sybeNor;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

/**
 * Blocking HTTP client for worker threads, on HttpURLConnection so that the JVM's
 * http.proxyHost/http.proxyPort settings apply.
 */
public class Http {
	/**
	 * Id passed with every progress report, so the service can tell which item the report belongs
	 * to.
	 */
	private String mItemId = "";
	/**
	 * Appended to the file name. It is empty by default, so the file is saved as dir + fileName.
	 */
	private String mExtension = "";
	private boolean mReportProgress = false;
	private boolean mAutoUngzip = false;
	/**
	 * volatile because cancel runs on a different thread from the copy loop that reads it.
	 */
	private volatile boolean mCancelled = false;
	private String mLastErrorText = "";

	public Http(Context context, boolean b) {
	}

	public void setConvertFormat(boolean convert, String itemId, String extension, boolean reportProgress) {
		mItemId = itemId;
		mExtension = extension;
		mReportProgress = reportProgress;
	}

	public void setAutoUngzip(boolean autoUngzip) {
		mAutoUngzip = autoUngzip;
	}

	public String getLastErrorText() {
		return mLastErrorText;
	}

	/**
	 * Called from another thread. The running download stops at its next read, so a stalled
	 * server holds it until the read timeout at most.
	 */
	public void cancel() {
		mCancelled = true;
	}

	private HttpURLConnection open(URL url, long from) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// 30-second limits on connecting and on each read; a stalled read ends in an IOException.
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(30000);
		if (from > 0) {
			// Asks for the rest of the file from the given byte, e.g. "bytes=1000-" for a
			// 1000-byte partial file.
			conn.setRequestProperty("Range", "bytes=" + from + "-");
		}
		return conn;
	}

	/**
	 * With auto-ungzip on, a body that starts with the gzip magic bytes 1f 8b is unpacked, whether
	 * it came with Content-Encoding gzip or is a gzipped file served as is.
	 */
	private InputStream body(HttpURLConnection conn) throws IOException {
		InputStream in = new BufferedInputStream(conn.getInputStream());
		if (mAutoUngzip) {
			// Marking two bytes lets the peeked bytes be pushed back, so the plain or unpacked
			// stream still starts at the first byte. A body shorter than two bytes reads -1 and is
			// left as it is.
			in.mark(2);
			int b1 = in.read(), b2 = in.read();
			in.reset();
			if (b1 == 0x1f && b2 == 0x8b) {
				in = new GZIPInputStream(in);
			}
		}
		return in;
	}

	/**
	 * Saves the body to dir + fileName + the extension given to setConvertFormat. Returns 0 on
	 * success, the HTTP status for an error answer, -1 for an I/O error and -2 when cancelled.
	 * When resumable, a partial file is continued if the server answers the Range request with
	 * 206; otherwise the file is rewritten.
	 */
	public int download(URL url, String dir, String fileName, boolean b, boolean resumable) {
		// Reset so that a cancel from an earlier download does not stop this one.
		mCancelled = false;
		mLastErrorText = "";
		File file = new File(dir + fileName + mExtension);
		// A partial file is continued only for resumable downloads; otherwise it is overwritten
		// from the start.
		long offset = resumable && file.exists() ? file.length() : 0;
		HttpURLConnection conn = null;
		try {
			// Creates the folder first, because FileOutputStream fails when the parent directory
			// is missing.
			new File(dir).mkdirs();
			conn = open(url, offset);
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
				mLastErrorText = "HTTP " + code + " " + conn.getResponseMessage();
				return code;
			}
			if (code != HttpURLConnection.HTTP_PARTIAL) {
				// A 200 answer to a Range request carries the whole body, so appending would
				// duplicate the start; the file is rewritten instead.
				offset = 0;
			}
			long total = conn.getContentLength();
			// getContentLength gives -1 when the length is unknown, which becomes a total of 0.
			// Otherwise the bytes already on disk are added back, e.g. 1000 on disk plus 4000 sent
			// gives 5000.
			total = total < 0 ? 0 : total + offset;
			if (mReportProgress) {
				// Counts as resumable if the server honoured the range or advertises byte ranges.
				DroiDownloaderService.reportHttpResumable(mItemId, code == HttpURLConnection.HTTP_PARTIAL
						|| "bytes".equalsIgnoreCase(conn.getHeaderField("Accept-Ranges")));
			}
			InputStream in = body(conn);
			// Appends only when continuing a 206 answer.
			OutputStream out = new FileOutputStream(file, offset > 0);
			try {
				byte[] buf = new byte[16384];
				long done = offset, lastDone = offset, lastTime = System.currentTimeMillis();
				int n;
				while (!mCancelled && (n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
					done += n;
					long now = System.currentTimeMillis();
					// reported about once a second, and once more at the end
					if (mReportProgress && now - lastTime >= 1000) {
						// Rate in bytes per second over the last interval, e.g. 2,000,000 bytes in
						// 1250 ms gives 1,600,000.
						reportProgress(fileName, total, done, (int) ((done - lastDone) * 1000 / (now - lastTime)));
						lastDone = done;
						lastTime = now;
					}
				}
				if (mReportProgress && !mCancelled) {
					reportProgress(fileName, total, done, 0);
				}
			} finally {
				out.close();
				in.close();
			}
			if (mCancelled) {
				mLastErrorText = "Download cancelled";
				return -2;
			}
			return 0;
		} catch (IOException e) {
			mLastErrorText = e.toString();
			// If cancel was called before the failure, the failure counts as cancelled (-2).
			return mCancelled ? -2 : -1;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void reportProgress(String name, long total, long done, int rate) {
		DroiDownloaderService.reportHttpDownloadProgress(mItemId, name, total, done, rate, 3);
	}

	/** Returns the page's text (UTF-8), or null on any failure; url may be null. */
	public String downloadWebpage(URL url, boolean b) {
		if (url == null) {
			mLastErrorText = "No URL";
			return null;
		}
		HttpURLConnection conn = null;
		try {
			conn = open(url, 0);
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				mLastErrorText = "HTTP " + code + " " + conn.getResponseMessage();
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// copyStream closes the body stream. The text is decoded as UTF-8 whatever charset the
			// server names.
			MyUtils.copyStream(body(conn), out);
			return out.toString("UTF-8");
		} catch (IOException e) {
			mLastErrorText = e.toString();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
