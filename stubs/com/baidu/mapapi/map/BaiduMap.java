/*
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), a renderer that no registry serves: the map of a MapView. Markers and the info window show as clickable children of the
 * MapView; zoom, status and my-location data only keep their values.
 */
package com.baidu.mapapi.map;

import android.view.View;
import android.widget.ImageView;

import com.baidu.mapapi.model.LatLng;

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
	}

	public void animateMapStatus(MapStatusUpdate update) {
		setMapStatus(update);
	}

	public Overlay addOverlay(OverlayOptions options) {
		final Overlay overlay = options.newOverlay();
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
			mapView.addView(view);
		}
		return overlay;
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
		mapView.addView(infoWindowView);
	}

	public void hideInfoWindow() {
		if (infoWindowView != null) {
			mapView.removeView(infoWindowView);
			infoWindowView = null;
		}
	}
}
