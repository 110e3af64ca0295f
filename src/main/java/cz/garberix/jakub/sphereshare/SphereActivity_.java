/*
 * Prepares SphereActivity before and after its layout exists. onCreate first copies the launch
 * extras and any retained DownloadTask into inherited fields and creates a RestClient_, then sets
 * activity_sphere. Every setContentView form then binds cSpherePager and adView, hooks cShare and
 * cDownload to onShare and onDownload, and calls afterViews. The task survives a configuration
 * change because it is wrapped, together with the parent's own retained object, in
 * NonConfigurationInstancesHolder. onSphereDownloaded is re-posted to handler_, and IntentBuilder_
 * builds launch Intents whose extras use the keys that injectExtras_ reads.
 */
package cz.garberix.jakub.sphereshare;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.google.android.gms.ads.AdView;

import cz.garberix.jakub.sphereshare.rest.RestClient_;

import java.io.File;

public final class SphereActivity_ extends SphereActivity {
    /**
     * Created with the activity, so it posts to the looper of the thread that constructed it;
     * onSphereDownloaded depends on it.
     */
    private Handler handler_ = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so the extras, the retained task and restClient are already
        // set when SphereActivity.onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Goes through the overridden setContentView, which binds the views and calls afterViews.
        setContentView(R.layout.activity_sphere);
    }

    private void init_(Bundle savedInstanceState) {
        injectExtras_();
        // Read through super because this class's own getLastCustomNonConfigurationInstance
        // returns only the wrapped inner object; on a first launch the holder is null and task is
        // left unchanged.
        NonConfigurationInstancesHolder nonConfigurationInstance = ((NonConfigurationInstancesHolder) super.getLastCustomNonConfigurationInstance());
        if (nonConfigurationInstance != null) {
            task = nonConfigurationInstance.task;
        }
        restClient = new RestClient_();
    }

    private void afterSetContentView_() {
        cSpherePager = ((ViewPager) findViewById(R.id.cSpherePager));
        adView = ((AdView) findViewById(R.id.adView));
        {
            View view = findViewById(R.id.cShare);
            // A layout without cShare is tolerated; the listener is simply not set.
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onShare();
                    }
                });
            }
        }
        {
            View view = findViewById(R.id.cDownload);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onDownload();
                    }
                });
            }
        }
        // Called last, so afterViews sees the bound fields and the listeners.
        afterViews();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Every overload rebinds, so calling setContentView twice registers the listeners again
        // and runs afterViews twice.
        afterSetContentView_();
    }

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

    /**
     * A missing key leaves its field at the default; a wrong-typed value is logged.
     */
    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey("model")) {
                try {
                    model = ((SphereListHolder) extras_.getSerializable("model"));
                } catch (ClassCastException e) {
                    Log.e("SphereActivity_", "Could not cast extra to the expected type, the field is left to its default value", e);
                }
            }
            if (extras_.containsKey("id")) {
                try {
                    id = extras_.getString("id");
                } catch (ClassCastException e) {
                    Log.e("SphereActivity_", "Could not cast extra to the expected type, the field is left to its default value", e);
                }
            }
            if (extras_.containsKey("position")) {
                try {
                    position = extras_.getInt("position");
                } catch (ClassCastException e) {
                    Log.e("SphereActivity_", "Could not cast extra to the expected type, the field is left to its default value", e);
                }
            }
            if (extras_.containsKey("uploaded")) {
                try {
                    uploaded = extras_.getBoolean("uploaded");
                } catch (ClassCastException e) {
                    Log.e("SphereActivity_", "Could not cast extra to the expected type, the field is left to its default value", e);
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        NonConfigurationInstancesHolder nonConfigurationInstancesHolder_ = new NonConfigurationInstancesHolder();
        // Keeps SphereActivity's own retained object alongside task, so neither is lost when the
        // activity is recreated.
        nonConfigurationInstancesHolder_.superNonConfigurationInstance = super.onRetainCustomNonConfigurationInstance();
        nonConfigurationInstancesHolder_.task = task;
        return nonConfigurationInstancesHolder_;
    }

    @Override
    public Object getLastCustomNonConfigurationInstance() {
        NonConfigurationInstancesHolder nonConfigurationInstance = ((NonConfigurationInstancesHolder) super.getLastCustomNonConfigurationInstance());
        // Unwraps the holder, so code in SphereActivity sees only what its own
        // onRetainCustomNonConfigurationInstance returned.
        return (nonConfigurationInstance == null) ? null : nonConfigurationInstance.superNonConfigurationInstance;
    }

    @Override
    public void onSphereDownloaded(final File f) {
        // Whatever thread delivers the file, the parent's handler runs later on handler_'s thread;
        // a RuntimeException thrown there is logged, not passed to the caller.
        handler_.post(new Runnable() {
            @Override
            public void run() {
                try {
                    SphereActivity_.super.onSphereDownloaded(f);
                } catch (RuntimeException e) {
                    Log.e("SphereActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    private static class NonConfigurationInstancesHolder {
        public Object superNonConfigurationInstance;
        public DownloadTask task;
    }

    public static class IntentBuilder_ {
        private final Intent intent_;
        private Context context_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, SphereActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        public IntentBuilder_ flags(int flags) {
            // setFlags replaces any flags set before, so call it once with all of them combined.
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

        public IntentBuilder_ id(String id) {
            // A value put under another key or with another type is not picked up by
            // injectExtras_.
            intent_.putExtra("id", id);
            return this;
        }

        public IntentBuilder_ model(SphereListHolder model) {
            intent_.putExtra("model", model);
            return this;
        }

        public IntentBuilder_ position(int position) {
            intent_.putExtra("position", position);
            return this;
        }

        public IntentBuilder_ uploaded(boolean uploaded) {
            intent_.putExtra("uploaded", uploaded);
            return this;
        }
    }
}
