/*
 * Orders torrent files by completion fraction, total size or lower-cased name; the reversed flag
 * negates the result of the same comparison, and any other sort key falls back to name order.
 */
package com.sybeNor;

import java.util.Comparator;

public class TorrentFilesComparator implements Comparator<TorrentFile>{
	TorrentFilesSortBy sortBy;
	boolean reversed;
	public TorrentFilesComparator(TorrentFilesSortBy sortBy,boolean reversed){
		this.sortBy=sortBy;
		this.reversed=reversed;
	}
	public int compare(TorrentFile file1, TorrentFile file2) {
		int ret=0;
		if(!reversed){
			switch (sortBy) {
				case PartDone:
					ret=Float.compare(file1.getPartDone(), file2.getPartDone());
					break;
				case TotalSize:
					ret=(new Long(file1.getTotalSize())).compareTo(new Long(file2.getTotalSize()));
					break;
				case Alphanumeric:
				default:
					ret=file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());
					break;
			}
		}
		else{
			switch (sortBy) {
				case PartDone:
					// Reversed order negates the ascending result, so a file at 0.2 done against
					// one at 0.5 gives a positive value instead of a negative one and sorts after
					// it.
					ret=0-Float.compare(file1.getPartDone(), file2.getPartDone());
					break;
				case TotalSize:
					ret=0-(new Long(file1.getTotalSize())).compareTo(new Long(file2.getTotalSize()));
					break;
				case Alphanumeric:
				default:
					ret=0-file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());
					break;
			}
		}
		return ret;
	}

}
