/*
 * Shows the passenger's balance and payment history, and lets them start a top-up. Each onResume
 * runs BalanceLoader, which posts "payreport" with the passenger id off the UI thread.
 * onPostExecute then pulls the JSON out of the reply, sets the balance text and hands the "r"
 * array to showPayments. showPayments builds paymentLabels and a PaymentAdapter that reads
 * payments by the same index. payClick swaps the list or message for an amount form and remembers
 * which one was showing; onKeyDown and onResume undo that swap. payStartClick checks the amount
 * and opens the payment page in PayActivity or an outside viewer.
 */
package com.melrevio.denatex;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BalanceActivity extends AppCompatActivity {

    public ListView listView;
    TextView balanceView;
    TextView messageView;
    LinearLayout payLayout;
    LinearLayout payStartLayout;

    /**
     * Raw records from the last load. PaymentAdapter reads them by row position, so they must stay
     * in step with paymentLabels.
     */
    JSONArray payments;
    ArrayList<String> paymentLabels = new ArrayList<>();
    EditText priceEdit;
    TextView payLabelView;
    /**
     * Records whether the message, rather than the list, was visible when the amount form opened,
     * so that the same view is brought back when the form closes.
     */
    boolean messageShown=true;
    private void initViews()
    {

        TextView titleT = (TextView)findViewById(R.id.titleT);
        titleT.setTypeface(AppUtils.fontTitle);
        messageView = (TextView)findViewById(R.id.msgT);
        balanceView=(TextView)findViewById(R.id.balanceT);
        listView = (ListView)findViewById(R.id.list);
       payLayout=(LinearLayout)findViewById(R.id.payl);
        payStartLayout=(LinearLayout)findViewById(R.id.payStartL);
        priceEdit=(EditText)findViewById(R.id.priceE);
        payLabelView=(TextView)findViewById(R.id.paylabel);

        // Outside rial mode the form's prompt is replaced with a fixed text in place of the
        // layout's default.
        if (!AppUtils.isRial)
            payLabelView.setText("\u0645\u0628\u0644\u063a \u0645\u0648\u0631\u062f \u0646\u0638\u0631 \u0631\u0627 \u0628\u0647 \u062a\u0648\u0645\u0627\u0646 \u0648\u0627\u0631\u062f \u06a9\u0646\u064a\u062f");
        // The amount form always starts hidden. The pay entry is shown only when a payUrl is set
        // and directPay is off.
        payStartLayout.setVisibility(View.GONE);
        if (AppUtils.payUrl.trim().length()==0 || AppUtils.directPay)
        {
            payLayout.setVisibility(View.GONE);
        }
        else
            payLayout.setVisibility(View.VISIBLE);
        balanceView.setTypeface(AppUtils.fontTitle);
        payLabelView.setTypeface(AppUtils.fontTitle);

        messageView.setTypeface(AppUtils.fontTitle);
        TextView payB = (TextView)findViewById(R.id.payb);
        payB.setTypeface(AppUtils.fontTitle);
        Button bottonB = (Button)findViewById(R.id.bottonB2);
        bottonB.setTypeface(AppUtils.fontTitle);
        EditText e = (EditText)findViewById(R.id.priceE);
        e.setTypeface(AppUtils.fontTitle);

        // The list stays hidden until showPayments has rows to put in it.
        listView.setVisibility(View.GONE);


    }
    /**
     * The base ArrayAdapter puts each label into priceT. getView then fills status, date and
     * reference from the payments record at the same position.
     */
    class PaymentAdapter extends ArrayAdapter<String>
    {


        PaymentAdapter()
        {
            super(BalanceActivity.this,R.layout.row_pay,R.id.priceT,paymentLabels);

        }
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View row = super.getView(position, convertView, parent);

            try
            {
                JSONObject p =payments.getJSONObject(position);
                TextView statusT=(TextView)row.findViewById(R.id.statusT);
                // Status 1 picks one fixed status text, and every other value picks the other.
                if (p.getInt("Status")==1)
                    statusT.setText("\u0648\u0636\u0639\u064a\u062a : \u067e\u0631\u062f\u0627\u062e\u062a \u0634\u062f\u0647");
                else
                    statusT.setText("\u0648\u0636\u0639\u064a\u062a : \u0646\u0627\u0645\u0648\u0641\u0642");
                statusT.setTypeface(AppUtils.fontTitle);
                TextView dateT = (TextView)row.findViewById(R.id.dateT);
                dateT.setText(p.getString("Date")+" "+p.getString("Time"));
                dateT.setTypeface(AppUtils.fontTitle);
                TextView refT = (TextView)row.findViewById(R.id.refT);
                // With no "ref" value, the reference cell shows a fixed text chosen by Status
                // instead.
                if (p.isNull("ref"))
                {
                    if (p.getInt("Status")==1)
                        refT.setText("\u067e\u0631\u062f\u0627\u062e\u062a \u0646\u0642\u062f\u06cc");
                    else
                        refT.setText("\u0646\u0627\u0645\u0648\u0641\u0642");
                }
                else
                    refT.setText(p.getString("ref"));
                refT.setTypeface(AppUtils.fontTitle);
                TextView valT = (TextView)row.findViewById(R.id.priceT);
                valT.setTypeface(AppUtils.fontTitle);

            }catch (JSONException e){}
            return row;

        }



    }
    /**
     * Replaces the stored records and rebuilds every label. Value is rounded, and outside rial
     * mode it is divided by 10 first: 125000 becomes "12500 " plus currencyName. A record that
     * fails to parse adds "-", so the label indices still match the records. An empty array shows
     * the message view instead of the list.
     */
    public void showPayments(JSONArray p)
    {
        payments=p;

        paymentLabels.clear();
        for(int i=0;i<payments.length();i++)
        {
            try {
                if (AppUtils.isRial)
                    paymentLabels.add(String.valueOf(Math.round(payments.getJSONObject(i).getDouble("Value")))+" "+AppUtils.currencyName);
                else
                    paymentLabels.add(String.valueOf(Math.round(payments.getJSONObject(i).getDouble("Value")/10))+" "+AppUtils.currencyName);
            } catch (JSONException e) {
                paymentLabels.add("-");
            }

        }
        if (paymentLabels.size()>0) {
            messageView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            listView.setAdapter(new PaymentAdapter());
        }
        else {
            messageView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }
    public void backClick(View v)
    {
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balance);
        initViews();

    }

    /**
     * Back while the amount form is open closes the form, restores whichever view messageShown
     * names, and consumes the key. Any other key, or back with the form closed, gets default
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean b=true;
        if ((keyCode == KeyEvent.KEYCODE_BACK) && payStartLayout.getVisibility()==View.VISIBLE)
        {
            payStartLayout.setVisibility(View.GONE);

            if (messageShown)
                messageView.setVisibility(View.VISIBLE);
            else
                listView.setVisibility(View.VISIBLE);
            payLayout.setVisibility(View.VISIBLE);
        } else {
            b=super.onKeyDown(keyCode, event);
        }
        return b;
    }
    /**
     * The result travels through the response field rather than the return value. doInBackground
     * fills the field and returns null, and onPostExecute reads it.
     */
    class BalanceLoader extends AsyncTask {

        ProgressDialog progressDialog;
        String response="";

        @Override
        protected String doInBackground(Object[] params) {
            response = AppUtils.postRequest("payreport", "id=" + AppUtils.passengerIdText, 0);
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(BalanceActivity.this);
            progressDialog.setMessage("\u0628\u0627\u0631\u06af\u0630\u0627\u0631\u06cc \u0627\u0632 \u0633\u0631\u0648\u0631...");

            progressDialog.setIndeterminate(false);

            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(true);
            progressDialog.show();

        }


        @Override
        protected void onPostExecute(final Object result) {
            super.onPostExecute(result);
            if(progressDialog!=null)
                progressDialog.dismiss();
            // A reply shorter than 5 characters, or one with no brace on either side, is treated
            // as a server error without any attempt to parse it.
            if (response.length()<5 || !response.contains("{") || !response.contains("}"))
            {
                AppUtils.showDialog(BalanceActivity.this,BalanceActivity.this.getString(R.string.serverErr),BalanceActivity.this.getString(R.string.serverErrFull),BalanceActivity.this.getString(R.string.ok),"",null);
                return;
            }
            try {
                // Only the text from the first "{" to the last "}" is parsed, so anything around
                // it is ignored. For "ok{...}\n" only "{...}" is read.
                JSONObject base = new JSONObject(response.substring(response.indexOf("{"),response.lastIndexOf("}")+1));

                // The balance is set before "res" is checked, so it is updated for results -1 and
                // 0 as well.
                balanceView.setText("\u0645\u0648\u062c\u0648\u062f\u06cc \u0634\u0645\u0627 : "+base.getString("b"));
                // A res of -1 shows a fixed-text dialog, 0 shows the server error, and 1 lists the
                // payments. Any other value changes nothing more.
                if (base.getInt("res") == -1) {
                    AppUtils.showDialog(BalanceActivity.this,"\u0628\u062f\u0648\u0646 \u067e\u0631\u062f\u0627\u062e\u062a\u06cc","\u0645\u0648\u0631\u062f\u06cc \u0628\u0631\u0627\u06cc \u0646\u0645\u0627\u064a\u0634 \u0648\u062c\u0648\u062f \u0646\u062f\u0627\u0631\u062f",BalanceActivity.this.getString(R.string.ok),"",null);
                }
                else if (base.getInt("res") == 0) {
                    AppUtils.showDialog(BalanceActivity.this,BalanceActivity.this.getString(R.string.serverErr),BalanceActivity.this.getString(R.string.serverErrFull),BalanceActivity.this.getString(R.string.ok),"",null);
                }
                if (base.getInt("res") == 1) {

                     showPayments(base.getJSONArray("r"));
                }
            } catch (Exception e) {
                AppUtils.showDialog(BalanceActivity.this,BalanceActivity.this.getString(R.string.serverErr),BalanceActivity.this.getString(R.string.serverErrFull),BalanceActivity.this.getString(R.string.ok),"",null);
            }




        }
    }
    /**
     * If the amount form was left open, for example on coming back from the payment page, it is
     * closed. The data is then reloaded on every resume, so a finished payment shows up in the
     * list. On API 11 and above the task runs on the thread pool.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (payStartLayout.getVisibility()==View.VISIBLE)
        {
            payStartLayout.setVisibility(View.GONE);
            if (messageShown)
                messageView.setVisibility(View.VISIBLE);
            else
                listView.setVisibility(View.VISIBLE);
            payLayout.setVisibility(View.VISIBLE);
        }
        if (Build.VERSION.SDK_INT >= 11)
            new BalanceLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            new BalanceLoader().execute();

    }
    /**
     * Before hiding the message view, this notes whether it was visible. The field is filled with
     * AppUtils.defaultPay rounded, and the text is selected so that typing replaces it.
     */
    public void payClick(View v)
    {
        messageShown=(messageView.getVisibility()==View.VISIBLE);
        messageView.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        payLayout.setVisibility(View.GONE);
        payStartLayout.setVisibility(View.VISIBLE);
        priceEdit.setText(String.valueOf(Math.round(AppUtils.defaultPay)));
        priceEdit.setSelectAllOnFocus(true);
        priceEdit.selectAll();

    }
    /**
     * Both limits are the same sum in different units: 1000 toman or 10000 rial. Text that fails
     * to parse leaves amount at 0 and is rejected. For example, in toman mode 500 is refused,
     * while 2000 becomes 20000.
     */
    public void payStartClick(View v)
    {
        int limit=1000;
        if (AppUtils.isRial)
            limit=10000;
        double amount = 0;
        try
        {
            amount = Double.parseDouble(priceEdit.getText().toString());
        }
        catch (Exception e){}

        if (amount==0 || amount<limit)
        {
            AppUtils.showDialog(BalanceActivity.this, "\u0645\u0628\u0644\u063a \u0646\u0627\u062f\u0631\u0633\u062a", " \u062d\u062f\u0627\u0642\u0644 \u0645\u0628\u0644\u063a \u0634\u0627\u0631\u0698 " + String.valueOf(limit) + " " + AppUtils.currencyName + " \u0627\u0633\u062a", getString(R.string.ok), "", null);
            return;
        }
        // amounts are entered in toman and sent in rial
        if (!AppUtils.isRial)
            amount*=10;
            // amount is a double, so p carries a decimal form such as "20000.0". Both branches
            // send the same query; payInternal only decides whether the page opens in PayActivity
            // or through a view intent.
            if (AppUtils.payInternal)
            {
                Bundle b = new Bundle();
                b.putString("url", AppUtils.payUrl+"?p=" + String.valueOf(amount) + "&id=" + AppUtils.passengerIdText + "&t=2");
                Intent tIntent = new Intent(this, PayActivity.class);
                tIntent.putExtras(b);
                startActivity(tIntent);
            }
            else
                startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse(AppUtils.payUrl+"?p=" + String.valueOf(amount) + "&id=" + AppUtils.passengerIdText + "&t=2")));


    }
}
