/*
 * Runs the sign-in screen: one layout whose panels setScreenState switches between loading,
 * register, login, forgot-password and mobile-verification modes, with screenState recording the
 * current mode. Each onResume checks the installed Play services version, then location permission
 * and Play services availability, then the network, and finally loadSavedLogin picks a mode from
 * the stored "status" flag or logs in with the saved phone and password. Button handlers validate
 * the form and start background tasks that post to the server through AppUtils.postRequest. On the
 * UI thread those tasks update shared preferences, switch modes and, after a successful login,
 * fill many AppUtils static fields before checkAppVersion finishes the activity.
 */
package com.melrevio.denatex;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Apart from views, this class keeps only the loader timer, the current mode and a resumed flag.
 * Session data lives in AppUtils static fields, which the tasks below read and overwrite.
 */
public class LoginActivity extends AppCompatActivity {


    /**
     * Bound once in bindViews from onCreate; every later method assumes these references are set.
     */
    LinearLayout progressLayout, backLayout, signupLayout, nameLayout, passLayout, mobileLayout, verifyLayout;
    TextView messageText, loginLinkText, titleText, forgotLinkText;
    public ImageView progressImage;
    /**
     * Cycles through 0, 1 and 2 to pick one of three loader images; only startAnimation and its
     * posted runnable change it.
     */
    public int animFrame;
    /**
     * Non-null only while the loader runs; stopAnimation cancels and clears it so a new
     * startAnimation never leaves an older timer ticking.
     */
    public Timer animTimer;
    public TimerTask animTask;
    /**
     * The same codes are passed to AuthTask as requestType, where 1 maps to "reg", 2 to "login", 3
     * to "forgot" and 4 to "verify". setScreenState never stores 0, so the field keeps the last
     * form mode while the loader shows.
     */
    public int screenState = 0; // 0 for loading, 1 for register, 2 for login, 3 for forgot, 4 for mobile verification
    Button signupButton;
    /**
     * True between onResume and onPause; the tasks check it to report through a dialog when true
     * and through a Toast otherwise.
     */
    public boolean resumed;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread; the Timer's own thread uses it to change the loader image.
     */
    final Handler uiHandler = new Handler();

    /**
     * Clears all four validation labels first, so an error from one mode never shows in the next.
     * A positive value is stored, stops the loader and shows the form; 0 shows the loader without
     * touching screenState, which is why loadSavedLogin sets screenState itself after calling this
     * with 0.
     */
    private void setScreenState(int newState) {
        findViewById(R.id.mobErr).setVisibility(View.GONE);
        findViewById(R.id.passEr).setVisibility(View.GONE);
        findViewById(R.id.nameEr).setVisibility(View.GONE);
        findViewById(R.id.verifyEr).setVisibility(View.GONE);
        if (newState > 0) {
            screenState = newState;
            stopAnimation();
            progressLayout.setVisibility(View.GONE);
            // Hidden by default; only login mode (2) and verification mode (4) show it again.
            forgotLinkText.setVisibility(View.GONE);
            backLayout.setVisibility(View.VISIBLE);
            signupLayout.setVisibility(View.VISIBLE);
            // Login mode shows the phone and password fields and offers the forgot link.
            if (newState == 2) {
                nameLayout.setVisibility(View.GONE);
                passLayout.setVisibility(View.VISIBLE);
                mobileLayout.setVisibility(View.VISIBLE);
                verifyLayout.setVisibility(View.GONE);
                loginLinkText.setVisibility(View.VISIBLE);
                forgotLinkText.setVisibility(View.VISIBLE);
                signupButton.setText("\u0648\u0631\u0648\u062f");
                titleText.setText("\u0648\u0631\u0648\u062f \u0628\u0647 \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631");
                messageText.setText("\u0646\u0627\u0645 \u06a9\u0627\u0631\u0628\u0631\u06cc \u0648 \u067e\u0633\u0648\u0631\u062f \u062e\u0648\u062f \u0631\u0627 \u0648\u0627\u0631\u062f \u06a9\u0646\u064a\u062f");
                loginLinkText.setText("\u062b\u0628\u062a \u0646\u0627\u0645 \u0646\u06a9\u0631\u062f\u0647 \u0627\u064a\u062f. \u0627\u064a\u0646\u062c\u0627 \u062b\u0628\u062a \u0646\u0627\u0645 \u06a9\u0646\u064a\u062f");
            } else if (newState == 1) {
                // Register mode adds the name field to phone and password; title and link text
                // come from string resources.
                nameLayout.setVisibility(View.VISIBLE);
                passLayout.setVisibility(View.VISIBLE);
                mobileLayout.setVisibility(View.VISIBLE);
                verifyLayout.setVisibility(View.GONE);
                loginLinkText.setVisibility(View.VISIBLE);
                messageText.setText("\u0628\u0631\u0627\u06cc \u062b\u0628\u062a \u0646\u0627\u0645 \u0645\u0648\u0627\u0631\u062f \u0632\u064a\u0631 \u0631\u0627 \u067e\u0631 \u06a9\u0646\u064a\u062f");
                signupButton.setText("\u062b\u0628\u062a \u0646\u0627\u0645");
                titleText.setText(getString(R.string.signin));
                loginLinkText.setText(getString(R.string.loginLink));
            } else if (newState == 4) {
                // Verification mode shows only the code field, and the two links get resend and
                // re-register labels, which loginLinkClick and forgatClick read through
                // screenState 4.
                nameLayout.setVisibility(View.GONE);
                passLayout.setVisibility(View.GONE);
                mobileLayout.setVisibility(View.GONE);
                verifyLayout.setVisibility(View.VISIBLE);
                forgotLinkText.setVisibility(View.VISIBLE);
                messageText.setText("\u06a9\u062f \u062f\u0631\u064a\u0627\u0641\u062a\u06cc \u0627\u0632 \u0637\u0631\u064a\u0642 \u067e\u064a\u0627\u0645\u06a9 \u0631\u0627 \u0648\u0627\u0631\u062f \u06a9\u0646\u064a\u062f");
                signupButton.setText("\u0627\u0631\u0633\u0627\u0644");
                titleText.setText("\u062a\u0627\u064a\u064a\u062f \u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644");
                loginLinkText.setText(getString(R.string.resend));
                forgotLinkText.setText(getString(R.string.resignup));
            } else {
                // Mode 3 and any other positive value land here. It changes only the name and
                // password panels, so the phone panel keeps the visibility of the previous mode;
                // mode 3 is reached from login mode, where the phone field is shown.
                nameLayout.setVisibility(View.GONE);
                passLayout.setVisibility(View.GONE);
                loginLinkText.setText("\u0628\u0631\u06af\u0634\u062a");
                signupButton.setText("\u0631\u064a\u0633\u062a \u067e\u0633\u0648\u0631\u062f");
                titleText.setText("\u0641\u0631\u0627\u0645\u0648\u0634\u06cc \u067e\u0633\u0648\u0631\u062f");
                messageText.setText("\u067e\u0633\u0648\u0631\u062f \u062c\u062f\u064a\u062f \u0645\u0631\u0628\u0648\u0637 \u0628\u0647 \u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u0632\u06cc\u0631 \u0628\u0647 \u0647\u0645\u064a\u0646 \u0634\u0645\u0627\u0631\u0647 \u067e\u064a\u0627\u0645\u06a9 \u062e\u0648\u0627\u0647\u062f \u0634\u062f");
            }
        } else {
            // Loading: hides the form panels and starts the three-frame loader in the progress
            // panel.
            progressLayout.setVisibility(View.VISIBLE);
            backLayout.setVisibility(View.GONE);
            signupLayout.setVisibility(View.GONE);
            startAnimation();
        }
    }


