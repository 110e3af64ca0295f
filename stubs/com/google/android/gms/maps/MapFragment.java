// Stand-in for Google Play services' MapFragment: a plain view and a GoogleMap that keeps state, no tiles.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {

	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(inflater.getContext());
		if (map == null)
			map = new GoogleMap();
		map.view = view;
		return view;
	}

	/** Null until the view has been created. */
	public GoogleMap getMap() {
		return map;
	}
}
