/*
 * Hosts a navigation drawer of six fixed entries, where the click position picks the screen to
 * start. onCreate fills a label list and a parallel icon list, hands both to DrawerAdapter, and
 * then sets the login entry's label from the stored session. The label list, the adapter and the
 * application are static, so other screens such as LoginActivity can call changeSessionState or
 * changeFacebookSessionState to relabel that entry after a login. Those calls only work after
 * onCreate has assigned the three fields. The label text comes from an OnDrawerItemSelected
 * callback, which this activity also implements.
 */
package com.quavavex.imagena.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.quavavex.imagena.R;
import com.quavavex.imagena.adapters.DrawerAdapter;
import com.quavavex.imagena.application.ImagenaApplication;
import com.quavavex.imagena.cart.CartPreviewActivity;
import com.quavavex.imagena.interfaces.OnDrawerItemSelected;

import java.util.ArrayList;
import java.util.Arrays;

@SuppressLint("NewApi")
public class DrawerActivity extends FragmentActivity implements OnDrawerItemSelected {
    /**
     * Static so that the static relabel methods can read the session; it is assigned in onCreate.
     */
    private static ImagenaApplication app;
    private static DrawerAdapter drawerAdapter;
    /**
     * Icon resource ids, index for index with itemList. Both lists must keep six entries:
     * positions 0 to 5 map to screens in DrawerItemClickListener, and the relabel methods address
     * entries counted from the end.
     */
    private static ArrayList<Integer> iconList;
    private static ArrayList<String> itemList;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private ListView mDrawerList;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawer_layout);
        app = (ImagenaApplication) getApplication();
        this.mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout1);
        this.mDrawerList = (ListView) findViewById(R.id.left_drawer);
        itemList = new ArrayList<>();
        // This order fixes the click positions: index 4 is the login entry and index 5 is the
        // terms entry.
        itemList.addAll(Arrays.asList(getResources().getString(R.string.ofert_esp), getResources().getString(R.string.carrito), getResources().getString(R.string.ayuda), getResources().getString(R.string.about_nav), getResources().getString(R.string.login_nav), getResources().getString(R.string.terms)));
        iconList = new ArrayList<>();
        iconList.add(R.drawable.ic_offer_icon);
        iconList.add(R.drawable.ic_cart_icon);
        iconList.add(R.drawable.ic_help_icon);
        iconList.add(R.drawable.ic_about_icon);
        iconList.add(R.drawable.ic_imagena_icon);
        iconList.add(R.drawable.ic_terms_and_conds_icon);
        drawerAdapter = new DrawerAdapter(this, -1, itemList, iconList);
        this.mDrawerList.setAdapter(drawerAdapter);
        // Runs after the adapter is set, because it writes to itemList and notifies drawerAdapter.
        // A stored Facebook session is labelled by changeFacebookSessionState.
        changeSessionState(this);
        if ("facebook".equals(app.getSession().getTokenSource())) {
            changeFacebookSessionState(this);
        }
        this.mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayShowTitleEnabled(false);
        // Ties the action bar home button to the drawer. Both callbacks invalidate the options
        // menu, so onPrepareOptionsMenu runs again each time the drawer opens or closes.
        this.mDrawerToggle = new ActionBarDrawerToggle(this, this.mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {
            @SuppressLint("NewApi")
            @Override
            public void onDrawerClosed(View view) {
                DrawerActivity.this.invalidateOptionsMenu();
            }

            @SuppressLint("NewApi")
            @Override
            public void onDrawerOpened(View drawerView) {
                DrawerActivity.this.invalidateOptionsMenu();
            }
        };
        this.mDrawerLayout.setDrawerListener(this.mDrawerToggle);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        this.mDrawerLayout.isDrawerOpen(this.mDrawerList);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes home-button taps to open or close the drawer; any other item falls
        // through to the default handling.
        if (this.mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Aligns the drawer indicator with the drawer's restored open or closed state, which is
        // only settled after onCreate has finished.
        this.mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwards configuration changes such as rotation so that the toggle's indicator stays in
        // step with the new layout.
        this.mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * The position is the index into itemList as built in onCreate. An unmatched position starts
     * nothing, but the drawer is still closed at the end of onItemClick.
     */
    private class DrawerItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (position) {
                case 0:
                    Intent vouchersListIntent = new Intent(DrawerActivity.this, VouchersListActivity.class);
                    DrawerActivity.this.startActivity(vouchersListIntent);
                    break;
                case 1:
                    Intent cartIntent = new Intent(DrawerActivity.this, CartPreviewActivity.class);
                    DrawerActivity.this.startActivity(cartIntent);
                    break;
                case 2:
                    Intent helpIntent = new Intent(DrawerActivity.this, HelpActivity.class);
                    DrawerActivity.this.startActivity(helpIntent);
                    break;
                case 3:
                    Intent aboutIntent = new Intent(DrawerActivity.this, AboutActivity.class);
                    DrawerActivity.this.startActivity(aboutIntent);
                    break;
                case 4:
                    // The login entry doubles as logout while a session is open
                    String loginText = DrawerActivity.drawerAdapter.getTextFromDrawerTextView(position, view, parent);
                    // Decides by the label currently shown, not by a stored flag. If the label is
                    // the close-session text, the session is cleared and the entry is relabelled.
                    // If resetAccessToken returns false, nothing happens apart from closing the
                    // drawer.
                    if (loginText.equals(DrawerActivity.this.getResources().getString(R.string.imagena_close_session))) {
                        boolean resetSessionResult = DrawerActivity.app.resetAccessToken();
                        if (resetSessionResult) {
                            DrawerActivity.changeSessionState(DrawerActivity.this);
                            Toast.makeText(DrawerActivity.this.getApplicationContext(), DrawerActivity.this.getResources().getString(R.string.session_close), Toast.LENGTH_SHORT).show();
                            break;
                        }
                    } else {
                        Intent loginIntent = new Intent(DrawerActivity.this, LoginActivity.class);
                        DrawerActivity.this.startActivity(loginIntent);
                        break;
                    }
                    break;
                case 5:
                    Intent termsIntent = new Intent(DrawerActivity.this, TermsAndCondsActivity.class);
                    DrawerActivity.this.startActivity(termsIntent);
                    break;
            }
            DrawerActivity.this.mDrawerLayout.closeDrawer(DrawerActivity.this.mDrawerList);
        }
    }

    /**
     * Replaces the last entry, which is index 5 (the terms entry) with six items, not the login
     * entry at index 4.
     */
    public static void setOneItemInList(String oneItem) {
        itemList.set(itemList.size() - 1, oneItem);
    }

    /**
     * Sets the login entry at size minus 2, which is index 4. When the token source is "imagena"
     * and a token exists, onItemSelected(true, 1) returns the close-session label. Any other
     * source, including "facebook" or null, gets the open-session label. The adapter is notified
     * even when the preferences check fails.
     */
    public static void changeSessionState(OnDrawerItemSelected onDrawerItemSelected) {
        if (app.getSharedPreferences(app.getSession().getSharedName(), MODE_PRIVATE) != null) {
            if (app.getSession().getTokenSource() != null && app.getSession().getTokenSource().equals("imagena")) {
                if (app.hasAccessToken()) {
                    itemList.set(itemList.size() - 2, onDrawerItemSelected.onItemSelected(true, 1));
                } else {
                    itemList.set(itemList.size() - 2, onDrawerItemSelected.onItemSelected(false, 1));
                }
            } else {
                itemList.set(itemList.size() - 2, onDrawerItemSelected.onItemSelected(false, 1));
            }
        }
        drawerAdapter.notifyDataSetChanged();
    }

    /**
     * Mirrors changeSessionState for the source "facebook", passing 2, so a non-Facebook session
     * gets the plain login label. For a stored Facebook session that has a token, onCreate first
     * gets the open-session label from changeSessionState, and this call then overwrites it with
     * the close-session label.
     */
    public static void changeFacebookSessionState(OnDrawerItemSelected onDrawerItemSelected) {
        if (app.getSharedPreferences(app.getSession().getSharedName(), MODE_PRIVATE) != null) {
            if (app.getSession().getTokenSource() != null && app.getSession().getTokenSource().equals("facebook")) {
                if (app.hasAccessToken()) {
                    itemList.set(itemList.size() - 2, onDrawerItemSelected.onItemSelected(true, 2));
                } else {
                    itemList.set(itemList.size() - 2, onDrawerItemSelected.onItemSelected(false, 2));
                }
            } else {
                itemList.set(itemList.size() - 2, onDrawerItemSelected.onItemSelected(false, 2));
            }
        }
        drawerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the drawer on return, for example from LoginActivity, whose static calls may
        // have changed itemList while this activity was paused.
        drawerAdapter.notifyDataSetChanged();
    }

    @Override
    public String onItemSelected(boolean ifSession, int whoCalled) {
        if (whoCalled == 1) {
            return ifSession ? getResources().getString(R.string.imagena_close_session) : getResources().getString(R.string.imagena_open_session);
        }
        return ifSession ? getResources().getString(R.string.imagena_close_session) : getResources().getString(R.string.login);
    }
}
