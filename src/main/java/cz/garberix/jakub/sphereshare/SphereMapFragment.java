/*
 * Shows all spheres on a Google map, clustered with Clusterkraf. afterViews creates a map-mode
 * holder with page size 1000, sets up the map, camera and cluster options once, and then calls
 * refresh, which redraws the retained list or reloads it. Each page that arrives with data
 * triggers loadMore, so requests chain until the holder stops requesting or a response lacks data.
 * updateMap adds only positions not placed yet. Tapping a single-point marker recentres the map
 * and puts MapDetailFragment_ into cDetailFragment.
 */
package cz.garberix.jakub.sphereshare;

import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.OptionsItem;
import com.googlecode.androidannotations.annotations.OptionsMenu;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.rest.RestService;
import com.twotoasters.clusterkraf.ClusterPoint;
import com.twotoasters.clusterkraf.Clusterkraf;
import com.twotoasters.clusterkraf.InputPoint;
import com.twotoasters.clusterkraf.OnMarkerClickDownstreamListener;
import com.twotoasters.clusterkraf.Options;

import cz.garberix.jakub.jkutils.JKUtils;
import cz.garberix.jakub.sphereshare.rest.RestClient;
import cz.garberix.jakub.sphereshare.rest.SphereData;
import cz.garberix.jakub.sphereshare.rest.SphereListResponse;
import cz.garberix.jakub.sphereshare.utils.SphereMarkerOptionsChooser;

import java.util.ArrayList;
import java.util.HashSet;

@EFragment
@OptionsMenu(R.menu.map_menu)
public class SphereMapFragment extends MapFragment {

	@RestService
	RestClient restClient;

	private Options options;

	private Clusterkraf clusterkraf;

	private SphereListHolder model;

	GoogleMap mMap;

	private final HashSet<String> usedPositions = new HashSet<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance is retained across configuration changes, so model, mMap and clusterkraf
		// persist and afterViews can reuse them.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	@AfterViews
	void afterViews() {
		if (model == null) {
			model = new SphereListHolder(SphereListHolder.ORDER_NEWEST, 1000, true);
		}
		if (mMap == null) {
			// If getMap returns null, afterViews returns before any options, clusterkraf or
			// refresh are set up.
			mMap = getMap();
			if (mMap != null) {
				mMap.setMyLocationEnabled(true);
				mMap.getUiSettings().setMyLocationButtonEnabled(true);
				// Zoom 1 centred on lat 35, lon 20 frames nearly the whole world.
				CameraPosition position = new CameraPosition.Builder().target(new LatLng(35.0, 20.0)).zoom(1f).build();
				mMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
				options = new Options();
				options.setMarkerOptionsChooser(new SphereMarkerOptionsChooser(getActivity()));
				options.setClusterClickBehavior(Options.ClusterClickBehavior.ZOOM_TO_BOUNDS);
				options.setOnMarkerClickDownstreamListener(new OnMarkerClickDownstreamListener() {
					@Override
					public boolean onMarkerClick(Marker marker, ClusterPoint clusterPoint) {
						// A cluster of more than one point returns false; a single point recentres
						// with the current zoom, tilt and bearing, shows its detail fragment and
						// returns true.
						if (clusterPoint != null) {
							boolean hasMoreThanOnePoint = clusterPoint.size() > 1;
							if (!hasMoreThanOnePoint) {
								// The tag is the SphereData that updateMap attached to this point.
								SphereData data = (SphereData) clusterPoint.getPointAtOffset(0).getTag();
								CameraPosition position = new CameraPosition.Builder().target(marker.getPosition()).zoom(mMap.getCameraPosition().zoom).tilt(mMap.getCameraPosition().tilt).bearing(mMap.getCameraPosition().bearing).build();
								mMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));
								getFragmentManager().beginTransaction().replace(R.id.cDetailFragment, MapDetailFragment_.builder().id(data.id).build()).commit();
								return true;
							}
						}
						return false;
					}
				});
				clusterkraf = new Clusterkraf(mMap, options, new ArrayList<InputPoint>());
			} else {
				return;
			}
		}
		refresh(true);
	}

	void refresh(boolean init) {
		if (!JKUtils.isOnline(getActivity())) {
			JKUtils.croutonError(getActivity(), R.string.no_internet_connection);
		} else {
			// With init set and a non-empty retained list, the markers are rebuilt from memory
			// without a request; otherwise the list reloads from the first page.
			if (init && model.getSpheres().size() > 0) {
				clearMarkers();
				updateMap();
			} else {
				model.refresh(restClient, new SphereListHolder.OnSphereListLoadListener() {
					@Override
					public void onLoaded(SphereListResponse data) {
						// Cleared in the callback, not before the request, so the old markers stay
						// visible until new data arrives.
						clearMarkers();
						publishList(data);
					}
				});
			}
		}
	}

	private void clearMarkers() {
		clusterkraf.clear();
		usedPositions.clear();
	}

	@Background
	void loadMore() {
		model.loadMore(restClient, new SphereListHolder.OnSphereListLoadListener() {
			@Override
			public void onLoaded(SphereListResponse data) {
				publishList(data);
			}
		});
	}

	@UiThread
	void publishList(SphereListResponse data) {
		// A null response, missing data or a size of 0 each show the network error and end the
		// chain; otherwise the next page is requested in the background before this one is drawn.
		if (data == null || data.data == null || data.data.size == 0) {
			JKUtils.croutonError(getActivity(), R.string.network_error);
		} else {
			loadMore();
			updateMap();
		}
	}

	/**
	 * Rebuilds from the whole model list, but usedPositions skips keys already added, so each call
	 * adds only new positions. The key is lon, a comma and lat, e.g. "14.4" and "50.1" give
	 * "14.4,50.1".
	 */
	private void updateMap() {
		ArrayList<InputPoint> pts = new ArrayList<InputPoint>();
		for (SphereData s : model.getSpheres()) {
			// Null or unparseable coordinates throw inside the try, and that sphere gets no
			// marker.
			try {
				LatLng latLng = new LatLng(Double.parseDouble(s.lat), Double.parseDouble(s.lon));
				if (!usedPositions.contains(s.lon + "," + s.lat)) {
					usedPositions.add(s.lon + "," + s.lat);
					InputPoint inputPoint = new InputPoint(latLng);
					inputPoint.setTag(s);
					pts.add(inputPoint);
				}
			} catch (Exception e) {
			}
		}
		// Adds only the new points to the existing clusters; a full redraw needs clearMarkers
		// first, or usedPositions would hold back every point.
		clusterkraf.addAll(pts);
	}

	@OptionsItem(R.id.menu_switch_map_type)
	void switchMapType() {
		if (mMap != null) {
			// Toggles between normal and hybrid; any other map type switches to normal.
			if (mMap.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
				mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			} else {
				mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			}
		}
	}
}