    /**
     * Any result other than ConnectionResult.SUCCESS, such as missing, disabled or outdated,
     * counts as unavailable.
     */
    private boolean isPlayServicesAvailable() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result == ConnectionResult.SUCCESS) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Does nothing when no timer is running, so it can be called from setScreenState,
     * startAnimation and onDestroy without checks.
     */
    private void stopAnimation() {
        if (animTimer != null) {
            animTimer.cancel();
            animTimer = null;
        }
    }

    /**
     * Looks up the views and applies the two shared AppUtils typefaces; it must run before
     * setScreenState or any handler, since they all use these fields.
     */
    private void bindViews() {

        progressLayout = (LinearLayout) findViewById(R.id.progL);
        nameLayout = (LinearLayout) findViewById(R.id.nameL);
        passLayout = (LinearLayout) findViewById(R.id.passL);
        verifyLayout = (LinearLayout) findViewById(R.id.verifyL);
        backLayout = (LinearLayout) findViewById(R.id.bkL);
        signupLayout = (LinearLayout) findViewById(R.id.signupL);
        mobileLayout = (LinearLayout) findViewById(R.id.mobileL);
        progressImage = (ImageView) findViewById(R.id.progressI);
        titleText = (TextView) findViewById(R.id.T1);
        messageText = (TextView) findViewById(R.id.T2);
        loginLinkText = (TextView) findViewById(R.id.loginLink);
        forgotLinkText = (TextView) findViewById(R.id.forgotLink);
        titleText.setTypeface(AppUtils.fontBody);
        messageText.setTypeface(AppUtils.fontTitle);
        ((TextView) findViewById(R.id.T3)).setTypeface(AppUtils.fontBody);
        loginLinkText.setTypeface(AppUtils.fontTitle);
        forgotLinkText.setTypeface(AppUtils.fontTitle);
        ((TextView) findViewById(R.id.T4)).setTypeface(AppUtils.fontTitle);
        ((TextView) findViewById(R.id.T5)).setTypeface(AppUtils.fontTitle);
        ((TextView) findViewById(R.id.T6)).setTypeface(AppUtils.fontTitle);
        ((EditText) findViewById(R.id.name)).setTypeface(AppUtils.fontTitle);
        ((TextView) findViewById(R.id.phone)).setTypeface(AppUtils.fontTitle);
        signupButton = (Button) findViewById(R.id.signupB);
        signupButton.setTypeface(AppUtils.fontTitle);
    }


    /**
     * Reads the persisted "status": 1 is written after a password reset and opens login mode; 2 is
     * left after a registration still awaiting its code and opens verification mode. Any other
     * value prefills the form and tries an automatic login.
     */
    protected void loadSavedLogin() {
        int loginStatus = AppUtils.prefs.getInt("status", 0);
        if (loginStatus == 1) {
            setScreenState(2);
        } else if (loginStatus == 2) {
            setScreenState(4);
        } else {
            // "m", "p" and "name" are written by AuthTask when the server accepts a request, so
            // they hold the last accepted phone, password and name.
            String phone = AppUtils.prefs.getString("m", "");
            String pass = AppUtils.prefs.getString("p", "");
            String name = AppUtils.prefs.getString("name", "");

            ((EditText)findViewById(R.id.phone)).setText(phone);
            ((EditText)findViewById(R.id.pass)).setText(pass);

            // Both phone and password must be non-blank after trimming; if either is missing, for
            // example a password of only spaces, the register form opens instead.
            if (phone.trim().length() != 0 && pass.trim().length() != 0) {
                // The loader is shown, but setScreenState(0) does not store 0, so screenState is
                // set to 2 by hand; an error dialog that later calls setScreenState(screenState)
                // then returns to the login form.
                setScreenState(0);
                screenState = 2;
                AuthTask authT = new AuthTask(this);
                authT.phone = phone;
                authT.password = pass;
                authT.requestType = 2;
                authT.name = name;
                // From API 11 the plain execute runs AsyncTasks one at a time, so the thread-pool
                // executor lets this request run alongside any other task; older versions only
                // have execute.
                if (Build.VERSION.SDK_INT >= 11) {
                    authT.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else
                    authT.execute();
            } else {
                setScreenState(1);
            }
        }
    }


    /**
     * Called only after a successful login. Resetting "status" to 0 makes the next start try the
     * automatic login. Setting loggedIn also ends the ConfigWaitTask loop.
     */
    protected void checkAppVersion(double serverVersion) {
        SharedPreferences.Editor sharedEditor = AppUtils.prefs.edit();
        sharedEditor.putInt("status", 0);
        sharedEditor.apply();

        AppUtils.loggedIn = true;
        AppUtils.exitRequested = false;
        // Example: appVersion 1.2 and serverVersion 1.3 asks whether to download; equal or lower
        // values finish at once. A reply without "version" passes appVersion, so no prompt
        // appears.
        if (AppUtils.appVersion < serverVersion) {
            AppUtils.showDialog(this, "\u0646\u0633\u062e\u0647 \u062c\u062f\u064a\u062f", "\u0646\u0633\u062e\u0647 \u062c\u062f\u064a\u062f \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u062f\u0631 \u062f\u0633\u062a\u0631\u0633 \u0627\u0633\u062a. \u0645\u06cc \u062e\u0648\u0627\u0647\u064a\u062f \u062f\u0627\u0646\u0644\u0648\u062f \u0648 \u0646\u0635\u0628 \u0634\u0648\u062f\u061f", getResources().getString(R.string.yes), getResources().getString(R.string.no), new AppUtils.DialogCallback() {
                @Override
                public void onButtonClick(int whichButton) {
                    if (whichButton == 1) {
                        Uri uri = Uri.parse("https://files.example/mc/download/Passenger.apk");
                        Intent appIntent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(appIntent);
                    }
                    // The activity finishes whichever button is pressed; button 1 only adds the
                    // download view intent first.
                    finish();
                }
            });
        } else {
            finish();
        }
    }


    /**
     * requestLocationPermissions returns true on every path, so the Play services check and login
     * flow always follow it.
     */
    public void startIfPermitted() {
        if (requestLocationPermissions()) {
            checkPlayServicesAndConnect();
        }
    }


    /**
     * Checks fine location first and then coarse, asking for the first one that is missing with
     * request code 1. Only when both are granted does it start location updates.
     */
    protected boolean requestLocationPermissions() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            }
        } else if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            }
        } else if (!AppUtils.locationUpdatesStarted) {
            LocationTracker tracker = new LocationTracker();
            tracker.startLocationUpdates(this);
        }
        return true;
    }

    /**
     * Without Play services a one-button dialog offers a download and the login flow stops here.
     * With it, an offline device waits in ConfigWaitTask and shows a Toast, while an online one
     * goes straight to loadSavedLogin.
     */
    protected void checkPlayServicesAndConnect() {
        if (!isPlayServicesAvailable()) {
            AppUtils.showDialog(this, "\u0622\u067e\u062f\u064a\u062a \u06af\u0648\u06af\u0644 \u067e\u0644\u06cc", "\u0633\u0631\u0648\u064a\u0633 \u06af\u0648\u06af\u0644 \u067e\u0644\u06cc \u062f\u0631 \u06af\u0648\u0634\u06cc \u0634\u0645\u0627 \u0646\u0635\u0628 \u0648 \u064a\u0627 \u0622\u067e\u062f\u064a\u062a \u0646\u064a\u0633\u062a. \u0628\u0631\u0627\u06cc \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0627\u0632 \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u0628\u0627\u064a\u062f \u0622\u0646 \u0631\u0627 \u0646\u0635\u0628 \u06a9\u0646\u064a\u062f", "\u0628\u0644\u0647", "", new AppUtils.DialogCallback() {
                @Override
                public void onButtonClick(int whichButton) {
                    Uri uri = Uri.parse("https://files.example/download/com.google.android.gms.apk");
                    Intent appIntent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(appIntent);
                }
            });

        } else {
            if (!AppUtils.isNetworkAvailable(this)) {
                if (Build.VERSION.SDK_INT >= 11) {
                    new ConfigWaitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    new ConfigWaitTask().execute();
                }
                Toast.makeText(LoginActivity.this, "\u0628\u0647 \u0627\u064a\u0646\u062a\u0631\u0646\u062a \u0645\u062a\u0635\u0644 \u0646\u064a\u0633\u062a\u064a\u062f", Toast.LENGTH_LONG).show();
            } else {
                loadSavedLogin();
            }
        }
    }


    /**
     * Stops any running timer first, so repeated calls replace the loader rather than stacking
     * timers.
     */
    public void startAnimation() {
        stopAnimation();
        animTimer = new Timer();
        animTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's background thread, so the view change is posted to
                // uiHandler.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Increments before choosing, so after the reset to 0 the frames go 1, 2,
                        // 0, 1: the first tick after one second shows load2, then load3, then
                        // load1.
                        animFrame++;
                        if (animFrame == 3)
                            animFrame = 0;
                        if (animFrame == 0)
                            progressImage.setImageResource(R.mipmap.load1);
                        else if (animFrame == 1)
                            progressImage.setImageResource(R.mipmap.load2);
                        else
                            progressImage.setImageResource(R.mipmap.load3);
                    }
                });
            }
        };
        animFrame = 0;
        // First tick after 1000 ms, then one every 1000 ms until stopAnimation cancels the timer.
        animTimer.schedule(animTask, 1 * 1000, 1 * 1000);
    }


    /**
     * The forgot link has two meanings: in verification mode it is relabelled for re-registering
     * and opens the register form; elsewhere it opens forgot-password mode.
     */
    public void forgatClick(View view) {
        if (screenState == 4) {
            setScreenState(1);
        } else {
            setScreenState(3);
        }
    }


    /**
     * Toggles register and login, returns from forgot mode to login, and in verification mode
     * offers to resend the code. Mode 0 does nothing.
     */
    public void loginLinkClick(View view) {
        if (screenState == 1 || screenState == 3) {
            setScreenState(2);
        } else if (screenState == 2) {
            setScreenState(1);
        }else if (screenState == 4) {
            AppUtils.showDialog(this, "\u0627\u0631\u0633\u0627\u0644 \u0645\u062c\u062f\u062f \u06a9\u062f \u0641\u0639\u0627\u0644\u0633\u0627\u0632\u06cc", "\u0628\u0647 \u062f\u0644\u064a\u0644 \u062a\u0631\u0627\u0641\u064a\u06a9 \u0645\u062e\u0627\u0628\u0631\u0627\u062a\u06cc \u060c \u06a9\u062f \u0641\u0639\u0627\u0644\u0633\u0627\u0632\u06cc \u0645\u0645\u06a9\u0646 \u0627\u0633\u062a \u0628\u0627 \u062a\u0627\u062e\u064a\u0631 \u0628\u0631\u0633\u062f. \u06a9\u062f \u0641\u0639\u0627\u0644\u0633\u0627\u0632\u06cc \u0645\u062c\u062f\u062f\u0627 \u0627\u0631\u0633\u0627\u0644 \u0634\u0648\u062f\u061f", "\u0628\u0644\u0647", "\u062e\u064a\u0631", new AppUtils.DialogCallback() {
                @Override
                public void onButtonClick(int whichButton) {
                    if (whichButton == 1) {
                        // Uses the stored phone rather than the form, because verification mode
                        // hides the phone field and AuthTask saved the accepted phone under "m".
                        String savedPhone = AppUtils.prefs.getString("m", "");
                        if (Build.VERSION.SDK_INT >= 11) {
                            new ResendCodeTask(savedPhone).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else
                            new ResendCodeTask(savedPhone).execute();
                    }
                }
            });
        }
    }

    /**
     * The start flow is not begun here but in onResume, which runs after onCreate and on every
     * return to the screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Clears the AppUtils trip fields before a login reply can refill them from its "svr"
        // object.
        AppUtils.resetTripState();

        bindViews();
    }


    /**
     * Cancelling the timer stops it from posting frame changes to views of a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopAnimation();
    }


    /**
     * Back is consumed and passed to AppUtils.exitApp instead of only closing this activity; other
     * keys keep their default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean success = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AppUtils.exitApp(LoginActivity.this);
            success = true;
        } else {
            success = super.onKeyDown(keyCode, event);
        }
        return success;
    }


    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }


    /**
     * Every resume restarts the start flow, so returning from the permission prompt, the Play
     * services download or the background checks everything again.
     */
    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        String version = "";

        // A missing package leaves version as the empty literal and the flow goes straight to
        // startIfPermitted.
        try {
            version = getPackageManager().getPackageInfo("com.google.android.gms", 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }

        if (version != "") {
            try {
                // A dot as second character means a single-digit major version: "9.8.77" triggers
                // the update prompt, while "12.5.21" continues at once. A name too short for
                // charAt(1) throws, and the catch also continues.
                if (version.charAt(1) == '.') {
                    AppUtils.showDialog(this, "\u0622\u067e\u062f\u064a\u062a \u06af\u0648\u06af\u0644 \u067e\u0644\u06cc", "\u06af\u0648\u06af\u0644 \u067e\u0644\u06cc \u0634\u0645\u0627 \u0642\u062f\u064a\u0645\u064a \u0627\u0633\u062a. \u0645\u06cc \u062e\u0648\u0627\u0647\u064a\u062f \u0628\u0637\u0648\u0631 \u062e\u0648\u062f\u06a9\u0627\u0631 \u0646\u0633\u062e\u0647 \u062c\u062f\u064a\u062f \u062f\u0627\u0646\u0644\u0648\u062f \u0648 \u0646\u0635\u0628 \u0634\u0648\u062f", "\u0628\u0644\u0647", "\u062e\u064a\u0631", new AppUtils.DialogCallback() {
                        @Override
                        public void onButtonClick(int whichButton) {
                            if (whichButton == 1) {
                                Uri uri = Uri.parse("https://files.example/download/com.google.android.gms.apk");
                                Intent appIntent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(appIntent);
                            }
                            // Runs after either button, so declining the update still continues
                            // the start flow.
                            startIfPermitted();
                        }
                    });

                } else
                    startIfPermitted();
            } catch (Exception e) {
                startIfPermitted();
            }
        } else {
            startIfPermitted();
        }
    }




    /**
     * Main button handler; what it does depends on screenState. The phone text is passed through
     * AppUtils.normalizePhone before any check.
     */
    public void signupClick(View view) {
        findViewById(R.id.mobErr).setVisibility(View.GONE);
        findViewById(R.id.passEr).setVisibility(View.GONE);
        findViewById(R.id.nameEr).setVisibility(View.GONE);
        findViewById(R.id.verifyEr).setVisibility(View.GONE);

        EditText phoneText = (EditText) findViewById(R.id.phone);
        EditText passText = (EditText) findViewById(R.id.pass);
        EditText nameText = (EditText) findViewById(R.id.name);
        EditText verifyText = (EditText) findViewById(R.id.verify);

        String checkPhone = AppUtils.normalizePhone(phoneText.getText().toString());


        if (screenState == 3) {
            // A valid phone here has at least 10 characters and starts with '9': "9121234567"
            // passes, "912123" fails on length and "8121234567" on its first character.
            if (checkPhone.length() < 10 || checkPhone.charAt(0) != '9') {
                findViewById(R.id.mobErr).setVisibility(View.VISIBLE);
                phoneText.requestFocus();
            } else {
                if (Build.VERSION.SDK_INT >= 11) {
                    new ForgotTask(checkPhone).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else
                    new ForgotTask(checkPhone).execute();
            }
        } else if (screenState != 4) {
            // Modes 0, 1 and 2 share this branch; the name is checked only in register mode.
            String pass = passText.getText().toString();
            String name = nameText.getText().toString();

            // Any character above 127 fails: "abc123" passes, while a password with an accented or
            // non-Latin letter shows a dialog and returns before the other checks run.
            boolean asciiEnglish = true;
            for (int i = 0; i < pass.length(); i++)
                if (pass.charAt(i) > 127) {
                    asciiEnglish = false;
                    break;
                }

            if (!asciiEnglish) {
                AppUtils.showDialog(this, "\u067e\u0633\u0648\u0631\u062f \u0646\u0627\u062f\u0631\u0633\u062a", "\u067e\u0633\u0648\u0631\u062f \u0631\u0627 \u0641\u0642\u0637 \u0628\u0627 \u0627\u0639\u062f\u0627\u062f \u0648 \u062d\u0631\u0648\u0641 \u0627\u0646\u06af\u0644\u064a\u0633\u06cc \u0648\u0627\u0631\u062f \u06a9\u0646\u064a\u062f", "\u0628\u0644\u0647", "", null);
                return;
            }
            // Checks run in order (phone, password length of at least 6, name length of at least 2
            // in register mode) and stop at the first failure, so only one label is shown and that
            // field gets focus.
            if (checkPhone.length() < 10 || checkPhone.charAt(0) != '9') {
                findViewById(R.id.mobErr).setVisibility(View.VISIBLE);
                phoneText.requestFocus();
            } else if (pass.length() < 6) {
                findViewById(R.id.passEr).setVisibility(View.VISIBLE);
                passText.requestFocus();
            } else if (screenState == 1 && name.length() < 2) {
                findViewById(R.id.nameEr).setVisibility(View.VISIBLE);
                nameText.requestFocus();
            } else {
                // Re-applying the current mode clears the labels and stops the loader; the
                // AuthTask progress dialog covers the wait.
                setScreenState(screenState);
                AuthTask authT = new AuthTask(this);
                authT.phone = checkPhone;
                authT.password = pass;
                // requestType equals the mode, so register sends "reg" and login sends "login".
                authT.requestType = screenState;
                authT.name = name;
                if (Build.VERSION.SDK_INT >= 11) {
                    authT.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else
                    authT.execute();
            }
        } else {
            // The trimmed code must be digits 0 to 9 only and 6 to 9 long: "123456" passes,
            // "12345" is too short and "12a456" fails the pattern.
            String veriCode = verifyText.getText().toString();

            // must be english numbers
            if (veriCode.trim().matches("^[0-9]*$") && veriCode.trim().length() >= 6 && veriCode.trim().length() <= 9) {
                AuthTask authT = new AuthTask(this);
                // Phone and password come from preferences saved when the registration was
                // accepted, since verification mode hides those fields.
                authT.phone = AppUtils.prefs.getString("m", "");
                authT.password = AppUtils.prefs.getString("p", "");
                authT.requestType = 4;
                // The code is carried in the name field, which AuthTask posts as the "name"
                // parameter.
                authT.name = veriCode.trim();
                if (Build.VERSION.SDK_INT >= 11) {
                    authT.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else
                    authT.execute();
            } else {
                findViewById(R.id.verifyEr).setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Posts "forgot" with the phone and judges the text reply by substrings; the result goes
     * through the response field, not the return value.
     */
    class ForgotTask extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog;
        String response = "";
        String phone;

        public ForgotTask(String phone) {
            this.phone = phone;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(LoginActivity.this);
            progressDialog.setMessage("\u062b\u0628\u062a \u062f\u0631\u062e\u0648\u0627\u0633\u062a \u062f\u0631 \u0633\u0631\u0648\u0631...");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Cancellable, so the user can dismiss the spinner while the request continues in the
            // background.
            progressDialog.setCancelable(true);
            progressDialog.show();
        }

        /**
         * Any exception leaves response as "", which onPostExecute reports as a server error.
         */
        protected String doInBackground(String... params) {
            try { response = AppUtils.postRequest("forgot", "m=" + phone, 0); } catch (Exception e) {}
            return null;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progressDialog != null)
                progressDialog.dismiss();
            try {
                // Order matters: a reply under 3 characters or containing "false" is an error
                // before "nothing" and "more" are checked. "nothing" and "more" each show their
                // own message, and any other text counts as success.
                if (response.length() < 3 || response.contains("false")) {
                    if (resumed)
                        AppUtils.showDialog(LoginActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", null);
                    else
                        Toast.makeText(LoginActivity.this, getString(R.string.serverErrFull), Toast.LENGTH_LONG).show();
                } else {
                    // A reply such as "nothing" passes the first test (7 characters, no "false")
                    // and lands here.
                    if (response.contains("nothing")) {
                        if (resumed)
                            AppUtils.showDialog(LoginActivity.this, "\u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u062c\u0648\u062f \u0646\u064a\u0633\u062a", "\u0628\u0627 \u0627\u064a\u0646 \u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u0642\u0628\u0644\u0627 \u062b\u0628\u062a \u0646\u0627\u0645 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a", getString(R.string.ok), "", null);
                        else
                            Toast.makeText(LoginActivity.this, "\u0628\u0627 \u0627\u064a\u0646 \u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u0642\u0628\u0644\u0627 \u062b\u0628\u062a \u0646\u0627\u0645 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a", Toast.LENGTH_LONG).show();
                    } else if (response.contains("more")) {
                        if (resumed)
                            AppUtils.showDialog(LoginActivity.this, "\u0639\u062f\u0645 \u0645\u062c\u0648\u0632", "\u0634\u0645\u0627 \u0686\u0646\u062f\u06cc\u0646 \u0628\u0627\u0631 \u0627\u0632 \u0633\u064a\u0633\u062a\u0645 \u062b\u0628\u062a \u0646\u0627\u0645 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0646\u0645\u0648\u062f\u0647 \u0627\u064a\u062f! \u0633\u0631\u0648\u0631 \u0627\u062c\u0627\u0632\u0647 \u0627\u0631\u0633\u0627\u0644 \u0641\u0631\u0627\u0645\u0648\u0634\u06cc \u067e\u0633\u0648\u0631\u062f \u0631\u0627 \u0646\u0645\u06cc \u062f\u0647\u062f", getString(R.string.ok), "", null);
                        else
                            Toast.makeText(LoginActivity.this, "\u0634\u0645\u0627 \u0686\u0646\u062f\u06cc\u0646 \u0628\u0627\u0631 \u0627\u0632 \u0633\u064a\u0633\u062a\u0645 \u062b\u0628\u062a \u0646\u0627\u0645 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0646\u0645\u0648\u062f\u0647 \u0627\u064a\u062f! \u0633\u0631\u0648\u0631 \u0627\u062c\u0627\u0632\u0647 \u0627\u0631\u0633\u0627\u0644 \u0641\u0631\u0627\u0645\u0648\u0634\u06cc \u067e\u0633\u0648\u0631\u062f \u0631\u0627 \u0646\u0645\u06cc \u062f\u0647\u062f", Toast.LENGTH_LONG).show();
                    } else {
                        // Success: "status" 1 makes the next start open login mode, and the form
                        // switches to login now so the new password can be typed.
                        Toast.makeText(LoginActivity.this, "\u067e\u0633\u0648\u0631\u062f \u062c\u062f\u064a\u062f \u0628\u0631\u0627\u06cc \u0634\u0645\u0627 \u067e\u064a\u0627\u0645\u06a9 \u0634\u062f", Toast.LENGTH_LONG).show();
                        SharedPreferences.Editor sharedEditor = AppUtils.prefs.edit();
                        sharedEditor.putInt("status", 1);
                        sharedEditor.apply();
                        setScreenState(2);
                    }
                }
            } catch (Exception e) {
            }
        }
    }


    /**
     * Same reply handling as ForgotTask but posts "sendverify"; success only shows a Toast and
     * leaves the screen in verification mode.
     */
    class ResendCodeTask extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog;
        String response = "";
        String phone;

        public ResendCodeTask(String phone) {
            this.phone = phone;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(LoginActivity.this);
            progressDialog.setMessage("\u062b\u0628\u062a \u062f\u0631\u062e\u0648\u0627\u0633\u062a \u062f\u0631 \u0633\u0631\u0648\u0631...");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(true);
            progressDialog.show();
        }

        /**
         * An exception leaves response as "", which counts as a server error below.
         */
        protected String doInBackground(String... params) {
            try { response = AppUtils.postRequest("sendverify", "m=" + phone, 0); } catch (Exception e) {}
            return null;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progressDialog != null)
                progressDialog.dismiss();
            try {
                if (response.length() < 3 || response.contains("false")) {
                    if (resumed)
                        AppUtils.showDialog(LoginActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", null);
                    else
                        Toast.makeText(LoginActivity.this, getString(R.string.serverErrFull), Toast.LENGTH_LONG).show();
                } else {
                    // Replies are checked for "false" first and then "nothing"; there is no "more"
                    // case here, so such a reply counts as success.
                    if (response.contains("nothing")) {
                        if (resumed)
                            AppUtils.showDialog(LoginActivity.this, "\u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u062c\u0648\u062f \u0646\u064a\u0633\u062a", "\u0628\u0627 \u0627\u064a\u0646 \u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u0642\u0628\u0644\u0627 \u062b\u0628\u062a \u0646\u0627\u0645 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a", getString(R.string.ok), "", null);
                        else
                            Toast.makeText(LoginActivity.this, "\u0628\u0627 \u0627\u064a\u0646 \u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u0642\u0628\u0644\u0627 \u062b\u0628\u062a \u0646\u0627\u0645 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(LoginActivity.this, "\u06a9\u062f \u0641\u0639\u0627\u0644\u0633\u0627\u0632\u06cc \u0645\u062c\u062f\u062f\u0627 \u0628\u0631\u0627\u06cc \u0634\u0645\u0627 \u067e\u064a\u0627\u0645\u06a9 \u0634\u062f", Toast.LENGTH_LONG).show();

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }



    /**
     * Waits for the network on a background thread, then resumes the normal start on the UI
     * thread.
     */
    class ConfigWaitTask extends AsyncTask<Void, String, Void> {
        /**
         * Polls every 500 ms until the network is up or AppUtils.loggedIn or exitRequested becomes
         * true; there is no time limit. Example: a network that returns after 3 seconds is seen on
         * about the seventh poll.
         */
        protected Void doInBackground(Void... params) {
            while (!AppUtils.exitRequested && !AppUtils.loggedIn)
                if (AppUtils.isNetworkAvailable(LoginActivity.this))
                    break;
                else
                    SystemClock.sleep(500);
            return null;
        }

        protected void onProgressUpdate(String... progress) {
        }

        /**
         * Skips the login when exit was requested while waiting; otherwise loadSavedLogin runs
         * even if the loop ended through loggedIn.
         */
        protected void onPostExecute(Void result) {
            if (!AppUtils.exitRequested) {
                loadSavedLogin();
            }
        }

    }


    /**
     * One task serves login, register, forgot and verify, chosen by requestType. The caller must
     * set phone, password, name and requestType before execute; the constructor ignores its
     * argument.
     */
    class AuthTask extends AsyncTask<Void, String, Void> {

        ProgressDialog progressDialog;
        public String response = "";
        public String phone = "";
        public String password = "";
        public String name = "";
        public double serverVersion;
        public int requestType;

        public AuthTask(Context context) {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancellable, so the user cannot leave the form while the request runs;
            // onPostExecute always dismisses it first.
            progressDialog = new ProgressDialog(LoginActivity.this);
            progressDialog.setMessage("\u0628\u0631\u0631\u0633\u06cc \u0633\u0631\u0648\u0631...");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        protected Void doInBackground(Void... params) {
            // When AppUtils.carType or serviceCode is set, the current second chooses which pair
            // becomes serverIp and backupIp, spreading logins over servers.
            boolean svrAvlb = false;
            if (AppUtils.carType != "")
                svrAvlb = true;

            if (AppUtils.serviceCode != "")
                svrAvlb = true;

            // spread requests over the configured servers by the current second
            if (svrAvlb) {
                // Only carType set: an odd second uses carType with phoneNo as backup; an even
                // second keeps the current serverIp.
                if (AppUtils.carType != "" && AppUtils.serviceCode == "") {
                    if (Calendar.getInstance().get(Calendar.SECOND) % 2 == 1) {
                        AppUtils.serverIp = AppUtils.carType;
                        AppUtils.backupIp = AppUtils.phoneNo;
                    }
                } else if (AppUtils.serviceCode != "") {
                    // serviceCode set: second % 3 picks carType/phoneNo for 1,
                    // serviceCode/cityName for 2, and keeps the current pair for 0. Example:
                    // second 47 gives 2 and selects serviceCode.
                    Calendar cal = Calendar.getInstance();

                    if (cal.get(Calendar.SECOND) % 3 == 1) {
                        AppUtils.serverIp = AppUtils.carType;
                        AppUtils.backupIp = AppUtils.phoneNo;
                    } else if (cal.get(Calendar.SECOND) % 3 == 2) {
                        AppUtils.serverIp = AppUtils.serviceCode;
                        AppUtils.backupIp = AppUtils.cityName;
                    }
                }
            }
            // Cleared before every request, so an old 1 or 2 flag cannot survive a failed attempt;
            // the success paths set a new value.
            SharedPreferences.Editor sharedEditor = AppUtils.prefs.edit();
            sharedEditor.putInt("status", 0);
            sharedEditor.apply();

            try {
                // Password and name are URL-encoded as UTF-8 so '&' or '=' in them cannot split
                // the form body: name "a&b" is sent as "a%26b". The phone is sent as is.
                String postData = "m=" + phone + "&k=API_KEY_PLACEHOLDER&p=" + URLEncoder.encode(password, "UTF-8") + "&name=" + URLEncoder.encode(name, "UTF-8");

                // "login" is also used for any requestType other than 1, 3 or 4.
                String method = "login";

                if (requestType == 1)
                    method = "reg";
                else if (requestType == 3)
                    method = "forgot";
                else if (requestType == 4)
                    method = "verify";

                // The reply text is kept in response for onPostExecute; any exception in building
                // or posting sets it to "".
                response = AppUtils.postRequest(method, postData, 0);

            } catch (Exception e) {
                response = "";
            }
            return null;
        }


        /**
         * With the activity resumed, the dialog's second button dials AppUtils.pendingQuery, the
         * "support" value from an earlier successful reply or "". Either button re-applies the
         * current mode, which also stops a loader left by the automatic login. When paused, only a
         * Toast appears.
         */
        private void showServerError() {
            if (resumed) {
                AppUtils.showDialog(LoginActivity.this, getResources().getString(R.string.serverErr), getResources().getString(R.string.serverErrFullCall), getResources().getString(R.string.yes), getResources().getString(R.string.callPhone), new AppUtils.DialogCallback() {
                    @Override
                    public void onButtonClick(int whichButton) {
                        // Button 2 is the callPhone button; button 1 only returns to the form.
                        if (whichButton == 2) {
                            Intent callIntent = new Intent(Intent.ACTION_VIEW);
                            callIntent.setData(Uri.parse("tel:" + AppUtils.pendingQuery));
                            startActivity(callIntent);
                        }
                        // Uses the outer screenState, which loadSavedLogin set to 2 before an
                        // automatic login.
                        setScreenState(screenState);
                    }
                });
            } else {
                Toast.makeText(LoginActivity.this, getResources().getString(R.string.serverErrFull), Toast.LENGTH_LONG).show();
            }
        }


        /**
         * Re-applies the current mode as soon as it is called, which is while the dialog arguments
         * are built, and passes null as that dialog's callback.
         */
        private AppUtils.DialogCallback retryListener() {
            setScreenState(screenState);
            return null;
        }


        /**
         * Every branch below runs inside one try, so an exception anywhere, including a missing
         * required JSON key, ends in showServerError.
         */
        protected void onPostExecute(Void result) {

            try {
                if (progressDialog != null)
                    progressDialog.dismiss();

                // A usable reply needs at least 2 non-blank characters and both braces; anything
                // else is a server error.
                if (response.trim().length() < 2 || !response.contains("{") || !response.contains("}")) {
                    showServerError();
                } else {
                    // Keeps only the span from the first '{' to the last '}', so text around the
                    // JSON is dropped: "xx{...}\n" becomes "{...}".
                    response = response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1);
                    // A reply under 25 characters containing "{pp:" is a server-change notice
                    // rather than JSON; it stores the new server and asks the user to restart.
                    if (response.length() < 25 && response.contains("{pp:")) {
                        SharedPreferences.Editor sharedEditor = AppUtils.prefs.edit();
                        // indexOf("{") + 4 skips the four characters "{pp:", so "{pp:abc}" stores
                        // "abc" as ip1 and clears ip2.
                        sharedEditor.putString("ip1", response.substring(response.indexOf("{") + 4, response.lastIndexOf("}")));
                        sharedEditor.putString("ip2", "");
                        sharedEditor.apply();
                        AppUtils.showDialog(LoginActivity.this, "\u062a\u063a\u064a\u064a\u0631 \u0633\u0631\u0648\u0631", "\u0645\u062d\u0644 \u0633\u0631\u0648\u0631 \u062a\u063a\u064a\u064a\u0631 \u06a9\u0631\u062f\u0647 \u0627\u0633\u062a. \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u0628\u0637\u0648\u0631 \u062e\u0648\u062f\u06a9\u0627\u0631 \u0628\u0647 \u0633\u0631\u0648\u0631 \u062c\u062f\u064a\u062f \u0648\u0635\u0644 \u062e\u0648\u0627\u0647\u062f \u0634\u062f. \u0644\u0637\u0641\u0627 \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u0631\u0627 \u0645\u062c\u062f\u062f\u0627 \u0627\u062c\u0631\u0627 \u0646\u0645\u0627\u064a\u064a\u062f", getResources().getString(R.string.yes), "", new AppUtils.DialogCallback() {
                            @Override
                            public void onButtonClick(int whichButton) {
                                AppUtils.exitApp(LoginActivity.this);
                            }
                        });
                    } else {
                        JSONObject jRes = new JSONObject(response);
                        // "res" 1 means accepted; -1, -2 and -3 are handled below, and any other
                        // value shows the server error dialog.
                        if (jRes.getInt("res") == 1) {
                            AppUtils.userId = phone;
                            AppUtils.password = password;

                            // Forgot requests save nothing here. Verify requests skip "m" and
                            // "name", because their phone came from preferences and their name
                            // field held the code.
                            if (requestType != 3) {
                                SharedPreferences.Editor sharedEditor = AppUtils.prefs.edit();
                                if (requestType != 4)
                                    sharedEditor.putString("m", phone);
                                sharedEditor.putInt("status", 2);
                                // Stores the server's "pp" value when present, otherwise the typed
                                // password, so the automatic login uses whatever the server
                                // returned.
                                sharedEditor.putString("p", (jRes.has("pp") ? jRes.getString("pp") : password));
                                if (requestType != 4)
                                    sharedEditor.putString("name", name);
                                sharedEditor.apply();
                            }

                            // A registration marked "reged" false switches to verification mode
                            // and leaves "status" at 2, so the next start returns here. A true or
                            // absent "reged" continues as a full login.
                            if (requestType == 1 && jRes.has("reged") && jRes.getBoolean("reged") == false) {
                                setScreenState(4);
                            } else if (requestType == 3) {
                                // A successful forgot request sets "status" to 1 and opens login
                                // mode, as ForgotTask does.
                                SharedPreferences.Editor sharedEditor = AppUtils.prefs.edit();
                                sharedEditor.putInt("status", 1);
                                sharedEditor.apply();
                                setScreenState(2);

                                if (resumed)
                                    AppUtils.showDialog(LoginActivity.this, "\u0641\u0631\u0627\u0645\u0648\u0634\u06cc \u067e\u0633\u0648\u0631\u062f", "\u067e\u0633\u0648\u0631\u062f \u062c\u062f\u064a\u062f \u0628\u0647 \u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u062b\u0628\u062a \u0646\u0627\u0645 \u0634\u062f\u0647 \u067e\u064a\u0627\u0645\u06a9 \u0634\u062f. \u0645\u0645\u06a9\u0646 \u0627\u0633\u062a \u0628\u0647 \u062f\u0644\u064a\u0644 \u062a\u0631\u0627\u0641\u064a\u06a9 \u0645\u062e\u0627\u0628\u0631\u0627\u062a\u06cc \u06a9\u0645\u06cc \u0628\u0627 \u062a\u0627\u062e\u064a\u0631 \u0628\u0631\u0633\u062f", "\u0628\u0644\u0647", "", null);
                                else
                                    Toast.makeText(LoginActivity.this, "\u067e\u0633\u0648\u0631\u062f \u062c\u062f\u064a\u062f \u0628\u0647 \u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u062b\u0628\u062a \u0646\u0627\u0645 \u0634\u062f\u0647 \u067e\u064a\u0627\u0645\u06a9 \u0634\u062f", Toast.LENGTH_LONG).show();
                            } else {
                                // From here the reply sets up the session. "id", "min", "carTyp"
                                // and "zone" are required: a missing one throws and the outer
                                // catch shows the server error, after earlier fields were already
                                // written.
                                AppUtils.passengerId = jRes.getInt("id");
                                AppUtils.passengerIdText = String.valueOf(AppUtils.passengerId);

                                // isNull is true both for an absent key and a JSON null, so each
                                // optional field falls back to its default in either case.
                                if (jRes.isNull("payurl"))
                                    AppUtils.payUrl = "";
                                else
                                    AppUtils.payUrl = jRes.getString("payurl");

                                // A payurl containing "self", or 2 to 9 characters long, is
                                // replaced with the start.php path on the current serverIp. An
                                // empty or one-character value is kept.
                                if (AppUtils.payUrl.contains("self") || (AppUtils.payUrl.length() < 10 && AppUtils.payUrl.length() > 1))
                                    AppUtils.payUrl = "http://" + AppUtils.serverIp + "/mc/pay/start.php";


                                // Without "payDef" the default amount is 200000.0.
                                if (jRes.isNull("payDef"))
                                    AppUtils.defaultPay = 200000.0;
                                else
                                    AppUtils.defaultPay = jRes.getDouble("payDef");

                                // Without "isrial" the value is true; this flag alone picks the
                                // currency label.
                                if (jRes.isNull("isrial"))
                                    AppUtils.isRial = true;
                                else
                                    AppUtils.isRial = jRes.getBoolean("isrial");

                                if (AppUtils.isRial)
                                    AppUtils.currencyName = "\u0631\u064a\u0627\u0644";
                                else
                                    AppUtils.currencyName = "\u062a\u0648\u0645\u0627\u0646";


                                // Each of these flags defaults to the value shown when the key is
                                // absent or null.
                                if (jRes.isNull("payinternal"))
                                    AppUtils.payInternal = true;
                                else
                                    AppUtils.payInternal = jRes.getBoolean("payinternal");

                                if (jRes.isNull("support"))
                                    AppUtils.pendingQuery = "";
                                else
                                    AppUtils.pendingQuery = jRes.getString("support");

                                if (jRes.isNull("directcalc"))
                                    AppUtils.directCalc = false;
                                else
                                    AppUtils.directCalc = jRes.getBoolean("directcalc");


                                if (jRes.isNull("directpay"))
                                    AppUtils.directPay = false;
                                else
                                    AppUtils.directPay = jRes.getBoolean("directpay");


                                if (jRes.isNull("serveronly"))
                                    AppUtils.serverOnly = false;
                                else
                                    AppUtils.serverOnly = jRes.getBoolean("serveronly");


                                if (jRes.isNull("serverclient"))
                                    AppUtils.serverClient = false;
                                else
                                    AppUtils.serverClient = jRes.getBoolean("serverclient");


                                if (jRes.isNull("roundto500"))
                                    AppUtils.roundTo500 = false;
                                else
                                    AppUtils.roundTo500 = jRes.getBoolean("roundto500");



                                // Its own try means a non-numeric "lyoff" sets offPercent to 0.0
                                // instead of failing the whole login.
                                try {
                                    if (jRes.isNull("lyoff"))
                                        AppUtils.offPercent = 0.0;
                                    else
                                        AppUtils.offPercent = jRes.getDouble("lyoff");
                                } catch (Exception e) {
                                    AppUtils.offPercent = 0.0;
                                }

                                // Both "points" and "pointprices" must be present; otherwise
                                // isSearching is false and neither list is touched.
                                if (!jRes.isNull("points") && !jRes.isNull("pointprices")) {
                                    AppUtils.isSearching = true;
                                    // Points arrive as dash-separated triples of speed, latitude
                                    // and longitude. "1.5-2.5-3.5-" splits to three items, since
                                    // split drops trailing empty strings.
                                    AppUtils.names = jRes.getString("points").split("-");

                                    // The length - 2 bound keeps pIndex + 2 in range, so a
                                    // trailing partial triple is ignored. A triple with an empty
                                    // first item is skipped, and locationTrail is appended to, not
                                    // cleared.
                                    for (int pIndex = 0; pIndex < AppUtils.names.length - 2; pIndex += 3) {
                                        if (AppUtils.names[pIndex].isEmpty())
                                            continue;

                                        // A bad number throws inside the inner try, so only that
                                        // point is dropped and the rest are still added.
                                        Location location = new Location("gps");
                                        try {
                                            location.setLatitude(Double.valueOf(AppUtils.names[pIndex + 1]));
                                            location.setLongitude(Double.valueOf(AppUtils.names[pIndex + 2]));
                                            location.setSpeed(Float.valueOf(AppUtils.names[pIndex]));

                                            AppUtils.locationTrail.add(location);
                                        } catch (Exception e) {

                                        }
                                    }


                                    // Fills exactly nine slots for keys ":1:" to ":9:", putting
                                    // "-" where a key is missing.
                                    AppUtils.pointPrices.clear();
                                    String rawHistory = jRes.getString("pointprices");

                                    int curIndex = 0;
                                    // Each search starts at curIndex, so keys must appear in
                                    // ascending order; after a miss curIndex stays put.
                                    for (int pIndex = 1; pIndex <= 9; pIndex++) {
                                        int nIndex = rawHistory.indexOf(":" + String.valueOf(pIndex) + ":", curIndex);
                                        if (nIndex == -1)
                                            AppUtils.pointPrices.add("-");
                                        else {
                                            // The value ends at the next ':' found from nIndex +
                                            // 4, or at the end of the text. With
                                            // ":1:abc\r\n:2:def" key 1 ends at index 8, and key 2
                                            // finds no later ':' and runs to the end.
                                            curIndex = rawHistory.indexOf(':', nIndex + 4);

                                            if (curIndex == -1)
                                                curIndex = rawHistory.length();

                                            // nIndex + 3 skips the three-character key, so key 1
                                            // above yields "abc\r\n" and key 2 yields "def".
                                            String curHistory = rawHistory.substring(nIndex + 3, curIndex);
                                            // Two passes strip up to two trailing newline or
                                            // carriage-return characters, so "abc\r\n" becomes
                                            // "abc".
                                            if (curHistory.charAt(curHistory.length() - 1) == '\n' || curHistory.charAt(curHistory.length() - 1) == '\r')
                                                curHistory = curHistory.substring(0, curHistory.length() - 1);

                                            if (curHistory.charAt(curHistory.length() - 1) == '\n' || curHistory.charAt(curHistory.length() - 1) == '\r')
                                                curHistory = curHistory.substring(0, curHistory.length() - 1);

                                            AppUtils.pointPrices.add(curHistory);
                                        }
                                    }
                                } else {
                                    AppUtils.isSearching = false;
                                }


                                // Defaults to the app's own version, so a reply without "version"
                                // never triggers the update prompt.
                                serverVersion = AppUtils.appVersion;
                                if (!jRes.isNull("version"))
                                    serverVersion = jRes.getDouble("version");


                                // When the reply carries "ip1", it must also carry "ip2". If the
                                // current serverIp equals the reply's ip2, it is stored first with
                                // ip1 as backup: serverIp "B" with ip1 "A" and ip2 "B" stores ip1
                                // "B" and ip2 "A".
                                if (jRes.has("ip1")) {
                                    String newIp1 = "";
                                    String newIp2 = "";
                                    if (AppUtils.serverIp.equals(jRes.getString("ip2"))) {
                                        newIp1 = AppUtils.serverIp;
                                        newIp2 = jRes.getString("ip1");
                                    } else {
                                        newIp1 = jRes.getString("ip1");
                                        newIp2 = jRes.getString("ip2");
                                    }

                                    SharedPreferences.Editor sharedEditor = AppUtils.prefs.edit();

                                    sharedEditor.putString("ip2", newIp2);
                                    sharedEditor.putString("ip1", newIp1);
                                    sharedEditor.apply();
                                }

                                // A non-null "svr" object restores a ride in progress. Any missing
                                // key throws, resetTripState clears the partly filled fields, and
                                // the login still continues.
                                try {
                                    if (jRes.has("svr") && !jRes.isNull("svr")) {
                                        JSONObject svrObject = jRes.getJSONObject("svr");
                                        AppUtils.fromLat = svrObject.getDouble("Fromlat");
                                        AppUtils.fromLng = svrObject.getDouble("Fromlng");
                                        AppUtils.pickupAddress = svrObject.getString("FromAddress");
                                        AppUtils.toLat = svrObject.getDouble("Tolat");
                                        AppUtils.toLng = svrObject.getDouble("Tolng");
                                        AppUtils.toAddress = svrObject.getString("ToAddress");
                                        AppUtils.to2Lat = svrObject.getDouble("To2lat");
                                        AppUtils.to2Lng = svrObject.getDouble("To2lng");
                                        AppUtils.to2Address = svrObject.getString("To2Address");
                                        // The trip cost is the sum of the two prices: BPrice 30000
                                        // and SPrice 5000 give 35000.
                                        AppUtils.tripCost = svrObject.getDouble("BPrice") + svrObject.getDouble("SPrice");
                                        AppUtils.rideId = svrObject.getInt("ID");
                                        AppUtils.serverRideId = svrObject.getInt("ID");
                                        // "serverID", when present, replaces the ID copy only in
                                        // serverRideId; rideId keeps "ID".
                                        if (svrObject.has("serverID"))
                                            AppUtils.serverRideId = svrObject.getInt("serverID");


                                        // Without braces only driverId = 0 depends on serverOnly;
                                        // the willBack assignment on the same line always runs.
                                        AppUtils.driverId = svrObject.getInt("DriverID");
                                        if (AppUtils.serverOnly)
                                            AppUtils.driverId = 0;                                        AppUtils.willBack = svrObject.getInt("Willback") == 1;

                                        // Driver details are read only when "drivername" exists,
                                        // and only then is tripActive set; each of these keys is
                                        // then required.
                                        if (svrObject.has("drivername")) {
                                            AppUtils.driverCode = svrObject.getInt("drivercode");
                                            AppUtils.agencyId = svrObject.getInt("driverajancid");
                                            AppUtils.agencyIp = svrObject.getString("driverajancip").trim();
                                            AppUtils.driverName = svrObject.getString("drivername");
                                            AppUtils.agencyName = svrObject.getString("AjancName");
                                            AppUtils.agencyPhone = svrObject.getString("Phone");
                                            AppUtils.driverMobile = svrObject.getString("drivermobile");
                                            AppUtils.carModel = svrObject.getString("drivercar");
                                            AppUtils.carColor = svrObject.getString("drivercolor");
                                            AppUtils.carPlate = svrObject.getString("driverpelak");
                                            AppUtils.tripActive = true;

                                        }
                                    }
                                } catch (Exception e) {
                                    AppUtils.resetTripState();
                                }

                                // Parallel arrays: titles[i] and stopPrices[i] come from the same
                                // entry of "min", so both have the array's length.
                                JSONArray minArray = jRes.getJSONArray("min");
                                AppUtils.titles = new String[minArray.length()];
                                AppUtils.stopPrices = new double[minArray.length()];
                                for (int i = 0; i < minArray.length(); i++) {
                                    AppUtils.titles[i] = minArray.getJSONObject(i).getString("name");
                                    AppUtils.stopPrices[i] = minArray.getJSONObject(i).getDouble("price");
                                }

                                // All twelve arrays are sized to "carTyp" and share its indexes;
                                // three entries give twelve arrays of length 3.
                                JSONArray carArray = jRes.getJSONArray("carTyp");
                                AppUtils.addresses = new String[carArray.length()];
                                AppUtils.ids = new int[carArray.length()];
                                AppUtils.roundTripPercents = new double[carArray.length()];
                                AppUtils.startPrices = new double[carArray.length()];
                                AppUtils.minPrices = new double[carArray.length()];
                                AppUtils.kmPrices = new double[carArray.length()];
                                AppUtils.extraKmPrices = new double[carArray.length()];
                                AppUtils.extraKms = new double[carArray.length()];
                                AppUtils.minKms = new double[carArray.length()];
                                AppUtils.nightPercents = new double[carArray.length()];
                                AppUtils.nightStartHours = new int[carArray.length()];
                                AppUtils.nightEndHours = new int[carArray.length()];
                                for (int i = 0; i < carArray.length(); i++) {
                                    AppUtils.addresses[i] = carArray.getJSONObject(i).getString("name");
                                    AppUtils.ids[i] = carArray.getJSONObject(i).getInt("id");
                                    AppUtils.roundTripPercents[i] = carArray.getJSONObject(i).getDouble("backinc");
                                    AppUtils.startPrices[i] = carArray.getJSONObject(i).getDouble("startPrice");
                                    AppUtils.minPrices[i] = carArray.getJSONObject(i).getDouble("minPrice");
                                    AppUtils.kmPrices[i] = carArray.getJSONObject(i).getDouble("kmPrice");
                                    AppUtils.extraKmPrices[i] = carArray.getJSONObject(i).getDouble("extraKMPrice");
                                    AppUtils.extraKms[i] = carArray.getJSONObject(i).getDouble("extraKM");
                                    AppUtils.minKms[i] = carArray.getJSONObject(i).getDouble("minKM");
                                    // Night fields are read only when "nightInc" exists; otherwise
                                    // they stay 0 from the new array.
                                    if (carArray.getJSONObject(i).has("nightInc")) {
                                        AppUtils.nightPercents[i] = carArray.getJSONObject(i).getDouble("nightInc");
                                        AppUtils.nightStartHours[i] = carArray.getJSONObject(i).getInt("nightStart");
                                        AppUtils.nightEndHours[i] = carArray.getJSONObject(i).getInt("nightEnd");
                                    }
                                }

                                // Four required numbers are copied, in the order lat1, lat2, lng1,
                                // lng2, into the AppUtils fields shown.
                                JSONObject zoneObject = jRes.getJSONObject("zone");
                                AppUtils.totalDistance = zoneObject.getDouble("lat1");
                                AppUtils.accuracy = zoneObject.getDouble("lat2");
                                AppUtils.altitude = zoneObject.getDouble("lng1");
                                AppUtils.distance = zoneObject.getDouble("lng2");

                                // "msgfrombase" takes precedence over "msgstart". A message is
                                // shown first and checkAppVersion runs when it is dismissed; with
                                // neither key it runs at once. serverVersion is a field so the
                                // callback can read it later.
                                if (jRes.has("msgfrombase"))
                                    AppUtils.showDialog(LoginActivity.this, "\u067e\u064a\u0627\u0645 \u0645\u0631\u06a9\u0632", jRes.getString("msgfrombase"), getResources().getString(R.string.yes), "", new AppUtils.DialogCallback() {
                                        @Override
                                        public void onButtonClick(int whichButton) {
                                            checkAppVersion(serverVersion);
                                        }
                                    });
                                else if (jRes.has("msgstart"))
                                    AppUtils.showDialog(LoginActivity.this, "\u067e\u064a\u0627\u0645 \u0645\u0631\u06a9\u0632", jRes.getString("msgstart"), getResources().getString(R.string.yes), "", new AppUtils.DialogCallback() {
                                        @Override
                                        public void onButtonClick(int whichButton) {
                                            checkAppVersion(serverVersion);
                                        }
                                    });
                                else
                                    checkAppVersion(serverVersion);
                            }
                        } else if (jRes.getInt("res") == -1) {
                            // Wrong credentials or an expired registration: the message depends on
                            // requestType, and forgot requests show nothing.
                            if (resumed) {
                                if (requestType == 2)
                                    AppUtils.showDialog(LoginActivity.this, getResources().getString(R.string.loginfailTitle), getResources().getString(R.string.loginfail), getResources().getString(R.string.yes), "", retryListener());
                                else if (requestType == 1)
                                    AppUtils.showDialog(LoginActivity.this, getResources().getString(R.string.loginfailTitle), getResources().getString(R.string.loginregfail), getResources().getString(R.string.yes), "", retryListener());
                                else if (requestType == 4)
                                    AppUtils.showDialog(LoginActivity.this, "\u0646\u0627\u0645\u0648\u0641\u0642", "\u062b\u0628\u062a \u0646\u0627\u0645 \u0634\u0645\u0627 \u0645\u0648\u062c\u0648\u062f \u0646\u064a\u0633\u062a \u0634\u0627\u064a\u062f \u0645\u0646\u0642\u0636\u06cc \u0634\u062f\u0647 \u0627\u0633\u062a \u0644\u0637\u0641\u0627 \u0645\u062c\u062f\u062f\u0627 \u062b\u0628\u062a \u0646\u0627\u0645 \u0646\u0645\u0627\u064a\u064a\u062f", getResources().getString(R.string.yes), "", retryListener());
                            } else {
                                if (requestType == 2)
                                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.loginfail), Toast.LENGTH_LONG).show();
                                else if (requestType == 1)
                                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.loginregfail), Toast.LENGTH_LONG).show();
                                else if (requestType == 4)
                                    Toast.makeText(LoginActivity.this, "\u062b\u0628\u062a \u0646\u0627\u0645 \u0634\u0645\u0627 \u0645\u0648\u062c\u0648\u062f \u0646\u064a\u0633\u062a \u0634\u0627\u064a\u062f \u0645\u0646\u0642\u0636\u06cc \u0634\u062f\u0647 \u0627\u0633\u062a \u0644\u0637\u0641\u0627 \u0645\u062c\u062f\u062f\u0627 \u062b\u0628\u062a \u0646\u0627\u0645 \u0646\u0645\u0627\u064a\u064a\u062f", Toast.LENGTH_LONG).show();
                            }
                        } else if (jRes.getInt("res") == -2) {
                            // For login this means the phone is not verified, so the form switches
                            // to verification mode even when paused. Other request types show a
                            // refusal message instead.
                            if (requestType == 2) {
                                if (resumed)
                                    AppUtils.showDialog(LoginActivity.this, "\u0639\u062f\u0645 \u0641\u0639\u0627\u0644\u0633\u0627\u0632\u06cc", "\u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u0634\u0645\u0627 \u062a\u0627\u064a\u064a\u062f \u0646\u0634\u062f\u0647 \u0627\u0633\u062a. \u0644\u0637\u0641\u0627 \u06a9\u062f \u0641\u0639\u0627\u0644\u0633\u0627\u0632\u06cc \u06a9\u0647 \u067e\u064a\u0627\u0645\u06a9 \u0634\u062f\u0647 \u0627\u0633\u062a \u0631\u0627 \u0648\u0627\u0631\u062f \u0646\u0645\u0627\u064a\u064a\u062f. \u0645\u0645\u06a9\u0646 \u0627\u0633\u062a \u0628\u0647 \u062f\u0644\u064a\u0644 \u062a\u0631\u0627\u0641\u064a\u06a9 \u0645\u062e\u0627\u0628\u0631\u0627\u062a\u06cc \u067e\u064a\u0627\u0645\u06a9 \u0628\u0627 \u0645\u0642\u062f\u0627\u0631\u06cc \u062a\u0627\u062e\u064a\u0631 \u0628\u0631\u0633\u062f", getString(R.string.ok), "", null);
                                else
                                    Toast.makeText(LoginActivity.this, "\u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u0634\u0645\u0627 \u062a\u0627\u064a\u064a\u062f \u0646\u0634\u062f\u0647 \u0627\u0633\u062a. \u0644\u0637\u0641\u0627 \u06a9\u062f \u0641\u0639\u0627\u0644\u0633\u0627\u0632\u06cc \u06a9\u0647 \u067e\u064a\u0627\u0645\u06a9 \u0634\u062f\u0647 \u0627\u0633\u062a \u0631\u0627 \u0648\u0627\u0631\u062f \u0646\u0645\u0627\u064a\u064a\u062f", Toast.LENGTH_LONG).show();
                                // Runs whether the dialog or the Toast was shown, so the code
                                // field is ready when the user returns.
                                setScreenState(4);
                            } else {
                                if (resumed)
                                    AppUtils.showDialog(LoginActivity.this, "\u0639\u062f\u0645 \u0645\u062c\u0648\u0632", "\u0634\u0645\u0627 \u0686\u0646\u062f\u06cc\u0646 \u0628\u0627\u0631 \u0627\u0632 \u0633\u064a\u0633\u062a\u0645 \u062b\u0628\u062a \u0646\u0627\u0645 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0646\u0645\u0648\u062f\u0647 \u0627\u064a\u062f! \u0633\u0631\u0648\u0631 \u067e\u0627\u0633\u062e\u06af\u0648 \u0646\u064a\u0633\u062a", getString(R.string.ok), "", null);
                                else
                                    Toast.makeText(LoginActivity.this, "\u0634\u0645\u0627 \u0686\u0646\u062f\u06cc\u0646 \u0628\u0627\u0631 \u0627\u0632 \u0633\u064a\u0633\u062a\u0645 \u062b\u0628\u062a \u0646\u0627\u0645 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0646\u0645\u0648\u062f\u0647 \u0627\u064a\u062f! \u0633\u0631\u0648\u0631 \u067e\u0627\u0633\u062e\u06af\u0648 \u0646\u064a\u0633\u062a", Toast.LENGTH_LONG).show();
                            }
                        } else if (jRes.getInt("res") == -3) {
                            // For login this means too many failed attempts; for other types, such
                            // as verify, it means the code was rejected.
                            if (requestType == 2) {
                                if (resumed)
                                    AppUtils.showDialog(LoginActivity.this, "\u0648\u0631\u0648\u062f \u0646\u0627\u0645\u0648\u0641\u0642 \u0632\u064a\u0627\u062f", "\u062a\u0639\u062f\u0627\u062f \u0648\u0631\u0648\u062f \u0646\u0627\u0645\u0648\u0641\u0642 \u0634\u0645\u0627 \u0632\u064a\u0627\u062f \u0628\u0648\u062f\u0647 \u0627\u0633\u062a. \u0633\u0631\u0648\u0631 \u062a\u0627 2 \u0633\u0627\u0639\u062a \u0627\u062c\u0627\u0632\u0647 \u0648\u0631\u0648\u062f \u0646\u0645\u06cc \u062f\u0647\u062f. \u0644\u0637\u0641\u0627 \u0627\u0632 \u0642\u0633\u0645\u062a \u0641\u0631\u0627\u0645\u0648\u0634\u06cc \u067e\u0633\u0648\u0631\u062f \u0627\u0642\u062f\u0627\u0645 \u0646\u0645\u0627\u064a\u064a\u062f", getString(R.string.ok), "", null);
                                else
                                    Toast.makeText(LoginActivity.this, "\u062a\u0639\u062f\u0627\u062f \u0648\u0631\u0648\u062f \u0646\u0627\u0645\u0648\u0641\u0642 \u0634\u0645\u0627 \u0632\u064a\u0627\u062f \u0628\u0648\u062f\u0647 \u0627\u0633\u062a. \u0633\u0631\u0648\u0631 \u062a\u0627 2 \u0633\u0627\u0639\u062a \u0627\u062c\u0627\u0632\u0647 \u0648\u0631\u0648\u062f \u0646\u0645\u06cc \u062f\u0647\u062f. \u0644\u0637\u0641\u0627 \u0627\u0632 \u0642\u0633\u0645\u062a \u0641\u0631\u0627\u0645\u0648\u0634\u06cc \u067e\u0633\u0648\u0631\u062f \u0627\u0642\u062f\u0627\u0645 \u0646\u0645\u0627\u064a\u064a\u062f", Toast.LENGTH_LONG).show();
                            } else {
                                if (resumed)
                                    AppUtils.showDialog(LoginActivity.this, "\u06a9\u062f \u0646\u0627\u0645\u0639\u062a\u0628\u0631", "\u06a9\u062f \u0641\u0639\u0627\u0644\u0633\u0627\u0632\u06cc \u0646\u0627\u0645\u0639\u062a\u0628\u0631 \u0627\u0633\u062a", getString(R.string.ok), "", null);
                                else
                                    Toast.makeText(LoginActivity.this, "\u06a9\u062f \u0641\u0639\u0627\u0644\u0633\u0627\u0632\u06cc \u0646\u0627\u0645\u0639\u062a\u0628\u0631 \u0627\u0633\u062a", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // An unknown "res" value gets the same call-or-return dialog as
                            // showServerError.
                            if (resumed)
                                AppUtils.showDialog(LoginActivity.this, getResources().getString(R.string.serverErr), getResources().getString(R.string.serverErrFullCall), getResources().getString(R.string.yes), getResources().getString(R.string.callPhone), new AppUtils.DialogCallback() {
                                    @Override
                                    public void onButtonClick(int whichButton) {
                                        if (whichButton == 2) {
                                            Intent callIntent = new Intent(Intent.ACTION_VIEW);
                                            callIntent.setData(Uri.parse("tel:" + AppUtils.pendingQuery));
                                            startActivity(callIntent);
                                        }
                                        setScreenState(screenState);
                                    }
                                });
                            else
                                Toast.makeText(LoginActivity.this, getResources().getString(R.string.serverErrFull), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } catch (Exception e) {
                // Parse or type errors anywhere above end here; AppUtils fields set before the
                // failure keep their new values.
                showServerError();
            }
        }

        protected void onProgressUpdate(String... progress) {
        }
    }


}
