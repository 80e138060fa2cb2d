/*
 * Shows one news item passed in as a serializable "news" extra: title, a byline with author and
 * reformatted publish date, and body. A button opens the item's link outside the app.
 */
package com.selrovik.foodcare.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.selrovik.foodcare.R;
import com.selrovik.foodcare.base.BaseActivity;
import com.selrovik.foodcare.model.NewsItem;
import com.selrovik.foodcare.util.Util;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity
public class NewsActivity extends BaseActivity {

    @ViewById
    TextView textViewTitle, textViewSubtitle, textViewBody;

    @ViewById
    Button buttonReadMore;

    /**
     * Set by loadNews; stays null when no "news" extra arrived, which makes the read-more button
     * do nothing.
     */
    NewsItem newsItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);
    }

    @AfterViews
    void init() {
        // Without a "news" extra the title is not set and the text views keep their layout
        // defaults.
        if (getIntent().getSerializableExtra("news") != null) {
            setActionbarTitle(getString(R.string.title_activity_news));

            loadNews((NewsItem)getIntent().getSerializableExtra("news"));
        }
    }

    void loadNews(NewsItem newsItem) {
        this.newsItem = newsItem;
        textViewTitle   .setText(newsItem.title);
        // The publish date is parsed as year-month-day and shown with the full month name, day and
        // year.
        textViewSubtitle.setText("Published by " +
                newsItem.author + " on " +
                Util.stringFromDate(
                        Util.dateFromString(newsItem.published_at, "yyyy-MM-dd"), "MMMM dd, yyyy"));
        textViewBody    .setText(newsItem.description);
    }

    @Click
    void buttonReadMore() {
        if (newsItem != null) {
            // Hands the link to whatever app handles ACTION_VIEW for that URI.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(newsItem.link));
            startActivity(browserIntent);
        }
    }
}
