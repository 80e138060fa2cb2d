/*
 * Robolectric tests start the restaurant and farmers-market screens the way the home screen does,
 * then follow each intent they start into detail, dish, nominate, phone, link and email screens.
 * Most tests start an activity from an intent, then use waitUntil to wait until its ListView shows
 * a given row count with its load-more flag clear. Map checks read the markers and info-window
 * listener from GoogleMap's private fields by reflection. Searches fill the zip and name boxes and
 * click search; location tests set the GPS provider's last known fix before the screen is built.
 */
package com.selrovik.foodcare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.selrovik.foodcare.activity.DetailActivity_;
import com.selrovik.foodcare.activity.DisplayFarmersActivity_;
import com.selrovik.foodcare.activity.FarmerDetailsActivity_;
import com.selrovik.foodcare.activity.NominateActivity;
import com.selrovik.foodcare.activity.RestaurantActivity_;
import com.selrovik.foodcare.activity.RestaurantDetailActivity_;
import com.selrovik.foodcare.model.Farmer;
import com.selrovik.foodcare.view.condition.ConditionView;
import com.selrovik.foodcare.model.Restaurant;
import com.selrovik.foodcare.view.LoadMoreListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J15 restaurants and J17 farmers markets, started from the home rows. */
@RunWith(RobolectricTestRunner.class)
public class PlacesJobsTest extends AppTest {

