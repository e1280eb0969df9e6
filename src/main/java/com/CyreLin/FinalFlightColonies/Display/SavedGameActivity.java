/*
 * Shows the details of one saved game, named by the "FileName" launch extra, and returns the
 * player's choice to load or delete it. onCreate reads a Game.SavedGameInfo, fills the labels and
 * the player list, then sizes the layout by measuring labels. Every title label takes the widest
 * title's width, and every value label the widest value's. The info block gets the sum of the two
 * widths, and the main view the width of the button row. loadGame answers with result code 107 and
 * the game's id, and deleteGame with 108 and the launching intent.
 */
package com.CyreLin.FinalFlightColonies.Display;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.CyreLin.FinalFlightColonies.Game;
import com.CyreLin.FinalFlightColonies.R;

import java.util.Locale;

public class SavedGameActivity extends Activity {
	/**
	 * Filled in onCreate and kept for loadGame, which needs its id and player ids.
	 */
	private Game.SavedGameInfo savedGame;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_saved_game);

		// getExtras() must be non-null here, so the launcher has to supply the "FileName" extra.
		savedGame = new Game.SavedGameInfo(getApplicationContext(), getIntent().getExtras().getString("FileName"));

		((TextView) findViewById(R.id.text_started)).setText(savedGame.started);
		((TextView) findViewById(R.id.text_last_played)).setText(savedGame.lastPlayed);
		// A null or empty prefix shows the status alone; otherwise the two are joined by a space.
		if(savedGame.statusPrefix != null && savedGame.statusPrefix.length() > 0)
			((TextView) findViewById(R.id.text_status)).setText(savedGame.statusPrefix + " " + savedGame.status);
		else
			((TextView) findViewById(R.id.text_status)).setText(savedGame.status);
		((TextView) findViewById(R.id.text_mode)).setText(savedGame.mode);
		((TextView) findViewById(R.id.text_systems)).setText(String.format(Locale.getDefault(), "%d/%d", savedGame.systemsTaken, savedGame.totalSystems));

		// In multiplayer the load label reads invite_players instead.
		if(savedGame.multiPlayer)
			((TextView) findViewById(R.id.text_load)).setText(R.string.invite_players);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup playerList = (ViewGroup) findViewById(R.id.player_list);
		// Cleared first so only this game's names are listed.
		playerList.removeAllViews();
		for(String name : savedGame.playerNames) {
			TextView text = (TextView) inflater.inflate(R.layout.player_name, playerList, false);
			text.setText(name);
			playerList.addView(text);
		}

		// Evenly space text fields
		int textWidth = 0;
		// Six titles are compared, title_players included, and the widest one's width is then
		// given to all six.
		TextView titleText;
		titleText = (TextView) findViewById(R.id.title_started);
		titleText.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		// The first title seeds the running maximum.
		int width = titleText.getMeasuredWidth() > 0 ? titleText.getMeasuredWidth() : 0;
		if(width > textWidth)
			textWidth = width;
		titleText = (TextView) findViewById(R.id.title_last_played);
		titleText.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		if(titleText.getMeasuredWidth() > textWidth)
			textWidth = titleText.getMeasuredWidth();
		titleText = (TextView) findViewById(R.id.title_mode);
		titleText.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		if(titleText.getMeasuredWidth() > textWidth)
			textWidth = titleText.getMeasuredWidth();
		titleText = (TextView) findViewById(R.id.title_systems);
		titleText.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		if(titleText.getMeasuredWidth() > textWidth)
			textWidth = titleText.getMeasuredWidth();
		titleText = (TextView) findViewById(R.id.title_status);
		titleText.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		if(titleText.getMeasuredWidth() > textWidth)
			textWidth = titleText.getMeasuredWidth();
		titleText = (TextView) findViewById(R.id.title_players);
		titleText.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		if(titleText.getMeasuredWidth() > textWidth)
			textWidth = titleText.getMeasuredWidth();
		((TextView) findViewById(R.id.title_started)).setWidth(textWidth);
		((TextView) findViewById(R.id.title_last_played)).setWidth(textWidth);
		((TextView) findViewById(R.id.title_mode)).setWidth(textWidth);
		((TextView) findViewById(R.id.title_systems)).setWidth(textWidth);
		((TextView) findViewById(R.id.title_status)).setWidth(textWidth);
		((TextView) findViewById(R.id.title_players)).setWidth(textWidth);

		// Set the width of the dialog
		// Measure buttons
		View buttons = findViewById(R.id.buttons);
		// Measured at its natural width, which becomes the dialog's width further down.
		buttons.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

		// The five value labels get the same treatment as the titles; the player list is left out
		// of this measuring.
		int valueWidth = 0;
		TextView valueText;
		valueText = (TextView) findViewById(R.id.text_started);
		valueText.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		width = valueText.getMeasuredWidth() > 0 ? valueText.getMeasuredWidth() : 0;
		if(width > valueWidth)
			valueWidth = width;
		valueText = (TextView) findViewById(R.id.text_last_played);
		valueText.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		if(valueText.getMeasuredWidth() > valueWidth)
			valueWidth = valueText.getMeasuredWidth();
		valueText = (TextView) findViewById(R.id.text_mode);
		valueText.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		if(valueText.getMeasuredWidth() > valueWidth)
			valueWidth = valueText.getMeasuredWidth();
		valueText = (TextView) findViewById(R.id.text_systems);
		valueText.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		if(valueText.getMeasuredWidth() > valueWidth)
			valueWidth = valueText.getMeasuredWidth();
		valueText = (TextView) findViewById(R.id.text_status);
		valueText.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		if(valueText.getMeasuredWidth() > valueWidth)
			valueWidth = valueText.getMeasuredWidth();
		((TextView) findViewById(R.id.text_started)).setWidth(valueWidth);
		((TextView) findViewById(R.id.text_last_played)).setWidth(valueWidth);
		((TextView) findViewById(R.id.text_mode)).setWidth(valueWidth);
		((TextView) findViewById(R.id.text_systems)).setWidth(valueWidth);
		((TextView) findViewById(R.id.text_status)).setWidth(valueWidth);

		View main = findViewById(R.id.main);
		// This cast needs main's parent to be a FrameLayout, and the one below needs info's parent
		// to be a LinearLayout.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) main.getLayoutParams();
		// Set outright, so the dialog can shrink as well as grow to match the button row.
		params.width = buttons.getMeasuredWidth();
		main.setLayoutParams(params);

		View info = findViewById(R.id.info);
		LinearLayout.LayoutParams infoParams = (LinearLayout.LayoutParams) info.getLayoutParams();
		// For example, titles 120 pixels wide and values 200 wide give an info block of 320.
		infoParams.width = textWidth + valueWidth;
		info.setLayoutParams(infoParams);
	}

	public void loadGame(View view) {
		// A new intent is built here, so only the id and the player ids reach the caller.
		Intent intent = new Intent(this, SavedGameActivity.class);
		intent.putExtra("GameID", savedGame.gameId);
		// MultiPlayerIDs is added only for a non-null, non-empty list, so a receiver has to allow
		// for it being absent.
		if(savedGame.multiPlayerIds != null && savedGame.multiPlayerIds.size() > 0)
			intent.putExtra("MultiPlayerIDs", savedGame.multiPlayerIds);
		setResult(107, intent);
		finish();
	}

	public void deleteGame(View view) {

		// Returning the launching intent gives the caller back its own extras, FileName included.
		Intent intent = getIntent();
		setResult(108, intent);
		finish();
	}
}
