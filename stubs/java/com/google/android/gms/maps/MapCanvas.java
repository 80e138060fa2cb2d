// Part of the stand-in for Google Maps (play-services-maps), which is not served here: the view of
// SupportMapFragment in place of the real map renderer. It draws each marker of its GoogleMap as
// a dot (with its title) around the camera target, pans on a drag, opens a marker's info window
// on a tap and shows the my-location button while that layer is enabled.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

final class MapCanvas extends FrameLayout {

    private static final int BACKGROUND_COLOR = 0xFFDDE6D5;
    private static final int MARKER_COLOR = 0xFFD93025;

    private final GoogleMap mMap;
    private final float mDensity;
    private final float mMarkerRadius;
    private final int mTouchSlop;
    private final Paint mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextView mMyLocationButton;

    private Marker mInfoMarker;
    private View mInfoWindow;

    private float mDownX;
    private float mDownY;
    private float mLastX;
    private float mLastY;
    private boolean mDragging;

    MapCanvas(Context context, GoogleMap map) {
        super(context);
        mMap = map;
        mDensity = getResources().getDisplayMetrics().density;
        mMarkerRadius = 6 * mDensity;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setWillNotDraw(false);
        setBackgroundColor(BACKGROUND_COLOR);

        mMarkerPaint.setColor(MARKER_COLOR);
        mTextPaint.setColor(Color.DKGRAY);
        mTextPaint.setTextSize(12 * mDensity);

        mMyLocationButton = new TextView(context);
        mMyLocationButton.setText("\u25CE");
        mMyLocationButton.setTextSize(20);
        mMyLocationButton.setTextColor(Color.DKGRAY);
        mMyLocationButton.setGravity(Gravity.CENTER);
        mMyLocationButton.setBackgroundColor(Color.WHITE);
        mMyLocationButton.setContentDescription("My Location");
        mMyLocationButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onMyLocationButtonClick();
            }
        });
        int size = Math.round(40 * mDensity);
        LayoutParams buttonParams = new LayoutParams(size, size, Gravity.TOP | Gravity.END);
        int margin = Math.round(8 * mDensity);
        buttonParams.setMargins(margin, margin, margin, margin);
        addView(mMyLocationButton, buttonParams);

        mapChanged();
    }

    /**
     * Called by the map after any change of markers, camera or layers.
     */
    void mapChanged() {
        mMyLocationButton.setVisibility(mMap.mMyLocationEnabled ? View.VISIBLE : View.GONE);
        if (mInfoWindow != null) {
            requestLayout();
        }
        invalidate();
    }

    /**
     * Pixels per degree of longitude at the current zoom (256 dp for the whole world at zoom 0).
     */
    private float pixelsPerDegree() {
        return 256f * mDensity * (float) Math.pow(2, mMap.mZoom) / 360f;
    }

    /**
     * A degree of latitude is stretched by 1 / cos(latitude of the target), so distances keep
     * their proportions near the target.
     */
    private double latitudeFactor() {
        return Math.max(0.01, Math.cos(Math.toRadians(mMap.mTarget.latitude)));
    }

    private PointF toScreen(LatLng position) {
        float ppd = pixelsPerDegree();
        double dLng = position.longitude - mMap.mTarget.longitude;
        if (dLng >= 180) {
            dLng -= 360;
        } else if (dLng < -180) {
            dLng += 360;
        }
        double dLat = position.latitude - mMap.mTarget.latitude;
        return new PointF(getWidth() / 2f + (float) (dLng * ppd),
                getHeight() / 2f - (float) (dLat * ppd / latitudeFactor()));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Marker marker : mMap.mMarkers) {
            PointF p = toScreen(marker.getPosition());
            canvas.drawCircle(p.x, p.y, mMarkerRadius, mMarkerPaint);
            if (marker.getTitle() != null) {
                canvas.drawText(marker.getTitle(), p.x + mMarkerRadius + 4 * mDensity,
                        p.y + mTextPaint.getTextSize() / 3, mTextPaint);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The info window sits just above its marker.
        if (mInfoWindow != null) {
            PointF p = toScreen(mInfoMarker.getPosition());
            int width = mInfoWindow.getMeasuredWidth();
            int height = mInfoWindow.getMeasuredHeight();
            int windowLeft = Math.round(p.x - width / 2f);
            int windowTop = Math.round(p.y - mMarkerRadius - 4 * mDensity - height);
            mInfoWindow.layout(windowLeft, windowTop, windowLeft + width, windowTop + height);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = event.getX();
                mDownY = mLastY = event.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.hypot(event.getX() - mDownX, event.getY() - mDownY) > mTouchSlop) {
                    mDragging = true;
                }
                if (mDragging && mMap.mUiSettings.mScrollGesturesEnabled) {
                    pan(event.getX() - mLastX, event.getY() - mLastY);
                }
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                if (!mDragging) {
                    onTap(event.getX(), event.getY());
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Moves the camera so the map follows the finger.
     */
    private void pan(float dx, float dy) {
        float ppd = pixelsPerDegree();
        LatLng target = mMap.mTarget;
        mMap.mTarget = new LatLng(target.latitude + dy * latitudeFactor() / ppd,
                target.longitude - dx / ppd);
        mMap.changed();
    }

    /**
     * A tap on a marker centres the camera on it and opens its info window (when it has a
     * title); a tap elsewhere closes the open window.
     */
    private void onTap(float x, float y) {
        float touchRadius = mMarkerRadius * 3;
        for (int i = mMap.mMarkers.size() - 1; i >= 0; i--) {
            Marker marker = mMap.mMarkers.get(i);
            PointF p = toScreen(marker.getPosition());
            if (Math.hypot(x - p.x, y - p.y) <= touchRadius) {
                mMap.mTarget = marker.getPosition();
                if (marker.getTitle() != null) {
                    showInfoWindow(marker);
                } else {
                    hideInfoWindow();
                }
                mMap.changed();
                return;
            }
        }
        hideInfoWindow();
    }

    /**
     * Builds the window from the map's InfoWindowAdapter: its whole window, else its contents in
     * a white frame, else the marker's title and snippet in that frame. A click on the window
     * goes to the map's OnInfoWindowClickListener.
     */
    private void showInfoWindow(final Marker marker) {
        hideInfoWindow();
        GoogleMap.InfoWindowAdapter adapter = mMap.mInfoWindowAdapter;
        View window = adapter != null ? adapter.getInfoWindow(marker) : null;
        if (window == null) {
            View contents = adapter != null ? adapter.getInfoContents(marker) : null;
            if (contents == null) {
                contents = defaultContents(marker);
            }
            FrameLayout frame = new FrameLayout(getContext());
            frame.setBackgroundColor(Color.WHITE);
            int padding = Math.round(8 * mDensity);
            frame.setPadding(padding, padding, padding, padding);
            frame.addView(contents);
            window = frame;
        }
        window.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMap.mOnInfoWindowClickListener != null) {
                    mMap.mOnInfoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        mInfoMarker = marker;
        mInfoWindow = window;
        addView(window, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private View defaultContents(Marker marker) {
        LinearLayout contents = new LinearLayout(getContext());
        contents.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(getContext());
        title.setTextColor(Color.BLACK);
        title.setTypeface(null, Typeface.BOLD);
        title.setText(marker.getTitle());
        contents.addView(title);
        if (marker.getSnippet() != null) {
            TextView snippet = new TextView(getContext());
            snippet.setTextColor(Color.GRAY);
            snippet.setText(marker.getSnippet());
            contents.addView(snippet);
        }
        return contents;
    }

    void hideInfoWindow() {
        if (mInfoWindow != null) {
            removeView(mInfoWindow);
            mInfoWindow = null;
            mInfoMarker = null;
        }
    }

    /**
     * Unless the map's listener consumes the click, the camera moves to the device's last known
     * location.
     */
    private void onMyLocationButtonClick() {
        GoogleMap.OnMyLocationButtonClickListener listener = mMap.mOnMyLocationButtonClickListener;
        if (listener != null && listener.onMyLocationButtonClick()) {
            return;
        }
        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        String provider = locationManager.getBestProvider(new Criteria(), true);
        Location location = provider != null ? locationManager.getLastKnownLocation(provider) : null;
        if (location != null) {
            mMap.moveCamera(CameraUpdateFactory.newLatLng(
                    new LatLng(location.getLatitude(), location.getLongitude())));
        }
    }
}
