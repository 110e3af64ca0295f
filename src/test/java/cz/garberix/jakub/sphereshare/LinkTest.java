/*
 * Checks how MainActivity_ routes incoming view links. Each case builds the activity from an
 * intent and reads back which activity it started and its "id" extra. Sphere paths ("#!/s/" or
 * "?_escaped_fragment_=/s/") go to SphereActivity_ and profile paths ("#!/p/") go to
 * ProfileActivity_. Anything else leaves the list open. With an empty saved user name links open
 * at once; with a remembered account the link waits for the welcome screen's result.
 */
package cz.garberix.jakub.sphereshare;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import cz.garberix.jakub.sphereshare.utils.GoogleLogin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class LinkTest extends AppTest {

	@Test
	public void linksOpenSphereOrProfileLoggedInOrNot() throws Exception {
		GoogleLogin.saveUserName("", RuntimeEnvironment.getApplication());
		// Either host is accepted, and the id is the text after the kind letter, here "7".
		assertOpens(open("http://panorama-hub.example/#!/s/7"), ".SphereActivity_", "7");
		assertOpens(open("http://panoramas.example/#!/p/u3"), ".ProfileActivity_", "u3");
		addAccount("jane@example.com");
		GoogleLogin.saveUserName("jane@example.com", RuntimeEnvironment.getApplication());
		// The escaped-fragment form carries the same path as "#!". With jane remembered, the first
		// started activity is the welcome screen, and the sphere opens only after that result is
		// fed back.
		MainActivity_ m = open("http://panorama-hub.example/?_escaped_fragment_=/s/9");
		Intent welcome = shadowOf(m).getNextStartedActivityForResult().intent;
		final WelcomeActivity_ w = Robolectric.buildActivity(WelcomeActivity_.class, welcome).setup().get();
		waitFor(w::isFinishing);
		shadowOf(m).receiveResult(welcome, shadowOf(w).getResultCode(), null);
		assertOpens(m, ".SphereActivity_", "9");
		assertEquals("jane", GoogleLogin.user.name);
		assertOpens(open("http://panoramas.example/#!/p/u1"), ".ProfileActivity_", "u1");
	}

	@Test
	public void otherLinksLeaveTheListOpen() throws Exception {
		GoogleLogin.saveUserName("", RuntimeEnvironment.getApplication());
		// Cases: unknown kind "x", a fragment without "!", a profile path with no id, the bare
		// root, and null, which becomes a plain ACTION_MAIN launch.
		for (String url : new String[] { "http://panorama-hub.example/#!/x/7", "http://panorama-hub.example/#/s/7",
				"http://panorama-hub.example/?_escaped_fragment_=/p", "http://panorama-hub.example/", null }) {
			MainActivity_ m = open(url);
			settle();
			assertFalse(url, m.isFinishing());
			assertNull(url, shadowOf(m).getNextStartedActivity());
		}
	}

	private static MainActivity_ open(String url) {
		Intent i = url == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		return Robolectric.buildActivity(MainActivity_.class, i).setup().get();
	}

	private static void assertOpens(final MainActivity_ m, String activity, String id) throws Exception {
		// Routing finishes the main activity, so once it is finishing the forward intent has been
		// started.
		waitFor(m::isFinishing);
		Intent i = shadowOf(m).getNextStartedActivity();
		assertEquals(activity, i.getComponent().getShortClassName());
		assertEquals(id, i.getStringExtra("id"));
	}
}
