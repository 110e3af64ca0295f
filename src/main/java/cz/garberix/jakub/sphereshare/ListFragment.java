/*
 * Shows one ordered sphere list with pull-to-refresh and paging on scroll. The data lives in
 * model, which survives rotation because the fragment is retained. Each new view gets a fresh
 * adapter, which afterViews fills from model or, when model is empty, from a first request. Every
 * load reports through onLoaded into publishList, which runs on the UI thread, stops the refresh
 * spinner and copies all of model's spheres into the adapter.
 */
package cz.garberix.jakub.sphereshare;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.FragmentArg;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.rest.RestService;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import cz.garberix.jakub.jkutils.JKUtils;
import cz.garberix.jakub.sphereshare.rest.RestClient;
import cz.garberix.jakub.sphereshare.rest.SphereData;
import cz.garberix.jakub.sphereshare.rest.SphereListResponse;

import java.util.ArrayList;

/**
 * The sphere list of one order ("newest", "rating" or "mostviewed"), paged like ProfileFragment's.
 */
@EFragment(R.layout.fragment_list)
public class ListFragment extends Fragment {

    /**
     * Passed to SphereListHolder as the list to request; it is set from the fragment arguments
     * before onCreate.
     */
    @FragmentArg
    String order;

    @ViewById
    PullToRefreshListView cList;

    @ViewById
    ProgressBar cLoading;

    @RestService
    RestClient restClient;

    /**
     * Recreated each time a view is created; it is only a display copy of model.
     */
    SphereListAdapter adapter;

    SphereListHolder model;

    /**
     * One listener serves both refresh and paging, so every loaded page ends in publishList.
     */
    private final SphereListHolder.OnSphereListLoadListener onLoaded = new SphereListHolder.OnSphereListLoadListener() {
        @Override
        public void onLoaded(SphereListResponse response) {
            publishList(response);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Retained, so the loaded pages in model survive rotation and are not fetched again.
        setRetainInstance(true);
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void afterViews() {
        // Null only on the first view of this instance; after rotation the retained model is kept.
        if (model == null) {
            model = new SphereListHolder(order, 40, false);
        }

        // Starts empty; refresh(true) below fills it from model or triggers a request.
        adapter = new SphereListAdapter(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<SphereData>(), model, false);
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
                // Same rule as ProfileFragment: the next page starts about six rows before the
                // loaded end, once the first page is under way.
                if (firstVisibleItem + visibleItemCount >= model.loadedPages * model.pageSize - 6 && model.loadedPages > 0) {
                    model.loadMore(restClient, onLoaded);
                }
            }
        });

        refresh(true);
    }

    void refresh(boolean init) {
        // When offline nothing is requested, and the spinner and loading bar are cleared so
        // neither keeps spinning.
        if (!JKUtils.isOnline(getActivity())) {
            JKUtils.croutonError(getActivity(), R.string.no_internet_connection);
            cList.onRefreshComplete();
            cLoading.setVisibility(View.GONE);
        } else if (init && model.getSpheres().size() > 0) {
            // A retained model is redrawn without another request; pull-to-refresh always reloads.
            updateAdapter();
            cLoading.setVisibility(View.GONE);
        } else {
            // Covers a first load with an empty model and every online pull-to-refresh; the answer
            // arrives through onLoaded.
            model.refresh(restClient, onLoaded);
        }
    }

    @UiThread
    void publishList(SphereListResponse response) {
        cList.onRefreshComplete();

        // A null response or null data means the request failed. The adapter keeps its old rows.
        if (response == null || response.data == null) {
            JKUtils.croutonError(getActivity(), R.string.network_error);
        } else {
            updateAdapter();
        }

        cLoading.setVisibility(View.GONE);
    }

    private void updateAdapter() {
        // Clears first so the adapter holds exactly model's list. A later page replaces all rows,
        // not only the new ones.
        adapter.clear();
        adapter.addAll(model.getSpheres());
        adapter.notifyDataSetChanged();
    }
}
