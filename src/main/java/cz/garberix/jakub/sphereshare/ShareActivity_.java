/*
 * Adds ShareActivity's wiring. Before the base onCreate it takes file, publishAsUser and user back
 * from the object kept across a configuration change and creates a RestClient_. Setting
 * activity_share then binds the preview, text, switch and user views, hooks the upload and cancel
 * buttons and calls afterViews. setImage, onLogin and onLoginError are posted to handler_ so they
 * run on the UI thread, while processIntent and doServerLogin run on BackgroundExecutor. Results
 * for request code 3240 go to onResult.
 */
package cz.garberix.jakub.sphereshare;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.googlecode.androidannotations.api.BackgroundExecutor;

import cz.garberix.jakub.sphereshare.rest.RestClient_;
import cz.garberix.jakub.sphereshare.rest.SphereResponse;

import java.io.File;

public final class ShareActivity_ extends ShareActivity {
    /**
     * Bound to the main thread's Looper because the activity is constructed there; every UI-thread
     * method below posts through it.
     */
    private Handler handler_ = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // The setContentView override binds the views and runs afterViews here, after init_ has
        // restored the retained fields.
        setContentView(R.layout.activity_share);
    }

    private void init_(Bundle savedInstanceState) {
        // Reads the super version directly, since the public override returns only the inner
        // object and would hide these fields.
        NonConfigurationInstancesHolder nonConfigurationInstance = ((NonConfigurationInstancesHolder) super.getLastCustomNonConfigurationInstance());
        if (nonConfigurationInstance != null) {
            file = nonConfigurationInstance.file;
            // publishAsUser is a primitive, so on a fresh start without a holder it keeps its
            // field default.
            publishAsUser = nonConfigurationInstance.publishAsUser;
            user = nonConfigurationInstance.user;
        }
        restClient = new RestClient_();
    }

    private void afterSetContentView_() {
        cAddRegion = ((LinearLayout) findViewById(R.id.cAddRegion));
        cAddImage = ((ImageView) findViewById(R.id.cAddImage));
        cAddTitle = ((TextView) findViewById(R.id.cAddTitle));
        cAddSubtitle = ((TextView) findViewById(R.id.cAddSubtitle));
        cPublic = ((Switch) findViewById(R.id.cPublic));
        cRemoveUser = ((ImageView) findViewById(R.id.cRemoveUser));
        cUploadingAsText = ((TextView) findViewById(R.id.cUploadingAsText));
        {
            View view = findViewById(R.id.cAddButton);
            // Missing buttons are skipped, leaving them without a handler.
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onUpload();
                    }
                });
            }
        }
        {
            View view = findViewById(R.id.cCancelButton);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onCancel();
                    }
                });
            }
        }
        afterViews();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 3240 reaches onResult; other results go only to super.
        switch (requestCode) {
            case 3240:
                onResult(resultCode, data);
                break;
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        NonConfigurationInstancesHolder nonConfigurationInstancesHolder_ = new NonConfigurationInstancesHolder();
        // Wrapping the base's object lets getLastCustomNonConfigurationInstance return it
        // unchanged to base code.
        nonConfigurationInstancesHolder_.superNonConfigurationInstance = super.onRetainCustomNonConfigurationInstance();
        nonConfigurationInstancesHolder_.file = file;
        nonConfigurationInstancesHolder_.publishAsUser = publishAsUser;
        nonConfigurationInstancesHolder_.user = user;
        return nonConfigurationInstancesHolder_;
    }

    @Override
    public Object getLastCustomNonConfigurationInstance() {
        NonConfigurationInstancesHolder nonConfigurationInstance = ((NonConfigurationInstancesHolder) super.getLastCustomNonConfigurationInstance());
        // Base code only ever sees what its own onRetainCustomNonConfigurationInstance returned,
        // never the holder.
        return (nonConfigurationInstance == null) ? null : nonConfigurationInstance.superNonConfigurationInstance;
    }

    @Override
    public void setImage() {
        // Posts even from the UI thread, so the image update runs after the current message;
        // exceptions are logged, not thrown.
        handler_.post(new Runnable() {
            @Override
            public void run() {
                try {
                    ShareActivity_.super.setImage();
                } catch (RuntimeException e) {
                    Log.e("ShareActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void onLogin(final boolean afterLogin) {
        handler_.post(new Runnable() {
            @Override
            public void run() {
                try {
                    ShareActivity_.super.onLogin(afterLogin);
                } catch (RuntimeException e) {
                    Log.e("ShareActivity_", "A runtime exception was thrown while executing code in a runnable", e);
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
                    ShareActivity_.super.onLoginError();
                } catch (RuntimeException e) {
                    Log.e("ShareActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void processIntent(final Intent intent) {
        // The intent is captured as a final parameter and handled on a background thread; the call
        // returns before the work is done.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ShareActivity_.super.processIntent(intent);
                } catch (RuntimeException e) {
                    Log.e("ShareActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void doServerLogin() {
        // Runs the base doServerLogin off the UI thread; a RuntimeException is logged and dropped
        // instead of crashing the app.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ShareActivity_.super.doServerLogin();
                } catch (RuntimeException e) {
                    Log.e("ShareActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    /**
     * Holds the three retained fields plus the base's own retained object for one configuration
     * change.
     */
    private static class NonConfigurationInstancesHolder {
        public Object superNonConfigurationInstance;
        public File file;
        public boolean publishAsUser;
        public SphereResponse.User user;
    }

    public static class IntentBuilder_ {
        private final Intent intent_;
        private Context context_;

        public IntentBuilder_(Context context) {
            context_ = context;
            // Targets ShareActivity_, so the started screen gets the wiring above; an intent
            // naming ShareActivity itself would not.
            intent_ = new Intent(context, ShareActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        public IntentBuilder_ flags(int flags) {
            // Replaces all flags on the intent rather than adding to them.
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }
    }
}
