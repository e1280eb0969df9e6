/*
 * Shows the instructions layout without a title bar, and close finishes the screen.
 */
package com.CyreLin.FinalFlightColonies.Display;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.CyreLin.FinalFlightColonies.R;
import com.CyreLin.util.LocalPreferences;

public class InstructionsActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_instructions);

        // The viewed flag is saved as soon as the screen opens, not when it is closed.
        LocalPreferences.forDirectory(getFilesDir()).put("instructions_viewed", "true");
    }

    public void close(View view)
    {
        finish();
    }
}
