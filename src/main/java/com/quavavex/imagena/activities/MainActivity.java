/*
 * Builds the home screen inside the drawer layout's content frame. It shows two buttons that open
 * the photo and voucher screens, a cart item in the action bar, and a slider of featured vouchers.
 * Vouchers come from the shared DataManager. When it holds none, onCreate starts a MainLoaderTask
 * and leaves only the progress bar visible until the task reports back through onMainDataLoaded or
 * onError. Either path keeps the vouchers whose featured flag is 'S' and shows the slider if any
 * remain, or the empty-voucher image otherwise.
 */
package com.quavavex.imagena.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.quavavex.imagena.R;
import com.quavavex.imagena.adapters.MainActivitySectionsPagerAdapter;
import com.quavavex.imagena.beans.Voucher;
import com.quavavex.imagena.cart.CartPreviewActivity;
import com.quavavex.imagena.datamanager.DataManager;
import com.quavavex.imagena.interfaces.onDataLoaded;
import com.quavavex.imagena.task.MainLoaderTask;
import com.comscore.analytics.comScore;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * MainActivity shows the main menu buttons and a slider with the featured vouchers.
 * If no vouchers are available yet, the main data is loaded here.
 */
@SuppressLint("NewApi")
public class MainActivity extends DrawerActivity implements onDataLoaded{
	/**
	 * Created in fillSlider; its page count is the number of featured vouchers.
	 */
	MainActivitySectionsPagerAdapter mSectionsPagerAdapter;
	/**
	 * The {@link ViewPager} that will display the object collection.
	 */
    ViewPager mViewPager;

    ProgressBar progress;
    ImageButton photosBtn,vouchersBtn;
    private MainLoaderTask mainloader;
    /**
     * Static, so these lists are shared by every instance of the activity; voucherList holds
     * whatever DataManager returned, and voucherWithFeaturedItemList holds only the vouchers whose
     * flag is 'S' in either case.
     */
    public static ArrayList<Voucher> voucherList, voucherWithFeaturedItemList;
    ImageView emptyVoucher;

    public static ImageView[] imageViewArray;

    // This is the resource IDs of the graphics to display
    public static final Integer[] imageResIds = new Integer[]{
            R.drawable.viewpager_image001, //BG1
            R.drawable.viewpager_image002, //BG2
            R.drawable.viewpager_image003  //BG3
    };

    @SuppressLint("NewApi") @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // activity_main is inflated without a parent and then added into this frame, so its own
        // views are looked up through activityView, while the progress bar and buttons are found
        // on the activity after the add.
        FrameLayout contentFrameLayout = (FrameLayout) findViewById(R.id.content_frame); //Remember this is the FrameLayout area within your activity_main.xml

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View activityView = inflater.inflate(R.layout.activity_main, null,false);

        emptyVoucher = (ImageView) activityView.findViewById(R.id.emptyVoucher);
        mViewPager = (ViewPager) activityView.findViewById(R.id.pager);

        contentFrameLayout.addView(activityView);

        progress = (ProgressBar) findViewById(R.id.pbLoading);
        // A null or empty list means nothing has been loaded yet: the slider and the empty image
        // are hidden behind the progress bar, and the non-null mainloader field marks the load as
        // pending for the checks below.
        if(DataManager.getInstance().getVouchersList()==null||DataManager.getInstance().getVouchersList().size()==0){
            progress.setVisibility(View.VISIBLE);
            mViewPager.setVisibility(View.GONE);
            emptyVoucher.setVisibility(View.GONE);

            mainloader = new MainLoaderTask(this);
            mainloader.execute();
        }

