/*
 * Serves canned answers on the loopback port chosen in start, which must run before useAsProxy or
 * stop because both read mServer. Each request is rebuilt into an absolute http URL and checked
 * first against exact pages, then feeds, then path patterns for downloads, details, searches and
 * listings, with a 500 overriding everything while failing is set. Every link carries a 1-based
 * position in mEntries, so find, rss, the HTML tables and entry all share that numbering, and ids
 * outside 1..size give 404. addFeed appends entries and puts their ids at the feed's front,
 * spacing their added times at least a second apart so pubDate order holds.
 */
package com.sybeNor.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the remote web sites that the app names, for tests and runs. It listens on
 * 127.0.0.1 and answers as a forward HTTP proxy is asked (absolute URIs), so useAsProxy() points
 * the JVM's http.proxyHost/http.proxyPort at it and the code keeps its real addresses. It plays:
 * - the torrent search sites, with results for the query from the small data set below:
 *   KickassTorrents (RSS: http://kickass.to/usearch/<q>/[<page>/]?rss=1), Demonoid (HTML table:
 *   http://www.demonoid.me/files/?query=<q>; RSS: /rss/?query=<q>) and 1337x (HTML table:
 *   http://1337x.org/search/<q>/<page>/, details pages /torrent/<id>/<name>/ linking the .torrent);
 * - the .torrent files they link (any host, a path holding /download/<id>/): single-file
 *   torrents bencoded from the data set, their data all zero bytes;
 * - the update-check page http://www.app-site.example/update_check.html ("version=…;url=…;");
 * - RSS 2.0 feeds with items and enclosures that a test adds with addFeed, and pages set with setPage.
 * Anything else is answered 404; setFailing(true) makes every answer a 500.
 */
public class SiteServer {
	record Entry(String title, String file, long size, int seeds, int leechers, long added) {}

	private final List<Entry> mEntries = new ArrayList<>();
	private final Map<String, List<Integer>> mFeeds = new HashMap<>();
	private final Map<String, String> mPages = new LinkedHashMap<>();
	private HttpServer mServer;
	private volatile boolean mFailing;
	private long mLastAdded;

	public SiteServer() {
		add("Ubuntu 12.04 LTS Desktop i386", "ubuntu-12.04-desktop-i386.iso", 732954624L, 1520, 87, "2012-04-26");
		add("Ubuntu 12.04 LTS Server amd64", "ubuntu-12.04-server-amd64.iso", 717225984L, 640, 21, "2012-04-26");
		add("Debian 6.0.5 amd64 netinst", "debian-6.0.5-amd64-netinst.iso", 178257920L, 210, 9, "2012-05-12");
		add("Big Buck Bunny 1080p", "big_buck_bunny_1080p_h264.mov", 725106140L, 380, 44, "2008-06-01");
		add("Sintel 2010 720p", "sintel-2010-720p.mkv", 668194358L, 301, 30, "2010-09-30");
		add("Elephants Dream 2006", "elephants_dream_1024.avi", 448790528L, 95, 12, "2006-05-18");
		mPages.put("http://www.app-site.example/update_check.html", "version=1.0.0.1;url=http://www.app-site.example/;");
	}

	/** Starts serving and gives the port. */
	public int start() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
		return mServer.getAddress().getPort();
	}

	/** Stops serving, and stops proxying the JVM's traffic if useAsProxy was called. */
	public void stop() {
		mServer.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Sends the JVM's plain-http traffic through this server. */
	public void useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(mServer.getAddress().getPort()));
	}

	public void setFailing(boolean failing) {
		mFailing = failing;
	}

	/** Answers the url (http://host/path?query, as requested) with the body. */
	public synchronized void setPage(String url, String body) {
		mPages.put(url, body);
	}

	/** Creates the RSS feed at url, or adds to it; the titles become its newest items, newest first, each with a .torrent. */
	public synchronized void addFeed(String url, String... titles) {
		List<Integer> ids = mFeeds.computeIfAbsent(url, k -> new ArrayList<>());
		for (int i = titles.length - 1; i >= 0; i--) {
			mLastAdded = Math.max(System.currentTimeMillis(), mLastAdded + 1000);
			mEntries.add(new Entry(titles[i], slug(titles[i]) + ".mkv", 104857600L, 10, 2, mLastAdded));
			ids.add(0, mEntries.size());
		}
	}

	private void add(String title, String file, long size, int seeds, int leechers, String date) {
		mEntries.add(new Entry(title, file, size, seeds, leechers, LocalDate.parse(date).toEpochDay() * 86400000L));
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
		String path = uri.getPath();
		String url = "http://" + host + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
		String type = "text/html";
		byte[] body = null;
		Matcher m;
		if (mFailing) {
		} else if (mPages.containsKey(url)) {
			body = bytes(mPages.get(url));
		} else if (mFeeds.containsKey(url)) {
			body = bytes(rss(host, url, mFeeds.get(url)));
			type = "application/rss+xml";
		} else if ((m = Pattern.compile("/download/(\\d+)/").matcher(path)).find() && entry(m) != null) {
			body = torrent(entry(m));
			type = "application/x-bittorrent";
		} else if ((m = Pattern.compile("/(torrent|details)/(\\d+)/").matcher(path)).find() && entry(m) != null) {
			Entry e = entry(m);
			body = bytes("<html><head><title>" + esc(e.title()) + "</title></head><body><h1>" + esc(e.title()) + "</h1>"
					+ "<p>Size: " + size(e.size()) + " Seeds: " + e.seeds() + " Leeches: " + e.leechers() + "</p>"
					+ "<a href=\"/download/" + m.group(2) + "/" + slug(e.title()) + ".torrent\">Download torrent</a></body></html>");
		} else if (path.startsWith("/usearch/") || path.startsWith("/rss/")) {
			body = bytes(rss(host, "Search results", find(path.startsWith("/rss/") ? param(uri, "query") : path.split("/")[2])));
			type = "application/rss+xml";
		} else if (path.startsWith("/files/")) {
			StringBuilder sb = new StringBuilder("<html><body><table class=\"results\">\n");
			for (int id : find(param(uri, "query"))) {
				Entry e = mEntries.get(id - 1);
				sb.append(String.format("<tr class=\"result\"><td class=\"title\"><a href=\"/files/details/%d/\">%s</a></td>"
						+ "<td class=\"size\">%s</td><td class=\"seeds\">%d</td><td class=\"leechers\">%d</td><td class=\"added\">%s</td>"
						+ "<td><a href=\"/files/download/%d/\">Download</a></td></tr>\n", id, esc(e.title()), size(e.size()),
						e.seeds(), e.leechers(), date("yyyy-MM-dd", e.added()), id));
			}
			body = bytes(sb.append("</table></body></html>").toString());
		} else if (path.startsWith("/search/")) {
			StringBuilder sb = new StringBuilder("<html><body><table class=\"table-list\">\n");
			for (int id : find(path.split("/")[2])) {
				Entry e = mEntries.get(id - 1);
				sb.append(String.format("<tr><td class=\"coll-1 name\"><a href=\"/torrent/%d/%s/\">%s</a></td><td class=\"coll-2 seeds\">%d</td>"
						+ "<td class=\"coll-3 leeches\">%d</td><td class=\"coll-4 size\">%s</td></tr>\n",
						id, slug(e.title()), esc(e.title()), e.seeds(), e.leechers(), size(e.size())));
			}
			body = bytes(sb.append("</table></body></html>").toString());
		}
		int status = body != null ? 200 : mFailing ? 500 : 404;
		if (body == null)
			body = bytes(status == 500 ? "Internal Server Error" : "Not Found");
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** The ids (1-based) of the entries whose titles hold every word of the query. */
	private List<Integer> find(String query) {
		List<Integer> ids = new ArrayList<>();
		String[] words = (query == null ? "" : query).toLowerCase(Locale.US).trim().split("\\s+");
		outer:
		for (int i = 0; i < mEntries.size(); i++) {
			for (String w : words)
				if (!mEntries.get(i).title().toLowerCase(Locale.US).contains(w))
					continue outer;
			ids.add(i + 1);
		}
		return ids;
	}

	private String rss(String host, String title, List<Integer> ids) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<rss version=\"2.0\" xmlns:torrent=\"http://torrent.example/ns/\"><channel>\n<title>" + esc(title)
				+ "</title><link>http://" + host + "/</link><description>" + esc(title) + "</description>\n");
		for (int id : ids) {
			Entry e = mEntries.get(id - 1);
			String link = "http://" + host + "/torrent/" + id + "/" + slug(e.title()) + "/";
			sb.append("<item><title>" + esc(e.title()) + "</title><link>" + link + "</link><guid>" + link + "</guid>"
					+ "<pubDate>" + date("EEE, dd MMM yyyy HH:mm:ss Z", e.added()) + "</pubDate>"
					+ "<torrent:contentLength>" + e.size() + "</torrent:contentLength><torrent:seeds>" + e.seeds()
					+ "</torrent:seeds><torrent:peers>" + e.leechers() + "</torrent:peers>"
					+ "<enclosure url=\"http://" + host + "/download/" + id + "/" + slug(e.title()) + ".torrent\" length=\""
					+ e.size() + "\" type=\"application/x-bittorrent\" /></item>\n");
		}
		return sb.append("</channel></rss>\n").toString();
	}

	/** A single-file torrent of the entry; its pieces hash all-zero data. */
	private static byte[] torrent(Entry e) throws IOException {
		try {
			int piece = 1 << 20;
			int n = (int) ((e.size() + piece - 1) / piece);
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			byte[] full = sha1.digest(new byte[piece]);
			byte[] last = sha1.digest(new byte[(int) (e.size() - (long) (n - 1) * piece)]);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(bytes("d8:announce" + str("http://tracker.example/announce") + "4:infod6:lengthi" + e.size()
					+ "e4:name" + str(e.file()) + "12:piece lengthi" + piece + "e6:pieces" + n * 20 + ":"));
			for (int i = 0; i < n - 1; i++)
				out.write(full);
			out.write(last);
			out.write(bytes("ee"));
			return out.toByteArray();
		} catch (java.security.NoSuchAlgorithmException x) {
			throw new IOException(x);
		}
	}

	private Entry entry(Matcher m) {
		int id = Integer.parseInt(m.group(m.groupCount()));
		return id >= 1 && id <= mEntries.size() ? mEntries.get(id - 1) : null;
	}

	private static String param(URI uri, String name) {
		for (String p : (uri.getRawQuery() == null ? "" : uri.getRawQuery()).split("&"))
			if (p.startsWith(name + "="))
				return URLDecoder.decode(p.substring(name.length() + 1), StandardCharsets.UTF_8);
		return null;
	}

	private static String size(long b) {
		return b >= 1 << 30 ? String.format(Locale.US, "%.2f GB", b / 1073741824.0) : String.format(Locale.US, "%.1f MB", b / 1048576.0);
	}

	private static String date(String pattern, long time) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(time));
	}

	private static String slug(String title) {
		return title.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-");
	}

	private static String str(String s) {
		return bytes(s).length + ":" + s;
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}
}
