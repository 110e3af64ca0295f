/*
 * Opens the About screen. onCreate sets activity_about, and the setContentView override then looks
 * up cVersion and calls afterViews, so the text is filled as soon as the layout exists.
 * IntentBuilder_ makes an explicit Intent aimed at this subclass, not at AboutActivity.
 */
package cz.garberix.jakub.sphereshare;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

public final class AboutActivity_
    extends AboutActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so the window exists when the layout is set and bound.
        setContentView(R.layout.activity_about);
    }

    /**
     * Views are bound before afterViews, which uses them right away.
     */
    private void afterSetContentView_() {
        cVersion = ((TextView) findViewById(R.id.cVersion));
        afterViews();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        afterSetContentView_();
    }

    public static IntentBuilder_ intent(Context context) {
        return new IntentBuilder_(context);
    }

    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, AboutActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        public IntentBuilder_ flags(int flags) {
            // setFlags replaces any flags set earlier instead of adding to them.
            intent_.setFlags(flags);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

    }

}
