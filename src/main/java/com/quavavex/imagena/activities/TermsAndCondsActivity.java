/*
 * Displays a terms-and-conditions HTML page bundled in the app's assets inside a white WebView,
 * and lets the action bar's up button close the activity.
 */
package com.quavavex.imagena.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import com.quavavex.imagena.R;

public class TermsAndCondsActivity extends Activity {

    private WebView visorWeb;
    private static final String URL_TERMS = "file:///android_asset/terms_and_conds/terms.htm";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_terms_and_conds);

        visorWeb = (WebView) findViewById(R.id.visorWeb);
        visorWeb.setBackgroundColor(Color.WHITE);
        visorWeb.setWebViewClient(new MyWebViewclient(this));
        visorWeb.loadUrl(URL_TERMS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the home item is consumed; any other item returns false so it is left to other
        // handlers.
        boolean result = false;

        // Handle item selection
        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;

        }

        return result;
    }
}
