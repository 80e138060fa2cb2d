/*
 * Shows a paged list of events beside a Google map. Once the map is ready, it centres on the last
 * known device location, or on the saved "lat"/"long" preferences, and then loads the first page.
 * Each later page is requested by the list's load-more listener. Tapping an event moves the map to
 * the event's coordinates if they are known, shows a toast, and opens the detail screen after
 * mDelay milliseconds; block stops further taps from queueing another navigation meanwhile.
 * Coordinates the server leaves empty are filled in by geocoding the address in the background.
 */
package com.selrovik.foodcare.activity;

import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.selrovik.foodcare.R;
import com.selrovik.foodcare.base.BaseActivity;
import com.selrovik.foodcare.base.RestService;
import com.selrovik.foodcare.base.TwoBackgroundAdapter;
import com.selrovik.foodcare.model.Coordinate;
import com.selrovik.foodcare.model.EventItem;
import com.selrovik.foodcare.util.Util;
import com.raltaren.superlistview.OnMoreListener;
import com.raltaren.superlistview.SuperListview;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;

import net.louislam.android.L;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import retrofit.RetrofitError;

@EActivity
public class EventsActivity extends BaseActivity implements OnMapReadyCallback {

    /**
     * List view with load-more support; its rows come from mEventsData through EventsAdapter.
     */
    @ViewById(R.id.listViewEvents)
    SuperListview mLvEvents;
    /**
     * Stays null until the first page arrives; displayData uses that null to decide whether to set
     * up the list or only refresh it.
     */
    EventsAdapter mAdapter;
    ArrayList<EventItem> mEventsData;

    /**
     * Page size sent with every request.
     */
    public static final int PER_PAGE = 10;
    /**
     * Number of the next page to request, starting at 1; displayData increments it after each page
     * arrives.
     */
    int page;
    GoogleMap mGoogleMap;
    /**
     * Event handed to mREventsDetail; it is set just before that runnable is posted.
     */
    EventItem mCurrentEventItem;
    SupportMapFragment mMapFragment;
    /**
     * True from an accepted tap until mREventsDetail runs, so taps made during the delay are
     * ignored.
     */
    boolean block = false;

