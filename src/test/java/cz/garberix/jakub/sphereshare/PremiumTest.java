/*
 * Covers the premium purchase. Without it, the main and sphere screens request ads, and the unlock
 * and download buttons open the "upgrade" dialog fragment, whose buy button fails here.
 * Inventory.ownForTest marks the premium item as owned. After that, ads are hidden, and download
 * copies the cached sphere image into "SphereShare Downloads" on external storage and opens it in
 * a panorama viewer.
 */
package cz.garberix.jakub.sphereshare;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.example.android.trivialdrivesample.util.Inventory;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PremiumTest extends AppTest {

	private static AdView ad(Activity a) {
		return (AdView) a.findViewById(R.id.adView);
	}

	private SphereActivity sphere(String id) {
		return Robolectric.buildActivity(SphereActivity_.class,
				SphereActivity_.intent(RuntimeEnvironment.getApplication()).id(id).get()).setup().get();
	}

	@Test
	public void unpaidPurchaseFailsAndClosesDialog() throws Exception {
		MainActivity m = Robolectric.buildActivity(MainActivity_.class).setup().get();
		assertNotNull(ad(m).getLastRequest());
		m.findViewById(R.id.unlock_premium).performClick();
		// Fragment transactions are deferred, so executing them now makes the "upgrade" tag
		// findable.
		m.getFragmentManager().executePendingTransactions();
		DialogFragment up = (DialogFragment) m.getFragmentManager().findFragmentByTag("upgrade");
		assertTrue(up instanceof UpgradeFragment_);
		assertNotNull(find(up.getDialog().getWindow().getDecorView(), "Go premium"));
		up.getDialog().findViewById(R.id.buy).performClick();
		settle();
		// A failed purchase shows its crouton, dismisses the dialog and leaves Config.isPremium
		// false.
		assertTrue(shows(m, R.string.purchase_failed));
		assertNull(m.getFragmentManager().findFragmentByTag("upgrade"));
		assertFalse(Config.isPremium);
	}

	@Test
	public void downloadWithoutPremiumOpensUpgrade() throws Exception {
		SphereActivity a = sphere(server.addSphere("Castle", "", null, true, null, null));
		assertNotNull(ad(a).getLastRequest());
		a.findViewById(R.id.cDownload).performClick();
		a.getFragmentManager().executePendingTransactions();
		assertTrue(a.getFragmentManager().findFragmentByTag("upgrade") instanceof UpgradeFragment_);
		// The dialog appears instead of any viewer being started.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void premiumHidesAdsAndDownloadsToStorage() throws Exception {
		String id = server.addSphere("Castle", "", null, true, null, null);
		Inventory.ownForTest("sphereshare_premium");
		MainActivity m = Robolectric.buildActivity(MainActivity_.class).setup().get();
		assertEquals(View.GONE, m.findViewById(R.id.unlock_premium).getVisibility());
		assertEquals(View.GONE, ad(m).getVisibility());
		assertNull(ad(m).getLastRequest());
		// Empties the started-activity queue so that the next entry comes from the download.
		shadowOf(m).clearNextStartedActivities();

		SphereActivity a = sphere(id);
		assertNull(ad(a).getLastRequest());
		a.findViewById(R.id.cDownload).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		// The viewer starts only after the copy finishes, by which time the progress dialog has
		// closed.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertFalse(progress.isShowing());
		File target = new File(Environment.getExternalStorageDirectory(), "SphereShare Downloads/" + id + ".jpg");
		Intent viewer = shadowOf(a).getNextStartedActivity();
		assertEquals(Uri.fromFile(target), viewer.getData());
		assertEquals("application/vnd.google.panorama360+jpg", viewer.getType());
		// The saved file is a byte-for-byte copy of the cached image named after the sphere id.
		assertArrayEquals(Files.readAllBytes(new File(a.getCacheDir(), id + ".jpg").toPath()), Files.readAllBytes(target.toPath()));
		assertEquals("File saved to /SphereShare Downloads", ShadowToast.getTextOfLatestToast());
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The last broadcast asks the media scanner to index the new file.
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, sent.get(sent.size() - 1).getAction());
		assertEquals(Uri.fromFile(target), sent.get(sent.size() - 1).getData());

		// An existing file is kept: after a second download it still holds the single byte written
		// here.
		Files.write(target.toPath(), new byte[] { 1 });
		a.findViewById(R.id.cDownload).performClick();
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertArrayEquals(new byte[] { 1 }, Files.readAllBytes(target.toPath()));

		SphereActivity empty = Robolectric.buildActivity(SphereActivity_.class, SphereActivity_.intent(RuntimeEnvironment.getApplication())
				.model(new SphereListHolder("newest", 10, false)).get()).setup().get();
		empty.findViewById(R.id.cDownload).performClick();
		assertNull(empty.task);
	}
}
