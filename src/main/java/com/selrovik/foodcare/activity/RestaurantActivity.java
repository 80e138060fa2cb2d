/*
 * Searches restaurants by zip code, by zip code plus name, or by map position, and shows each page
 * of results both in a scrolling list and as markers on a Google map. onCreate requests the map
 * asynchronously; onMapReady then picks a starting point from the device's last known location,
 * from a saved coordinate pair and zip code, or from a fixed default point. loadRestaurants
 * fetches one page on a worker thread and showOnList appends it on the UI thread, with the list
 * asking for more until an empty page sets lastPage. resetSearchData starts a new search by
 * zeroing the page count, replacing the result list, clearing markers and dropping the adapter,
 * and any answer tied to a replaced list is thrown away.
 */
package com.selrovik.foodcare.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.selrovik.foodcare.R;
import com.selrovik.foodcare.base.BaseActivity;
import com.selrovik.foodcare.base.ConnectionInterface;
import com.selrovik.foodcare.base.RestService;
import com.selrovik.foodcare.base.TwoBackgroundAdapter;
import com.selrovik.foodcare.model.Restaurant;
import com.selrovik.foodcare.util.Util;
import com.selrovik.foodcare.view.FCMapFragment;
import com.selrovik.foodcare.view.LoadMoreListView;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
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

@EActivity
public class RestaurantActivity extends BaseActivity implements OnMapReadyCallback, LocationListener {
    public static final String TAG = RestaurantActivity.class.getSimpleName();
    /**
     * Radius sent with every one of the three request kinds; DEFAULT_PER_PAGE is the page size
     * asked for.
     */
    public static final int DEFAULT_DISTANCE = 25;
    public static final int DEFAULT_PER_PAGE = 20;
    /**
     * Map centre used when neither a device location nor saved coordinates are available.
     */
    public static final double TORONTO_LAT = 43.653226;
    public static final double TORONTO_LONG = -79.38318429999998;
    /**
     * Zoom levels picked through ResZoom in moveMapTo: 13 frames an area of results, 16 a single
     * spot.
     */
    public static final int ZOOM_GROUP = 13;
    public static final int ZOOM_CHILD = 16;
    /**
     * Set inside the list's addAll when an empty page arrives. Once set, showOnList stops adding
     * pages and removes the load-more listener. Only resetSearchData clears it.
     */
    boolean lastPage = false;
    public enum ResZoom {
        ZOOM_CHILD,
        ZOOM_GROUP
    }
    /**
     * True when a last known location was found or a provider was enabled; while true, a
     * search-button press starts a fresh result set instead of appending.
     */
    boolean isGPSActive = false;
    /**
     * Postal code found by geocoding the device location; the my-location button writes it back
     * into the zip field.
     */
    String zipCode = "";

    @ViewById(R.id.listViewRestaurants)
    LoadMoreListView mListViewRes;
    @ViewById(R.id.editTextZipCode)
    EditText mEdtZipCode;
    @ViewById(R.id.editTextName)
    EditText mEdtName;
    @ViewById(R.id.viewScroll)
    ScrollView mScrollView;
    @ViewById(R.id.textViewNominate)
    TextView mTxtNominate;



    /**
     * Found in onCreate; mGoogleMap stays null until onMapReady, and methods that touch the map
     * need that callback to have run, which hasMapInit records.
     */
    FCMapFragment mMapFragment;
    GoogleMap mGoogleMap;

    public SupportMapFragment getMapFragment() {
        return mMapFragment;
    }

