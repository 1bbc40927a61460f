/*
 * Lists vouchers that a background task fetches from DataManager, showing a spinner until the
 * fetch ends. Tapping a row opens VoucherDetailActivity with that voucher as the Serializable
 * extra "item". The loader stores the fetched list in voucherList and fills the adapter from the
 * same items, so a row position indexes both. Rows come from a view-holder adapter that shows the
 * name, the short description and a thumbnail loaded through ImageLoader. Screen views go to
 * Google Analytics and comScore, and comScore also hears of foreground changes.
 */
package com.quavavex.imagena.activities;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavavex.imagena.R;
import com.quavavex.imagena.beans.Voucher;
import com.quavavex.imagena.datamanager.DataManager;
import com.comscore.analytics.comScore;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class VouchersListActivity extends ListActivity{
    private VoucherAdapter voucherAdapter;
    private ProgressBar pbLoading;
    /**
     * Starts empty and is replaced by the loader's result; clicks read the voucher from it by row
     * position.
     */
    private ArrayList<Voucher> voucherList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_activity_vouchers);

        pbLoading = (ProgressBar) findViewById(R.id.pbLoading);

        // The -1 resource id is never inflated, because getView is overridden and builds the rows
        // itself.
        voucherAdapter = new VoucherAdapter(this, -1);
        setListAdapter(voucherAdapter);
        voucherList = new ArrayList<Voucher>();

        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        Tracker tracker = analytics.newTracker(getResources().getString(R.string.googleAnalytics));
        tracker.setScreenName("PANTALLA VOUCHERS LISTA");
        tracker.send(new HitBuilders.EventBuilder().setCategory("UI").build());
        HashMap<String, String> labelDict = new HashMap<String, String>();
        labelDict.put("Imagena", "PANTALLA VOUCHERS LISTA");
        comScore.view(labelDict);

        new VouchersPageLoader().execute();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        Intent i = new Intent(this, VoucherDetailActivity.class);
        // The detail screen reads the voucher back under this same key.
        i.putExtra("item", voucherList.get(position));

        voucherAdapter.getItem(position);

        startActivity(i);
    }

    private class VouchersPageLoader extends AsyncTask<Void, Void, ArrayList<Voucher>> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ArrayList<Voucher> doInBackground(Void... arg0) {
            // The field is assigned on the background thread; onPostExecute works from the
            // returned value instead.
            voucherList = DataManager.getInstance().getVouchersList();
            return voucherList;
        }

        @Override
        protected void onPostExecute(ArrayList<Voucher> items) {

            // Either way the spinner hides and the list shows. A non-null result also refills the
            // adapter.
            pbLoading.setVisibility(View.GONE);
            getListView().setVisibility(View.VISIBLE);
            if(items != null){
                VoucherAdapter va = (VoucherAdapter) getListAdapter();
                // Clearing first makes a reload replace the rows instead of appending to them.
                va.clear();
                va.addAll(items);
                va.notifyDataSetChanged();
            }
        }
    }

    private class VoucherAdapter extends ArrayAdapter<Voucher> {

        private LayoutInflater inflater = null;
        private int mItemHeight = 0;

        //Image Loader
        ImageLoader imageLoader=ImageLoader.getInstance();
        ViewGroup.LayoutParams mImageViewLayoutParams;

        public VoucherAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            this.inflater = LayoutInflater.from(context);

            mImageViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            if (convertView == null) {
                // With a null parent, the root view's XML layout parameters are dropped, and the
                // list gives the row default ones.
                convertView = inflater.inflate(R.layout.row_voucher, null);

                holder = new ViewHolder();
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                holder.tvDetail = (TextView) convertView.findViewById(R.id.tv_detail);
                holder.ivVoucher = (ImageView) convertView.findViewById(R.id.iv_voucher);

                holder.ivVoucher.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                // The holder is kept in the view's tag so a recycled row skips the findViewById
                // lookups.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // getItem reads from the adapter's own items, which the loader filled.
            Voucher voucher = getItem(position);
            holder.tvName.setText(voucher.getNombre());
            holder.tvDetail.setText(voucher.getNombreDesc());

            // The null check is on the thumbnail URL, which is what gets loaded. Both branches set
            // an image, so a recycled row never keeps the previous picture.
            if (voucher.getImagenMiniatura() == null)
                holder.ivVoucher.setImageResource(R.drawable.row_voucher_image);
            else
                imageLoader.displayImage(voucher.getImagenMiniatura(), holder.ivVoucher);

            return convertView;
        }

        /**
         * Caches one row's child views; there is one instance per inflated row.
         */
        private class ViewHolder {
            TextView tvName;
            TextView tvDetail;
            ImageView ivVoucher;
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Paired with onPause so comScore sees when this screen is in the foreground.
        comScore.onEnterForeground();
    }

    @Override
    protected void onPause() {
        super.onPause();
        comScore.onExitForeground();
    }
}
