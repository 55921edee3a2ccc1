/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), a renderer that no registry serves: the map of a MapView. Markers and the info window show as clickable children of the
 * MapView, each standing at its point relative to the map's centre at the current zoom (plain Web Mercator, 256·2^zoom pixels for 360°, no tiles); my-location data only keeps
 * its values.
 */
package com.baidu.mapapi.map;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.baidu.mapapi.model.LatLng;

import java.util.LinkedHashMap;
import java.util.Map;

public class BaiduMap {
	public interface OnMapClickListener {
		void onMapClick(LatLng point);

		boolean onMapPoiClick(MapPoi poi);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private final MapView mapView;
	private final UiSettings uiSettings = new UiSettings();
	private OnMapClickListener mapClickListener;
	private OnMarkerClickListener markerClickListener;
	private ImageView infoWindowView;
	private int infoWindowOffset;
	/** The point that each marker and the info window stands on. */
	private final Map<View, LatLng> points = new LinkedHashMap<View, LatLng>();
	boolean myLocationEnabled;
	MyLocationConfiguration myLocationConfiguration;
	MyLocationData myLocationData;
	LatLng center;
	float zoom = 12;

	BaiduMap(MapView mapView) {
		this.mapView = mapView;
		mapView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mapClickListener != null) {
					// Any tap reports the map's centre, unlike the SDK, which passes the tapped
					// point; onMapPoiClick is never called here.
					mapClickListener.onMapClick(center);
				}
			}
		});
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		mapClickListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
		myLocationConfiguration = configuration;
	}

	public void setMyLocationData(MyLocationData data) {
		myLocationData = data;
	}

	public float getMaxZoomLevel() {
		return 21;
	}

	public void setMapStatus(MapStatusUpdate update) {
		if (update.target != null) {
			center = update.target;
		}
		if (!Float.isNaN(update.zoom)) {
			zoom = update.zoom;
		}
		mapView.requestLayout();
	}

	public void animateMapStatus(MapStatusUpdate update) {
		// Moves at once with no animation, unlike the SDK.
		setMapStatus(update);
	}

	public Overlay addOverlay(OverlayOptions options) {
		final Overlay overlay = options.newOverlay();
		// Only markers appear; other overlays are returned but draw nothing, and a marker's zIndex
		// and draggable are ignored.
		if (overlay instanceof Marker) {
			ImageView view = new ImageView(mapView.getContext());
			((Marker) overlay).options.icon.showIn(view);
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (markerClickListener != null) {
						markerClickListener.onMarkerClick((Marker) overlay);
					}
				}
			});
			add(view, ((Marker) overlay).options.position);
		}
		return overlay;
	}

	private void add(View view, LatLng point) {
		points.put(view, point);
		mapView.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/** Lays each marker out with its picture's bottom centre on its point; the info window's bottom stands yOffset pixels below its point (above it when negative). */
	void place() {
		if (center == null) {
			return;
		}
		double scale = 256 * Math.pow(2, zoom);
		for (Map.Entry<View, LatLng> entry : points.entrySet()) {
			View view = entry.getKey();
			int x = (int) Math.round(mapView.getWidth() / 2.0 + (mercatorX(entry.getValue()) - mercatorX(center)) * scale);
			int y = (int) Math.round(mapView.getHeight() / 2.0 + (mercatorY(entry.getValue()) - mercatorY(center)) * scale);
			if (view == infoWindowView) {
				y += infoWindowOffset;
			}
			int left = x - view.getMeasuredWidth() / 2;
			view.layout(left, y - view.getMeasuredHeight(), left + view.getMeasuredWidth(), y);
		}
	}

	private static double mercatorX(LatLng point) {
		return (point.longitude + 180) / 360;
	}

	private static double mercatorY(LatLng point) {
		double lat = Math.toRadians(point.latitude);
		return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2;
	}

	public void showInfoWindow(final InfoWindow infoWindow) {
		hideInfoWindow();
		infoWindowView = new ImageView(mapView.getContext());
		infoWindow.bitmap.showIn(infoWindowView);
		infoWindowView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (infoWindow.listener != null) {
					infoWindow.listener.onInfoWindowClick();
				}
			}
		});
		infoWindowOffset = infoWindow.yOffset;
		add(infoWindowView, infoWindow.position);
	}

	public void hideInfoWindow() {
		if (infoWindowView != null) {
			points.remove(infoWindowView);
			mapView.removeView(infoWindowView);
			infoWindowView = null;
		}
	}
}
