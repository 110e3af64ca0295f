/*
 * Adds ProfileActivity's wiring. Before the base onCreate it copies the id and profile extras into
 * their fields. Setting activity_profile then hooks the cShare click to onShare and calls
 * afterViews. Extras are read only in onCreate, since there is no setIntent override.
 * IntentBuilder_ writes the same "id" and "profile" keys, and a caller may set either, both or
 * neither.
 */
package cz.garberix.jakub.sphereshare;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import cz.garberix.jakub.sphereshare.rest.SphereResponse;

public final class ProfileActivity_ extends ProfileActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Layout binding and afterViews happen inside this call through the setContentView
        // override, after the extras are already in place.
        setContentView(R.layout.activity_profile);
    }

    private void init_(Bundle savedInstanceState) {
        injectExtras_();
    }

    private void afterSetContentView_() {
        {
            View view = findViewById(R.id.cShare);
            // A layout without cShare gets no share handler rather than a crash.
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onShare();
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

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            // Each key is checked on its own, so one can be present without the other.
            if (extras_.containsKey("id")) {
                try {
                    id = extras_.getString("id");
                } catch (ClassCastException e) {
                    Log.e("ProfileActivity_", "Could not cast extra to the expected type, the field is left to its default value", e);
                }
            }
            if (extras_.containsKey("profile")) {
                try {
                    // A value stored under "profile" that is not a User lands in the catch and is
                    // only logged.
                    profile = ((SphereResponse.User) extras_.getSerializable("profile"));
                } catch (ClassCastException e) {
                    Log.e("ProfileActivity_", "Could not cast extra to the expected type, the field is left to its default value", e);
                }
            }
        }
    }

    public static class IntentBuilder_ {
        private final Intent intent_;
        private Context context_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, ProfileActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        /**
         * Replaces any flags already on the intent.
         */
        public IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

        public IntentBuilder_ id(String id) {
            intent_.putExtra("id", id);
            return this;
        }

        public IntentBuilder_ profile(SphereResponse.User profile) {
            // Puts the User as an extra under "profile", the key that injectExtras_ reads.
            intent_.putExtra("profile", profile);
            return this;
        }
    }
}
