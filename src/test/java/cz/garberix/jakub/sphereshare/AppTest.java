package cz.garberix.jakub.sphereshare;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.android.trivialdrivesample.util.Inventory;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import cz.garberix.jakub.sphereshare.utils.GoogleLogin;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import stubserver.SphereServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: a clean server stand-in and app state for each test, and a way to let
 * the main looper and the background work run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected SphereServer server;

	@Before
	public void resetApp() throws Exception {
		server = SphereServer.start();
		server.reset();
		GoogleLogin.token = null;
		GoogleLogin.user = null;
		SphereListHolder.setAccessToken(null);
		Config.isPremium = false;
		Inventory.clearOwnedForTest();
		Crouton.cancelAllCroutons();
	}

	/** Runs the main looper and background work until the condition holds, for 10 s at most. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100 && !condition.call(); i++)
			idle();
		assertTrue("condition not reached", condition.call());
	}

	/** Lets posted and background work run for about a second. */
	protected static void settle() throws Exception {
		for (int i = 0; i < 10; i++)
			idle();
	}

	private static void idle() throws InterruptedException {
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		Thread.sleep(50);
	}

	/** Gives the device a Google account that the login screen lists. */
	protected static void addAccount(String name) {
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(name, "com.google"));
	}

	/** True when a shown view of the activity's window holds exactly this text (croutons too). */
	protected static boolean shows(Activity activity, String text) {
		return find(activity.getWindow().getDecorView(), text) != null;
	}

	protected static boolean shows(Activity activity, int stringId) {
		return shows(activity, activity.getString(stringId));
	}

	protected static TextView find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown())
			return (TextView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}
}
