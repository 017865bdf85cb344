/*
 * Stateless helpers shared by the download code: storage paths, file copying and deletion, size
 * text, MIME lookup, filesystem type and free-space checks, and small text scans for magnet links
 * and markers. MIME lookup uses a fixed extension table and falls back to the platform map. Every
 * method is static, and the only shared state is MEDIA_TYPES, filled once when the class loads.
 */
package com.sybeNor;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Static helpers for paths, files, sizes, URLs and MIME types. */
public class MyUtils {
	/**
	 * Maps an extension (lower case, no dot) to the MIME type for audio and video. Its keys also
	 * decide isMediaFiles.
	 */
	private static final Map<String, String> MEDIA_TYPES = new HashMap<String, String>();
	static {
		String[] pairs = { "mp3", "audio/mpeg", "wav", "audio/x-wav", "ogg", "audio/ogg", "m4a", "audio/mp4",
				"aac", "audio/aac", "flac", "audio/flac", "wma", "audio/x-ms-wma", "mp4", "video/mp4",
				"m4v", "video/mp4", "3gp", "video/3gpp", "mkv", "video/x-matroska", "avi", "video/x-msvideo",
				"wmv", "video/x-ms-wmv", "flv", "video/x-flv", "mov", "video/quicktime", "mpg", "video/mpeg",
				"mpeg", "video/mpeg", "webm", "video/webm", "rmvb", "video/vnd.rn-realvideo" };
		// The array holds extension and type in turns, so the loop steps by two, e.g. pairs[0]
		// "mp3" maps to pairs[1].
		for (int i = 0; i < pairs.length; i += 2) {
			MEDIA_TYPES.put(pairs[i], pairs[i + 1]);
		}
	}

	/** The default download folder on the external storage, ending with "/". */
	public static String getDefaultSavePath() {
		// e.g. a root of "/sdcard" gives "/sdcard/dl/".
		return getExternalDir(true) + "dl/";
	}

	/** The external storage root, with or without a trailing "/". */
	public static String getExternalDir(boolean endWithSlash) {
		String dir = Environment.getExternalStorageDirectory().getPath();
		// Strips a trailing slash so that it is not doubled when one is added back.
		if (dir.endsWith("/")) {
			dir = dir.substring(0, dir.length() - 1);
		}
		return endWithSlash ? dir + "/" : dir;
	}

	/** http or https; null is not an URL. */
	public static boolean isHttpURL(String url) {
		if (url == null) {
			return false;
		}
		String u = url.trim().toLowerCase(Locale.US);
		return u.startsWith("http://") || u.startsWith("https://");
	}

	/** Lower-case hex MD5 of the UTF-8 text. */
	public static String toMd5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// b & 0xff turns the signed byte into 0..255, e.g. -1 becomes 255, which is
				// written as "ff".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			// Catches the UnsupportedEncodingException from getBytes; both checked exceptions are
			// rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}

	/** Human-readable size, e.g. 512B, 1.5KB, 700.0MB, 4.4GB; also used for rates. */
	public static String fileSizeToString(long size) {
		if (size < 1024) {
			return size + "B";
		}
		String[] units = { "KB", "MB", "GB", "TB" };
		// e.g. 1536 gives 1.5KB and 734,003,200 gives 700.0MB. The loop stops at TB, so larger
		// sizes show as thousands of TB.
		double value = size / 1024.0;
		int unit = 0;
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		// Locale.US keeps the decimal point a dot whatever the device language.
		return String.format(Locale.US, "%.1f%s", value, units[unit]);
	}

	/** The MIME type for a file extension; the any-type wildcard when unknown. */
	public static String getMimeTypeForExt(String ext) {
		String e = ext.toLowerCase(Locale.US);
		String type = MEDIA_TYPES.get(e);
		if (type == null) {
			// Extensions outside the table fall back to the platform's map.
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(e);
		}
		return type != null ? type : "*/*";
	}

	/** Audio or video, judged by the extension. */
	public static boolean isMediaFiles(String path) {
		int dot = path.lastIndexOf('.');
		// The text after the last dot is the extension, so "a.MP3" is media while "a" and "a." are
		// not.
		return dot >= 0 && MEDIA_TYPES.containsKey(path.substring(dot + 1).toLowerCase(Locale.US));
	}

