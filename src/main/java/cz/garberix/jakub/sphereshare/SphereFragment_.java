/*
 * Extends SphereFragment to wire its arguments, views and threading. onCreate first copies the
 * "sphere" and "id" arguments into fields and creates the REST client, and only then runs the
 * superclass. onCreateView takes the superclass view or inflates fragment_sphere, then binds every
 * view field, attaches the delete and edit handlers and calls afterViews. The overridden loading
 * and network methods run the superclass body on BackgroundExecutor. The UI callbacks are posted
 * through handler_, and in both cases a RuntimeException is logged instead of propagated.
 * FragmentBuilder_ packs the arguments into a Bundle before the fragment exists.
 */
package cz.garberix.jakub.sphereshare;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.googlecode.androidannotations.api.BackgroundExecutor;

import cz.garberix.jakub.sphereshare.rest.Response;
import cz.garberix.jakub.sphereshare.rest.RestClient_;
import cz.garberix.jakub.sphereshare.rest.SphereData;

public final class SphereFragment_ extends SphereFragment {
    /**
     * Root view kept from onCreateView; while it is null, findViewById returns null for every id.
     */
    private View contentView_;
    /**
     * Created in the field initializer, so it is bound to the Looper of the thread that constructs
     * the fragment; every posted callback runs there.
     */
    private Handler handler_ = new Handler();

