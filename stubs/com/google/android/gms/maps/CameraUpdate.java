// Stand-in for Google Play services' CameraUpdate: gives the map its next camera position.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

	private static final float MAX_ZOOM = 21;

	private final CameraPosition position;
	private final LatLngBounds bounds;
	private final int padding;

	CameraUpdate(CameraPosition position, LatLngBounds bounds, int padding) {
		this.position = position;
		this.bounds = bounds;
		this.padding = padding;
	}

	/**
	 * A position as such, or the bounds' centre at the largest zoom whose 256 * 2^zoom pixel
	 * Mercator world shows the bounds inside the map less the padding.
	 */
	CameraPosition apply(GoogleMap map) {
		if (position != null)
			return position;
		double lngFraction = (bounds.northeast.longitude - bounds.southwest.longitude) / 360;
		double latFraction = (mercator(bounds.northeast.latitude) - mercator(bounds.southwest.latitude)) / (2 * Math.PI);
		double zoom = Math.min(zoomFor(map.getWidth() - 2 * padding, lngFraction),
				zoomFor(map.getHeight() - 2 * padding, latFraction));
		LatLng center = bounds.getCenter();
		return new CameraPosition(center, (float) Math.max(0, Math.min(MAX_ZOOM, zoom)), 0, 0);
	}

	private static double mercator(double latitude) {
		double rad = Math.toRadians(latitude);
		return Math.log(Math.tan(Math.PI / 4 + rad / 2));
	}

	private static double zoomFor(int pixels, double worldFraction) {
		if (worldFraction <= 0)
			return MAX_ZOOM;
		return Math.log(Math.max(1, pixels) / (256 * worldFraction)) / Math.log(2);
	}
}
