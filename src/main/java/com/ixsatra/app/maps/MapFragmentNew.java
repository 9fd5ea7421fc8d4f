/*
 * A map fragment that lays a text label over its own view and, once the map is ready, drops one
 * fixed marker on it. onViewCreated adds the label and then requests the map asynchronously with
 * this fragment as the callback, so onMapReady runs only after the view exists. onDestroyView
 * empties the view cache after the base class has torn down its views.
 */
package com.ixsatra.app.maps;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;

public final class MapFragmentNew extends SupportMapFragment implements OnMapReadyCallback {
	private GoogleMap googleMap;
	private HashMap viewCache;

	@Override
	public void onMapReady(GoogleMap map) {
		// The map reference is kept even when it is null; the marker is added only for a non-null
		// map.
		this.googleMap = map;
		if (map != null) {
			map.addMarker(
					new MarkerOptions()
							.title("MyMarker")
							.position(new LatLng(41.6277821, -0.8770484))
			);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		TextView floatingText = new TextView(getActivity());
		floatingText.setText("Floating text");
		floatingText.setBackgroundColor(getResources().getColor(android.R.color.holo_blue_light));
		floatingText.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		));

		// The label is attached only when the root view is a ViewGroup, otherwise it is built and
		// never shown; added as the last child, it draws above the map's own children.
		if(view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) view;
			viewGroup.addView(floatingText);
		}

		// Request the map; this fragment receives it as the callback
		this.getMapAsync(this);
	}

	public void clearViewCache() {
		// Reading the field into a local first means the null check and the clear act on the same
		// reference, and a null cache makes this a no-op.
		HashMap cache = this.viewCache;
		if (cache != null) {
			cache.clear();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		this.clearViewCache();
	}
}
