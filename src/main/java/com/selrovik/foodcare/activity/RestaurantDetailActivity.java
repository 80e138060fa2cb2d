/*
 * Shows one restaurant: its name, address, distance, a map marker with an info window, and its
 * dish list. onCreate loads the layout and asks for the map asynchronously. Only when onMapReady
 * delivers the map does initActivity read the restaurant from the intent, fill the header and set
 * up the marker. loadRestaurant then fetches the full record off the UI thread, and showData binds
 * the dish list. Tapping a dish opens its detail screen.
 */
package com.selrovik.foodcare.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.selrovik.foodcare.base.RestService;
import com.selrovik.foodcare.base.TwoBackgroundAdapter;
import com.selrovik.foodcare.model.NutritionInfo;
import com.selrovik.foodcare.model.Restaurant;
import com.squareup.picasso.Picasso;

import net.louislam.android.L;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

import retrofit.RetrofitError;

@EActivity
public class RestaurantDetailActivity extends BaseActivity implements
		OnMapReadyCallback {
	
	public final static String TAG = RestaurantDetailActivity.class.getSimpleName();
	
	@ViewById(R.id.textViewName)
	TextView mTxtResName;
	@ViewById(R.id.textViewAddress)
	TextView mTxtResAdd;
	@ViewById(R.id.textViewDistance)
	TextView mTxtDistance;
	@ViewById(R.id.listViewDishes)
	ListView mLvDishes;
	
	/**
	 * Starts as the restaurant passed in the intent and is then replaced by the fetched record;
	 * the adapter reads dishes from whichever object it holds at the time.
	 */
	Restaurant mRestaurant;
	
	SupportMapFragment mMapFragment;
	/**
	 * Set only in onMapReady; initActivity dereferences it, so initActivity must not run before
	 * that callback.
	 */
	GoogleMap mGoogleMap;
	
	DishesAdapter mAdapter;
	
	boolean hasMapInit = false; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_res_detail);
		setActionbarTitle("Restaurant Menu");
		
		// Runs after setContentView so the map fragment can be found in the inflated layout.
		initMapFragment();
	}
	
	@AfterViews
	void afterViews() {
		mLvDishes.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Restaurant.Dish dish = (Restaurant.Dish) parent.getItemAtPosition(position);
				// Copies the restaurant name onto the dish so the detail screen receives it inside
				// the single serialized dish.
				dish.res_name = mRestaurant.name;
				
				Bundle bd = new Bundle();
				bd.putSerializable("res_dish", dish);
				
				L.startActivity(RestaurantDetailActivity.this, DetailActivity_.class, 0, bd);
			}
		});
	}
	
	private void initActivity() {
		
		// Expects a Restaurant under the "data" extra; its id is later used to fetch the full
		// record.
		mRestaurant = (Restaurant) getIntent().getSerializableExtra("data");
		
		mTxtResName.setText(mRestaurant.name);
		
		String resAdd = "";
		
		// street1 wins over street2. With neither, resAdd stays empty, the city is not appended
		// and the address view keeps its layout text. For example, street1 null, street2 "5 Elm"
		// and city "Dover" give "5 Elm, Dover".
		if (mRestaurant.address.street1 == null) {
			if (mRestaurant.address.street2 != null) {
				resAdd = mRestaurant.address.street2;
			}
		} else {
			resAdd = mRestaurant.address.street1;
		}
		
		if (!resAdd.equals("")) {
			resAdd += (mRestaurant.address.city != null && !mRestaurant.address.city.equals(""))? (", " + mRestaurant.address.city) : "";
			
			mTxtResAdd.setText(resAdd);
		}
		
		// distance rounded to one decimal place
		float distance = Math.round(mRestaurant.address.distance * 10.0) / 10.0f;
		// For example, 3.46 becomes Math.round(34.6) = 35, then 3.5, shown as "3.5 Miles".
		mTxtDistance.setText(String.valueOf(distance) + " Miles");
		
		LatLng mapAdd = new LatLng(mRestaurant.address.latitude, mRestaurant.address.longitude);
		
		// The snippet starts with the street the header shows.
		String snippetStr = mRestaurant.address.street1 != null ? mRestaurant.address.street1 : mRestaurant.address.street2;
		MarkerOptions options = new MarkerOptions()
			.position(mapAdd)
			.title(mRestaurant.name);
		
		if (mRestaurant.phones != null && mRestaurant.phones.size() > 0) {
			// Appends the first phone number on a new line, or uses it alone when there is no
			// street. Without phones the snippet may stay null and no call listener is set.
			snippetStr = (snippetStr != null ? snippetStr + "\n" : "") + mRestaurant.phones.get(0).number;
			mGoogleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
				
				@Override
				public void onInfoWindowClick(Marker arg0) {
					// Dials the first number directly with ACTION_CALL when the marker's info
					// window is tapped.
					Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mRestaurant.phones.get(0).number));
					RestaurantDetailActivity.this.startActivity(call);
				}
			});
		}
		
		options.snippet(snippetStr);
		mGoogleMap.addMarker(options);
		
		mGoogleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
			
			@Override
			public View getInfoWindow(Marker arg0) {
				// Returning null here keeps the default window frame and takes its inside from
				// getInfoContents.
				return null;
			}
			
			@Override
			public View getInfoContents(Marker marker) {
				// Builds a vertical pair of centred TextViews so the multi-line snippet shows
				// under a bold title.
				LinearLayout llt = new LinearLayout(RestaurantDetailActivity.this);
				llt.setOrientation(LinearLayout.VERTICAL);
				
				TextView title = new TextView(RestaurantDetailActivity.this);
				title.setTextColor(Color.BLACK);
				title.setGravity(Gravity.CENTER);
				title.setTypeface(null, Typeface.BOLD);
				title.setText(marker.getTitle());
				
				TextView snippet = new TextView(RestaurantDetailActivity.this);
				snippet.setGravity(Gravity.CENTER);
				snippet.setTextColor(Color.GRAY);
				snippet.setText(marker.getSnippet());
				
				llt.addView(title);
				llt.addView(snippet);
				
				return llt;
			}
		});
		
		// Centres on the restaurant at once, then animates the zoom to level 15.
		mGoogleMap.moveCamera(CameraUpdateFactory.newLatLng(mapAdd));
		mGoogleMap.animateCamera(CameraUpdateFactory.zoomTo(15));
		
		// Started last, so the header and marker already show the intent data while the full
		// record loads.
		loadRestaurant();
	}
	
	private void initMapFragment() {
		mMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		// The callback is this activity's onMapReady, which drives the rest of the setup.
		mMapFragment.getMapAsync(this);
	}

	@Override
	public void onMapReady(GoogleMap gMap) {
		mGoogleMap = gMap;
		hasMapInit = true;
		
		initActivity();
	}
	
	@Background
	void loadRestaurant() {
		showWaiting();
		
		try {
			// This runs on a background thread with the id from the intent. showData runs only on
			// success; any RetrofitError goes to handleTimeoutError instead and lifts the overlay.
			mRestaurant = RestService.getRestService().getRestaurant(mRestaurant.id, L.getString(RestaurantDetailActivity.this, "auth_token"));
			
			showData();
		} catch (RetrofitError e) {
			handleTimeoutError(e);
			dismissWaiting();
		}
	}
	
	@UiThread
	void showData() {
		// The adapter is created only after the fetch, since getCount reads dishes from the
		// fetched record.
		mAdapter = new DishesAdapter();
		mLvDishes.setAdapter(mAdapter);
		
		dismissWaiting();
	}
	
	class DishesAdapter extends TwoBackgroundAdapter {

		@Override
		public int getCount() {
			return mRestaurant.dishes.size();
		}

		@Override
		public Object getItem(int position) {
			return mRestaurant.dishes.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are list positions, not dish identifiers.
			return position;
		}

		@Override
		public View onGetView(int position, View convertView,
				ViewGroup parent) {
			
			Restaurant.Dish dish = (Restaurant.Dish) getItem(position);
			LayoutInflater lf = RestaurantDetailActivity.this.getLayoutInflater();
			View v = null;
			
			// More than one tag picks the multi-tag row layout; zero or one tag uses the plain
			// layout. A fresh row is inflated on every call.
			if (dish.tags != null && dish.tags.size() > 1) {
				v = lf.inflate(R.layout.list_dishes_item_multi_tags, parent, false);
			} else {
				v = lf.inflate(R.layout.list_dishes_item, parent, false);
			}
			
			ImageView imgWarn = (ImageView) v.findViewById(R.id.imageViewWarnImg);
			// The warning icon is chosen from the dish's score.
			imgWarn.setImageResource(NutritionInfo.createDishWarning(dish.score).imageId);
			
			TextView title = (TextView) v.findViewById(R.id.textViewDishName);
			title.setText(dish.name);
			
			LinearLayout layoutCf = (LinearLayout) v.findViewById(R.id.layoutCertification);
			// Cleared before adding logos so the row holds exactly one image per tag.
			layoutCf.removeAllViews();
			if (dish.tags != null && dish.tags.size() > 0) {
				layoutCf.setVisibility(View.VISIBLE);
				
				for (Restaurant.Tag t : dish.tags) {
					ImageView iv = new ImageView(RestaurantDetailActivity.this);
					// Each logo is a square sized by the certification logo dimension, with the
					// same margin on all four sides; Picasso fills it from the tag's logo URL.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							getResources().getDimensionPixelSize(R.dimen.restaurant_certification_logo_size), 
							getResources().getDimensionPixelSize(R.dimen.restaurant_certification_logo_size));
					int mg = getResources().getDimensionPixelSize(R.dimen.restaurant_certified_margin);
					params.setMargins(mg, mg, mg, mg);
					iv.setLayoutParams(params);
					iv.setScaleType(ImageView.ScaleType.FIT_XY);
					
					Picasso.with(RestaurantDetailActivity.this).load(t.logo_url).into(iv);
					
					layoutCf.addView(iv);
				}
			} else {
				// With no tags the logo strip takes no space in the row.
				layoutCf.setVisibility(View.GONE);
			}
			
			return v;
		}
		
	}
	
}
