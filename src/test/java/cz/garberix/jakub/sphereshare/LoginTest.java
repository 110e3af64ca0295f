/*
 * Drives login and logout between MainActivity and WelcomeActivity_. The main screen starts the
 * welcome screen for a result; the test builds that screen from the same intent, waits for it to
 * finish and hands its result code back with receiveResult. GoogleLogin.user and token are static
 * and are checked right after each step. The second test rates a sphere through the rating dialog
 * and checks the averaged score.
 */
package cz.garberix.jakub.sphereshare;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.auth.GoogleAuthUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import cz.garberix.jakub.sphereshare.utils.GoogleLogin;
import de.keyboardsurfer.android.widget.crouton.Crouton;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTest {

	private static Intent asked(Activity a) {
		return shadowOf(a).getNextStartedActivityForResult().intent;
	}

	private static Activity welcome(Intent ask) {
		return Robolectric.buildActivity(WelcomeActivity_.class, ask).setup().get();
	}

	private static int result(Activity a) throws Exception {
		waitFor(a::isFinishing);
		return shadowOf(a).getResultCode();
	}

	/**
	 * Croutons are cancelled first so that an identical message still on screen cannot satisfy the
	 * wait; only a message caused by this result can.
	 */
	private static void answer(MainActivity main, Intent ask, int code, int croutonId) throws Exception {
		Crouton.cancelAllCroutons();
		shadowOf(main).receiveResult(ask, code, null);
		waitFor(() -> shows(main, croutonId));
	}

	private static String text(TextView v) {
		return v.getText().toString();
	}

	@Test
	public void logsInThroughWelcomeScreenAndOut() throws Exception {
		addAccount("jane@example.com");
		MainActivity main = Robolectric.buildActivity(MainActivity_.class).setup().get();
		Intent ask = asked(main);
		assertEquals(WelcomeActivity_.class.getName(), ask.getComponent().getClassName());
		Activity w = welcome(ask);
		waitFor(() -> shows(w, "jane@example.com"));
		ListView list = w.findViewById(R.id.cUserList);
		// Tapping the row holding jane's address picks that account, and the welcome screen then
		// finishes with LOGGED.
		list.performItemClick(find(list, "jane@example.com"), 0, 0);
		assertEquals(WelcomeActivity.LOGGED, result(w));
		shadowOf(main).receiveResult(ask, WelcomeActivity.LOGGED, null);
		waitFor(() -> shows(main, "Welcome, jane!"));
		assertEquals("jane", text(main.cNavProfileName));
		assertEquals(main.getString(R.string.logout), text(main.cLoginLogoutText));

		// next start: the remembered account logs in without a tap
		GoogleLogin.user = null;
		// With the account remembered but no user in memory, a fresh main screen asks again, and
		// the welcome screen returns LOGGED without any tap.
		assertEquals(WelcomeActivity.LOGGED, result(welcome(asked(Robolectric.buildActivity(MainActivity_.class).setup().get()))));

		Crouton.cancelAllCroutons();
		// When a user is logged in, the same drawer item logs out. It clears both static fields
		// and the drawer labels revert to their logged-out text.
		main.findViewById(R.id.nav_login_logout).performClick();
		assertNull(GoogleLogin.user);
		assertNull(GoogleLogin.token);
		waitFor(() -> shows(main, R.string.successfully_loged_out));
		assertEquals(main.getString(R.string.profile), text(main.cNavProfileName));
		assertEquals(main.getString(R.string.login), text(main.cLoginLogoutText));

		main.findViewById(R.id.nav_login_logout).performClick();
		Activity w2 = welcome(asked(main));
		// Declining sign-in returns NOT_LOGGED. The main screen stays open, and a later start asks
		// for no welcome screen at all.
		w2.findViewById(R.id.cDontSignIn).performClick();
		assertEquals(WelcomeActivity.NOT_LOGGED, result(w2));
		shadowOf(main).receiveResult(ask, WelcomeActivity.NOT_LOGGED, null);
		assertFalse(main.isFinishing());
		assertNull(shadowOf(Robolectric.buildActivity(MainActivity_.class).setup().get()).getNextStartedActivityForResult());

		// A remembered name with no matching account on the device makes the welcome screen end
		// with NETWORK_ERROR.
		GoogleLogin.saveUserName("ghost@example.com", main);
		assertEquals(WelcomeActivity.NETWORK_ERROR, result(welcome(ask)));

		// From here on, result codes go straight to the main screen. A refused token turns even
		// LOGGED into a login error and leaves no user.
		GoogleLogin.token = "refused";
		answer(main, ask, WelcomeActivity.LOGGED, R.string.login_error);
		assertNull(GoogleLogin.user);
		answer(main, ask, WelcomeActivity.LOGIN_ERROR, R.string.login_error);
		answer(main, ask, WelcomeActivity.NETWORK_ERROR, R.string.network_error);
		// With the server failing, LOGGED again ends in a login error. Only CANCELED closes the
		// main screen.
		server.setFailing(true);
		answer(main, ask, WelcomeActivity.LOGGED, R.string.login_error);
		shadowOf(main).receiveResult(ask, WelcomeActivity.CANCELED, null);
		assertTrue(main.isFinishing());
	}

	@Test
	public void ratesASphere() throws Exception {
		addAccount("jane@example.com");
		GoogleLogin.token = GoogleAuthUtil.getToken(RuntimeEnvironment.getApplication(), "jane@example.com", "");
		String sid = server.addSphere("Tower", "", null, true, null, null);
		// Jane's stored vote of 60 is shown as 60 / 20 = "3" stars, with one vote.
		server.addVote(sid, "jane@example.com", 60);
		Activity a = Robolectric.buildActivity(SphereActivity_.class,
				SphereActivity_.intent(RuntimeEnvironment.getApplication()).id(sid).get()).setup().get();
		TextView rating = a.findViewById(R.id.cRatingText), votes = a.findViewById(R.id.cSphereVotes);
		waitFor(() -> shows(a, "Tower"));
		settle();
		assertEquals("3", text(rating));
		assertEquals("1", text(votes));
		// Bob's vote exists only on the server, so the screen still shows one vote until it
		// reloads.
		server.addVote(sid, "bob@example.com", 100);

		a.findViewById(R.id.cRatingArea).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		RatingBar stars = d.findViewById(R.id.rating);
		assertEquals(3f, stars.getRating(), 0);
		settle();
		// A zero rating is refused, and the dialog stays open.
		stars.setRating(0);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(d.isShowing());
		// 3.5 stars is stored as 70 and replaces jane's 60 instead of adding a vote, so two votes
		// remain. (70 + 100) / 2 = 85, shown as 85 / 20 = 4.25.
		stars.setRating(3.5f);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertFalse(d.isShowing());
		waitFor(() -> text(votes).equals("2"));
		assertEquals("85.0", server.sphere(sid).rating);
		assertEquals("4.25", text(rating));
	}
}
