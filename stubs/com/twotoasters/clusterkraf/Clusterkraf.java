// Stand-in for the clusterkraf library: clusters points lying within 50 px at the map's zoom, one marker per cluster.
package com.twotoasters.clusterkraf;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;

public class Clusterkraf {

	/** Points closer than this on screen share a marker. */
	private static final double CLUSTER_DISTANCE_PX = 50;
	private static final int ZOOM_PADDING_PX = 50;

	private final GoogleMap map;
	private final Options options;
	private final ArrayList<InputPoint> points = new ArrayList<InputPoint>();
	private final HashMap<Marker, ClusterPoint> markers = new HashMap<Marker, ClusterPoint>();
	private float clusteredZoom;

	public Clusterkraf(GoogleMap map, Options options, ArrayList<InputPoint> points) {
		this.map = map;
		this.options = options;
		this.points.addAll(points);
		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				return onMarkerTap(marker);
			}
		});
		map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition position) {
				if (position.zoom != clusteredZoom)
					showClusters();
			}
		});
		showClusters();
	}

	public void addAll(ArrayList<InputPoint> points) {
		this.points.addAll(points);
		showClusters();
	}

	public void clear() {
		points.clear();
		showClusters();
	}

	private boolean onMarkerTap(Marker marker) {
		ClusterPoint cluster = markers.get(marker);
		OnMarkerClickDownstreamListener downstream = options.onMarkerClickDownstreamListener;
		if (downstream != null && downstream.onMarkerClick(marker, cluster))
			return true;
		if (cluster != null && cluster.size() > 1 && options.clusterClickBehavior == Options.ClusterClickBehavior.ZOOM_TO_BOUNDS) {
			map.animateCamera(CameraUpdateFactory.newLatLngBounds(cluster.getBoundsOfInputPoints(), ZOOM_PADDING_PX));
			return true;
		}
		return false;
	}

	/** Replaces the markers: each point joins the first cluster whose first point is near enough. */
	private void showClusters() {
		// Here, clustering runs synchronously on every call and swaps markers with no transition
		// animation, whereas clusterkraf computes clusters in a background task and animates the
		// change.
		for (Marker marker : markers.keySet())
			marker.remove();
		markers.clear();
		clusteredZoom = map.getCameraPosition().zoom;
		double worldSize = 256 * Math.pow(2, clusteredZoom);
		ArrayList<ClusterPoint> clusters = new ArrayList<ClusterPoint>();
		ArrayList<double[]> seeds = new ArrayList<double[]>();
		for (InputPoint point : points) {
			double[] px = toPixels(point.getMapPosition(), worldSize);
			int i = 0;
			while (i < seeds.size() && Math.hypot(px[0] - seeds.get(i)[0], px[1] - seeds.get(i)[1]) >= CLUSTER_DISTANCE_PX)
				i++;
			if (i == seeds.size()) {
				clusters.add(new ClusterPoint());
				seeds.add(px);
			}
			clusters.get(i).add(point);
		}
		for (ClusterPoint cluster : clusters) {
			MarkerOptions markerOptions = new MarkerOptions().position(cluster.getMapPosition());
			if (options.markerOptionsChooser != null)
				options.markerOptionsChooser.choose(markerOptions, cluster);
			markers.put(map.addMarker(markerOptions), cluster);
		}
	}

	/** Web Mercator pixel coordinates in a world of worldSize pixels. */
	private static double[] toPixels(LatLng position, double worldSize) {
		double sin = Math.sin(Math.toRadians(position.latitude));
		double y = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
		return new double[] { (position.longitude + 180) / 360 * worldSize, y * worldSize };
	}
}
