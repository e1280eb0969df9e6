/*
 * Shows an invitation from the sender named in the "Name" extra and reports the player's answer as
 * a result code: 91 from onAccept, 92 from onDecline. Without that extra it finishes at once.
 */
package com.CyreLin.FinalFlightColonies.Display;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.CyreLin.FinalFlightColonies.R;

public class InvitationActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // This has to run before setContentView, so it sits between super.onCreate and the layout
        // call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_invitation);

        Bundle extras = getIntent().getExtras();
        if(extras != null && extras.containsKey("Name"))
        {
            ((TextView)findViewById(R.id.fromUserName)).setText(extras.getString("Name"));

            findViewById(R.id.currentGameSave).setVisibility(View.GONE);

            View title = findViewById(R.id.title);
            // The title is measured with no width limit so the main panel can take exactly the
            // title's natural width.
            title.measure(View.MeasureSpec.UNSPECIFIED, 0);
            View main = findViewById(R.id.main);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)main.getLayoutParams();
            params.width = title.getMeasuredWidth();
            main.setLayoutParams(params);
        }
        else
          finish();
    }

    public void onAccept(View view)
    {
        setResult(91);
        finish();
    }
    public void onDecline(View view)
    {
        setResult(92);
        finish();
    }
}
