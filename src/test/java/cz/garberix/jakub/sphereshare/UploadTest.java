/*
 * Drives the whole share-and-upload flow against the stub sphere server. A JPEG is served from a
 * fake content URI, ShareActivity_ copies and previews it, and the user may sign in. Clicking the
 * add button starts UploadService_, whose notifications are read back through Robolectric shadows.
 * The inherited helpers addAccount, waitFor, shows and server poll for results that arrive on
 * other threads. The three tests cover a signed-in upload with parallel follow-ups, picking an
 * image from the main menu and then dropping the user, and the offline and server-failure paths.
 */
package cz.garberix.jakub.sphereshare;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import stubserver.SphereServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs in the start's NATIVE graphics mode, where files are really decoded. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadTest extends AppTest {

	Application app = RuntimeEnvironment.getApplication();
	NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	Uri uri = Uri.parse("content://media/external/images/media/7");
	/**
	 * The GPS position, camera and time baked into this JPEG are the values the upload test later
	 * expects back on the stored sphere.
	 */
	byte[] jpeg = SphereServer.jpeg("50.0875", "-14.4214", "Ricoh Theta", "2013-05-01 12:30:00");

	@Before
	public void gallery() {
		// Runs before each test, so the activity's read of uri through the content resolver yields
		// exactly these bytes.
		shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpeg));
	}

	@Test
	public void upload() throws Exception {
		addAccount("jane@example.com");
		ShareActivity_ s = start(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri));
		waitFor(() -> preview(s));
		// Before uploading, the activity must keep a byte-for-byte copy of the shared image as
		// temp.jpg in the cache directory.
		assertArrayEquals(jpeg, Files.readAllBytes(new File(app.getCacheDir(), "temp.jpg").toPath()));
		assertTrue(shows(s, R.string.uploading_annonymously));
		ProfileTest.login(s, shadowOf(s).getNextStartedActivity());
		waitFor(() -> shows(s, "Uploading as jane"));
		((TextView) s.findViewById(R.id.cAddTitle)).setText("Old Town");
		((TextView) s.findViewById(R.id.cAddSubtitle)).setText("Prague");
		s.findViewById(R.id.cPublic).performClick();
		s.findViewById(R.id.cAddButton).performClick();
		// The add click hands the work to the service and closes the activity, so the next started
		// service is the upload.
		assertTrue(s.isFinishing());

		Intent i = shadowOf(app).getNextStartedService();
		UploadService_ service = Robolectric.buildService(UploadService_.class, i).create().get();
		// The 100% text and progress bar are checked while this thread holds the server object's
		// monitor; success is awaited only after the monitor is released.
		synchronized (server) {
			// The notification id follows the start id passed here: 5 now, then 6 and 7 below.
			service.onStart(i, 5);
			waitFor(() -> "100% uploaded".equals(text(5, false)));
			assertEquals(100, shadowOf(notification(5)).getProgress());
		}
		waitFor(() -> "Upload successful".equals(text(5, true)));
		Notification.Action[] actions = notification(5).actions;
		assertEquals("View", actions[0].title.toString());
		assertEquals("Share", actions[1].title.toString());
		Intent view = last(actions[0].actionIntent);
		String id = view.getStringExtra("id");
		assertEquals(SphereActivity_.class.getName(), view.getComponent().getClassName());
		assertEquals("http://panorama-hub.example/#!/s/" + id, last(actions[1].actionIntent).getStringExtra(Intent.EXTRA_TEXT));
		SphereServer.Sphere sphere = server.sphere(id);
		// The joined fields check title, subtitle, the public flag after the cPublic click, the
		// user name and the four values embedded in the JPEG field.
		assertEquals("Old Town|Prague|0|jane|50.0875|-14.4214|Ricoh Theta|2013-05-01 12:30:00", String.join("|", sphere.title,
				sphere.subtitle, "" + sphere.isPublic, sphere.user.name, sphere.lat, sphere.lon, sphere.camera, sphere.datetime.date));

		// a second upload started while the first runs keeps its own title and notification
		service.onStart(new Intent(i).putExtra(UploadService.EXTRA_TITLE, "Castle"), 6);
		// Both are started before either finishes, so they run side by side and must not mix
		// titles or notifications.
		service.onStart(new Intent(i).putExtra(UploadService.EXTRA_TITLE, "Bridge"), 7);
		waitFor(() -> "Upload successful".equals(text(6, true)) && "Upload successful".equals(text(7, true)));
		assertEquals("Castle", server.sphere(last(notification(6).actions[0].actionIntent).getStringExtra("id")).title);
		assertEquals("Bridge", server.sphere(last(notification(7).actions[0].actionIntent).getStringExtra("id")).title);
	}

	@Test
	public void pickerAndAnonymous() throws Exception {
		addAccount("jane@example.com");
		MainActivity_ m = Robolectric.buildActivity(MainActivity_.class).setup().get();
		ProfileTest.login(m, shadowOf(m).getNextStartedActivity());
		waitFor(() -> shows(m, "jane"));
		shadowOf(m).clickMenuItem(R.id.menu_upload);
		ShareActivity_ s = start(shadowOf(m).getNextStartedActivity());
		Intent pick = shadowOf(s).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/jpeg", pick.getType());
		// Answers the ACTION_GET_CONTENT request with the gallery uri, as a picker would.
		shadowOf(s).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		waitFor(() -> preview(s) && shows(s, "Uploading as jane"));
		s.findViewById(R.id.cRemoveUser).performClick();
		assertTrue(shows(s, R.string.uploading_annonymously));
		assertFalse(s.findViewById(R.id.cRemoveUser).isShown());
		s.findViewById(R.id.cAddButton).performClick();
		// After cRemoveUser, the service intent carries no access token, so the upload is
		// anonymous.
		assertFalse(shadowOf(app).getNextStartedService().hasExtra("access_token"));

		ShareActivity_ c = start(ShareActivity_.intent(app).get());
		// A cancelled picker leaves nothing to share, so the activity must finish.
		shadowOf(c).receiveResult(shadowOf(c).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertTrue(c.isFinishing());
	}

	@Test
	public void offlineFailureAndReadFully() throws Exception {
		ShareActivity_ s = start(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri));
		waitFor(() -> preview(s));
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// A null active network makes the app see the device as offline; the saved info restores
		// it below, and no service may start meanwhile.
		shadowOf(cm).setActiveNetworkInfo(null);
		s.findViewById(R.id.cAddButton).performClick();
		waitFor(() -> shows(s, R.string.no_internet_connection));
		assertNull(shadowOf(app).getNextStartedService());
		assertFalse(s.isFinishing());

		shadowOf(cm).setActiveNetworkInfo(online);
		server.setFailing(true);
		s.findViewById(R.id.cAddButton).performClick();
		Intent i = shadowOf(app).getNextStartedService();
		Robolectric.buildService(UploadService_.class, i).create().get().onStart(i, 5);
		waitFor(() -> "Upload failed".equals(text(5, true)));
		// The failure notification opens the main activity instead of a sphere.
		assertEquals(MainActivity_.class.getName(), last(notification(5).contentIntent).getComponent().getClassName());

		byte[] data = new byte[20000];
		// The seed is fixed, so the 20000 bytes repeat on every run; readFully must return each
		// one in order.
		new Random(1).nextBytes(data);
		assertArrayEquals(data, ShareActivity.readFully(new ByteArrayInputStream(data)));
	}

	private ShareActivity_ start(Intent intent) {
		// setClass replaces any component, so both ACTION_SEND intents and the menu's intent open
		// ShareActivity_.
		return Robolectric.buildActivity(ShareActivity_.class, intent.setClass(app, ShareActivity_.class)).setup().get();
	}

	private static boolean preview(Activity s) {
		return ((ImageView) s.findViewById(R.id.cAddImage)).getDrawable() != null;
	}

	private Notification notification(int id) {
		return shadowOf(nm).getNotification(id);
	}

	/** The notification's title or text, or null with none. */
	private String text(int id, boolean title) {
		Notification n = notification(id);
		// String.valueOf turns a missing title or text into the string "null", not null; only a
		// missing notification gives null.
		return n == null ? null : String.valueOf(title ? shadowOf(n).getContentTitle() : shadowOf(n).getContentText());
	}

	private static Intent last(PendingIntent pi) {
		Intent[] intents = shadowOf(pi).getSavedIntents();
		// For a pending intent built from several intents, the last one is the activity shown on
		// top; an empty array throws here.
		return intents[intents.length - 1];
	}
}