        // Create a tracker for this screen.
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        // The tracker id comes from a string resource, and one event in category "UI" is sent on
        // each onCreate.
        Tracker tracker = analytics.newTracker(getResources().getString(R.string.googleAnalytics));
        tracker.setScreenName("PANTALLA PRINCIPAL");
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("UI")
                .build());

        //We're on the main screen
        HashMap<String, String> labels = new HashMap<String, String>();
        labels.put("Imagena", "PANTALLA PRINCIPAL");
        // comScore receives the same screen name as the tracker.
        comScore.view(labels);

        final TypedArray styledAttributes = getBaseContext().getTheme().obtainStyledAttributes(
                new int[] { android.R.attr.actionBarSize }
        );
        styledAttributes.recycle();

        voucherList= new ArrayList<>();
        voucherWithFeaturedItemList = new ArrayList<>();
        voucherList=DataManager.getInstance().getVouchersList();
        // While the loader started above runs, the progress bar stays and the slider waits for
        // onMainDataLoaded or onError.
        if(voucherList!=null && mainloader==null){
            for(Voucher voucher: voucherList){
                // Case is ignored, so 's' and 'S' both mark a voucher as featured; any other
                // character leaves it out of the slider.
                if(Character.toUpperCase(voucher.getProductoDestacado())=='S'){
                    voucherWithFeaturedItemList.add(voucher);
                }
            }
            if(voucherWithFeaturedItemList!=null) {
                if(voucherWithFeaturedItemList.size()>0) {//If there are any voucher with a S value
                    fillSlider(voucherWithFeaturedItemList);
                }else{
                    showEmptySlider();
                }
            }else{
                showEmptySlider();
            }
        }else if(mainloader==null){
            showEmptySlider();
        }

        photosBtn = (ImageButton)findViewById(R.id.photos_button);
        photosBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                startActivity(new Intent(MainActivity.this, PhotoSourceActivity.class));
            }
        });
        vouchersBtn = (ImageButton)findViewById(R.id.vouchers_button);
        vouchersBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                startActivity(new Intent(MainActivity.this, VouchersListActivity.class));
            }
        });
    }

    /**
     * Fill the slider (view pager) with the available vouchers
     * @param list The list of vouchers available.
     */
    private void fillSlider(ArrayList<Voucher> list){
        // Shows only the pager and hides the progress bar and the empty image; both callers pass
        // voucherWithFeaturedItemList.
        progress.setVisibility(View.GONE);
        mViewPager.setVisibility(View.VISIBLE);
        emptyVoucher.setVisibility(View.GONE);

        // Create an adapter that when requested, will return a fragment representing an object in the collection.
        mSectionsPagerAdapter = new MainActivitySectionsPagerAdapter(getSupportFragmentManager(),voucherWithFeaturedItemList.size());
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            }
        });
    }

    /**
     * Show a empty slider, if there are no vouchers available.
     */
    private void showEmptySlider(){
        // Ends any loading state by hiding both the progress bar and the pager.
        progress.setVisibility(View.GONE);
        mViewPager.setVisibility(View.GONE);
        emptyVoucher.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The cart item is handled here and reports true; any other item is passed to the
        // superclass, and its answer is returned.
        boolean onClick= false;
        switch (item.getItemId()) {
            case R.id.item_cart:
                onClick =true;
                Intent intent = new Intent(this, CartPreviewActivity.class);
                startActivity(intent);

                break;

            default:
                onClick = super.onOptionsItemSelected(item);
                break;
        }
        return onClick;
    }

    @Override
    public void onMainDataLoaded(boolean isDataLoaded) {
        progress.setVisibility(View.GONE);
        // The pager is made visible first, but showEmptySlider below hides it again when no
        // featured voucher exists.
        mViewPager.setVisibility(View.VISIBLE);
        voucherList=DataManager.getInstance().getVouchersList();
        if(voucherList!=null){
            for(Voucher voucher: voucherList){
                if(Character.toUpperCase(voucher.getProductoDestacado())=='S'){
                    // Adds to the list created in onCreate, using the same case-insensitive 'S'
                    // test.
                    voucherWithFeaturedItemList.add(voucher);
                }
            }
            if(voucherWithFeaturedItemList!=null) {
                if(voucherWithFeaturedItemList.size()>0) {//If there are any voucher with a S value
                    fillSlider(voucherWithFeaturedItemList);
                }else{
                    showEmptySlider();
                }
            }else{
                showEmptySlider();
            }
        }
        else{
            showEmptySlider();
        }
    }

    @Override
    public void onError() {
        // The dialog cannot be dismissed with back or an outside touch, so the user must choose
        // exit, which finishes the activity, or retry.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.could_not_connect)
        .setCancelable(false)
        .setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        })
        .setNegativeButton(R.string.retry, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Replacing the field keeps the cancel in onDestroy pointed at the newest loader;
                // the progress bar stays as onCreate left it.
                mainloader = new MainLoaderTask(MainActivity.this);
                mainloader.execute();
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pass the onResume visibility activity event to comScore
        comScore.onEnterForeground();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the onEnterForeground call in onResume.
        comScore.onExitForeground();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A loader still running when the activity goes away is cancelled; cancel(true) may also
        // interrupt its worker thread, and a cancelled AsyncTask runs onCancelled instead of
        // onPostExecute.
        if (mainloader != null && !mainloader.isCancelled()) {
            mainloader.cancel(true);
        }
    }
}
