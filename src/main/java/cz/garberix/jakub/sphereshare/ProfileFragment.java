/*
 * Shows one user's profile header and a paged list of that user's photo spheres, pulled from the
 * REST client. afterViews sets up the list model, loads or shows the profile, and wires
 * pull-to-refresh and scroll-based paging. Results from the network come back through
 * publishUserProfile and publishList, which must run on the UI thread. The SphereListHolder model
 * keeps the loaded spheres, and the adapter is refilled from it after each load.
 */
package cz.garberix.jakub.sphereshare;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.FragmentArg;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.rest.RestService;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.garberix.jakub.jkutils.JKUtils;
import cz.garberix.jakub.sphereshare.rest.RestClient;
import cz.garberix.jakub.sphereshare.rest.SphereData;
import cz.garberix.jakub.sphereshare.rest.SphereListResponse;
import cz.garberix.jakub.sphereshare.rest.SphereResponse;
import cz.garberix.jakub.sphereshare.utils.Utils;

import java.util.ArrayList;

@EFragment(R.layout.fragment_profile)
public class ProfileFragment extends Fragment {

    /**
     * Profile passed in by the caller; when it is null the profile is fetched by id instead.
     */
    @FragmentArg
    SphereResponse.User profile;

    /**
     * User id to load; when null, the id is taken from profile, so at least one of the two must be
     * supplied.
     */
    @FragmentArg
    String id;

    @ViewById
    PullToRefreshListView cList;

    @ViewById
    TextView cNumberOfSpheres;

    @ViewById
    TextView cNoPhotoSpheres;

    @ViewById
    ImageView cProfileImage;

    @ViewById
    ProgressBar cLoading;

    @ViewById
    TextView cProfileName;

    @RestService
    RestClient restClient;

    SphereListAdapter adapter;
    ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Because the instance is retained, this model survives configuration changes and keeps
     * already loaded spheres.
     */
    SphereListHolder model;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // Keeps the fragment object, and so model, across activity recreation; afterViews relies
        // on this to skip reloading.
        setRetainInstance(true);

        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void afterViews() {
        cNumberOfSpheres.setText("");

        // Only created once; on view recreation the retained model is reused with its pages
        // intact.
        if(model == null) {
            // Newest first, 40 items per page.
            model = new SphereListHolder(SphereListHolder.ORDER_NEWEST, 40, false);
        }
        model.setUserId(id != null ? id : profile.id);

        if(profile == null) {
            loadUserProfile();
        } else {
            publishUserProfile(profile);
        }


        // Starts empty; items are copied in from model by updateAdapter.
        adapter = new SphereListAdapter(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<SphereData>(), model, true);
        cList.setAdapter(adapter);

        cList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                refresh(false);
            }
        });

        cList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Triggers the next page when the view nears the end of loaded data, e.g. 2 pages
                // of 40 give 74, so it fires once the first visible index plus visible count
                // reaches 74; loadedPages > 0 stops paging before the first page arrives.
                if (firstVisibleItem + visibleItemCount >= model.loadedPages * model.pageSize - 6 && model.loadedPages > 0){
                    model.loadMore(restClient, new SphereListHolder.OnSphereListLoadListener() {
                        @Override
                        public void onLoaded(SphereListResponse response) {
                            publishList(response);
                        }
                    });
                }
            }
        });

        // true lets refresh reuse spheres already held by a retained model instead of fetching
        // again.
        refresh(true);
    }

    @Background
    void loadUserProfile() {
        try {
            SphereResponse.User user = restClient.getProfile(id).data;
            // An unknown id comes back without data.
            if (user != null) {
                publishUserProfile(user);
            } else {
                // Reported as a network error so the user gets the same feedback as for a failed
                // request.
                onNetworkError();
            }
        } catch (Exception e) {
            e.printStackTrace();
            onNetworkError();
        }
    }

    @UiThread
    public void onNetworkError() {
        Utils.networkError(getActivity());
    }

    @UiThread
    void publishUserProfile(SphereResponse.User profile) {
        this.profile = profile;
        // An empty or missing image URL falls back to the bundled profile icon.
        if(profile.image != null && !profile.image.isEmpty()) {
            imageLoader.displayImage(profile.image, cProfileImage, Utils.getDefaultImageLoaderOptions());
        } else {
            cProfileImage.setImageResource(R.drawable.ic_action_profile_dark);
        }
        cProfileName.setText(profile.name);
    }

    /**
     * When init is true and the model already has spheres, the list is redrawn from memory;
     * otherwise the first page is reloaded from the server.
     */
    void refresh(boolean init) {
        cNoPhotoSpheres.setVisibility(View.GONE);

        if (!JKUtils.isOnline(getActivity())) {
            JKUtils.croutonError(getActivity(), R.string.no_internet_connection);
            // Ends the pull-to-refresh animation and hides the spinner even though nothing was
            // loaded.
            cList.onRefreshComplete();
            cLoading.setVisibility(View.GONE);
        } else {
            if(init && model.getSpheres().size() > 0) {
                updateAdapter();
            } else {
                model.refresh(restClient, new SphereListHolder.OnSphereListLoadListener() {
                    @Override
                    public void onLoaded(SphereListResponse response) {
                        publishList(response);
                    }
                });
            }
        }
    }

    @UiThread
    void publishList(SphereListResponse response){
        cList.onRefreshComplete();


        // A null response or missing data means the request failed; the existing list is left as
        // it was.
        if(response == null || response.data == null) {
            JKUtils.croutonError(getActivity(), R.string.network_error);
        } else {
            updateAdapter();
        }

        // The empty message is shown only when the server confirms a size of zero and nothing is
        // held locally, not after a failure.
        if(model.getSpheres().size() == 0 && response != null && response.data != null && response.data.size == 0) {
            cNoPhotoSpheres.setVisibility(View.VISIBLE);
        }

        cLoading.setVisibility(View.GONE);
    }

    private void updateAdapter() {
        // Replaces the whole adapter contents with the model's full list, so earlier pages are
        // included on every update.
        adapter.clear();
        adapter.addAll(model.getSpheres());
        adapter.notifyDataSetChanged();
        cNumberOfSpheres.setText(getString(R.string.no_of_spheres, model.size));
    }
}
