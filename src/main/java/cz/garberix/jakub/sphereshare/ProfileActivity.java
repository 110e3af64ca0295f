/*
 * Hosts a ProfileFragment in cRoot, built from the id or profile extras. The share button sends a
 * plain-text share intent whose text is a fixed base URL plus the profile id.
 */
package cz.garberix.jakub.sphereshare;

import android.app.Activity;
import android.content.Intent;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;

import cz.garberix.jakub.sphereshare.rest.SphereResponse;

@EActivity(R.layout.activity_profile)
public class ProfileActivity extends Activity {
	
	private final static String URL_BASE = "http://panoramas.example/#!/p/";
	
	@Extra
	String id;
	
	@Extra
	SphereResponse.User profile;
	
	@AfterViews
	void afterViews() {
		getFragmentManager().beginTransaction()
			.add(R.id.cRoot, ProfileFragment_.builder().id(id).profile(profile).build())
			.commit();
	}
	
	@Click(R.id.cShare)
	void onShare() {
		// An id extra takes precedence. Without one, the profile extra must be non-null to supply
		// its id.
		startActivity(getShareIntent(id != null ? id : profile.id));
	}
	
	public static Intent getShareIntent(String id) {
		Intent sendIntent = new Intent();
    	sendIntent.setAction(Intent.ACTION_SEND);
    	// The shared text is the base URL with the id appended directly.
    	sendIntent.putExtra(Intent.EXTRA_TEXT,  URL_BASE + id);
    	sendIntent.setType("text/plain");
    	return sendIntent;
	}

	
}
