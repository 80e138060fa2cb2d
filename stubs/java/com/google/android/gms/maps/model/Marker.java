// Stand-in for com.google.android.gms.maps.model.Marker of Google Maps (play-services-maps), which
// is not served here: only the members this app calls, plus getPosition, which the stand-in map
// view reads to draw the marker.
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng mPosition;
    private final String mTitle;
    private String mSnippet;

    /**
     * Made by GoogleMap.addMarker from the options.
     */
    public Marker(MarkerOptions options) {
        mPosition = options.mPosition;
        mTitle = options.mTitle;
        mSnippet = options.mSnippet;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public void setSnippet(String snippet) {
        mSnippet = snippet;
    }
}
