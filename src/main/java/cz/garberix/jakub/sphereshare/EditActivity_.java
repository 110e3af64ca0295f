/*
 * Wires EditActivity to the framework. Before super.onCreate it copies the sphere extra into the
 * field and creates a RestClient_; setting the layout then binds the three inputs, attaches the
 * Save and Cancel listeners and calls afterViews. save is handed to BackgroundExecutor and
 * afterSave is posted to handler_, so the request leaves the UI thread and the result is applied
 * back on it; a RuntimeException in either is logged and dropped. IntentBuilder_ puts the sphere
 * under the "sphere" key that injectExtras_ reads.
 */
package cz.garberix.jakub.sphereshare;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import com.googlecode.androidannotations.api.BackgroundExecutor;

import cz.garberix.jakub.sphereshare.rest.RestClient_;
import cz.garberix.jakub.sphereshare.rest.SphereData;

public final class EditActivity_
    extends EditActivity
{

    /**
     * Created with the activity, so it posts to the Looper of the thread that constructs it, which
     * for an activity is the main thread.
     */
    private Handler handler_ = new Handler();

    /**
     * The extra and the rest client are set before super.onCreate.
     */
    private void init_(Bundle savedInstanceState) {
        injectExtras_();
        restClient = new RestClient_();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // This call triggers view binding and afterViews through the setContentView override, and
        // afterViews reads sphere. That is why the extras are injected first, in init_.
        setContentView(R.layout.activity_edit);
    }

    private void afterSetContentView_() {
        cTitle = ((EditText) findViewById(R.id.cTitle));
        cSubtitle = ((EditText) findViewById(R.id.cSubtitle));
        cPublic = ((Switch) findViewById(R.id.cPublic));
        {
            View view = findViewById(R.id.cSave);
            // A layout without this id simply gets no Save handler instead of failing.
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onSave();
                    }
                });
            }
        }
        {
            View view = findViewById(R.id.cCancel);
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

    /**
     * A missing or wrong-typed extra leaves the field as it was.
     */
    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey("sphere")) {
                try {
                    sphere = ((SphereData) extras_.getSerializable("sphere"));
                } catch (ClassCastException e) {
                    Log.e("EditActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
                }
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Keeps sphere in step with the new intent. The form is not refilled, since afterViews is
        // not called again.
        injectExtras_();
    }

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    @Override
    public void afterSave(final boolean success) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                try {
                    EditActivity_.super.afterSave(success);
                } catch (RuntimeException e) {
                    Log.e("EditActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void save(final String title, final String subtitle, final boolean isPublic) {
        BackgroundExecutor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    EditActivity_.super.save(title, subtitle, isPublic);
                } catch (RuntimeException e) {
                    // Runs super.save off the UI thread. The base save already turns any Exception
                    // into afterSave(false), so this catch sees only what escapes that path.
                    Log.e("EditActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, EditActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        public IntentBuilder_ sphere(SphereData sphere) {
            // Stored under the same "sphere" key that injectExtras_ looks for.
            intent_.putExtra("sphere", sphere);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

    }

}
