/*
 * Shows one voucher received as the Serializable extra "item", lets the user pick a quantity with
 * minus and plus buttons, and keeps the total as quantity times price. Buy checks for a stored
 * access token and validates it with TokenValidatorTask. onTokenValid then runs JsonUploader,
 * which sets the voucher amount and posts the cart through DataManager. A 200 status opens a
 * fullscreen ImagenaDialog on the cart redirect URL and creates mProgress, which getAccess needs;
 * 103 resets the token and 0 shows the login error. Missing or expired tokens lead to
 * LoginActivity.
 */
package com.quavavex.imagena.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quavavex.imagena.R;
import com.quavavex.imagena.application.ImagenaApplication;
import com.quavavex.imagena.beans.Voucher;
import com.quavavex.imagena.cart.ImagenaDialog;
import com.quavavex.imagena.datamanager.DataManager;
import com.quavavex.imagena.interfaces.TokenValidationListener;
import com.quavavex.imagena.service.ApiMethods;
import com.quavavex.imagena.task.TokenValidatorTask;
import com.comscore.analytics.comScore;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class VoucherDetailActivity extends Activity implements ImagenaDialog.OAuthImagenaDialogListener, TokenValidationListener {

    private static final String TAG = "VoucherDetailActivity";

    private TextView tvName;
    private TextView tvNameDesc;
    private TextView tvDetail;
    private TextView etTotal;
    private TextView tvTerms;
    private ImageView ivVoucher;
    private EditText etCant;
    private Button btnMinus;
    private Button btnPlus;
    private Button btnBuy;

    /**
     * Last quantity parsed by the minus or plus handler; 0 until one of them runs.
     */
    private int etCantValue;
    /**
     * Quantity times unit price, shown in etTotal as "$" plus Double.toString.
     */
    private double total;

    /**
     * Static, so all instances share one reference; each onCreate assigns it from getApplication.
     */
    private static ImagenaApplication app;
    private Voucher voucher;

    /**
     * Created only after an upload returns 200; onFinish dismisses it.
     */
    private ImagenaDialog mDialog;
    private ImagenaDialog.OAuthImagenaDialogListener mListener;
    private ProgressDialog mProgress;
    /**
     * Holds this activity so the anonymous buy listener can hand it to TokenValidatorTask, since
     * inside the listener "this" would mean the click listener.
     */
    private TokenValidationListener tokenValidationListener = null;
    private ImageLoader imageLoader;
    private TokenValidatorTask tokenValidTask;
    /**
     * Spinner shown while the token is validated; onTokenValid and onTokenExpired dismiss it.
     */
    private ProgressDialog progressLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_voucher_item);

        app = (ImagenaApplication) getApplication();
        imageLoader = ImageLoader.getInstance();

        tvName = (TextView) findViewById(R.id.tv_name);
        tvNameDesc = (TextView) findViewById(R.id.tv_name_desc);
        tvDetail = (TextView) findViewById(R.id.tv_detail);
        ivVoucher = (ImageView) findViewById(R.id.iv_item);
        ivVoucher.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        btnMinus = (Button) findViewById(R.id.btn_minus);
        etCant = (EditText) findViewById(R.id.et_cant);
        btnPlus = (Button) findViewById(R.id.btn_plus);
        etTotal = (TextView) findViewById(R.id.et_total);

        tvTerms = (TextView) findViewById(R.id.tv_terms);
        btnBuy = (Button) findViewById(R.id.btn_buy);

        tokenValidationListener = this;

        Typeface font = Typeface.createFromAsset( getAssets(), "fonts/Lato-Light.ttf" );
        tvDetail.setTypeface(font);

        Bundle extras = getIntent().getExtras();

        if(extras != null) {
            // VouchersListActivity puts the tapped voucher under this key.
            voucher = (Voucher) extras.getSerializable("item");
            tvName.setText(voucher.getNombre());
            tvNameDesc.setText(voucher.getNombreDesc());
            tvDetail.setText(voucher.getDescripcion());

            // Without an image URL a bundled placeholder is shown; otherwise ImageLoader fetches
            // the URL into the view.
            if (voucher.getImagen() == null)
                ivVoucher.setImageResource(R.drawable.row_voucher_image);
            else
                imageLoader.displayImage(voucher.getImagen(), ivVoucher);
        }

        // etCantValue is still 0 on create, so the first branch sets the total to one unit's
        // price: a price of 150.0 shows "$150.0".
        if(etCantValue <= 0) {
            total = voucher.getPrecio();
        } else {
            total = etCantValue*voucher.getPrecio();
        }
        etTotal.setText("$" + Double.toString(total));

        btnMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                etCantValue = 0;
                // The quantity comes from the field text. Text that is not a number (an emptied
                // field) leaves it at 0.
                try {
                    etCantValue = Integer.parseInt(etCant.getText().toString());
                } catch (NumberFormatException e) {
                }
                // Decrement, then clamp, so the quantity never goes below 1: "1" becomes 0 and is
                // raised back to 1, and an emptied field goes from 0 to -1 and then to 1.
                etCantValue--;

                if(etCantValue <= 0)
                    etCantValue = 1;

                // The field and the total are rewritten together: "3" at a price of 50.0 becomes
                // "2" and "$100.0".
                etCant.setText(Integer.toString(etCantValue));
                total = etCantValue * voucher.getPrecio();
                etTotal.setText("$"+Double.toString(total));
            }
        });

        btnPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Parsed the same way as in minus, so plus on an emptied field gives 1; no upper
                // bound is applied here.
                etCantValue = 0;
                try {
                    etCantValue = Integer.parseInt(etCant.getText().toString());
                } catch (NumberFormatException e) {
                }
                etCantValue++;

                etCant.setText(Integer.toString(etCantValue));

                total = etCantValue * voucher.getPrecio();
                etTotal.setText("$"+Double.toString(total));
            }
        });

        etCant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the field only shows this hint; it does not change the quantity.
                Toast.makeText(VoucherDetailActivity.this, "Solo puede ingresar dos dígitos numéricos", Toast.LENGTH_LONG).show();
            }
        });

        tvTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent termsIntent = new Intent().setClass(VoucherDetailActivity.this, TermsAndCondsActivity.class);
                startActivity(termsIntent);
            }
        });

        btnBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // SINCRONIZAMOS   IMAGENA   SESION
                if (app.hasAccessToken()) {

                	// VALIDAMOS  QUE  EL  TOKEN  IMAGENA  POSEA  SESION
                    showLoadingBar(VoucherDetailActivity.this.getResources().getString(R.string.valid_token));
                    // A new task is made per click, since an AsyncTask instance can be executed
                    // only once; its outcome arrives in onTokenValid or onTokenExpired.
                    tokenValidTask = new TokenValidatorTask(tokenValidationListener);
                    tokenValidTask.execute(app.getSession().getAccessToken());

                } else {

                    Toast.makeText(getApplicationContext(), R.string.no_session_for_upload, Toast.LENGTH_SHORT).show();
                    // With no stored token the user goes to login without any validation call.
                    sendLoginScreen();
                }
            }
        });

        // A new tracker is made per onCreate and sends a UI-category event once the screen name is
        // set; comScore gets a view under the same label.
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        Tracker tracker = analytics.newTracker(getResources().getString(R.string.googleAnalytics));
        tracker.setScreenName("PANTALLA VOUCHERS DETALLE");
        tracker.send(new HitBuilders.EventBuilder().setCategory("UI").build());

        HashMap<String, String> labelDict = new HashMap<String, String>();
        labelDict.put("Imagena", "PANTALLA VOUCHERS DETALLE");
        comScore.view(labelDict);
    }

    private void sendLoginScreen() {

        // This activity is not finished, so it stays under the login screen in the back stack.
        Intent loginIntent = new Intent(this, LoginActivity.class);
        startActivity(loginIntent);
    }

    private void showLoadingBar(String texto) {

        progressLoading = new ProgressDialog(this);
        progressLoading.setMessage(texto);
        progressLoading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressLoading.show();
    }

    /**
     * Precondition: mProgress exists only after an upload returned 200, so this must not be called
     * before that. The POST runs on a plain thread because network calls on the main thread throw
     * NetworkOnMainThreadException. The response is only logged, and failures are only printed;
     * either way mProgress is dismissed on the UI thread.
     */
    public void getAccess(String code) {

        mProgress.setMessage("Obteniendo acceso...");
        mProgress.show();

        new Thread() {
            @Override
            public void run() {
                Log.i(TAG, "Obteniendo acceso");

                try {

                    // The token goes in the query string, built from the session the same way as
                    // the dialog's URL in JsonUploader.
                    URL url = new URL(ApiMethods.getRedirectCart()+"?token="+app.getSession().getAccessToken());

                    Log.i(TAG, "Abriendo Token URL "+ApiMethods.getRedirectCart());

                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    urlConnection.connect();

                    // Nothing is written before the flush, so the POST body is empty.
                    OutputStreamWriter wr = new OutputStreamWriter( urlConnection.getOutputStream() );
                    wr.flush();

                    // Reading the input stream completes the request; HttpURLConnection throws
                    // IOException here for error statuses, which the catch below only prints.
                    String response = ApiMethods.streamToString(urlConnection.getInputStream());
                    Log.i(TAG, "response " + response);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgress.dismiss();
                    }
                });
            }

        }.start();
    }

    /**
     * The dialog is built with mListener, not with this activity, so these activity-level dialog
     * callbacks are not the ones it is handed.
     */
    @Override
    public void onComplete(String accessToken) {

    }

    @Override
    public void onError(String error) {

    }

    @Override
    public void onFinish() {

        // mDialog exists only after a 200 upload, so this must not be called before one.
        mDialog.dismiss();
    }

    @Override
    public void onActivityFinish() {

    }

    @Override
    public void onGoHome() {

    }

    /**
     * Posts the cart off the main thread and returns the status DataManager reports; onPostExecute
     * acts on 200, 103 and 0 and does nothing for any other value.
     */
    private class JsonUploader extends AsyncTask<Void, Void, Integer>{

        @Override
        protected Integer doInBackground(Void... params) {

            String cantchar = etCant.getText().toString();
            // The quantity is read again from the field at upload time, so it matches what the
            // field shows at that moment. An emptied field buys one, the least minus leaves.
            try {
                voucher.setAmount(Integer.parseInt(cantchar));
            } catch (NumberFormatException e) {
                voucher.setAmount(1);
            }

            return DataManager.getInstance().connectAndCreateCartJson(app.getSession().getAccessToken(), voucher);
        }


        @Override
        protected void onPostExecute(Integer resultado) {
            super.onPostExecute(resultado);

            if (resultado == 200) {

                // This listener is what the dialog calls back: onComplete starts getAccess, and
                // onGoHome returns to MainActivity.
                mListener = new ImagenaDialog.OAuthImagenaDialogListener() {
                    @Override
                    public void onComplete(String accessToken) {

                        getAccess(accessToken);
                        mProgress.setMessage("Obteniendo acceso...");
                        mProgress.show();
                    }

                    @Override
                    public void onError(String error) {
                        Log.i(TAG, "No se pudo acceder a Imagena");
                    }

                    @Override
                    public void onFinish() {

                        mDialog.dismiss();
                    }

                    @Override
                    public void onActivityFinish() {

                    }

                    @Override
                    public void onGoHome() {

                        Intent intent = new Intent(VoucherDetailActivity.this, MainActivity.class);
                        // If MainActivity is already in the task, the activities above it are
                        // closed and it is brought forward.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                };

                // The same redirect-plus-token URL that getAccess later posts to; setToken also
                // hands the token to the dialog.
                String urlWithToken = ApiMethods.getRedirectCart()+"?token="+app.getSession().getAccessToken();

                Log.i(TAG, ApiMethods.getRedirectCart());

                mDialog = new ImagenaDialog(VoucherDetailActivity.this, urlWithToken, mListener, (android.R.style.Theme_Light_NoTitleBar_Fullscreen));
                mDialog.setToken(app.getSession().getAccessToken());
                mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                Window window = mDialog.getWindow();
                WindowManager.LayoutParams wlp = window.getAttributes();

                wlp.gravity = Gravity.CENTER;
                // Assigning rather than OR-ing replaces every existing window flag with
                // FLAG_FULLSCREEN alone.
                wlp.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
                window.setAttributes(wlp);

                // Makes the dialog fill the screen in both directions after the attributes above
                // are applied.
                mDialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                mDialog.show();

                // Set to non-cancelable so Back does not hide it while getAccess posts.
                mProgress = new ProgressDialog(VoucherDetailActivity.this);
                mProgress.setCancelable(false);

            }else if(resultado == 103) {

                // Status 103 is treated as an expired token: the user is told, and the stored
                // token is reset.
                Toast.makeText(getApplication().getApplicationContext(), R.string.token_expired, Toast.LENGTH_SHORT).show();
                app.resetAccessToken();

            }else if(resultado == 0) {

                // Status 0 shows the static error text held by LoginActivity.
                Toast.makeText(getApplicationContext(), LoginActivity.errorCode, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onTokenValid() {

        // The spinner closes before the upload starts, and JsonUploader shows no progress of its
        // own while it runs.
        progressLoading.dismiss();
        DataManager.getInstance().setTokenValid(true);

        new JsonUploader().execute();
    }

    @Override
    public void onTokenExpired() {

        progressLoading.dismiss();
        // The invalid state is recorded before leaving for login, which is also where a missing
        // token sends the user.
        DataManager.getInstance().setTokenValid(false);

        Toast.makeText(getApplicationContext(), R.string.no_session_for_upload, Toast.LENGTH_SHORT).show();

        sendLoginScreen();
    }

    @Override
    public void onResume(){
        super.onResume();
        // comScore is told when this screen enters and leaves the foreground, paired with onPause.
        comScore.onEnterForeground();
    }

    @Override
    protected void onPause() {
        super.onPause();
        comScore.onExitForeground();
    }
}
