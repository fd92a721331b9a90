/*
 * Shows the final fare, lets the passenger pick a star rating and type a comment, and posts both
 * to the server. The rating bar listener keeps the rating field current. sendClick reads the
 * comment, asks for confirmation through AppUtils.showDialog, and starts SubmitStarTask when the
 * callback reports 1. The task shows a spinner and sends the request on a background thread. Back
 * on the UI thread it reports a failure, or it shows a success toast and closes the screen.
 */
package com.melrevio.denatex;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class starActivity extends AppCompatActivity {

    TextView messageText;
    String description;
    EditText descriptionEdit;
    RatingBar ratingBar;
    /**
     * Stays 0 until the bar is touched, so an untouched bar submits star=0.0.
     */
    float rating = 0;
    /**
     * True only between onResume and onPause; showResult uses it to show a dialog while the screen
     * is in front and a toast otherwise.
     */
    boolean resumed = false;

    private void initViews() {
        ((TextView)findViewById(R.id.titleT)).setTypeface(AppUtils.fontTitle);
        ((TextView) findViewById(R.id.endB)).setTypeface(AppUtils.fontTitle);
        ((TextView) findViewById(R.id.endCuB)).setTypeface(AppUtils.fontTitle);

        ratingBar = (RatingBar) findViewById(R.id.ratingBar);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float fltRating, boolean b) {
                // Read back from the bar rather than from fltRating; both hold the new value, e.g.
                // 3.5 for three and a half stars.
                rating = ratingBar.getRating();
            }
        });
        messageText = (TextView) findViewById(R.id.msgT);
        descriptionEdit = (EditText) findViewById(R.id.desE);
        descriptionEdit.setTypeface(AppUtils.fontTitle);
        messageText.setTypeface(AppUtils.fontTitle);
    }

    public void backClick(View view) {
        finish();
    }

    public void endClick(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_star);
        initViews();
        // AppUtils.finalPrice is rounded to a whole number before display, so 1234.6 shows as
        // 1235, followed by AppUtils.currencyName.
        messageText.setText("\u0627\u0645\u064a\u062f\u0648\u0627\u0631\u064a\u0645 \u0633\u0641\u0631 \u062e\u0648\u0628\u06cc \u0631\u0627 \u0628\u0627 \u0645\u0627 \u062a\u062c\u0631\u0628\u0647 \u06a9\u0631\u062f\u0647 \u0628\u0627\u0634\u064a\u062f\n\u0627\u062a\u0645\u0627\u0645 \u0633\u0631\u0648\u064a\u0633 \u0628\u0627 \u0645\u0628\u0644\u063a : " + String.valueOf(Math.round(AppUtils.finalPrice)) + " " + AppUtils.currencyName + "\n\u0628\u0627 \u062b\u0628\u062a \u0627\u0645\u062a\u064a\u0627\u0631 \u0645\u0627 \u0631\u0627 \u062f\u0631 \u0628\u0647\u0628\u0648\u062f \u062e\u062f\u0645\u0627\u062a \u064a\u0627\u0631\u06cc \u0646\u0645\u0627\u064a\u064a\u062f");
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

    public void sendClick(View view) {
        // No minimum length is checked here, so an empty comment is sent as an empty des value.
        description = descriptionEdit.getText().toString().trim();
        AppUtils.showDialog(this, "\u062b\u0628\u062a \u0646\u0638\u0631", "\u0627\u0645\u062a\u064a\u0627\u0632 "+String.valueOf(rating)+" \u0627\u0632 5 \u0628\u0631\u0627\u06cc \u0627\u064a\u0646 \u0631\u0627\u0646\u0646\u062f\u0647 \u062b\u0628\u062a \u0634\u0648\u062f\u061f", "\u0628\u0644\u0647", "\u062e\u064a\u0631", new AppUtils.DialogCallback() {
            @Override
            public void onButtonClick(int ret) {
                if (ret == 1) {
                    // From API 11 on, execute runs tasks one at a time on a shared serial thread,
                    // so the pool executor lets this upload run alongside other tasks; older
                    // releases only offer execute.
                    if (Build.VERSION.SDK_INT >= 11) {
                        new SubmitStarTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                    } else
                        new SubmitStarTask().execute(new String[0]);
                }
            }
        });
    }

    /**
     * Raw AsyncTask: params and result are plain Object, so doInBackground and onPostExecute cast
     * and forward to the typed helpers submitRating and showResult.
     */
    class SubmitStarTask extends AsyncTask {

        ProgressDialog progressDialog;
        /**
         * Starts empty and stays empty if the request throws, which showResult then treats as a
         * failure.
         */
        String result = "";

        protected String submitRating(String... arg0) {
            try {
                // Only the comment is sanitized and URL-encoded, so an & or = typed into it cannot
                // split the form body; the id and ride fields go in as they are. serverRideId is
                // read now, at submission time.
                result = AppUtils.postRequest("star", "id=" + AppUtils.passengerIdText + "&star=" + String.valueOf(rating) + "&svr=" + String.valueOf(AppUtils.serverRideId) + "&des=" + URLEncoder.encode(AppUtils.sanitize(description), "UTF-8"), 0);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
            }
            // The reply travels in the result field, not in the return value, so onPostExecute
            // always receives null.
            return null;
        }

        protected void showResult(String result) {
            super.onPostExecute(result);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            try {
                // Fails when the reply is shorter than three characters or contains "false": an
                // empty reply from a thrown request fails, and so does "ok", while "true" passes.
                if (this.result.length() < 3 || this.result.contains("false")) {
                    if (resumed) {
                        AppUtils.showDialog(starActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", null);
                    } else {
                        Toast.makeText(starActivity.this, getString(R.string.serverErrFull), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(starActivity.this, "\u0627\u0645\u062a\u064a\u0627\u0632 \u0648 \u0646\u0638\u0631 \u0634\u0645\u0627 \u062f\u0631 \u0633\u0631\u0648\u0631 \u062b\u0628\u062a \u0634\u062f \u0648 \u062a\u0648\u0633\u0637 \u0645\u062f\u064a\u0631\u0627\u0646 \u0628\u0631\u0631\u0633\u06cc \u062e\u0648\u0627\u0647\u062f \u0634\u062f", Toast.LENGTH_LONG).show();
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast succeeds because sendClick passes a String[] as the whole varargs array.
            return submitRating((String[])params);
        }

        @Override
        protected void onPostExecute(Object o) {
            showResult((String) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(starActivity.this);
            progressDialog.setMessage("\u062b\u0628\u062a \u0627\u0645\u062a\u064a\u0627\u0632 \u062f\u0631 \u0633\u0631\u0648\u0631...");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Cancelable, so Back can close the spinner; the request keeps running and showResult
            // still runs afterwards.
            progressDialog.setCancelable(true);
            progressDialog.show();
        }
    }
}