    /**
     * Runs mDelay ms after a tap and clears block only after starting the detail screen, so the
     * next tap is accepted again only after navigation.
     */
    Runnable mREventsDetail = new Runnable() {
        @Override
        public void run() {
            Bundle extras = new Bundle();
            extras.putSerializable("event", mCurrentEventItem);
            L.startActivity(EventsActivity.this, EventDetailActivity_.class, 0, extras);
            block = false;
        }
    };
    Handler mHandler;
    /**
     * Delay in milliseconds between a tap and navigation; 1500 leaves 1.5 s to see the map move to
     * the event.
     */
    int mDelay = 1500;
    /**
     * Created once here and shown again on each accepted tap.
     */
    Toast mToast;
    /**
     * Set by the addAll override once an empty page arrives; displayData then removes the
     * load-more listener.
     */
    boolean lastPage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_events);
        mHandler = new Handler();
        mToast = Toast.makeText(this, "Navigating to event detail", Toast.LENGTH_SHORT);
        setActionbarTitle(getString(R.string.events_details));

        mAdapter = null;
        page = 1;
        mEventsData = new ArrayList<EventItem>() {
            @Override
            public boolean addAll(Collection<? extends EventItem> collection) {
                // An empty page means there are no more events to load
                if (collection.size() == 0)
                    lastPage = true;
                return super.addAll(collection);
            }
        };
        // The first events request is made from onMapReady, so nothing loads before the map
        // exists.
        initMapFragment();
    }

    @AfterViews
    void initViews() {
        mLvEvents.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!block) {
                    EventItem eventItem = (EventItem) mAdapter.getItem(position);
                    // Coordinates are stored as strings. Only an item with both of them moves the
                    // map; otherwise the map stays where it was, but navigation still proceeds.
                    if (eventItem.address.latitude != null && eventItem.address.longitude != null) {
                        LatLng latLng = new LatLng(Double.valueOf(eventItem.address.latitude), Double.valueOf(eventItem.address.longitude));
                        moveMapTo(eventItem, latLng);
                    }

                    block = true;
                    mCurrentEventItem = eventItem;
                    mHandler.postDelayed(mREventsDetail, mDelay);
                    mToast.show();
                }
            }
        });
        mEventsData = new ArrayList<EventItem>();
    }

    void initMapFragment() {
        mMapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mMapFragment.getMapAsync(this);
    }

    /**
     * Runs off the UI thread and loads page number `page` with PER_PAGE items; displayData adds
     * them to the list on the UI thread.
     */
    @Background
    void getEvents() {
        try {
            // The token comes from the stored "auth_token" preference, and only the
            // hometown_events list of the response is passed on.
            displayData(RestService.getRestService().getAllEvents(L.getString(this, "auth_token"), page, PER_PAGE).hometown_events);
        } catch (RetrofitError error) {
            // displayData is skipped on failure, so page is not incremented and the same page is
            // requested on the next load-more.
            handleTimeoutError(error);
        }
    }

    /**
     * Adds the page to the list. Each getCoorinateForItem call is asynchronous, so coordinates can
     * arrive after the list is shown. The loop covers the whole list, so earlier items still
     * lacking a latitude are requested again on every page.
     * The first call creates the adapter and attaches the load-more listener, which asks for more
     * when 5 items remain. Later calls either refresh the list or detach the listener once an
     * empty page has arrived.
     */
    @UiThread
    void displayData(ArrayList<EventItem> events) {
        // Goes through the addAll override, which is where lastPage is set.
        mEventsData.addAll(events);
        for (int i = 0; i < mEventsData.size(); i++) {
            EventItem eventItem = mEventsData.get(i);
            if (eventItem.address.latitude == null) {
                getCoorinateForItem(eventItem);
            }
        }
        if (mAdapter == null) {
            mAdapter = new EventsAdapter();
            mLvEvents.setLoadingMore(false);
            mLvEvents.setAdapter(mAdapter);
            mLvEvents.setupMoreListener(new OnMoreListener() {
                @Override
                public void onMoreAsked(int numberOfItems, int numberBeforeMore, int currentItemPos) {
                    getEvents();
                }
            }, 5);
        } else {
            if (lastPage) {
                mLvEvents.removeMoreListener();
            } else
                mAdapter.notifyDataSetChanged();
            // Hides the spinner the list shows while more items are loading.
            mLvEvents.hideMoreProgress();
        }
        // Incremented for empty pages too.
        page++;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        mGoogleMap.getUiSettings().setScrollGesturesEnabled(true);
        mGoogleMap.setMyLocationEnabled(false);

        LatLng latLng = getLastLocation();
        if (latLng != null) {
            moveMapTo(null, latLng);
        } else {
            // Fallback when there is no cached fix; both preferences must hold numeric strings,
            // because Double.valueOf throws on anything else.
            latLng = new LatLng(Double.valueOf(L.getString(this, "lat")),
                    Double.valueOf(L.getString(this, "long")));
            moveMapTo(null, latLng);
        }
        getEvents();
    }

    void moveMapTo(EventItem eventItem, LatLng latLng) {
        // Clearing first leaves at most one marker on the map.
        mGoogleMap.clear();
        // A null item only recentres the map without a marker; onMapReady uses this for the
        // starting location.
        if (eventItem != null)
            mGoogleMap.addMarker(new MarkerOptions().position(latLng).title(eventItem.title)
                    .snippet(eventItem.address.street1));
        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
        // The camera jumps to the point first, then animates the zoom to street level (15).
        mGoogleMap.animateCamera(CameraUpdateFactory.zoomTo(15));
    }

    /**
     * Uses the best enabled provider. Returns null when no provider is enabled or that provider
     * has no cached fix.
     */
    LatLng getLastLocation() {
        LocationManager locationManager= (LocationManager) getSystemService(LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        // Empty Criteria with enabledOnly set to true: any provider the user has switched on may
        // be chosen.
        String provider = locationManager.getBestProvider(criteria, true);
        Location location = provider != null ? locationManager.getLastKnownLocation(provider) : null;
        if (location == null)
            return null;
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    /**
     * Joins the address parts with ", " and URL-encodes them for the geocoding lookup. The result
     * is written back into the item as strings, for example 40.71 becomes "40.71". An address the
     * geocoder cannot place keeps no coordinates.
     */
    @Background
    void getCoorinateForItem(EventItem eventItem) {
        String address = eventItem.address.street1 + ", " + eventItem.address.street2
                + ", " + eventItem.address.city + ", " + eventItem.address.state + ", " + eventItem.address.zipcode;
        Coordinate coordinate = Util.getLatLongFromAddress(URLEncoder.encode(address));
        if (coordinate == null) {
            return;
        }
        // Appending "" turns the double into a string, so later passes of displayData see a
        // non-null latitude and skip this item.
        eventItem.address.longitude = coordinate.longitude + "";
        eventItem.address.latitude = coordinate.latitude + "";
    }

    /**
     * Reads mEventsData directly, so new pages appear once notifyDataSetChanged is called.
     */
    private class EventsAdapter extends TwoBackgroundAdapter {
        @Override
        public int getCount() {
            return mEventsData.size();
        }

        @Override
        public Object getItem(int position) {
            return mEventsData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mEventsData.get(position).id;
        }

        @Override
        public View onGetView(int index, View convertView, ViewGroup parent) {
            // Inflates a row only when the list has no recycled view to reuse.
            if (convertView == null)
                convertView = getLayoutInflater().inflate(R.layout.event_item, parent, false);
            EventItem item = mEventsData.get(index);

            TextView textViewName = (TextView) convertView.findViewById(R.id.textViewName);
            textViewName.setText(item.title);

            TextView textViewOwner = (TextView) convertView.findViewById(R.id.textViewOwner);
            textViewOwner.setText(item.owner);

            TextView textViewStart = (TextView) convertView.findViewById(R.id.textViewStart);
            // Parses start_dt as a UTC timestamp with a literal 'Z' and shows it as full month
            // name, day, year and 12-hour time with AM/PM.
            textViewStart.setText(Util.stringFromDate(Util.dateFromString(item.start_dt, "yyyy-MM-dd'T'HH:mm:ss'Z'"), "MMMM dd, yyyy hh:mm a"));
            return convertView;
        }
    }
}
