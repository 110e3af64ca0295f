// Stand-in for Google Play services' Marker: a marker on the map, made by GoogleMap.addMarker.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

	private final MarkerOptions options;
	private final List<Marker> mapMarkers;

	/** Called by GoogleMap.addMarker; mapMarkers is the map's list, which remove() leaves. */
	public Marker(MarkerOptions options, List<Marker> mapMarkers) {
		this.options = options;
		this.mapMarkers = mapMarkers;
	}

	public LatLng getPosition() {
		return options.getPosition();
	}

	public String getTitle() {
		return options.getTitle();
	}

	public String getSnippet() {
		return options.getSnippet();
	}

	public void remove() {
		mapMarkers.remove(this);
	}
}
