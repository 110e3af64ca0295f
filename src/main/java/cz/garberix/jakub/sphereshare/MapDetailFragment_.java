/*
 * Subclass of MapDetailFragment that does the wiring its annotations ask for. onCreate copies the
 * "sphere" and "id" arguments into fields and creates the REST client before super.onCreate.
 * onCreateView inflates the layout, binds each view field and then calls afterViews.
 * showSphereDetail is posted to a Handler and loadSphereDetail runs on BackgroundExecutor.
 * FragmentBuilder_ collects the arguments into a Bundle.
 */
package cz.garberix.jakub.sphereshare;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.googlecode.androidannotations.api.BackgroundExecutor;

import cz.garberix.jakub.sphereshare.rest.RestClient_;
import cz.garberix.jakub.sphereshare.rest.SphereData;

public final class MapDetailFragment_
    extends MapDetailFragment
{

    private View contentView_;
    /**
     * A no-argument Handler binds to the looper of the thread that constructs this fragment, and
     * showSphereDetail runs on that thread.
     */
    private Handler handler_ = new Handler();

    /**
     * Arguments must be injected before afterViews reads sphere and id.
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

    private void afterSetContentView_() {
        cDataRegion = ((FrameLayout) findViewById(R.id.cDataRegion));
        cSphereAuthor = ((TextView) findViewById(R.id.cSphereAuthor));
        cImage = ((ImageView) findViewById(R.id.cImage));
        cMapHint = ((TextView) findViewById(R.id.cMapHint));
        cPanoButton = ((Button) findViewById(R.id.cPanoButton));
        cTitle = ((TextView) findViewById(R.id.cTitle));
        cSphereAuthorImage = ((ImageView) findViewById(R.id.cSphereAuthorImage));
        cCard = ((FrameLayout) findViewById(R.id.cCard));
        cProgress = ((ProgressBar) findViewById(R.id.cProgress));
        cSmallerImage = ((ImageView) findViewById(R.id.cSmallerImage));
        afterViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The plain Fragment superclass returns null here, so the layout is normally inflated
        // below.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_map_sphere, container, false);
        }
        // Views are bound only after contentView_ is set, because findViewById looks inside it.
        afterSetContentView_();
        return contentView_;
    }

    public View findViewById(int id) {
        // Returns null until onCreateView has stored the content view.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        // A missing key leaves the field at its default. A value of the wrong type is logged and
        // also leaves the default.
        if (args_!= null) {
            if (args_.containsKey("sphere")) {
                try {
                    // sphere(null) still stores the key, so containsKey is true and sphere stays
                    // null. This is the case MainActivity uses.
                    sphere = ((SphereData) args_.getSerializable("sphere"));
                } catch (ClassCastException e) {
                    Log.e("MapDetailFragment_", "Could not cast argument to the expected type, the field is left to its default value", e);
                }
            }
            if (args_.containsKey("id")) {
                try {
                    id = args_.getString("id");
                } catch (ClassCastException e) {
                    Log.e("MapDetailFragment_", "Could not cast argument to the expected type, the field is left to its default value", e);
                }
            }
        }
    }

    @Override
    public void showSphereDetail(final SphereData sphere) {
        // Always posts instead of calling directly, even from the main thread, so the body runs on
        // a later turn of the looper. A RuntimeException is logged instead of crashing.
        handler_.post(new Runnable() {


            public void run() {
                try {
                    MapDetailFragment_.super.showSphereDetail(sphere);
                } catch (RuntimeException e) {
                    Log.e("MapDetailFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void loadSphereDetail(final String id) {
        // The fetch runs on BackgroundExecutor, and any RuntimeException is logged and dropped.
        BackgroundExecutor.execute(new Runnable() {


            public void run() {
                try {
                    MapDetailFragment_.super.loadSphereDetail(id);
                } catch (RuntimeException e) {
                    Log.e("MapDetailFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    /**
     * Chainable builder. Each setter writes one key into the Bundle that build attaches as the
     * fragment's arguments.
     */
    public static class FragmentBuilder_ {

        private Bundle args_;

        private FragmentBuilder_() {
            args_ = new Bundle();
        }

        public MapDetailFragment build() {
            MapDetailFragment_ fragment_ = new MapDetailFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }

        public FragmentBuilder_ sphere(SphereData sphere) {
            args_.putSerializable("sphere", sphere);
            return this;
        }

        public FragmentBuilder_ id(String id) {
            args_.putString("id", id);
            return this;
        }

    }

}
