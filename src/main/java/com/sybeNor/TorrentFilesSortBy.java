/*
 * Keys for ordering a torrent's files by name, size or progress.
 */
package com.sybeNor;

/** Sort keys of a torrent's file list (TorrentFilesComparator). */
public enum TorrentFilesSortBy {
	Alphanumeric, TotalSize, PartDone
}
