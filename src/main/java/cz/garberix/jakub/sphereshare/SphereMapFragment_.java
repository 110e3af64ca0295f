/*
 * Adapts SphereMapFragment to its lifecycle and threads. restClient is created before the parent's
 * onCreate, and afterViews runs once the parent's onCreateView has returned the map's view. The
 * options menu gains map_menu, whose menu_switch_map_type item calls switchMapType when the parent
 * leaves it unhandled. publishList is re-posted to handler_ and loadMore is handed to
 * BackgroundExecutor, so each runs later on its own thread, and a RuntimeException in either is
 * logged instead of thrown. Instances built through builder() get an empty argument Bundle.
 */
package cz.garberix.jakub.sphereshare;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.googlecode.androidannotations.api.BackgroundExecutor;

import cz.garberix.jakub.sphereshare.rest.RestClient_;
import cz.garberix.jakub.sphereshare.rest.SphereListResponse;

public final class SphereMapFragment_ extends SphereMapFragment {
    private View contentView_;
    private Handler handler_ = new Handler();

    private void init_(Bundle savedInstanceState) {
        // Runs from onCreate before super.onCreate, so restClient exists when the parent's
        // onCreate runs.
        restClient = new RestClient_();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void afterSetContentView_() {
        afterViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No layout: the map fragment's own view is the content.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        afterSetContentView_();
        return contentView_;
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflated before super, so the parent's onCreateOptionsMenu already sees the map items.
        inflater.inflate(R.menu.map_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The parent gets the first chance; only items it leaves unhandled reach the switch.
        boolean handled = super.onOptionsItemSelected(item);
        if (handled) {
            return true;
        }
        switch (item.getItemId()) {
            case R.id.menu_switch_map_type:
                switchMapType();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void publishList(final SphereListResponse data) {
        // Delivers data on handler_'s thread, whichever thread called publishList.
        handler_.post(new Runnable() {
            @Override
            public void run() {
                try {
                    SphereMapFragment_.super.publishList(data);
                } catch (RuntimeException e) {
                    Log.e("SphereMapFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void loadMore() {
        // Returns at once; the parent's loadMore runs on a BackgroundExecutor thread, not on the
        // caller's.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SphereMapFragment_.super.loadMore();
                } catch (RuntimeException e) {
                    Log.e("SphereMapFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    public static class FragmentBuilder_ {
        private Bundle args_;

        private FragmentBuilder_() {
            args_ = new Bundle();
        }

        public SphereMapFragment build() {
            SphereMapFragment_ fragment_ = new SphereMapFragment_();
            // Set even though empty, so getArguments returns a Bundle rather than null.
            fragment_.setArguments(args_);
            return fragment_;
        }
    }
}
