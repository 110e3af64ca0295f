package cz.garberix.jakub.sphereshare.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.twotoasters.clusterkraf.ClusterPoint;
import com.twotoasters.clusterkraf.MarkerOptionsChooser;

import cz.garberix.jakub.sphereshare.rest.SphereData;

/**
 * A single sphere gets an azure pin titled with the sphere's title; a cluster gets a round icon
 * with the number of its spheres and the title "N photo spheres".
 */
public class SphereMarkerOptionsChooser implements MarkerOptionsChooser {

	private static final int CLUSTER_COLOR = 0xff33b5e5;

	private final float density;

	public SphereMarkerOptionsChooser(Context context) {
		density = context.getResources().getDisplayMetrics().density;
	}

	@Override
	public void choose(MarkerOptions markerOptions, ClusterPoint clusterPoint) {
		int size = clusterPoint.size();
		if (size == 1) {
			SphereData sphere = (SphereData) clusterPoint.getPointAtOffset(0).getTag();
			markerOptions.title(sphere.title).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
		} else {
			markerOptions.title(size + " photo spheres").icon(BitmapDescriptorFactory.fromBitmap(clusterIcon(size)));
		}
	}

	private Bitmap clusterIcon(int count) {
		int diameter = Math.round(40 * density);
		Bitmap bitmap = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(CLUSTER_COLOR);
		canvas.drawCircle(diameter / 2f, diameter / 2f, diameter / 2f, paint);
		paint.setColor(Color.WHITE);
		paint.setTextSize(16 * density);
		paint.setTextAlign(Paint.Align.CENTER);
		// Centres the digits vertically around the circle's middle.
		canvas.drawText(String.valueOf(count), diameter / 2f, diameter / 2f - (paint.descent() + paint.ascent()) / 2, paint);
		return bitmap;
	}
}
