/*
 * Activity for the main booking screen, which collects a trip and prices it before handing it on
 * to a search screen. Trip state lives in static AppUtils fields shared with the other activities,
 * and the text watchers here write form edits straight into them. onResume routes the user: with
 * no origin or destination it opens the Choose activity, it goes to ServiceActivity for an active
 * trip or SearchCar for a pending ride, and otherwise it calls refreshUi. refreshPrice prices the
 * trip one of three ways: a segment table lookup, straight-line distance, or a background
 * directions request. Each path ends in calculatePrice or showPrice, which stores tripCost and
 * writes the fare label. okClick then sends tripCost on to SearchCar.
 */
package com.melrevio.denatex;

import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class CabStart extends AppCompatActivity {
    /**
     * Parsed into AppUtils.offCode when okClick is confirmed, and emptied on every onResume.
     */
    EditText offEdit;
    TextView fromText;
    TextView toText;
    TextView dollerT;
    TextView moreMToggler;
    EditText adrE;
    TextView titleText;
    Button dest2;
    EditText weightEdit;
    EditText valueEdit;
    Button willBackB;
    Button minB;
    LinearLayout filterLayout;
    LinearLayout motorFilterLayout;
    ImageView mapI;

    /**
     * Set true in onResume and false in onPause, so it tracks whether the activity is in the
     * foreground.
     */
    boolean resIsOpen = false;
    /**
     * Counts resumes made while no origin is set. onResume exits the app when it reaches 2 and
     * resets it to 1 once an origin exists.
     */
    int lastKey = 0;
    /**
     * A one-shot flag that refreshUi consumes to reset the filter panels. openChooser sets it
     * again for chooser types below 3.
     */
    boolean notRestart = true;
    /**
     * Non-null only between startTimer and stopTimer, which is how priceClick tells that a route
     * request is still running.
     */
    Timer timer;

    /**
     * Created while the activity is constructed on the main thread, so posted ticks run on the UI
     * thread and may touch dollerT.
     */
    final Handler handler = new Handler();
    /**
     * Reset to 0 by startTimer and incremented by each tick, which bounds how long the placeholder
     * display runs.
     */
    int tickCount = 0;
    // Shows changing placeholder fares while the route request runs
    final Runnable tickRunnable = new Runnable() {
        public void run() {
            // nextInt(10) + 1 gives 1 to 10, so the label shows a multiple of 10000 from 10000 to
            // 100000.
            Random r = new Random();
            int randomValue = r.nextInt(10) + 1;
            dollerT.setText("\u06a9\u0631\u0627\u064a\u0647: " + String.valueOf(randomValue * 10000));
            tickCount++;
            // Ends after 51 ticks, about ten seconds at startTimer's 200 ms period, if
            // onPostExecute has not stopped it first. A positive tripCost is shown, otherwise a
            // fallback message.
            if (tickCount > 50) {
                stopTimer();
                if (AppUtils.tripCost > 0.0) {
                    dollerT.setText("\u06a9\u0631\u0627\u064a\u0647: " + String.valueOf(Math.round(AppUtils.tripCost)) + " " + AppUtils.currencyName);
                } else {
                    dollerT.setText("\u06a9\u0631\u0627\u064a\u0647: \u0639\u062f\u0645 \u0627\u062a\u0635\u0627\u0644 - \u0644\u0645\u0633 \u06a9\u0646\u064a\u062f");
                }
            }
        }
    };

    /**
     * Must run after setContentView, because every lookup here uses the inflated layout. The
     * watchers copy each edit into AppUtils, so the values survive leaving the activity and
     * refreshUi can write them back.
     */
    private void bindViews() {
        fromText = (TextView) findViewById(R.id.fromT);
        toText = (TextView) findViewById(R.id.toT);
        dollerT = (TextView) findViewById(R.id.dollerT);
        titleText = (TextView) findViewById(R.id.titleT);
        moreMToggler = (TextView) findViewById(R.id.moreMotorT);

        dest2 = (Button) findViewById(R.id.dest2B);
        willBackB = (Button) findViewById(R.id.willBackB);
        minB = (Button) findViewById(R.id.minB);

        filterLayout = (LinearLayout) findViewById(R.id.filtterL);
        motorFilterLayout = (LinearLayout) findViewById(R.id.filtterMotorL);
        mapI = (ImageView) findViewById(R.id.mapI);
        adrE = (EditText) findViewById(R.id.adrE);
        weightEdit = (EditText) findViewById(R.id.weightE);
        valueEdit = (EditText) findViewById(R.id.valueE);
        offEdit = (EditText) findViewById(R.id.offE);

        fromText.setTypeface(AppUtils.fontTitle);
        toText.setTypeface(AppUtils.fontTitle);
        dollerT.setTypeface(AppUtils.fontTitle);
        titleText.setTypeface(AppUtils.fontTitle);
        minB.setTypeface(AppUtils.fontTitle);
        dest2.setTypeface(AppUtils.fontTitle);
        willBackB.setTypeface(AppUtils.fontTitle);
        offEdit.setTypeface(AppUtils.fontTitle);
        ((TextView) findViewById(R.id.moreT)).setTypeface(AppUtils.fontTitle);
        ((Button) findViewById(R.id.okB)).setTypeface(AppUtils.fontTitle);

        // The stored pickupAddress is what refreshUi shows in fromText.
        adrE.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                AppUtils.pickupAddress = s.toString();
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        // When refreshUi sets this field from cargoWeight, the watcher fires again and stores the
        // same string, so the two stay equal.
        weightEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                AppUtils.cargoWeight = s.toString();
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        valueEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                AppUtils.cargoValue = s.toString();
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });
    }

    /**
     * Called from the Timer's own thread. Posting through the handler moves the tick onto the UI
     * thread.
     */
    private void postTick() {
        handler.post(tickRunnable);
    }

    // Looks up the price stored after "[smaller-larger]" in the current type's entry
    public double findSegmentPrice(int a, int b) {
        double result = 0;
        int start;
        int end;
        int next;
        String tmp;
        // Swapping makes the lookup independent of argument order, since keys are stored
        // smaller-first. start is only a temporary here.
        if (a > b) {
            start = a;
            a = b;
            b = start;
        }
        // Returns 0 when no entry exists for the current carTypeId. A missing pair or an unparsable
        // price also gives 0, which callers treat as no price.
        if (AppUtils.carTypeId > AppUtils.pointPrices.size()) {
            return 0;
        }
        tmp = AppUtils.pointPrices.get(AppUtils.carTypeId - 1);
        start = tmp.indexOf("[" + String.valueOf(a) + "-" + String.valueOf(b) + "]");
        if (start == -1) {
            return 0;
        }
        // Stepping past the '[' makes the next search land on this key's own ']', since the key
        // holds only digits and '-'.
        start++;
        end = tmp.indexOf(']', start);
        // The price text runs up to the next '[', or to the end of the string when this is the
        // last pair.
        next = tmp.indexOf('[', end + 1);
        if (next == -1) {
            next = tmp.length();
        }
        // A parse failure leaves result at 0, the same value as a missing key.
        try {
            result = Double.valueOf(tmp.substring(end + 1, next));
        } catch (Exception e) {
        }

        return result;

    }

    /**
     * Called by the back button and by the back key once both filter panels are closed. Only
     * dialog button 1 performs the reset.
     */
    protected void confirmReset() {
        // Clears the destinations, stop and trip options but keeps the origin (fromLat, fromLng).
        // The chooser then reopens at type 2.
        AppUtils.DialogCallback cb = new AppUtils.DialogCallback() {
            public void onButtonClick(int which) {
                if (which == 1) {
                    AppUtils.toLat = 0;
                    AppUtils.toLng = 0;
                    AppUtils.to2Lat = 0;
                    AppUtils.to2Lng = 0;
                    AppUtils.rideId = 0;
                    AppUtils.toAddress = "";
                    AppUtils.to2Address = "";
                    AppUtils.tripActive = false;
                    AppUtils.driverId = 0;
                    AppUtils.stopIndex = -1;
                    AppUtils.willBack = false;
                    // Type 2 is below 3, so openChooser also sets notRestart and the filter panels
                    // are reset when refreshUi next runs.
                    openChooser(2);
                }
            }
        };
        AppUtils.showDialog(this, "\u0634\u0631\u0648\u0639 \u0645\u062c\u062f\u062f", "\u0628\u0627 \u0627\u064a\u0646\u06a9\u0627\u0631 \u0645\u0642\u0635\u062f \u062a\u0639\u064a\u064a\u0646 \u0634\u062f\u0647 \u060c \u062d\u0630\u0641 \u0634\u062f\u0647 \u0648 \u0627\u0632 \u0627\u0628\u062a\u062f\u0627 \u0628\u0627\u06cc\u062f \u0627\u0646\u062a\u062e\u0627\u0628 \u0634\u0648\u062f. \u0645\u0637\u0645\u0626\u0646 \u0628\u0647 \u0628\u0631\u06af\u0634\u062a \u0647\u0633\u062a\u064a\u062f\u061f", "\u0628\u0644\u0647",
                "\u0627\u0646\u0635\u0631\u0627\u0641", cb);
    }

    /**
     * km is the chargeable distance and min feeds the time charge. Both the direct-distance path
     * and the directions response call it, and it hands the raw fare with the tariff index to
     * showPrice.
     */
    public void calculatePrice(double km, double min) {
        try {
            {
                int indexResult = 0;
                double kmRate = 0;
                // When no id matches carTypeId, the index stays 0 and entry 0's tariff is used.
                for (int i = 0; i < AppUtils.ids.length; i++) {
                    if (AppUtils.carTypeId == AppUtils.ids[i]) {
                        indexResult = i;
                        break;
                    }
                }
                kmRate = AppUtils.kmPrices[indexResult];
                // Switches to the extraKmPrices[] rate once the distance reaches extraKms[idx].
                // Otherwise the kmPrices[idx] rate applies.
                if (km >= AppUtils.extraKms[indexResult]) {
                    kmRate = AppUtils.extraKmPrices[indexResult];
                }
                // Fare = startPrices + km beyond minKms * rate + minPrices * min / 60. For example,
                // with startPrices 20000, minKms 2, rate 3000, km 5, minPrices 600 and min 10, the
                // fare is 20000 + 9000 + 100 = 29100.
                if ((km - AppUtils.minKms[indexResult]) > 0) {
                    showPrice(AppUtils.startPrices[indexResult] + (km - AppUtils.minKms[indexResult]) * kmRate + ((AppUtils.minPrices[indexResult] * min) / 60.0), indexResult);
                } else {
                    showPrice(AppUtils.startPrices[indexResult] + ((AppUtils.minPrices[indexResult] * min) / 60.0), indexResult);
                }
            }

        } catch (
                Exception e
                )

        {
            // Any exception here, such as a tariff array shorter than ids, replaces the fare with
            // a fixed message.
            dollerT.setText("\u06a9\u0631\u0627\u064a\u0647: \u063a\u064a\u0631\u0642\u0627\u0628\u0644 \u0645\u062d\u0627\u0633\u0628\u0647");
        }

    }


    /**
     * Adjustments run in a fixed order: round-trip percentage, stop price, rounding, night
     * surcharge, the optional 500-step snap, then display. The result is left in AppUtils.tripCost
     * for okClick.
     */
    public void showPrice(double a, int index) {
        try {
            // An index of -1 means look it up from carTypeId, falling back to entry 0 when no id
            // matches.
            if (index == -1) {
                index = 0;
                for (int i = 0; i < AppUtils.ids.length; i++) {
                    if (AppUtils.carTypeId == AppUtils.ids[i]) {
                        index = i;
                        break;
                    }
                }
            }

            if (AppUtils.willBack) {
                // A roundTripPercents value of 50 multiplies the fare by 1.5.
                a = (AppUtils.roundTripPercents[index] / 100.0 + 1.0) * a;
            }
            // stopIndex is 0 to 3 from stopIndexFromId, or -1 when no stop is chosen.
            if (AppUtils.stopIndex > -1) {
                a += AppUtils.stopPrices[AppUtils.stopIndex];
            }

            // This is the rounding unit used by every later step in this method.
            int customTarifs;
            if (!AppUtils.isRial) {
                customTarifs = 100;
            } else {
                customTarifs = 1000;
            }

            // Rounds to the nearest 100, or to the nearest 1000 when isRial is set. For
            // example 27340 becomes 27300 or 27000.
            AppUtils.tripCost = Math.round(a / customTarifs) * customTarifs;

            // The surcharge is checked only when the tariff has a positive night percentage, and
            // the hour comes from the device clock.
            if (AppUtils.nightPercents[index] > 0.0) {
                int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                // The night window wraps past midnight: it applies from nightStartHours[index] up
                // to 23 and from 0 up to nightEndHours[index] minus one. The surcharge is applied to the
                // unrounded amount, then rounded again.
                if (hour >= AppUtils.nightStartHours[index] || hour < AppUtils.nightEndHours[index]) {
                    // This replaces the tripCost rounded above rather than adding to it.
                    AppUtils.tripCost = Math.round(a * (1.0 + AppUtils.nightPercents[index] / 100.0) / customTarifs) * customTarifs;
                }
            }

            // Snaps the part below ten units to 0, 5 or 10 units. With a unit of 100: 27180 keeps
            // 180, which is at most 200, giving 27000. 27300 keeps 300, giving 27500. 27850 keeps
            // 850, at least 800, giving 28000.
            if (AppUtils.roundTo500) {
                int rnd = (int) Math.round(AppUtils.tripCost % (customTarifs * 10));
                if (rnd <= (customTarifs * 2)) {
                    rnd = 0;
                } else if (rnd >= (customTarifs * 8)) {
                    rnd = customTarifs * 10;
                } else {
                    rnd = customTarifs * 5;
                }
                AppUtils.tripCost = Math.round(Math.floor(AppUtils.tripCost / (customTarifs * 10))) * (customTarifs * 10) + rnd;
            }
            // With no discount percentage, only the rounded tripCost is shown with the currency
            // name.
            if (AppUtils.offPercent <= 0.0) {
                dollerT.setText("\u06a9\u0631\u0627\u064a\u0647: " + String.valueOf(Math.round(AppUtils.tripCost)) + " " + AppUtils.currencyName);
            } else {
                // The first figure is tripCost raised by offPercent percent and rounded again.
                // tripCost itself stays at the lower figure, which okClick sends. For example
                // 27500 at 10 gives 30250, shown as 30300.
                dollerT.setText("\u06a9\u0631\u0627\u064a\u0647: " + String.valueOf(Math.round(Math.round(AppUtils.tripCost * (AppUtils.offPercent / 100.0 + 1.0) / customTarifs) * customTarifs)) + " " + AppUtils.currencyName + "\n" + String.valueOf(Math.round(AppUtils.offPercent)) + " \u062f\u0631\u0635\u062f \u062a\u062e\u0641\u064a\u0641: " + String.valueOf(Math.round(AppUtils.tripCost)) + " " + AppUtils.currencyName);
            }
        } catch (Exception e) {
            dollerT.setText("\u06a9\u0631\u0627\u064a\u0647: \u063a\u064a\u0631\u0642\u0627\u0628\u0644 \u0645\u062d\u0627\u0633\u0628\u0647");
        }
    }

    /**
     * onResume passes 1 when no origin is set and 2 when no destination is set, and dest2Click
     * passes 3. Type 3 leaves notRestart as it is, so the filter panels are not reset afterwards.
     */
    protected void openChooser(int typeIndex) {
        if (typeIndex < 3) {
            notRestart = true;
        }
        Bundle b = new Bundle();
        b.putInt("type", typeIndex);
        Intent i = new Intent(this, Choose.class).putExtras(b);
        startActivity(i);
    }

    /**
     * Returns the rounded getSpeed() value of the trail location closest to the given point,
     * counting only locations under 8000 m away. accuracy shrinks to each new best, so a later
     * point must be strictly closer to replace it. An empty trail, or no point within range, gives
     * 0.
     */
    public int findNearestPointId(double initLat, double initLng) {
        Location from = new Location("gps");
        from.setLatitude(initLat);
        from.setLongitude(initLng);
        int result = 0;
        double accuracy = 8000;
        for (int i = 0; i < AppUtils.locationTrail.size(); i++) {
            if (from.distanceTo(AppUtils.locationTrail.get(i)) < accuracy) {
                result = Math.round(AppUtils.locationTrail.get(i).getSpeed());
                accuracy = from.distanceTo(AppUtils.locationTrail.get(i));
            }
        }
        return result;
    }

    /**
     * Maps the popup menu items to indexes into stopPrices and titles. Any other id, including
     * noStop, yields -1.
     */
    public int stopIndexFromId(int id) {
        int result = -1;
        switch (id) {
            case R.id.Stop10:
                result = 0;
                break;
            case R.id.Stop20:
                result = 1;
                break;
            case R.id.Stop40:
                result = 2;
                break;
            case R.id.Stop60:
                result = 3;
                break;
        }
        return result;
    }

    protected void refreshPrice() {
        // Zeroing first means a pending or failed calculation leaves tripCost at 0, which the
        // placeholder ticker reports as a failure.
        AppUtils.tripCost = 0;
        // toLat == 0 means no destination is set yet. to2Address being exactly "-" is treated
        // the same way.
        if (AppUtils.toLat == 0 || (AppUtils.to2Address.trim().length() == 1 && AppUtils.to2Address.trim().contains("-"))) {
            dollerT.setText("\u06a9\u0631\u0627\u064a\u0647: \u062f\u0631 \u0627\u062e\u062a\u064a\u0627\u0631");
        } else {
            boolean resultCalced = false;
            if (AppUtils.isSearching && !resultCalced) {
                // The table path needs a nearby point id for both origin and destination. Any step
                // that yields 0 falls through to the distance-based methods.
                int uidF = findNearestPointId(AppUtils.fromLat, AppUtils.fromLng);
                if (uidF > 0) {
                    int uidS = findNearestPointId(AppUtils.toLat, AppUtils.toLng);
                    if (uidS > 0) {
                        // -1 means there is no second destination, while 0 means one exists with
                        // no point near it, which skips the table path. For example, ids 4 and 9
                        // with no second stop price only the segment [4-9].
                        int uidT = -1;
                        if (AppUtils.to2Lat != 0) {
                            uidT = findNearestPointId(AppUtils.to2Lat, AppUtils.to2Lng);
                        }
                        if (!resultCalced && uidT != 0) {
                            double fSC = findSegmentPrice(uidF, uidS);
                            // A price of 0 for the first segment counts as no price, so the code
                            // tries the other methods.
                            if (fSC > 0) {
                                if (uidT > 0) {
                                    fSC = fSC + findSegmentPrice(uidS, uidT);
                                }
                                showPrice(fSC, -1);
                                resultCalced = true;
                            }
                        }
                    }
                }
            }
            if (!resultCalced) {
                if (AppUtils.directCalc) {
                    Location a = new Location("gps");
                    a.setLatitude(AppUtils.fromLat);
                    a.setLongitude(AppUtils.fromLng);
                    Location b = new Location("gps");
                    b.setLatitude(AppUtils.toLat);
                    b.setLongitude(AppUtils.toLng);
                    // distanceTo gives a straight-line distance in metres, with the second leg
                    // added from the first destination.
                    double d = a.distanceTo(b);
                    if (AppUtils.to2Lat != 0) {
                        Location c = new Location("gps");
                        c.setLatitude(AppUtils.to2Lat);
                        c.setLongitude(AppUtils.to2Lng);
                        d = d + b.distanceTo(c);
                    }
                    // The time estimate is km × 48, so 2.5 km gives 120.
                    calculatePrice(d / 1000.0, d / 1000.0 * 4.0 / 5.0 * 60.0);
                } else {
                    // The placeholder ticker starts before the request so the label animates while
                    // it runs. onPostExecute stops it. On Honeycomb and later, the thread-pool
                    // executor lets the task run alongside other AsyncTasks.
                    startTimer();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        new RouteFetchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        new RouteFetchTask().execute();
                    }
                }
            }
        }
    }

    /**
     * Same confirmation as pressing the back key with both filter panels closed.
     */
    public void backClick(View view) {
        confirmReset();
    }

    /**
     * onResume calls it once origin and destination are set and there is neither an active trip
     * nor a pending ride. It prices first, then syncs every label and field from the AppUtils
     * state.
     */
    protected void refreshUi() {
        refreshPrice();
        fromText.setText("\u0645\u0628\u062f\u0627\u0621: " + AppUtils.pickupAddress);
        if (AppUtils.toAddress.isEmpty()) {
            toText.setText("\u0645\u0642\u0635\u062f: \u062f\u0631 \u0627\u062e\u062a\u064a\u0627\u0631");
        } else {
            toText.setText("\u0645\u0642\u0635\u062f: " + AppUtils.toAddress);
        }
        weightEdit.setText(AppUtils.cargoWeight);
        valueEdit.setText(AppUtils.cargoValue);
        if (AppUtils.to2Lat == 0) {
            dest2.setText("\u0645\u0642\u0635\u062f \u062f\u0648\u0645 : \u062a\u0639\u064a\u064a\u0646 \u0646\u0634\u062f\u0647");
        } else {
            dest2.setText("\u0645\u0642\u0635\u062f \u062f\u0648\u0645 : \u0627\u0646\u062a\u062e\u0627\u0628 \u0634\u062f\u0647");
        }
        if (AppUtils.willBack) {
            willBackB.setText("\u0631\u0641\u062a \u0648 \u0628\u0631\u06af\u0634\u062a");
        } else {
            willBackB.setText("\u0628\u062f\u0648\u0646 \u0628\u0631\u06af\u0634\u062a");
        }
        if (AppUtils.stopIndex == -1) {
            minB.setText("\u0628\u062f\u0648\u0646 \u062a\u0648\u0642\u0641");
        } else {
            minB.setText(AppUtils.titles[AppUtils.stopIndex] + " \u062f\u0642\u064a\u0642\u0647 \u062a\u0648\u0642\u0641");
        }
        if (AppUtils.mapIcon != null) {
            mapI.setImageBitmap(AppUtils.mapIcon);
        }
        // The panels are reset only once per notRestart, so toggles the user made are kept on
        // later resumes.
        if (notRestart) {
            notRestart = false;
            // Car types 3 and 7 start with the motor panel open, and every other type starts with
            // both panels closed.
            if (AppUtils.carTypeId == 3 || AppUtils.carTypeId == 7) {
                motorFilterLayout.setVisibility(View.VISIBLE);
                filterLayout.setVisibility(View.GONE);
            } else {
                motorFilterLayout.setVisibility(View.GONE);
                filterLayout.setVisibility(View.GONE);
            }
        }
        // Only types 3, 4, 5 and 7 get the more-details toggler. Its label differs between 3 and 7
        // and the other two.
        if (AppUtils.carTypeId != 3 && AppUtils.carTypeId != 4 && AppUtils.carTypeId != 5 && AppUtils.carTypeId != 7) {
            motorFilterLayout.setVisibility(View.GONE);
            moreMToggler.setVisibility(View.GONE);
        } else {
            moreMToggler.setVisibility(View.VISIBLE);
            if (AppUtils.carTypeId == 3 || AppUtils.carTypeId == 7) {
                moreMToggler.setText("\u0645\u0634\u062e\u0635\u0627\u062a \u06a9\u0627\u0644\u0627");
            } else {
                moreMToggler.setText("\u0645\u0634\u062e\u0635\u0627\u062a \u0628\u0627\u0631");
            }
        }
    }

    /**
     * Stopping first keeps at most one timer alive. The first tick fires at once and then every
     * 200 ms.
     */
    public void startTimer() {
        stopTimer();
        timer = new Timer();
        tickCount = 0;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                postTick();
            }
        }, 0, 200);
    }

    /**
     * The refreshPrice at the end runs right after the chooser opens or the dialog appears, before
     * any answer. The dialog callback prices again after a removal.
     */
    public void dest2Click(View v) {
        // to2Lat == 0 means there is no second destination, so the chooser opens at type 3 to
        // pick one.
        if (AppUtils.to2Lat == 0) {
            openChooser(3);
        } else {
            AppUtils.DialogCallback cb = new AppUtils.DialogCallback() {
                public void onButtonClick(int which) {
                    if (which == 1) {
                        AppUtils.to2Lat = 0;
                        AppUtils.to2Lng = 0;
                        AppUtils.to2Address = "";
                        dest2.setText("\u0645\u0642\u0635\u062f \u062f\u0648\u0645 : \u062a\u0639\u064a\u064a\u0646 \u0646\u0634\u062f\u0647");
                        refreshPrice();
                    }
                }
            };
            AppUtils.showDialog(this, "\u062d\u0630\u0641 \u0645\u0642\u0635\u062f \u062f\u0648\u0645", "\u0645\u0642\u0635\u062f \u062f\u0648\u0645 \u062d\u0630\u0641 \u0634\u0648\u062f\u061f", "\u0628\u0644\u0647",
                    "\u062e\u064a\u0631", cb);
        }
        refreshPrice();

    }

    /**
     * Clearing the field matters because priceClick treats a non-null timer as a request still in
     * progress. Removing a posted tick keeps it from overwriting the computed fare.
     */
    public void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        handler.removeCallbacks(tickRunnable);
    }

    /**
     * The popup lists the stop durations. The chosen item sets stopIndex, relabels minB and
     * re-prices through showPrice's stop surcharge.
     */
    public void minClick(View v) {
        PopupMenu popup = new PopupMenu(this, minB);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.min_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                AppUtils.stopIndex = stopIndexFromId(item.getItemId());
                if (item.getItemId() == R.id.noStop) {
                    minB.setText(item.getTitle());
                } else {
                    minB.setText(item.getTitle() + " \u062a\u0648\u0642\u0641");
                }
                refreshPrice();
                return false;
            }
        });
        popup.show();
    }

    /**
     * Opening the general panel closes the motor panel, so at most one of the two is visible.
     * bringToFront keeps it above sibling views.
     */
    public void moreClick(View v) {
        if (filterLayout.getVisibility() == View.VISIBLE) {
            filterLayout.setVisibility(View.GONE);
        } else {
            motorFilterLayout.setVisibility(View.GONE);
            filterLayout.setVisibility(View.VISIBLE);
            filterLayout.bringToFront();
        }
    }

    /**
     * Mirrors moreClick: opening the motor panel hides the general panel.
     */
    public void moreMotorClick(View v) {
        if (motorFilterLayout.getVisibility() == View.VISIBLE) {
            motorFilterLayout.setVisibility(View.GONE);
        } else {
            filterLayout.setVisibility(View.GONE);
            motorFilterLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A tripCost of -1 shows a dialog with only one button and no callback. Any other value is
     * saved as priceText and offered for confirmation.
     */
    public void okClick(View v) {
        if (AppUtils.tripCost == -1) {
            AppUtils.showDialog(this, "\u062e\u0627\u0631\u062c \u0627\u0632 \u0645\u062d\u062f\u0648\u062f\u0647", "\u0645\u062a\u0627\u0633\u0641\u0627\u0646\u0647 \u062f\u0631 \u0645\u062d\u062f\u0648\u062f\u0647 \u0627\u0646\u062a\u062e\u0627\u0628 \u0634\u062f\u0647 \u0627\u0645\u06a9\u0627\u0646 \u0633\u0631\u0648\u064a\u0633 \u062f\u0647\u06cc \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f", "\u0628\u0644\u0647",
                    "", null);
        } else {
            AppUtils.priceText = String.valueOf(AppUtils.tripCost);
            AppUtils.DialogCallback cb = new AppUtils.DialogCallback() {
                public void onButtonClick(int which) {
                    if (which == 1) {
                        try {
                            // A blank or non-integer entry gives an offCode of 0.
                            if (offEdit.getText().toString().trim().length() < 1 || offEdit.getText().toString().length() == 0) {
                                AppUtils.offCode = 0;
                            } else {
                                AppUtils.offCode = Integer.parseInt(offEdit.getText().toString());
                            }
                        } catch (Exception e) {
                            AppUtils.offCode = 0;
                        }

                        // Request code 2, the same code onResume uses when it resumes a pending
                        // ride.
                        startActivityForResult(new Intent(CabStart.this, SearchCar.class), 2);
                    }
                }
            };
            AppUtils.showDialog(this, "\u0627\u0631\u0633\u0627\u0644 \u0628\u0647 \u0631\u0627\u0646\u0646\u062f\u0647", "\u0646\u0632\u062f\u064a\u06a9\u062a\u0631\u064a\u0646 \u0631\u0627\u0646\u0646\u062f\u0647 \u0628\u0631\u0627\u06cc \u0633\u0631\u0648\u064a\u0633 \u062f\u0647\u064a \u0634\u0645\u0627 \u0627\u0639\u0632\u0627\u0645 \u0645\u06cc \u0634\u0648\u062f. \u0627\u0646\u062c\u0627\u0645 \u0634\u0648\u062f\u061f", "\u0628\u0644\u0647",
                    "\u062e\u064a\u0631", cb);
        }
    }

    /**
     * requestCode is not checked, so a result of 1 from either LoginActivity or SearchCar exits
     * the app when loggedIn is false.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == 1 && !AppUtils.loggedIn) {
            AppUtils.exitApp(this);
        }
    }

    /**
     * doInBackground reads the AppUtils coordinates off the UI thread and stores the raw
     * responses. onPostExecute parses them on the UI thread and calls calculatePrice.
     */
    class RouteFetchTask extends AsyncTask<Void, String, Void> {

        ArrayList<String> points = new ArrayList<String>();
        /**
         * Holds the first-leg response. rawJson holds the second leg and stays empty when there is
         * no second destination.
         */
        String mainJson = "";
        String rawJson = "";

        protected Void doInBackground(Void... arg0) {
            // The first leg runs from (fromLat, fromLng) to (toLat, toLng). The second leg,
            // requested only when to2Lat != 0, runs on to (to2Lat, to2Lng).
            mainJson = AppUtils.httpPost("http://maps.googleapis.com/maps/api/directions/json?origin=" + String.valueOf(AppUtils.fromLat) + "," + String.valueOf(AppUtils.fromLng) + "&destination=" + String.valueOf(AppUtils.toLat) + "," + String.valueOf(AppUtils.toLng) + "&sensor=false", "", 0);
            if (AppUtils.to2Lat != 0) {
                rawJson = AppUtils.httpPost("http://maps.googleapis.com/maps/api/directions/json?origin=" + String.valueOf(AppUtils.toLat) + "," + String.valueOf(AppUtils.toLng) + "&destination=" + String.valueOf(AppUtils.to2Lat) + "," + String.valueOf(AppUtils.to2Lng) + "&sensor=false", "", 0);
                // Clearing mainJson on a failed second leg makes onPostExecute show the error
                // instead of pricing only the first leg.
                if (rawJson.length() == 0) {
                    mainJson = "";
                }
            }
            return null;
        }

        protected void onProgressUpdate(String... values) {
        }

        protected void onPostExecute(Void v) {
            stopTimer();
            // Only text between the first '{' and the last '}' is parsed, so anything outside the
            // outermost braces is dropped.
            if (mainJson.length() > 1 && mainJson.contains("{") && mainJson.contains("}")) {
                try {
                    JSONObject myJson = new JSONObject(mainJson.substring(mainJson.indexOf("{"), mainJson.lastIndexOf("}") + 1));
                    int key = 0;
                    // Pick the route with the shortest total distance
                    if (myJson.getJSONArray("routes").length() > 1) {
                        double accuracy = 999999999;
                        for (int primaryKey = 0; primaryKey < myJson.getJSONArray("routes").length(); primaryKey++) {
                            double secAcc = 0;
                            for (int secondaryKey = 0; secondaryKey < myJson.getJSONArray("routes").getJSONObject(primaryKey).getJSONArray("legs").length(); secondaryKey++) {
                                secAcc = secAcc + myJson.getJSONArray("routes").getJSONObject(primaryKey).getJSONArray("legs").getJSONObject(secondaryKey).getJSONObject("distance").getDouble("value");
                            }
                            if (secAcc < accuracy) {
                                accuracy = secAcc;
                                key = primaryKey;
                            }
                        }
                    }
                    // Distance and duration come from the first leg of the chosen route. The
                    // distance value is in metres and becomes kilometres below.
                    JSONObject jFirst = myJson.getJSONArray("routes").getJSONObject(key).getJSONArray("legs").getJSONObject(0);
                    double totalDistance = jFirst.getJSONObject("distance").getInt("value");
                    double totalMin = jFirst.getJSONObject("duration").getInt("value");
                    if (rawJson.length() > 0) {
                        // The second response is parsed whole, without brace trimming, and always
                        // uses its first route.
                        JSONObject myRawJson = new JSONObject(rawJson);
                        totalDistance += myRawJson.getJSONArray("routes").getJSONObject(0).getJSONArray("legs").getJSONObject(0).getJSONObject("distance").getInt("value");
                        totalMin += myRawJson.getJSONArray("routes").getJSONObject(0).getJSONArray("legs").getJSONObject(0).getJSONObject("duration").getInt("value");
                    }
                    double totalKilometers = totalDistance / 1000.0;
                    calculatePrice(totalKilometers, totalMin);

                } catch (Exception e) {
                    dollerT.setText("\u06a9\u0631\u0627\u064a\u0647: \u063a\u064a\u0631\u0642\u0627\u0628\u0644 \u0645\u062d\u0627\u0633\u0628\u0647");
                }
            } else {
                dollerT.setText("\u06a9\u0631\u0627\u064a\u0647: \u063a\u064a\u0631\u0642\u0627\u0628\u0644 \u0645\u062d\u0627\u0633\u0628\u0647");
            }
        }
    }

    /**
     * setContentView must come before bindViews, and initApp runs before the AppUtils.prefs read
     * and before bindViews reads AppUtils.fontTitle. The login screen opens with request code 1.
     * Until loggedIn is set, onResume only clears offEdit and checks exitRequested.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cab_start);
        AppUtils.initApp(this);
        AppUtils.pendingQuery = getResources().getString(R.string.supportphone);

        // The shortcut is added only while the "shAdded" preference is false.
        if (!AppUtils.prefs.getBoolean("shAdded", false)) {
            AppUtils.addShortcut(getApplicationContext());
        }
        // Location updates start here so a trail of locations is gathered for findNearestPointId.
        LocationTracker lt = new LocationTracker();
        lt.startLocationUpdates(this);
        bindViews();

        startActivityForResult(new Intent(this, LoginActivity.class), 1);
    }

    /**
     * Back closes an open filter panel first, checking the general panel before the motor panel,
     * and only then asks to reset. Returning true stops the default back handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (filterLayout.getVisibility() == View.VISIBLE) {
                filterLayout.setVisibility(View.GONE);
            } else {
                if (motorFilterLayout.getVisibility() == View.VISIBLE) {
                    motorFilterLayout.setVisibility(View.GONE);
                } else {
                    confirmReset();
                }
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        resIsOpen = false;
    }

    /**
     * Each resume clears the discount code field before routing, so a code must be entered again
     * after returning from another screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        resIsOpen = true;
        offEdit.setText("");

        if (AppUtils.exitRequested) {
            AppUtils.exitApp(this);
        } else if (AppUtils.loggedIn) {
            // fromLat == 0 means no origin is chosen yet. lastKey counts returns without an
            // origin: the first is silent, the second shows a toast, and the third exits.
            if (AppUtils.fromLat == 0) {
                if (lastKey == 2) {
                    AppUtils.exitApp(this);
                } else {
                    if (lastKey == 1) {
                        Toast.makeText(this, "\u0628\u0631\u0627\u06cc \u062e\u0631\u0648\u062c \u062f\u0648\u0628\u0627\u0631\u0647 \u0628\u0631\u06af\u0634\u062a \u0631\u0627 \u0628\u0632\u0646\u064a\u062f", Toast.LENGTH_SHORT).show();
                        ++lastKey;
                    } else {
                        ++lastKey;
                    }
                }
                openChooser(1);
            } else {
                // Setting 1 instead of 0 means a later resume without an origin skips the silent
                // step: it shows the toast at once and exits on the next.
                lastKey = 1;
                // The flow continues when a destination is set or toAddress is exactly "-". An
                // active trip goes to ServiceActivity, and a search in progress (rideId > 0)
                // goes back to SearchCar.
                if (AppUtils.toLat != 0 || (AppUtils.toAddress.trim().length() <= 1 && AppUtils.toAddress.trim().contains("-"))) {
                    if (AppUtils.tripActive) {
                        startActivity(new Intent(CabStart.this, ServiceActivity.class));
                    } else {
                        if (AppUtils.rideId > 0) {
                            // Uses request code 2, so onActivityResult handles a result of 1 here
                            // just as after okClick.
                            startActivityForResult(new Intent(CabStart.this, SearchCar.class), 2);
                        } else {
                            refreshUi();
                        }
                    }
                } else {
                    openChooser(2);
                }
            }
        }
    }

    /**
     * Tapping the fare label retries pricing, for example after a failed request.
     */
    public void priceClick(View v) {
        // Refreshes only while no price request is ticking.
        if(timer == null){
            refreshPrice();
        }
    }

    /**
     * Toggling flips willBack and relabels the button as refreshUi does. Re-pricing then applies
     * or drops the roundTripPercents surcharge in showPrice.
     */
    public void willBackClick(View v) {
        AppUtils.willBack = !AppUtils.willBack;
        if (AppUtils.willBack) {
            willBackB.setText("\u0631\u0641\u062a \u0648 \u0628\u0631\u06af\u0634\u062a");
        } else {
            willBackB.setText("\u0628\u062f\u0648\u0646 \u0628\u0631\u06af\u0634\u062a");
        }
        refreshPrice();
    }


}
