// Stand-in for the clusterkraf library's marker chooser: fills in the marker of a cluster.
package com.twotoasters.clusterkraf;

import com.google.android.gms.maps.model.MarkerOptions;

public interface MarkerOptionsChooser {
	void choose(MarkerOptions markerOptions, ClusterPoint clusterPoint);
}
