/*
 * Drives the main menu by mirroring the sign-in and file-sync status reported by the GameManager
 * singleton into a ConnectionState, and setState swaps the visible panels to match that state.
 * Button handlers launch sub-activities with request codes. onActivityResult first lets
 * GameManager consume its own results, then routes the menu's codes to new games, invitations,
 * saved games or upgrades. Multiplayer and galaxy creation run in two AsyncTasks: MultiPlayerTask
 * waits for a match session and exchanges version data, then either chains into
 * GalaxyGenerationTask or opens GameActivity. GalaxyGenerationTask builds a single- or multiplayer
 * galaxy and starts the game with its id, and launching a game finishes this activity.
 */
package com.CyreLin.FinalFlightColonies.Display;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.CyreLin.FinalFlightColonies.Game;
import com.CyreLin.FinalFlightColonies.R;
import com.CyreLin.FinalFlightColonies.player.UpgradeManager;
import com.CyreLin.billing.GameManager;
import com.CyreLin.billing.RealTimeMultiplayerSession;
import com.CyreLin.util.DataObject;
import com.CyreLin.util.LocalPreferences;
import com.facebook.share.widget.LikeView;

import java.io.File;
import java.io.FilenameFilter;

public class MenuActivity extends Activity implements GameManager.GameListener
{
	/**
	 * Phase of the menu. setState uses it to pick which panel shows, and the button handlers use
	 * it to refuse actions while a connection or sync is pending.
	 */
	private enum ConnectionState
	{
		NONE,
		WAITING_FOR_CONNECTION,
		WAITING_FOR_SYNC,
		WAITING_FOR_MULTI_PLAYER,
		WAITING_FOR_PLAYERS,
		GENERATING_GALAXY,
		CONNECTED,
		NOT_CONNECTED,
	}

	/**
	 * Only setState assigns this. MultiPlayerTask reads it from its background thread and stops
	 * waiting once the menu leaves WAITING_FOR_MULTI_PLAYER.
	 */
	private ConnectionState state;
	/**
	 * Set true when this device starts a multiplayer game from the new-game screen, so
	 * MultiPlayerTask goes on to generate a galaxy. Set false after accepting an invitation, so
	 * the task joins instead.
	 */
	private boolean isMultiPlayer;
	/**
	 * Set by onInvitationReceived and read when the InvitationActivity result (request 104) comes
	 * back, to accept or decline it.
	 */
	private com.google.android.gms.games.multiplayer.Invitation pendingInvitation; // Cached pending invitation

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Determine if tutorial has been viewed
		LocalPreferences localPreferences = LocalPreferences.forDirectory(getFilesDir());
		// The tutorial opens on top of the menu unless the "instructions_viewed" preference equals
		// "true" in any letter case; the menu still finishes its setup underneath.
		if(!localPreferences.get("instructions_viewed").equalsIgnoreCase("true"))
			startActivity(new Intent(getApplicationContext(), InstructionsActivity.class));

		isMultiPlayer = false;
		pendingInvitation = null;

		// requestWindowFeature must run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_menu);

		((TextView) findViewById(R.id.versionText)).setText("1.1.6");

		// State must hold NONE before the first setState call, so that call sees a change and
		// updates the views.
		state = ConnectionState.NONE;

		// Setup Game manager
		GameManager.getInstance().setActivity(this);
		GameManager.getInstance().setFileSuffixes(getResources().getStringArray(R.array.sync_file_extensions),
		  getResources().getStringArray(R.array.sync_file_dated_extensions));
		// Registered here and removed in onDestroy, so GameManager events reach onGameEvent for
		// the activity's whole life.
		GameManager.getInstance().addListener(this);

		Bundle extras = getIntent().getExtras();
		// Another activity can reopen the menu with a "FailReason" extra; it is shown as a message
		// over the menu.
		if(extras != null && extras.containsKey("FailReason"))
			showMessage(getResources().getString(R.string.failed_to_start_game), extras.getString("FailReason"));