    private void init_(Bundle savedInstanceState) {
        injectFragmentArguments_();
        restClient = new RestClient_();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: the fields are filled before the superclass onCreate runs, so its
        // code can already read sphere, id and restClient.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    /**
     * Must run only after contentView_ is set, since every lookup goes through findViewById below;
     * an id missing from the layout leaves its field null, because casting null succeeds.
     */
    private void afterSetContentView_() {
        cPanoProgress = ((ProgressBar) findViewById(R.id.cPanoProgress));
        cRatingBar = ((RatingBar) findViewById(R.id.cRatingBar));
        cDate = ((TextView) findViewById(R.id.cDate));
        cImage = ((ImageView) findViewById(R.id.cImage));
        cSphereAuthor = ((TextView) findViewById(R.id.cSphereAuthor));
        cSphereVotes = ((TextView) findViewById(R.id.cSphereVotes));
        cPlayButton = ((ImageView) findViewById(R.id.cPlayButton));
        cCamera = ((TextView) findViewById(R.id.cCamera));
        cDataRegion = ((LinearLayout) findViewById(R.id.cDataRegion));
        cSphereAuthorImage = ((ImageView) findViewById(R.id.cSphereAuthorImage));
        cSmallerImage = ((ImageView) findViewById(R.id.cSmallerImage));
        cAdmin = ((LinearLayout) findViewById(R.id.cAdmin));
        cRatingArea = ((LinearLayout) findViewById(R.id.cRatingArea));
        cProgress = ((ProgressBar) findViewById(R.id.cProgress));
        cProfileLink = ((LinearLayout) findViewById(R.id.cProfileLink));
        cCard = ((FrameLayout) findViewById(R.id.cCard));
        cSubtitle = ((TextView) findViewById(R.id.cSubtitle));
        cPlace = ((TextView) findViewById(R.id.cPlace));
        cRatingText = ((TextView) findViewById(R.id.cRatingText));
        cTitle = ((TextView) findViewById(R.id.cTitle));
        {
            // The author's controls cDelete and cEdit (in cAdmin); a listener is attached only
            // when the view is found.
            View view = findViewById(R.id.cDelete);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View view) {
                        onDelete();
                    }
                });
            }
        }
        {
            View view = findViewById(R.id.cEdit);
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(android.view.View view) {
                        onEdit();
                    }
                });
            }
        }
        // Called last so the superclass afterViews finds every view field and both click listeners
        // already in place.
        afterViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A non-null view from the superclass is kept as is; only null leads to inflating
        // fragment_sphere, with attachToRoot false so the fragment manager does the attaching.
        this.contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_sphere, container, false);
        }
        afterSetContentView_();
        return contentView_;
    }

    /**
     * Searches only this fragment's own root view; it returns null before onCreateView or when
     * nothing matches.
     */
    public View findViewById(int id) {
        return (this.contentView_ == null) ? null : this.contentView_.findViewById(id);
    }

    /**
     * For example, builder().id(x).build() yields a fragment whose arguments hold "id" = x, which
     * onCreate then copies into the id field.
     */
    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    /**
     * A missing key leaves its field untouched, and a ClassCastException on a present key is
     * logged, so a bad argument never stops onCreate.
     */
    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_ != null) {
            if (args_.containsKey("sphere")) {
                try {
                    sphere = ((SphereData) args_.getSerializable("sphere"));
                } catch (ClassCastException e) {
                    Log.e("SphereFragment_", "Could not cast argument to the expected type, the field is left to its default value", e);
                }
            }
            if (args_.containsKey("id")) {
                try {
                    id = args_.getString("id");
                } catch (ClassCastException e) {
                    Log.e("SphereFragment_", "Could not cast argument to the expected type, the field is left to its default value", e);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass gets the first chance; only an unhandled android.R.id.home, the action
        // bar up button, maps to goBack, and any other item returns false so the activity can
        // handle it.
        boolean handled = super.onOptionsItemSelected(item);
        if (handled) {
            return true;
        }
        switch (item.getItemId()) {
            case android.R.id.home:
                goBack();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void afterDelete(final Response response) {
        // Posting defers the superclass call to handler_'s thread even when a background task
        // invokes it, so the superclass body can touch views; this method returns before that body
        // runs.
        handler_.post(new Runnable() {
            @Override
            public void run() {
                try {
                    SphereFragment_.super.afterDelete(response);
                } catch (RuntimeException e) {
                    Log.e("SphereFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    /**
     * Same posting pattern as afterDelete, which also holds for showSphereDetail, refreshSphere,
     * onPhotoSphereLoaded and publishDownloadProgress.
     */
    @Override
    public void onNetworkError() {
        handler_.post(new Runnable() {
            @Override
            public void run() {
                try {
                    SphereFragment_.super.onNetworkError();
                } catch (RuntimeException e) {
                    Log.e("SphereFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void showSphereDetail() {
        handler_.post(new Runnable() {
            @Override
            public void run() {
                try {
                    SphereFragment_.super.showSphereDetail();
                } catch (RuntimeException e) {
                    Log.e("SphereFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void refreshSphere() {
        handler_.post(new Runnable() {
            @Override
            public void run() {
                try {
                    SphereFragment_.super.refreshSphere();
                } catch (RuntimeException e) {
                    Log.e("SphereFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void onPhotoSphereLoaded() {
        handler_.post(new Runnable() {
            @Override
            public void run() {
                try {
                    SphereFragment_.super.onPhotoSphereLoaded();
                } catch (RuntimeException e) {
                    Log.e("SphereFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void publishDownloadProgress(final int progress) {
        // progress is captured when the call is made; rapid calls queue one runnable each, and the
        // handler runs them in the order they were posted.
        handler_.post(new Runnable() {
            @Override
            public void run() {
                try {
                    SphereFragment_.super.publishDownloadProgress(progress);
                } catch (RuntimeException e) {
                    Log.e("SphereFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    /**
     * This and the next five overrides hand the superclass body to BackgroundExecutor, so a caller
     * on the UI thread returns at once while the REST work runs elsewhere.
     */
    @Override
    public void rateSphere(final float rating) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SphereFragment_.super.rateSphere(rating);
                } catch (RuntimeException e) {
                    // The exception stops here, so the caller gets no sign that rating failed
                    // apart from the log.
                    Log.e("SphereFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void deleteSphere() {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SphereFragment_.super.deleteSphere();
                } catch (RuntimeException e) {
                    Log.e("SphereFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void touchSphere() {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SphereFragment_.super.touchSphere();
                } catch (RuntimeException e) {
                    Log.e("SphereFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    /**
     * Passes the sphere argument along as given, which need not be the sphere field.
     */
    @Override
    public void loadPhotoSphere(final SphereData sphere) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SphereFragment_.super.loadPhotoSphere(sphere);
                } catch (RuntimeException e) {
                    Log.e("SphereFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void getMyRating(final String sphereId) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SphereFragment_.super.getMyRating(sphereId);
                } catch (RuntimeException e) {
                    Log.e("SphereFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    /**
     * Inside the runnable, id is the parameter, which shadows the id field.
     */
    @Override
    public void loadSphereDetail(final String id) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SphereFragment_.super.loadSphereDetail(id);
                } catch (RuntimeException e) {
                    Log.e("SphereFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    /**
     * Collects arguments in one Bundle; calling a setter again overwrites its key, and build hands
     * that same Bundle to each fragment it creates.
     */
    public static class FragmentBuilder_ {
        private Bundle args_;

        private FragmentBuilder_() {
            args_ = new Bundle();
        }

        /**
         * Declared to return SphereFragment, but the instance is SphereFragment_, so the overrides
         * above are in effect.
         */
        public SphereFragment build() {
            SphereFragment_ fragment_ = new SphereFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }

        public FragmentBuilder_ sphere(SphereData sphere) {
            // Stored under "sphere", the key that injectFragmentArguments_ reads back.
            args_.putSerializable("sphere", sphere);
            return this;
        }

        public FragmentBuilder_ id(String id) {
            args_.putString("id", id);
            return this;
        }
    }
}
