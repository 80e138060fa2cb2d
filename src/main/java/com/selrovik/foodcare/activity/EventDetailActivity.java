/*
 * Shows one event passed in the intent extra "event": its text, image and a map marker, plus
 * actions that open its web page and add it to the calendar. onCreate requests the map
 * asynchronously, and onMapReady reads the event and fills every view, so nothing is shown until
 * the map is ready. loadEvent and both click handlers read mEventItem, which is only set in
 * onMapReady, and moveMapTo needs mGoogleMap.
 */
package com.selrovik.foodcare.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.selrovik.foodcare.R;
import com.selrovik.foodcare.base.BaseActivity;
import com.selrovik.foodcare.model.EventItem;
import com.selrovik.foodcare.util.Util;
import com.squareup.picasso.Picasso;

import java.util.Date;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity
public class EventDetailActivity extends BaseActivity implements OnMapReadyCallback {
    private GoogleMap mGoogleMap;
    SupportMapFragment mMapFragment;
    EventItem mEventItem;

    @ViewById(R.id.imageViewEvent)
    ImageView mImgEvent;

    @ViewById(R.id.textViewEventName)
    TextView mTxtTitle;

    @ViewById(R.id.textViewEventCom)
    TextView mTxtSubTitle;

    @ViewById(R.id.textViewStart)
    TextView mTxtStart;

    @ViewById(R.id.textViewEnd)
    TextView mTxtEnd;

    @ViewById(R.id.textViewAddress)
    TextView mTxtAdd;

    @ViewById(R.id.textViewLocation)
    TextView mTxtLocation;

    @ViewById(R.id.textViewBody)
    TextView mTxtBody;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_detail);
        setActionbarTitle(getString(R.string.event_title));
        mMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mMapFragment.getMapAsync(this);

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        // The event is read here rather than in onCreate so the views and marker are filled in one
        // step once the map exists.
        mEventItem = (EventItem) getIntent().getSerializableExtra("event");

        loadEvent(mEventItem);
    }

    void loadEvent(EventItem eventItem) {
        mTxtTitle.setText(eventItem.title);
        mTxtSubTitle.setText(eventItem.owner);

        // Dates arrive with a literal T and Z and are shown as month name, day, year and 12-hour
        // time with an AM/PM marker.
        mTxtStart.setText("Start: " + Util.stringFromDate(
                Util.dateFromString(eventItem.start_dt, "yyyy-MM-dd'T'HH:mm:ss'Z'"), "MMMM dd, yyyy hh:mm a"));
        mTxtEnd.setText("End: " + Util.stringFromDate(
                Util.dateFromString(eventItem.end_dt, "yyyy-MM-dd'T'HH:mm:ss'Z'"), "MMMM dd, yyyy hh:mm a"));
        // Location name and two street lines go on separate lines; city, state and zip code form
        // one line below.
        mTxtAdd.setText(eventItem.address.location_name + "\n"
                + eventItem.address.street1 + "\n"
                + eventItem.address.street2);
        mTxtLocation.setText(eventItem.address.city + ", " + eventItem.address.state + ", " + eventItem.address.zipcode);

        mTxtBody.setText(eventItem.description);

        // The medium-size picture is loaded into the image view asynchronously.
        Picasso.with(this).load(eventItem.picture.medium).into(mImgEvent);
        // Coordinates are strings and are parsed with Double.valueOf; the marker and camera move
        // happen only when both are present.
        if (mEventItem.address.latitude != null && mEventItem.address.longitude != null) {
            moveMapTo(new LatLng(Double.valueOf(mEventItem.address.latitude), Double.valueOf(mEventItem.address.longitude)));
        }


    }

    @Click({R.id.buttonMore})
    void buttonReadMore() {
        // The event's url opens in whatever app handles viewing it.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mEventItem.url));
        startActivity(browserIntent);
    }

    void moveMapTo(LatLng position) {

        // Marker shows the event title and first street line.
        mGoogleMap.addMarker(new MarkerOptions()
                .position(position)
                .title(mEventItem.title)
                .snippet(mEventItem.address.street1));
        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLng(position));

        // Centers first, then animates to a fixed zoom of 15.
        mGoogleMap.animateCamera(CameraUpdateFactory.zoomTo(15));

    }

    /**
     * Opens the calendar app's insert screen prefilled with the event; times are sent as epoch
     * milliseconds. The RRULE makes the entry occur once.
     */
    @Click(R.id.textViewEventCalendar)
    void onTxtCalendarClick() {
        // Same pattern as loadEvent, so the calendar gets the instants that the screen shows.
        Date startDate = Util.dateFromString(mEventItem.start_dt, "yyyy-MM-dd'T'HH:mm:ss'Z'");
        Date endDate = Util.dateFromString(mEventItem.end_dt, "yyyy-MM-dd'T'HH:mm:ss'Z'");

        // The calendar app shows its insert screen and the user confirms; nothing is written
        // without that.
        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startDate.getTime())
                .putExtra(CalendarContract.Events.ALL_DAY, false)
                .putExtra(CalendarContract.Events.RRULE, "FREQ=YEARLY;COUNT=1")
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endDate.getTime())
                .putExtra(CalendarContract.Events.TITLE, mEventItem.title)
                .putExtra(CalendarContract.Events.DESCRIPTION, mEventItem.subTitle);
        startActivity(intent);
    }
}
