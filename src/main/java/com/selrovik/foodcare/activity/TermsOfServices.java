/*
 * Shows either the terms page or the privacy page in a WebView, chosen by the "data" extra of the
 * starting intent. A waiting indicator stays up until the page finishes loading, and a close
 * button finishes the activity.
 */
package com.selrovik.foodcare.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.selrovik.foodcare.R;
import com.selrovik.foodcare.base.BaseActivity;

public class TermsOfServices extends BaseActivity {
    String LINK_TERM = "http://www.appvendor.example/terms-of-service";
    String LINK_PRIVACY = "http://www.appvendor.example/privacy-policy";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_of_services);
        setRequiredLogin(false);

        String url = null;
        // Only "term" and "privacy" set a URL and a title; any other value leaves url null, so no
        // page is loaded.
        if (getIntent().getStringExtra("data").equals("term")) {
            url = LINK_TERM;
            setActionbarTitle("Terms of Use");
        } else if (getIntent().getStringExtra("data").equals("privacy")) {
            url = LINK_PRIVACY;
            setActionbarTitle("Privacy Policy");
        }

        WebView webView = (WebView) findViewById(R.id.webViewToS);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                dismissWaiting();
            }
        });

        Button btnClose = (Button) findViewById(R.id.buttonClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The indicator is shown before the load starts and is dismissed by the client's
        // onPageFinished.
        showWaiting();
        if (url != null) webView.loadUrl(url);
    }
}