    /** Starts the screen as its home row does (L.startActivity; the Farmers row adds an empty bundle). */
    static <T extends Activity> T fromHome(Class<T> type) {
        // Putting an empty bundle makes getExtras() on the started activity return an empty bundle
        // instead of null; setup() then runs the lifecycle through resume and makes the activity
        // visible.
        Intent intent = new Intent(app(), type);
        intent.putExtras(new Bundle());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static <T extends Activity> T follow(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each call sees the
        // next one; the target is built from that same intent so its extras reach it.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** Gives the device a last GPS fix at this point. */
    static void giveDeviceFix(double latitude, double longitude) {
        // Call this before fromHome, since only a screen created afterwards can read the fix when
        // it starts.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    static int rows(ListView list) {
        // With footers attached, the adapter's count includes them, so they are subtracted; a list
        // with no adapter yet counts as 0 rather than throwing while the first load is pending.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    static ListView waitForRows(Activity activity, int id, int rows) {
        ListView list = (ListView) activity.findViewById(id);
        // Both the exact count and a clear loading flag are required: 20 rows with a next page
        // still in flight would otherwise pass and the count could change under the assertions.
        waitUntil(() -> rows(list) == rows && !loading(list));
        return list;
    }

    static void search(Activity activity, String zip, String name) {
        ((EditText) activity.findViewById(R.id.editTextZipCode)).setText(zip);
        ((EditText) activity.findViewById(R.id.editTextName)).setText(name);
        activity.findViewById(R.id.buttonSearch).performClick();
    }

    static GoogleMap map(FragmentActivity activity) {
        // The one-slot array lets the callback store the map from inside a lambda, and waitUntil
        // spins until getMapAsync has delivered it.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        waitUntil(() -> map[0] != null);
        return map[0];
    }

    /** The markers on the screen's map, as "title" (null for the stored-location marker). */
    @SuppressWarnings("unchecked")
    static List<String> markers(FragmentActivity activity) throws Exception {
        // GoogleMap exposes no getter for its markers, so the private mMarkers list is read
        // directly.
        Field field = GoogleMap.class.getDeclaredField("mMarkers");
        field.setAccessible(true);
        List<String> titles = new ArrayList<>();
        for (Marker marker : (List<Marker>) field.get(map(activity))) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    /** Clicks the info window of the marker with this title; returns the activity it starts, or null. */
    @SuppressWarnings("unchecked")
    static Intent clickInfoWindow(FragmentActivity activity, String title) throws Exception {
        // Every marker whose title matches is clicked, so duplicate titles each fire the listener;
        // title.equals is called on the argument, so the null-titled marker cannot throw.
        GoogleMap map = map(activity);
        Field markers = GoogleMap.class.getDeclaredField("mMarkers");
        Field listener = GoogleMap.class.getDeclaredField("mOnInfoWindowClickListener");
        markers.setAccessible(true);
        listener.setAccessible(true);
        for (Marker marker : (List<Marker>) markers.get(map)) {
            if (title.equals(marker.getTitle())) {
                ((GoogleMap.OnInfoWindowClickListener) listener.get(map)).onInfoWindowClick(marker);
            }
        }
        // Null here means the listener started nothing; the returned intent is also removed from
        // the queue.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** True while the list waits for a page it asked for on scroll. */
    static boolean loading(ListView list) throws Exception {
        // LoadMoreListView keeps this flag private, so it is read by reflection.
        Field field = LoadMoreListView.class.getDeclaredField("mLoadingMore");
        field.setAccessible(true);
        return (Boolean) field.get(list);
    }

    /** Requests that wait for the stand-in server while the test holds its lock. */
    static int waitingRequests() {
        // Counts threads that are BLOCKED with a StubServer.handle frame on their stack, which is
        // how a request shows while the test holds the server's monitor.
        int count = 0;
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey().getState() == Thread.State.BLOCKED && Arrays.toString(thread.getValue()).contains("StubServer.handle")) {
                count++;
            }
        }
        return count;
    }

    /**
     * Depth-first walk of the view tree collecting the labels of checked boxes; the TreeSet sorts
     * and drops duplicates, so comparisons ignore order and repeated labels.
     */
    static void checkedBoxes(View view, TreeSet<String> checked) {
        if (view instanceof CheckBox && ((CheckBox) view).isChecked()) {
            checked.add(((CheckBox) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                checkedBoxes(((ViewGroup) view).getChildAt(i), checked);
            }
        }
    }

    /**
     * Covers the restaurant list, its map and info windows, nominate, paging, the restaurant
     * detail and one certified dish.
     */
    @Test
    public void restaurantsListDetailAndDish() throws Exception {
        signInNewUser();
        RestaurantActivity_ screen = fromHome(RestaurantActivity_.class);
        // the stored zip is searched: 24 restaurants within reach of 70112, 20 a page
        ListView list = waitForRows(screen, R.id.listViewRestaurants, 20);
        // The zip box is filled from the signed-in user's stored zip before the first search.
        assertEquals("70112", ((EditText) screen.findViewById(R.id.editTextZipCode)).getText().toString());
        Restaurant first = (Restaurant) list.getItemAtPosition(0);
        View row = list.getChildAt(0);
        String rowText = text(row);
        // The distance is rounded to one decimal as a float, e.g. 1.26 becomes round(12.6) = 13,
        // then 1.3f, which prints as "1.3 Miles"; a whole 2.0 prints as "2.0 Miles".
        assertTrue(rowText, rowText.contains(first.name) && rowText.contains(first.address.street1)
                && rowText.contains(Math.round(first.address.distance * 10) / 10f + " Miles"));
        assertTrue(((LinearLayout) row.findViewById(R.id.layoutCertification)).getChildCount() > 0);
        List<String> markers = markers(screen);
        // 21 markers are the 20 restaurants of the first page plus the location marker with no
        // title.
        assertEquals(21, markers.size());
        assertTrue(markers.contains(first.name) && markers.contains(null));
        // An info window calls the restaurant's first phone; one of a restaurant without a phone calls nobody.
        Restaurant phoned = null, unphoned = null;
        // Keeps the last restaurant of each kind among the first page's 20 rows.
        for (int i = 0; i < 20; i++) {
            Restaurant restaurant = (Restaurant) list.getItemAtPosition(i);
            if (restaurant.phones == null || restaurant.phones.isEmpty()) {
                unphoned = restaurant;
            } else {
                phoned = restaurant;
            }
        }
        Intent call = clickInfoWindow(screen, phoned.name);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + phoned.phones.get(0).number, call.getDataString());
        assertNull(clickInfoWindow(screen, unphoned.name));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.textViewNominate).getVisibility());
        // Scrolling before the screenshot brings the lower part of the screen into the image.
        screen.findViewById(R.id.viewScroll).scrollTo(0, 300);
        screenshot(screen, "restaurants");

        screen.findViewById(R.id.textViewNominate).performClick();
        NominateActivity nominate = follow(screen, NominateActivity.class);
        assertNotNull(nominate.getSupportFragmentManager().findFragmentByTag("nominate"));

        // more on scroll, and no more past the last page
        list.setSelection(19);
        waitUntil(() -> rows(list) == 24 && !loading(list));
        // Selecting the last row again must finish loading without adding rows, since 24 is the
        // whole result.
        list.setSelection(23);
        waitUntil(() -> !loading(list));
        assertEquals(24, rows(list));

        // row was captured at position 0 before paging, so this opens the first restaurant.
        list.performItemClick(row, 0, 0);
        RestaurantDetailActivity_ detail = follow(screen, RestaurantDetailActivity_.class);
        ListView dishes = (ListView) detail.findViewById(R.id.listViewDishes);
        // Dishes arrive after the detail screen starts, so the test waits for the first row.
        waitUntil(() -> rows(dishes) > 0);
        String detailText = text(detail);
        assertTrue(detailText, detailText.contains(first.name) && detailText.contains(first.address.street1 + ", New Orleans"));
        // The detail map shows only the restaurant's own marker, with no location marker.
        assertEquals(Arrays.asList(first.name), markers(detail));
        // -1 marks "no NOLA dish found yet"; the loop then keeps the first visible dish whose
        // first tag name contains "NOLA". Only rows that have child views are checked, since
        // getChildCount covers the laid-out rows only.
        int nola = -1;
        for (int i = 0; i < dishes.getChildCount(); i++) {
            Restaurant.Dish dish = (Restaurant.Dish) dishes.getItemAtPosition(i);
            View dishRow = dishes.getChildAt(i);
            assertEquals(dish.name, ((TextView) dishRow.findViewById(R.id.textViewDishName)).getText().toString());
            assertNotNull(((ImageView) dishRow.findViewById(R.id.imageViewWarnImg)).getDrawable());
            assertEquals(dish.tags.size(), ((LinearLayout) dishRow.findViewById(R.id.layoutCertification)).getChildCount());
            if (nola < 0 && dish.tags.size() > 0 && dish.tags.get(0).name.contains("NOLA")) {
                nola = i;
            }
        }
        screenshot(detail, "restaurant-detail");

        Restaurant.Dish dish = (Restaurant.Dish) dishes.getItemAtPosition(nola);
        dishes.performItemClick(dishes.getChildAt(nola), nola, nola);
        DetailActivity_ dishScreen = follow(detail, DetailActivity_.class);
        // Nutrition facts load after the screen opens, so the text is read only once they appear.
        waitUntil(() -> text(dishScreen).contains("Nutrition Facts"));
        String dishText = text(dishScreen);
        assertTrue(dishText, dishText.contains(first.name) && dishText.contains(dish.name)
                && dishText.contains(dish.tags.get(0).name) && dishText.contains("This dish is certified."));
        screenshot(dishScreen, "dish");
    }