    RestaurantAdapter mAdapter;
    /**
     * The addAll override marks the last page when an empty page is added. Example with pages of
     * 20, 20, then 0 items: the third addAll sets lastPage. resetSearchData rebuilds the same
     * override on a new list.
     */
    List<Restaurant> mLRestaurants = new ArrayList<Restaurant>() {
        @Override
        public boolean addAll(Collection collection) {
            if(collection.size() == 0){
                lastPage = true;
            }
            return super.addAll(collection);
        }
    };
    /**
     * Incremented before each request, so the first request after a reset asks for page 1.
     */
    int mPage = 0;
    /**
     * Copied from the text fields by validate and sent with the zip-code searches.
     */
    String mZipCode;
    String mName;
    /**
     * Values of the previous search; a change in either makes validate reset, so pages of
     * different searches never mix.
     */
    String lastZipCode;
    String lastName;
    boolean hasMapInit = false;
    /**
     * Once a location search has run, load-more calls pass null and still search around
     * mCurrentLatLng; a search-button press clears it.
     */
    boolean searchByLocation;
    /**
     * Set only by onLocationChanged.
     */
    LatLng mCurrentLatLng;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_restaurant);
        setActionbarTitle(getString(R.string.restaurants_title));
        // Called after setContentView because the map fragment is looked up by id in that layout.
        initMapFragment();
    }

    @AfterViews
    void initViews(){
        mScrollView.setSmoothScrollingEnabled(true);
        // Opens the restaurant detail screen with the tapped Restaurant put in the bundle under
        // "data".
        mListViewRes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("data", (Restaurant) parent.getItemAtPosition(position));
                L.startActivity(RestaurantActivity.this, RestaurantDetailActivity_.class, 0, bundle);
            }
        });
        initNominateView();
    }

    void initMapFragment() {
        // The cast to FCMapFragment is needed for setListener in onMapReady; getMapAsync calls
        // onMapReady back once the map exists.
        mMapFragment = (FCMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

        mMapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;

        mGoogleMap.getUiSettings().setScrollGesturesEnabled(true);
        // Shows the blue location dot and the my-location button.
        mGoogleMap.setMyLocationEnabled(true);
        // The button starts a location search from scratch: it resets, empties the zip field,
        // searches around mCurrentLatLng, then puts the geocoded zipCode back. Returning true
        // consumes the click, so the map does not also run its own centring.
        mGoogleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                resetSearchData();
                mEdtZipCode.setText("");
                loadRestaurants(mCurrentLatLng);
                // loadRestaurants runs in the background and returns at once, so the field is
                // refilled straight away, not after the answer.
                mEdtZipCode.setText(zipCode);
                return true;
            }
        });

        // A touch on the map stops the surrounding ScrollView from taking over the gesture, so the
        // map can be panned inside it.
        mMapFragment.setListener(new FCMapFragment.OnTouchListener() {
            @Override
            public void onTouch() {
                mScrollView.requestDisallowInterceptTouchEvent(true);
            }
        });


        // Must be set before initFirstOfAll, because onSearchBtnClick inside it does nothing until
        // the map is ready.
        hasMapInit = true;
        initFirstOfAll();
    }

    /**
     * Picks the first view in this order: the device's last location (which also starts a location
     * search), then saved coordinates (plus a zip search when a zip code was saved), then the
     * default point. The reset first gives it an empty list and map.
     */
    private void initFirstOfAll() {
        resetSearchData();
        if(!showMapByLocationService()) {
            if (showMapByUserData()) {
                String temp = L.getString(this, "zip_code");
                if (temp != null) {
                    mEdtZipCode.setText(temp);
                    onSearchBtnClick();
                }
            } else {
                moveMapTo(new LatLng(TORONTO_LAT, TORONTO_LONG), ResZoom.ZOOM_GROUP);
            }
        }
    }

    /**
     * Shows the map at the device's last known location, if there is one.
     */
    private boolean showMapByLocationService() {
        boolean hasLastLocation = true;
        LocationManager locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        // Empty Criteria with enabledOnly true gives the best enabled provider, or null when none
        // is enabled, in which case no location is read.
        String bestProvider = locationManager.getBestProvider(criteria, true);
        Location location = bestProvider != null ? locationManager.getLastKnownLocation(bestProvider) : null;

        if (location != null) {
            // Calling the listener method directly sends this location down the same path a live
            // update would take: store it, geocode it, centre the map and search.
            onLocationChanged(location);
            isGPSActive = true;
        } else {
            hasLastLocation = false;
            isGPSActive = false;
        }
        return hasLastLocation;
    }

    /**
     * In case, cannot get user location
     */
    private boolean showMapByUserData() {
        // Reads coordinates saved under "long" and "lat", drops a marker there and zooms in. If
        // either is missing or unparsable it returns false, and initFirstOfAll then falls back to
        // the default point.
        boolean shown = false;
        String sLong = L.getString(this, "long");
        String sLat = L.getString(this, "lat");
        if (sLong != null && sLat != null) {
            try {
                double longitude = Double.valueOf(sLong);
                double latitude = Double.valueOf(sLat);
                final LatLng latLng = new LatLng(latitude, longitude);
                mGoogleMap.addMarker(new MarkerOptions().position(latLng));
                moveMapTo(latLng, ResZoom.ZOOM_CHILD);
                shown = true;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return shown;
    }


    @Click(R.id.buttonSearch)
    void onSearchBtnClick(){
        // validate also copies the fields and may reset the search; nothing happens until the map
        // is ready.
        if(hasMapInit && validate()) {
            searchByLocation = false;

            // Whichever field has focus loses it and its soft keyboard is hidden before the
            // request starts.
            if(mEdtZipCode.hasFocus()) {
                mEdtZipCode.clearFocus();
                hideKeyboard(mEdtZipCode);
            }
            if(mEdtName.hasFocus()) {
                mEdtName.clearFocus();
                hideKeyboard(mEdtName);
            }
            // With GPS active the previous results may come from a location search, so they are
            // cleared rather than appended to.
            if(isGPSActive) {
                resetSearchData();
            }
            // A null position with searchByLocation just cleared makes loadRestaurants choose a
            // zip-code request.
            loadRestaurants(null);
        }
    }

    /**
     * An empty zip code puts an error on the field, focuses it and returns false without touching
     * the saved values. Otherwise it records both fields; the first search only records them,
     * while a changed zip or name resets the search. Example: zip A then zip B resets, whereas
     * pressing search again with the same values and no active GPS keeps the list and fetches the
     * next page.
     */
    boolean validate(){
        boolean valid;
        if(mEdtZipCode.getText().toString().equals("")){
            mEdtZipCode.setError("Zip Code is empty");
            mEdtZipCode.requestFocus();
            valid = false;
        } else {
            mZipCode = mEdtZipCode.getText().toString();
            mName = mEdtName.getText().toString();

            if(lastZipCode == null){
                lastZipCode = mZipCode;
            } else if(!mZipCode.equals(lastZipCode)) {
                lastZipCode = mZipCode;
                resetSearchData();
            }

            if(lastName == null){
                lastName = mName;
            } else if(!lastName.equals(mName)){
                lastName = mName;
                resetSearchData();
            }
            valid = true;
        }
        return valid;
    }

    /**
     * Adds one marker per restaurant in this page, titled with its name, with a snippet built from
     * the street line and first phone.
     */
    void addMapMarker(List<Restaurant> listRestaurants) {


        for(final Restaurant restaurant : listRestaurants){
            mGoogleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                // Use default InfoWindow frame
                @Override
                public View getInfoWindow(Marker args) {
                    return null;
                }

                // Defines the contents of the InfoWindow
                @Override
                public View getInfoContents(Marker args) {

                    // Build the contents in code
                    LinearLayout info = new LinearLayout(RestaurantActivity.this);
                    // Title in bold black and snippet in gray, both centred; a newline in the
                    // snippet puts the street and the phone on separate lines.
                    info.setOrientation(LinearLayout.VERTICAL);

                    // Title line
                    TextView tv_location = new TextView(RestaurantActivity.this);
                    tv_location.setTextColor(Color.BLACK);
                    tv_location.setGravity(Gravity.CENTER);
                    tv_location.setTypeface(null, Typeface.BOLD);
                    tv_location.setText(args.getTitle());

                    // Snippet line
                    TextView tv_snippet = new TextView(RestaurantActivity.this);
                    tv_snippet.setGravity(Gravity.CENTER);
                    tv_snippet.setTextColor(Color.GRAY);
                    tv_snippet.setText(args.getSnippet());

                    // Returning the view containing InfoWindow contents
                    info.addView(tv_location);
                    info.addView(tv_snippet);
                    return info;

                }
            });

            LatLng latLng = new LatLng(restaurant.address.latitude, restaurant.address.longitude);
            Marker marker = mGoogleMap.addMarker(new MarkerOptions().position(latLng).title(restaurant.name));
            // Without any phone the snippet is the street line alone, which may be null.
            String snippet = restaurant.address.street1;
            if (restaurant.phones != null && restaurant.phones.size() > 0) {
                // The snippet is the street line (when there is one), a newline, then the first
                // phone number.
                snippet = (snippet != null ? snippet + "\n" : "") + restaurant.phones.get(0).number;

                // The map keeps a single click listener, so setting it again on each pass leaves
                // one listener that does the same marker lookup.
                mGoogleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        // The phone is looked up by marker. Only markers for restaurants with at
                        // least one phone are put in the map; the others call nobody.
                        String phone = restaurantMarkerMap.get(marker);
                        if (phone != null) {
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
                            startActivity(intent);
                        }
                    }
                });
                // The map is created in showOnList before the first page's markers are added, so
                // it exists here.
                restaurantMarkerMap.put(marker, restaurant.phones.get(0).number);
            }
            marker.setSnippet(snippet);

        }
        // The camera goes to the first restaurant of the whole accumulated list, so loading
        // further pages keeps it on the first result.
        if(mLRestaurants != null && mLRestaurants.size() > 0) {
            moveMapTo(mLRestaurants.get(0), ResZoom.ZOOM_GROUP);
        }
    }
    /**
     * Created together with each new adapter, so after every reset it starts empty, matching the
     * cleared markers.
     */
    private HashMap<Marker, String> restaurantMarkerMap;


    void moveMapTo(Restaurant restaurant, ResZoom resZoom){
        LatLng latLng =  new LatLng(restaurant.address.latitude, restaurant.address.longitude);
        moveMapTo(latLng, resZoom);
    }

    /**
     * Centres instantly, then animates to the zoom level chosen by resZoom.
     */
    void moveMapTo(LatLng position, ResZoom resZoom){
        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLng(position));
        switch (resZoom){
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
     * Fetches the next page on a worker thread. The list reference is captured first, so
     * showOnList can tell whether a reset happened while the request was running. Example: the
     * user changes the zip code mid-request, the reset replaces mLRestaurants, and the old answer
     * is dropped.
     */
    @Background
    void loadRestaurants(LatLng latLng) {
        // The answer goes to the list of the search it was asked for.
        List<Restaurant> searchRestaurants = mLRestaurants;
        getNextPage();
        // Posted to the UI thread; showOnMap makes the view visible again once a page has arrived.
        hideNominateView();
        ConnectionInterface.RestaurantResponse response;
        // The list view may only be changed on the UI thread, so the loading footer is posted to
        // it.
        mListViewRes.post(new Runnable() {
            @Override
            public void run() {
                mListViewRes.showLoadingMore();
            }
        });
        try {
            // Zip search unless a position is given or a location search is already running; a
            // null or empty name selects the zip-only request. Each request sends the stored
            // "auth_token".
            if ((latLng == null && !searchByLocation)) {
                if (mName == null || mName.equals("")) {
                    response = RestService.getRestService().getRestaurantsByZip(
                            L.getString(this, "auth_token"), mZipCode, DEFAULT_DISTANCE, mPage, DEFAULT_PER_PAGE);
                } else {
                    response = RestService.getRestService().getRestaurantsByZipAndName(
                            L.getString(this, "auth_token"), mZipCode, mName, DEFAULT_DISTANCE, mPage, DEFAULT_PER_PAGE);
                }
            } else {
                // Later load-more calls pass null, and this flag keeps them in location mode,
                // falling back to mCurrentLatLng; longitude is passed before latitude.
                searchByLocation = true;
                if(latLng == null) {
                    latLng = mCurrentLatLng;
                }
                response = RestService.getRestService().getRestaurantsLatLong(
                        L.getString(this, "auth_token"), latLng.longitude, latLng.latitude, DEFAULT_DISTANCE, mPage, DEFAULT_PER_PAGE);

            }
            if (response != null) {
                showOnList(response.restaurants, searchRestaurants);
            }
        } catch (RetrofitError error) {
            // Network and HTTP failures go to the base class handler, and the loading footer is
            // hidden.
            handleTimeoutError(error);
            mListViewRes.post(new Runnable() {
                @Override
                public void run() {
                    mListViewRes.hideLoadingMore();
                }
            });
        }
    }


    /**
     * The first page of a search creates the adapter, the marker map and the load-more listener,
     * which calls loadRestaurants(null) and so continues the current search mode.
     */
    @UiThread
    void showOnList(List<Restaurant> listRestaurants, List<Restaurant> searchRestaurants) {
        // An answer to a search that a reset has since replaced is dropped.
        if(searchRestaurants != mLRestaurants) {
            return;
        }
        if(mAdapter == null) {
            mAdapter = new RestaurantAdapter();

            restaurantMarkerMap = new HashMap<>();
            mListViewRes.setLoadingMore(false);
            mListViewRes.setOnLoadMoreListener(new LoadMoreListView.OnMoreListener() {
                @Override
                public void onMoreAsked(int numberOfItems, int numberBeforeMore, int currentItemPos) {
                    loadRestaurants(null);
                }
            }, 5);
            mListViewRes.setAdapter(mAdapter);
        }
        // The flag is set inside addAll, so the empty page that sets it still goes through the
        // else branch; the listener is only removed when the next answer arrives.
        if(lastPage){
            mListViewRes.removeOnLoadMoreListener();
        } else {
            mLRestaurants.addAll(listRestaurants);
            mAdapter.notifyDataSetChanged();
            showOnMap(listRestaurants);
        }
        mListViewRes.hideLoadingMore();

        // Touches on the list ask its parent not to intercept, so the list scrolls inside the
        // ScrollView; returning false leaves normal list handling in place.
        mListViewRes.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
    }

    /**
     * Made visible each time a page has been shown on the map.
     */
    void showNominateView() {
        mTxtNominate.setVisibility(View.VISIBLE);
    }

    @UiThread
    void hideNominateView() {
        mTxtNominate.setVisibility(View.GONE);
    }

    void initNominateView() {
        // The string resource is rendered as HTML; a tap opens NominateActivity, which has no
        // @EActivity annotation and is started by its own class.
        mTxtNominate.setText(Html.fromHtml(getString(R.string.update_nominate_restaurant)));
        mTxtNominate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                L.startActivity(RestaurantActivity.this, NominateActivity.class);
            }
        });
    }

    @UiThread
    void showOnMap(List<Restaurant> listRestaurants){
        addMapMarker(listRestaurants);
        showNominateView();
    }

    /**
     * Order matters: the load-more listener is removed, the page counters are cleared, and a new
     * list replaces the old, so answers still in flight are dropped. The old adapter reads the
     * field, so the notify shows it empty. Markers are cleared, and the null adapter makes the
     * next showOnList rebuild the adapter, the listener and the marker map.
     */
    void resetSearchData(){
        mListViewRes.removeOnLoadMoreListener();
        mPage = 0;
        lastPage = false;
        mLRestaurants = new ArrayList<Restaurant>() {
            @Override
            public boolean addAll(Collection collection) {
                if(collection.size() == 0){
                    lastPage = true;
                }
                return super.addAll(collection);
            }
        };
        if(mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        mGoogleMap.clear();
        mAdapter = null;
    }

    void hideKeyboard(EditText v){
        InputMethodManager imm = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard shown for that field's window.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Stores the position, starts geocoding it in the background, centres the map at child zoom
     * and starts a location search.
     */
    @Override
    public void onLocationChanged(Location location) {
        mCurrentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        getZipCode(location);
        moveMapTo(mCurrentLatLng, ResZoom.ZOOM_CHILD);
        if(mCurrentLatLng != null) {
            loadRestaurants(mCurrentLatLng);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {
        // Provider callbacks only track isGPSActive, which decides whether a search-button press
        // resets the results.
        isGPSActive = true;
    }

    @Override
    public void onProviderDisabled(String provider) {
        isGPSActive = false;
    }

    /**
     * Runs in the background because the Geocoder lookup can block. It asks for one address; when
     * none comes back zipCode keeps its old value. The postal code may be null, and the field is
     * set on the UI thread.
     */
    @Background
    void getZipCode(Location location){
        //Get Zip code
        Geocoder geocoder;
        List<Address> addresses;
        geocoder = new Geocoder(this, Locale.getDefault());

        try {
            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses == null || addresses.isEmpty()) {
                return;
            }
            zipCode = addresses.get(0).getPostalCode();
            runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    mEdtZipCode.setText(zipCode);
                }
            });

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads mLRestaurants on every call rather than holding a copy, so after a reset it sees the
     * new list; the row id is the position.
     */
    class RestaurantAdapter extends TwoBackgroundAdapter {

        @Override
        public int getCount() {
            return mLRestaurants.size();
        }

        @Override
        public Object getItem(int position) {
            return mLRestaurants.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View onGetView(int position, View convertView, ViewGroup parent) {
            final Restaurant restaurant = (Restaurant) getItem(position);
            if(convertView == null) {
                LayoutInflater inflater = getLayoutInflater();
                convertView = inflater.inflate(R.layout.restaurant_list_item, parent, false);
            }
            // name, address
            TextView name = (TextView) convertView.findViewById(R.id.textViewResName);
            name.setText(restaurant.name);

            TextView address = (TextView) convertView.findViewById(R.id.textViewAddress);
            String street = "";
            // A null street line is shown as empty text.
            if(restaurant.address.street1 != null) street = restaurant.address.street1;
            address.setText(street);

            // distance
            TextView txtDistance = (TextView) convertView.findViewById(R.id.textViewDistance);
            // The service distance is rounded to one decimal: 3.14 gives Math.round(31.4) = 31, so
            // 3.1. When a device position is known it is replaced by the unrounded value from
            // Util.getDistance, which is also written back into the restaurant that the detail
            // screen receives.
            float roundDistance = Math.round(restaurant.address.distance * 10.0) / 10f;
            if(mCurrentLatLng != null) {
                double distance = Util.getDistance(mCurrentLatLng, new LatLng(restaurant.address.latitude, restaurant.address.longitude));
                roundDistance = (float) distance;
                restaurant.address.distance = roundDistance;
            }
            txtDistance.setText(String.valueOf(roundDistance) + " Miles");

            LinearLayout layoutCertification = (LinearLayout) convertView.findViewById(R.id.layoutCertification);
            // Recycled rows may still hold logos from an earlier restaurant, so the container is
            // emptied first.
            layoutCertification.removeAllViews();
            if(restaurant.tags != null && restaurant.tags.size() > 0 ){
                layoutCertification.setVisibility(View.VISIBLE);
                // One ImageView per tag, sized and spaced from dimension resources; Picasso loads
                // each logo into its view asynchronously.
                for(Restaurant.Tag tag: restaurant.tags) {
                    ImageView imageViewCertification = new ImageView(RestaurantActivity.this);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            getResources().getDimensionPixelSize(R.dimen.restaurant_certification_logo_size),
                            getResources().getDimensionPixelSize(R.dimen.restaurant_certification_logo_size));
                    int photoMargin = getResources().getDimensionPixelSize(R.dimen.restaurant_certified_margin);
                    layoutParams.setMargins(photoMargin, photoMargin, photoMargin, photoMargin);
                    imageViewCertification.setLayoutParams(layoutParams);
                    imageViewCertification.setScaleType(ImageView.ScaleType.FIT_XY);

                    Picasso.with(RestaurantActivity.this).load(tag.logo_url).into(imageViewCertification);
                    // Add all ImageViews to layoutCertification
                    layoutCertification.addView(imageViewCertification);
                }
            } else {
                layoutCertification.setVisibility(View.GONE);
            }

            return convertView;
        }
    }
}
