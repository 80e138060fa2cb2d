/*
 * Lets the user find farmers near a location or by zip code and name, showing each result both in
 * a paged list and as a map marker. onCreate requests the map asynchronously, and onMapReady then
 * picks a starting point from a cached device fix, from stored coordinates, or from a fixed
 * fallback. Searches run in loadFarmers on a background thread and hand each page to showOnList on
 * the UI thread, which appends to mLFarmers, refreshes the adapter and adds markers.
 * resetSearchData starts a new search by replacing the list, clearing the map and dropping the
 * adapter, so it only works once onMapReady has set mGoogleMap.
 */
package com.selrovik.foodcare.activity;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.selrovik.foodcare.R;
import com.selrovik.foodcare.base.BaseActivity;
import com.selrovik.foodcare.base.ConnectionInterface;
import com.selrovik.foodcare.base.RestService;
import com.selrovik.foodcare.model.Farmer;
import com.selrovik.foodcare.util.Util;
import com.selrovik.foodcare.view.FCMapFragment;
import com.selrovik.foodcare.view.LoadMoreListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import net.louislam.android.L;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import retrofit.RetrofitError;

/**
 * Handles both the map-ready callback and location updates; most methods here use mGoogleMap and
 * so depend on onMapReady having run first.
 */
@EActivity
public class DisplayFarmersActivity extends BaseActivity implements OnMapReadyCallback, LocationListener {
    @ViewById(R.id.viewScroll)
    ScrollView mScrollView;
    @ViewById(R.id.listViewFarmers)
    LoadMoreListView mListViewFarmers;
    @ViewById(R.id.editTextName)
    EditText mEdtName;
    @ViewById(R.id.editTextZipCode)
    EditText mEdtZipCode;
    @ViewById(R.id.textViewNominate)
    TextView mTxtNominate;
    /**
     * Map fragment that reports touches, so the enclosing scroll view can be told to leave drag
     * gestures to the map.
     */
    FCMapFragment mMapFragment;
    public static final String TAG = DisplayFarmersActivity.class.getSimpleName();
    /**
     * Camera zoom for a single point such as the device position; ResZoom.ZOOM_CHILD is turned
     * into this value by moveMapTo.
     */
    public static final int ZOOM_CHILD = 16;
    /**
     * Wider camera zoom used when showing a group of farmers or the fallback center.
     */
    public static final int ZOOM_GROUP = 13;
    /**
     * Map center used only when there is neither a device fix nor stored coordinates.
     */
    public static final double TORONTO_LAT = 43.653226, TORONTO_LONG = -79.38318429999998;
    /**
     * Search radius, sent only with location searches; DEFAULT_PER_PAGE is the page size sent with
     * every request.
     */
    public static final int DEFAULT_DISTANCE = 25;
    public static final int DEFAULT_PER_PAGE = 20;
    FarmerAdapter mAdapter;
    GoogleMap mGoogleMap;

    /**
     * Origin for the distance shown in each list row, set from the cached fix or from the stored
     * coordinates.
     */
    public double mLongitude;
    public double mLatitude;

    /**
     * Set inside mLFarmers.addAll when a page comes back empty, and cleared by resetSearchData.
     */
    boolean lastPage = false;
    /**
     * True when a cached fix was found or a provider is enabled; a search-button press then always
     * restarts from page one.
     */
    boolean isGPSActive = false;
    /**
     * Postal code from the latest geocoder match, put back into the zip field after a my-location
     * search.
     */
    String zipCode = "";

    // An empty page from the server marks the end of the results
    List<Farmer> mLFarmers = new ArrayList<Farmer>() {
        @Override
        public boolean addAll(Collection collection) {
            if (collection.size() == 0) {
                lastPage = true;
            }
            return super.addAll(collection);
        }
    };
    /**
     * Last device position; later pages of a location search pass null and reuse it.
     */
    LatLng mCurrentLatLng;


    public enum ResZoom {ZOOM_CHILD, ZOOM_GROUP}

    /**
     * Zero after a reset and incremented before each request, so the first request asks for page
     * 1, the next for page 2, and so on.
     */
    int mPage = 0;

    /**
     * Field values taken in validate and used by the zip-based request.
     */
    String mZipCode;
    String mName;
    /**
     * Values from the previous validate, compared with the new ones to decide whether the search
     * must restart.
     */
    String lastZipCode;
    String lastName;
    /**
     * Set false by the search button and true by a location request, so a null latLng on a later
     * page keeps the current mode.
     */
    boolean searchByLocation;

