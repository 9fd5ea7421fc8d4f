/*
 * Renders map marker bitmaps showing a title and optional subtitle over a background chosen by
 * marker type. The constructor asks the Companion for a layout (SELECTED gets its own) and loads a
 * background drawable, handing both to the MapMarkerGenerator base. onViewInflated, an override of
 * the base hook, caches the two text views. createMarkerBitmap inflates the root, fills those
 * views and lets the base class draw the bitmap.
 */
package com.ixsatra.app.maps;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.ixsatra.app.utils.StringUtils;
import com.ixsatra.app.widgets.MapMarkerGenerator;
import com.ixsatra.app.R;

public final class MapItemMarkerGenerator extends MapMarkerGenerator {
	public static final Companion companion = new Companion();

	private TextView titleView;
	private TextView subtitleView;

	public MapItemMarkerGenerator(Context cxt, Companion.MarkerType markerType) {
		// getLayoutResId runs before the switch below, so a null markerType gets the standard
		// layout and then throws NullPointerException at the switch.
		super(cxt, companion.getLayoutResId(markerType));
		// A null context leaves theme and resources null, so no drawable is loaded and
		// applyBackground receives null.
		Resources.Theme theme = cxt != null ? cxt.getTheme() : null;
		Drawable drawable = null;
		// SINGLE and SINGLE_SCHEDULED load the same drawable; every other type loads a drawable of
		// its own.
		switch (markerType) {
			case SINGLE:
				Resources resources = cxt != null ? cxt.getResources() : null;
				if (resources != null) {
					drawable = resources.getDrawable(R.drawable.map_marker_scheduled, theme);
				}
				break;
			case SINGLE_SCHEDULED:
				resources = cxt != null ? cxt.getResources() : null;
				if (resources != null) {
					drawable = resources.getDrawable(R.drawable.map_marker_scheduled, theme);
				}
				break;
			case SINGLE_ACTIVE:
				resources = cxt != null ? cxt.getResources() : null;
				if (resources != null) {
					drawable = resources.getDrawable(R.drawable.map_marker_paused, theme);
				}
				break;
			case SINGLE_PAUSED:
				resources = cxt != null ? cxt.getResources() : null;
				if (resources != null) {
					drawable = resources.getDrawable(R.drawable.map_marker_travelling, theme);
				}
				break;
			case SINGLE_COMPLETED:
				resources = cxt != null ? cxt.getResources() : null;
				if (resources != null) {
					drawable = resources.getDrawable(R.drawable.map_marker_started, theme);
				}
				break;
			case MULTIPLE:
				resources = cxt != null ? cxt.getResources() : null;
				if (resources != null) {
					drawable = resources.getDrawable(R.drawable.map_marker_location, theme);
				}
				break;
			case SELECTED:
				resources = cxt != null ? cxt.getResources() : null;
				if (resources != null) {
					drawable = resources.getDrawable(R.drawable.map_marker_completed, theme);
				}
				break;
		}
		this.applyBackground(drawable);
	}

	@Override
	protected void onViewInflated(View view) {
		// Both views stay null if the layout has no view with that id or the view is null;
		// createMarkerBitmap then skips them.
		this.titleView = view != null ? (TextView) view.findViewById(R.id.title) : null;
		this.subtitleView = view != null ? (TextView) view.findViewById(R.id.subtitle) : null;
	}

	public final Bitmap createMarkerBitmap(String title, String subtitle) {
		// Inflation comes first so the text views exist before they are filled.
		this.inflateRoot();
		TextView textView = this.titleView;
		if (textView != null) {
			textView.setText(title);
		}

		textView = this.subtitleView;
		if (textView != null) {
			textView.setText(subtitle);
		}

		textView = this.subtitleView;
		if (textView != null) {
			// 8 is View.GONE and 0 is View.VISIBLE, so a blank subtitle such as "" or "  " is
			// removed from the layout rather than leaving an empty line, while any non-blank
			// subtitle is shown.
			textView.setVisibility(StringUtils.isBlank(subtitle) ? 8 : 0);
		}

		return super.createBitmap();
	}

	/**
	 * Holds the marker types and the type-to-layout lookup; the private constructor leaves the
	 * static companion field as its only instance.
	 */
	public static final class Companion {
		public enum MarkerType {
			SINGLE,
			SINGLE_SCHEDULED,
			SINGLE_ACTIVE,
			SINGLE_PAUSED,
			SINGLE_COMPLETED,
			MULTIPLE,
			SELECTED
		}
		private Companion() {
		}

		public final int getLayoutResId(Companion.MarkerType markerType) {
			int layoutResId;
			if (markerType != MarkerType.SELECTED) {
				layoutResId = R.layout.map_item_marker;
			} else {
				layoutResId = R.layout.map_item_marker_selected;
			}

			return layoutResId;
		}
	}
}
