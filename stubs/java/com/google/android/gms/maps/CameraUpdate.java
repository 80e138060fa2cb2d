// Stand-in for com.google.android.gms.maps.CameraUpdate of Google Maps (play-services-maps), which
// is not served here: a new camera target and/or zoom, applied by GoogleMap.moveCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    /**
     * Null keeps the current target.
     */
    final LatLng mTarget;
    /**
     * NaN keeps the current zoom.
     */
    final float mZoom;

    CameraUpdate(LatLng target, float zoom) {
        mTarget = target;
        mZoom = zoom;
    }
}
