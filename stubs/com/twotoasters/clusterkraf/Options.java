// Stand-in for the clusterkraf library's options: marker chooser, cluster tap behaviour, tap listener.
package com.twotoasters.clusterkraf;

/**
 * Holds only three settings, unlike clusterkraf's Options, which also sets the clustering
 * distance, transitions and more.
 */
public class Options {

	public enum ClusterClickBehavior {
		ZOOM_TO_BOUNDS, SHOW_INFO_WINDOW, NO_OP
	}

	MarkerOptionsChooser markerOptionsChooser;
	ClusterClickBehavior clusterClickBehavior = ClusterClickBehavior.ZOOM_TO_BOUNDS;
	OnMarkerClickDownstreamListener onMarkerClickDownstreamListener;

	public void setMarkerOptionsChooser(MarkerOptionsChooser chooser) {
		markerOptionsChooser = chooser;
	}

	public void setClusterClickBehavior(ClusterClickBehavior behavior) {
		clusterClickBehavior = behavior;
	}

	public void setOnMarkerClickDownstreamListener(OnMarkerClickDownstreamListener listener) {
		onMarkerClickDownstreamListener = listener;
	}
}
