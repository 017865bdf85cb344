/*
 * Orders torrents by the chosen key, with reversed selecting a second set of rules instead of
 * plain negation. For Status and PartDone the normal order is itself inverted (status negated,
 * most complete first), and ties fall back to ascending downloaded date in both directions. The
 * other keys sort ascending normally and descending when reversed, and any key not listed falls to
 * case-insensitive name order.
 */
package com.sybeNor;

import java.util.Comparator;

public class TorrentsComparator implements Comparator<Torrent>{
	TorrentsSortBy sortBy;
	boolean reversed;
	public TorrentsComparator(TorrentsSortBy sortBy, boolean reversed){
		this.sortBy=sortBy;
		this.reversed=reversed;
	}
	public int compare(Torrent tor1, Torrent tor2) {
		int ret=0;		
		if(!reversed){
			switch (sortBy) {	
				case Status:					
					// Status is negated in the normal direction, so the reversed branch uses
					// compareStatusCodeTo as it is.
					ret=0-tor1.getStatusCode().compareStatusCodeTo(tor2.getStatusCode());
					if(ret==0){
						// A NullPointerException, e.g. from a missing downloaded date, is caught
						// and leaves ret at 0, so that pair counts as equal.
						try{
							ret=tor1.getDownloadedDate().compareTo(tor2.getDownloadedDate());
						}catch(NullPointerException e){}							
					}
					break;	
				case TotalSize:
					ret=(new Long(tor1.getTotalSize())).compareTo(new Long(tor2.getTotalSize()));
					break;
				case DownloadSpeed:
					ret=(new Integer(tor1.getRateDownload())).compareTo(new Integer(tor2.getRateDownload()));
					break;
				case PartDone:
					// Arguments are swapped so higher completion sorts first: with tor1 at 0.9 and
					// tor2 at 0.4 the result is -1, placing tor1 first.
					ret=(new Float(tor2.getPartDone())).compareTo(new Float(tor1.getPartDone()));
					if(ret==0){
						try{
							ret=tor1.getDownloadedDate().compareTo(tor2.getDownloadedDate());
						}catch(NullPointerException e){}							
					}
					break;
				case Ratio:
					ret=(new Double(tor1.getRatio())).compareTo(new Double(tor2.getRatio()));
					break;
				case DateDone:
					ret=(tor1.getDateDone().compareTo(tor2.getDateDone()));
					break;
				case DateAdded:
					ret=(tor1.getDateAdded().compareTo(tor2.getDateAdded()));
					break;
				case Alphanumeric:
				default:
					ret=tor1.getName().toLowerCase().compareTo(tor2.getName().toLowerCase());
					break;
			}
		}
		else{
			switch (sortBy) {		
				case Status:					
					ret=tor1.getStatusCode().compareStatusCodeTo(tor2.getStatusCode());
					if(ret==0){
						try{
							// The date tie-break stays ascending even in reversed order.
							ret=tor1.getDownloadedDate().compareTo(tor2.getDownloadedDate());
						}catch(NullPointerException e){}							
					}
					break;	
				case TotalSize:
					ret=0-(new Long(tor1.getTotalSize())).compareTo(new Long(tor2.getTotalSize()));
					break;
				case DownloadSpeed:
					ret=0-(new Integer(tor1.getRateDownload())).compareTo(new Integer(tor2.getRateDownload()));
					break;
				case PartDone:
					// Reversed PartDone is ascending, so the least complete torrents come first.
					ret=(new Float(tor1.getPartDone())).compareTo(new Float(tor2.getPartDone()));
					if(ret==0){
						try{
							ret=tor1.getDownloadedDate().compareTo(tor2.getDownloadedDate());
						}catch(NullPointerException e){}
					}
					break;
				case Ratio:
					ret=0-(new Double(tor1.getRatio())).compareTo(new Double(tor2.getRatio()));
					break;
				case DateDone:
					ret=0-(tor1.getDateDone().compareTo(tor2.getDateDone()));
					break;
				case DateAdded:
					ret=0-(tor1.getDateAdded().compareTo(tor2.getDateAdded()));
					break;
				case Alphanumeric:
				default:
					ret=0-tor1.getName().toLowerCase().compareTo(tor2.getName().toLowerCase());
					break;
			}			
		}
		return ret;
	}

}
