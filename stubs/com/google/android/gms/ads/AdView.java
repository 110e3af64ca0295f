// Stand-in for Google Play services' AdView: a plain view that remembers the last ad request.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	private AdRequest lastRequest;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
		lastRequest = request;
	}

	/** The request of the last loadAd call, null before any. */
	public AdRequest getLastRequest() {
		return lastRequest;
	}
}