    @Test
    public void restaurantSearchesByNameZipAndDeviceLocation() {
        signInNewUser();
        RestaurantActivity_ screen = fromHome(RestaurantActivity_.class);
        // Waiting for the stored-zip search to settle keeps its late rows from mixing into the
        // next search.
        waitForRows(screen, R.id.listViewRestaurants, 20);

        search(screen, "70112", "grill");
        ListView list = waitForRows(screen, R.id.listViewRestaurants, 3);
        for (int i = 0; i < 3; i++) {
            assertTrue(((Restaurant) list.getItemAtPosition(i)).name.contains("Grill"));
        }
        search(screen, "70801", "");
        waitForRows(screen, R.id.listViewRestaurants, 6);
        // An empty name searches by zip alone, and the first result lies in that zip.
        assertEquals("70801", ((Restaurant) list.getItemAtPosition(0)).address.zipcode);

        search(screen, "", "");
        EditText zip = (EditText) screen.findViewById(R.id.editTextZipCode);
        // An empty zip only sets an error on the box: the list keeps the 6 rows from the previous
        // search.
        assertEquals("Zip Code is empty", String.valueOf(zip.getError()));
        assertEquals(6, rows(list));

        // with a device fix, the search goes by that point and measures from it
        giveDeviceFix(29.9688, -90.0646);
        // A new activity is needed because the fix is read when the screen starts.
        RestaurantActivity_ located = fromHome(RestaurantActivity_.class);
        ListView near = (ListView) located.findViewById(R.id.listViewRestaurants);
        waitUntil(() -> rows(near) > 0);
        Restaurant nearest = (Restaurant) near.getItemAtPosition(0);
        assertEquals("Creole Table", nearest.name);
        // The distance is measured from the device fix, so the nearest place is under 0.2 miles
        // away.
        assertTrue(nearest.address.distance < 0.2);

        // A restaurant the server no longer has: the detail lifts its waiting overlay.
        nearest.id = 99999;
        near.performItemClick(near.getChildAt(0), 0, 0);
        RestaurantDetailActivity_ detail = follow(located, RestaurantDetailActivity_.class);
        // Background work is drained first, then the main looper, so the UI change made after the
        // failed load has run before the check.
        MainScreenJobsTest.waitForBackgroundWork();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The overlay is removed from the view tree, not just hidden, so findViewById returns
        // null.
        assertNull(detail.findViewById(R.id.viewLoading));
    }

