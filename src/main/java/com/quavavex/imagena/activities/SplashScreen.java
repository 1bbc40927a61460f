/*
 * Shows a portrait, title-less loading screen with a spinner and a fixed loading text, then runs
 * InitLoader to call DataManager.refreshDataFromWS off the main thread with this activity as its
 * onDataLoaded callback. MainActivity is started only from onMainDataLoaded, whatever its flag
 * says. The loader's own end hides the spinner and finishes the splash.
 */
package com.quavavex.imagena.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavavex.imagena.R;
import com.quavavex.imagena.application.ImagenaApplication;
import com.quavavex.imagena.datamanager.DataManager;
import com.quavavex.imagena.interfaces.onDataLoaded;

public class SplashScreen extends Activity implements onDataLoaded {

    ProgressBar progress;
    TextView tvLoading;
    ImagenaApplication app;

    private static final String LOADING_PROD_LIST = "Cargando listado de productos... ";
    private static final String LOADING_VOU_LIST = "Cargando listado de vouchers... ";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Must run before setContentView, because Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash_screen);

        progress = (ProgressBar) findViewById(R.id.pbLoading);
        tvLoading = (TextView) findViewById(R.id.tvLoading);
        tvLoading.setText(LOADING_PROD_LIST);

        new InitLoader().execute();
    }

    @Override
    public void onMainDataLoaded(boolean result) {
        startActivity(new Intent().setClass(this, MainActivity.class));
    }

    @Override
    public void onError() {
    }

    private class InitLoader extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            DataManager.getInstance().refreshDataFromWS(SplashScreen.this);
            // The result is always false, and onPostExecute ignores it.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progress.setVisibility(View.GONE);
            // Finishing drops the splash from the back stack, so Back from MainActivity does not
            // land here.
            finish();
        }
    }
}
