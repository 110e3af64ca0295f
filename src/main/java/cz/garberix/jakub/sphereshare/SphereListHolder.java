/*
 * Holds the paged list of spheres for one query and fetches pages from the REST client on an
 * AsyncTask. Each successful page is appended, and the server's total size and startTime are
 * remembered. refresh clears the list and loads the first page, and loadMore asks for the next
 * offset until loadedPages * pageSize reaches the known size. Listeners receive each response, or
 * null on failure, in onPostExecute. The access token is static and is shared by every holder.
 */
package cz.garberix.jakub.sphereshare;

import android.os.AsyncTask;

import cz.garberix.jakub.sphereshare.rest.RestClient;
import cz.garberix.jakub.sphereshare.rest.SphereData;
import cz.garberix.jakub.sphereshare.rest.SphereListResponse;

import java.io.Serializable;
import java.util.ArrayList;

public class SphereListHolder implements Serializable {

	public interface OnSphereListLoadListener {
		public void onLoaded(SphereListResponse data);
	}

	static final String ORDER_NEWEST = "newest";
	static final String ORDER_MOST_VIEWED = "mostviewed";
	public static final String ORDER_POPULAR = "rating";

	/**
	 * Counts pages requested so far; it rises when a request starts, not when it succeeds.
	 */
	int loadedPages = 0;

	int pageSize;

	public ArrayList<SphereData> spheres = new ArrayList<SphereData>();

	public String order = ORDER_NEWEST;

	protected static String access_token;

	/**
	 * Total count reported by the server; it stays -1 until a successful response, and loadMore
	 * keeps requesting while it is -1.
	 */
	protected int size = -1;

	private boolean mapMode = false;

	private String time;

	public String query;
	public String startTime;
	private String userId;

	public SphereListHolder(String order, int pageSize, boolean mapMode) {
		this.order = order;
		this.pageSize = pageSize;
		this.mapMode = mapMode;
	}

	public ArrayList<SphereData> getSpheres() {
		return spheres;
	}

	public void refresh(RestClient restClient, OnSphereListLoadListener l) {
		// Reset so the first request sends a null startTime; later requests send the value the
		// latest response returned.
		startTime = null;
		spheres.clear();
		downloadSpheres(order, 0, pageSize, query, restClient, l);
		loadedPages = 1;
	}

	public void downloadSpheres(final String order, final int offset, final int limit, final String query, final RestClient restClient, final OnSphereListLoadListener listener) {
		new AsyncTask<Void, Void, SphereListResponse>() {
			protected SphereListResponse doInBackground(Void... values) {
				SphereListResponse response;
				// Any failure becomes null, and onPostExecute then skips the list update but still
				// calls the listener, which reports the error.
				try {
					response = restClient.getSpheres(order, offset, limit, query, startTime, userId, access_token, mapMode ? 1 : 0, time);
				} catch (Exception e) {
					e.printStackTrace();
					response = null;
				}
				return response;
			}

			protected void onPostExecute(SphereListResponse result) {
				if (result != null && result.data != null) {
					SphereListHolder.this.spheres.addAll(result.data.spheres);
					SphereListHolder.this.size = result.data.size;
					SphereListHolder.this.startTime = result.data.startTime;
				}
				notifyListener(listener, result);
			}
		}.execute();
	}

	static void notifyListener(OnSphereListLoadListener l, SphereListResponse result) {
		if (l != null) {
			l.onLoaded(result);
		}
	}

	public void loadMore(RestClient restClient, OnSphereListLoadListener listener) {
		// Example: pageSize 20 and size 45; after pages at offsets 0 and 20, loadedPages is 2 and
		// 40 < 45, so offset 40 loads; next 60 >= 45, so nothing more is requested.
		if (size == -1 || loadedPages * pageSize < size) {
			downloadSpheres(order, loadedPages * pageSize, pageSize, query, restClient, listener);
			loadedPages++;
		}
	}

	public void setUserId(String id) {
		this.userId = id;
	}

	public static void setAccessToken(String token) {
		access_token = token;
	}

	public static String getAccessToken() {
		return access_token;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
