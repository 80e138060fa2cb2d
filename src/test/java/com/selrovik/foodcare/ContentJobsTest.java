/*
 * Robolectric tests that sign in a fresh account, open content screens from the home menu or by
 * intent, and check what they show against the data StubServer serves: paged news and event lists,
 * an events feed, a map of events with geocoded addresses and a delayed opening of the detail, and
 * health resource tags with their paged resource lists and detail. Paging is driven by selecting
 * the last row and running the main looper until the list stops loading. Row totals such as 26
 * from pages of 20 show that an empty final page ends the paging. Private map fields are read by
 * reflection to check markers and the map's target.
 */
package com.selrovik.foodcare;

import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.raltaren.superlistview.SuperListview;
import com.selrovik.foodcare.activity.EventDetailActivity_;
import com.selrovik.foodcare.activity.EventsActivity_;
import com.selrovik.foodcare.activity.HeathResourceActivity_;
import com.selrovik.foodcare.activity.MainActivity_;
import com.selrovik.foodcare.activity.NewsActivity_;
import com.selrovik.foodcare.activity.RSSActivity_;
import com.selrovik.foodcare.activity.SearchActivity;
import com.selrovik.foodcare.activity.SearchActivity_;
import com.selrovik.foodcare.model.EventItem;
import com.selrovik.foodcare.view.CustomListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J18 news, J19 events feed, J20 health resources, J22 events map. */
@RunWith(RobolectricTestRunner.class)
public class ContentJobsTest extends AppTest {

