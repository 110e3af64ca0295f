/*
 * Exercises the main screen's lists, drawer and dialogs against the test server from AppTest. Each
 * list lives in a ListFragment found by its tag ("newest", "rating", "mostviewed"), and the drawer
 * items carry the same strings as tags. This lets rows() and selected() compare both as plain
 * text. The paging test relies on pages of 40 rows, with the next page fetched once the last shown
 * row comes within 6 of the end. rateShown() seeds the rating-prompt preferences before a start
 * and reports whether the prompt is the dialog showing.
 */
package cz.garberix.jakub.sphereshare;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import cz.garberix.jakub.jkutils.JKUtils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

	/**
	 * Drawer items whose selection state selected() reads, in this order.
	 */
	private static final int[] NAV = { R.id.nav_profile, R.id.nav_newest, R.id.nav_rating, R.id.nav_mostviewed, R.id.nav_map,
			R.id.nav_nearme, R.id.nav_popular };

	@Test
	public void startShowsListsDrawerAndScreens() throws Exception {
		String a = server.addSphere("Alpha", "", null, true, null, null);
		String b = server.addSphere("Beta", "", null, true, null, null);
		server.addSphere("Gamma", "", null, true, null, null);
		server.addVote(a, "x@example.com", 90);
		server.addVote(b, "x@example.com", 40);
		// Expected orders below: newest by reverse insertion; rating by vote (90, 40, none); most
		// viewed with Beta's 5 views first and the zero-view rest newest first.
		server.sphere(b).views = 5;
		MainActivity_ m = start();
		// The welcome screen is requested for a result while the list loads on its own.
		assertEquals(".WelcomeActivity_", shadowOf(m).getNextStartedActivityForResult().intent.getComponent().getShortClassName());
		// the latest dialog is "What's new", so the Play services check showed none
		assertEquals(m.getString(R.string.whats_new), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertFalse(m.isFinishing());
		assertTrue(m.cDrawer.isDrawerOpen(m.cNav));
		assertNotNull(m.adView.getLastRequest());
		assertEquals("Gamma,Beta,Alpha,", rows(m, "newest"));
		assertEquals("newest", selected(m));
		m.findViewById(R.id.nav_rating).performClick();
		assertEquals("Alpha,Beta,Gamma,", rows(m, "rating"));
		assertEquals("rating", selected(m));
		m.findViewById(R.id.nav_mostviewed).performClick();
		assertEquals("Beta,Gamma,Alpha,", rows(m, "mostviewed"));
		assertEquals("mostviewed", selected(m));
		m.findViewById(R.id.nav_about).performClick();
		Intent about = shadowOf(m).getNextStartedActivity();
		assertEquals(".AboutActivity_", about.getComponent().getShortClassName());
		assertTrue(shows(Robolectric.buildActivity(AboutActivity_.class, about).setup().get(), "SphereShare 1.0"));
		shadowOf(m).clickMenuItem(R.id.menu_upload);
		assertEquals(".ShareActivity_", shadowOf(m).getNextStartedActivity().getComponent().getShortClassName());
	}

	@Test
	public void pagingRefreshAndTapToPageThrough() throws Exception {
		// 80 spheres make exactly two pages of 40.
		for (int i = 0; i < 80; i++)
			server.addSphere("S" + i, "", null, true, null, null);
		MainActivity_ m = start();
		rows(m, "newest");
		final ListFragment f = list(m, "newest");
		ListView lv = f.cList.getRefreshableView();
		scroll(lv, 30); // rows 30-32 shown: 33 < 40 - 6
		assertEquals(1, f.model.loadedPages);
		// Selecting 31 shows rows 31-33. Row 34 is no longer below 40 - 6, so the second page is
		// fetched.
		scroll(lv, 31);
		waitFor(() -> f.adapter.getCount() == 80);
		scroll(lv, 77); // the total is loaded: no third page
		assertEquals(2, f.model.loadedPages);
		assertEquals(80, f.adapter.getCount());
		scroll(lv, 0);
		server.addSphere("New", "", null, true, null, null);
		// Refreshing drops back to one page of 40, with the newly added sphere on top.
		pull(f);
		waitFor(() -> f.adapter.getCount() == 40);
		assertEquals(1, f.model.loadedPages);
		assertEquals("New,S79,", rows(m, "newest").substring(0, 8));
		((View) find(lv, "S79").getParent().getParent()).performClick();
		Intent i = shadowOf(m).getNextStartedActivity();
		assertEquals(".SphereActivity_", i.getComponent().getShortClassName());
		// The pager starts at the tapped row's index 1 and holds the list's spheres. Moving to 39,
		// the last loaded item, fetches the second page so that item 40 can be selected.
		final SphereActivity_ s = Robolectric.buildActivity(SphereActivity_.class, i).setup().get();
		assertEquals(1, s.cSpherePager.getCurrentItem());
		assertEquals("S79", s.model.getSpheres().get(1).title);
		s.cSpherePager.setCurrentItem(39);
		waitFor(() -> s.cSpherePager.getAdapter().getCount() == 80);
		s.cSpherePager.setCurrentItem(40);
		settle();
		assertEquals(40, s.cSpherePager.getCurrentItem());
	}

	@Test
	public void rotationKeepsChosenList() throws Exception {
		ActivityController<MainActivity_> c = Robolectric.buildActivity(MainActivity_.class).setup();
		c.get().findViewById(R.id.nav_rating).performClick();
		settle();
		// Recreating stands in for rotation. Only the chosen list's fragment comes back, and
		// "newest" is not re-added.
		c.recreate();
		assertEquals("rating", selected(c.get()));
		assertNotNull(list(c.get(), "rating"));
		assertNull(list(c.get(), "newest"));
	}

	@Test
	public void offlineShowsCroutonAndAsksNothing() throws Exception {
		server.addSphere("Alpha", "", null, true, null, null);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network counts as offline. No page loads, the loading view stays hidden
		// and a pull ends without refreshing.
		shadowOf(cm).setActiveNetworkInfo(null);
		MainActivity_ m = start();
		settle();
		assertTrue(shows(m, R.string.no_internet_connection));
		assertEquals(0, list(m, "newest").model.loadedPages);
		assertTrue(list(m, "newest").adapter.isEmpty());
		assertFalse(m.findViewById(R.id.cLoading).isShown());
		pull(list(m, "newest"));
		assertFalse(list(m, "newest").cList.isRefreshing());
	}

	@Test
	public void rateDialogAfterTenLaunchesAndFiveDays() throws Exception {
		// Cases: 8 stored launches is too few even after 6 days; 9 is enough only once the first
		// launch lies at least 5 days back.
		long day = 24 * 3600 * 1000L, now = System.currentTimeMillis();
		assertFalse(rateShown(8, now - 6 * day));
		assertFalse(rateShown(9, now - 4 * day));
		assertTrue(rateShown(9, now - 5 * day));
	}

	private static boolean rateShown(int launches, long first) {
		SharedPreferences p = JKUtils.getPrefs(RuntimeEnvironment.getApplication());
		// commit() writes synchronously, so the values are in place before the started activity
		// reads them.
		p.edit().putInt("jkutils_rate_launches", launches).putLong("jkutils_rate_first_launch", first).commit();
		Activity m = start();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The prompt is recognised by its positive button text, because the latest dialog may be a
		// different one.
		return d.isShowing() && m.getString(R.string.rate_now).equals(d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
	}

	private static MainActivity_ start() {
		return Robolectric.buildActivity(MainActivity_.class).setup().get();
	}

	/** A pull down from the top: down, drag, move, release. */
	private static void pull(ListFragment f) {
		// Each value is a y coordinate at x 100. The value 10 maps to action 0 (down), the
		// negative value to 1 (up) at 700, and the rest to 2 (move). So the list is pressed near
		// the top and dragged down to 700 before release.
		for (int y : new int[] { 10, 60, 20, 700, -700 })
			f.cList.dispatchTouchEvent(MotionEvent.obtain(0, 0, y == 10 ? 0 : y < 0 ? 1 : 2, 100, Math.abs(y), 0));
	}

	private static void scroll(ListView lv, int position) throws Exception {
		lv.setSelection(position);
		settle();
	}

	private static ListFragment list(MainActivity m, String tag) {
		return (ListFragment) m.getFragmentManager().findFragmentByTag(tag);
	}

	/** Titles of the list's rows as the adapter draws them, once loaded. */
	private static String rows(final MainActivity m, final String tag) throws Exception {
		waitFor(() -> list(m, tag) != null && !list(m, tag).adapter.isEmpty());
		SphereListAdapter ad = list(m, tag).adapter;
		String s = "";
		for (int i = 0; i < ad.getCount(); i++)
			s += ((TextView) ad.getView(i, null, null).findViewById(R.id.cSphereTitle)).getText() + ",";
		return s;
	}

	private static String selected(MainActivity m) {
		String s = "";
		// Tags of all selected items are concatenated, so none gives "" and two would run together
		// into one string.
		for (int id : NAV)
			if (m.findViewById(id).isSelected())
				s += m.findViewById(id).getTag();
		return s;
	}
}
