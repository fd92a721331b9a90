/*
 * Shows an information screen whose texts use the title font, and whose button opens
 * AppUtils.aboutUrl in whatever app handles a view intent for that address. The button is hidden
 * when the address is blank, so lowClick only runs when there is something to open.
 */
package com.melrevio.denatex;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class About extends AppCompatActivity {

    TextView messageView;
    private void initViews()
    {

        TextView titleT = (TextView)findViewById(R.id.titleT);
        titleT.setTypeface(AppUtils.fontTitle);
        messageView = (TextView)findViewById(R.id.msgT);
        messageView.setTypeface(AppUtils.fontTitle);
        Button sign = (Button)findViewById(R.id.signupB);
        sign.setTypeface(AppUtils.fontTitle);
        // The check trims first, so a URL made only of spaces also hides the button.
        if (AppUtils.aboutUrl.trim().length()==0)
        {
            findViewById(R.id.signupB).setVisibility(View.GONE);
        }
        else
            findViewById(R.id.signupB).setVisibility(View.VISIBLE);

    }
    public void backClick(View v)
    {
        finish();
    }
    /**
     * Takes a View so it can act as the button's click handler; the address is parsed as it
     * stands.
     */
    public void lowClick(View v)
    {
        startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse(AppUtils.aboutUrl)));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initViews();


    }
}
