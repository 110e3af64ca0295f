// Stand-in for the clusterkraf library's marker tap listener: returns true if it handled the tap.
package com.twotoasters.clusterkraf;

import com.google.android.gms.maps.model.Marker;

public interface OnMarkerClickDownstreamListener {
	boolean onMarkerClick(Marker marker, ClusterPoint clusterPoint);
}
