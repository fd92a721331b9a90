/*
 * Fetches the passenger's service history and shows it as a list, with an empty-state message and
 * icon until rows arrive. onCreate shows the empty state, then ReportLoadTask posts
 * id=passengerIdText to "report" off the main thread. It cuts the JSON object out of the reply,
 * and when res is 1 it passes the "r" array to showReports. showReports stores the array in
 * reports and rebuilds names. ReportAdapter and the click listener read reports at the same
 * position, so names and reports must keep the same length and order.
 */
package com.melrevio.denatex;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the services reported for AppUtils.passengerIdText and opens ServiceShowActivity for the tapped
 * row.
 */
public class ServiceReportActivity extends AppCompatActivity {
    /**
     * The last array shown, indexed by list position when rows are drawn or tapped.
     */
    JSONArray reports;
    /**
     * One entry per report, so it sets the adapter's row count; getView replaces the text it
     * supplies.
     */
    ArrayList<String> names = new ArrayList<>();
    public ImageView emptyIcon;
    TextView emptyView;
    public ListView listView;

    /**
     * Starts in the empty state: message and icon visible, list hidden.
     */
    private void initViews() {
        //titleT
        ((TextView) findViewById(R.id.titleT)).setTypeface(AppUtils.fontTitle);
        emptyView = (TextView) findViewById(R.id.msgT);
        emptyIcon = (ImageView) findViewById(R.id.imI);
        listView = (ListView) findViewById(R.id.list);
        emptyView.setTypeface(AppUtils.fontTitle);
        emptyView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        emptyIcon.setVisibility(View.VISIBLE);
    }

