/*
 * Lets the user confirm a mobile number and then share a ride-tracking link as plain text through
 * Android's ACTION_SEND. Both button handlers copy the trimmed input into phoneNumber and open an
 * AppUtils.showDialog confirmation. Only callback index 1 builds the link, from the shared
 * AppUtils fields trackUrl, rideId and passengerIdText, and starts the send. sendClick first
 * requires at least seven characters and launches through a chooser inside a try/catch. sendOClick
 * skips the length check and starts the intent directly.
 */
package com.melrevio.denatex;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class SendSvrActivity extends AppCompatActivity {
    TextView messageView;
    EditText descriptionInput;
    /**
     * onResume sets this and onPause clears it, so it reflects whether the activity is in the
     * foreground.
     */
    boolean resumed = false;
    /**
     * The trimmed text from descriptionInput, rewritten by each click handler; it is not part of
     * the shared text.
     */
    String phoneNumber;

    /**
     * Must run after setContentView, because findViewById searches the inflated layout; it caches
     * the message and input views and applies AppUtils.fontBody.
     */
    private void initViews() {
        ((TextView) findViewById(R.id.titleT)).setTypeface(AppUtils.fontBody);
        ((TextView) findViewById(R.id.endB)).setTypeface(AppUtils.fontBody);
        ((TextView) findViewById(R.id.endOtherB)).setTypeface(AppUtils.fontBody);
        messageView = (TextView) findViewById(R.id.msgT);
        descriptionInput = (EditText) findViewById(R.id.desE);
        messageView.setTypeface(AppUtils.fontBody);
    }

    public void backClick(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before initViews looks up its views.
        setContentView(R.layout.activity_sendsvr);
        initViews();
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    /**
     * Rejects short input with a one-button dialog that has no callback; longer input gets a
     * two-button confirmation before anything is shared.
     */
    public void sendClick(View view) {
        phoneNumber = descriptionInput.getText().toString().trim();
        // The length counts characters after trimming, so inner spaces count: "12345" (5) is
        // rejected, and "123 456" (7) passes.
        if (phoneNumber.trim().length() < 7) {
            AppUtils.showDialog(this, "\u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u0646\u0627\u062f\u0631\u0633\u062a", "\u0644\u0637\u0641\u0627 \u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644\u06cc \u06a9\u0647 \u0645\u06cc \u062e\u0648\u0627\u0647\u06cc\u062f \u0633\u0631\u0648\u064a\u0633 \u0634\u0645\u0627 \u0631\u0627 \u0631\u062f\u064a\u0627\u0628\u06cc \u06a9\u0646\u062f \u0628\u0647 \u062f\u0631\u0633\u062a\u06cc \u0648\u0627\u0631\u062f \u06a9\u0646\u064a\u062f", "\u0628\u0644\u0647", "", null);
        } else {
            AppUtils.showDialog(this, "\u0627\u0631\u0633\u0627\u0644", "\u0635\u0627\u062d\u0628 \u0627\u064a\u0646 \u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u0642\u0627\u062f\u0631 \u062e\u0648\u0627\u0647\u062f \u0628\u0648\u062f \u0645\u0633\u064a\u0631 \u062d\u0631\u06a9\u062a \u0633\u0631\u0648\u064a\u0633 \u0631\u0627 \u0645\u0634\u0627\u0647\u062f\u0647 \u06a9\u0646\u062f. \u0645\u0637\u0645\u0626\u0646 \u0628\u0647 \u0627\u0631\u0633\u0627\u0644 \u0647\u0633\u062a\u064a\u062f\u061f", "\u0628\u0644\u0647", "\u062e\u064a\u0631", new AppUtils.DialogCallback() {
                // Index 1 is the only index that shares; any other index returns at once.
                @Override
                public void onButtonClick(int index) {
                    //no button clicked
                    if (index != 1) return;
                    try {
                        // The text ends with rideId, then passengerIdText, then passengerIdText's length, so
                        // rideId 3 and passengerIdText "ab" give "?id=3ab2". passengerIdText must be non-null
                        // for length().
                        @SuppressWarnings("ConstantConditions")
                        String sharedBody = "\u0631\u062f\u064a\u0627\u0628\u06cc \u0633\u0631\u0648\u064a\u0633 \u0645\u0646: " + AppUtils.trackUrl + "?id=" + String.valueOf(AppUtils.rideId) + AppUtils.passengerIdText + String.valueOf(AppUtils.passengerIdText.length());
                        // A text/plain ACTION_SEND lets any app that takes plain text receive the
                        // link, and createChooser shows the app picker on every send.
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Subject Here");
                        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, sharedBody);
                        startActivity(Intent.createChooser(sharingIntent, "\u0627\u0634\u062a\u0631\u0627\u06a9 \u06af\u0630\u0627\u0631\u06cc \u0633\u0631\u0648\u064a\u0633"));
                    } catch (Exception ex) {
                        // Any exception while building or launching the share is shown as a long
                        // toast with its message and then printed.
                        Toast.makeText(getApplicationContext(), ex.getMessage().toString(), Toast.LENGTH_LONG).show();
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Without a length check, even an empty field reaches the confirmation dialog.
     */
    public void sendOClick(View view) {
        phoneNumber = descriptionInput.getText().toString().trim();
        AppUtils.showDialog(this, "\u0627\u0631\u0633\u0627\u0644", "\u0635\u0627\u062d\u0628 \u0627\u064a\u0646 \u0634\u0645\u0627\u0631\u0647 \u0645\u0648\u0628\u0627\u064a\u0644 \u0642\u0627\u062f\u0631 \u062e\u0648\u0627\u0647\u062f \u0628\u0648\u062f \u0645\u0633\u064a\u0631 \u062d\u0631\u06a9\u062a \u0633\u0631\u0648\u064a\u0633 \u0631\u0627 \u0645\u0634\u0627\u0647\u062f\u0647 \u06a9\u0646\u062f. \u0645\u0637\u0645\u0626\u0646 \u0628\u0647 \u0627\u0631\u0633\u0627\u0644 \u0647\u0633\u062a\u064a\u062f\u061f", "\u0628\u0644\u0647", "\u062e\u064a\u0631", new AppUtils.DialogCallback() {
            @Override
            public void onButtonClick(int index) {
                //no button clicked
                if (index != 1) return;
                getPackageName();
                // Builds the same text as sendClick, but starts the intent without a chooser and
                // without a try/catch.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, "\u0631\u062f\u064a\u0627\u0628\u06cc \u0633\u0631\u0648\u064a\u0633 \u0645\u0646: " + AppUtils.trackUrl + "?id=" + String.valueOf(AppUtils.rideId) + AppUtils.passengerIdText + String.valueOf(AppUtils.passengerIdText.length()));
                intent.setType("text/plain");
                startActivity(intent);
            }
        });
    }
}
