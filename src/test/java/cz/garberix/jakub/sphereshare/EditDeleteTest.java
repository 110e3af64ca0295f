/*
 * Checks against the test server that only a sphere's author may edit or delete it through
 * SphereActivity_. Each test logs accounts in with logIn and opens the sphere with open, which
 * waits until the sphere's title is shown. It then drives the buttons, dialogs and EditActivity_
 * directly and compares the server record and the messages on screen. Refused attempts, whether
 * from another account's token or a failing server, must leave the record as it was and report an
 * error.
 */
package cz.garberix.jakub.sphereshare;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.google.android.gms.auth.GoogleAuthUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cz.garberix.jakub.sphereshare.rest.RestClient;
import cz.garberix.jakub.sphereshare.rest.RestClient_;
import cz.garberix.jakub.sphereshare.utils.GoogleLogin;
import de.keyboardsurfer.android.widget.crouton.Crouton;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class EditDeleteTest extends AppTest {

	/** Sets GoogleLogin.token and user as SphereShareActivity.doServerLogin does; returns the token. */
	private static String logIn(String account) throws Exception {
		addAccount(account);
		GoogleLogin.token = GoogleAuthUtil.getToken(RuntimeEnvironment.getApplication(), account, "");
		RestClient rest = new RestClient_();
		// Logs in on the server before asking for the profile that becomes GoogleLogin.user.
		rest.login(GoogleLogin.token);
		GoogleLogin.user = rest.getMyProfile(GoogleLogin.token).data;
		return GoogleLogin.token;
	}

	private static Activity open(String sid) throws Exception {
		Activity a = Robolectric.buildActivity(SphereActivity_.class,
				SphereActivity_.intent(RuntimeEnvironment.getApplication()).id(sid).get()).setup().get();
		// Returns only once the sphere's title appears on screen; otherwise waitFor fails after
		// its limit.
		waitFor(() -> shows(a, "Tower"));
		return a;
	}

	private static EditActivity save(Intent edit) throws Exception {
		EditActivity e = Robolectric.buildActivity(EditActivity_.class, edit).setup().get();
		e.findViewById(R.id.cSave).performClick();
		// Saving is asynchronous, so the helper waits until EditActivity finishes before its
		// result code is read.
		waitFor(e::isFinishing);
		return e;
	}

	@Test
	public void authorEditsSphere() throws Exception {
		String sid = server.addSphere("Tower", "Old town", "jane@example.com", true, null, null);
		String bob = logIn("bob@example.com");
		// Logged in as another account, the admin controls stay invisible.
		assertEquals(View.INVISIBLE, open(sid).findViewById(R.id.cAdmin).getVisibility());
		logIn("jane@example.com");
		Activity a = open(sid);
		assertEquals(View.VISIBLE, a.findViewById(R.id.cAdmin).getVisibility());

		a.findViewById(R.id.cEdit).performClick();
		// Takes the Intent the edit button started for a result; it is reused below to save again.
		Intent edit = shadowOf(a).getNextStartedActivityForResult().intent;
		EditActivity e = Robolectric.buildActivity(EditActivity_.class, edit).setup().get();
		assertEquals("Tower", e.cTitle.getText().toString());
		assertEquals("Old town", e.cSubtitle.getText().toString());
		assertTrue(e.cPublic.isChecked());
		e.cTitle.setText("Bridge");
		e.cPublic.setChecked(false);
		e.findViewById(R.id.cSave).performClick();
		waitFor(e::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
		assertEquals("Bridge", server.sphere(sid).title);
		assertEquals("Old town", server.sphere(sid).subtitle);
		// Unchecking cPublic stores 0 on the server.
		assertEquals(0, server.sphere(sid).isPublic);
		// Hands the edit result back to the sphere screen, as the platform would on return.
		shadowOf(a).receiveResult(edit, Activity.RESULT_OK, null);
		waitFor(() -> shows(a, R.string.photo_sphere_successfully_edited) && shows(a, "Bridge"));

		// refused: another user's token, then a server error
		GoogleLogin.token = bob;
		assertEquals(EditActivity.RESULT_ERROR, shadowOf(save(edit)).getResultCode());
		server.setFailing(true);
		assertEquals(EditActivity.RESULT_ERROR, shadowOf(save(edit)).getResultCode());
		server.setFailing(false);
		// Neither refused save changed the stored title.
		assertEquals("Bridge", server.sphere(sid).title);
		// Clears the earlier success message, so the next check sees only the new one.
		Crouton.cancelAllCroutons();
		shadowOf(a).receiveResult(edit, EditActivity.RESULT_ERROR, null);
		waitFor(() -> shows(a, R.string.could_not_edit_photo_sphere));
		assertTrue(shows(a, "Bridge"));
	}

	@Test
	public void authorDeletesSphere() throws Exception {
		String sid = server.addSphere("Tower", "", "jane@example.com", true, null, null);
		// Both accounts get tokens; the author logs in last, so GoogleLogin.token is the author's
		// when the sphere opens.
		String bob = logIn("bob@example.com"), jane = logIn("jane@example.com");
		Activity a = open(sid);
		a.findViewById(R.id.cDelete).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.are_you_sure_you_want_to_delete_this_photo_sphere), shadowOf(d).getMessage());
		// Cancelling must close the dialog and keep the sphere.
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		settle();
		assertFalse(d.isShowing());
		assertNotNull(server.sphere(sid));

		GoogleLogin.token = bob;
		a.findViewById(R.id.cDelete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A refused delete shows the network error and keeps the screen open.
		waitFor(() -> shows(a, R.string.network_error));
		assertNotNull(server.sphere(sid));
		assertFalse(a.isFinishing());

		GoogleLogin.token = jane;
		a.findViewById(R.id.cDelete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Only the author's confirmed delete removes the sphere and finishes the activity.
		waitFor(a::isFinishing);
		assertNull(server.sphere(sid));
		assertEquals("Photo Sphere was deleted", ShadowToast.getTextOfLatestToast());
	}
}
