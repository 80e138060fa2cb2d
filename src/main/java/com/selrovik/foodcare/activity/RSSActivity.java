/*
 * Downloads an RSS or Atom feed on a worker thread and lists its items; tapping a row opens that
 * item's link. initViews starts the background fetch and installs the click handler. The fetch
 * shows a waiting indicator around the download, then hands the feed's items to displayData on the
 * UI thread. displayData swaps the shared mEventsData list and builds a new EventsAdapter, whose
 * rows read that same list by position. A failed download or parse is only printed, so no new list
 * is handed over.
 */
package com.selrovik.foodcare.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.selrovik.foodcare.R;
import com.selrovik.foodcare.base.BaseActivity;
import com.selrovik.foodcare.base.TwoBackgroundAdapter;
import com.selrovik.foodcare.util.Util;
import com.selrovik.foodcare.util.saxrssreader.RssFeed;
import com.selrovik.foodcare.util.saxrssreader.RssItem;
import com.selrovik.foodcare.util.saxrssreader.RssReader;

import java.net.URL;
import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity
public class RSSActivity extends BaseActivity {

    /**
     * Bound by AndroidAnnotations after setContentView, so it can be used from initViews on.
     */
    @ViewById(R.id.listViewEvents)
    ListView mLvEvents;
    EventsAdapter mAdapter;
    /**
     * Row positions in the adapter and in the click handler are indices into this list.
     */
    ArrayList<RssItem> mEventsData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_rss);

    }

    /**
     * Runs once the injected views are bound.
     */
    @AfterViews
    void initViews(){
        getRSSEvents();
        mLvEvents.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is looked up when the row is tapped, so the handler follows whichever
                // list displayData last assigned; ACTION_VIEW on the link URI lets the system
                // choose an app to open it.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mEventsData.get(position).getLink()));
                startActivity(browserIntent);
            }
        });
        mEventsData = new ArrayList<>();
    }

    /**
     * Runs on a worker thread, so the network read does not block the UI thread.
     */
    @Background
    void getRSSEvents() {
        showWaiting();
        try {
            // url of the atom or rss feed to read
            URL url = new URL(System.getProperty("foodcare.rss.url", "https://www.charity.example/events.xml"));
            RssFeed feed = RssReader.read(url);
            // This is posted to the UI thread, so the feed's list is assigned after initViews.
            displayData(feed.getRssItems());
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        // Reached after success or after any caught Exception, so the waiting indicator is
        // dismissed in both cases.
        dismissWaiting();
    }

    @UiThread
    void displayData(ArrayList<RssItem> items){
        // Replaces the list rather than appending, so only the latest feed is shown. The adapter
        // reads mEventsData on each call, so it sees the list just assigned.
        mEventsData = items;
        mAdapter = new EventsAdapter();
        mLvEvents.setAdapter(mAdapter);
    }

    /**
     * Builds one row per feed item, reading mEventsData on each call rather than keeping its own
     * copy.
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
            return 0;
        }

        @Override
        public View onGetView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is; a layout is inflated only when there is none to
            // reuse.
            if (convertView == null) {
                LayoutInflater inflater = getLayoutInflater();
                convertView = inflater.inflate(R.layout.event_item, parent, false);
            }
            RssItem item = mEventsData.get(position);

            TextView textViewName = (TextView) convertView.findViewById(R.id.textViewName);
            // Lets long titles wrap over several lines.
            textViewName.setSingleLine(false);
            textViewName.setText(item.getTitle());
            textViewName.setTextColor(getResources().getColor(R.color.black));

            TextView textViewStart = (TextView) convertView.findViewById(R.id.textViewStart);
            // The raw start text is parsed with the "yyyy-MM-dd HH:mm:ss" pattern, then formatted
            // again with a pattern that Util picks from the same raw text.
            String dateString = Util.stringFromDate(Util.dateFromString(item.getStart(), "yyyy-MM-dd HH:mm:ss"), Util.getDateFormatForEvent(item.getStart()));
            // An empty end leaves only the start; otherwise the formatted end is joined after " -
            // " and the field may wrap to fit the longer range.
            if(item.getEnd().length() > 0) {
                dateString += " - " +  Util.stringFromDate(Util.dateFromString(item.getEnd(), "yyyy-MM-dd HH:mm:ss"), Util.getDateFormatForEvent(item.getEnd()));
                textViewStart.setSingleLine(false);
            }
            textViewStart.setText(dateString);
            textViewStart.setTextColor(getResources().getColor(R.color.black));

            return convertView;
        }
    }
}
