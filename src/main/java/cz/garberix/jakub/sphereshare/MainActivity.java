/*
 * Main screen that swaps the content area between sphere lists, the map and the user's profile,
 * driven by a navigation drawer. afterViews sets up the drawer when the layout has one, restores
 * the last selected tag through selectFragment and fills the drawer's profile header. Deep links
 * in the launch intent are checked from onNotLogged and afterLogin, so they are handled whether or
 * not a session exists. Login, logout and premium callbacks refresh the drawer header, the login
 * text and the ad banner.
 */
package cz.garberix.jakub.sphereshare;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.InstanceState;
import com.googlecode.androidannotations.annotations.OptionsItem;
import com.googlecode.androidannotations.annotations.OptionsMenu;
import com.googlecode.androidannotations.annotations.ViewById;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.garberix.jakub.jkutils.JKUtils;
import cz.garberix.jakub.jkutils.RateDialog;
import cz.garberix.jakub.sphereshare.rest.SphereResponse;
import cz.garberix.jakub.sphereshare.utils.GoogleLogin;
import cz.garberix.jakub.sphereshare.utils.Utils;

@EActivity(R.layout.activity_main)
@OptionsMenu(R.menu.list_menu)
public class MainActivity extends SphereShareActivity implements UpgradeFragment.OnBoughtPremiumListener {
	
	ImageLoader imageLoader = ImageLoader.getInstance();
	
	/**
	 * Tag of the current content fragment, saved across recreation so afterViews can reopen the
	 * same screen; a fresh start shows "newest".
	 */
	@InstanceState
	String navSelected = "newest";
	
	@ViewById AdView				adView;
	@ViewById DrawerLayout			cDrawer;
	@ViewById FrameLayout			cNav;
	@ViewById ImageView				cNavProfileImage;
	@ViewById TextView				cNavProfileName;
	@ViewById TextView				cLoginLogoutText;
	@ViewById LinearLayout			cDetailFragment;
	
	private ActionBarDrawerToggle mDrawerToggle;
	
