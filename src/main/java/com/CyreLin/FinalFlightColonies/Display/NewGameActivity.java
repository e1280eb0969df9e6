/*
 * Collects settings for a new game in a dialog and hands them back to the caller as a result. Two
 * spinners set mode and difficulty through their selection listeners. Plus and minus buttons step
 * the opponent and solar system counts within fixed bounds, and each change is echoed into its
 * count label. A launch extra keyed "MultiPlayer" hides the difficulty and opponent controls,
 * which leaves difficulty at 0 and opponents at 1. A scroll hint shows while the content overflows
 * and its bottom has not been reached, and startGame packs all four values into the launching
 * intent and finishes with result code 110.
 */
package com.CyreLin.FinalFlightColonies.Display;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.CyreLin.FinalFlightColonies.R;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class NewGameActivity extends Activity implements View.OnClickListener {
	/**
	 * Spinner position taken as is; 0 when nothing is selected.
	 */
	private int mode;
	/**
	 * Index into the full difficulties array, so 2 or more once a choice is made; it stays 0 in
	 * multiplayer, where no listener is attached.
	 */
	private int difficulty;
	/**
	 * Kept between 1 and 3 by onClick.
	 */
	private int opponents;
	/**
	 * Stepped by 5 between 10 and 40 from a start of 30, so it stays a multiple of 5.
	 */
	private int solarSystems;
	private Spinner difficultySpinner;
	private Spinner modeSpinner;
	private View opponentsIncreaseButton;
	private View opponentsDecreaseButton;
	private View solarSystemsIncreaseButton;
	private View solarSystemsDecreaseButton;
	/**
	 * True when the launch extras contain the "MultiPlayer" key, whatever value it holds.
	 */
	private boolean multiPlayer;
	private String[] difficultyDescriptions;
	private String[] modeDescriptions;
	private View scrollText;
	/**
	 * Written by the scroll listener and read by the layout listener, so the hint stays hidden
	 * once the bottom is reached, until the user scrolls up again.
	 */
	private boolean scrolledToBottom;

	public AdapterView.OnItemSelectedListener difficultyListener = new AdapterView.OnItemSelectedListener() {

		// The spinner lists items from index 2 on, so position 0 maps to difficulty 2 and to the
		// description at index 2 of the descriptions array.
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

			// The first two difficulties are not offered in the list
			difficulty = position + 2;
			((TextView) findViewById(R.id.textDifficultyDescription)).setText(difficultyDescriptions[position + 2]);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parentView) {

			difficulty = 0;
			((TextView) findViewById(R.id.textDifficultyDescription)).setText("");
		}

	};

	public AdapterView.OnItemSelectedListener modeListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

			mode = position;
			((TextView) findViewById(R.id.textModeDescription)).setText(modeDescriptions[position]);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parentView) {

			mode = 0;
			((TextView) findViewById(R.id.textModeDescription)).setText("");
		}

	};

	public ScrollViewCustom.OnScrollListener scrollListener = new ScrollViewCustom.OnScrollListener() {

		@Override
		public void onScrolled(ScrollViewCustom self, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

			// For example, a last child bottom of 900, padding 20, height 600 and scroll 320 give
			// 920 - 920 = 0.
			int diff = (self.getChildAt(self.getChildCount() - 1).getBottom() + self.getPaddingBottom()) - (self.getHeight() + self.getScrollY()); // Calculate the scrolldiff
			if (diff == 0) { // if diff is equals 0, then bottom has been reached
				scrollText.setVisibility(View.GONE);
				scrolledToBottom = true;
			}
			else {
				scrollText.setVisibility(View.VISIBLE);
				scrolledToBottom = false;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Bundle launchExtras;

		opponents = 1;
		solarSystems = 30;

		launchExtras = getIntent().getExtras();
		// Only the key's presence counts, not its value.
		multiPlayer = launchExtras != null && launchExtras.containsKey("MultiPlayer");

		// Must come before setContentView, since a window feature has to be requested before
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_new_game);

		if(multiPlayer)
			((TextView)findViewById(R.id.launchText)).setText(R.string.invite_players);

		// Difficulty List
		if(multiPlayer) {
			findViewById(R.id.layoutDifficulty).setVisibility(View.GONE);
			findViewById(R.id.textDifficultyDescription).setVisibility(View.GONE);
		}
		else {
			difficultySpinner = (Spinner) findViewById(R.id.listDifficulty);
			String[] itemArray = getResources().getStringArray(R.array.difficulties);
			List<String> itemList = new LinkedList<>();
			Collections.addAll(itemList, itemArray);
			// The sublist drops the first two entries, which matches the position + 2 offset in
			// difficultyListener.
			difficultySpinner.setAdapter(new ArrayAdapter<>(this, R.layout.drop_down_item, itemList.subList(2, itemList.size())));
			difficultyDescriptions = getResources().getStringArray(R.array.difficulty_descriptions);
			difficultySpinner.setOnItemSelectedListener(difficultyListener);
		}

		// Game mode list
		modeSpinner = (Spinner) findViewById(R.id.listMode);
		modeSpinner.setAdapter(new ArrayAdapter<>(this, R.layout.drop_down_item, getResources().getStringArray(R.array.modes)));
		modeDescriptions = getResources().getStringArray(R.array.mode_descriptions);
		modeSpinner.setOnItemSelectedListener(modeListener);

		// Opponent count
		if(multiPlayer)
			findViewById(R.id.layoutOpponents).setVisibility(View.GONE);
		else {
			((TextView) findViewById(R.id.textOpponentCount)).setText(String.format(Locale.getDefault(), "%d", opponents));
			opponentsIncreaseButton = findViewById(R.id.buttonOpponentsIncrease);
			opponentsIncreaseButton.setOnClickListener(this);
			opponentsDecreaseButton = findViewById(R.id.buttonOpponentsDecrease);
			opponentsDecreaseButton.setOnClickListener(this);
		}

		// Solar System count
		((TextView) findViewById(R.id.textSolarSystemCount)).setText(String.format(Locale.getDefault(), "%d", solarSystems));
		solarSystemsIncreaseButton = findViewById(R.id.buttonSolarSystemsIncrease);
		solarSystemsIncreaseButton.setOnClickListener(this);
		solarSystemsDecreaseButton = findViewById(R.id.buttonSolarSystemsDecrease);
		solarSystemsDecreaseButton.setOnClickListener(this);

		final View scrollView = findViewById(R.id.scroll);
		final View scrollContent = findViewById(R.id.scroll_content);
		// Runs after each layout pass, when real heights are known, to decide whether the scroll
		// hint is needed at all.
		scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {

				// A negative difference means the content is taller than the scroll view; for
				// example 500 - 800 = -300 shows the hint unless the bottom was already reached.
				if((scrollView.getMeasuredHeight() - scrollContent.getHeight()) < 0 && !scrolledToBottom) // there is something to scroll
					findViewById(R.id.scroll_text).setVisibility(View.VISIBLE);
				else
					findViewById(R.id.scroll_text).setVisibility(View.GONE);
			}
		});

		// The scroll listener writes to this view, so it is fetched before that listener is
		// registered on the next line.
		scrollText = findViewById(R.id.scroll_text);
		((ScrollViewCustom) scrollView).addScrollListener(scrollListener);

		// Set the minimum width of the dialog
		View main = findViewById(R.id.main);
		View solarSystemsLayout = findViewById(R.id.layoutSolarSystems);
		// Measures the row at its natural width, with no limit from a parent.
		solarSystemsLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		// Only widens the dialog: a row already wider than dialog_width keeps the layout's own
		// width, and the cast below needs main's parent to be a FrameLayout.
		if(solarSystemsLayout.getMeasuredWidth() < getResources().getDimensionPixelSize(R.dimen.dialog_width)) {
			int width = getResources().getDimensionPixelSize(R.dimen.dialog_width);
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) main.getLayoutParams();
			params.width = width;
			main.setLayoutParams(params);
		}
	}

	public void startGame(View view) {

		// Reuses the launching intent, so any extras the caller sent come back along with the new
		// values.
		Intent intent = getIntent();
		intent.putExtra("Mode", mode);
		intent.putExtra("Difficulty", difficulty);
		intent.putExtra("Opponents", opponents);
		intent.putExtra("SolarSystems", solarSystems);
		if(multiPlayer)
			intent.putExtra("MultiPlayer", true);
		// The caller tells this result apart by code 110.
		setResult(110, intent);
		finish();
	}

	@Override
	public void onClick(View clickedView) {

		if(clickedView == opponentsIncreaseButton) {
			// At 3 the count stays put, but the label is still rewritten.
			if(opponents < 3)
				++opponents;
			((TextView) findViewById(R.id.textOpponentCount)).setText(String.format(Locale.getDefault(), "%d", opponents));
		}
		else if(clickedView == opponentsDecreaseButton) {
			if(opponents > 1)
				--opponents;
			((TextView) findViewById(R.id.textOpponentCount)).setText(String.format(Locale.getDefault(), "%d", opponents));
		}
		else if(clickedView == solarSystemsIncreaseButton) {
			// From 35 one press gives 40; at 40 nothing changes.
			if(solarSystems < 40)
				solarSystems += 5;
			((TextView) findViewById(R.id.textSolarSystemCount)).setText(String.format(Locale.getDefault(), "%d", solarSystems));
		}
		else if(clickedView == solarSystemsDecreaseButton) {
			// The lower bound of 10 is reached in four presses from the starting 30.
			if(solarSystems > 10)
				solarSystems -= 5;
			((TextView) findViewById(R.id.textSolarSystemCount)).setText(String.format(Locale.getDefault(), "%d", solarSystems));
		}

	}

	/**
	 * Removes the listener added in onCreate before the activity is torn down.
	 */
	@Override
	protected void onDestroy() {
		
		((ScrollViewCustom)findViewById(R.id.scroll)).removeScrollListener(scrollListener);
		super.onDestroy();
	}

}
