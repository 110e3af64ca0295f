/*
 * Prepares WelcomeActivity before and after its layout exists. onCreate copies the login extra and
 * creates restClient before the parent's onCreate, then sets activity_welcome. Every
 * setContentView form binds cProgress and cUserList, hooks cDontSignIn to onDontSignInClicked and
 * calls afterViews. Activity results with request code 23 reach onLoginResult. onNetworkError and
 * onLoginError are re-posted to handler_, while getToken runs on BackgroundExecutor; in all three
 * a RuntimeException is logged rather than thrown.
 */
package cz.garberix.jakub.sphereshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ListView;

import com.googlecode.androidannotations.api.BackgroundExecutor;

import cz.garberix.jakub.sphereshare.rest.RestClient_;

public final class WelcomeActivity_ extends WelcomeActivity {
    private Handler handler_ = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        // restClient and login are already set when the parent's onCreate runs, because init_ came
        // first.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
    }

    private void init_(Bundle savedInstanceState) {
        injectExtras_();
        restClient = new RestClient_();
    }

    private void afterSetContentView_() {
        // findViewById gives null when the layout lacks the id, and the casts pass that null
        // through.
        cProgress = ((View) findViewById(R.id.cProgress));
        cUserList = ((ListView) findViewById(R.id.cUserList));
        {
            View view = findViewById(R.id.cDontSignIn);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onDontSignInClicked();
                    }
                });
            }
        }
        // Called after the fields and the listener are in place.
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
        // Every overload rebinds, so a second setContentView call hooks the listener again and
        // reruns afterViews.
        afterSetContentView_();
    }

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey("login")) {
                try {
                    // Without the key, login keeps the value it had in WelcomeActivity.
                    login = extras_.getBoolean("login");
                } catch (ClassCastException e) {
                    Log.e("WelcomeActivity_", "Could not cast extra to the expected type, the field is left to its default value", e);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The parent handles the result first; request codes other than 23 go nowhere else here.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 23:
                onLoginResult(resultCode);
                break;
        }
    }

    @Override
    public void onNetworkError() {
        // Callers may be on any thread; the call returns before the parent's onNetworkError runs
        // later on handler_'s thread.
        handler_.post(new Runnable() {
            @Override
            public void run() {
                try {
                    WelcomeActivity_.super.onNetworkError();
                } catch (RuntimeException e) {
                    Log.e("WelcomeActivity_", "A runtime exception was thrown while executing code in a runnable", e);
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
                    WelcomeActivity_.super.onLoginError();
                } catch (RuntimeException e) {
                    Log.e("WelcomeActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void getToken(final String name) {
        // The caller returns immediately, and the parent's getToken(name) runs on a
        // BackgroundExecutor thread.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    WelcomeActivity_.super.getToken(name);
                } catch (RuntimeException e) {
                    Log.e("WelcomeActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    public static class IntentBuilder_ {
        private final Intent intent_;
        private Context context_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, WelcomeActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        public IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

        public void startForResult(int requestCode) {
            // With a non-Activity context the Intent is started plainly, so no result comes back
            // under requestCode.
            if (context_ instanceof Activity) {
                ((Activity) context_).startActivityForResult(intent_, requestCode);
            } else {
                context_.startActivity(intent_);
            }
        }

        public IntentBuilder_ login(boolean login) {
            // Read back by injectExtras_ under the same key.
            intent_.putExtra("login", login);
            return this;
        }
    }
}