	/**
	 * The changelog dialog is shown before super.onCreate.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		if (JKUtils.showChangelog(this)) {
			new AlertDialog.Builder(this)
							.setTitle(R.string.whats_new)
							.setView(LayoutInflater.from(this).inflate(R.layout.dialog_whatsnew, null))
							.setPositiveButton(R.string.ok, null)
							.show();
		}
		
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Accepts both "#!/..." fragments and the "_escaped_fragment_" query form: "#!/s/abc" gives
	 * frag "/s/abc", and SphereActivity opens with id "abc". Either match opens the target and
	 * finishes this activity. If there is no intent data or neither form is present, the resulting
	 * exception is caught and this activity simply stays.
	 */
	private void checkLinkIntercept() {
		Uri data = getIntent().getData();
		try {
			String frag;
			if (data.getFragment() != null && data.getFragment().startsWith("!"))
				frag = data.getFragment().substring(1);
			else
				frag = data.getQueryParameter("_escaped_fragment_");
			  
			if (frag.startsWith("/s/")) {
				String id = frag.substring(3);
				SphereActivity_.intent(this).id(id).start();
				finish();
			}
			if (frag.startsWith("/p/")) {
				String id = frag.substring(3);
				ProfileActivity_.intent(this).id(id).start();
				finish();
			}
		} catch (Exception e) {}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Check that the Google Play services APK is installed and up to date.
		int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		// Only these three codes get the Play services error dialog. Cancelling it finishes the
		// activity.
		if (code == ConnectionResult.SERVICE_MISSING
				|| code == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
				|| code == ConnectionResult.SERVICE_DISABLED) {
			// Get the error code and retrieve the appropriate dialog
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(code, this, 234,
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});
			if (dialog != null)
				dialog.show();
		}
	}
	
	/**
	 * Given a tag spawns corresponding fragment for the list
	 */
	private Fragment getFragment(String tag) {
		// An existing fragment with this tag is reused rather than rebuilt. Tags without a branch
		// below ("nearme", "popular") return null. "profile" reads user.id, so a user must be
		// logged in; navClick makes sure of that.
		Fragment old = getFragmentManager().findFragmentByTag(tag);
		if (old == null)
			if (tag.equals("profile"))
				old = ProfileFragment_.builder().id(user.id).build();
			else if (tag.equals("newest"))
				old = ListFragment_.builder().order(SphereListHolder.ORDER_NEWEST).build();
			else if (tag.equals("rating"))
				old = ListFragment_.builder().order(SphereListHolder.ORDER_POPULAR).build();
			else if (tag.equals("mostviewed"))
				old = ListFragment_.builder().order(SphereListHolder.ORDER_MOST_VIEWED).build();
			else if (tag.equals("map"))
				old = SphereMapFragment_.builder().build();
			else
				old = null;
		return old;
	}
	
	@Override
	void afterViews() {
		
		// check show rate dialog
		RateDialog.checkRate(this, 10, 5,
							getString(R.string.rate_now), getString(R.string.never), getString(R.string.not_now),
							R.layout.dialog_rate);
		
        // set tranparent region so it doesn't draw under ActionBar
        ViewGroup cFragment = (ViewGroup)findViewById(R.id.cFragment);
        // Marks the content container as its own transparent region.
        cFragment.requestTransparentRegion(cFragment);
        
		//==========================================================
		// Setup drawer
		//==========================================================
		
		getActionBar().setDisplayShowHomeEnabled(true);
		
		// set a custom shadow that overlays the main content when the drawer opens
		if (cDrawer != null) {
			// Everything here depends on the layout having a DrawerLayout. Without one,
			// mDrawerToggle stays null, and every later use of it is null-guarded.
			cDrawer.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
			// enable ActionBar app icon to behave as action to toggle nav drawer
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setHomeButtonEnabled(true);
			
			// ActionBarDrawerToggle ties together the the proper interactions
			// between the sliding drawer and the action bar app icon
			mDrawerToggle = new ActionBarDrawerToggle(
					this,					   /* host Activity */
					cDrawer,				   /* DrawerLayout object */
					R.drawable.ic_drawer,	   /* nav drawer image to replace 'Up' caret */
					R.string.drawer_open,	   /* "open drawer" description for accessibility */
					R.string.drawer_close	   /* "close drawer" description for accessibility */
					) {
				// Both drawer callbacks invalidate the options menu, so menu items can be
				// re-evaluated for the open or closed state.
				public void onDrawerClosed(View view) {
					invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
				}

				public void onDrawerOpened(View drawerView) {
					invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
				}
			};
			cDrawer.setDrawerListener(mDrawerToggle);
		}
		
		// Restores the saved or default screen. It must run after the views are bound because
		// selectFragment touches cDetailFragment and cNav.
		selectFragment(navSelected);
		
		// on first time open drawer automatically
		JKUtils.checkFirstTime(this, new JKUtils.FirstTimeListener() {
			@Override
			public void onFirstTime() {
				if (cDrawer != null)
					cDrawer.openDrawer(cNav);
			}
		});
		
		// Fills the drawer header before the base class continues its own afterViews work.
		updateProfileNav();
		
		super.afterViews();
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the toggle indicator once the drawer state has been restored.
		if (mDrawerToggle != null)
			mDrawerToggle.syncState();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mDrawerToggle != null)
			mDrawerToggle.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer toggle gets the first chance to consume the home tap. Otherwise the base
		// class handles the item.
		return (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) || super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onNotLogged() {
		// Even without a session, a deep link is still followed before the base class reacts.
		checkLinkIntercept();
		super.onNotLogged();
	}
	
	private void selectFragment(String tag) {
		FragmentTransaction t = getFragmentManager().beginTransaction();
		// Replaces the content fragment under the given tag, so getFragment can find it again
		// later.
		t.replace(R.id.cFragment, getFragment(tag), tag).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
		// control presence of detail fragment for map
		cDetailFragment.setVisibility(View.GONE);
		// The detail pane is shown only for the map. It is seeded with a null sphere and no id, so
		// MapDetailFragment shows its hint until a sphere is chosen.
		if (tag.equals("map")) {
			cDetailFragment.setVisibility(View.VISIBLE);
			getFragmentManager().beginTransaction().replace(R.id.cDetailFragment, MapDetailFragment_.builder().sphere(null).build()).commit();
		}
		// set CSS like selector
		findViewById(R.id.nav_profile).setSelected(false);
		findViewById(R.id.nav_newest).setSelected(false);
		findViewById(R.id.nav_rating).setSelected(false);
		findViewById(R.id.nav_nearme).setSelected(false);
		findViewById(R.id.nav_popular).setSelected(false);
		findViewById(R.id.nav_mostviewed).setSelected(false);
		findViewById(R.id.nav_map).setSelected(false);
		// Clears every drawer entry, then marks the one whose view tag equals the selected tag,
		// which drives the selected-state styling.
		cNav.findViewWithTag(tag).setSelected(true);
		this.navSelected = tag;
	}
	
	@Override
	void onPremiumLoaded() {
		super.onPremiumLoaded();
		// Premium hides the unlock entry and the banner. Otherwise an ad is requested each time
		// premium state loads.
		if (Config.isPremium) {
			findViewById(R.id.unlock_premium).setVisibility(View.GONE);
			adView.setVisibility(View.GONE);
		} else {
			loadAd();
		}
	}
	
	private void loadAd() {
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
	}
	
	@Override
	void afterLogin(SphereResponse.User profile, String token, boolean first) {
		// The login text follows whether GoogleLogin holds a token, not the user field.
		cLoginLogoutText.setText(GoogleLogin.token == null ? R.string.login : R.string.logout);
		if (first)
			JKUtils.croutonSuccess(this, String.format(getResources().getString(R.string.welcome_message), profile.name));
		// A deep link that arrived before login is followed once login completes.
		checkLinkIntercept();
		updateProfileNav();
	}
	
	private void updateProfileNav() {
		if (user != null) {
			cNavProfileName.setText(user.name);
			// Falls back to the placeholder icon when the user has no image URL or it is empty.
			if (user.image != null && !user.image.isEmpty())
				imageLoader.displayImage(user.image, cNavProfileImage, Utils.getDefaultImageLoaderOptions());
			else
				cNavProfileImage.setImageResource(R.drawable.ic_action_profile_dark);
		} else {
			cNavProfileImage.setImageResource(R.drawable.ic_action_profile_dark);
			cNavProfileName.setText(R.string.profile);
		}
		cLoginLogoutText.setText(GoogleLogin.token == null ? R.string.login : R.string.logout);
	}
	
	@Override
	void afterLogout() {
		JKUtils.croutonSuccess(this, R.string.successfully_loged_out);
		updateProfileNav();
	}
	
	@OptionsItem(R.id.menu_upload)
	void menuUpload() {
		ShareActivity_.intent(this).start();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Analytics start and stop are paired with onStart and onStop.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	@Override
	public void onNetworkError() {
		super.onNetworkError();
	}
	
	@Click({R.id.nav_newest,
			R.id.nav_rating,
			R.id.nav_mostviewed,
			R.id.nav_map,
			R.id.nav_profile,
			R.id.nav_nearme})
	void navClick(View v) {
		// Each drawer entry carries its screen tag as the view tag.
		final String tag = (String) v.getTag();
		// if user not logged ask for login on profile
		if (tag.equals("profile") && user == null) {
			// Opening the profile while logged out first requests login, and the screen is
			// switched only in the after-login callback.
			requestLogin(new AfterLoginListener() {
				@Override
				public void doAfterLogin(SphereResponse.User user) {
					if (cDrawer != null)
						cDrawer.closeDrawers();
					selectFragment(tag);
				}
			});
		} else {
			if (cDrawer != null)
				cDrawer.closeDrawers();
			selectFragment(tag);
		}
	}
	
	@Click(R.id.nav_login_logout)
	void navLoginLogout() {
		if (cDrawer != null)
			cDrawer.closeDrawers();
		// A logged-out tap clears the stored user name and starts login with no follow-up action.
		// A logged-in tap logs out. The text is then refreshed from the token state.
		if (user == null) {
			GoogleLogin.clearUserName(this);
			requestLogin(null);
		} else {
			logout();
		}
		cLoginLogoutText.setText(GoogleLogin.token == null ? R.string.login : R.string.logout);
	}
	
	@Click(R.id.nav_about)
	void navAbout(View v) {
		if (cDrawer != null)
			cDrawer.closeDrawers();
		AboutActivity_.intent(this).start();
	}
	
	@Click(R.id.unlock_premium)
	void unlockPremium() {
		if (cDrawer != null)
			cDrawer.closeDrawers();
		// Opens the upgrade dialog under its TAG. A purchase comes back through onBoughtPremium.
		UpgradeFragment frag = UpgradeFragment_.builder().build();
		frag.show(getFragmentManager(), UpgradeFragment.TAG);
	}

	@Override
	public void onBoughtPremium() {
		// Reuses the premium-loaded path to hide the unlock entry and the ad after a purchase.
		onPremiumLoaded();
	}

	
}
