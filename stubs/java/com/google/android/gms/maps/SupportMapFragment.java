// Stand-in for com.google.android.gms.maps.SupportMapFragment of Google Maps (play-services-maps),
// which is not served here (the real map needs Google Play services on a device): only the members
// this app calls. Its view is a plain MapCanvas drawing the markers around the camera target.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private final GoogleMap mMap = new GoogleMap();
    private MapCanvas mCanvas;
    private final List<OnMapReadyCallback> mPendingCallbacks = new ArrayList<OnMapReadyCallback>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mDeliverMap = new Runnable() {
        @Override
        public void run() {
            while (!mPendingCallbacks.isEmpty()) {
                mPendingCallbacks.remove(0).onMapReady(mMap);
            }
        }
    };

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mCanvas = new MapCanvas(inflater.getContext(), mMap);
        mMap.mCanvas = mCanvas;
        if (!mPendingCallbacks.isEmpty()) {
            mHandler.post(mDeliverMap);
        }
        return mCanvas;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mHandler.removeCallbacks(mDeliverMap);
        if (mMap.mCanvas == mCanvas) {
            mMap.mCanvas = null;
        }
        mCanvas = null;
    }

    /**
     * Calls back on the main thread, after this call returns, once the fragment's view exists.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        mPendingCallbacks.add(callback);
        if (mCanvas != null) {
            mHandler.post(mDeliverMap);
        }
    }
}
