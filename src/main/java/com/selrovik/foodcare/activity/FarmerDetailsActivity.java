/*
 * Shows one farmer, passed in as the "data" extra, with its name, address, distance, schedule,
 * link buttons, a map marker, and read-only checklists of programs and products. Every view is
 * filled from onMapReady, because initActivity also draws the marker on mGoogleMap, so nothing is
 * shown until the map is ready. Each checklist is built by mapping Farmer boolean flags onto fixed
 * positions in a string-array resource. The link buttons open the farmer's URLs in a browser, and
 * submit sends an email holding the text typed into editTextMissing once it is non-empty.
 */
package com.selrovik.foodcare.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.selrovik.foodcare.R;
import com.selrovik.foodcare.base.BaseActivity;
import com.selrovik.foodcare.model.Condition;
import com.selrovik.foodcare.model.Farmer;
import com.selrovik.foodcare.view.ComboView;
import com.selrovik.foodcare.view.FCMapFragment;

import java.util.ArrayList;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity
public class FarmerDetailsActivity extends BaseActivity implements OnMapReadyCallback {
    public static final String TAG = FarmerDetailsActivity.class.getSimpleName();

    /**
     * hasMapInit becomes true in onMapReady.
     */
    boolean hasMapInit = false, isGPSActive = false;
    @ViewById
    ImageButton buttonFacebook, buttonTwitter;
    @ViewById
    Button buttonWebsite;
    @ViewById(R.id.textViewName)
    TextView mTxtResName;
    @ViewById(R.id.textViewAddress)
    TextView mTxtResAdd;
    @ViewById(R.id.textViewDistance)
    TextView mTxtDistance;
    @ViewById
    TextView textViewSchedule;
    @ViewById
    EditText editTextMissing;
    @ViewById
    LinearLayout layoutItems, layoutItems2, layoutCommunityPrograms1, layoutCommunityPrograms2;
    @ViewById(R.id.viewScroll)
    ScrollView mScrollView;
    /**
     * Assigned in initActivity; it stays null until the map is ready, and the click handlers read
     * it.
     */
    Farmer mFarmer;
    GoogleMap mGoogleMap;
    FCMapFragment mMapFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_farmer_details);
        setActionbarTitle(getString(R.string.title_activity_farmer));
        // The map callback calls initActivity, which fills in the rest of the screen.
        initMapFragment();
    }

    private void initActivity() {
        // The caller must put a Farmer under "data"; every field below is read from it.
        mFarmer = (Farmer) getIntent().getSerializableExtra("data");
        mTxtResName.setText(mFarmer.name);
        // street1 is preferred and street2 is the fallback; the address stays empty when both are
        // null.
        String address = "";
        if (mFarmer.address.street1 == null) {
            if (mFarmer.address.street2 != null)
                address = mFarmer.address.street2;
        } else address = mFarmer.address.street1;

        // The city is appended only when a street exists, e.g. "12 Main St" and "Springfield" give
        // "12 Main St, Springfield". With no street, the address view keeps its layout text.
        if (!address.equals("")) {
            address += (mFarmer.address.city != null && !mFarmer.address.city.equals("") ? ", " + mFarmer.address.city : "");
            mTxtResAdd.setText(address);
        }
        // Rounds to one decimal place: 3.46 becomes 34.6, rounds to 35, and divided by 10 gives
        // 3.5.
        float distance = Math.round(mFarmer.address.distance * 10.0) / 10.0F;
        mTxtDistance.setText(String.valueOf(distance) + " Miles");
        if (mFarmer.schedule_text != null && mFarmer.schedule_text.length() > 0) {
            textViewSchedule.setText(mFarmer.schedule_text);
            textViewSchedule.setVisibility(View.VISIBLE);
        } else
            textViewSchedule.setVisibility(View.GONE);

        // Each link button is visible only for a non-null, non-empty URL, so its click handler
        // below runs only when there is a URL to open.
        if (mFarmer.url != null && mFarmer.url.length() > 0)
            buttonWebsite.setVisibility(View.VISIBLE);
        else
            buttonWebsite.setVisibility(View.GONE);

        if (mFarmer.facebook_url != null && mFarmer.facebook_url.length() > 0)
            buttonFacebook.setVisibility(View.VISIBLE);
        else
            buttonFacebook.setVisibility(View.GONE);

        if (mFarmer.twitter_url != null && mFarmer.twitter_url.length() > 0)
            buttonTwitter.setVisibility(View.VISIBLE);
        else
            buttonTwitter.setVisibility(View.GONE);

        // Unlike event addresses, these coordinates are used directly as numbers.
        LatLng latLng = new LatLng(mFarmer.address.latitude, mFarmer.address.longitude);
        mGoogleMap.addMarker(new MarkerOptions().position(latLng).title(mFarmer.name)
                .snippet(mFarmer.address.street1));
        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
        mGoogleMap.animateCamera(CameraUpdateFactory.zoomTo(15));
        // The checklists are built last, after mFarmer has been read.
        displayCheckList();
    }

    private void initMapFragment() {
        FCMapFragment mapFragment = (FCMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        // The touch listener stops the surrounding ScrollView from intercepting the gesture, so
        // drags pan the map instead of scrolling the page.
        mapFragment.setListener(new FCMapFragment.OnTouchListener() {
            @Override
            public void onTouch() {
                mScrollView.requestDisallowInterceptTouchEvent(true);
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        hasMapInit = true;
        // All views are populated here rather than in onCreate, because initActivity needs
        // mGoogleMap.
        initActivity();
    }

    /**
     * Builds four read-only ComboViews. Each Condition gets one SubCondition per entry of its
     * string array, and flags are then marked preChecked by index. The order of the flags must
     * match the resource order, and each array needs enough entries for the indices used (2, 2, 15
     * and 15), or get throws IndexOutOfBoundsException.
     */
    private void displayCheckList() {
        Condition communityList = new Condition();
        communityList.name = getString(R.string.farmer_community_programs);
        // Allows several boxes to appear checked at once.
        communityList.allow_multiple_sub_conditions = true;
        communityList.sub_conditions = new ArrayList<Condition.SubCondition>();
        String[] typeOfPrograms = getResources().getStringArray(R.array.farmer_community_programs_list1);

        for (String type : typeOfPrograms) {
            Condition.SubCondition temp = new Condition.SubCondition();
            temp.name = type;
            communityList.sub_conditions.add(temp);
        }

        // Index 0 is the SNAP entry and index 1 is the WIC participation entry of the first
        // programs array.
        if (mFarmer.snap)
            communityList.sub_conditions.get(0).preChecked = true;
        if (mFarmer.wic_participation)
            communityList.sub_conditions.get(1).preChecked = true;


        // The ComboView is built after preChecked is set, so it shows the farmer's state.
        ComboView communityComboView = new ComboView(this, communityList);
        // Display only: the user cannot toggle any box.
        setNonClickable(communityComboView);
        layoutCommunityPrograms1.addView(communityComboView);

        Condition communityList2 = new Condition();
        // Continues the programs checklist in a second layout, with a blank name.
        communityList2.name = "";
        communityList2.allow_multiple_sub_conditions = true;
        communityList2.sub_conditions = new ArrayList<Condition.SubCondition>();
        String[] typeOfPrograms2 = getResources().getStringArray(R.array.farmer_community_programs_list2);

        for (String type : typeOfPrograms2) {
            Condition.SubCondition temp = new Condition.SubCondition();
            temp.name = type;
            communityList2.sub_conditions.add(temp);
        }
        if (mFarmer.sfmnp)
            communityList2.sub_conditions.get(0).preChecked = true;
        if (mFarmer.wic_cash)
            communityList2.sub_conditions.get(1).preChecked = true;

        ComboView communityComboView2 = new ComboView(this, communityList2);
        setNonClickable(communityComboView2);
        layoutCommunityPrograms2.addView(communityComboView2);


        Condition itemList = new Condition();
        itemList.name = getString(R.string.farmer_view_item);
        itemList.allow_multiple_sub_conditions = true;
        itemList.sub_conditions = new ArrayList<Condition.SubCondition>();
        String[] typeOfItemss = getResources().getStringArray(R.array.farmer_community_items_list);

        for (String type : typeOfItemss) {
            Condition.SubCondition temp = new Condition.SubCondition();
            temp.name = type;
            itemList.sub_conditions.add(temp);
        }
        // Fifteen product flags map to indices 0 to 14 of farmer_community_items_list, in
        // alphabetical order.
        if (mFarmer.baked_goods)
            itemList.sub_conditions.get(0).preChecked = true;
        if (mFarmer.beans)
            itemList.sub_conditions.get(1).preChecked = true;
        if (mFarmer.cheese)
            itemList.sub_conditions.get(2).preChecked = true;
        if (mFarmer.coffee)
            itemList.sub_conditions.get(3).preChecked = true;
        if (mFarmer.crafts)
            itemList.sub_conditions.get(4).preChecked = true;
        if (mFarmer.eggs)
            itemList.sub_conditions.get(5).preChecked = true;
        if (mFarmer.flowers)
            itemList.sub_conditions.get(6).preChecked = true;
        if (mFarmer.fruit)
            itemList.sub_conditions.get(7).preChecked = true;
        if (mFarmer.grains)
            itemList.sub_conditions.get(8).preChecked = true;
        if (mFarmer.herbs)
            itemList.sub_conditions.get(9).preChecked = true;
        if (mFarmer.honey)
            itemList.sub_conditions.get(10).preChecked = true;
        if (mFarmer.jams)
            itemList.sub_conditions.get(11).preChecked = true;
        if (mFarmer.juices)
            itemList.sub_conditions.get(12).preChecked = true;
        if (mFarmer.maple)
            itemList.sub_conditions.get(13).preChecked = true;
        if (mFarmer.meat)
            itemList.sub_conditions.get(14).preChecked = true;

        ComboView itemsComboView = new ComboView(this, itemList);
        setNonClickable(itemsComboView);
        layoutItems.addView(itemsComboView);


        Condition itemList2 = new Condition();
        itemList2.name = "";
        itemList2.allow_multiple_sub_conditions = true;
        itemList2.sub_conditions = new ArrayList<Condition.SubCondition>();
        String[] typeOfItemss2 = getResources().getStringArray(R.array.farmer_community_items_list2);

        for (String type : typeOfItemss2) {
            Condition.SubCondition temp = new Condition.SubCondition();
            temp.name = type;
            itemList2.sub_conditions.add(temp);
        }
        // The second product array takes the next fifteen flags, again at indices 0 to 14.
        if (mFarmer.mushrooms)
            itemList2.sub_conditions.get(0).preChecked = true;
        if (mFarmer.nursery)
            itemList2.sub_conditions.get(1).preChecked = true;
        if (mFarmer.nuts)
            itemList2.sub_conditions.get(2).preChecked = true;
        if (mFarmer.organic)
            itemList2.sub_conditions.get(3).preChecked = true;
        if (mFarmer.pet_food)
            itemList2.sub_conditions.get(4).preChecked = true;
        if (mFarmer.plants)
            itemList2.sub_conditions.get(5).preChecked = true;
        if (mFarmer.poultry)
            itemList2.sub_conditions.get(6).preChecked = true;
        if (mFarmer.prepared)
            itemList2.sub_conditions.get(7).preChecked = true;
        if (mFarmer.seafood)
            itemList2.sub_conditions.get(8).preChecked = true;
        if (mFarmer.soap)
            itemList2.sub_conditions.get(9).preChecked = true;
        if (mFarmer.tofu)
            itemList2.sub_conditions.get(10).preChecked = true;
        if (mFarmer.trees)
            itemList2.sub_conditions.get(11).preChecked = true;
        if (mFarmer.vegetables)
            itemList2.sub_conditions.get(12).preChecked = true;
        if (mFarmer.wild_harvested)
            itemList2.sub_conditions.get(13).preChecked = true;
        if (mFarmer.wine)
            itemList2.sub_conditions.get(14).preChecked = true;

        ComboView itemsComboView2 = new ComboView(this, itemList2);
        setNonClickable(itemsComboView2);
        layoutItems2.addView(itemsComboView2);
    }

    @Click
    void buttonWebsite() {
        // Only reachable while buttonWebsite is visible, which requires a non-empty url.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mFarmer.url));
        startActivity(browserIntent);
    }

    @Click
    void buttonTwitter() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mFarmer.twitter_url));
        startActivity(browserIntent);
    }

    @Click
    void buttonFacebook() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mFarmer.facebook_url));
        startActivity(browserIntent);
    }

    @Click
    void buttonSubmit() {
        if (validate()) {
            // ACTION_SEND with a text/plain body addressed to the farmer_email_address resource.
            Intent email = new Intent(Intent.ACTION_SEND);
            email.setType("text/plain");
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.farmer_email_address)});
            email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.farmer_email_subject));
            // The body is a fixed request naming the farmer, two blank lines, then the user's
            // text.
            StringBuilder emailMessage = new StringBuilder("Please update the " + mFarmer.name + " and add the content from the text box. ");
            emailMessage.append("\n\n").append("\n" + editTextMissing.getText().toString());
            email.putExtra(Intent.EXTRA_TEXT, emailMessage.toString());

            try {
                // A chooser lets the user pick a mail app; the catch shows a dialog when no app
                // can handle the intent.
                startActivity(Intent.createChooser(email, "Select email client"));
            } catch (ActivityNotFoundException ex) {
                mAlBuilder.setMessage("There are no email clients installed")
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        }
    }

    /**
     * The only rule is a non-empty field, so a single space passes; on failure it shows the error
     * on the field and focuses it.
     */
    boolean validate() {
        boolean isValid = true;

        if (editTextMissing.getText().toString().length() < 1) {
            editTextMissing.setError(getString(R.string.farmer_missing));
            editTextMissing.requestFocus();
            isValid = false;
        }

        return isValid;
    }

    /**
     * Recurses depth-first, clearing clickable on the view and on every descendant; null input is
     * ignored.
     */
    public void setNonClickable(View view) {
        if (view != null) {
            view.setClickable(false);

            if (view instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) view;

                for (int i = 0; i < vg.getChildCount(); i++) {
                    setNonClickable(vg.getChildAt(i));
                }

            }
        }
    }

    /**
     * Marks the tapped name as selected; a TextView set to marquee ellipsizing only scrolls while
     * it is selected.
     */
    @Click
    void textViewName(View view) {
        view.setSelected(true);
    }

    @Click
    void textViewAddress(View view) {
        view.setSelected(true);
    }
}
