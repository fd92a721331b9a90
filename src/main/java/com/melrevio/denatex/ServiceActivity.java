/*
 * Shows a passenger's active ride: a map with pickup and destination markers, the driver's live
 * position and route, driver details, and controls to call, cancel, share a tracking link and pay.
 * onMapReady starts RideTrackingTask, which polls the server from a pool thread with a 2 second
 * pause between polls and passes results to the UI thread through onProgressUpdate. Polling ends
 * when the server reports an end state or onDestroy cancels the task, and onPostExecute then opens
 * the next screen or finishes. Payment starts with payClick running DebtCheckTask, which computes
 * servicePrice and pendingPayment, picks credit or payment mode and opens the panel that
 * payStartClick acts on. The tasks share the activity's fields and AppUtils statics, and they show
 * dialogs only while resumed is true.
 */
package com.melrevio.denatex;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ServiceActivity - displays the active ride map, driver position tracking,
 * and payment controls.
 */
public class ServiceActivity extends FragmentActivity implements OnMapReadyCallback {

    /**
     * Null until onMapReady runs. The tracking task starts only there, so every map call made from
     * its updates has a map to work on.
     */
    private GoogleMap mMap;

    /**
     * Set by onMapReady. driverMarker stays null until the first update with a lat above 0, and
     * after that it is moved instead of added again.
     */
    Marker startMarker, destMarker, secondDestMarker, driverMarker;

    TextView nameText, titleText, carText, plateText, payLabel, agentText, balanceLabel;
    Button cancelButton, payDueButton, payButton, callAgentButton;
    View agentLayout;
    ImageView driverPic, shareIcon;
    EditText priceEdit;
    LinearLayout payStartLayout;

    /**
     * True between onResume and onPause. The tasks show dialogs only while it is true, and
     * otherwise drop the message or show a Toast.
     */
    boolean resumed = false;
    boolean stopped = false;
    /**
     * The single polling task. onDestroy cancels it.
     */
    RideTrackingTask trackingTask;

    /**
     * Set by DebtCheckTask from the server's b field and compared with the remaining due to choose
     * creditMode.
     */
    double driverBalance = 0;
    /**
     * Amount already paid for this ride, taken from the server's pay field. Each debt check resets
     * it to 0 so a value from an earlier check is not carried over.
     */
    double pendingPayment = 0;
    /**
     * Starts true, so payStartClick treats the panel as a top-up until a debt check calls
     * setCreditMode(false).
     */
    boolean creditMode = true;

    /**
     * Driver position from the latest update. onProgressUpdate writes it on the UI thread, and the
     * polling thread reads it to build the route request. A value of 0 means no position has
     * arrived yet.
     */
    double driverLat = 0;
    double driverLng = 0;
    /**
     * Ride price after any discount, computed in DebtCheckTask. It stays 0 until the first
     * successful debt check.
     */
    double servicePrice = 0;

    /**
     * Binds the views, fills the driver and agency details from AppUtils statics and starts the
     * photo download. onCreate calls it once, so later changes to those statics are not shown.
     */
    private void initViews() {
        nameText = (TextView) findViewById(R.id.nameT);
        carText = (TextView) findViewById(R.id.carT);
        shareIcon = (ImageView) findViewById(R.id.shareI);
        plateText = (TextView) findViewById(R.id.pelakT);
        titleText = (TextView) findViewById(R.id.titleT);

        titleText.setTypeface(AppUtils.fontTitle);
        ((TextView) findViewById(R.id.payB)).setTypeface(AppUtils.fontTitle);
        ((TextView) findViewById(R.id.cancelB)).setTypeface(AppUtils.fontTitle);
        nameText.setTypeface(AppUtils.fontTitle);
        carText.setTypeface(AppUtils.fontTitle);
        plateText.setTypeface(AppUtils.fontTitle);

        agentLayout = findViewById(R.id.ajancL);
        agentText = (TextView) findViewById(R.id.ajancT);
        driverPic = (ImageView) findViewById(R.id.driverPic);
        balanceLabel = (TextView) findViewById(R.id.balancaL);
        payLabel = (TextView) findViewById(R.id.paylabel);
        priceEdit = (EditText) findViewById(R.id.priceE);
        payDueButton = (Button) findViewById(R.id.paydueB);
        payButton = (Button) findViewById(R.id.payB);
        balanceLabel.setTypeface(AppUtils.fontTitle);
        payLabel.setTypeface(AppUtils.fontTitle);
        priceEdit.setTypeface(AppUtils.fontTitle);
        payDueButton.setTypeface(AppUtils.fontTitle);
        payButton.setTypeface(AppUtils.fontTitle);
        cancelButton = (Button) findViewById(R.id.cancelB);
        callAgentButton = (Button) findViewById(R.id.callAjancB);
        payStartLayout = (LinearLayout) findViewById(R.id.payStartL);

        agentText.setTypeface(AppUtils.fontTitle);
        payDueButton.setTypeface(AppUtils.fontTitle);
        payButton.setTypeface(AppUtils.fontTitle);
        cancelButton.setTypeface(AppUtils.fontTitle);
        callAgentButton.setTypeface(AppUtils.fontTitle);

        nameText.setText("رانند" + "ه: " + AppUtils.driverName + "    کد: " + AppUtils.driverCode);
        carText.setText("خودرو" + ": " + AppUtils.carModel + "  " + AppUtils.carColor);
        plateText.setText(AppUtils.carPlate);

        // The agent row needs serverOnly or serverClient plus a non-blank agencyName. The call button needs a
        // number of at least 10 characters, the same limit callAjancClick checks.
        if ((AppUtils.serverOnly || AppUtils.serverClient) && AppUtils.agencyName.trim().length() > 0) {
            agentLayout.setVisibility(View.VISIBLE);
            agentText.setVisibility(View.VISIBLE);
            agentText.setText(AppUtils.agencyName.trim() + " " + AppUtils.agencyPhone.trim());
            if (AppUtils.agencyPhone.trim().length() > 9) callAgentButton.setVisibility(View.VISIBLE);
            else callAgentButton.setVisibility(View.GONE);
        } else {
            agentLayout.setVisibility(View.GONE);
            agentText.setVisibility(View.GONE);
            callAgentButton.setVisibility(View.GONE);
        }

        // The pay button is shown only when a payment address is configured, because every payment
        // path builds its URL from payUrl.
        if (AppUtils.payUrl.trim().length() == 0) payButton.setVisibility(View.GONE);
        else payButton.setVisibility(View.VISIBLE);

        // Clears any image in the view so nothing stale shows while DriverImageTask loads the
        // photo.
        try {
            driverPic.setImageResource(0);
            driverPic.setImageResource(android.R.color.transparent);
        } catch (Exception ex) { }

        try {
            // The share icon is shown only when trackUrl holds the tracking link base used by
            // menu10Click.
            if (AppUtils.trackUrl.length() == 0) shareIcon.setVisibility(View.GONE);
            else shareIcon.setVisibility(View.VISIBLE);
        } catch (Exception ex) { }

        // With serverOnly, the agency id is added in thousands. For example, driverCode 42 and
        // agencyId 3 give image 3042.
        int picCode = AppUtils.driverCode;
        if (AppUtils.serverOnly) picCode += AppUtils.agencyId * 1000;

        // From API 11 on, execute() runs tasks one after another on a single thread. The thread
        // pool lets the photo load alongside the endlessly looping tracking task instead of
        // waiting behind it.
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            new DriverImageTask(driverPic, picCode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new DriverImageTask(driverPic, picCode).execute();
        }
    }

