// Stand-in for Google Maps v2 (not served for this API, and a renderer): keeps map type, markers
// and camera and shows them as plain text in the map fragment's view.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	private final TextView mView;
	private final List<MarkerOptions> mMarkers = new ArrayList<MarkerOptions>();
	private int mMapType = MAP_TYPE_NORMAL;
	private CameraUpdate mCamera;

	GoogleMap(TextView view) {
		mView = view;
		show();
	}

	public void setMapType(int type) {
		mMapType = type;
		show();
	}

	public void addMarker(MarkerOptions options) {
		mMarkers.add(options);
		show();
	}

	public void clear() {
		mMarkers.clear();
		show();
	}

	public void moveCamera(CameraUpdate update) {
		mCamera = update;
		show();
	}

	private void show() {
		StringBuilder text = new StringBuilder("Kartentyp: " + mMapType);
		if (mCamera != null) text.append("\nKamera: ").append(mCamera.target).append(" Zoom ").append(mCamera.zoom);
		for (MarkerOptions marker : mMarkers) {
			text.append("\nMarker: ").append(marker.getTitle()).append(" (").append(marker.getSnippet()).append(") ").append(marker.getPosition());
		}
		mView.setText(text);
	}
}
