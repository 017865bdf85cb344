// Stand-in for the MoPub ad SDK's banner view (com.mopub.mobileads.MoPubView), which can't be had
// here: an empty FrameLayout with the members the app calls. It shows no ad and fetches nothing.
package com.mopub.mobileads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {
	public MoPubView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Ignores the id; the MoPub SDK keeps it for ad requests.
	 */
	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd() {
	}

	public void destroy() {
	}
}