    /**
     * Credit mode asks for a top-up: 100000 is suggested when isRial, otherwise 10000. Payment
     * mode suggests the remaining due, servicePrice - pendingPayment, rounded and floored at 0.
     * Callers must set both fields before calling.
     */
    public void setCreditMode(boolean flag) {
        creditMode = flag;
        if (creditMode) {
            payLabel.setText("موجودی کافی نيست. مبلغ مورد نظر برای شارژ حساب خود را وارد نماييد(" + AppUtils.currencyName + ")");
            payDueButton.setText("شارژ حساب");
            if (AppUtils.isRial) priceEdit.setText("100000");
            else priceEdit.setText("10000");
        } else {
            payLabel.setText("مبلغ پرداختی برای سرويس (" + AppUtils.currencyName + ")");
            payDueButton.setText("پرداخت");
            // Example: servicePrice 21000 and pendingPayment 5000 suggest 16000. A pendingPayment
            // of 22000 gives -1000, which shows as 0.
            if (Math.round(servicePrice - pendingPayment) <= 0) priceEdit.setText("0");
            else priceEdit.setText(String.valueOf(Math.round(servicePrice - pendingPayment)));
        }
    }

    /**
     * Needs at least 10 characters after trimming and prefixes a 0 when the number lacks one. For
     * example, 1234567890 dials tel:01234567890.
     */
    public void callAjancClick(View v) {
        if (AppUtils.agencyPhone.trim().length() < 10) {
            Toast.makeText(this, "شماره تماس موسسه نامشخص است", Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (AppUtils.agencyPhone.trim().charAt(0) != '0')
                intent.setData(Uri.parse("tel:0" + AppUtils.agencyPhone.trim()));
            else
                intent.setData(Uri.parse("tel:" + AppUtils.agencyPhone.trim()));
            startActivity(intent);
        }
    }

    /**
     * Uses the same length check and leading-zero rule as callAjancClick, but for the driver's
     * mobile number.
     */
    public void callClick(View v) {
        if (AppUtils.driverMobile.trim().length() < 10) {
            Toast.makeText(this, "شماره تماس راننده نامشخص است", Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if (AppUtils.driverMobile.trim().charAt(0) != '0')
                intent.setData(Uri.parse("tel:0" + AppUtils.driverMobile.trim()));
            else
                intent.setData(Uri.parse("tel:" + AppUtils.driverMobile.trim()));
            startActivity(intent);
        }
    }

    public void cancelClick(View v) {
        AppUtils.showDialog(this, "انصراف از سرويس",
                "با اينکار سرويس کنسل خواهد شد. مطمئن به انجام اين کار هستيد؟",
                "بله", "خير", new AppUtils.DialogCallback() {
                    @Override
                    public void onButtonClick(int which) {
                        // CancelRideTask starts only when the callback reports which == 1. Any
                        // other value leaves the ride running.
                        if (which == 1) {
                            if (android.os.Build.VERSION.SDK_INT >= 11)
                                new CancelRideTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            else
                                new CancelRideTask().execute();
                        }
                    }
                });
    }

    /**
     * Both coordinates must be above 0, which also means an update has arrived. Updates are
     * produced only after onMapReady has set mMap.
     */
    public void driverPosClick(View v) {
        if (driverLat > 0 && driverLng > 0)
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(driverLat, driverLng), 15));
    }

