/*
 * Builds list rows for SphereData items and reuses row views through a ViewHolder kept in each
 * view's tag. Each bind sets the title and one or two thumbnails through the shared ImageLoader,
 * shows or hides the rating and title areas, and attaches a click handler. The handler starts
 * SphereActivity_ with the row position and the SphereListHolder model.
 */
package cz.garberix.jakub.sphereshare;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import cz.garberix.jakub.sphereshare.rest.SphereData;
import cz.garberix.jakub.sphereshare.utils.Utils;

import java.util.List;

public class SphereListAdapter extends ArrayAdapter<SphereData> {

	ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * The same List reference handed to the ArrayAdapter superclass, so getView reads the very
	 * items the adapter holds.
	 */
	private final List<SphereData> spheres;
	private final SphereListHolder model;
	/**
	 * When true, the large thumbnail goes into both image views; otherwise only cSphereImage gets
	 * the regular thumbnail and cSphereSmallerImage is not set.
	 */
	private final boolean large;

	public class ViewHolder {
		TextView cSphereTitle;
		TextView cRating;
		public LinearLayout cRatingArea;
		ImageView cSphereImage;
		ImageView cSphereSmallerImage;
		LinearLayout cTitleArea;
		FrameLayout cArea;
	}

	public SphereListAdapter(Context context, int textViewResourceId, List<SphereData> objects, SphereListHolder model, boolean large) {
		super(context, textViewResourceId, objects);
		this.spheres = objects;
		this.model = model;
		this.large = large;
	}

	@Override
	public View getView(final int position, View v, ViewGroup parent) {
		ViewHolder viewHolder;
		// Only a new row is inflated and searched with findViewById; a recycled row reuses the
		// holder stored in its tag.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.listitem_sphere, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.cSphereTitle = (TextView) v.findViewById(R.id.cSphereTitle);
			viewHolder.cRating = (TextView) v.findViewById(R.id.cRating);
			viewHolder.cRatingArea = (LinearLayout) v.findViewById(R.id.cRatingArea);
			viewHolder.cSphereImage = (ImageView) v.findViewById(R.id.cSphereImage);
			viewHolder.cSphereSmallerImage = (ImageView) v.findViewById(R.id.cSphereSmallerImage);
			viewHolder.cTitleArea = (LinearLayout) v.findViewById(R.id.cTitleArea);
			viewHolder.cArea = (FrameLayout) v.findViewById(R.id.cArea);
			v.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) v.getTag();
		}

		final SphereData s = spheres.get(position);
		if (s != null) {
			viewHolder.cSphereTitle.setText(SphereUtils.getTitle(s));
			if (large) {
				imageLoader.displayImage(SphereUtils.getLargeThumbUrl(s.id), viewHolder.cSphereImage, Utils.getSphereListImageLoaderOptions());
				imageLoader.displayImage(SphereUtils.getLargeThumbUrl(s.id), viewHolder.cSphereSmallerImage, Utils.getSphereListImageLoaderOptions());
			} else {
				imageLoader.displayImage(SphereUtils.getThumbUrl(s.id), viewHolder.cSphereImage, Utils.getSphereListImageLoaderOptions());
			}

			String rating = SphereUtils.getRating(s);

			// The title strip stays visible for an empty title as long as any non-null rating
			// exists; visibility is set in both branches because a recycled row carries the state
			// of its previous item.
			if (!SphereUtils.getTitle(s).equals("") || (rating != null)) {
				viewHolder.cTitleArea.setVisibility(View.VISIBLE);
			} else {
				viewHolder.cTitleArea.setVisibility(View.GONE);
			}
			if (rating != null) {
				viewHolder.cRatingArea.setVisibility(View.VISIBLE);
				viewHolder.cRating.setText(rating);
			} else {
				viewHolder.cRatingArea.setVisibility(View.GONE);
			}

			// A fresh listener on each bind replaces the old one, so a recycled row opens the
			// position it shows now.
			viewHolder.cArea.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SphereActivity_.intent(getContext()).position(position).model(model).start();
				}
			});
		}

		return v;
	}
}
