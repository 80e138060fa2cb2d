// Stand-in for com.google.android.gms.maps.UiSettings of Google Maps (play-services-maps), which is
// not served here: only the setter this app calls. The stand-in map view pans on a drag while
// scroll gestures are enabled.
package com.google.android.gms.maps;

public final class UiSettings {

    boolean mScrollGesturesEnabled = true;

    UiSettings() {
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        mScrollGesturesEnabled = enabled;
    }
}
