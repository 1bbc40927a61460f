/*
 * Adds photos to a print cart and shows the cart's items. A normal launch places a
 * CartItemsFragment with the launch extras. A single shared image instead goes through a chain of
 * steps: CartPreviewRefreshDataLoader refreshes catalogue data and picks the "Copia 10x15"
 * product, createPhotoFileFromUri matches the shared URI to a device photo, and PhotoPageLoader
 * writes that photo to a JPEG file, stores the cart item and photo in the database, then adds the
 * fragment. The photo field is shared by these steps and by a media-scan callback, and mFileTemp
 * must be set before PhotoPageLoader runs. Back and home ask for confirmation while a
 * CartUploaderFragment is attached.
 */
package com.quavavex.imagena.cart;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MenuItem;

import com.quavavex.imagena.R;
import com.quavavex.imagena.activities.MainActivity;
import com.quavavex.imagena.beans.Album;
import com.quavavex.imagena.beans.CartSizeItem;
import com.quavavex.imagena.beans.Photo;
import com.quavavex.imagena.beans.ProductoCopia;
import com.quavavex.imagena.datamanager.DataManager;
import com.quavavex.imagena.interfaces.onDataLoaded;
import com.comscore.analytics.comScore;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class CartPreviewActivity extends FragmentActivity implements onDataLoaded, ImagenaDialog.OAuthImagenaDialogListener
{
    /**
     * Log tag used by every Log.e call here; it holds the class name of the fragment manager
     * object, not of this activity.
     */
    private final String TAG = getFragmentManager().getClass().getName();
    /**
     * Filled from the "cartSizeItemList" extra on a normal launch only.
     */
    private ArrayList<CartSizeItem> cartSizeItemList;
    CartItemsFragment cartItemsFragment;
    ImagenaDialog.OAuthImagenaDialogListener mListener;
    /**
     * Folder in which PhotoPageLoader creates its cart_*.jpg files; createPhotoFileFromUri sets it
     * just before starting the loader.
     */
    protected File mFileTemp;
    /**
     * Shared by createPhotoFileFromUri, PhotoPageLoader.doInBackground and the media-scan
     * callback, so each reads whichever Photo was assigned last.
     */
    private Photo photo;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_cart_preview);


        // Fragment setup happens only in a layout that has the items container.
        if (findViewById(R.id.items_fragment_container) != null)
        {
            // On re-creation the fragment manager restores the fragment, so adding it again would
            // duplicate it; this return also skips the analytics calls below.
            if (savedInstanceState != null) {
                return;
            }

            Intent intent = getIntent();
            String action = intent.getAction();
            String type = intent.getType();

            if (Intent.ACTION_SEND.equals(action) && type != null)
            {
                if ("text/plain".equals(type))
                {
                    handleSendText(intent); // Handle text being sent
                }
                else if (type.startsWith("image/"))
                {
                    handleSendImage(intent); // Handle single image being sent
                }
            }
            else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null)
            {
                if (type.startsWith("image/"))
                {
                    handleSendMultipleImages(intent); // Handle multiple images being sent
                }
            }

            else
            {
                // Reached for any other action, and also for a send whose type is null.
                cartItemsFragment = new CartItemsFragment();

                Bundle extras = getIntent().getExtras();

                if (extras != null)
                {
                    // Unchecked cast; stays null if the extra is missing.
                    cartSizeItemList = (ArrayList<CartSizeItem>) extras.getSerializable("cartSizeItemList");
                }

                // The fragment gets the whole launch bundle, which may be null.
                cartItemsFragment.setArguments(getIntent().getExtras());

                getSupportFragmentManager().beginTransaction().add(R.id.items_fragment_container, cartItemsFragment).commit();
            }
        }


        // A new tracker is built on each onCreate, using the tracking id from string resources.
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);

        // Set screen name.
        Tracker tracker = analytics.newTracker(getResources().getString(R.string.googleAnalytics));
        tracker.setScreenName("PANTALLA SELECCION FOTOS");
        tracker.send(new HitBuilders.EventBuilder().setCategory("UI").build());


        // comScore Tracking
        HashMap<String, String> labelDict = new HashMap<>();
        labelDict.put("Imagena", "PANTALLA SELECCION FOTOS");

        comScore.view(labelDict);
    }

    void handleSendText(Intent intent)
    {
        intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Nothing happens when EXTRA_STREAM holds no URI.
     */
    void handleSendImage(Intent intent)
    {
        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

        if (imageUri != null)
        {
            new CartPreviewRefreshDataLoader().execute(imageUri);
        }
    }

    void handleSendMultipleImages(Intent intent) {
        intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }

    /**
     * Refreshes catalogue data off the UI thread, then prices a new cart item for the shared image
     * and hands it on.
     */
    private class CartPreviewRefreshDataLoader extends AsyncTask <Uri, Void, Boolean>
    {
        Uri uri;
        CartSizeItem cartItem = new CartSizeItem();

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Uri... params)
        {
            uri = params[0];
            // Blocking refresh; its outcome is not checked, and the task always reports false.
            DataManager.getInstance().refreshDataFromWS(CartPreviewActivity.this);
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            ArrayList<ProductoCopia> copiaList = DataManager.getInstance().getCopiasList(CartPreviewActivity.this);
            for (ProductoCopia copia : copiaList)
            {
                // Exact, case-sensitive name match. If several products match, the last one wins.
                // If none match, cartItem keeps its default name and price.
                if (copia.getNombre().equals("Copia 10x15"))
                {
                    cartItem.setItemName(copia.getNombre());
                    cartItem.setPrice(copia.getPrecio());
                }
            }
            // A fresh Photo is needed because createPhotoFileFromUri stores the parsed id in the
            // field before searching.
            photo = new Photo();
            // Runs on the UI thread, including the device album scan inside.
            createPhotoFileFromUri(cartItem, uri);
        }
    }

    /**
     * Takes the last path segment as a numeric photo id, e.g. a path ending in "/media/42" gives
     * id 42. A non-numeric segment such as "IMG_1.jpg" makes the method return with nothing added.
     * On a match it makes the cart folder, gives the photo an amount of 1, wraps it in a one-item
     * list and starts PhotoPageLoader.
     */
    public void createPhotoFileFromUri(CartSizeItem cartItem, Uri uri)
    {
        String path = uri.getPath();
        String[] separated = path.split("/");
        String lastSegment = separated[separated.length - 1];
        // Only a media store address ends in the photo's id; no gallery photo matches another.
        try
        {
            photo.setId(Integer.parseInt(lastSegment));
        }
        catch (NumberFormatException e)
        {
            return;
        }

        // Every album on the device is scanned, comparing ids with the parsed one.
        ArrayList<Album> albumList = DataManager.getInstance().getAlbumListFromDevice(this);
        for (Album album : albumList)
        {
            for (Photo albumPhoto : album.getPhotoList())
            {
                if (photo.getId() == albumPhoto.getId())
                {
                    // The folder has to exist before the loader creates temp files in it.
                    mFileTemp = checkFolderExists();
                    // From here on, the shared field is the album's own Photo object, so later
                    // edits change that object.
                    photo = albumPhoto;
                    photo.setAmount(1);
                    ArrayList<Photo> aux = new ArrayList<Photo>();
                    aux.add(photo);
                    cartItem.setPhotoList(aux);
                    new PhotoPageLoader().execute(cartItem);
                    // Leaves only the inner loop; the outer loop goes on through the remaining
                    // albums.
                    break;
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Stays false when the confirmation dialog is shown, so the event is reported as not
        // consumed.
        boolean retVal = false;

        if (item.getItemId() == android.R.id.home)
        {
            // The uploader fragment is looked up by its tag; while it is attached, leaving needs
            // confirmation.
            final CartUploaderFragment fragment = (CartUploaderFragment) getSupportFragmentManager().findFragmentByTag(CartUploaderFragment.TAG);
            if (fragment != null)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.dialog_cancel_cart).setCancelable(false)
                        .setPositiveButton(R.string.dialog_cancel_cart_OK,
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        // The upload is cancelled before the fragment is popped
                                        // and the activity finishes, so no upload outlives the
                                        // screen.
                                        fragment.cancelUploadTask();
                                        getSupportFragmentManager().popBackStack();
                                        CartPreviewActivity.this.finish();
                                    }
                                }
                        ).setNegativeButton(R.string.dialog_cancel_cart_NO,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
            else
            {
                // Up first steps back through fragments, and only finishes the activity when the
                // back stack is empty.
                if (getSupportFragmentManager().getBackStackEntryCount() > 0)
                {
                    getSupportFragmentManager().popBackStack();
                }
                else
                {
                    finish();
                }
                retVal = true;
            }
        }
        return retVal;
    }

    @Override
    public void onBackPressed()
    {
        // Same confirmation as the Up button, but with the purchase-cancel message. The dialog
        // cannot be dismissed without choosing a button, because setCancelable(false) is set.
        final CartUploaderFragment fragment = (CartUploaderFragment) getSupportFragmentManager().findFragmentByTag(CartUploaderFragment.TAG);
        if (fragment != null)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.dialog_cancel_buyPhotons).setCancelable(false)
                    .setPositiveButton(R.string.dialog_cancel_cart_OK,
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    fragment.cancelUploadTask();
                                    getSupportFragmentManager().popBackStack();
                                    CartPreviewActivity.this.finish();
                                    // The dialog is closed after finish() has already been
                                    // requested.
                                    dialog.cancel();
                                }
                            }
                    ).setNegativeButton(R.string.dialog_cancel_cart_NO,
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public void onMainDataLoaded(boolean isLoaded)
    {

    }

    //******* Listeners del Dialog para manejo de Autenticación

    @Override
    public void onError()
    {
    }

    @Override
    public void onComplete(String accessToken)
    {
    }

    @Override
    public void onError(String error)
    {
    }

    @Override
    public void onFinish()
    {
        // cartItemsFragment is assigned in the normal-launch branch of onCreate, or once a shared
        // image is stored.
        cartItemsFragment.emptyCart();
    }

    /**
     * Returns the "CartFolder" directory under the app's external files dir. mkdirs() also returns
     * false when the folder already exists, so the error is logged on later calls too, yet the
     * folder is returned either way.
     */
    private File checkFolderExists()
    {
        File folder = new File(getExternalFilesDir(null), "CartFolder");

        if (!folder.mkdirs()) {
            Log.e(TAG, "Error, La carpeta no pudo ser creada");
        }
        return folder;
    }

    protected void onDestroy()
    {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification this app has posted, not only those from this screen.
        mNotificationManager.cancelAll();
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Paired with onResume so comScore counts foreground time only while this activity is
        // visible.
        comScore.onExitForeground();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        comScore.onEnterForeground();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    public void onActivityFinish()
    {
        finish();
    }

    @Override
    public void onGoHome()
    {
        // This is the platform fragment manager, not the support manager used for the cart
        // fragments.
        getFragmentManager().popBackStack();
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP drops the activities above an existing MainActivity instead of stacking a new
        // one on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * For each photo in the item, writes it to a JPEG file, then saves the item and its photos to
     * the database, and finally shows the cart list.
     */
    public class PhotoPageLoader extends AsyncTask<CartSizeItem, Void, Bitmap>
    {
        Bitmap bitmap;
        CartSizeItem cartItem;
        /**
         * Counts photos inserted by insertPhotosInDatabase; it is never reset within one task run.
         */
        int totalAmount = 0;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(CartSizeItem... params)
        {
            cartItem = params[0];

            if (DataManager.getInstance().getCartItemIfExist(cartItem.getItemName()))
            {
                cartItem.setSavedInFile(true);
            }

            ArrayList<Photo> onePhotoList = cartItem.getPhotoList();

            for (Photo onePhoto : onePhotoList)
            {
                // Photos that already hold a bitmap or are already saved to a file are left as
                // they are.
                if (onePhoto.getBitmap() == null && !onePhoto.isSavedInFile())
                {
                    photo = onePhoto;

                    // Three sources are handled: a cropped temp image, a remote http(s) source, or
                    // a local URI whose last two segments are the album and photo ids, e.g. a path
                    // ending "/7/42" gives albumId "7" and photoId "42".
                    if (photo.isCropped())
                    {
                        bitmap = DataManager.getInstance().getTempCroppedPhoto(photo);
                    }
                    else if (photo.getSource().startsWith("http"))
                    {
                         bitmap = DataManager.getInstance().getPhotoBitmap(photo);
                    }
                    else

                    {
                        Uri uri = Uri.parse(photo.getSource());
                        String path = uri.getPath();
                        String[] separated = path.split("/");
                        String albumId = separated[separated.length - 2];
                        String photoId = separated[separated.length - 1];
                        bitmap = DataManager.getInstance().getRealSizePhoto(getApplicationContext(), albumId, photoId);
                    }

                    File tempFile = null;
                    try
                    {
                        // Creates a uniquely named file such as cart_123.jpg in mFileTemp. On
                        // failure tempFile stays null, and the write steps below are skipped.
                        tempFile = File.createTempFile("cart_", ".jpg", mFileTemp);
                    }
                    catch (IOException e)
                    {
                        Log.e(TAG, "Error, El archivo temporal no pudo ser creado", e);
                        e.printStackTrace();
                    }

                    OutputStream fOut = null;

                    if (tempFile != null)
                    {
                        try
                        {
                            fOut = new FileOutputStream(tempFile);
                        }
                        catch (FileNotFoundException e)
                        {
                            Log.e(TAG, "Error, El archivo temporal no pudo ser encontrado ó el flujo de salida se encuentra en null", e);
                            e.printStackTrace();
                        }
                    }

                    if (fOut != null)
                    {
                        // Quality 100 is the JPEG maximum.
                        boolean compress = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);

                        if (compress)
                        {
                            MediaScannerConnection.scanFile(getApplicationContext(),
                                    new String[] { tempFile.toString() }, null,
                                    new MediaScannerConnection.OnScanCompletedListener() {
                                        public void onScanCompleted(String path, Uri uri) {

                                            if (photo.getSource().startsWith("http"))
                                            {
                                                String uriPath = uri.getPath();
                                                String[] segments = uriPath.split("/");
                                                long id = Long.parseLong(segments[segments.length - 1]);
                                                photo.setId(id);
                                            }

                                        }
                                    });

                            onePhoto.setSavedInFile(true);
                            onePhoto.setPath(tempFile.getPath());
                            onePhoto.setPhotoName(tempFile.getName());
                            onePhoto.setId(photo.getId());
                            // The toUpdate flag is what makes insertPhotosInDatabase pick this
                            // photo.
                            onePhoto.setToUpdate(true);

                            try
                            {
                                fOut.flush();
                                fOut.close();
                            }
                            catch (IOException e)
                            {
                                Log.e(TAG, "Error, El flujo de salida no pudo ser borrado o cerrado", e);
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            // Item already stored: insert the newly flagged photos and set its amount to the
            // number inserted in this run, e.g. 1 for one new photo. Setting savedInFile then
            // skips the insert branch below.
            if (DataManager.getInstance().getCartItemIfExist(cartItem.getItemName()))
            {
                insertPhotosInDatabase();
                String name = cartItem.getItemName();
                cartItem.setPhotosAmount(totalAmount);
                DataManager.getInstance().updateCartItemPhotosAmountInDataBase(cartItem, name, totalAmount);
                cartItem.setSavedInFile(true);
            }
            // New item: the cart row is inserted before its photos, which are stored under the
            // item's name.
            if (!cartItem.isSavedInFile())
            {
                DataManager.getInstance().insertCartItemInDataBase(cartItem);
                insertPhotosInDatabase();
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            super.onPostExecute(bitmap);

            // The fragment is added only after the database writes above, so it sees the new rows.
            // It is not added once the activity is destroyed (rotated away), and may be added after
            // the activity's state was saved (sent to the background).
            cartItemsFragment = new CartItemsFragment();
            // Gets the same launch extras as a normal launch does.
            cartItemsFragment.setArguments(getIntent().getExtras());

            if (!getSupportFragmentManager().isDestroyed())
            {
                getSupportFragmentManager().beginTransaction().add(R.id.items_fragment_container, cartItemsFragment).commitAllowingStateLoss();
            }
        }

        /**
         * Inserts only flagged photos and clears each flag, so a second call in the same run
         * inserts nothing and leaves totalAmount unchanged.
         */
        public void insertPhotosInDatabase()
        {
            for (Photo photo : cartItem.getPhotoList())
            {
                if (photo.isToUpdate())
                {
                    DataManager.getInstance().insertPhotoInDataBase(photo, cartItem.getItemName());
                    totalAmount++;
                    photo.setToUpdate(false);
                }
            }
        }
    }
}
