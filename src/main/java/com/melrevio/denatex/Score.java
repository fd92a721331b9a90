/*
 * Sets up a screen with a title, a message and a score view. The score view uses the date font and
 * the others use the body font. On creation it shows a long toast with fixed text. Nothing fills
 * the score or the list, and the only action is backClick, which closes the screen.
 */
package com.melrevio.denatex;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

public class Score extends AppCompatActivity {

    TextView messageView;
    TextView scoreView;

    public ListView listView;

    private void initViews()
    {

        TextView titleT = (TextView)findViewById(R.id.titleT);
        titleT.setTypeface(AppUtils.fontBody);
        messageView = (TextView)findViewById(R.id.msgT);
        scoreView=(TextView)findViewById(R.id.scoreT);
        listView = (ListView)findViewById(R.id.list);

        messageView.setTypeface(AppUtils.fontBody);
        scoreView.setTypeface(AppUtils.fontDate);
    }

    public void backClick(View v)
    {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_score);
        initViews();
        // The toast is shown every time the screen is created, including after it is recreated.
        Toast.makeText(Score.this,"\u0627\u064a\u0646 \u0642\u0633\u0645\u062a \u062f\u0631 \u0646\u0633\u062e\u0647 \u062f\u0645\u0648 \u0641\u0639\u0627\u0644 \u0646\u064a\u0633\u062a",Toast.LENGTH_LONG).show();

    }
}