    public void showReports(JSONArray reports) {
        this.reports = reports;
        names.clear();
        // A missing "dname" still adds "-", which keeps names aligned with reports by index.
        for (int i = 0; i < this.reports.length(); i++) {
            try {
                names.add(this.reports.getJSONObject(i).getString("dname"));
            } catch (JSONException e) {
                names.add("-");
            }
        }
        // An empty array puts the screen back in the empty state.
        if (names.size() > 0) {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            emptyIcon.setVisibility(View.GONE);
            // Each call installs a new adapter over the rebuilt names list.
            listView.setAdapter(new ReportAdapter());
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1,
                                        final int arg2, long arg3) {
                    try {
                        Bundle b = new Bundle();
                        // The tapped row's JSON text goes under "svr", the key ServiceRActivity
                        // reads.
                        b.putString("svr", reports.getJSONObject(arg2).toString());
                        Intent qi = new Intent(ServiceReportActivity.this, ServiceShowActivity.class);
                        qi.putExtras(b);
                        startActivity(qi);
                    } catch (JSONException e) {
                    }
                }
            });
        } else {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            emptyIcon.setVisibility(View.VISIBLE);
        }
    }

    public void backClick(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_servicereport);
        initViews();
        // Uses the same executor choice by API level as the photo task in ServiceRActivity.
        if (Build.VERSION.SDK_INT >= 11)
            new ReportLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            new ReportLoadTask().execute();
    }

    /**
     * doInBackground stores the reply in response and returns null, and onPostExecute reads it
     * from there.
     */
    class ReportLoadTask extends AsyncTask<String, String, String> {
        ProgressDialog progressDialog;
        String response = "";

        @Override
        protected String doInBackground(String... params) {
            // Sends form text such as id=abc to the "report" endpoint with a third argument of 0.
            response = AppUtils.postRequest("report", "id=" + AppUtils.passengerIdText, 0);
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            super.onPostExecute(file_url);
            // The dialog shown in onPreExecute is dismissed whatever the reply is.
            if (progressDialog != null) progressDialog.dismiss();
            // A reply shorter than 5 characters, or without both braces, counts as a server error,
            // so "ok" or "[]" is rejected.
            if (response.length() < 5 || !response.contains("{") || !response.contains("}")) {
                AppUtils.showDialog(ServiceReportActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", null);
                return;
            }
            try {
                // Keeps the text from the first { to the last }, so junk around the object is
                // dropped: xx{"res":1} becomes {"res":1}.
                JSONObject jo = new JSONObject(response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1));
                // res -1 gives a no-service dialog, 0 gives a server error, 1 shows the list, and
                // any other value does nothing.
                if (jo.getInt("res") == -1)
                    AppUtils.showDialog(ServiceReportActivity.this, "\u0628\u062f\u0648\u0646 \u0633\u0631\u0648\u064a\u0633", "\u0633\u0631\u0648\u064a\u0633 \u0628\u0631\u0627\u06cc \u0646\u0645\u0627\u064a\u0634 \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f", getString(R.string.ok), "", null);
                else if (jo.getInt("res") == 0)
                    AppUtils.showDialog(ServiceReportActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", null);
                if (jo.getInt("res") == 1)
                    showReports(jo.getJSONArray("r"));
            } catch (Exception ex) {
                // Any parse failure, or a missing "res" or "r", ends in the server error dialog.
                AppUtils.showDialog(ServiceReportActivity.this, getString(R.string.serverErr), getString(R.string.serverErrFull), getString(R.string.ok), "", null);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog can be cancelled with back, but nothing cancels the task, so its result
            // still arrives.
            progressDialog = new ProgressDialog(ServiceReportActivity.this);
            progressDialog.setMessage("\u0628\u0627\u0631\u06af\u0630\u0627\u0631\u06cc \u06af\u0632\u0627\u0631\u0634 \u0627\u0632 \u0633\u0631\u0648\u0631...");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(true);
            progressDialog.show();
        }
    }

    /**
     * Uses row_svr with nameT as the text view; getView lets the superclass inflate or reuse the
     * row, then fills it from reports.
     */
    class ReportAdapter extends ArrayAdapter<String> {

        ReportAdapter() {
            super(ServiceReportActivity.this, R.layout.row_svr, R.id.nameT, names);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The superclass writes the names entry into nameT, and the lines below overwrite it.
            View row = super.getView(position, convertView, parent);
            final TextView nameView = (TextView) row.findViewById(R.id.nameT);
            try {
                JSONObject jo = reports.getJSONObject(position);
                //nameView
                if (jo.isNull("Name")) nameView.setText("\u0631\u0627\u0646\u0646\u062f\u0647 : \u0627\u0631\u0633\u0627\u0644 \u0646\u0634\u062f\u0647");
                else nameView.setText("\u0631\u0627\u0646\u0646\u062f\u0647 : " + jo.getString("Name"));
                nameView.setTypeface(AppUtils.fontBody);
                //addressT
                TextView addressView = (TextView) row.findViewById(R.id.addressT);
                addressView.setTypeface(AppUtils.fontTitle);
                // Rows are recycled, so visibility is reset to VISIBLE before it may be hidden
                // again; without this, a hidden view would stay hidden in a reused row.
                addressView.setVisibility(View.VISIBLE);
                if (jo.isNull("FromAddress")) addressView.setVisibility(View.GONE);
                else if (jo.isNull("ToAddress"))
                    addressView.setText("        \u0627\u0632 : " + jo.getString("FromAddress"));
                else
                    addressView.setText("        \u0627\u0632 : " + jo.getString("FromAddress") + "\n        \u0628\u0647 : " + jo.getString("ToAddress"));
                TextView kmView = (TextView) row.findViewById(R.id.kmT);
                kmView.setTypeface(AppUtils.fontTitle);
                kmView.setVisibility(View.VISIBLE);
                // Any Status below 3 shares one label, 3, 4 and 6 each have their own, 5 shows
                // distance, and any other value hides the view.
                if (jo.getInt("Status") < 3)
                    kmView.setText("\u062a\u06a9\u0645\u064a\u0644 \u0646\u0634\u062f\u0647");
                else if (jo.getInt("Status") == 3)
                    kmView.setText("\u06a9\u0646\u0633\u0644 \u062a\u0648\u0633\u0637 \u0631\u0627\u0646\u0646\u062f\u0647");
                else if (jo.getInt("Status") == 4)
                    kmView.setText("\u06a9\u0646\u0633\u0644 \u062a\u0648\u0633\u0637 \u0645\u0633\u0627\u0641\u0631");
                else if (jo.getInt("Status") == 6)
                    kmView.setText("\u06a9\u0646\u0633\u0644 \u062a\u0648\u0633\u0637 \u0645\u0631\u06a9\u0632");
                else if (jo.getInt("Status") == 5) {
                    // For Status 5, KM "12.5" and MinReal "20" give the kilometre label after 12.5
                    // and the minute label after 20; a null KM shows 0.
                    String kmn = "0";
                    if (!jo.isNull("KM")) kmn = jo.getString("KM");
                    if (jo.isNull("MinReal"))
                        kmView.setText(kmn + " \u06a9\u064a\u0644\u0648\u0645\u062a\u0631 ");
                    else
                        kmView.setText(kmn + " \u06a9\u064a\u0644\u0648\u0645\u062a\u0631 \u062f\u0631 " + jo.getString("MinReal") + " \u062f\u0642\u064a\u0642\u0647");
                } else kmView.setVisibility(View.GONE);
                //priceT
                TextView priceView = (TextView) row.findViewById(R.id.priceT);
                // Prices are rounded the same way as in ServiceRActivity, and a null price shows
                // "0".
                if (jo.isNull("FinalPrice")) priceView.setText("0");
                else priceView.setText(String.valueOf(Math.round(jo.getDouble("FinalPrice"))));
                priceView.setTypeface(AppUtils.fontDate);
                //dateT
                TextView dateView = (TextView) row.findViewById(R.id.dateT);
                // Date and Time are joined by two spaces; if either is missing the exception
                // leaves this view with its recycled text.
                dateView.setText(jo.getString("Date") + "  " + jo.getString("Time"));
                dateView.setTypeface(AppUtils.fontDate);
            } catch (JSONException e) {
            }
            // The row is returned even after a JSON error, with whatever fields were set before
            // it.
            return row;
        }
    }
}