    /**
     * Gates the search button, since searching touches mGoogleMap.
     */
    boolean hasMapInit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_farmer);
        setActionbarTitle(getString(R.string.title_activity_farmer));
        // The map arrives later in onMapReady, which runs the first search.
        initMapFragment();


    }

    @AfterViews
    void initViews() {
        mScrollView.setSmoothScrollingEnabled(true);
        // The tapped farmer is passed to the details screen under the key "data".
        mListViewFarmers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("data", (Farmer) parent.getItemAtPosition(position));
                L.startActivity(DisplayFarmersActivity.this, FarmerDetailsActivity_.class, 0, bundle);
            }
        });
    }


    void initMapFragment() {
        mMapFragment = (FCMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mMapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        mGoogleMap = googleMap;
        mGoogleMap.getUiSettings().setScrollGesturesEnabled(true);
        mGoogleMap.setMyLocationEnabled(true);
        // Starts a location search at the device position; returning true consumes the click, so
        // the map's default move to the device position does not also run.
        mGoogleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                // The zip field is blanked during the reset and location load, then refilled with
                // the last geocoded postal code.
                DisplayFarmersActivity.this.mEdtZipCode.setText("");
                resetSearchData();
                loadFarmers(mCurrentLatLng);
                DisplayFarmersActivity.this.mEdtZipCode.setText(zipCode);
                return true;
            }
        });


        // Without this the scroll view would take vertical drags meant for panning the map.
        mMapFragment.setListener(new FCMapFragment.OnTouchListener() {
            @Override
            public void onTouch() {
                mScrollView.requestDisallowInterceptTouchEvent(true);
            }
        });

        // Only now is the search button allowed to run, and the first search can start.
        hasMapInit = true;
        initFirstOfAll();
    }

    private void initFirstOfAll() {
        // Clears any earlier state before picking a start point; it needs mGoogleMap, which is why
        // this runs from onMapReady.
        resetSearchData();
        // The else below belongs to the inner if: stored coordinates were found, and a stored zip
        // code, if any, starts a zip search straight away.
        if (!showMapByLocationService())
            if (!showMapByUserData()) {
                LatLng toronto = new LatLng(TORONTO_LAT, TORONTO_LONG);
                moveMapTo(toronto, DisplayFarmersActivity.ResZoom.ZOOM_GROUP);
            } else {
                String temp = L.getString(this, "zip_code");
                if (temp != null) {
                    mEdtZipCode.setText(temp);
                    onSearchBtnClick();
                }
            }
    }

    /**
     * Uses only the cached last fix of the best enabled provider; with no provider enabled there is
     * no fix. onLocationChanged runs before mLatitude/mLongitude are set here.
     */
    private boolean showMapByLocationService() {
        boolean hasLocation = true;
        LocationManager locationManager = (LocationManager)
                getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        String bestProvider = locationManager.getBestProvider(criteria, true);
        Location location = bestProvider != null ? locationManager.getLastKnownLocation(bestProvider) : null;


        if (location != null) {
            onLocationChanged(location);

            mLongitude = location.getLongitude();
            mLatitude = location.getLatitude();

            // Marks the device position as known, so a later search-button press resets before
            // searching.
            isGPSActive = true;
        } else {
            hasLocation = false;
            isGPSActive = false;
        }
        return hasLocation;
    }

    private boolean showMapByUserData() {
        boolean result = false;
        String sLong = L.getString(this, "long");
        String sLat = L.getString(this, "lat");

        // Both keys must be present; a malformed number is logged and false is returned, so the
        // fallback center is used.
        if (sLong != null && sLat != null) {
            try {
                mLongitude = Double.valueOf(sLong);
                mLatitude = Double.valueOf(sLat);

                LatLng latLng = new LatLng(mLatitude, mLongitude);
                mGoogleMap.addMarker(new MarkerOptions()
                        .position(latLng));
                moveMapTo(latLng, DisplayFarmersActivity.ResZoom.ZOOM_CHILD);
                result = true;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Click(R.id.buttonSearch)
    void onSearchBtnClick() {
        // Does nothing until the map is ready or while the zip field is empty.
        if (hasMapInit)
            if (validate()) {
                searchByLocation = false;
                // Focus is cleared and the keyboard hidden so the results are not covered.
                if (mEdtZipCode.hasFocus()) {

                    mEdtZipCode.clearFocus();
                    hideKeyboard(mEdtZipCode);
                }
                if (mEdtName.hasFocus()) {
                    mEdtName.clearFocus();
                    hideKeyboard(mEdtName);
                }
                if (isGPSActive) {
                    resetSearchData();
                }
                // A null position with searchByLocation false selects the zip branch of
                // loadFarmers.
                loadFarmers(null);
            }

    }

    boolean validate() {
        boolean result;
        // The zip code is required; an empty name is allowed and selects the zip-only request.
        if (mEdtZipCode.getText().toString().equals("")) {
            mEdtZipCode.setError("Zip Code is empty");
            mEdtZipCode.requestFocus();
            result = false;
        } else {
            mZipCode = mEdtZipCode.getText().toString();
            mName = mEdtName.getText().toString();
            // The first search only records the values; a later change resets the search, so
            // paging restarts, e.g. switching zip codes sets mPage to 0 and the next request asks
            // for page 1.
            if (lastZipCode == null) {
                lastZipCode = mZipCode;
            } else if (!mZipCode.equals(lastZipCode)) {
                lastZipCode = mZipCode;
                resetSearchData();
            }

            if (lastName == null) {
                lastName = mName;
            } else if (!lastName.equals(mName)) {
                lastName = mName;
                resetSearchData();
            }

            result = true;
        }
        return result;
    }

    void addMapMarker(List<Farmer> listFarmers) {

        // One marker per farmer in this page, titled with the name and showing the first street
        // line.
        for (Farmer farmer : listFarmers) {
            LatLng latLng =
                    new LatLng(
                            farmer.address.latitude,
                            farmer.address.longitude);
            mGoogleMap.addMarker(new MarkerOptions()
                    .position(latLng)
                    .title(farmer.name)
                    .snippet(farmer.address.street1));
        }
        // Centers on the first farmer of the whole list, not of this page; on an empty list the
        // IndexOutOfBoundsException is caught and the camera stays put.
        if (mLFarmers != null) {
            try {
                moveMapTo(mLFarmers.get(0), ResZoom.ZOOM_GROUP);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }

        }
    }

    void moveMapTo(Farmer farmer, ResZoom resZoom) {
        LatLng latLng = new LatLng(farmer.address.latitude
                , farmer.address.longitude);
        moveMapTo(latLng, resZoom);
    }

    void moveMapTo(LatLng position, ResZoom resZoom) {

        // Centers at once, then animates only the zoom level chosen by resZoom.
        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLng(position));
        switch (resZoom) {
            case ZOOM_GROUP:
                mGoogleMap.animateCamera(CameraUpdateFactory.zoomTo(ZOOM_GROUP));
                break;
            case ZOOM_CHILD:
                mGoogleMap.animateCamera(CameraUpdateFactory.zoomTo(ZOOM_CHILD));
                break;

        }
    }

    private void getNextPage() {
        mPage++;
    }


    /**
     * Runs off the UI thread, so list spinner calls go through post. A null latLng with
     * searchByLocation false searches by zip (plus name if one was typed). Otherwise the location
     * mode is kept for later pages, which pass null and reuse mCurrentLatLng. The answer goes to
     * the list of the search it was asked for.
     */
    @Background
    void loadFarmers(LatLng latLng) {
        // The list is captured before the request so showOnList can tell whether a reset replaced
        // it in the meantime.
        List<Farmer> searchFarmers = mLFarmers;
        getNextPage();
        mListViewFarmers.post(new Runnable() {
            public void run() {
                mListViewFarmers.showLoadingMore();
            }
        });

        try {
            ConnectionInterface.FarmersResponse response = null;
            // Zip search is chosen only when no position is given and no location search is in
            // progress.
            if (latLng == null && !searchByLocation) {
                if (mName != null && !mName.equals(""))
                    response = RestService
                            .getRestService()
                            .getFarmersByZipAndName(
                                    L.getString(this, "auth_token")
                                    , mZipCode
                                    , mName
                                    , mPage
                                    , DEFAULT_PER_PAGE);
                else
                    response = RestService
                            .getRestService()
                            .getFarmersByZip(
                                    L.getString(this, "auth_token")
                                    , mZipCode
                                    , mPage
                                    , DEFAULT_PER_PAGE);
            } else {
                searchByLocation = true;
                if (latLng == null)
                    latLng = mCurrentLatLng;
                // The request takes longitude before latitude.
                response = RestService
                        .getRestService()
                        .getFarmersLatLong(
                                L.getString(this, "auth_token")
                                , latLng.longitude
                                , latLng.latitude
                                , DEFAULT_DISTANCE
                                , mPage
                                , DEFAULT_PER_PAGE);
            }
            if (response != null) {
                showOnList(response.vendors, searchFarmers);
            }
        } catch (RetrofitError error) {
            // On a network error the spinner is hidden and nothing is added, so mPage has still
            // moved on by one.
            handleTimeoutError(error);
            mListViewFarmers.post(new Runnable() {
                public void run() {
                    mListViewFarmers.hideLoadingMore();
                }
            });
        }

    }


    /**
     * The adapter is rebuilt lazily after each reset, which is why the load-more listener is
     * attached again here. An answer to a search that a reset has since replaced is dropped.
     */
    @UiThread
    void showOnList(List<Farmer> listFarmers, List<Farmer> searchFarmers) {
        if (searchFarmers != mLFarmers) {
            return;
        }
        if (mAdapter == null) {
            mAdapter = new FarmerAdapter();
            mListViewFarmers.setLoadingMore(false);
            mListViewFarmers.setOnLoadMoreListener(new LoadMoreListView.OnMoreListener() {
                @Override
                public void onMoreAsked(int numberOfItems, int numberBeforeMore, int currentItemPos) {
                    loadFarmers(null);
                }
            }, 5);
            mListViewFarmers.setAdapter(mAdapter);
        }

        // lastPage is read before this page is added: an empty page sets it during addAll, and the
        // load-more listener is removed when the next answer arrives.
        if (lastPage) {
            mListViewFarmers.removeOnLoadMoreListener();
        } else {
            mLFarmers.addAll(listFarmers);
            mAdapter.notifyDataSetChanged();
            showOnMap(listFarmers);
        }
        mListViewFarmers.hideLoadingMore();
        // Stops the scroll view from intercepting drags inside the list, so the list scrolls
        // itself.
        mListViewFarmers.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
    }

    @UiThread
    void showOnMap(List<Farmer> listFarmers) {
        addMapMarker(listFarmers);
    }

    public SupportMapFragment getMapFragment() {
        return mMapFragment;
    }

    /**
     * The load-more listener is removed first so no page is requested mid-reset; the adapter is
     * notified before being dropped, and clear removes every marker, including any position
     * marker.
     */
    void resetSearchData() {
        mListViewFarmers.removeOnLoadMoreListener();
        mPage = 0;
        lastPage = false;
        mLFarmers = new ArrayList<Farmer>() {
            @Override
            public boolean addAll(Collection collection) {
                if (collection.size() == 0) {
                    lastPage = true;
                }
                return super.addAll(collection);
            }
        };
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();

        }
        mGoogleMap.clear();
        mAdapter = null;
    }

    void hideKeyboard(EditText editText) {
        InputMethodManager imm =
                (InputMethodManager) getSystemService(
                        getApplicationContext().INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }


    class FarmerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mLFarmers.size();
        }

        @Override
        public Object getItem(int position) {
            return mLFarmers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled through convertView, so every text field is set on each call.
            Farmer farmer = (Farmer) getItem(position);
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.farmer_list_item, parent, false);
            }


            TextView name = (TextView) convertView.findViewById(R.id.textViewResName);
            name.setText(farmer.name);

            TextView schedule = (TextView) convertView.findViewById(R.id.textViewSchedule);
            schedule.setText(farmer.schedule_text);

            TextView address = (TextView) convertView.findViewById(R.id.textViewAddress);
            // A missing first street line shows as blank.
            String street = "";
            if (farmer.address.street1 != null)
                street = farmer.address.street1;
            address.setText(street);

            TextView txtDistance = (TextView) convertView.findViewById(R.id.textViewDistance);
            float roundDistance;
            // Distance from mLatitude/mLongitude to the farmer, also stored on the farmer; a value
            // of 2.345 shows as "2.3 Miles".
            roundDistance = Util.distanceBetweenTwoCoordinates(mLatitude
                    , mLongitude
                    , farmer.address.latitude
                    , farmer.address.longitude);

            ((Farmer) getItem(position)).address.distance = roundDistance;

            txtDistance.setText(String.format("%.1f", roundDistance) + " Miles");

            return convertView;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Stored before the calls below so later pages of this location search can reuse it.
        mCurrentLatLng =
                new LatLng(location.getLatitude(), location.getLongitude());

        // Runs in the background and fills the zip field when a postal code is found.
        getZipCode(location);

        moveMapTo(mCurrentLatLng, ResZoom.ZOOM_CHILD);

        if (mCurrentLatLng != null) {
            loadFarmers(mCurrentLatLng);
        }
    }

    /**
     * Only the first geocoder match is used; its postal code fills the zip field and is kept for
     * the my-location button. No match leaves both as they were.
     */
    @Background
    void getZipCode(Location location) {
        // The geocoder call blocks, which is why this method runs off the UI thread.
        Geocoder gcd = new Geocoder(this, Locale.getDefault());
        List<Address> addresses;
        try {
            addresses = gcd.getFromLocation(location.getLatitude(), location
                    .getLongitude(), 1);
            if (addresses == null || addresses.isEmpty()) {
                return;
            }
            zipCode = addresses.get(0).getPostalCode();

            // The field is written on the UI thread, since this method runs in the background.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mEdtZipCode.setText(zipCode);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {
        isGPSActive = true;
    }

    @Override
    public void onProviderDisabled(String provider) {
        isGPSActive = false;
    }
}