    public void menu10Click(View v) {
        // A rideId of 0 means there is no service to share.
        if (AppUtils.rideId == 0) {
            AppUtils.showDialog(this, "ارسال لينک رديابی", "سرويسی برای ارسال وجود ندارد", "بله", "", null);
        } else {
            AppUtils.showDialog(this, "ارسال", "صاحب اين شماره موبايل قادر خواهد بود مسير حرکت سرويس را مشاهده کند. مطمئن به ارسال هستيد؟",
                    "بله", "خير", new AppUtils.DialogCallback() {
                        @Override
                        public void onButtonClick(int which) {
                            if (which == 1) {
                                try {
                                    // The link is trackUrl + "?id=" + rideId + passengerIdText + the
                                    // length of passengerIdText. For example, rideId 7 and passengerIdText
                                    // "ab12" give "?id=7ab124".
                                    String longUrl = "رديابی سرويس من: " + AppUtils.trackUrl
                                            + "?id=" + String.valueOf(AppUtils.rideId)
                                            + AppUtils.passengerIdText + String.valueOf(AppUtils.passengerIdText.length());
                                    // ACTION_SEND with text/plain targets any app that accepts
                                    // text, and createChooser shows the picker each time.
                                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Subject Here");
                                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, longUrl);
                                    startActivity(Intent.createChooser(shareIntent, "اشتراک گذاری سرويس"));
                                } catch (Exception ex) {
                                    Toast.makeText(getApplicationContext(), ex.getMessage().toString(), Toast.LENGTH_LONG).show();
                                    ex.printStackTrace();
                                }
                            }
                        }
                    });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service);

