// Stand-in for the clusterkraf library's cluster: input points shown by one marker.
package com.twotoasters.clusterkraf;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;

public class ClusterPoint {

	private final ArrayList<InputPoint> points = new ArrayList<InputPoint>();

	ClusterPoint() {
	}

	void add(InputPoint point) {
		points.add(point);
	}

	public int size() {
		return points.size();
	}

	public InputPoint getPointAtOffset(int index) {
		return points.get(index);
	}

	/** The mean position of the points. */
	public LatLng getMapPosition() {
		double lat = 0, lng = 0;
		for (InputPoint p : points) {
			lat += p.getMapPosition().latitude;
			lng += p.getMapPosition().longitude;
		}
		return new LatLng(lat / points.size(), lng / points.size());
	}

	public LatLngBounds getBoundsOfInputPoints() {
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		for (InputPoint p : points)
			builder.include(p.getMapPosition());
		return builder.build();
	}
}
