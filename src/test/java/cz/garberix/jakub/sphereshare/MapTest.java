/*
 * Checks the map screen, reached through the drawer's map item, which adds a MapFragment tagged
 * "map". Its markers come from spheres with usable coordinates, and nearby ones merge into a
 * cluster marker titled with their count. start() sets the main field, and openMap(), map(),
 * titles() and marker() all read through it, so start() must run first. Markers are looked up by
 * title, so their titles must be unique on the map.
 */
package cz.garberix.jakub.sphereshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MapTest extends AppTest {

	private Activity main;

	@Test
	public void mapShowsClusteredSpheresAndDetail() throws Exception {
		String prague = server.addSphere("Old Town Square", "Prague", "alice@example.com", true, "50.0875", "14.4214");
		// These two close points merge into one "2 photo spheres" marker. The sphere without
		// coordinates gets none, leaving 3 markers.
		server.addSphere("Opera House", "", null, true, "-33.8568", "151.2153");
		server.addSphere("Harbour Bridge", "", null, true, "-33.8523", "151.2108");
		server.addSphere("Living room", "", null, true, null, null);
		server.addSphere("Central Park", "", null, true, "40.78", "-73.97");
		start();
		// Drains the welcome-screen request so that later reads of started activities see only the
		// sphere intent.
		shadowOf(main).getNextStartedActivity();
		openMap(3);
		assertTrue(titles().containsAll(Arrays.asList("Old Town Square", "2 photo spheres", "Central Park")));
		assertTrue(main.findViewById(R.id.cDetailFragment).isShown() && shows(main, R.string.map_hint));
		main.findViewById(R.id.nav_newest).performClick();
		// Reopening the map after leaving it keeps a single detail view instead of stacking a
		// second one.
		openMap(3);
		assertEquals(1, ((ViewGroup) main.findViewById(R.id.cDetailFragment)).getChildCount());

		GoogleMap map = map();
		Marker single = marker("Old Town Square"), cluster = marker("2 photo spheres");
		float zoom = map.getCameraPosition().zoom;
		// Clicking a single marker centres the camera on it and fills the detail pane in place of
		// the hint.
		assertTrue(map.clickMarker(single));
		assertSame(single.getPosition(), map.getCameraPosition().target);
		waitFor(() -> shows(main, "Old Town Square") && shows(main, "alice"));
		assertFalse(shows(main, R.string.map_hint));
		main.findViewById(R.id.cPanoButton).performClick();
		Intent sphere = shadowOf(main).getNextStartedActivity();
		assertEquals(SphereActivity_.class.getName(), sphere.getComponent().getClassName());
		assertEquals(prague, sphere.getStringExtra("id"));

		// Clicking a cluster zooms in instead.
		assertTrue(map.clickMarker(cluster));
		assertTrue(map.getCameraPosition().zoom > zoom);

		// The menu item toggles between hybrid and normal map types.
		shadowOf(main).clickMenuItem(R.id.menu_switch_map_type);
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
		shadowOf(main).clickMenuItem(R.id.menu_switch_map_type);
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
	}

	@Test
	public void markersOnePerPlaceFromAllPagesSkippingBadCoordinates() throws Exception {
		server.addSphere("Brazzaville", "", null, true, "0.1", "14.45");
		// "north" is not a number, so this sphere gets no marker. The 1000 spheres at one point
		// span several pages yet give one "Prague" marker.
		server.sphere(server.addSphere("Nowhere", "", null, true, "1", "1")).lat = "north";
		for (int i = 0; i < 1000; i++)
			server.addSphere("Prague", "", null, true, "50.1", "14.4");
		start();
		openMap(2);
		assertEquals(Arrays.asList("Prague", "Brazzaville"), titles());
	}

	@Test
	public void offlineShowsCroutonAndNoMarkers() throws Exception {
		server.addSphere("Old Town Square", "", null, true, "50.0875", "14.4214");
		start();
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		Crouton.cancelAllCroutons();
		// Offline, the map shows the no-connection crouton and no markers. Once the network is
		// back but the server fails, it shows the network-error crouton.
		openMap(0);
		assertTrue(shows(main, R.string.no_internet_connection));

		shadowOf(cm).setActiveNetworkInfo(online);
		server.setFailing(true);
		Crouton.cancelAllCroutons();
		main.findViewById(R.id.nav_newest).performClick();
		openMap(0);
		assertTrue(shows(main, R.string.network_error));
	}

	private void start() throws Exception {
		main = Robolectric.buildActivity(MainActivity_.class).setup().get();
		settle();
	}

	private void openMap(int markers) throws Exception {
		main.findViewById(R.id.nav_map).performClick();
		// Asserting again after settle catches markers that arrive after the count first matches.
		waitFor(() -> map() != null && map().getMarkers().size() == markers);
		settle();
		assertEquals(markers, map().getMarkers().size());
	}

	private GoogleMap map() {
		MapFragment f = (MapFragment) main.getFragmentManager().findFragmentByTag("map");
		return f == null ? null : f.getMap();
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<String>();
		for (Marker m : map().getMarkers())
			titles.add(m.getTitle());
		return titles;
	}

	private Marker marker(String title) {
		// indexOf gives -1 for a title not on the map, and get then throws.
		return map().getMarkers().get(titles().indexOf(title));
	}
}