        // getMapAsync calls onMapReady later, and that is where the markers and tracking start.
        SupportMapFragment mapFragment = (SupportMapFragment)
                getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        // Binds the views that the tracking updates and payment tasks write to.
        initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes the payment panel if it is open. Otherwise it only shows a notice, and
        // true is returned in both cases, so Back never leaves this screen. Leaving takes a cancel
        // or the end of the ride.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (payStartLayout.getVisibility() == View.VISIBLE) {
                payStartLayout.setVisibility(View.GONE);
            } else {
                AppUtils.showDialog(this, "در حال سرويس",
                        "شما در حال سرويس هستيد. برای انصراف از سرويس از گزينه انصراف استفاده نماييد", "بله", "", null);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** Google Maps API v2 callback */
    @Override
    public void onMapReady(GoogleMap map) {
        mMap = map;
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // Traffic overlay is turned on for the ride map.
        mMap.setTrafficEnabled(true);

        // Add pickup marker
        LatLng pickupLoc = new LatLng(AppUtils.fromLat, AppUtils.fromLng);
        startMarker = mMap.addMarker(new MarkerOptions()
                .position(pickupLoc).title("مبداء")
                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.pos_from)));

        // Add first destination marker
        LatLng destLoc = new LatLng(AppUtils.toLat, AppUtils.toLng);
        destMarker = mMap.addMarker(new MarkerOptions()
                .position(destLoc).title("مقصد")
                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.pos_to)));

        // Add second destination if present
        if (AppUtils.to2Lat > 0) {
            LatLng dest2Loc = new LatLng(AppUtils.to2Lat, AppUtils.to2Lng);
            // A to2Lat above 0 is the test for a second stop. The tracking route targets only the
            // pickup or toLat/toLng, never this stop.
            secondDestMarker = mMap.addMarker(new MarkerOptions()
                    .position(dest2Loc).title("مقصد دوم")
                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.pos_to2)));
        }

        // The camera starts on the pickup at zoom 15. driverPosClick moves it to the car.
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(pickupLoc, 15));

        // Start tracking driver position
        trackingTask = new RideTrackingTask();
        // The thread pool keeps this endless loop from blocking the other tasks, which on API 11+
        // would otherwise queue behind it.
        if (android.os.Build.VERSION.SDK_INT >= 11)
            trackingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            trackingTask.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(false) does not interrupt a request in flight. The loop stops at its next
        // isCancelled check, and onPostExecute is not called for a cancelled task, so
        // resetTripState does not run on this path.
        if (trackingTask != null) trackingTask.cancel(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing resumed makes the tasks skip dialogs and makes onProgressUpdate drop map and
        // status updates until the screen is back.
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;

        // Finishes at once if the trip ended while this screen was away.
        if (!AppUtils.tripActive) finish();
        // Hides the payment panel on every return, for example after the gateway in PayActivity or
        // the browser, so the amounts must be fetched again through payClick.
        payStartLayout.setVisibility(View.GONE);
    }

    @Override
    public void onStop() {
        super.onStop();
        stopped = true;
    }

    public void payClick(View v) {
        // DebtCheckTask fetches the balance and payments and fills and opens the panel that
        // payStartClick reads.
        if (android.os.Build.VERSION.SDK_INT >= 11)
            new DebtCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            new DebtCheckTask().execute();
    }

    public void payStartClick(View v) {
        // The minimum is 1000, or 10000 when isRial. The same rule applies to top-ups and to ride
        // payments.
        int minAmount = 1000;
        if (AppUtils.isRial) minAmount = 10000;

        if (creditMode) {
            double tmpPrice = 0;
            try {
                tmpPrice = Double.parseDouble(priceEdit.getText().toString());
            } catch (Exception ex) { }

            // The amount must be non-zero and not below minAmount. Text that fails to parse leaves
            // 0 and is rejected. For example, without isRial, 500 is refused and 1000 passes.
            if ((tmpPrice != 0) && (!(tmpPrice < minAmount))) {
                // Without isRial, the amount is multiplied by 10 before it goes into the gateway
                // URL. For example, 5000 entered sends p=50000.0, because String.valueOf(double)
                // adds ".0".
                if (!AppUtils.isRial) tmpPrice *= 10;
                // payInternal opens the gateway inside PayActivity. Otherwise the external browser
                // handles the URL.
                if (AppUtils.payInternal) {
                    Bundle bundle = new Bundle();
                    // Top-up requests send t=2 with the amount and passengerIdText. Ride payments
                    // further down send t=3 plus did and svr.
                    bundle.putString("url", AppUtils.payUrl + "?p=" + String.valueOf(tmpPrice) + "&id=" + AppUtils.passengerIdText + "&t=2");
                    Intent intent = new Intent(this, PayActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(AppUtils.payUrl + "?p=" + String.valueOf(tmpPrice) + "&id=" + AppUtils.passengerIdText + "&t=2")));
                }
            } else {
                AppUtils.showDialog(this, "مبلغ نادرست", " حداقل مبلغ شارژ " + String.valueOf(minAmount) + " " + AppUtils.currencyName + " است",
                        getString(R.string.ok), "", null);
            }
        } else {
            double tmpPrice = 0;
            try {
                tmpPrice = Double.parseDouble(priceEdit.getText().toString());
            } catch (Exception ex) { }

            // An amount below minAmount is still accepted when it covers the remaining due. For
            // example, with minimum 1000 and 800 due, 800 passes and 500 is refused, and with 5000
            // due, 900 is refused.
            if ((tmpPrice == 0) || (((tmpPrice) < minAmount) && ((tmpPrice) < (servicePrice - pendingPayment)))) {
                AppUtils.showDialog(this, "مبلغ نادرست", "حداقل مبلغ پرداختي " + String.valueOf(minAmount) + " " + AppUtils.currencyName + " است",
                        getString(R.string.ok), "", null);
            } else {
                // With directPay, the money goes through the gateway URL. Otherwise
                // PaymentSubmitTask records the payment on the server and sends the amount without
                // the ×10 step.
                if (AppUtils.directPay) {
                    // Uses the same ×10 step as top-ups when isRial is false.
                    if (!AppUtils.isRial) tmpPrice *= 10;
                    if (AppUtils.payInternal) {
                        Bundle bundle = new Bundle();
                        bundle.putString("url", AppUtils.payUrl + "?p=" + String.valueOf(tmpPrice) + "&id=" + AppUtils.passengerIdText + "&t=3&did=" + String.valueOf(AppUtils.driverId) + "&svr=" + String.valueOf(AppUtils.rideId));
                        Intent intent = new Intent(this, PayActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    } else {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(AppUtils.payUrl + "?p=" + String.valueOf(tmpPrice) + "&id=" + AppUtils.passengerIdText + "&t=3&did=" + String.valueOf(AppUtils.driverId) + "&svr=" + String.valueOf(AppUtils.rideId))));
                    }
                } else {
                    // The amount in the edit box goes to the server unchanged, as a double string
                    // such as 16000.0.
                    if (android.os.Build.VERSION.SDK_INT >= 11)
                        new PaymentSubmitTask(tmpPrice).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    else
                        new PaymentSubmitTask(tmpPrice).execute();
                }
            }
        }
    }

    // ==================== AsyncTask classes ====================

    /** Tracks driver position and ride progress */
    class RideTrackingTask extends AsyncTask<String, String, String> {
        /**
         * Last poll response. The polling thread writes it, and onProgressUpdate and onPostExecute
         * parse it again on the UI thread.
         */
        String responseText = "";
        /**
         * Route status line built in the background. onProgressUpdate shows it when it is longer
         * than 2 characters.
         */
        String statusText = "";
        /**
         * Points decoded from the chosen route. The list is cleared before each decode and drawn
         * when progress "3" arrives.
         */
        ArrayList<LatLng> routePoints = new ArrayList<LatLng>();
        /**
         * Current route line on the map. It is removed before a new one is drawn so only one route
         * shows.
         */
        Polyline routePolyline;
        /**
         * Last ride status reported by the server, -1 before any. It is set on the UI thread. The
         * polling thread reads it to choose the route target, and values above 1 hide the cancel
         * button.
         */
        int driverStatus = -1;

        protected String doInBackground(String... params) {
            // Lets the first poll go out at once. Later polls wait 2 seconds first.
            boolean skipDelay = true;
            String requestData = "did=" + AppUtils.driverId + "&id=" + AppUtils.passengerIdText + "&svr=" + String.valueOf(AppUtils.rideId);

            // The loop has no exit for pause or stop. It ends when the server reports res 1
            // together with a price, or res 10, or when onDestroy cancels the task.
            while (!isCancelled()) {
                if (!skipDelay) SystemClock.sleep(2000);

                try {
                    // Each poll posts did, id and svr to the pos endpoint.
                    responseText = AppUtils.postRequest("pos", requestData, 0);
                    // Set only after a request succeeds. If the very first request fails, the
                    // retry waits only the 5 seconds of the catch, not 5 plus 2.
                    skipDelay = false;

                    if (responseText.length() != 0) {
                        // Only the text from the first { to the last } is parsed. A response
                        // without braces makes substring throw, and the catch then waits 5
                        // seconds.
                        JSONObject jsonObj = new JSONObject(responseText.substring(responseText.indexOf("{"), responseText.lastIndexOf("}") + 1));
                        statusText = "";

                        if (jsonObj.has("driverid")) {
                            // A driver id from the server replaces AppUtils.driverId. requestData
                            // is rebuilt so the following polls send the new did.
                            AppUtils.driverId = jsonObj.getInt("driverid");
                            requestData = "did=" + AppUtils.driverId + "&id=" + AppUtils.passengerIdText + "&svr=" + String.valueOf(AppUtils.rideId);
                        }

                        // res 1 with a price ends polling and leads to onPostExecute. res 1
                        // without a price publishes "1", which refreshes the marker and status.
                        // res 10 also ends polling.
                        if (jsonObj.getInt("res") == 1) {
                            if (jsonObj.has("price")) break;
                            publishProgress("1");
                        } else if (jsonObj.getInt("res") == 10) {
                            break;
                        }

                        // A route is requested only after an earlier update has set driverLat and
                        // the pickup is known.
                        if ((driverLat > 0) && (AppUtils.fromLat > 0)) {
                            statusText = "";
                            try {
                                // Builds a Google Directions request from the car to the pickup
                                // while driverStatus is below 2, and to the first destination
                                // after that.
                                String directionsUrl = "https://maps.googleapis.com/maps/api/directions/json?origin=" + String.valueOf(driverLat) + "," + String.valueOf(driverLng) + "&destination=";
                                if (driverStatus < 2)
                                    directionsUrl += String.valueOf(AppUtils.fromLat) + "," + String.valueOf(AppUtils.fromLng) + "&sensor=false";
                                else
                                    directionsUrl += String.valueOf(AppUtils.toLat) + "," + String.valueOf(AppUtils.toLng) + "&sensor=false";

                                // The request is posted with an empty body, and an empty reply
                                // skips all route handling.
                                String routeText = AppUtils.httpPost(directionsUrl, "", 0);
                                int responseLen = routeText.trim().length();

                                try {
                                    if (responseLen > 0) {
                                        JSONObject routeJson = new JSONObject(routeText);
                                        int shortestIdx = 0;

                                        // With several routes, each route's leg distances are
                                        // summed and the shortest is chosen. For example, legs of
                                        // 3000+2000 against a single leg of 4500 choose route 1.
                                        // With one route, index 0 is used.
                                        if (routeJson.getJSONArray("routes").length() > 1) {
                                            double shortestDist = 999999999.0;
                                            for (int r = 0; r < routeJson.getJSONArray("routes").length(); r++) {
                                                double totalDist = 0;
                                                for (int l = 0; l < routeJson.getJSONArray("routes").getJSONObject(r).getJSONArray("legs").length(); l++)
                                                    totalDist += (double) routeJson.getJSONArray("routes").getJSONObject(r).getJSONArray("legs").getJSONObject(l).getJSONObject("distance").getDouble("value");
                                                if (totalDist < shortestDist) { shortestDist = totalDist; shortestIdx = r; }
                                            }
                                        }

                                        // Time and distance are read from the first leg of the
                                        // chosen route only.
                                        JSONObject legObj = routeJson.getJSONArray("routes").getJSONObject(shortestIdx).getJSONArray("legs").getJSONObject(0);

                                        // The arrival estimate is shown only before pickup. After
                                        // that, only the route line is refreshed.
                                        if (driverStatus < 2) {
                                            int distVal = legObj.getJSONObject("distance").getInt("value");
                                            int durVal = legObj.getJSONObject("duration").getInt("value");
                                            // Both distance and duration must be positive.
                                            // Otherwise statusText stays empty and no "2" is
                                            // published.
                                            if ((distVal > 0) && (durVal > 0)) {
                                                statusText = "خودرو در راه است: " + AppUtils.formatDuration(String.valueOf(durVal));
                                                // The distance is in meters. For example, 2500 gives
                                                // 250, then 2, and shows 2 km. 1500 gives 1, which
                                                // fails the > 1 test and shows 1500 m. 800 gives 0
                                                // and adds nothing.
                                                if (Math.round(distVal / 10) / 100 > 0)
                                                    statusText += (Math.round(distVal / 10) / 100 > 1)
                                                            ? ("-" + String.valueOf(Math.round(distVal / 10) / 100) + " کيلومتر")
                                                            : ("-" + String.valueOf(Math.round(distVal)) + "متر ");
                                                publishProgress("2");
                                            }
                                        }

                                        // The list is refilled before "3" is published so the UI
                                        // draws the new route.
                                        routePoints.clear();
                                        String encoded = routeJson.getJSONArray("routes").getJSONObject(shortestIdx).getJSONObject("overview_polyline").getString("points");
                                        decodePolyline(encoded, routePoints);
                                        publishProgress("3");
                                    }
                                } catch (JSONException e) { }
                            } catch (Exception e) { }
                        }
                    }
                } catch (Exception ex) {
                    // A failed poll or parse waits 5 seconds before the loop tries again.
                    SystemClock.sleep(5000);
                }
            }
            return null;
        }

        /** Decode Google polyline encoding into LatLng points */
        private void decodePolyline(String encoded, ArrayList<LatLng> points) {
            // Decodes the Google encoded polyline format. Each value is read in 5-bit chunks from
            // characters offset by 63, the 0x20 bit marks that more chunks follow, and values are
            // deltas from the previous point in units of 1e-5 degrees.
            int len = encoded.length();
            int index = 0;
            int lat = 0, lng = 0;

            while (index < len) {
                int shift = 0, result = 0;
                int b;
                do {
                    // A truncated string throws here. The outer catch in doInBackground absorbs
                    // it, and no route is drawn.
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // The low bit holds the sign. For example, 'A' gives b=2, result 2 and delta +1,
                // while '@' gives result 1, and ~0 makes the delta -1.
                int dlat = ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);
                lat += dlat;

                shift = 0; result = 0;
                do {
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                int dlng = ((result & 1) != 0) ? ~(result >> 1) : (result >> 1);
                lng += dlng;

                // Running totals become degrees. For example, an accumulated lat of 1 is 0.00001.
                points.add(new LatLng((double) lat / 1E5, (double) lng / 1E5));
            }
        }

        protected void onProgressUpdate(String... progress) {
            try {
                // Nothing updates while paused, so driverLat, driverStatus and the marker also
                // stay unchanged until the screen resumes.
                if (resumed) {
                    if (progress[0].contains("3")) {
                        if (routePolyline != null) routePolyline.remove();
                        PolylineOptions polyOpts = new PolylineOptions();
                        polyOpts.addAll(routePoints);
                        polyOpts.width(7);
                        polyOpts.color(Color.BLUE);
                        routePolyline = mMap.addPolyline(polyOpts);
                    } else if (statusText.length() > 2) {
                        // Progress "2" lands here because statusText holds the arrival estimate.
                        // Progress "1" falls through to the marker and status handling below.
                        titleText.setText(statusText);
                    } else {
                        // Keeps the on-trip title and hides cancel once the status is past 1.
                        if (driverStatus > 1) {
                            titleText.setText("سفر خوبی داشته باشيد");
                            cancelButton.setVisibility(View.GONE);
                        }

                        // Parses the latest response again here because the polling thread may
                        // have replaced responseText since the progress was published.
                        JSONObject jsonObj = new JSONObject(responseText.substring(responseText.indexOf("{"), responseText.lastIndexOf("}") + 1));
                        if (jsonObj.has("lat")) {
                            LatLng driverPos = new LatLng(jsonObj.getDouble("lat"), jsonObj.getDouble("lng"));
                            driverLat = jsonObj.getDouble("lat");
                            driverLng = jsonObj.getDouble("lng");

                            // The marker is created on the first valid position and moved after
                            // that, so only one car marker exists.
                            if ((mMap != null) && (jsonObj.getDouble("lat") > 0)) {
                                if (driverMarker == null)
                                    driverMarker = mMap.addMarker(new MarkerOptions()
                                            .position(driverPos).title("راننده")
                                            .icon(BitmapDescriptorFactory.fromResource(R.mipmap.pos_car)));
                                else
                                    driverMarker.setPosition(driverPos);
                            }
                        }

                        if (jsonObj.has("status")) {
                            driverStatus = jsonObj.getInt("status");
                            // The visible cancel button marks the first update with a status above
                            // 1, so the boarding notice appears only once.
                            if ((driverStatus > 1) && (cancelButton.getVisibility() == View.VISIBLE)) {
                                cancelButton.setVisibility(View.GONE);
                                titleText.setText("سفر خوبی داشته باشيد");
                                if (resumed)
                                    AppUtils.showDialog(ServiceActivity.this, "سوار شدن مسافر",
                                            "سوار شدن مسافر توسط راننده اعلام شد", "بله", "",
                                            new AppUtils.DialogCallback() { @Override public void onButtonClick(int which) { } });
                                else
                                    Toast.makeText(ServiceActivity.this, "سوار شدن مسافر توسط راننده اعلام شد", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            } catch (Exception ex) { }
        }

        protected void onPreExecute() { super.onPreExecute(); }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // rideId is copied into selectedServiceId before resetTripState is called.
            AppUtils.selectedServiceId = AppUtils.rideId;
            AppUtils.resetTripState();

            try {
                JSONObject jsonObj = new JSONObject(responseText.substring(responseText.indexOf("{"), responseText.lastIndexOf("}") + 1));
                // Status 5 is tested first, so it wins even when res is 10. Any other ending,
                // including res 1 with a price but a different status, goes to the cancelled
                // branch.
                if (jsonObj.has("status") && (jsonObj.getInt("status") == 5)) {
                    // Ride finished
                    AppUtils.finalPrice = jsonObj.getDouble("price");
                    // Stores the final price and opens starActivity. This branch does not finish
                    // this activity.
                    startActivity(new Intent(ServiceActivity.this, starActivity.class));
                } else if (jsonObj.getInt("res") == 10) {
                    // Ride completed
                    if (resumed)
                        AppUtils.showDialog(ServiceActivity.this, "سرويس اتمام يافته است", "اتمام سرويس ثبت شده است!",
                                "بله", "", new AppUtils.DialogCallback() { @Override public void onButtonClick(int which) { finish(); } });
                    else
                        finish();
                } else {
                    // Ride cancelled
                    if (resumed)
                        AppUtils.showDialog(ServiceActivity.this, "سرويس کنسل شد", "سرويس کنسل شد",
                                "بله", "", new AppUtils.DialogCallback() { @Override public void onButtonClick(int which) { finish(); } });
                    else
                        finish();
                }
            } catch (Exception ex) {
                // An unreadable last response closes the screen.
                finish();
            }
        }
    }

    /** Downloads driver profile image asynchronously */
    private class DriverImageTask extends AsyncTask<String, String, Bitmap> {
        ImageView imageView;
        int driverCode;

        public DriverImageTask(ImageView iv, int code) {
            imageView = iv;
            driverCode = code;
        }

        protected Bitmap doInBackground(String... params) {
            // The photo URL is the server address plus /mc/pi/ plus the code passed in, which
            // includes the agency offset when serverOnly.
            String imageUrl = "http://" + AppUtils.serverIp + "/mc/pi/" + String.valueOf(driverCode) + ".png";
            Bitmap bmp = null;
            try {
                java.io.InputStream in = new java.net.URL(imageUrl).openStream();
                bmp = BitmapFactory.decodeStream(in);
                in.close();
            } catch (Exception ex) {
                // Any failure to open the driver's image falls back to the shared profile image. A
                // stream that opens but does not decode returns null from decodeStream without an
                // exception, so that case gets no fallback.
                String defaultUrl = "http://" + AppUtils.serverIp + "/mc/pi/profile.png";
                try {
                    java.io.InputStream in = new java.net.URL(defaultUrl).openStream();
                    bmp = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (Exception e) { }
            }
            // Null when both downloads fail. setImageBitmap(null) then leaves the view empty.
            return bmp;
        }

        protected void onPostExecute(Bitmap result) {
            try { imageView.setImageBitmap(result); } catch (Exception ex) { }
        }
    }

    /** Handles cancel ride request to server */
    class CancelRideTask extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog;
        String response = "";

        /**
         * Sends svr, id and did, which AppUtils.driverId carries after any update from tracking.
         */
        protected String doInBackground(String... params) {
            String postData = "svr=" + String.valueOf(AppUtils.rideId) + "&id=" + AppUtils.passengerIdText + "&did=" + String.valueOf(AppUtils.driverId);
            // With serverOnly, the request goes through buildApiUrl and adds uu=userId. Otherwise it
            // goes through postRequest.
            if (AppUtils.serverOnly)
                response = AppUtils.httpPost(AppUtils.buildApiUrl(AppUtils.agencyIp, "cancel"), postData + "&uu=" + AppUtils.userId, 0);
            else
                response = AppUtils.postRequest("cancel", postData, 0);
            return null;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                if (progressDialog != null) progressDialog.dismiss();
                // "true" is checked before "nosvr". Both reset the trip state and close the
                // screen, and any other reply keeps the ride and shows an error while resumed.
                if (response.contains("true")) {
                    AppUtils.resetTripState();
                    Toast.makeText(ServiceActivity.this, "سرويس کنسل شد", Toast.LENGTH_LONG).show();
                    finish();
                } else if (response.contains("nosvr")) {
                    AppUtils.resetTripState();
                    Toast.makeText(ServiceActivity.this, "سرويس اتمام يافته است", Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    if (resumed)
                        AppUtils.showDialog(ServiceActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", null);
                }
            } catch (Exception ex) { }
        }

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ServiceActivity.this);
            progressDialog.setMessage("ثبت انصراف از سرويس در سرور...");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // The dialog can be dismissed by the user while the request keeps running, and
            // onPostExecute still handles the reply.
            progressDialog.setCancelable(true);
            progressDialog.show();
        }
    }

    /** Checks the account balance and the payments made for this ride */
    class DebtCheckTask extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog;
        String response = "";

        protected String doInBackground(String... params) {
            // Requests the balance, payments and discount for this ride from the mudebt endpoint.
            String postData = "id=" + AppUtils.passengerIdText + "&svr=" + String.valueOf(AppUtils.rideId);
            try {
                response = AppUtils.postRequest("mudebt", postData, 0);
            } catch (Exception ex) { }
            return null;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The panel is hidden first and shown again only after a fully successful parse, so a
            // failed check leaves it closed.
            if (progressDialog != null) progressDialog.dismiss();
            payStartLayout.setVisibility(View.GONE);

            // A reply that is empty or lacks braces counts as a server error.
            if ((response.trim().length() == 0) || (!response.contains("{")) || (!response.contains("}"))) {
                if (resumed)
                    AppUtils.showDialog(ServiceActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", null);
            } else {
                try {
                    JSONObject jsonObj = new JSONObject(response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1));

                    // res 0 or a null b is treated as a server error even in directPay mode, where
                    // b is not otherwise used.
                    if ((jsonObj.getInt("res") == 0) || (jsonObj.isNull("b"))) {
                        if (resumed)
                            AppUtils.showDialog(ServiceActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", null);
                    } else {
                        // Cleared so the remaining due uses only the pay value from this reply.
                        pendingPayment = 0;
                        String balanceInfo = "";

                        if (!jsonObj.isNull("offvalue")) {
                            // A static discount subtracts a fixed amount, floored at 0. A
                            // percentage discount is rounded to 1000 when isRial, else to 100. For
                            // example, 23500 with 10% gives 21150, then 21000 or 21200.
                            if (jsonObj.getBoolean("offisstatic")) {
                                // Example: tripCost 20000 with a fixed 25000 off gives -5000,
                                // which is floored to 0.
                                servicePrice = AppUtils.tripCost - jsonObj.getDouble("offvalue");
                                if (servicePrice < 0) servicePrice = 0;
                            } else {
                                servicePrice = AppUtils.tripCost * (1.0 - jsonObj.getDouble("offvalue") / 100.0);
                                if (servicePrice < 0) servicePrice = 0;
                                int roundFactor = 1000;
                                if (!AppUtils.isRial) roundFactor = 100;
                                servicePrice = Math.round(servicePrice / roundFactor) * roundFactor;
                            }
                        } else {
                            servicePrice = AppUtils.tripCost;
                        }

                        // With directPay, the balance is neither shown nor compared. Credit mode
                        // changes only when "pay" is present. Otherwise the previous mode,
                        // initially credit, stays.
                        if (AppUtils.directPay) {
                            if (!jsonObj.isNull("pay")) {
                                balanceInfo += "  پرداختی : " + String.valueOf(Math.round(jsonObj.getDouble("pay")) + " " + AppUtils.currencyName);
                                pendingPayment = jsonObj.getDouble("pay");
                                setCreditMode(false);
                            }
                            balanceInfo += "\nمبلغ پايه سرويس : " + String.valueOf(Math.round(AppUtils.tripCost) + " " + AppUtils.currencyName);
                        } else {
                            balanceInfo += "موجودی : " + String.valueOf(Math.round(jsonObj.getDouble("b")) + " " + AppUtils.currencyName);
                            if (!jsonObj.isNull("pay")) {
                                balanceInfo += "  پرداختی : " + String.valueOf(Math.round(jsonObj.getDouble("pay")) + " " + AppUtils.currencyName);
                                pendingPayment = jsonObj.getDouble("pay");
                            }
                            balanceInfo += "\nمبلغ پايه سرويس : " + String.valueOf(Math.round(AppUtils.tripCost) + " " + AppUtils.currencyName);
                            driverBalance = jsonObj.getDouble("b");

                            // Example: servicePrice 21000, pay 5000 and balance 16000 give 16000 ≥
                            // 16000, so payment mode is chosen. A balance of 15000 selects credit
                            // mode.
                            if (driverBalance >= (servicePrice - pendingPayment))
                                setCreditMode(false);
                            else
                                setCreditMode(true);
                        }

                        // The discounted price line appears only when the reply carries offvalue.
                        if (!jsonObj.isNull("offvalue")) {
                            balanceInfo += "\nبا اعمال تخفيف : " + String.valueOf(Math.round(servicePrice) + " " + AppUtils.currencyName);
                        }

                        balanceLabel.setText(balanceInfo);
                        // Opens the panel. Its amount and mode were already set through
                        // setCreditMode.
                        payStartLayout.setVisibility(View.VISIBLE);
                    }
                } catch (Exception ex) { }
            }
        }

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ServiceActivity.this);
            progressDialog.setMessage("بررسی وضعيت سرويس در سرور...");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(true);
            progressDialog.show();
        }
    }

    /** Submits payment for the ride */
    class PaymentSubmitTask extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog;
        String response = "";
        double amount = 0;

        public PaymentSubmitTask(double amt) { amount = amt; }

        protected String doInBackground(String... params) {
            // The amount goes out as a double string, such as 16000.0, together with id and svr.
            String postData = "id=" + AppUtils.passengerIdText + "&v=" + String.valueOf(amount) + "&svr=" + String.valueOf(AppUtils.rideId);
            try {
                if (AppUtils.serverOnly)
                    response = AppUtils.httpPost(AppUtils.buildApiUrl(AppUtils.agencyIp, "setpay"), postData, 0);
                else
                    response = AppUtils.postRequest("setpay", postData, 0);
            } catch (Exception ex) { }
            return null;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (progressDialog != null) progressDialog.dismiss();

            // The checks run in order. A reply of at most one character, or one containing
            // "false", is an error. Then "nocreadit" means the balance is too low. Anything else
            // counts as success.
            if ((response.length() <= 1) || (response.contains("false"))) {
                if (resumed)
                    AppUtils.showDialog(ServiceActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", null);
            } else if (response.contains("nocreadit")) {
                if (resumed)
                    AppUtils.showDialog(ServiceActivity.this, "موجود ناکافی", "موجودی حساب شما برای پرداخت اين مبلغ کافی نيست", getString(R.string.ok), "", null);
            } else {
                // Success closes the payment panel. The failure branches leave it open for another
                // try.
                payStartLayout.setVisibility(View.GONE);
                if (resumed)
                    AppUtils.showDialog(ServiceActivity.this, "پرداخت موفق", "پرداختی شما برای اين سرويس ثبت شد", getString(R.string.ok), "", null);
                else
                    Toast.makeText(ServiceActivity.this, "پرداختی شما برای اين سرويس ثبت شد", Toast.LENGTH_LONG).show();
            }
        }

        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(ServiceActivity.this);
            progressDialog.setMessage("ثبت پرداختی در سرور...");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(true);
            progressDialog.show();
        }
    }
}
