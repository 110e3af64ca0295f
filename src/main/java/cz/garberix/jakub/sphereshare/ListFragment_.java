/*
 * Supplies ListFragment's wiring. onCreate injects the order argument and a RestClient_ before the
 * base onCreate. onCreateView inflates fragment_list, binds cList and cLoading and calls
 * afterViews. publishList is posted to handler_, so callers on any thread end up on its Looper.
 * FragmentBuilder_ packs the order into the argument Bundle that injectFragmentArguments_ reads.
 */
package cz.garberix.jakub.sphereshare;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import cz.garberix.jakub.sphereshare.rest.RestClient_;
import cz.garberix.jakub.sphereshare.rest.SphereListResponse;

public final class ListFragment_
    extends ListFragment
{

    /**
     * Null until onCreateView, so findViewById returns null before the view exists.
     */
    private View contentView_;
    private Handler handler_ = new Handler();

    /**
     * Must run before super.onCreate so the order and rest client are set before the base
     * onCreate.
     */
    private void init_(Bundle savedInstanceState) {
        injectFragmentArguments_();
        restClient = new RestClient_();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        // Because the base retains the instance, onCreate is not called again after rotation, so
        // order and restClient are set only once.
        super.onCreate(savedInstanceState);
    }

    private void afterSetContentView_() {
        cList = ((PullToRefreshListView) findViewById(R.id.cList));
        cLoading = ((ProgressBar) findViewById(R.id.cLoading));
        afterViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // ListFragment does not override onCreateView, so the base Fragment returns null and the
        // layout is inflated below. attachToRoot false leaves adding the view to the fragment
        // manager.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_list, container, false);
        }
        // Runs for each new view, including after rotation, so afterViews rebuilds the adapter and
        // listeners every time.
        afterSetContentView_();
        return contentView_;
    }

    public View findViewById(int id) {
        return ((contentView_ == null)?null:contentView_.findViewById(id));
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_!= null) {
            if (args_.containsKey("order")) {
                try {
                    order = args_.getString("order");
                } catch (ClassCastException e) {
                    Log.e("ListFragment_", "Could not cast argument to the expected type, the field is left to its default value", e);
                }
            }
        }
    }

    @Override
    public void publishList(final SphereListResponse response) {
        // Posts even when already on the main thread, so the update always runs after the current
        // message.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                try {
                    ListFragment_.super.publishList(response);
                } catch (RuntimeException e) {
                    Log.e("ListFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    public static class FragmentBuilder_ {

        private Bundle args_;

        private FragmentBuilder_() {
            args_ = new Bundle();
        }

        public ListFragment build() {
            ListFragment_ fragment_ = new ListFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }

        public FragmentBuilder_ order(String order) {
            // Uses the same "order" key that injectFragmentArguments_ reads, e.g.
            // builder().order("rating").build().
            args_.putString("order", order);
            return this;
        }

    }

}
