// Stand-in for com.google.android.gms.maps.GoogleMap of Google Maps (play-services-maps), which is
// not served here (the real one renders through Google Play services on a device): only the
// members this app calls. It keeps the markers and the camera; the view of SupportMapFragment
// (MapCanvas) draws them.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    public interface OnMyLocationButtonClickListener {
        /**
         * Returns true when the click is consumed; otherwise the camera moves to the device's
         * location.
         */
        boolean onMyLocationButtonClick();
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        /**
         * The whole window, or null for the default frame filled from getInfoContents.
         */
        View getInfoWindow(Marker marker);

        /**
         * The contents of the default frame, or null for the marker's title and snippet.
         */
        View getInfoContents(Marker marker);
    }

    final List<Marker> mMarkers = new ArrayList<Marker>();
    LatLng mTarget = new LatLng(0, 0);
    float mZoom = MIN_ZOOM;
    boolean mMyLocationEnabled;
    final UiSettings mUiSettings = new UiSettings();
    OnMyLocationButtonClickListener mOnMyLocationButtonClickListener;
    OnInfoWindowClickListener mOnInfoWindowClickListener;
    InfoWindowAdapter mInfoWindowAdapter;

    /**
     * The view showing this map, while the fragment has one.
     */
    MapCanvas mCanvas;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        changed();
        return marker;
    }

    /**
     * Removes every marker (and the open info window).
     */
    public void clear() {
        mMarkers.clear();
        if (mCanvas != null) {
            mCanvas.hideInfoWindow();
        }
        changed();
    }

    public void moveCamera(CameraUpdate update) {
        if (update.mTarget != null) {
            mTarget = update.mTarget;
        }
        if (!Float.isNaN(update.mZoom)) {
            mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.mZoom));
        }
        changed();
    }

    /**
     * Moves at once; this stand-in does not animate.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    /**
     * Shows or hides the my-location button.
     */
    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
        changed();
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        mOnMyLocationButtonClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    void changed() {
        if (mCanvas != null) {
            mCanvas.mapChanged();
        }
    }
}
