/*
 * Carries one result from a site adapter to the screens, and is Parcelable so it can be put in an
 * Intent or saved state. writeToParcel and CREATOR must write and read the fields in the same
 * order.
 */
package com.sybeNor.search;

import java.util.Date;

import android.os.Parcel;
import android.os.Parcelable;

/** One torrent found by a site search. Seeds and leechers below 0 are unknown; the date may be null. */
public class SearchResult implements Parcelable {
	private String mTitle;
	private String mTorrentUrl;
	private String mDetailsUrl;
	private String mSize;
	private Date mAddedDate;
	private int mSeeds;
	private int mLeechers;

	public SearchResult(String title, String torrentUrl, String detailsUrl, String size, Date addedDate, int seeds, int leechers) {
		mTitle = title;
		mTorrentUrl = torrentUrl;
		mDetailsUrl = detailsUrl;
		mSize = size;
		mAddedDate = addedDate;
		mSeeds = seeds;
		mLeechers = leechers;
	}

	public String getTitle() {
		return mTitle;
	}

	/** An http link to the .torrent file (or to a page that names it), or a magnet: link. */
	public String getTorrentUrl() {
		return mTorrentUrl;
	}

	public String getDetailsUrl() {
		return mDetailsUrl;
	}

	/** The size as text, ready to show. */
	public String getSize() {
		return mSize;
	}

	public Date getAddedDate() {
		return mAddedDate;
	}

	public int getSeeds() {
		return mSeeds;
	}

	public int getLeechers() {
		return mLeechers;
	}

	@Override
	public int describeContents() {
		// 0: the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mTitle);
		dest.writeString(mTorrentUrl);
		dest.writeString(mDetailsUrl);
		dest.writeString(mSize);
		// Written as a Serializable, so a null date comes back as null.
		dest.writeSerializable(mAddedDate);
		dest.writeInt(mSeeds);
		dest.writeInt(mLeechers);
	}

	public static final Parcelable.Creator<SearchResult> CREATOR = new Parcelable.Creator<SearchResult>() {
		public SearchResult createFromParcel(Parcel in) {
			// Reads in write order (title, torrent URL, details URL, size, date, seeds, leechers),
			// which is also the constructor's parameter order. Swapping two readString calls would
			// swap those fields without any error.
			return new SearchResult(in.readString(), in.readString(), in.readString(), in.readString(),
					(Date) in.readSerializable(), in.readInt(), in.readInt());
		}

		public SearchResult[] newArray(int size) {
			return new SearchResult[size];
		}
	};
}
