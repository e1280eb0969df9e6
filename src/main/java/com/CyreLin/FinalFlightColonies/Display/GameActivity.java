/*
 * Hosts the game's surface view and decides which game it shows. At creation it registers itself
 * with the GameManager singleton, passes it the sync file suffixes from resources and builds a
 * GameSurfaceView. It then loads a game ID from saved instance state if there is one, and
 * otherwise dispatches the launching intent through handleIntent, which onNewIntent also uses.
 * Loading picks the newest ".galaxy" save for the ID in the GameManager sync directory and passes
 * its name to the renderer's controller, falling back to MenuActivity when none matches. Lifecycle
 * events are forwarded to both the view and GameManager.
 */
package com.CyreLin.FinalFlightColonies.Display;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.CyreLin.FinalFlightColonies.R;
import com.CyreLin.FinalFlightColonies.Game.SavedGameInfo;
import com.CyreLin.billing.GameManager;
import com.CyreLin.util.LocalPreferences;

import java.io.File;
import java.io.FilenameFilter;

public class GameActivity extends AppCompatActivity
{
    private GameSurfaceView gameView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.i("GameActivity", "Creating game activity");

        // Registration comes before the view is built and any game is loaded, and onDestroy undoes
        // it with clearActivity.
        GameManager.getInstance().setActivity(this);
        GameManager.getInstance().setFileSuffixes(getResources().getStringArray(R.array.sync_file_extensions),
          getResources().getStringArray(R.array.sync_file_dated_extensions));

        // The view must exist before loading, because both loadGame and handleIntent reach the
        // controller through gameView.renderer.
        gameView = new GameSurfaceView(this);
        setContentView(gameView);

        // A "GameID" stored by onSaveInstanceState takes priority over the launch intent, so a
        // recreated activity reopens the same game instead of replaying the original intent.
        if(savedInstanceState != null && savedInstanceState.containsKey("GameID")) // Activity has been interrupted
        {
            Log.i("GameActivity", String.format("Loading saved instance for game %s", savedInstanceState.getString("GameID")));
            if(!loadGame(savedInstanceState.getString("GameID")))
            {
                Log.w("GameActivity", "No saved game found for saved instance game ID. Opening menu.");
                startActivity(new Intent(getApplicationContext(), MenuActivity.class));
                finish();
            }
        }
        else
          handleIntent(getIntent());
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        // The ID is stored only when a game with an ID exists. Otherwise the bundle has no key and
        // onCreate falls through to the intent.
        if(gameView != null && gameView.getGame() != null && gameView.getGame().gameId != null)
        {
            Log.i("GameActivity", String.format("Saving instance for game %s", gameView.getGame().gameId));
            savedInstanceState.putString("GameID", gameView.getGame().gameId);
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * There are three outcomes by extras: "GameID" loads that save or returns to the menu,
     * "MultiPlayer" makes the controller wait for participants, and anything else finishes the
     * activity.
     */
    void handleIntent(Intent intent)
    {
        Bundle extras = intent.getExtras();
        if(extras.containsKey("GameID")) // Continue saved game
        {
            Log.i("GameActivity", String.format("Loading intent for game %s", extras.getString("GameID")));
            if(!loadGame(extras.getString("GameID")))
            {
                Log.w("GameActivity", "No saved game found for intent game ID. Opening menu.");
                startActivity(new Intent(getApplicationContext(), MenuActivity.class));
                finish();
            }
        }
        else if(extras.containsKey("MultiPlayer")) // Start multi-player game
        {
            Log.i("GameActivity", "Wait for multiplayer participants");
            gameView.renderer.controller.waitForParticipants();
        }
        else
        {
            Log.e("GameActivity", "Invalid intent");
            finish();
        }
    }

    /**
     * An intent delivered to the running instance goes through the same dispatch, so the existing
     * view switches games.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        Log.i("GameActivity", "Loading new game intent");
        handleIntent(intent);
    }

    /**
     * Returns false only when no file matches the ID. True means the file name was handed to the
     * controller, and the outcome of that load is not checked here.
     */
    private boolean loadGame(String gameId)
    {
        String[] fileNames = GameManager.getInstance().getSyncDirectory().list(new FilenameFilter()
        {
            @Override
            public boolean accept(File directory, String fileName)
            {
                return fileName.endsWith(".galaxy");
            }
        });
        String latestFileName = null;
        String latestDate = null;

        // Pick the most recently saved file for this game
        for(String file : fileNames)
        {
            SavedGameInfo info = new SavedGameInfo(this, file);
            // Dates are compared as strings, and only a strictly greater one replaces the pick.
            // For example, if two files for the ID have dates "a" and "b", the "b" file wins
            // whatever the listing order, and on equal dates the first file listed stays.
            if(info.gameId.equals(gameId) && (latestDate == null || latestDate.compareTo(info.date) < 0))
            {
                latestDate = info.date;
                latestFileName = info.fileName;
            }
        }

        // This also covers a directory with no ".galaxy" files.
        if(latestFileName == null)
          return false;

        gameView.renderer.controller.load(latestFileName);

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // GameManager interprets the result first. Only these three returned codes send the player
        // back to the menu with a failure message, and every other code is ignored here.
        switch(GameManager.getInstance().onActivityResult(requestCode, resultCode, data))
        {
            case -60:
            case -10:
            case 142:
                Log.i("GameActivity", "Failed to load galaxy. Starting main menu.");
                Intent intent = new Intent(getApplicationContext(), MenuActivity.class);
                // MenuActivity receives the failure text under the "FailReason" extra.
                intent.putExtra("FailReason", getResources().getString(R.string.multiplayer_start_failed));
                startActivity(intent);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed()
    {
        // A true result from the view lets the default back action run, and false suppresses it.
        if(gameView == null || gameView.handleBackPress())
          super.onBackPressed();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus)
        {
            int SDK_INT = Build.VERSION.SDK_INT;
            int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            // Below API 16 only the navigation bar is hidden. From 16 the layout flags also let
            // content extend under the hidden bars and add fullscreen, and from 19 sticky
            // immersive mode shows swiped-in bars only briefly.
            if (SDK_INT >= 16)
              flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;

            if (SDK_INT >= 19)
              flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

            if(flags != 0 && gameView != null)
              gameView.setSystemUiVisibility(flags);
        }
    }

    @Override
    protected void onStart()
    {
        Log.i("GameActivity", "Starting game activity");

        super.onStart();
    }

    @Override
    protected void onResume()
    {
        Log.i("GameActivity", "Resuming game activity");

        // The view resumes after the framework, and onPause pauses it before the framework,
        // mirroring the order.
        super.onResume();
        if(gameView != null)
          gameView.onResume();

        GameManager.getInstance().onActivityResumed(this);
    }

    @Override
    protected void onPause()
    {
        Log.i("GameActivity", "Pausing game activity");

        if(gameView != null)
          gameView.onPause();

        GameManager.getInstance().onActivityPaused(this);

        super.onPause();
    }

    @Override
    protected void onStop()
    {
        Log.i("GameActivity", "Stopping game activity");

        // Stopping only releases the renderer. Full disposal waits for onDestroy.
        if(gameView != null)
          gameView.releaseRenderer();

        GameManager.getInstance().onActivityStopped(this);
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        Log.i("GameActivity", "Destroying game activity");

        GameManager.getInstance().clearActivity(this);
        LocalPreferences.release();

        if(gameView != null)
          gameView.disposeRenderer();

        super.onDestroy();
    }
}