    /** Taps the home menu row labelled like R.array.home_list_item[row]; returns the intent it starts. */
    static Intent homeIntent(int row) {
        // setup takes the activity through create, start and resume, so the menu list has laid-out
        // child rows to click.
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        CustomListView list = (CustomListView) main.findViewById(R.id.listViewHome);
        String label = main.getResources().getStringArray(R.array.home_list_item)[row];
        // Only rows currently laid out are searched, and each row whose label matches is clicked;
        // if none matches, nothing starts and the result is null.
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i).findViewById(R.id.textViewItem);
            if (item != null && label.equals(((TextView) item).getText().toString())) {
                list.getChildAt(i).performClick();
            }
        }
        return shadowOf(main).getNextStartedActivity();
    }

    /** The list inside a SuperListview. */
    static ListView rows(View superList) {
        // Takes the first child as the inner ListView; waitForRows, settle callers and scrollToEnd
        // all rely on that.
        return (ListView) ((ViewGroup) superList).getChildAt(0);
    }

    static int waitForRows(View superList, int count) {
        // At least count rows, not exactly; the return gives the real count, e.g. 20 once the
        // first news page has arrived.
        waitUntil(() -> rows(superList).getAdapter() != null && rows(superList).getAdapter().getCount() >= count);
        return rows(superList).getAdapter().getCount();
    }

    /** Runs the main looper (with its clock) until the list has not been loading for a while. */
    static void settle(SuperListview list) {
        long deadline = System.currentTimeMillis() + 10000;
        // quiet goes back to 0 each time the list reports loading, so the loop ends only after
        // five checks in a row find it idle, each after a 20 ms real sleep and 200 ms of looper
        // clock; the assert stops it after ten real seconds.
        for (int quiet = 0; quiet < 5; quiet = list.isLoadingMore() ? 0 : quiet + 1) {
            assertTrue("still asking for more", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // idleFor also advances the looper clock, so work posted with a delay runs too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }

    /** Scrolls to the last row until no more rows come and the list stops asking; returns the row count. */
    static int scrollToEnd(SuperListview list) {
        int count;
        do {
            count = rows(list).getAdapter().getCount();
            // Selecting the last row makes the list ask for its next page.
            rows(list).setSelection(count - 1);
            settle(list);
        } while (rows(list).getAdapter().getCount() > count);
        return count;
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) {
        try {
            // Walks up from the runtime class, so a field declared in a superclass is found too.
            for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return (T) f.get(o);
                } catch (NoSuchFieldException e) {
                    // The miss is rethrown only when no superclass is left; the outer catch turns
                    // it, like any access failure, into an AssertionError.
                    if (c.getSuperclass() == null) {
                        throw e;
                    }
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static List<Marker> markers(Object activity) {
        // Reads the activity's mGoogleMap field, then that object's mMarkers list.
        return field(field(activity, "mGoogleMap"), "mMarkers");
    }

    @Test
    public void newsListsPagesAndOpensDetailWithReadMore() {
        signInNewUser();
        Intent intent = homeIntent(5);
        SearchActivity_ news = Robolectric.buildActivity(SearchActivity_.class, intent).setup().get();
        SuperListview list = (SuperListview) news.findViewById(R.id.listView);
        // 20 rows is one full first page.
        assertEquals(20, waitForRows(list, 1));
        String screen = text(news);
        assertTrue(screen, screen.contains("News") && screen.contains("City Adds Healthy Options to School Lunches")
                && screen.contains("December 15, 2026 - Times Staff") && screen.contains("December 13, 2026 - Community Desk"));
        screenshot(news, "news-list");
        // 26 news in pages of 20; the empty third page ends the paging.
        assertEquals(26, scrollToEnd(list));

        // Position 1, the second row, is the farmers market story checked in the detail below.
        rows(list).performItemClick(null, 1, 0);
        Intent open = shadowOf(news).getNextStartedActivity();
        assertEquals(NewsActivity_.class.getName(), open.getComponent().getClassName());
        NewsActivity_ detail = Robolectric.buildActivity(NewsActivity_.class, open).setup().get();
        screen = text(detail);
        assertTrue(screen, screen.contains("New Farmers Market Opens Downtown")
                && screen.contains("Published by Community Desk on December 13, 2026")
                && screen.contains("accepting SNAP and WIC benefits"));
        // Read More starts a VIEW intent for the story's link instead of another screen of the
        // app.
        detail.findViewById(R.id.buttonReadMore).performClick();
        Intent read = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, read.getAction());
        assertEquals("http://news.example/hometown/2", read.getDataString());

        // The same screen started for events lists them as well.
        intent = new Intent(app(), SearchActivity_.class).putExtra("data", SearchActivity.DataType.EVENT);
        SearchActivity_ events = Robolectric.buildActivity(SearchActivity_.class, intent).setup().get();
        // Here the first load alone yields 12 rows.
        assertEquals(12, waitForRows(events.findViewById(R.id.listView), 1));
        screen = text(events);
        assertTrue(screen, screen.contains("Events") && screen.contains("Healthy Cooking Demo\nFoodCare Kitchen\nJanuary 09, 2027 03:00 PM"));
        rows(events.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        assertEquals(EventDetailActivity_.class.getName(), shadowOf(events).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eventsFeedListsDatesAndOpensLink() {
        signInNewUser();
        // Row 6 of the home menu opens this feed.
        RSSActivity_ rss = Robolectric.buildActivity(RSSActivity_.class, homeIntent(6)).setup().get();
        ListView list = (ListView) rss.findViewById(R.id.listViewEvents);
        // Exactly 7 items; if the count never matches, the wait fails on timeout.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 7);
        String screen = text(rss);
        assertTrue(screen, screen.contains("Healthy Holiday Cooking Workshop")
                && screen.contains("January 05, 2027 06:00 PM - January 05, 2027 08:00 PM")
                && screen.contains("January 12, 2027 09:00 AM - January 12, 2027 03:00 PM"));
        screenshot(rss, "events-feed");
        // The last event has no end element and no time of day: its date alone.
        list.setSelection(6);
        // 100 ms of looper clock lets the list lay out the rows it scrolled to.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Title, an empty line, then only the date.
        assertTrue(text(rss), text(rss).contains("Farmers Market Day\n\nMarch 28, 2027\n"));
        list.performItemClick(null, 1, 0);
        Intent open = shadowOf(rss).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://events.example/e/102", open.getDataString());
    }

    @Test
    public void eventsMapGeocodesPagesAndOpensDetail() throws Exception {
        signInNewUser();
        EventsActivity_ events = Robolectric.buildActivity(EventsActivity_.class,
                new Intent(app(), EventsActivity_.class)).setup().get();
        SuperListview list = (SuperListview) events.findViewById(R.id.listViewEvents);
        // 10 rows is the first page.
        assertEquals(10, waitForRows(list, 1));
        // The map starts at the stored location.
        assertEquals(new LatLng(29.9537, -90.0777), field(field(events, "mGoogleMap"), "mTarget"));
        assertTrue(text(events).contains("Healthy Cooking Demo\nFoodCare Kitchen\nJanuary 09, 2027 03:00 PM"));
        // A later page joins the list on the UI thread, with its notification: while the page
        // waits there, the adapter still holds the rows the list view was told of (else its next
        // layout throws).
        rows(list).setSelection(9);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.isLoadingMore());
        long deadline = System.currentTimeMillis() + 10000;
        // isIdle stays true until the background load posts its work to the main looper; the loop
        // sleeps without running the looper until that happens.
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            assertTrue("no page", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
        // Checked before that posted work runs: the list view's count must still equal its
        // adapter's.
        assertEquals(rows(list).getCount(), rows(list).getAdapter().getCount());
        // 12 events in pages of 10, then an empty page.
        assertEquals(12, scrollToEnd(list));
        // Events without coordinates get them from the geocoder (Kidney Health Walk: zip 70115).
        waitUntil(() -> {
            // Polls all 12 rows until each has a latitude, because geocoding fills addresses in
            // after the rows arrive.
            for (int i = 0; i < 12; i++) {
                if (((EventItem) rows(list).getAdapter().getItem(i)).address.latitude == null) {
                    return false;
                }
            }
            return true;
        });
        // Row 1 is the Kidney Health Walk, whose zip is geocoded to this point.
        EventItem walk = (EventItem) rows(list).getAdapter().getItem(1);
        assertEquals("29.9245", walk.address.latitude);
        assertEquals("-90.1012", walk.address.longitude);

        // Back to the top, and idle so the list lays out its first rows again.
        rows(list).setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping row 1 shows a toast, leaves only that event's marker and moves the map target to
        // its geocoded point, without starting the detail yet.
        rows(list).performItemClick(null, 1, 1);
        assertEquals("Navigating to event detail", ShadowToast.getTextOfLatestToast());
        assertEquals(1, markers(events).size());
        assertEquals("Kidney Health Walk", markers(events).get(0).getTitle());
        assertEquals(new LatLng(29.9245, -90.1012), field(field(events, "mGoogleMap"), "mTarget"));
        screenshot(events, "events-map");
        // A second tap during the delay is ignored; the detail opens once, after the delay.
        rows(list).performItemClick(null, 2, 2);
        assertNull(shadowOf(events).getNextStartedActivity());
        // 1600 ms of looper clock runs the delayed start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        Intent open = shadowOf(events).getNextStartedActivity();
        // A second null shows that the ignored tap queued no intent of its own.
        assertNull(shadowOf(events).getNextStartedActivity());
        assertEquals(EventDetailActivity_.class.getName(), open.getComponent().getClassName());

        EventDetailActivity_ detail = Robolectric.buildActivity(EventDetailActivity_.class, open).setup().get();
        // The detail text arrives later, so the test waits for the title.
        waitUntil(() -> text(detail).contains("Kidney Health Walk"));
        String screen = text(detail);
        assertTrue(screen, screen.contains("Kidney Foundation") && screen.contains("Start: January 16, 2027 02:00 PM")
                && screen.contains("End: January 16, 2027 05:00 PM") && screen.contains("Audubon Park\n6500 Magazine St")
                && screen.contains("New Orleans, LA, 70115") && screen.contains("Free and open to everyone."));
        assertEquals(new LatLng(29.9245, -90.1012), markers(detail).get(0).getPosition());
        screenshot(detail, "event-detail");

        detail.findViewById(R.id.textViewEventCalendar).performClick();
        Intent calendar = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, calendar.getData());
        assertEquals("Kidney Health Walk", calendar.getStringExtra(CalendarContract.Events.TITLE));
        // 2:00 PM to 5:00 PM is 3 hours: 3 × 3600 × 1000 = 10,800,000 ms between the begin and end
        // extras.
        assertEquals(3 * 3600 * 1000L, calendar.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0)
                - calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        detail.findViewById(R.id.buttonMore).performClick();
        assertEquals("http://events.example/hometown/2", shadowOf(detail).getNextStartedActivity().getDataString());
    }

    /** The tag list, once shown with its five tags. */
    static ListView tags(FragmentActivity hr) {
        // Waits for both the view and its adapter, since either may be missing right after setup.
        waitUntil(() -> hr.findViewById(R.id.exListViewHRs) != null
                && ((ListView) hr.findViewById(R.id.exListViewHRs)).getAdapter() != null);
        ListView tags = (ListView) hr.findViewById(R.id.exListViewHRs);
        // Five tags, Diabetes, Kidney Health, Heart Health, Nutrition and Seniors, so positions 1,
        // 3 and 4 used below are Kidney Health, Nutrition and Seniors.
        assertEquals(5, tags.getAdapter().getCount());
        return tags;
    }

    @Test
    public void programsPageThroughTagResourcesDetailAndStepBack() throws Exception {
        signInNewUser();
        // Row 7 of the home menu opens Programs.
        HeathResourceActivity_ hr = Robolectric.buildActivity(HeathResourceActivity_.class, homeIntent(7)).setup().get();
        String screen = text(tags(hr));
        assertTrue(screen, screen.contains("Diabetes\nKidney Health\nHeart Health\nNutrition\nSeniors"));
        assertTrue(text(hr).contains("Programs"));

        SuperListview list;
        // The stand-in answers the first page; the next one, asked for once the list shows,
        // is held back until the list is loading more.
        synchronized (server) {
            // Position 3 is Nutrition.
            tags(hr).performItemClick(null, 3, 3);
            shadowOf(Looper.getMainLooper()).idle();
            list = (SuperListview) hr.findViewById(R.id.listViewHRResource);
            waitUntil(() -> {
                if (rows(list).getAdapter() != null) {
                    return true;
                }
                // wait releases the monitor on server for up to 10 ms, so a thread synchronizing
                // on it can go on; the rest of the block holds the monitor.
                server.wait(10);
                return false;
            });
            // Still holding the monitor, waits until the list asks for its next page.
            waitUntil(list::isLoadingMore);
        }
        // Its rows are added on the UI thread with their notification, not while the list shows others.
        for (int i = 0; i < 100 && rows(list).getAdapter().getCount() == 10; i++) {
            Thread.sleep(10);
        }
        assertEquals(10, rows(list).getAdapter().getCount());
        // Running the looper now lets the posted rows land: 10 + 3 = 13.
        waitForRows(list, 13);
        assertTrue(text(hr).contains("Nutrition\nHealthy Cooking Class, Session 1\nCommunity Kitchen"));
        screenshot(hr, "programs-resources");
        // 13 programs in pages of 10 (the first page is 0), then an empty page.
        assertEquals(13, scrollToEnd(list));

        // Position 12 is the last row, Session 13.
        rows(list).performItemClick(null, 12, 12);
        shadowOf(Looper.getMainLooper()).idle();
        screen = text(hr);
        assertTrue(screen, screen.contains("Healthy Cooking Class, Session 13\nCommunity Kitchen\nHands-on cooking"));
        // This program has a URL, so Read More is there and opens it.
        hr.findViewById(R.id.buttonReadMore).performClick();
        assertEquals("http://www.kitchen.example/class", shadowOf(hr).getNextStartedActivity().getDataString());

        // Back: detail -> list of the same tag; home arrow: list -> tags; Back on the tags closes.
        hr.onBackPressed();
        // Lets the work that Back posted run before the list is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        SuperListview again = (SuperListview) hr.findViewById(R.id.listViewHRResource);
        waitForRows(again, 10);
        // Lets any load started by the restored list finish before the text is read.
        settle(again);
        assertTrue(text(hr).contains("Nutrition\nHealthy Cooking Class, Session 1"));
        // clickMenuItem returns true when the activity handles the home item.
        assertTrue(shadowOf(hr).clickMenuItem(android.R.id.home));
        tags(hr);
        // The resource list is gone once the tags show again.
        assertNull(hr.findViewById(R.id.listViewHRResource));
        assertFalse(hr.isFinishing());
        hr.onBackPressed();
        // Back on the tag list finishes the activity.
        assertTrue(hr.isFinishing());
    }

    @Test
    public void educationTipsShowEmptyViewAndTipDetailWithoutLink() {
        signInNewUser();
        // Row 8 of the home menu opens Education Tips.
        HeathResourceActivity_ hr = Robolectric.buildActivity(HeathResourceActivity_.class, homeIntent(8)).setup().get();
        assertTrue(text(hr).contains("Education Tips"));
        // Seniors has no tips: the empty view.
        tags(hr).performItemClick(null, 4, 4);
        // Position 4 is Seniors; the wait ends once the empty view's text shows.
        waitUntil(() -> text(hr).contains("No resources found."));
        assertTrue(text(hr).contains("Seniors"));

        // Back returns to the tags before Kidney Health, at position 1, is chosen.
        hr.onBackPressed();
        tags(hr).performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        SuperListview list = (SuperListview) hr.findViewById(R.id.listViewHRResource);
        waitForRows(list, 1);
        // A single tip: scrollToEnd sees 1 row and no growth.
        assertEquals(1, scrollToEnd(list));
        rows(list).performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // A tip shows its provider and details; without a URL there is no Read More.
        String screen = text(hr);
        assertTrue(screen, screen.contains("Watch the Phosphorus\nKidney Foundation\nProcessed foods") && !screen.contains("Read More"));
        screenshot(hr, "tip-detail");
    }
}
