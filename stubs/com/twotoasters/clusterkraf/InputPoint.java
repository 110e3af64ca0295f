// Stand-in for the clusterkraf library's input point: a map position with a tag.
package com.twotoasters.clusterkraf;

import com.google.android.gms.maps.model.LatLng;

public class InputPoint {

	private final LatLng mapPosition;
	private Object tag;

	public InputPoint(LatLng mapPosition) {
		this.mapPosition = mapPosition;
	}

	public LatLng getMapPosition() {
		return mapPosition;
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}
}
