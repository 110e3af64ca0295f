/*
 * Adds MainActivity's lifecycle wiring. Before the base onCreate it restores navSelected from
 * saved state, takes user back from the object kept across a configuration change and creates a
 * RestClient_. Setting activity_main then binds the drawer, nav and ad views, hooks the nav,
 * login/logout, about and premium clicks and calls afterViews. It inflates list_menu and sends
 * menu_upload to menuUpload. onLogin and onLoginError run on the UI thread through handler_, while
 * doServerLogin runs on BackgroundExecutor. navSelected travels in the saved Bundle, and user
 * travels in NonConfigurationInstancesHolder.
 */
package cz.garberix.jakub.sphereshare;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.googlecode.androidannotations.api.BackgroundExecutor;

import cz.garberix.jakub.sphereshare.rest.RestClient_;
import cz.garberix.jakub.sphereshare.rest.SphereResponse;

public final class MainActivity_ extends MainActivity {
    /**
     * Tied to the main thread's Looper, since activities are constructed there; the posted login
     * callbacks run on it.
     */
    private Handler handler_ = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        // init_ runs first so navSelected, user and restClient are already in place when the base
        // onCreate and afterViews run.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    private void init_(Bundle savedInstanceState) {
        restoreSavedInstanceState_(savedInstanceState);
        // Calls the super version directly because the override below hides the holder and returns
        // only the inner object.
        NonConfigurationInstancesHolder nonConfigurationInstance = ((NonConfigurationInstancesHolder) super.getLastCustomNonConfigurationInstance());
        if (nonConfigurationInstance != null) {
            // Present only after a configuration change; on a fresh start user keeps its default.
            user = nonConfigurationInstance.user;
        }
        restClient = new RestClient_();
    }

    private void afterSetContentView_() {
        adView = ((AdView) findViewById(R.id.adView));
        cDrawer = ((DrawerLayout) findViewById(R.id.cDrawer));
        cNav = ((FrameLayout) findViewById(R.id.cNav));
        cNavProfileImage = ((ImageView) findViewById(R.id.cNavProfileImage));
        cNavProfileName = ((TextView) findViewById(R.id.cNavProfileName));
        cLoginLogoutText = ((TextView) findViewById(R.id.cLoginLogoutText));
        cDetailFragment = ((LinearLayout) findViewById(R.id.cDetailFragment));
        // The six nav items share navClick, which reads the clicked view's tag.
        for (int id_ : new int[] {R.id.nav_newest, R.id.nav_rating, R.id.nav_mostviewed, R.id.nav_map, R.id.nav_profile, R.id.nav_nearme}) {
            View view = findViewById(id_);
            // Ids missing from the layout are skipped, so a layout without some nav item just
            // leaves it without a listener.
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        navClick(view);
                    }
                });
            }
        }
        {
            View view = findViewById(R.id.nav_login_logout);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        navLoginLogout();
                    }
                });
            }
        }
        {
            View view = findViewById(R.id.nav_about);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        navAbout(view);
                    }
                });
            }
        }
        {
            View view = findViewById(R.id.unlock_premium);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        unlockPremium();
                    }
                });
            }
        }
        // Runs after all views and listeners are set, so afterViews can use any of them.
        afterViews();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        afterSetContentView_();
    }

    /**
     * All three setContentView overloads bind the views, so the base may set its layout in any of
     * these ways.
     */
    @Override
    public void setContentView(View view, LayoutParams params) {
        super.setContentView(view, params);
        afterSetContentView_();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        afterSetContentView_();
    }

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.list_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base gets the item first. Only if it declines is menu_upload checked, and any other
        // id returns false.
        boolean handled = super.onOptionsItemSelected(item);
        if (handled) {
            return true;
        }
        switch (item.getItemId()) {
            case R.id.menu_upload:
                menuUpload();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Written after super, into the same Bundle that restoreSavedInstanceState_ reads in
        // init_.
        bundle.putString("navSelected", navSelected);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            // Null on a first launch, leaving navSelected at its default.
            return;
        }
        navSelected = savedInstanceState.getString("navSelected");
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        NonConfigurationInstancesHolder nonConfigurationInstancesHolder_ = new NonConfigurationInstancesHolder();
        // Keeps the base's own retained object so the getLastCustomNonConfigurationInstance
        // override can hand it back.
        nonConfigurationInstancesHolder_.superNonConfigurationInstance = super.onRetainCustomNonConfigurationInstance();
        nonConfigurationInstancesHolder_.user = user;
        return nonConfigurationInstancesHolder_;
    }

    @Override
    public Object getLastCustomNonConfigurationInstance() {
        NonConfigurationInstancesHolder nonConfigurationInstance = ((NonConfigurationInstancesHolder) super.getLastCustomNonConfigurationInstance());
        // Unwraps the holder so code in the base class sees only what its own
        // onRetainCustomNonConfigurationInstance returned.
        return (nonConfigurationInstance == null) ? null : nonConfigurationInstance.superNonConfigurationInstance;
    }

    @Override
    public void onLogin(final boolean afterLogin) {
        // Posting moves onLogin to the UI thread whatever thread calls it; a RuntimeException
        // there is logged and dropped.
        handler_.post(new Runnable() {
            @Override
            public void run() {
                try {
                    MainActivity_.super.onLogin(afterLogin);
                } catch (RuntimeException e) {
                    Log.e("MainActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void onLoginError() {
        handler_.post(new Runnable() {
            @Override
            public void run() {
                try {
                    MainActivity_.super.onLoginError();
                } catch (RuntimeException e) {
                    Log.e("MainActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void doServerLogin() {
        // The base doServerLogin runs on BackgroundExecutor, and this call returns at once.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    MainActivity_.super.doServerLogin();
                } catch (RuntimeException e) {
                    Log.e("MainActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    /**
     * Carries the retained state across a configuration change; this outer object is what the
     * framework stores.
     */
    private static class NonConfigurationInstancesHolder {
        public Object superNonConfigurationInstance;
        public SphereResponse.User user;
    }

    public static class IntentBuilder_ {
        private final Intent intent_;
        private Context context_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, MainActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        /**
         * Replaces all flags on the intent rather than adding to them.
         */
        public IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }
    }
}