    @Test
    public void farmersListDetailLinksAndMissingInfo() throws Exception {
        signInNewUser();
        DisplayFarmersActivity_ screen = fromHome(DisplayFarmersActivity_.class);
        // Eight markets are expected for the stored zip.
        ListView list = waitForRows(screen, R.id.listViewFarmers, 8);
        int position = -1;
        // If several rows had this name, the last one would be kept.
        for (int i = 0; i < 8; i++) {
            if (((Farmer) list.getItemAtPosition(i)).name.equals("Crescent City Farmers Market")) {
                position = i;
            }
        }
        // Selecting scrolls the row into view, and idling the looper lays it out; ListView
        // children cover visible rows only, so the child index is the position minus the first
        // visible position.
        list.setSelection(position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        String rowText = text(row);
        assertTrue(rowText, rowText.contains("Crescent City Farmers Market") && rowText.contains("Saturdays 8am - 12pm")
                && rowText.contains("750 Carondelet St") && rowText.matches("(?s).*\\d\\.\\d Miles.*"));
        List<String> markers = markers(screen);
        // Eight markets plus the untitled location marker make 9.
        assertEquals(9, markers.size());
        assertTrue(markers.contains("Crescent City Farmers Market"));
        screenshot(screen, "farmers");

        list.performItemClick(row, position, position);
        FarmerDetailsActivity_ detail = follow(screen, FarmerDetailsActivity_.class);
        String detailText = text(detail);
        Farmer market = (Farmer) list.getItemAtPosition(position);
        assertTrue(detailText, detailText.contains("Crescent City Farmers Market") && detailText.contains("750 Carondelet St, New Orleans")
                && detailText.contains(Math.round(market.address.distance * 10) / 10f + " Miles") && detailText.contains("Saturdays 8am - 12pm"));
        TreeSet<String> checked = new TreeSet<>();
        // Walking from the decor view collects checked boxes anywhere in the window: three program
        // boxes and eight product boxes.
        checkedBoxes(detail.getWindow().getDecorView(), checked);
        assertEquals(new TreeSet<>(Arrays.asList("SNAP", "WIC", "Senior Farmers' Market Nutrition Program", "Baked goods",
                "Eggs", "Fruit", "Herbs", "Honey", "Prepared foods", "Seafood", "Vegetables")), checked);
        // the programs list (SNAP and WIC pre-checked) reports its checks as its boxes show them
        ViewGroup programs = (ViewGroup) detail.findViewById(R.id.layoutCommunityPrograms1);
        assertTrue(((ConditionView) programs.getChildAt(programs.getChildCount() - 1)).hasChecked());
        screenshot(detail, "farmer-detail");

        int[] buttons = {R.id.buttonWebsite, R.id.buttonFacebook, R.id.buttonTwitter};
        String[] links = {"http://www.ccfm.example", "http://facebook.example/ccfm", "http://twitter.example/ccfm"};
        // Each click's intent is removed when read, so each iteration sees only its own button's
        // intent.
        for (int i = 0; i < 3; i++) {
            detail.findViewById(buttons[i]).performClick();
            Intent open = shadowOf(detail).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            assertEquals(links[i], open.getDataString());
        }

        EditText missing = (EditText) detail.findViewById(R.id.editTextMissing);
        // Submitting with an empty box shows the error and starts nothing.
        detail.findViewById(R.id.buttonSubmit).performClick();
        assertEquals(detail.getString(R.string.farmer_missing), String.valueOf(missing.getError()));
        assertEquals(null, shadowOf(detail).getNextStartedActivity());
        missing.setText("Open on Tuesdays too");
        detail.findViewById(R.id.buttonSubmit).performClick();
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real send intent in EXTRA_INTENT, so the address, subject and
        // body are read from that inner intent.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals(detail.getString(R.string.farmer_email_address), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(detail.getString(R.string.farmer_email_subject), email.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = email.getStringExtra(Intent.EXTRA_TEXT);
        // The body names the market and ends with the user's typed text.
        assertTrue(body, body.contains("Crescent City Farmers Market") && body.endsWith("Open on Tuesdays too"));
    }

    @Test
    public void farmerSearchesAndMarketWithoutLinks() {
        signInNewUser();
        DisplayFarmersActivity_ screen = fromHome(DisplayFarmersActivity_.class);
        waitForRows(screen, R.id.listViewFarmers, 8);

        // A new search while the previous one is still in flight shows only its own results.
        synchronized (server) {
            search(screen, "70801", "");
            // Holding the monitor blocks the first request inside the server; waiting until it is
            // blocked before the second search makes both requests in flight in a known order.
            // Leaving the block releases both.
            waitUntil(() -> waitingRequests() == 1);
            search(screen, "70112", "saturday");
            waitUntil(() -> waitingRequests() == 2);
        }
        MainScreenJobsTest.waitForBackgroundWork();
        ListView list = waitForRows(screen, R.id.listViewFarmers, 1);
        // Only the second search's single result may be shown, even though the first request was
        // sent earlier.
        assertEquals("Central City Saturday Market", ((Farmer) list.getItemAtPosition(0)).name);
        search(screen, "70801", "");
        // The 70801 search now gives 2 markets, and the empty-zip search below must leave both
        // rows in place.
        waitForRows(screen, R.id.listViewFarmers, 2);
        search(screen, "", "");
        assertEquals("Zip Code is empty", String.valueOf(((EditText) screen.findViewById(R.id.editTextZipCode)).getError()));
        assertEquals(2, rows(list));

        // This market has no schedule and no links, so its schedule line and all three link
        // buttons are gone.
        search(screen, "70112", "sankofa");
        waitForRows(screen, R.id.listViewFarmers, 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        FarmerDetailsActivity_ detail = follow(screen, FarmerDetailsActivity_.class);
        assertTrue(text(detail).contains("Sankofa Fresh Stop"));
        for (int id : new int[]{R.id.textViewSchedule, R.id.buttonWebsite, R.id.buttonFacebook, R.id.buttonTwitter}) {
            assertEquals(View.GONE, detail.findViewById(id).getVisibility());
        }
        TreeSet<String> checked = new TreeSet<>();
        checkedBoxes(detail.getWindow().getDecorView(), checked);
        // Only the boxes for the market's own programs and products are checked.
        assertEquals(new TreeSet<>(Arrays.asList("SNAP", "WIC", "Fruit", "Vegetables")), checked);
        assertFalse(text(detail).contains("Website"));
    }

    @Test
    public void farmersByDeviceLocationWithoutGeocodedZip() {
        signInNewUser();
        // A default handler collects exceptions thrown on any thread; the copy-on-write list
        // accepts adds from background threads while the test thread reads it, and finally
        // restores the previous handler for later tests.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // A device fix for which the geocoder (Robolectric's) finds no address.
            giveDeviceFix(29.9537, -90.0777);
            DisplayFarmersActivity_ screen = fromHome(DisplayFarmersActivity_.class);
            ListView list = (ListView) screen.findViewById(R.id.listViewFarmers);
            waitUntil(() -> rows(list) > 0);
            MainScreenJobsTest.waitForBackgroundWork();
            // "[]" means no thread threw.
            assertEquals("[]", crashes.toString());
            // With no address for the fix, the zip box stays empty while the list still fills from
            // the device location.
            assertEquals("", ((EditText) screen.findViewById(R.id.editTextZipCode)).getText().toString());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }
}
