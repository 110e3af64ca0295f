/*
 * Base activity that learns premium status from in-app billing and runs sign-in through the
 * welcome screen and the server. afterViews starts billing setup and an inventory query. Every
 * outcome of those calls ends in onPremiumLoaded. It then checks the static GoogleLogin state and
 * either requests a login, reports not logged, or replays onLogin. A LOGGED result from the
 * welcome screen leads to doServerLogin on a background thread, which fills GoogleLogin.user and
 * calls onLogin on the UI thread. Subclasses react through the empty hooks onPremiumLoaded,
 * onNotLogged, afterLogin and afterLogout.
 */
package cz.garberix.jakub.sphereshare;

import android.app.Fragment;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.NonConfigurationInstance;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.rest.RestService;

import cz.garberix.jakub.jkutils.JKUtils;
import cz.garberix.jakub.sphereshare.rest.Response;
import cz.garberix.jakub.sphereshare.rest.RestClient;
import cz.garberix.jakub.sphereshare.rest.SphereResponse;
import cz.garberix.jakub.sphereshare.utils.GoogleLogin;
import cz.garberix.jakub.sphereshare.utils.Utils;

@EActivity
public abstract class SphereShareActivity extends FragmentActivity {
    /**
     * Created in afterViews, then disposed and nulled in onDestroy.
     */
    IabHelper mBillingHelper;
    @RestService
    RestClient restClient;
    /**
     * Kept across configuration changes, so afterViews can tell that onLogin already ran for this
     * instance.
     */
    @NonConfigurationInstance
    SphereResponse.User user;
    /**
     * Set by requestLogin, called at most once by onLogin and then cleared.
     */
    private AfterLoginListener afterLoginListener;
    /**
     * Matched in onActivityResult to pick out welcome screen results.
     */
    private static final int WELCOME_REQUEST_CODE = 23;

    boolean first = false;

    @AfterViews
    void afterViews() {
        // create billing helper
        mBillingHelper = new IabHelper(this, Config.BILLING_KEY);
        mBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                // A failed setup still calls onPremiumLoaded, leaving Config.isPremium as it was,
                // so subclasses are never left waiting.
                if (!result.isSuccess()) {
                    Log.d("sphereshare", "Problem setting up In-app Billing: " + result);
                    onPremiumLoaded();
                } else {
                    mBillingHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                            if (result.isFailure()) {
                                // A failed query shows a network error and still signals
                                // onPremiumLoaded.
                                onNetworkError();
                                onPremiumLoaded();
                            } else {
                                // Premium means the inventory holds a purchase of this SKU; a
                                // missing purchase gives null and so false.
                                Purchase premium = inv.getPurchase("sphereshare_premium");
                                Config.isPremium = premium != null;
                                Log.d("sphereshare", "User is " + (Config.isPremium ? "PREMIUM" : "NOT PREMIUM"));
                                onPremiumLoaded();
                            }
                        }
                    });
                }
            }
        });

        // A null saved name (never asked) or a non-empty one leads to requestLogin; only the empty
        // string leads to onNotLogged.
        if (GoogleLogin.user == null) {
            // an empty saved user name means the user chose not to log in
            if (GoogleLogin.getUserName(this) == null || !GoogleLogin.getUserName(this).equals(""))
                requestLogin(null);
            else
                onNotLogged();
        } else { // userLogged
            // A non-null retained user means onLogin already ran before a configuration change;
            // afterLogin=false marks a restored session, not a fresh sign-in.
            if (user == null)
                onLogin(false);
        }
    }

    /**
     * Hook called once billing state is known, whether setup and query succeeded or not.
     */
    void onPremiumLoaded() {
    }

    protected void onNotLogged() {
    }

    void requestLogin(AfterLoginListener afterLoginListener) {
        // No saved name marks a first login, and clearUserName resets the stored value before the
        // welcome screen starts.
        if (GoogleLogin.getUserName(this) == null || GoogleLogin.getUserName(this).equals("")) {
            first = true;
            GoogleLogin.clearUserName(this);
        }

        this.afterLoginListener = afterLoginListener;
        // The result returns to onActivityResult under WELCOME_REQUEST_CODE.
        WelcomeActivity_.intent(this).login(true).startForResult(WELCOME_REQUEST_CODE);
    }

    /**
     * Saving an empty name makes the next afterViews call onNotLogged instead of prompting again.
     */
    protected void logout() {
        user = null;
        GoogleLogin.token = null;
        GoogleLogin.user = null;
        GoogleLogin.saveUserName("", this);
        afterLogout();
        invalidateOptionsMenu();
    }

    void afterLogout() {
    }

    /**
     * Runs on the UI thread because doServerLogin calls it from a background thread.
     */
    @UiThread
    void onLogin(boolean afterLogin) {
        // Copies the static user into the retained field, so a recreated activity skips this call.
        this.user = GoogleLogin.user;
        afterLogin(GoogleLogin.user, GoogleLogin.token, afterLogin);
        if (afterLoginListener != null) {
            afterLoginListener.doAfterLogin(GoogleLogin.user);
            afterLoginListener = null;
        }
        // Rebuilds the options menu after the login state changes.
        invalidateOptionsMenu();
    }

    void afterLogin(SphereResponse.User user, String token, boolean afterLogin) {

    }

    /**
     * Posted to the UI thread because doServerLogin reports errors from a background thread.
     */
    @UiThread
    void onLoginError() {
        JKUtils.croutonError(this, R.string.login_error);
    }

    public void onNetworkError() {
        Utils.networkError(this);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Exceptions from dispose are swallowed so that destruction always completes.
        if (mBillingHelper != null) try {
            mBillingHelper.dispose();
        } catch (Exception e) {
        }
        mBillingHelper = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code other than the four handled ones finishes this activity.
        if (requestCode == WELCOME_REQUEST_CODE) {
            switch (resultCode) {
                case WelcomeActivity.LOGGED:
                    onGotToken();
                    break;
                case WelcomeActivity.LOGIN_ERROR:
                    onLoginError();
                    break;
                case WelcomeActivity.NETWORK_ERROR:
                    onNetworkError();
                    break;
                case WelcomeActivity.NOT_LOGGED:
                    onNotLogged();
                    break;
                default:
                    finish();
                    break;
            }
        }
        // Every result is forwarded to an open upgrade dialog, whatever its request code, because
        // its purchase flow was launched with this activity.
        Fragment upgradeFragment = getFragmentManager().findFragmentByTag(UpgradeFragment.TAG);
        if (upgradeFragment != null) {
            ((UpgradeFragment) upgradeFragment).onActivityResult(requestCode, resultCode, data);
        }
    }

    private void onGotToken() {
        doServerLogin();
    }

    /**
     * Both REST calls run off the UI thread.
     */
    @Background
    void doServerLogin() {
        try {
            // Login needs two steps: the token login must report SUCCESS, then the profile fetch
            // must return data. Any failure, including an exception from a null result or status,
            // ends in onLoginError.
            if (restClient.login(GoogleLogin.token).result.status.equals(Response.SUCCESS)) {
                SphereResponse.User profile = restClient.getMyProfile(GoogleLogin.token).data;
                if (profile != null) {
                    // The token is stored for sphere list requests before onLogin tells listeners.
                    SphereListHolder.setAccessToken(GoogleLogin.token);
                    GoogleLogin.user = profile;
                    onLogin(true);
                } else {
                    onLoginError();
                }
            } else {
                onLoginError();
            }
        } catch (Exception e) {
            e.printStackTrace();
            onLoginError();
        }
    }
}
