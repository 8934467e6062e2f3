// Stand-in for Google Maps v2 (not served for this API): a fragment whose view is the map's text.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SupportMapFragment extends Fragment {
	private GoogleMap mMap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView view = new TextView(inflater.getContext());
		mMap = new GoogleMap(view);
		return view;
	}

	/**
	 * Null until the fragment's view exists, as with the real map.
	 */
	public final GoogleMap getMap() {
		return mMap;
	}
}
