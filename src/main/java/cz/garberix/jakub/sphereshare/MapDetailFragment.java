/*
 * Detail card for one sphere, shown beside the map. It is fed either a whole SphereData argument,
 * an id to fetch, or neither. init picks the case after the views are bound. A fetched sphere is
 * handed to showSphereDetail, which fills the title, author, thumbnails and pano button, then
 * swaps the progress bar for the data region.
 */
package cz.garberix.jakub.sphereshare;

import android.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.FragmentArg;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.rest.RestService;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.garberix.jakub.jkutils.JKUtils;
import cz.garberix.jakub.sphereshare.rest.RestClient;
import cz.garberix.jakub.sphereshare.rest.SphereData;
import cz.garberix.jakub.sphereshare.utils.Utils;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

@EFragment(R.layout.fragment_map_sphere)
public class MapDetailFragment extends Fragment{
	
	ImageLoader imageLoader = ImageLoader.getInstance();
	
	@FragmentArg
	SphereData sphere;
	
	@FragmentArg
	String id;
	
	@RestService
	RestClient restClient;
	
	@ViewById FrameLayout cCard;
	@ViewById TextView cTitle;
	@ViewById TextView cMapHint;
	@ViewById ProgressBar cProgress;
	@ViewById FrameLayout cDataRegion;
	@ViewById Button cPanoButton;
	@ViewById ImageView cSmallerImage;
	@ViewById ImageView cImage;
	@ViewById ImageView cSphereAuthorImage;
	@ViewById TextView cSphereAuthor;
	
	@AfterViews
	void afterViews() {
		init();
	}
	
	/**
	 * A given sphere wins over an id. Offline, an alert is shown in cMainLayout and the detail is
	 * not filled. With no sphere and no id (as MainActivity passes), only the hint is shown.
	 */
	private void init() {
		if (sphere != null) {
			cProgress.setVisibility(View.VISIBLE);
			cDataRegion.setVisibility(View.INVISIBLE);
			if (!JKUtils.isOnline(getActivity())) {
				Crouton.makeText(getActivity(),
						R.string.no_internet_connection, Style.ALERT, R.id.cMainLayout)
						.show();
			} else {
				showSphereDetail(sphere);
			}
		} else if (id != null) {
			loadSphereDetail(id);
		} else {
			cMapHint.setVisibility(View.VISIBLE);
		}
	}
	
	@Background
	void loadSphereDetail(String id) {
		try {
			sphere = restClient.getSphere(id).data;
			showSphereDetail(sphere);
		} catch (Exception e) {
		}
	}
	
	@UiThread
	void showSphereDetail(final SphereData sphere) {
		// show title - if empty hide
		if (!SphereUtils.getTitle(sphere).equals(""))
			cTitle.setText(SphereUtils.getTitle(sphere));
		else
			cTitle.setVisibility(View.GONE);
		// title scroll marquee effect
		cTitle.setSelected(true);
		// show pano button
		cPanoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the full panorama for this sphere's id.
				SphereActivity_.intent(getActivity()).id(sphere.id).start();
			}
		});
		
		// show author
		if (sphere.user != null) {
			cSphereAuthor.setText(sphere.user.name);
			
			if (sphere.user.image != null && !sphere.user.image.isEmpty())
				imageLoader.displayImage(sphere.user.image, cSphereAuthorImage, Utils.getDefaultImageLoaderOptions());
			else
				cSphereAuthorImage.setImageResource(R.drawable.ic_action_profile_dark);
		} else {
			cSphereAuthor.setVisibility(View.GONE);
			cSphereAuthorImage.setVisibility(View.GONE);
		}
		
		// show small image
		imageLoader.displayImage(SphereUtils.getThumbUrl(sphere.id), cSmallerImage, Utils.getDefaultImageLoaderOptions());
		// show bigger image
		imageLoader.displayImage(SphereUtils.getLargeThumbUrl(sphere.id), cImage, Utils.getDefaultImageLoaderOptions());
		// rest hide progress show detail region
		cProgress.setVisibility(View.GONE);
		// Revealed last, so the card appears only after every view is filled.
		cDataRegion.setVisibility(View.VISIBLE);
	}
	

}
