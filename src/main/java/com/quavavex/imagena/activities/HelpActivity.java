/*
 * Shows the bundled help page in a WebView on a white background and records a help-screen view
 * with Google Analytics and comScore; the home button finishes the activity.
 */
package com.quavavex.imagena.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import com.quavavex.imagena.R;
import com.comscore.analytics.comScore;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class HelpActivity extends Activity {
    private WebView visorWeb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_help);
        this.visorWeb = (WebView) findViewById(R.id.visorWeb);
        String URL_HELP = "file:///android_asset/help/help.htm";
        this.visorWeb.setBackgroundColor(Color.WHITE);
        // Set before loadUrl so that the client also handles the first page load.
        this.visorWeb.setWebViewClient(new MyWebViewclient(this));
        this.visorWeb.loadUrl(URL_HELP);
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        // The tracker id comes from a string resource, and a new tracker is made on every
        // onCreate.
        Tracker tracker = analytics.newTracker(getResources().getString(R.string.googleAnalytics));
        tracker.setScreenName("AYUDA");
        tracker.send(new HitBuilders.EventBuilder().setCategory("UI").build());
        HashMap<String, String> labels = new HashMap<>();
        labels.put("Imagena", "AYUDA");
        // comScore records this view under the key "Imagena" with the same value as the Analytics
        // screen name.
        comScore.view(labels);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes this screen and returns to MainActivity, which opened it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
