/*
 * Searches for a car for the trip stored in AppUtils, then asks the returned drivers one at a time
 * to take it. onCreate runs SearchTask, which posts the trip request and, on a positive answer,
 * fills up to four driver rows and calls requestNextDriver. Each DriverChooseTask then either
 * stores the accepting driver in AppUtils and finishes with RESULT_OK, or marks the row as
 * unanswered and moves on until the list runs out. A java.util.Timer drives a per-driver countdown
 * that reaches the views through uiHandler. The tasks share driverStep, drivers, serverId and
 * serverHost, plus static AppUtils fields such as rideId, which is cancelled on the server and
 * cleared whenever the search ends without a driver.
 */
package com.melrevio.denatex;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The result is set to RESULT_OK only when a driver was assigned, in the res -4 branch of
 * SearchTask or on acceptance in DriverChooseTask; every other exit just finishes.
 */
public class SearchCar extends AppCompatActivity {
    /**
     * Countdown and status labels of the four driver rows, bound once in initViews and then picked
     * by row number in countdownTick, requestNextDriver and DriverChooseTask.
     */
    TextView driver1Time, driver2Time, driver3Time, driver4Time, driver1Status, driver2Status, driver3Status, driver4Status;
    /**
     * True between onResume and onPause. The result handlers show a dialog only when this is set;
     * otherwise they show a toast or finish straight away.
     */
    boolean isActive = false;
    /**
     * searchParams holds the last query built by SearchTask. serverId is the search id from the
     * svr2 response, sent back as svrid when a driver is asked. serverHost selects the transport
     * in ServerRequestTask, and within this class it is only ever set to empty.
     */
    public String  searchParams = "", serverId = "", serverHost = "";
    /**
     * One-based number of the driver being asked: 0 before the first request, so row N goes with
     * drivers index N - 1. confirmExit sets it to 20 before finishing.
     */
    int  driverStep = 0;
    /**
     * Candidate drivers from the svr2 response, asked in array order. It stays null if the
     * response had no drivers key.
     */
    public JSONArray drivers;
    /**
     * Created with the activity on the UI thread, so runnables posted to it run there; this lets
     * the Timer thread reach the views.
     */
    final Handler uiHandler = new Handler();
    /**
     * Null while no countdown runs; startTimer replaces it and stopTimer cancels and clears it.
     */
    Timer timer;
    /**
     * Seconds left for the current driver: set to 40 by startTimer and lowered by one per tick.
     */
    int countdown = 0;
    /**
     * Binds the row views and applies the AppUtils fonts. It hides all four driver rows and the
     * separators of rows 2 to 4, so nothing shows until SearchTask fills as many rows as the
     * driver list covers.
     */
    private void initViews() {
        ((TextView) findViewById(R.id.titleT)).setTypeface(AppUtils.fontTitle);
        ((TextView) findViewById(R.id.desT)).setTypeface(AppUtils.fontTitle);

        driver1Time = (TextView) findViewById(R.id.driver1TimeT);
        driver2Time = (TextView) findViewById(R.id.driver2TimeT);
        driver3Time = (TextView) findViewById(R.id.driver3TimeT);
        driver4Time = (TextView) findViewById(R.id.driver4TimeT);
        driver1Status = (TextView) findViewById(R.id.driver1StatusT);
        driver2Status = (TextView) findViewById(R.id.driver2StatusT);
        driver3Status = (TextView) findViewById(R.id.driver3StatusT);
        driver4Status = (TextView) findViewById(R.id.driver4StatusT);

        driver1Time.setTypeface(AppUtils.fontDate);
        driver2Time.setTypeface(AppUtils.fontDate);
        driver3Time.setTypeface(AppUtils.fontDate);
        driver4Time.setTypeface(AppUtils.fontDate);
        driver1Status.setTypeface(AppUtils.fontTitle);
        driver2Status.setTypeface(AppUtils.fontTitle);
        driver3Status.setTypeface(AppUtils.fontTitle);
        driver4Status.setTypeface(AppUtils.fontTitle);

        ((TextView) findViewById(R.id.driver1NameT)).setTypeface(AppUtils.fontTitle);
        ((TextView) findViewById(R.id.driver2NameT)).setTypeface(AppUtils.fontTitle);
        ((TextView) findViewById(R.id.driver3NameT)).setTypeface(AppUtils.fontTitle);
        ((TextView) findViewById(R.id.driver4NameT)).setTypeface(AppUtils.fontTitle);

        ((TextView) findViewById(R.id.driver1DistanceT)).setTypeface(AppUtils.fontTitle);
        ((TextView) findViewById(R.id.driver2DistanceT)).setTypeface(AppUtils.fontTitle);
        ((TextView) findViewById(R.id.driver3DistanceT)).setTypeface(AppUtils.fontTitle);
        ((TextView) findViewById(R.id.driver4DistanceT)).setTypeface(AppUtils.fontTitle);

        findViewById(R.id.driver1L).setVisibility(View.GONE);
        findViewById(R.id.driver2L).setVisibility(View.GONE);
        findViewById(R.id.driver3L).setVisibility(View.GONE);
        findViewById(R.id.driver4L).setVisibility(View.GONE);

        findViewById(R.id.driver2Line).setVisibility(View.GONE);
        findViewById(R.id.driver3Line).setVisibility(View.GONE);
        findViewById(R.id.driver4Line).setVisibility(View.GONE);
    }
    /**
     * Runs on the Timer's background thread, so it only hands the tick to uiHandler and never
     * touches views itself.
     */
    private void postTick(){
        uiHandler.post ( countdownTick );
    }
    /**
     * One countdown step on the UI thread. It writes the new value into the row of driverStep; any
     * step other than 1 to 3, including 20, falls to row 4.
     */
    final Runnable countdownTick = new Runnable() {
        public void run() {
            // The value drops before it is shown, so the first tick after startTimer displays 39,
            // not 40.
            countdown--;
            if (driverStep == 1) {
                driver1Status.setText(getString(R.string.needOK));
                driver1Time.setText(String.valueOf(countdown));
            } else if (driverStep == 2){
                driver2Status.setText(getString(R.string.needOK));
                driver2Time.setText(String.valueOf(countdown));
            } else if (driverStep == 3){
                driver3Status.setText(getString(R.string.needOK));
                driver3Time.setText(String.valueOf(countdown));
            } else{
                driver4Status.setText(getString(R.string.needOK));
                driver4Time.setText(String.valueOf(countdown));
            }

            // Stops once the shown value reaches 1, so from 40 the row displays 39 down to 1 over
            // 39 seconds. The DriverChooseTask keeps waiting on its own request timeout either
            // way.
            if (countdown <= 1){
                stopTimer();
            }
        }
    };
    /**
     * Asks before leaving the search. Button index 1 is the confirming answer; any other index
     * closes the dialog and nothing else happens.
     */
    public void confirmExit() {
        AppUtils.showDialog(this, "انصراف از سرويس", "مطمئن به انصراف از سرويس هستيد؟", "بله", "خير", new AppUtils.DialogCallback() {
            @Override
            public void onButtonClick(int buttonIndex) {
                if (buttonIndex == 1){
                    // A positive rideId means the search is known on the server, so a cancel
                    // request is sent for it before it is cleared here.
                    if (AppUtils.rideId > 0) {
                        // Both cancel paths in this class send the ride id, the passenger id and
                        // did=0.
                        String params = "svr=" + String.valueOf(AppUtils.rideId) + "&id=" + AppUtils.passengerIdText + "&did=" + "0";

                        // From API 11 a plain execute() runs AsyncTasks one after another, so the
                        // pool executor keeps this request from queueing behind a running
                        // DriverChooseTask or photo download.
                        if (Build.VERSION.SDK_INT >= 11) {
                            new ServerRequestTask("cancel", params).executeOnExecutor(ServerRequestTask.THREAD_POOL_EXECUTOR);
                        } else {
                            new ServerRequestTask("cancel", params).execute();
                        }
                        // Cleared only after params was built, so the cancel request still carries
                        // the old id.
                        AppUtils.rideId = 0;
                        driverStep = 20;
                        finish();
                    } else {
                        driverStep = 20;
                        finish();
                    }
                }
            }
        });
    }
    /**
     * Moves on to the next driver. It highlights that row, starts DriverChooseTask for drivers
     * index driverStep - 1 and restarts the 40-second countdown. SearchTask calls it first once
     * the rows are shown, and DriverChooseTask calls it again after each unanswered request.
     */
    public void requestNextDriver(){
        // Increment first: a call with driverStep 0 asks drivers[0] and highlights row 1.
        driverStep++;
        if (driverStep == 1) {
            driver1Status.setText(getString(R.string.needOK));
            findViewById(R.id.driver1L).setBackgroundResource(R.drawable.panel);
        } else if (driverStep == 2){
            driver2Status.setText(getString(R.string.needOK));
            findViewById(R.id.driver2L).setBackgroundResource(R.drawable.panel);
        } else if (driverStep == 3){
            driver3Status.setText(getString(R.string.needOK));
            findViewById(R.id.driver3L).setBackgroundResource(R.drawable.panel);
        } else {
            driver4Status.setText(getString(R.string.needOK));
            findViewById(R.id.driver4L).setBackgroundResource(R.drawable.panel);
        }
        // If the task cannot even be started, the search is treated as exhausted and the method
        // returns before any timer is created.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new DriverChooseTask(driverStep - 1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new DriverChooseTask(driverStep - 1).execute();
            }

        } catch (Exception eg){
            showNoDriverFound();
            return;
        }
        // The timer starts only after the task, so the early return above leaves no countdown
        // running.
        try {
            startTimer();
        } catch (Exception e){}
    }
    /**
     * Takes the same confirmation path as the Back key.
     */
    public void backClick(View v){
        confirmExit();
    }
    /**
     * POST with no result handling, used here only for cancel requests. onRequestDone and
     * onRequestProgress are empty hooks for a subclass.
     */
    class ServerRequestTask extends AsyncTask<Void, String, Void> {
        String command = "", body = "";
        public ServerRequestTask(String command, String body) {
            this.command = command;
            this.body = body;
        }

        @Override
        protected Void doInBackground(Void... p) {
            // With no serverHost the command goes through AppUtils.postRequest with 0 as its last
            // argument. Otherwise uu and pp credentials are appended and the body is posted to
            // <command>.php under /mc/cu/ on that host over https, with 60000 as the timeout.
            if (serverHost.length() == 0){
                AppUtils.postRequest(command, body, 0);
            } else {
                body = body  + "&uu=" + AppUtils.userId + "&pp=" + AppUtils.password;
                AppUtils.httpPost("https://" + serverHost + "/mc/cu/" + command + ".php", body, 60000);
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            onRequestDone(result);
        }

        @Override
        protected void onProgressUpdate(String ... p) {
            onRequestProgress(p);
        }

        protected void onRequestDone(final Void result){}
        protected void onRequestProgress(final String ... p){}
    }

    /**
     * Starts a fresh count of 40, first tick after one second and then every second. The old timer
     * is not cancelled here; DriverChooseTask.onPostExecute calls stopTimer before it calls
     * requestNextDriver again.
     */
    public void startTimer() {
        timer = new Timer();
        countdown = 40;
        timer.schedule(new TimerTask() {
            public void run() {
                postTick();
            }
        }, 1000, 1000);
    }
    /**
     * A second call does nothing because of the null check. This covers the case where
     * countdownTick and DriverChooseTask both stop the same timer.
     */
    public void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
    /**
     * Ends the search with no driver: it cancels the server-side search for AppUtils.rideId,
     * clears that id and tells the user before finishing. It is reached when the driver list is
     * used up or a DriverChooseTask cannot be started.
     */
    public void showNoDriverFound(){
        // Clearing serverHost first sends the cancel below through AppUtils.postRequest.
        serverHost = "";
        String params = "svr=" + String.valueOf(AppUtils.rideId) + "&id=" + AppUtils.passengerIdText + "&did=" + "0";

        if (Build.VERSION.SDK_INT >= 11) {
            new ServerRequestTask("cancel", params).executeOnExecutor(ServerRequestTask.THREAD_POOL_EXECUTOR);
        } else {
            new ServerRequestTask("cancel", params).execute();
        }
        AppUtils.rideId = 0;
        // Only a resumed activity gets the dialog, which finishes on its button. A paused one gets
        // a long toast and finishes at once.
        if (isActive) {
            AppUtils.showDialog(this, "خودرو موجود نيست", "متاسفانه در محدوده شما هيچ خودرويي برای سرويس دهی پاسخگو نيست! ", "بله", "", new AppUtils.DialogCallback() {
                @Override
                public void onButtonClick(int buttonIndex) {
                    finish();
                }
            });
        } else {
            Toast.makeText(this, "متاسفانه در محدوده شما هيچ خودرويي برای سرويس دهی پاسخگو نيست!", Toast.LENGTH_LONG).show();
            finish();
        }
    }
    /**
     * Lays out and hides the rows, then starts the search; everything after this is driven by task
     * callbacks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_searchcar);
        initViews();

        // SDK 11 is HONEYCOMB; the pool executor is used as in confirmExit.
        if (Build.VERSION.SDK_INT >= 11) {
            new SearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new SearchTask().execute();
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // The Back key is consumed by returning true and sent to confirmExit; other keys keep
        // their default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            confirmExit();
            // the confirmation dialog decides whether to leave
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }
    @Override
    public void onPause() {
        super.onPause();
        // Cleared so that tasks finishing later finish without a dialog while the activity is not
        // in front.
        isActive = false;
    }
    @Override
    public void onResume() {
        super.onResume();
        isActive = true;
    }

    /**
     * Loads one driver's photo off the UI thread into the given ImageView. The String params are
     * not used; the driver code comes in through the constructor.
     */
    private class DriverImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView target;
        int driverCode = 0;
        public DriverImageTask(ImageView target, int driverCode) {
            this.target = target;
            this.driverCode = driverCode;
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            // The photo URL is the driver code plus .png under /mc/pi/ on AppUtils.serverIp, over
            // plain http; for example, code 125 gives /mc/pi/125.png.
            String urlDisplay = "http://" + AppUtils.serverIp + "/mc/pi/" + String.valueOf(driverCode) + ".png";
            Bitmap mIcon11 = null;
            try {
                InputStream in = new java.net.URL(urlDisplay).openStream();
                mIcon11 = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception e) {
                urlDisplay = "http://" + AppUtils.serverIp + "/mc/pi/profile.png";
                try {
                    InputStream in = new java.net.URL(urlDisplay).openStream();
                    mIcon11 = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (Exception e2){

                }
            }
            return mIcon11;
        }
        @Override
        protected void onPostExecute(Bitmap result) {
            try {
                // A null bitmap from two failed downloads is passed on unchanged, and any
                // exception is ignored.
                target.setImageBitmap(result);
            } catch (Exception e){

            }
        }
    }
    /**
     * Asks one driver, chosen by the zero-based driverIndex into drivers, to take the ride, then
     * on the UI thread either records the assignment or moves on. Only res == 1 counts as
     * acceptance; any other value, an unparsable response or an exception counts as no answer.
     */
    class DriverChooseTask extends AsyncTask<String, String, String> {
        String response = "";
        /**
         * result holds the server's res code. It is separate from the String result of
         * doInBackground, which is always null, so onPostExecute reads this.result.
         */
        int result = 0, driverIndex = 0;

        public DriverChooseTask(int driverIndex) {
            this.driverIndex = driverIndex;
        }
        @Override
        protected String doInBackground(String... params) {
            try {
                // Cleared on the worker thread so that later cancel requests use
                // AppUtils.postRequest.
                serverHost = "";
                // The driver id is the ID field of drivers[driverIndex]; a null array or missing
                // entry throws and is caught below as a failure. The 70000 timeout argument is
                // passed to AppUtils.postRequest for this one driver's request.
                response = AppUtils.postRequest("svrchoose", "id=" + AppUtils.passengerIdText + "&svrid=" + serverId + "&driver=" + String.valueOf(drivers.getJSONObject(driverIndex).getInt("ID")), 70000);
                result = 0;
                if (response.length() != 0) {
                    // Only the text from the first '{' to the last '}' is parsed, so anything the
                    // server prints around the JSON is ignored; for example, ok{"res":1} followed
                    // by a newline parses as {"res":1}.
                    if (response.contains("{") && response.contains("}")) {
                        int s = response.indexOf("{");
                        int e = response.lastIndexOf("}");
                        try {
                            JSONObject data = new JSONObject(response.substring(s, e + 1));
                            // getInt throws when res is missing, and the catch below turns that
                            // into 0.
                            result = data.getInt("res");
                        } catch (Exception eg) {
                            result = 0;
                        }
                    }
                }
            } catch (Exception eg){
                response = "";
                result = 0;
            }
            return null;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                // This driver's countdown ends as soon as an answer or failure arrives, before
                // either branch runs.
                stopTimer();
                // Accepted: the driver's details are copied into AppUtils for the caller. The
                // fields are read in order, so a missing key stops the copy at that field but does
                // not stop the acceptance below.
                if (this.result == 1){
                    try {
                        int s = response.indexOf("{");
                        int e = response.lastIndexOf("}");
                        JSONObject data = new JSONObject(response.substring(s, e + 1));
                        // The id from this response replaces AppUtils.rideId, which from now on
                        // names the assigned ride.
                        AppUtils.rideId = data.getInt("id");
                        JSONObject driverObj = data.getJSONObject("driver");
                        AppUtils.driverId = driverObj.getInt("ID");
                        AppUtils.agencyId = driverObj.getInt("AjancID");
                        AppUtils.driverCode = driverObj.getInt("Code");
                        AppUtils.carModel = driverObj.getString("CarTyp");
                        AppUtils.carColor = driverObj.getString("CarColor");
                        AppUtils.carPlate = driverObj.getString("Pelak");
                        AppUtils.driverName = driverObj.getString("Name");
                        AppUtils.agencyName = driverObj.getString("AjancName");
                        AppUtils.agencyPhone = driverObj.getString("Phone");
                        AppUtils.driverMobile = driverObj.getString("Mobile");
                        // Unlike the other fields, the agency IP comes from this driver's entry in
                        // the candidate list and is trimmed.
                        AppUtils.agencyIp = drivers.getJSONObject(driverIndex).getString("IP").trim();

                    } catch (Exception ex){

                    }
                    // The flag and RESULT_OK are set before finish so that the caller receives
                    // them.
                    AppUtils.tripActive = true;
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // Check avaliable drivers
                    if (driverStep + 1 > drivers.length()){
                        // driverStep equals the number of drivers asked so far, so with 3 drivers
                        // this fires after the third unanswered request, because 3 + 1 > 3.
                        showNoDriverFound();
                        return;
                    }
                    // Marks the unanswered row with a status text, the red drawable and a time of
                    // 0. Only rows 1 to 3 are handled here.
                    if (driverStep == 1){
                        findViewById(R.id.driver1L).setBackgroundColor(0xffFFCCCC);
                        driver1Status.setText("وضعيت: عدم پاسخ");
                        findViewById(R.id.driver1L).setBackgroundResource(R.drawable.paneltransred);
                        driver1Time.setText("0");
                    } else if (driverStep == 2){
                        findViewById(R.id.driver2L).setBackgroundColor(0xffFFCCCC);
                        driver2Time.setText("0");
                        driver2Status.setText("وضعيت: عدم پاسخ");
                        findViewById(R.id.driver2L).setBackgroundResource(R.drawable.paneltransred);
                    } else if (driverStep == 3){
                        findViewById(R.id.driver3L).setBackgroundColor(0xffFFCCCC);
                        driver3Time.setText("0");
                        driver3Status.setText("وضعيت: عدم پاسخ");
                        findViewById(R.id.driver3L).setBackgroundResource(R.drawable.paneltransred);
                    }
                    // Asks the next driver, which also restarts the countdown.
                    requestNextDriver();
                }
            } catch (Exception ex){}
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
    /**
     * Sends the trip request, then on the UI thread acts on the server's res code. -4 records an
     * assigned driver and finishes with RESULT_OK. -3 shows a message and finishes. -2 and -1
     * offer a phone call. 0 shows the server error. Any other value shows the driver list and
     * starts asking.
     */
    class SearchTask extends AsyncTask<String, String, String> {
        /**
         * Spinner that cannot be cancelled, shown from onPreExecute until onPostExecute dismisses
         * it.
         */
        ProgressDialog  progress;
        String response = "";
        int result = 0;

        public SearchTask() {}
        @Override
        protected String doInBackground(String... params) {

            try {
                // result stays 0 unless a res value is parsed, so a skipped request, an empty
                // response or bad JSON all end up in the 0 branch.
                result = 0;
                // The request is built and sent only when AppUtils.rideId is 0.
                if (AppUtils.rideId == 0){
                    // Free-text fields go through AppUtils.sanitize and UTF-8 URL encoding.
                    // Coordinates, weight, car type, price, offer code and passenger id are
                    // appended as they are.
                    searchParams = "fromlat=" + String.valueOf(AppUtils.fromLat) + "&fromlng=" + String.valueOf(AppUtils.fromLng) + "&weight=" + AppUtils.cargoWeight + "&value="
                            + (URLEncoder.encode(AppUtils.sanitize(AppUtils.cargoValue), "UTF-8"))
                            + "&fromAddress="
                            + (URLEncoder.encode(AppUtils.sanitize(AppUtils.pickupAddress), "UTF-8"))
                            + "&tolat=" + String.valueOf(AppUtils.toLat) + "&tolng=" + String.valueOf(AppUtils.toLng) + "&toAddress="
                            + (URLEncoder.encode(AppUtils.sanitize(AppUtils.toAddress), "UTF-8"))
                            + "&to2lat=" + String.valueOf(AppUtils.to2Lat) + "&to2lng=" + String.valueOf(AppUtils.to2Lng) + "&to2Address="
                            + (URLEncoder.encode(AppUtils.sanitize(AppUtils.to2Address), "UTF-8"))
                            + "&t=" + String.valueOf(AppUtils.carTypeId) + "&price=" + AppUtils.priceText +
                            "&offcode=" + String.valueOf(AppUtils.offCode) + "&id=" + AppUtils.passengerIdText;

                    if (AppUtils.willBack){
                        searchParams += "&willback=1";
                    } else {
                        searchParams += "&willback=0";
                    }
                    // min is n when no stop is chosen (stopIndex -1); otherwise it is the
                    // URL-encoded title at stopIndex in AppUtils.titles.
                    if (AppUtils.stopIndex == -1){
                        searchParams += "&min=n";
                    } else {
                        try {
                            searchParams += "&min=" + URLEncoder.encode(AppUtils.titles[AppUtils.stopIndex], "UTF-8");
                        } catch (UnsupportedEncodingException eg) {
                            searchParams += "&min=n";
                        }
                    }
                    result = 0;
                    // Sent with 0 as the last argument, unlike the 70000 used for each driver.
                    response = AppUtils.postRequest("svr2", searchParams, 0);
                    if (response.length() != 0) {
                        if (response.contains("{") && response.contains("}")) {
                            int s = response.indexOf("{");
                            int e = response.lastIndexOf("}");
                            try {
                                JSONObject data = new JSONObject(response.substring(s, e + 1));
                                result = data.getInt("res");
                                // drivers and serverId are replaced only when the keys are
                                // present; both feed every later DriverChooseTask.
                                if (data.has("drivers")) {
                                    drivers = data.getJSONArray("drivers");
                                }
                                if (data.has("id")) {
                                    // The same id is kept as a string in serverId for svrchoose
                                    // requests and as an int in AppUtils.serverRideId.
                                    serverId = String.valueOf(data.getInt("id"));
                                    AppUtils.serverRideId = data.getInt("id");
                                }
                            } catch (Exception eg) {
                                result = 0;
                            }
                        }
                    }
                }
            } catch (UnsupportedEncodingException ex){

            }
            return null;

        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // rideId is reset before branching. Only the -4 branch and the driver-list branch set
            // it again, so the other outcomes leave nothing for a later cancel.
            AppUtils.rideId = 0;
            try {
                // The spinner is dismissed before any dialog or finish below.
                if (progress != null){
                    progress.dismiss();
                }
            } catch (Exception eg){

            }
            try {
                // -4: the response already names an assigned driver, parsed the same way as in
                // DriverChooseTask.
                if (this.result == -4){
                    try {
                        int s = response.indexOf("{");
                        int e = response.lastIndexOf("}");
                        JSONObject data = new JSONObject(response.substring(s, e + 1));
                        // rideId and serverRideId both start from id; serverID, when present,
                        // replaces serverRideId.
                        AppUtils.rideId = data.getInt("id");
                        AppUtils.serverRideId = data.getInt("id");
                        if (data.has("serverID")){
                            AppUtils.serverRideId = data.getInt("serverID");
                        }
                        JSONObject driverObj = data.getJSONObject("driver");
                        AppUtils.driverId = driverObj.getInt("ID");
                        AppUtils.agencyId = driverObj.getInt("AjancID");
                        AppUtils.driverCode = driverObj.getInt("Code");
                        AppUtils.carModel = driverObj.getString("CarTyp");
                        AppUtils.carColor = driverObj.getString("CarColor");
                        AppUtils.carPlate = driverObj.getString("Pelak");
                        AppUtils.driverName = driverObj.getString("Name");
                        AppUtils.agencyName = driverObj.getString("AjancName");
                        AppUtils.agencyPhone = driverObj.getString("Phone");
                        AppUtils.driverMobile = driverObj.getString("Mobile");
                        // Here the agency IP comes from the driver object itself and is not
                        // trimmed.
                        AppUtils.agencyIp = driverObj.getString("IP");

                    } catch (JSONException ex) {


                    }
                    AppUtils.tripActive = true;
                    setResult(RESULT_OK);
                    finish();
                } else if (this.result == -3) {
                    // Dialog only while resumed; otherwise a long toast with the same text, then
                    // finish.
                    if (isActive) {
                        AppUtils.showDialog(SearchCar.this, "عدم سرويس دهی",
                                "متاسفانه امکان سرويس دهی به شما وجود ندارد. سيستم به دليل سرويس های کنسل شده زياد شما را بلاک کرده است. اگر فکر می کنيد که اشتباه شده است لطفا با پشتيبانی تماس بگيريد تا رفع بلاک شويد.",
                                "بله", "", new AppUtils.DialogCallback() {

                                    public void onButtonClick(int buttonIndex) {
                                        finish();
                                    }

                                });
                    } else {
                        Toast.makeText(SearchCar.this, "متاسفانه امکان سرويس دهی به شما وجود ندارد. سيستم به دليل سرويس های کنسل شده زياد شما را بلاک کرده است. اگر فکر می کنيد که اشتباه شده است لطفا با پشتيبانی تماس بگيريد تا رفع بلاک شويد.", Toast.LENGTH_LONG).show();
                        finish();
                    }
                } else if (this.result == -2) {
                    // For -2 and -1, the dialog's second button opens a tel: URI built from
                    // AppUtils.pendingQuery with ACTION_VIEW before finishing. A paused activity
                    // just finishes with no message.
                    if (isActive) {
                        AppUtils.showDialog(SearchCar.this, "عدم پاسخگویی",
                                "متاسفانه در محدوده شما هيچ خودرويي پاسخگو نيست! می توانيد با انتخاب گزينه تماس تلفنی ، بصورت تلفنی از ما سرويس بگيريد",
                                "بله", "تماس تلفنی", new AppUtils.DialogCallback() {

                                    public void onButtonClick(int buttonIndex) {
                                        // Index 2 is the second, call button; both buttons end in
                                        // finish.
                                        if (buttonIndex == 2) {
                                            Intent callIntent = new Intent(Intent.ACTION_VIEW);
                                            callIntent.setData(Uri.parse("tel:" + AppUtils.pendingQuery));
                                            startActivity(callIntent);
                                        }
                                        finish();
                                    }

                                });
                    } else {
                        finish();
                    }
                } else {
                    if (this.result == -1) {
                        if (isActive) {
                            AppUtils.showDialog(SearchCar.this, "خودرو موجود نيست",
                                    "متاسفانه در محدوده شما هيچ خودرويي برای سرويس دهی وجود ندارد! می توانيد بصورت تلفنی از ما سرويس بگيريد. برای اينکار گزينه تماس تلفنی را انتخاب کنيد",
                                    "بله", "تماس تلفنی", new AppUtils.DialogCallback() {

                                        public void onButtonClick(int buttonIndex) {
                                            if (buttonIndex == 2) {
                                                Intent callIntent = new Intent(Intent.ACTION_VIEW);
                                                callIntent.setData(Uri.parse("tel:" + AppUtils.pendingQuery));
                                                startActivity(callIntent);
                                            }
                                            finish();
                                        }

                                    });
                        } else {
                            finish();
                        }
                    } else if (this.result == 0) {
                        if (isActive) {
                            AppUtils.showDialog(SearchCar.this, getResources().getString(R.string.serverErr),
                                    getResources().getString(R.string.serverErrFull),
                                    getResources().getString(R.string.yes), "", new AppUtils.DialogCallback() {

                                        public void onButtonClick(int buttonIndex) {

                                            finish();
                                        }

                                    });
                        } else {
                            finish();
                        }
                    } else {
                        // Any other res is taken as success with a driver list; an empty list
                        // shows the same message as -1.
                        if (drivers.length() == 0) {

                            if (isActive) {
                                AppUtils.showDialog(SearchCar.this, "خودرو موجود نيست",
                                        "متاسفانه در محدوده شما هيچ خودرويي برای سرويس دهی وجود ندارد! می توانيد بصورت تلفنی از ما سرويس بگيريد. برای اينکار گزينه تماس تلفنی را انتخاب کنيد",
                                        "بله", "تماس تلفنی", new AppUtils.DialogCallback() {

                                            public void onButtonClick(int buttonIndex) {
                                                if (buttonIndex == 2) {
                                                    Intent callIntent = new Intent(Intent.ACTION_VIEW);
                                                    callIntent.setData(Uri.parse("tel:" + AppUtils.pendingQuery));
                                                    startActivity(callIntent);
                                                }
                                                finish();
                                            }

                                        });
                            } else {
                                finish();
                            }
                        } else {
                            // The search id becomes AppUtils.rideId, so that confirmExit or
                            // showNoDriverFound cancels it on the server.
                            AppUtils.rideId = Integer.parseInt(serverId);
                            // Show the first four drivers
                            if (drivers.length() > 0) {
                                // Row N shows drivers[N - 1]: Name and Code in the name label,
                                // CarTyp and CarColor in the distance label, a photo loaded by
                                // Code, and a waiting status.
                                findViewById(R.id.driver1L).setVisibility(View.VISIBLE);
                                ((TextView) findViewById(R.id.driver1NameT)).setText(drivers.getJSONObject(0).getString("Name") + " " + drivers.getJSONObject(0).getString("Code"));
                                ((TextView) findViewById(R.id.driver1DistanceT)).setText(drivers.getJSONObject(0).getString("CarTyp") + " " + drivers.getJSONObject(0).getString("CarColor"));

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    new DriverImageTask(((ImageView) findViewById(R.id.driver1I)), drivers.getJSONObject(0).getInt("Code")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    new DriverImageTask(((ImageView) findViewById(R.id.driver1I)), drivers.getJSONObject(0).getInt("Code")).execute();
                                }
                                driver1Status.setText("وضعيت: در انتظار");
                            }

                            if (drivers.length() > 1) {
                                findViewById(R.id.driver2L).setVisibility(View.VISIBLE);
                                findViewById(R.id.driver2Line).setVisibility(View.VISIBLE);
                                ((TextView) findViewById(R.id.driver2NameT)).setText(drivers.getJSONObject(1).getString("Name") + " " + drivers.getJSONObject(1).getString("Code"));
                                ((TextView) findViewById(R.id.driver2DistanceT)).setText(drivers.getJSONObject(1).getString("CarTyp") + " " + drivers.getJSONObject(1).getString("CarColor"));

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    new DriverImageTask(((ImageView) findViewById(R.id.driver2I)), drivers.getJSONObject(1).getInt("Code")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    new DriverImageTask(((ImageView) findViewById(R.id.driver2I)), drivers.getJSONObject(1).getInt("Code")).execute();
                                }
                                driver2Status.setText("وضعيت: در انتظار");
                                findViewById(R.id.driver2Line).setVisibility(View.GONE);
                            }
                            if (drivers.length() > 2) {
                                findViewById(R.id.driver3L).setVisibility(View.VISIBLE);
                                findViewById(R.id.driver3Line).setVisibility(View.VISIBLE);
                                ((TextView) findViewById(R.id.driver3NameT)).setText(drivers.getJSONObject(2).getString("Name") + " " + drivers.getJSONObject(2).getString("Code"));
                                ((TextView) findViewById(R.id.driver3DistanceT)).setText(drivers.getJSONObject(2).getString("CarTyp") + " " + drivers.getJSONObject(2).getString("CarColor"));

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    new DriverImageTask(((ImageView) findViewById(R.id.driver3I)), drivers.getJSONObject(2).getInt("Code")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    new DriverImageTask(((ImageView) findViewById(R.id.driver3I)), drivers.getJSONObject(2).getInt("Code")).execute();
                                }
                                driver3Status.setText("وضعيت: در انتظار");
                                findViewById(R.id.driver3Line).setVisibility(View.GONE);
                            }
                            if (drivers.length() > 3) {
                                findViewById(R.id.driver4L).setVisibility(View.VISIBLE);
                                findViewById(R.id.driver4Line).setVisibility(View.VISIBLE);
                                ((TextView) findViewById(R.id.driver4NameT)).setText(drivers.getJSONObject(3).getString("Name") + " " + drivers.getJSONObject(3).getString("Code"));
                                ((TextView) findViewById(R.id.driver4DistanceT)).setText(drivers.getJSONObject(3).getString("CarTyp") + " " + drivers.getJSONObject(3).getString("CarColor"));

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    new DriverImageTask(((ImageView) findViewById(R.id.driver4I)), drivers.getJSONObject(3).getInt("Code")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    new DriverImageTask(((ImageView) findViewById(R.id.driver4I)), drivers.getJSONObject(3).getInt("Code")).execute();
                                }
                                driver4Status.setText("وضعيت: در انتظار");
                                findViewById(R.id.driver4Line).setVisibility(View.GONE);
                            }

                            // Starts with drivers[0]. At most four rows are shown, but
                            // DriverChooseTask keeps moving on until every entry in drivers has
                            // been asked.
                            requestNextDriver();
                        }
                    }
                }
            } catch (Exception ex){

            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Built on the UI thread before the request starts. A failing show() is swallowed, so
            // the search still runs without the spinner.
            progress = new ProgressDialog(SearchCar.this);
            progress.setMessage("در حال جستجوی نزديکترين خودرو ...");
            progress.setIndeterminate(false);
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setCancelable(false);
            try {
                progress.show();
            } catch (Exception eg){

            }

        }

    }
}