		((LikeView) findViewById(R.id.facebook_like)).setAuxiliaryViewPosition(LikeView.AuxiliaryViewPosition.TOP);
		((LikeView) findViewById(R.id.facebook_like)).setObjectIdAndType("https://www.facebook.com/example.game.page/",
		  LikeView.ObjectType.PAGE);
	}

	@Override
	protected void onStart()
	{
		GameManager.getInstance().onActivityStarted(this);

		// There are three outcomes. With auto sign-in on but not signed in, the menu waits for the
		// CONNECTED event. When already signed in, files are synced again and the menu waits for
		// FILES_SYNCED. With sign-in off, it goes straight to the NOT_CONNECTED panel.
		if(GameManager.getInstance().isAutoSignInEnabled())
			if(!GameManager.getInstance().isSignedIn())
				setState(ConnectionState.WAITING_FOR_CONNECTION);
			else
			{
				setState(ConnectionState.WAITING_FOR_SYNC);
				GameManager.getInstance().retrySync();
			}
		else
			setState(ConnectionState.NOT_CONNECTED);

		// A game that accepted an invitation reopens the menu with "Invited" to join that game.
		if(getIntent().getBooleanExtra("Invited", false))
		{
			// Removing the extra stops a later onStart with the same intent from launching a
			// second MultiPlayerTask.
			getIntent().removeExtra("Invited");
			(new MultiPlayerTask()).execute(); // Prepare MultiPlayer game
		}

		super.onStart();
	}

	@Override
	protected void onPause()
	{
		GameManager.getInstance().onActivityPaused(this);

		super.onPause();
	}

	@Override
	protected void onResume()
	{
		// Reconciles the phase on return from another activity, since the sign-in status may have
		// changed while paused.
		updateStateFromConnection();
		super.onResume();
	}

	@Override
	protected void onStop()
	{
		GameManager.getInstance().onActivityStopped(this);
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		GameManager.getInstance().removeListener(this);
		GameManager.getInstance().clearActivity(this);

		LocalPreferences.release();
		super.onDestroy();
	}

	/**
	 * From NONE, WAITING_FOR_SYNC, WAITING_FOR_PLAYERS or CONNECTED, this moves to CONNECTED when
	 * signed in. If not signed in but auto sign-in is on, it restarts GameManager's connection and
	 * moves to WAITING_FOR_CONNECTION; otherwise it moves to NOT_CONNECTED. Other phases are left
	 * untouched, so a pending connection, multiplayer wait or galaxy build is not interrupted.
	 */
	private void updateStateFromConnection()
	{
		switch(state)
		{
			case NONE:
			case WAITING_FOR_SYNC:
			case WAITING_FOR_PLAYERS:
			case CONNECTED:
				if(GameManager.getInstance().isSignedIn())
					setState(ConnectionState.CONNECTED);
				else if(GameManager.getInstance().isAutoSignInEnabled())
				{
					GameManager.getInstance().onActivityStarted(this);
					setState(ConnectionState.WAITING_FOR_CONNECTION);
				}
				else
					setState(ConnectionState.NOT_CONNECTED);

				break;
			default:
				break;
		}
	}

	/**
	 * Views are updated only when the phase changes, and state is assigned after the switch.
	 * CONNECTED and NOT_CONNECTED show the controls with the user's info. Each waiting phase hides
	 * the controls and shows the spinner with its own text. NONE matches no case, so it only
	 * records the phase.
	 */
	private void setState(ConnectionState newState)
	{
		if(newState != state)
		{
			String userName;
			switch(newState)
			{
				case CONNECTED:
				case NOT_CONNECTED:
					findViewById(R.id.connecting).setVisibility(View.GONE);
					findViewById(R.id.progress).setVisibility(View.GONE);
					findViewById(R.id.controls).setVisibility(View.VISIBLE);

					ImageView userIcon = (ImageView) findViewById(R.id.userIcon);

					// The icon shows only when signed in and GameManager has a bitmap.
					if(GameManager.getInstance().isSignedIn())
					{
						if(GameManager.getInstance().getPlayerIcon() != null)
						{
							userIcon.setVisibility(View.VISIBLE);
							userIcon.setImageBitmap(GameManager.getInstance().getPlayerIcon());
						}
						else
							userIcon.setVisibility(View.GONE);
					}
					else
						userIcon.setVisibility(View.GONE);

					findViewById(R.id.userName).setVisibility(View.VISIBLE);
					TextView userNameView = (TextView) findViewById(R.id.userName);

					// The login label follows the auto sign-in setting, not the live connection.
					// With the setting on, it offers logout even in NOT_CONNECTED.
					if(GameManager.getInstance().isAutoSignInEnabled())
					{
						((TextView) findViewById(R.id.textLogin)).setText(R.string.logout);

						if(newState == ConnectionState.CONNECTED)
						{
							userNameView.setText(GameManager.getInstance().getPlayerName());
							userNameView.setAlpha(1.0f);
						}
						else
						{
							userNameView.setText(R.string.not_connected);
							userNameView.setAlpha(1.0f);
						}
					}
					else
					{
						((TextView) findViewById(R.id.textLogin)).setText(R.string.login);
						userNameView.setText(R.string.not_logged_in);
						userNameView.setAlpha(0.3f);
					}

					View achievementsButton = findViewById(R.id.buttonAchievements);
					View leaderBoardsButton = findViewById(R.id.buttonLeaderBoards);
					View multiplayerButton = findViewById(R.id.buttonMultiPlayer);

					// Buttons that need Google Play are only dimmed to 0.3 alpha, not disabled.
					// Their handlers still run and answer with a toast.
					if(GameManager.getInstance().isAutoSignInEnabled() && newState == ConnectionState.CONNECTED)
					{
						// Enable buttons
						achievementsButton.setAlpha(1.0f);
						leaderBoardsButton.setAlpha(1.0f);
						multiplayerButton.setAlpha(1.0f);
					}
					else
					{
						// Disable buttons
						achievementsButton.setAlpha(0.3f);
						leaderBoardsButton.setAlpha(0.3f);
						multiplayerButton.setAlpha(0.3f);
					}

					// Syncing can change which saves exist, so the saved-games button is refreshed
					// each time a settled phase is entered.
					updateSavedGamesButton();
					break;
				case WAITING_FOR_CONNECTION:
					((TextView) findViewById(R.id.connecting)).setText(R.string.connecting);

					findViewById(R.id.connecting).setVisibility(View.VISIBLE);
					findViewById(R.id.progress).setVisibility(View.VISIBLE);
					findViewById(R.id.userName).setVisibility(View.GONE);
					findViewById(R.id.userIcon).setVisibility(View.GONE);
					findViewById(R.id.controls).setVisibility(View.GONE);
					break;
				case WAITING_FOR_SYNC:
					((TextView) findViewById(R.id.connecting)).setText(R.string.synchronizing_files);

					findViewById(R.id.connecting).setVisibility(View.VISIBLE);
					findViewById(R.id.progress).setVisibility(View.VISIBLE);
					findViewById(R.id.controls).setVisibility(View.GONE);

					// Sign-in has already succeeded during sync, so the player's name is shown
					// beside the spinner.
					userNameView = ((TextView) findViewById(R.id.userName));
					userNameView.setVisibility(View.VISIBLE);
					userName = GameManager.getInstance().getPlayerName();
					userNameView.setText(userName);
					userNameView.setAlpha(1.0f);
					break;
				case WAITING_FOR_MULTI_PLAYER:
					((TextView) findViewById(R.id.connecting)).setText(R.string.waiting_for_multiplayer);

					findViewById(R.id.connecting).setVisibility(View.VISIBLE);
					findViewById(R.id.progress).setVisibility(View.VISIBLE);
					findViewById(R.id.controls).setVisibility(View.GONE);
					break;
				case WAITING_FOR_PLAYERS:
					((TextView) findViewById(R.id.connecting)).setText(R.string.waiting_for_players);

					findViewById(R.id.connecting).setVisibility(View.VISIBLE);
					findViewById(R.id.progress).setVisibility(View.VISIBLE);
					findViewById(R.id.controls).setVisibility(View.GONE);
					break;
				case GENERATING_GALAXY:
					((TextView) findViewById(R.id.connecting)).setText(R.string.generating_galaxy);

					findViewById(R.id.connecting).setVisibility(View.VISIBLE);
					findViewById(R.id.progress).setVisibility(View.VISIBLE);
					findViewById(R.id.controls).setVisibility(View.GONE);
					break;
			}

			state = newState;
		}
	}

	/**
	 * Relabels and dims the saved-games button when hasSavedGames finds no ".galaxy" file;
	 * openSavedGames refuses in that case as well.
	 */
	private void updateSavedGamesButton()
	{
		TextView buttonText = (TextView) findViewById(R.id.buttonSavedGamesText);
		View button = findViewById(R.id.buttonSavedGames);
		if(hasSavedGames())
		{
			buttonText.setText(R.string.saved_games);
			button.setAlpha(1.0f);
		}
		else
		{
			buttonText.setText(R.string.no_saved_games);
			button.setAlpha(0.3f);
		}
	}

	/**
	 * CONNECTED starts the sync wait, and FILES_SYNCED ends it. SUSPENDED, DISCONNECTED and FAILED
	 * drop to NOT_CONNECTED. MULTI_PLAYER_CANCELED returns to CONNECTED, which also ends
	 * MultiPlayerTask's wait loop. INVITED starts a MultiPlayerTask. Only FAILED is posted through
	 * runOnUiThread.
	 */
	@Override
	public void onGameEvent(GameManager.GameListener.GameEvent event)
	{
		String userName;
		switch(event)
		{
			case CONNECTED:
				setState(ConnectionState.WAITING_FOR_SYNC);
				break;
			case PLAYER_INFO_UPDATE:
				userName = GameManager.getInstance().getPlayerName();
				// A null or empty name leaves the current text in place.
				if(userName != null && userName.length() > 0)
					((TextView) findViewById(R.id.userName)).setText(userName);

				ImageView userIcon = (ImageView) findViewById(R.id.userIcon);
				if(GameManager.getInstance().getPlayerIcon() != null)
				{
					userIcon.setVisibility(View.VISIBLE);
					userIcon.setImageBitmap(GameManager.getInstance().getPlayerIcon());
				}
				else
					userIcon.setVisibility(View.GONE);
				break;
			case FILES_SYNCED:
				// A sync that finishes after the menu has moved on, for example into a multiplayer
				// wait, must not jump it back to CONNECTED.
				if(state == ConnectionState.WAITING_FOR_SYNC)
					setState(ConnectionState.CONNECTED);
				break;
			case SUSPENDED:
				setState(ConnectionState.NOT_CONNECTED);
				break;
			case DISCONNECTED:
				setState(ConnectionState.NOT_CONNECTED);
				break;
			case FAILED:
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						setState(ConnectionState.NOT_CONNECTED);
					}
				});
				break;
			case MULTI_PLAYER_CANCELED:
				setState(ConnectionState.CONNECTED);
				break;
			case INVITED:
				(new MultiPlayerTask()).execute(); // Prepare MultiPlayer game
				break;
		}
	}

	@Override
	public void onInvitationReceived(com.google.android.gms.games.multiplayer.Invitation invitation)
	{
		pendingInvitation = invitation;

		// The menu waits here until the user answers the invitation dialog.
		setState(ConnectionState.WAITING_FOR_MULTI_PLAYER);

		// Display invitation accept dialog
		Intent intent = new Intent(getApplicationContext(), InvitationActivity.class);
		intent.putExtra("Name", pendingInvitation.d().f());
		// Request code 104 routes the dialog's result to onActivityResult, which accepts or
		// declines pendingInvitation.
		startActivityForResult(intent, 104);
	}

	public void startNewGame(View view)
	{
		// A new game is blocked only while connecting or syncing, so single-player games can still
		// start in NOT_CONNECTED.
		if(state == ConnectionState.WAITING_FOR_CONNECTION)
			Toast.makeText(this, "Waiting for connection to Google Play", Toast.LENGTH_SHORT).show();
		else if(state == ConnectionState.WAITING_FOR_SYNC)
			Toast.makeText(this, "Waiting for data to synchronize from Google Play", Toast.LENGTH_SHORT).show();
		else
			// Open the new game activity
			startActivityForResult(new Intent(getApplicationContext(), NewGameActivity.class), 109);
	}

	public void startMultiPlayer(View view)
	{
		if(state == ConnectionState.WAITING_FOR_CONNECTION)
			Toast.makeText(this, "Waiting for connection to Google Play", Toast.LENGTH_SHORT).show();
		else if(!GameManager.getInstance().isSignedIn())
			Toast.makeText(this, "Not connected to Google Play", Toast.LENGTH_SHORT).show();
		else
		{
			Log.i("MenuActivity", "Opening Multiplayer disclaimer");
			Intent intent = new Intent(getApplicationContext(), MessageActivity.class);
			intent.putExtra("Title", getResources().getString(R.string.multiplayer));
			intent.putExtra("Message", getResources().getString(R.string.multiplayer_disclaimer));
			// MessageActivity hands back 100 when closed. For request 101, onActivityResult then
			// opens the new-game screen in multiplayer mode.
			intent.putExtra("Result", 100);
			startActivityForResult(intent, 101);
		}
	}

	public void openSavedGames(View view)
	{
		if(state == ConnectionState.WAITING_FOR_CONNECTION)
			Toast.makeText(this, "Waiting for connection to Google Play", Toast.LENGTH_SHORT).show();
		else if(state == ConnectionState.WAITING_FOR_SYNC)
			Toast.makeText(this, "Waiting for data to synchronize from Google Play", Toast.LENGTH_SHORT).show();
		else if(!hasSavedGames())
			Toast.makeText(this, "No saved games found", Toast.LENGTH_SHORT).show();
		else
			// Open the saved games activity
			startActivityForResult(new Intent(getApplicationContext(), SavedGamesActivity.class),
			  105);
	}

	public void toggleGooglePlay(View view)
	{
		// After the toggle, isAutoSignInEnabled is read again to pick between waiting for a
		// connection and NOT_CONNECTED.
		GameManager.getInstance().toggleSignIn(this);
		TextView loginText = (TextView) findViewById(R.id.textLogin);

		if(GameManager.getInstance().isAutoSignInEnabled())
		{
			setState(ConnectionState.WAITING_FOR_CONNECTION);
			loginText.setText(R.string.logout);
		}
		else
		{
			setState(ConnectionState.NOT_CONNECTED);
			loginText.setText(R.string.login);
		}
	}

	public void openPlayStore(View view)
	{
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
	}

	public void openAchievements(View view)
	{
		if(state == ConnectionState.WAITING_FOR_CONNECTION)
		{
			Toast.makeText(this, "Waiting for connection to Google Play", Toast.LENGTH_SHORT).show();
			return;
		}

		if(!GameManager.getInstance().isSignedIn())
		{
			Toast.makeText(this, "Not connected to Google Play", Toast.LENGTH_SHORT).show();
			return;
		}

		GameManager.getInstance().showAchievements(this);
	}

	public void openLeaderBoards(View view)
	{
		if(state == ConnectionState.WAITING_FOR_CONNECTION)
		{
			Toast.makeText(this, "Waiting for connection to Google Play", Toast.LENGTH_SHORT).show();
			return;
		}

		if(!GameManager.getInstance().isSignedIn())
		{
			Toast.makeText(this, "Not connected to Google Play", Toast.LENGTH_SHORT).show();
			return;
		}

		GameManager.getInstance().showLeaderboards(this);
	}

	public void openInstructions(View view)
	{
		startActivity(new Intent(getApplicationContext(), InstructionsActivity.class));
	}

	public void openPurchaseUpgrades(View view)
	{
		startActivityForResult(new Intent(getApplicationContext(), UpgradesActivity.class),
		  102);
	}

	private void showMessage(String title, String message)
	{
		Intent intent = new Intent(getApplicationContext(), MessageActivity.class);
		intent.putExtra("Title", title);
		intent.putExtra("Message", message);
		startActivity(intent);
	}

	/**
	 * Falls back to generic text when no task set Game.failureStringId. It then reconciles the
	 * phase; callers set NONE first, so this brings the controls back.
	 */
	private void showGameCreationFailure()
	{
		Log.i("MenuActivity", "Failed to create game ID. Displaying fail message.");
		if(Game.failureStringId == 0)
			Game.failureStringId = R.string.unknown_failure;

		// Display invalid message
		Intent intent = new Intent(getApplicationContext(), MessageActivity.class);
		intent.putExtra("Title", getResources().getString(R.string.failed_to_start_game));
		intent.putExtra("Message", getResources().getString(Game.failureStringId));
		startActivity(intent);

		updateStateFromConnection();
	}

	public void startGame(final String gameId)
	{
		Log.i("MenuActivity", "Starting game activity for game id " + gameId);

		Intent intent = new Intent(getApplicationContext(), GameActivity.class);
		intent.putExtra("GameID", gameId);
		startActivity(intent);

		// Finishing keeps the menu from staying beneath GameActivity.
		finish();
	}

	public void joinMultiPlayerGame()
	{
		Log.i("MenuActivity", "Starting new game activity to join multiplayer game.");

		Intent intent = new Intent(getApplicationContext(), GameActivity.class);
		intent.putExtra("MultiPlayer", "Join");
		startActivity(intent);

		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Results handled by the game manager come back as its own codes
		switch(GameManager.getInstance().onActivityResult(requestCode, resultCode, intent))
		{
			// GameManager's return value is checked first. -60, 140 and 142 settle on CONNECTED.
			// -10 settles on NOT_CONNECTED. 60 is consumed with no change. 144 waits for
			// multiplayer. Any other value falls through to the menu's own request codes below.
			case -60:
				setState(ConnectionState.CONNECTED);
				return;
			case -10:
				setState(ConnectionState.NOT_CONNECTED);
				return;
			case 60:
				return;
			case 140:
			case 142:
				setState(ConnectionState.CONNECTED);
				return;
			case 144:
				setState(ConnectionState.WAITING_FOR_MULTI_PLAYER);
				return;
		}

		switch(requestCode)
		{
			// For result 110 from the new-game screen, a "MultiPlayer" extra opens the invite
			// inbox and waits for a match with isMultiPlayer true, so the galaxy is generated once
			// players are ready. Without that extra, a single-player galaxy is generated at once
			// from the extras.
			case 109:
				if(resultCode == 110)
					if(intent.getExtras().containsKey("MultiPlayer"))
					{
						GameManager.getInstance().startInviteInbox(this, 3, false);
						isMultiPlayer = true;
						(new MultiPlayerTask()).execute(intent.getExtras()); // Prepare multiPlayer game
					}
					else // Create galaxy
						(new GalaxyGenerationTask()).execute(intent.getExtras());
				break;
			case 104:
				// Result 91 accepts the cached invitation and waits to join. isMultiPlayer is set
				// false so MultiPlayerTask joins rather than generates. Any other result declines
				// the invitation.
				if(resultCode == 91)
				{
					GameManager.getInstance().acceptInvitation(pendingInvitation);
					isMultiPlayer = false;
					(new MultiPlayerTask()).execute(); // Prepare MultiPlayer game
				}
				else
					GameManager.getInstance().declineInvitation(pendingInvitation);
				break;
			case 101:
				if(resultCode == 100)
				{
					Intent newGameIntent = new Intent(getApplicationContext(), NewGameActivity.class);
					newGameIntent.putExtra("MultiPlayer", true);
					startActivityForResult(newGameIntent, 109);
				}
				// Runs whether or not the disclaimer was accepted, so the menu leaves any
				// transient phase.
				updateStateFromConnection();
				break;
			case 105:
				// Result 107 returns a chosen save. One with "MultiPlayerIDs" restarts a match
				// with those players, and MultiPlayerTask receives the extras so it can open that
				// save's "GameID" once ready. Any other save opens directly.
				if(resultCode == 107)
				{
					if(intent.getExtras().containsKey("MultiPlayerIDs"))
					{
						GameManager.getInstance().startMultiplayer(this,
						  intent.getExtras().getStringArrayList("MultiPlayerIDs"));
						(new MultiPlayerTask()).execute(intent.getExtras()); // Prepare MultiPlayer game
					}
					else // Display galaxy
						startGame(intent.getExtras().getString("GameID"));
				}
				else // Update saved games button
					updateSavedGamesButton();
				break;
			case 102:
				// Result 103 from the upgrades screen asks GameManager to sync files again before
				// the phase is reconciled.
				if(resultCode == 103)
					GameManager.getInstance().retrySync();
				updateStateFromConnection();
				break;
			default:
				updateStateFromConnection();
				break;
		}
	}

	/**
	 * True only when the sync directory is set, exists and holds at least one file whose name ends
	 * in ".galaxy".
	 */
	public boolean hasSavedGames()
	{
		File savesDirectory = GameManager.getInstance().getSyncDirectory();
		return savesDirectory != null && savesDirectory.exists() &&
		  savesDirectory.list(new FilenameFilter()
		  {
			  @Override
			  public boolean accept(File dir, String name)
			  {
				  return name.endsWith(".galaxy");
			  }
		  }).length > 0;
	}

	/**
	 * Runs the multiplayer handshake off the UI thread. The optional Bundle carries either
	 * new-game settings or a saved "GameID".
	 */
	private class MultiPlayerTask extends AsyncTask<Bundle, Void, Boolean>
	{
		Bundle extras;

		@Override
		protected void onPreExecute()
		{
			// Hide main controls and show connecting notice
			setState(ConnectionState.WAITING_FOR_MULTI_PLAYER);
		}

		@Override
		protected Boolean doInBackground(Bundle... params)
		{
			// Invitation paths pass no bundle. An empty one keeps onMultiPlayerReady's containsKey
			// check working, and that empty bundle leads to joinMultiPlayerGame.
			if(params.length > 0)
				extras = params[0];
			else
				extras = new Bundle();

			// Wait for match session to be created
			while(state == ConnectionState.WAITING_FOR_MULTI_PLAYER &&
			  GameManager.getInstance().matchSession == null)
				Thread.yield();

			RealTimeMultiplayerSession multiplayerSession = GameManager.getInstance().matchSession;

			// Returns true with no session. onMultiPlayerReady then does nothing, because
			// matchSession is still null, and the menu stays in whichever phase ended the wait.
			if(multiplayerSession == null)
			{
				Log.e("MenuActivity", "Multiplayer game not started");
				return true;
			}

			// Wait for everyone to connect
			if(state == ConnectionState.WAITING_FOR_MULTI_PLAYER && multiplayerSession.awaitReady())
			{
				// The host reads a "Version" message from each remote participant. A missing,
				// unequal or malformed version makes it leave the room, set failureStringId and
				// return false. A non-host instead sends its version and then its upgrade config
				// reliably.
				if(multiplayerSession.isHost())
				{
					// Check each participant's version against the host's
					for(RealTimeMultiplayerSession.Participant participant : multiplayerSession.getParticipants())
						if(!participant.isLocal)
						{
							DataObject object = participant.awaitMessage("Version");
							if(object == null)
							{
								Log.e("MenuActivity", "Multiplayer failed to get participant version");
								multiplayerSession.leaveRoom(false);
								Game.failureStringId = R.string.missing_player_data;
								return false;
							}

							try
							{
								// The versions must match exactly as strings.
								if(!object.getStringValue().equals("1.1.6"))
								{
									Log.e("MenuActivity", String.format(
									  "%s has non-matching version %s", participant.playerName, object.getStringValue()));
									multiplayerSession.leaveRoom(false);
									Game.failureStringId = R.string.players_versions_dont_match;
									return false;
								}

								Log.i("MenuActivity", String
								  .format("%s has matching version %s", participant.playerName, object.getStringValue()));
							}
							catch(DataObject.BadFormatException e)
							{
								Log.e("MenuActivity",
								  "Version not valid from " + participant.playerName + " : " + e.toString());
								multiplayerSession.leaveRoom(false);
								Game.failureStringId = R.string.invalid_player_data;
								return false;
							}
						}
				}
				else
				{
					Log.i("MenuActivity", "Sending version");
					multiplayerSession.getRoomParticipant()
					  .sendReliable(new DataObject("Version", "1.1.6"));

					// Send upgrade data to host
					UpgradeManager upgradeManager = new UpgradeManager(GameManager.getInstance().getSyncDirectory());
					Log.i("MenuActivity", "Sending upgrades");
					multiplayerSession.getRoomParticipant().sendReliable(upgradeManager.toConfig());
				}
			}
			else
			{
				Log.e("MenuActivity", "Multiplayer failed to get ready");
				multiplayerSession.leaveRoom(false);
				Game.failureStringId = R.string.multiplayer_failed;
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean success)
		{
			onMultiPlayerReady(success);
		}

		/**
		 * On success with a live session, isMultiPlayer true generates a new galaxy from the
		 * new-game extras. Otherwise a "GameID" extra reopens a saved game, and its absence joins
		 * the other player's game. On failure, NONE is set first so showGameCreationFailure can
		 * reconcile the menu back to a settled phase.
		 */
		protected void onMultiPlayerReady(Boolean success)
		{
			if(success)
			{
				if(GameManager.getInstance().matchSession != null)
				{
					if(isMultiPlayer)
					{
						(new GalaxyGenerationTask()).execute(extras);
					}
					else
					{
						if(extras.containsKey("GameID"))
							// Start game for multiplayer save
							startGame(extras.getString("GameID"));
						else // Start new game activity to join multiplayer game
							joinMultiPlayerGame();
					}
				}
			}
			else
			{
				setState(ConnectionState.NONE);
				showGameCreationFailure();
			}
		}
	}

	/**
	 * Builds a galaxy off the UI thread, then starts it or shows the failure message.
	 */
	private class GalaxyGenerationTask extends AsyncTask<Bundle, Void, String>
	{
		@Override
		protected void onPreExecute()
		{
			// Hide main controls and show generating notice
			setState(ConnectionState.GENERATING_GALAXY);
		}

		@Override
		protected String doInBackground(Bundle... params)
		{
			return generateGalaxy(params);
		}

		@Override
		protected void onPostExecute(String galaxyId)
		{
			finishGeneration(galaxyId);
		}

		/**
		 * Uses multiplayer generation whenever a matchSession exists, so one task serves both
		 * modes. It reads "SolarSystems" and "Mode" from the first bundle, plus "Opponents" and
		 * "Difficulty" for single player.
		 */
		protected String generateGalaxy(Bundle... params)
		{
			Log.i("MenuActivity", "Generating galaxy");
			if(GameManager.getInstance().matchSession != null)
				return Game.generateMultiPlayer(getResources(), getPackageName(), params[0].getInt("SolarSystems"),
				  Game.modeFromIndex(params[0].getInt("Mode")), GameManager.getInstance().matchSession);
			else
				return Game.generateSinglePlayer(getResources(), getPackageName(), params[0].getInt("SolarSystems"),
				  params[0].getInt("Opponents"), Game.modeFromIndex(params[0].getInt("Mode")),
				  Game.difficultyFromIndex(params[0].getInt("Difficulty")));
		}

		/**
		 * A null id means generation failed. NONE is set first so the reconcile in
		 * showGameCreationFailure can restore a settled phase.
		 */
		protected void finishGeneration(String galaxyId)
		{
			setState(ConnectionState.NONE);
			if(galaxyId == null)
				showGameCreationFailure();
			else
				startGame(galaxyId);
		}
	}
}