	public static void DeleteRecursive(String path) {
		File f = new File(path);
		// listFiles gives null for a plain file or an unreadable folder, and then only the path
		// itself is deleted.
		File[] children = f.listFiles();
		if (children != null) {
			for (File child : children) {
				// Children are deleted first because File.delete does not remove a non-empty
				// folder.
				DeleteRecursive(child.getPath());
			}
		}
		f.delete();
	}

	/** Writes the whole stream to out, then closes both. */
	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buf = new byte[16384];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
		} finally {
			// Both streams are closed even when a read or write fails.
			in.close();
			out.close();
		}
	}

	public static boolean copyFile(File src, String dstPath) {
		try {
			copyStream(new FileInputStream(src), new FileOutputStream(dstPath));
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean isASCII(String text) {
		for (int i = 0; i < text.length(); i++) {
			// Any char above 127 fails, e.g. "é" (233).
			if (text.charAt(i) > 127) {
				return false;
			}
		}
		return true;
	}

	/** Replaces the characters that a file name can't hold (path separators, control chars, \:*?"<>|). */
	public static String cleanFileName(String name, String repl) {
		// e.g. "a/b:c?" with "_" gives "a_b_c_"; the result is trimmed after the replacement.
		return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", repl).trim();
	}

	/**
	 * The type of the filesystem holding path, from /proc/mounts: 1 msdos, 2 vfat (both limited to
	 * 4 GiB files), 3 any other or unknown.
	 */
	public static int GetFsType(String path) {
		String type = null;
		int bestLen = -1;
		try {
			BufferedReader in = new BufferedReader(new FileReader("/proc/mounts"));
			try {
				String line;
				while ((line = in.readLine()) != null) {
					String[] cols = line.split(" ");
					if (cols.length < 3) {
						continue;
					}
					// A trailing slash on both sides makes whole path segments match, so
					// "/mnt/sd/" does not match "/mnt/sdcard/x/".
					String mount = cols[1].endsWith("/") ? cols[1] : cols[1] + "/";
					// The longest matching mount point wins. For "/mnt/sdcard/dl", a vfat entry on
					// "/mnt/sdcard" beats the root "/", giving 2.
					if ((path + "/").startsWith(mount) && mount.length() > bestLen) {
						bestLen = mount.length();
						type = cols[2];
					}
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// An unreadable mount table counts as unknown, which is the case without the 4 GiB
			// limit.
			return 3;
		}
		if ("msdos".equals(type)) {
			return 1;
		}
		if ("vfat".equals(type)) {
			return 2;
		}
		return 3;
	}

	/** Usable bytes at path (or its nearest existing parent); -1 when the check failed. */
	public static long getFreeSpace(String path) {
		try {
			File f = new File(path);
			// Walks up to the nearest existing folder, e.g. "/sdcard/dl/new" checks "/sdcard/dl"
			// when "new" does not exist yet.
			while (f != null && !f.exists()) {
				f = f.getParentFile();
			}
			return f == null ? -1 : f.getUsableSpace();
		} catch (SecurityException e) {
			return -1;
		}
	}

	/** The first magnet: link in a (HTML) file, with "&amp;" decoded, or null. */
	public static String tryGetMagnetLinkFrom(String filePath) {
		String text;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// The whole file is read into memory before the search.
			copyStream(new FileInputStream(filePath), bytes);
			text = new String(bytes.toByteArray(), "UTF-8");
		} catch (IOException e) {
			return null;
		}
		int start = text.indexOf("magnet:");
		if (start < 0) {
			return null;
		}
		int end = start;
		// The link ends at a quote, an angle bracket or whitespace, e.g.
		// href="magnet:?xt=X&amp;dn=Y" gives magnet:?xt=X&dn=Y.
		while (end < text.length() && "\"'<> \t\r\n".indexOf(text.charAt(end)) < 0) {
			end++;
		}
		return text.substring(start, end).replace("&amp;", "&");
	}

	/** The text between the first start marker and the next end marker, or null if one is missing. */
	public static String copyBetween(String text, String start, String end) {
		int s = text.indexOf(start);
		if (s < 0) {
			return null;
		}
		s += start.length();
		// The end marker is searched from after the start marker, e.g. ("<a>x</a>", "<a>", "</a>")
		// gives "x".
		int e = text.indexOf(end, s);
		return e < 0 ? null : text.substring(s, e);
	}
}
