/*
 * Subclass of ProfileFragment that does its wiring at runtime: it reads the fragment arguments,
 * creates the REST client, inflates the layout, looks up the views and then calls afterViews. It
 * also overrides the UI-thread methods to post their work through a Handler, and loadUserProfile
 * to run on a background executor. FragmentBuilder_ stores profile and id in an arguments Bundle
 * under the same keys that injectFragmentArguments_ later reads.
 */
package cz.garberix.jakub.sphereshare;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.googlecode.androidannotations.api.BackgroundExecutor;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import cz.garberix.jakub.sphereshare.rest.RestClient_;
import cz.garberix.jakub.sphereshare.rest.SphereListResponse;
import cz.garberix.jakub.sphereshare.rest.SphereResponse;

public final class ProfileFragment_
    extends ProfileFragment
{

    private View contentView_;
    /**
     * Created when the fragment is constructed, so posted work runs on that thread's looper.
     */
    private Handler handler_ = new Handler();

    /**
     * Must run before the superclass onCreate so the arguments and the REST client are set before
     * any base-class setup uses them.
     */
    private void init_(Bundle savedInstanceState) {
        injectFragmentArguments_();
        restClient = new RestClient_();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    /**
     * Views must be assigned here, after inflation, because afterViews dereferences them directly.
     */
    private void afterSetContentView_() {
        cList = ((PullToRefreshListView) findViewById(R.id.cList));
        cNumberOfSpheres = ((TextView) findViewById(R.id.cNumberOfSpheres));
        cNoPhotoSpheres = ((TextView) findViewById(R.id.cNoPhotoSpheres));
        cProfileImage = ((ImageView) findViewById(R.id.cProfileImage));
        cLoading = ((ProgressBar) findViewById(R.id.cLoading));
        cProfileName = ((TextView) findViewById(R.id.cProfileName));
        afterViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base Fragment returns null, so the layout is inflated here without attaching it to
        // the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_profile, container, false);
        }
        afterSetContentView_();
        return contentView_;
    }

    /**
     * Returns null until onCreateView has set contentView_.
     */
    public View findViewById(int id) {
        return ((contentView_ == null)?null:contentView_.findViewById(id));
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    /**
     * Each field is only set when its key is present; a value of the wrong type is logged and the
     * field keeps its prior value.
     */
    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_!= null) {
            if (args_.containsKey("profile")) {
                try {
                    profile = ((SphereResponse.User)args_.getSerializable("profile"));
                } catch (ClassCastException e) {
                    Log.e("ProfileFragment_", "Could not cast argument to the expected type, the field is left to its default value", e);
                }
            }
            if (args_.containsKey("id")) {
                try {
                    id = args_.getString("id");
                } catch (ClassCastException e) {
                    Log.e("ProfileFragment_", "Could not cast argument to the expected type, the field is left to its default value", e);
                }
            }
        }
    }

    @Override
    public void publishUserProfile(final SphereResponse.User profile) {
        // Posted rather than run directly so callers on the background thread can use it; any
        // RuntimeException is logged and dropped, not rethrown.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                try {
                    ProfileFragment_.super.publishUserProfile(profile);
                } catch (RuntimeException e) {
                    Log.e("ProfileFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void publishList(final SphereListResponse response) {
        // Runs the list update on the handler's thread, since the list callbacks may arrive from
        // background work.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                try {
                    ProfileFragment_.super.publishList(response);
                } catch (RuntimeException e) {
                    Log.e("ProfileFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void onNetworkError() {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                try {
                    ProfileFragment_.super.onNetworkError();
                } catch (RuntimeException e) {
                    Log.e("ProfileFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void loadUserProfile() {
        // Moves the blocking profile request off the calling thread; a RuntimeException thrown
        // there is only logged.
        BackgroundExecutor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    ProfileFragment_.super.loadUserProfile();
                } catch (RuntimeException e) {
                    Log.e("ProfileFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    public static class FragmentBuilder_ {

        private Bundle args_;

        private FragmentBuilder_() {
            args_ = new Bundle();
        }

        /**
         * Returns the subclass so the runtime wiring above is in effect, with the collected
         * arguments attached.
         */
        public ProfileFragment build() {
            ProfileFragment_ fragment_ = new ProfileFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }

        public FragmentBuilder_ profile(SphereResponse.User profile) {
            // The "profile" key must match the one read in injectFragmentArguments_.
            args_.putSerializable("profile", profile);
            return this;
        }

        public FragmentBuilder_ id(String id) {
            args_.putString("id", id);
            return this;
        }

    }

}
