/*
 * Tests the sphere detail screen. Opened with an id, it loads the sphere from the server; opened
 * with a list model and a position, it shows the list's copy and then the server's data. The class
 * also covers SphereUtils formatting, SphereFragment.downloadPhotoSphere with CacheManager's
 * cache, and the croutons for offline and failing requests.
 */
package cz.garberix.jakub.sphereshare;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import cz.garberix.jakub.sphereshare.rest.RestClient_;
import cz.garberix.jakub.sphereshare.rest.SphereData;
import cz.garberix.jakub.sphereshare.rest.SphereResponse;
import cz.garberix.jakub.sphereshare.utils.CacheManager;
import de.keyboardsurfer.android.widget.crouton.Crouton;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class SphereActivityTest extends AppTest {

	private final Context app = RuntimeEnvironment.getApplication();

	private SphereActivity open(Intent intent) {
		return Robolectric.buildActivity(SphereActivity_.class, intent).setup().get();
	}

	@Test
	public void showsSharesOpensAndLinksSphere() throws Exception {
		String id = server.addSphere("Old Town", "Prague at noon", "alice@example.com", true, "50.08", "14.42");
		// One vote of 90 gives the rating 90 / 20 = "4.5" and the vote count "1".
		server.addVote(id, "bob@example.com", 90);
		server.sphere(id).camera = "Ricoh Theta";
		server.sphere(id).location = "Prague";
		server.sphere(id).datetime.date = "2013-05-01 12:00:00";
		SphereActivity a = open(SphereActivity_.intent(app).id(id).get());
		waitFor(() -> shows(a, "Old Town"));
		for (String s : new String[] { "Prague at noon", "alice", "Ricoh Theta", "Prague", "4.5", "1" })
			assertTrue(s, shows(a, s));
		assertEquals(4.5f, ((RatingBar) a.findViewById(R.id.cRatingBar)).getRating(), 0);
		assertTrue(((TextView) a.findViewById(R.id.cDate)).getText().toString().contains("2013"));

		a.findViewById(R.id.cShare).performClick();
		Intent share = shadowOf(a).getNextStartedActivity();
		assertEquals("text/plain", share.getType());
		assertEquals("http://panorama-hub.example/#!/s/" + id, share.getStringExtra(Intent.EXTRA_TEXT));

		// Tapping the card downloads the image into the cache dir as "<id>.jpg", opens it as a
		// panorama and counts a view. A second tap opens the same file and counts another view.
		a.findViewById(R.id.cCard).performClick();
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null && server.sphere(id).views == 1);
		Intent viewer = shadowOf(a).getNextStartedActivity();
		assertEquals("application/vnd.google.panorama360+jpg", viewer.getType());
		assertEquals(Uri.fromFile(new File(a.getCacheDir(), id + ".jpg")), viewer.getData());
		a.findViewById(R.id.cCard).performClick();
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null && server.sphere(id).views == 2);
		assertEquals(viewer.getData(), shadowOf(a).getNextStartedActivity().getData());

		// The author link passes the whole User object as the "profile" extra.
		a.findViewById(R.id.cProfileLink).performClick();
		Intent profile = shadowOf(a).getNextStartedActivity();
		assertEquals(ProfileActivity_.class.getName(), profile.getComponent().getClassName());
		assertEquals("alice", ((SphereResponse.User) profile.getSerializableExtra("profile")).name);

		server.addSphere("Castle", "", null, true, null, null);
		SphereListHolder list = new SphereListHolder("newest", 10, false);
		// The newest list puts Castle first, so position 1 is Old Town, whose title is then
		// blanked in the list's copy.
		list.refresh(new RestClient_(), null);
		waitFor(() -> list.spheres.size() == 2);
		list.spheres.get(1).title = "";
		SphereActivity b;
		synchronized (server) { // the list's copy shows before the server's
			b = open(SphereActivity_.intent(app).model(list).position(1).get());
			settle();
		}
		// The server's data replaces the blank title, and sharing uses the id of the sphere at
		// position 1.
		waitFor(() -> shows(b, "Old Town"));
		b.findViewById(R.id.cShare).performClick();
		assertTrue(shadowOf(b).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).endsWith("/" + id));
	}

	@Test
	public void hidesMissingDataAndFormatsRatingAndDate() throws Exception {
		// The title "undefined" and the date string set here count as missing, so those views are
		// hidden, while the vote count "0" still shows.
		String id = server.addSphere("undefined", "", null, true, null, null);
		server.sphere(id).datetime.date = "-0001-11-30 00:00:00";
		SphereActivity a = open(SphereActivity_.intent(app).id(id).get());
		waitFor(() -> shows(a, "0"));
		for (int v : new int[] { R.id.cTitle, R.id.cSubtitle, R.id.cSphereAuthor, R.id.cRatingText, R.id.cDate })
			assertEquals(View.GONE, a.findViewById(v).getVisibility());

		SphereData s = new SphereData();
		s.title = " Castle ";
		s.rating = "73";
		s.datetime = new SphereResponse().new DateTime();
		s.datetime.date = "2013-05-01 12:00:00";
		s.datetime.timezone = "Europe/Prague";
		// Titles are trimmed, and the rating is the stored figure divided by 20, so "73" gives
		// "3.65". The date is read in the given time zone, and a non-numeric rating yields null.
		assertEquals("Castle", SphereUtils.getTitle(s));
		assertEquals("3.65", SphereUtils.getRating(s));
		assertEquals(1367402400000L, SphereUtils.getDate(s).getTime());
		s.rating = "n/a";
		assertNull(SphereUtils.getRating(s));
	}

	@Test
	public void downloadReusesCacheAndFailsToNull() throws Exception {
		// A cached "7.jpg" is returned as its file even while the server fails.
		CacheManager.cacheData(app, new byte[] { 1, 2 }, "7.jpg");
		server.setFailing(true);
		SphereFragment.SphereDownloadListener listener = p -> { };
		assertEquals(new File(app.getCacheDir(), "7.jpg"), SphereFragment.downloadPhotoSphere("7", app, listener));
		// A failed fetch returns null and leaves no cache entry behind.
		assertNull(SphereFragment.downloadPhotoSphere("8", app, listener));
		assertNull(CacheManager.retrieveData(app, "8.jpg"));
	}

	@Test
	public void showsOfflineAndNetworkErrors() throws Exception {
		String id = server.addSphere("Castle", "", null, true, null, null);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// Offline, the screen shows the crouton and never the title. Croutons are then cleared so
		// that the next wait sees only the network error.
		shadowOf(cm).setActiveNetworkInfo(null);
		SphereActivity a = open(SphereActivity_.intent(app).id(id).get());
		waitFor(() -> shows(a, R.string.no_internet_connection));
		assertFalse(shows(a, "Castle"));

		Crouton.cancelAllCroutons();
		shadowOf(cm).setActiveNetworkInfo(online);
		server.setFailing(true);
		SphereActivity b = open(SphereActivity_.intent(app).id(id).get());
		waitFor(() -> shows(b, R.string.network_error));
	}
}
