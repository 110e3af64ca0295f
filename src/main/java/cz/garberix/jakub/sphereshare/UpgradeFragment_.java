/*
 * Gives UpgradeFragment a view and hooks it up. The parent's onCreateView result is kept when it
 * is not null; otherwise fragment_upgrade is inflated. The buy view is then hooked to onBuy and
 * afterViews runs.
 */
package cz.garberix.jakub.sphereshare;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class UpgradeFragment_ extends UpgradeFragment {
    private View contentView_;

    private void afterSetContentView_() {
        {
            View view = findViewById(R.id.buy);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBuy();
                    }
                });
            }
        }
        // Runs after the listener is set, with contentView_ already stored.
        afterViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // attachToRoot is false because the fragment machinery adds the returned view to
            // container itself.
            contentView_ = inflater.inflate(R.layout.fragment_upgrade, container, false);
        }
        afterSetContentView_();
        return contentView_;
    }

    public View findViewById(int id) {
        // Searches only the stored content view, so it returns null until onCreateView has run.
        return (contentView_ == null) ? null : contentView_.findViewById(id);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    public static class FragmentBuilder_ {
        private Bundle args_;

        private FragmentBuilder_() {
            args_ = new Bundle();
        }

        public UpgradeFragment build() {
            UpgradeFragment_ fragment_ = new UpgradeFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }
    }
}
