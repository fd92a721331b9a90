/*
 * Lets the user edit an address and hands it back to the activity that opened this screen.
 * onCreate fills the edit field from an incoming "address" extra if there is one. sendClick
 * returns the trimmed text as an "address" extra with RESULT_OK, while backClick and endClick just
 * finish.
 */
package com.melrevio.denatex;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class placeEditActivity extends AppCompatActivity {

    String address;
    EditText addressEdit;
    boolean resumed = false;

    private void initViews() {
        ((TextView)findViewById(R.id.titleT)).setTypeface(AppUtils.fontTitle);
        ((TextView) findViewById(R.id.endB)).setTypeface(AppUtils.fontTitle);
        ((TextView) findViewById(R.id.endCuB)).setTypeface(AppUtils.fontTitle);
        ((TextView) findViewById(R.id.msgT)).setTypeface(AppUtils.fontTitle);
        addressEdit = (EditText) findViewById(R.id.desE);
    }

    public void backClick(View view) {
        finish();
    }

    /**
     * Finishes without setResult, so the caller gets the default RESULT_CANCELED and no extra.
     */
    public void endClick(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_placeedit);
        initViews();
        if (getIntent().hasExtra("address")) {
            addressEdit.setText(getIntent().getStringExtra("address"));
        }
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
        // Trimmed, so a field holding "  12 Park Rd  " comes back as "12 Park Rd"; an empty field
        // returns an empty string, not null.
        address = addressEdit.getText().toString().trim();
        Intent answer = new Intent();
        answer.putExtra("address", address);
        setResult(RESULT_OK, answer);
        finish();
    }
}
