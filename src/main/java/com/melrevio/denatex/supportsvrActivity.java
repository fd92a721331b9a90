/*
 * Collects a support request, made of one of six numbered choices and a free-text description, and
 * posts it to the server; it can also open the dialer. The t1Click to t6Click handlers keep the
 * six radio buttons exclusive by clearing all of them through clearRadioButtons before checking
 * one. sendClick turns the checked button into a number from 1 to 6 and requires a description of
 * at least two characters. It then asks for confirmation and starts SubmitSupportTask, which
 * reports a failure, or shows a success toast and closes the screen.
 */
package com.melrevio.denatex;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class supportsvrActivity extends AppCompatActivity {

    String description;
    EditText descriptionEdit;
    /**
     * Holds the chosen item number, not a star value. It starts at 0, and sendClick leaves it at
     * its last value when no button is checked.
     */
    float rating = 0;
    int serverCode = 0;
    /**
     * True only between onResume and onPause; showResult uses it to show a dialog while the screen
     * is in front and a toast otherwise.
     */
    boolean resumed = false;

    private void initViews() {
        ((TextView)findViewById(R.id.titleT)).setTypeface(AppUtils.fontTitle);

        ((TextView)findViewById(R.id.supt1)).setTypeface(AppUtils.fontTitle);
        ((TextView)findViewById(R.id.supt2)).setTypeface(AppUtils.fontTitle);
        ((TextView)findViewById(R.id.supt3)).setTypeface(AppUtils.fontTitle);
        ((TextView)findViewById(R.id.supt4)).setTypeface(AppUtils.fontTitle);
        ((TextView)findViewById(R.id.supt4)).setTypeface(AppUtils.fontTitle);
        ((TextView)findViewById(R.id.supt5)).setTypeface(AppUtils.fontTitle);
        ((TextView)findViewById(R.id.supt6)).setTypeface(AppUtils.fontTitle);

        ((Button)findViewById(R.id.endB)).setTypeface(AppUtils.fontTitle);
        descriptionEdit = (EditText) findViewById(R.id.desE);
        descriptionEdit.setTypeface(AppUtils.fontTitle);

        // AppUtils.pendingQuery serves as the number to dial. When it has one character or fewer,
        // the call button is set to GONE, so it takes no space in the layout.
        if (AppUtils.pendingQuery.length() <= 1) {
            findViewById(R.id.callB).setVisibility(View.GONE);
        } else {
            ((Button) findViewById(R.id.callB)).setTypeface(AppUtils.fontTitle);
        }
    }

    public void clearRadioButtons() {
        ((RadioButton)findViewById(R.id.supr1)).setChecked(false);
        ((RadioButton)findViewById(R.id.supr2)).setChecked(false);
        ((RadioButton)findViewById(R.id.supr3)).setChecked(false);
        ((RadioButton)findViewById(R.id.supr4)).setChecked(false);
        ((RadioButton)findViewById(R.id.supr5)).setChecked(false);
        ((RadioButton)findViewById(R.id.supr6)).setChecked(false);
    }

    public void backClick(View view) {
        finish();
    }

    public void callClick(View view) {
        // Needs more than two characters. ACTION_VIEW with a tel: URI opens the dialer with the
        // number filled in rather than placing the call.
        if (AppUtils.pendingQuery.length() > 2) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("tel:" + AppUtils.pendingQuery));
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_supportsvr);
        // The service id is read once here, so later changes to AppUtils.selectedServiceId do not
        // reach this request.
        serverCode = AppUtils.selectedServiceId;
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

    public void sendClick(View view) {
        description = descriptionEdit.getText().toString().trim();
        // The first checked button wins: supr3 gives rating 3, which is sent as item=3.0. With
        // none checked, the earlier value stays, which is 0 on a first attempt.
        if (((RadioButton)findViewById(R.id.supr1)).isChecked()) {rating = 1;}
        else if (((RadioButton)findViewById(R.id.supr2)).isChecked()) {rating = 2;}
        else if (((RadioButton)findViewById(R.id.supr3)).isChecked()) {rating = 3;}
        else if (((RadioButton)findViewById(R.id.supr4)).isChecked()) {rating = 4;}
        else if (((RadioButton)findViewById(R.id.supr5)).isChecked()) {rating = 5;}
        else if (((RadioButton)findViewById(R.id.supr6)).isChecked()) {rating = 6;}
        // A description shorter than two characters stops here with a one-button notice and no
        // callback, so nothing is sent.
        if (description.trim().length() < 2) {
            AppUtils.showDialog(this, "\u062a\u0648\u0636\u06cc\u062d\u0627\u062a \u062e\u0627\u0644\u06cc", "\u0644\u0637\u0641\u0627 \u062a\u0648\u0636\u06cc\u062d \u06a9\u0627\u0645\u0644 \u062f\u0631 \u0645\u0648\u0631\u062f \u0646\u064a\u0627\u0632 \u067e\u0634\u062a\u064a\u0628\u0627\u0646\u06cc \u062e\u0648\u062f \u0648\u0627\u0631\u062f \u0646\u0645\u0627\u064a\u064a\u062f", "\u0628\u0644\u0647", "", null);
        } else {
            AppUtils.showDialog(this, "\u062b\u0628\u062a \u062f\u0631\u062e\u0648\u0627\u0633\u062a \u067e\u0634\u062a\u064a\u0628\u0627\u0646\u06cc", "\u062f\u0631\u062e\u0648\u0627\u0633\u062a \u067e\u0634\u062a\u064a\u0628\u0627\u0646\u06cc \u0627\u0631\u0633\u0627\u0644 \u0634\u0648\u062f\u061f", "\u0628\u0644\u0647", "\u062e\u064a\u0631", new AppUtils.DialogCallback() {
                @Override
                public void onButtonClick(int ret) {
                    if (ret == 1) {
                        // From API 11 on, execute runs tasks one at a time on a shared serial
                        // thread, so the pool executor lets this upload run alongside other tasks.
                        if (Build.VERSION.SDK_INT >= 11) {
                            new SubmitSupportTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                        } else
                            new SubmitSupportTask().execute(new String[0]);
                    }
                }
            });
        }
    }

    /**
     * Each row handler clears all six buttons and then checks its own, so exactly one stays
     * checked afterwards.
     */
    public void t1Click(View view) {
        clearRadioButtons();
        ((RadioButton)findViewById(R.id.supr1)).setChecked(true);
    }
    public void t2Click(View view) {
        clearRadioButtons();
        ((RadioButton)findViewById(R.id.supr2)).setChecked(true);
    }
    public void t3Click(View view) {
        clearRadioButtons();
        ((RadioButton)findViewById(R.id.supr3)).setChecked(true);
    }
    public void t4Click(View view) {
        clearRadioButtons();
        ((RadioButton)findViewById(R.id.supr4)).setChecked(true);
    }
    public void t5Click(View view) {
        clearRadioButtons();
        ((RadioButton)findViewById(R.id.supr5)).setChecked(true);
    }
    public void t6Click(View view) {
        clearRadioButtons();
        ((RadioButton)findViewById(R.id.supr6)).setChecked(true);
    }

    /**
     * Raw AsyncTask: params and result are plain Object, so doInBackground and onPostExecute cast
     * and forward to submitSupport and showResult.
     */
    class SubmitSupportTask extends AsyncTask {

        ProgressDialog progressDialog;
        /**
         * Starts empty and stays empty if the request throws, which showResult then treats as a
         * failure.
         */
        String result = "";

        protected String submitSupport(String... arg0) {
            try {
                // Only the description is sanitized and URL-encoded, so an & or = typed into it
                // cannot split the form body. svr carries serverCode as captured in onCreate.
                result = AppUtils.postRequest("support", "id=" + AppUtils.passengerIdText + "&item=" + String.valueOf(rating) + "&svr=" + String.valueOf(serverCode) + "&des=" + URLEncoder.encode(AppUtils.sanitize(description), "UTF-8"), 0);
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
                        AppUtils.showDialog(supportsvrActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", null);
                    } else {
                        Toast.makeText(supportsvrActivity.this, getString(R.string.serverErrFull), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(supportsvrActivity.this, "\u062f\u0631\u062e\u0648\u0627\u0633\u062a \u067e\u0634\u062a\u064a\u0628\u0627\u0646\u06cc \u0634\u0645\u0627 \u062f\u0631 \u0633\u0631\u0648\u0631 \u062b\u0628\u062a \u0634\u062f \u0648 \u062a\u0648\u0633\u0637 \u0645\u062f\u064a\u0631\u0627\u0646 \u0628\u0631\u0631\u0633\u06cc \u062e\u0648\u0627\u0647\u062f \u0634\u062f", Toast.LENGTH_LONG).show();
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast succeeds because sendClick passes a String[] as the whole varargs array.
            return submitSupport((String[])params);
        }

        @Override
        protected void onPostExecute(Object o) {
            showResult((String) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(supportsvrActivity.this);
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
