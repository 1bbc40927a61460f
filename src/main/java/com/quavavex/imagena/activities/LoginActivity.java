/*
 * Signs a user in either with a user name and password or through Facebook, stores the resulting
 * session, and relabels DrawerActivity's login entry. The enter button starts LoginLoader, which
 * calls DataManager.login off the UI thread and stores the session with the source "imagena"; on
 * success it calls DrawerActivity.changeSessionState and finishes. The Facebook path runs through
 * onActivityResult: once the active Session is open, a Graph "me" request fills a User,
 * FacebookLoginLoader exchanges it through ApiMethods.facebookLogin, and the result is stored with
 * the source "facebook". Implementing OnDrawerItemSelected lets this activity be passed to
 * DrawerActivity's static relabel methods, which need DrawerActivity to have been created first.
 */
package com.quavavex.imagena.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quavavex.imagena.R;
import com.quavavex.imagena.application.ImagenaApplication;
import com.quavavex.imagena.beans.User;
import com.quavavex.imagena.datamanager.DataManager;
import com.quavavex.imagena.fragments.FacebookFragment;
import com.quavavex.imagena.interfaces.OnDrawerItemSelected;
import com.quavavex.imagena.service.ApiMethods;
import com.comscore.analytics.comScore;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class LoginActivity extends Activity implements OnDrawerItemSelected, Session.StatusCallback {
    /**
     * The application id given to the Session builder in facebookCreateSession.
     */
    private static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
    private static ImagenaApplication app = null;
    /**
     * Reset to 0 in onCreate. In LoginLoader.onPostExecute, 0 selects the connect-failure dialog,
     * and any other value selects a toast showing errorMessage.
     */
    public static int errorCode = 0;
    public static String errorMessage = null;
    /**
     * Set by LoginLoader from DataManager.login; null means the credentials gave no user.
     */
    public static User loginUser = null;
    /**
     * Static, so it outlives a single instance of this activity; onCreate checks it before any
     * Facebook login is attempted.
     */
    private static Session session = null;
    private static final List<String> FB_PERMISSIONS = Arrays.asList("user_status", "user_photos", "email");
    private Button btnEnter;
    private EditText etPass;
    private EditText etUser;
    private ProgressDialog loadingDialog;
    private LoginButton loginFbButton;
    private String pass;
    private TextView tvForgot;
    private TextView tvNewUser;
    private UiLifecycleHelper uiHelper;
    private String user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        app = (ImagenaApplication) getApplication();
        this.etUser = (EditText) findViewById(R.id.et_user);
        this.etPass = (EditText) findViewById(R.id.et_pass);
        this.tvForgot = (TextView) findViewById(R.id.tv_forgot);
        this.tvNewUser = (TextView) findViewById(R.id.tv_new_user);
        this.btnEnter = (Button) findViewById(R.id.btn_login);
        this.loadingDialog = new ProgressDialog(this);
        this.etPass.setTypeface(Typeface.DEFAULT);
        this.etPass.setTransformationMethod(new PasswordTransformationMethod());
        // Uses this activity as the Session status callback; the helper must get onCreate with the
        // saved state to restore Facebook session data.
        this.uiHelper = new UiLifecycleHelper(this, this);
        this.uiHelper.onCreate(savedInstanceState);
        this.tvForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "https://www.site.example/misfotos/olvido_contrasenia.asp";
                ApiMethods.openBrowserToURL(url, LoginActivity.this.getApplication());
            }
        });
        this.btnEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginActivity.this.user = LoginActivity.this.etUser.getText().toString();
                LoginActivity.this.pass = LoginActivity.this.etPass.getText().toString();
                // Both fields must be non-empty before a login request starts; otherwise the tap
                // does nothing.
                if (LoginActivity.this.user != null && LoginActivity.this.user.length() > 0 && LoginActivity.this.pass != null && LoginActivity.this.pass.length() > 0) {
                    new LoginLoader().execute();
                }
            }
        });
        this.tvNewUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent registerIntent = new Intent(LoginActivity.this, RegisterActivity.class);
                LoginActivity.this.startActivity(registerIntent);
            }
        });
        // Runs only when a Facebook session left by an earlier instance is closed and the app
        // holds no access token.
        if (session != null && session.isClosed() && !app.hasAccessToken()) {
            session.removeCallback(this);
            this.loginFbButton.refreshDrawableState();
            facebookLogin();
            facebookLogin();
        }
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        Tracker tracker = analytics.newTracker(getResources().getString(R.string.googleAnalytics));
        tracker.setScreenName("LOGIN");
        tracker.send(new HitBuilders.EventBuilder().setCategory("UI").build());
        HashMap<String, String> labels = new HashMap<>();
        labels.put("Imagena", "LOGIN");
        comScore.view(labels);
        // Resets the code so each visit starts in the generic failure branch of
        // LoginLoader.onPostExecute.
        errorCode = 0;
    }

    /**
     * Returns true only when the server returned a user and that user's session was committed.
     */
    private class LoginLoader extends AsyncTask<Void, Void, Boolean> {
        boolean storeSessionResult;
        int resultCode;

        private LoginLoader() {
            this.storeSessionResult = false;
            this.resultCode = 0;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... emptyList) {
            // A network call, so it runs in doInBackground rather than on the UI thread.
            LoginActivity.loginUser = DataManager.getInstance().login(LoginActivity.this.user, LoginActivity.this.pass);
            if (LoginActivity.loginUser != null) {
                // Stored with the source "imagena", which changeSessionState later matches, and
                // with the id "1". The user's email goes into the username slot.
                this.storeSessionResult = LoginActivity.app.storeSession(LoginActivity.loginUser.getToken(), "imagena", "1", LoginActivity.loginUser.getEmail(), LoginActivity.loginUser.getName(), LoginActivity.loginUser.getLastName());
                DataManager.getInstance().setTokenValid(true);
            }
            // Probe connectivity when the login could not be stored
            if (!this.storeSessionResult) {
                try {
                    // A failed name lookup sets resultCode to 1 and an I/O error sets it to 2. The
                    // boolean from isReachable is not read, so a lookup that succeeds leaves the
                    // code at 0.
                    InetAddress address = InetAddress.getByName("www.google.com");
                    address.isReachable(3000);
                } catch (UnknownHostException e) {
                    this.resultCode = 1;
                    e.printStackTrace();
                } catch (IOException e) {
                    this.resultCode = 2;
                    e.printStackTrace();
                }
            }
            return this.storeSessionResult;
        }

        @Override
        protected void onPostExecute(Boolean storeSessionResponse) {
            if (!storeSessionResponse) {
                if (LoginActivity.errorCode == 0) {
                    Toast.makeText(LoginActivity.this.getApplicationContext(), R.string.session_not_initiated, Toast.LENGTH_SHORT).show();
                    AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                    builder.setMessage(R.string.could_not_connect).setCancelable(false).setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            LoginActivity.this.finish();
                        }
                    }).setNegativeButton(R.string.retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Retry needs a new LoginLoader because an AsyncTask instance can run
                            // only once. It reuses the user and pass captured at the last button
                            // tap.
                            new LoginLoader().execute();
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    Toast.makeText(LoginActivity.this.getApplicationContext(), "Error, " + LoginActivity.errorMessage, Toast.LENGTH_SHORT).show();
                }
            } else {
                // Relabels the drawer's login entry using this activity as the label source, then
                // finishes to return to the previous screen.
                DrawerActivity.changeSessionState(LoginActivity.this);
                Toast.makeText(LoginActivity.this.getApplicationContext(), LoginActivity.this.getString(R.string.session_open), Toast.LENGTH_SHORT).show();
                DataManager.getInstance().setTokenValid(true);
                LoginActivity.this.finish();
            }
        }
    }

    @Override
    public String onItemSelected(boolean ifSession, int whoCalled) {
        if (whoCalled == 1) {
            return ifSession ? getResources().getString(R.string.imagena_close_session) : getResources().getString(R.string.imagena_open_session);
        }
        return ifSession ? getResources().getString(R.string.imagena_close_session) : getResources().getString(R.string.login);
    }

    @Override
    public void call(Session session, SessionState state, Exception exception) {
    }

    /**
     * Acts as a toggle. With no session, or one that is not open, it opens a new read session
     * asking for email, user_status and user_photos, and the outcome arrives through
     * onActivityResult. An open session is instead closed, its token cleared, and the app session
     * reset. The session from facebookCreateSession only sets the pending-request flag before it
     * is replaced by a new session built from this activity.
     */
    private void facebookLogin() {
        if (session == null || !session.isOpened()) {
            session = facebookCreateSession();
            if (session != null) {
                FacebookFragment.setPendingRequest(true);
            }
            Session.OpenRequest op = new Session.OpenRequest(this);
            op.setCallback(this);
            List<String> permissions = new ArrayList<>();
            permissions.add("email");
            permissions.add("user_status");
            permissions.add("user_photos");
            op.setPermissions(permissions);
            session = new Session.Builder(this).build();
            Session.setActiveSession(session);
            session.openForRead(op);
            return;
        }
        session.closeAndClearTokenInformation();
        session.removeCallback(this);
        this.loginFbButton.refreshDrawableState();
        app.resetAccessToken();
    }

    /**
     * Returns the active session, or builds one with APP_ID and makes it active when none exists
     * or the current one is closed.
     */
    private Session facebookCreateSession() {
        Session currentSession = Session.getActiveSession();
        if (currentSession == null || currentSession.getState().isClosed()) {
            currentSession = new Session.Builder(getApplicationContext()).setApplicationId(APP_ID).build();
            Session.setActiveSession(currentSession);
        }
        return currentSession;
    }

    /**
     * Shown by FacebookLoginLoader while the Facebook user is exchanged with the server, and
     * dismissed by hideRegisteringDialog in its onPostExecute.
     */
    private void showRegisterDialog() {
        this.loadingDialog.setMessage(getResources().getString(R.string.registering_user));
        this.loadingDialog.show();
    }

    private void hideRegisteringDialog() {
        this.loadingDialog.dismiss();
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().onActivityResult(this, requestCode, responseCode, intent);
        }
        Session currentSession = Session.getActiveSession();
        if (currentSession == null || currentSession.getState().isClosed()) {
            currentSession = new Session.Builder(this).build();
            Session.setActiveSession(currentSession);
        }
        if (currentSession.isOpened()) {
            Session.openActiveSession(this, true, new Session.StatusCallback() {
                @Override
                public void call(final Session session, SessionState state, Exception exception) {
                    if (session.isOpened()) {
                        final User fbUser = new User();
                        Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
                            @Override
                            public void onCompleted(GraphUser user, Response response) {
                                // Skips callbacks from a session that is no longer active, and
                                // skips the case where the Graph request returned no user.
                                if (session == Session.getActiveSession() && user != null) {
                                    fbUser.setName(user.getFirstName());
                                    fbUser.setLastName(user.getLastName());
                                    // The email is available only through the "email" permission
                                    // requested in facebookLogin.
                                    fbUser.setEmail(user.getProperty("email").toString());
                                    new FacebookLoginLoader().execute(fbUser);
                                }
                                if (response.getError() != null) {
                                }
                            }
                        });
                        request.executeAsync();
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onExitForeground in onPause so that comScore counts only the time this
        // screen is in front.
        comScore.onEnterForeground();
    }

    @Override
    protected void onPause() {
        super.onPause();
        comScore.onExitForeground();
    }

    /**
     * Takes the Facebook user built in onActivityResult and returns the server's user from
     * ApiMethods.facebookLogin, or null. The progress dialog covers the whole exchange.
     */
    private class FacebookLoginLoader extends AsyncTask<User, Void, User> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoginActivity.this.showRegisterDialog();
        }

        @Override
        protected User doInBackground(User... facebookResponse) {
            Boolean newFacebookSession = false;
            User fbUser = facebookResponse[0];
            User rollpixUser = null;
            if (fbUser != null) {
                rollpixUser = ApiMethods.facebookLogin(fbUser);
                newFacebookSession = true;
            }
            return rollpixUser;
        }

        @Override
        protected void onPostExecute(User usuario) {
            LoginActivity.this.hideRegisteringDialog();
            if (usuario != null) {
                // Stored with the source "facebook" and the id "0", which
                // changeFacebookSessionState matches when it relabels the drawer.
                LoginActivity.app.storeSession(usuario.getToken(), "facebook", "0", usuario.getEmail(), usuario.getName(), usuario.getLastName());
                DrawerActivity.changeFacebookSessionState(LoginActivity.this);
                Toast.makeText(LoginActivity.this.getApplicationContext(), LoginActivity.this.getString(R.string.session_open), Toast.LENGTH_SHORT).show();
                LoginActivity.this.finish();
                return;
            }
            // On failure only a toast is shown, and the activity stays open so the user can try
            // again.
            Toast.makeText(LoginActivity.this.getApplicationContext(), R.string.session_not_initiated, Toast.LENGTH_SHORT).show();
        }
    }
}
