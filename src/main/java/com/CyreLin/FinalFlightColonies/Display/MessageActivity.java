/*
 * Shows a titled message dialog from the "Title" and "Message" extras and finishes at once if
 * either is missing. The dialog is widened to fit its title. When the caller passes a non-zero
 * "Result" extra, closing returns it as the result code.
 */
package com.CyreLin.FinalFlightColonies.Display;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.CyreLin.FinalFlightColonies.R;

public class MessageActivity extends Activity
{
	private int resultCode;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_message);

		Bundle extras = getIntent().getExtras();
		if(extras == null || !extras.containsKey("Title") || !extras.containsKey("Message"))
		{
			finish();
			return;
		}

		((TextView) findViewById(R.id.title)).setText(extras.getString("Title"));
		((TextView) findViewById(R.id.message)).setText(extras.getString("Message"));

		// Fit the dialog width to the title, but no narrower than the default dialog width
		View view = findViewById(R.id.title);
		// measure(0, 0) uses unspecified specs, so the measured width is the title's natural
		// width. It is then raised to at least dialog_width.
		view.measure(0, 0);
		int width = view.getMeasuredWidth();
		int minWidth = getResources().getDimensionPixelOffset(R.dimen.dialog_width);
		if(width < minWidth)
			width = minWidth;
		view = findViewById(R.id.main);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
		params.width = width;
		view.setLayoutParams(params);

		if(extras.containsKey("Result"))
			resultCode = extras.getInt("Result");
	}

	public void onClose(View view)
	{
		// Without a "Result" extra, resultCode stays 0 and no result is set.
		if(resultCode != 0)
			setResult(resultCode);
		finish();
	}
}
