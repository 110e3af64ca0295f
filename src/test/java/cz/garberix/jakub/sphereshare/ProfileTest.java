/*
 * Tests ProfileActivity_ and the drawer's profile entry against the test server. A profile opens
 * either from an id, which loads the user and their spheres, or from a User object, whose name
 * shows before anything loads. The drawer entry first needs a login, which login() performs
 * through WelcomeActivity_. After that it shows the signed-in user's profile inside the main
 * screen, and the profile list pages in steps of 40.
 */
package cz.garberix.jakub.sphereshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import cz.garberix.jakub.sphereshare.rest.SphereResponse;
import cz.garberix.jakub.sphereshare.utils.GoogleLogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTest {

	Context app = RuntimeEnvironment.getApplication();

	@Test
	public void profile() throws Exception {
		server.addSphere("Old Town", "", "alice@example.com", true, null, null);
		server.addSphere("Garden", "", "alice@example.com", true, null, null);
		server.addSphere("Mine", "", "jane@example.com", true, null, null);
		// server.login returns the record for that address, which supplies the id to open.
		String alice = server.login("alice@example.com").id;
		Activity p = open(ProfileActivity_.intent(app).id(alice).get());
		ListView list = ((PullToRefreshListView) p.findViewById(R.id.cList)).getRefreshableView();
		// Only alice's two spheres may appear and jane's "Mine" must not, and the first row's two
		// images must have loaded.
		waitFor(() -> shows(p, "alice") && shows(p, "2 photo spheres") && shows(p, "Old Town") && shows(p, "Garden")
				&& !shows(p, "Mine") && image(list, R.id.cSphereImage) && image(list, R.id.cSphereSmallerImage));

		SphereResponse.User u = new SphereResponse().new User();
		u.id = alice;
		u.name = "Alice L.";
		// The passed name shows at once; the sphere count appears only once the request returns.
		Activity q = open(ProfileActivity_.intent(app).profile(u).get());
		assertTrue(shows(q, "Alice L."));
		waitFor(() -> shows(q, "2 photo spheres"));
		q.findViewById(R.id.cShare).performClick();
		Intent share = shadowOf(q).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		// The shared text is the profile link built from the user id.
		assertEquals("http://panoramas.example/#!/p/" + alice, share.getStringExtra(Intent.EXTRA_TEXT));

		addAccount("jane@example.com");
		// An empty saved name means nobody is logged in, so the drawer's profile item starts the
		// welcome screen.
		GoogleLogin.saveUserName("", app);
		MainActivity_ m = Robolectric.buildActivity(MainActivity_.class).setup().get();
		m.findViewById(R.id.nav_profile).performClick();
		login(m, shadowOf(m).getNextStartedActivity());
		waitFor(() -> shows(m, "1 photo spheres"));
		m.findViewById(R.id.nav_newest).performClick();
		waitFor(() -> !shows(m, "1 photo spheres"));
		// Once logged in, the item returns to the profile without another welcome screen.
		m.findViewById(R.id.nav_profile).performClick();
		assertNull(shadowOf(m).getNextStartedActivity());
		waitFor(() -> shows(m, "1 photo spheres"));
	}

	@Test
	public void emptyUnknownAndPaging() throws Exception {
		Activity p = open(ProfileActivity_.intent(app).id(server.login("bob@example.com").id).get());
		// A user with no spheres shows the empty message, and an unknown id is reported as a
		// network error.
		waitFor(() -> shows(p, "bob") && shows(p, R.string.no_photo_spheres));
		Activity q = open(ProfileActivity_.intent(app).id("nobody").get());
		waitFor(() -> shows(q, R.string.network_error));
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		// Offline, the loading view is never shown.
		assertFalse(open(ProfileActivity_.intent(app).id("nobody").get()).findViewById(R.id.cLoading).isShown());
		shadowOf(cm).setActiveNetworkInfo(online);

		for (int i = 0; i < 45; i++)
			server.addSphere("S" + i, "", "alice@example.com", true, null, null);
		Activity r = open(ProfileActivity_.intent(app).id(server.login("alice@example.com").id).get());
		ListView list = ((PullToRefreshListView) r.findViewById(R.id.cList)).getRefreshableView();
		waitFor(() -> shows(r, "45 photo spheres"));
		settle();
		// Header and footer views are subtracted so that only sphere rows count: 40 of 45 on the
		// first page, and all 45 once row 40 is selected.
		assertEquals(40, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
		list.setSelection(40);
		waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 45);
	}

	private static Activity open(Intent intent) {
		return Robolectric.buildActivity(ProfileActivity_.class, intent).setup().get();
	}

	/** True when the first row's image view shows a loaded 2:1 sphere thumbnail. */
	private static boolean image(ListView list, int id) {
		// getChildAt counts header views too, so the first sphere row comes right after them. A
		// row not yet laid out gives false.
		View row = list.getChildAt(list.getHeaderViewsCount());
		ImageView v = row == null ? null : (ImageView) row.findViewById(id);
		// The check requires a bitmap exactly twice as wide as it is high.
		return v != null && v.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() == 2 * ((BitmapDrawable) v.getDrawable()).getBitmap().getHeight();
	}

	/** Logs in with the device's account through the login screen the activity started. */
	static void login(Activity a, Intent welcome) throws Exception {
		// Clicking position 0 picks the first account listed. The result code is then fed back to
		// the activity that started the screen.
		WelcomeActivity_ w = Robolectric.buildActivity(WelcomeActivity_.class, welcome).setup().get();
		((ListView) w.findViewById(R.id.cUserList)).performItemClick(null, 0, 0);
		waitFor(w::isFinishing);
		shadowOf(a).receiveResult(welcome, shadowOf(w).getResultCode(), null);
	}
}
