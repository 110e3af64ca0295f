// Stand-in for Google Play services' BitmapDescriptor: a marker image, a default pin of a hue or a bitmap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

	/** The pin hue, or -1 for a bitmap. */
	public final float hue;
	public final Bitmap bitmap;

	BitmapDescriptor(float hue, Bitmap bitmap) {
		this.hue = hue;
		this.bitmap = bitmap;
	}
}
