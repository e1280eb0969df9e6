/*
 * Lists the saved games (.galaxy files) in the sync directory as table rows sorted by file name,
 * with columns for last played, started and status. populateList builds the rows and sizes each
 * column to its widest cell or heading; onCreate calls it once and deleteGame calls it again after
 * removing a file. Tapping a row opens SavedGameActivity for that file, whose result either
 * forwards a chosen game to this activity's caller or deletes the file. When any file was deleted,
 * onStop asks the game manager to retry syncing.
 */
package com.CyreLin.FinalFlightColonies.Display;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.CyreLin.FinalFlightColonies.R;
import com.CyreLin.FinalFlightColonies.Game.SavedGameInfo;
import com.CyreLin.billing.GameManager;

import java.io.File;
import java.io.FilenameFilter;
import java.util.LinkedList;

public class SavedGamesActivity extends Activity implements View.OnClickListener
{
    static String TAG = "SavedGamesDialog";
    /**
     * Set once a deletion succeeds so that onStop retries the sync; it is reset only when the
     * activity is created.
     */
    private boolean gamesChanged;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_saved_games);
        gamesChanged = false;
        populateList();
    }

    /**
     * Rebuilds the whole list from the directory on every call, so it can run again after a
     * deletion. It finishes the activity instead when the directory does not exist or holds no
     * saved games.
     */
    void populateList()
    {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup parent = findViewById(R.id.list_view);
        File directory = GameManager.getInstance().getSyncDirectory();
        if(!directory.exists())
        {
            finish();
            return;
        }

        SavedGameInfo info;
        // Only names ending in .galaxy, matched case sensitively, are listed.
        String gameFiles[] = directory.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) { return name.endsWith(".galaxy"); } });

        // Add info to list in order
        LinkedList<SavedGameInfo> savedGames = new LinkedList<>();
        // Insertion sort: each new entry goes before the first entry whose name compares lower
        // ignoring case, otherwise at the end, giving descending name order. For example adding b,
        // a, then c gives [b], [b, a], then [c, b, a]; a name equal to an existing one is placed
        // after it.
        for(String gameFile : gameFiles)
        {
            boolean added = false;
            info = new SavedGameInfo(this, gameFile);

            for(int i=0;i<savedGames.size();i++)
                if(savedGames.get(i).fileName.compareToIgnoreCase(info.fileName) < 0)
                {
                    savedGames.add(i, info);
                    added = true;
                    break;
                }

            if(!added)
                savedGames.add(info);
        }

        // Old rows are removed before the empty check, so a list whose last game was just deleted
        // is cleared before the activity finishes.
        parent.removeAllViews();

        if(savedGames.size() == 0)
        {
            finish();
            return;
        }

        View headings = findViewById(R.id.headings);

        // Each heading's unconstrained width is measured first and used as the starting minimum
        // for its column; a non-positive measurement becomes 0.
        TextView lastPlayedHeading = headings.findViewById(R.id.title_last_played);
        lastPlayedHeading.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int lastPlayedWidth = lastPlayedHeading.getMeasuredWidth();
        if(lastPlayedWidth <= 0)
            lastPlayedWidth = 0;

        TextView startedHeading = headings.findViewById(R.id.title_started);
        startedHeading.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int startedWidth = startedHeading.getMeasuredWidth();
        if(startedWidth <= 0)
            startedWidth = 0;

        TextView statusHeading = headings.findViewById(R.id.title_status);
        statusHeading.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int statusWidth = statusHeading.getMeasuredWidth();
        if(statusWidth <= 0)
            statusWidth = 0;

        // Add items to layout and determine widths needed
        View view;
        TextView textView;
        String statusString;
        int viewWidth;
        // Each row is tagged with its file name for onClick, and each cell is measured
        // unconstrained so its column width grows to fit the widest text.
        for(SavedGameInfo savedGame : savedGames)
        {
            view = inflater.inflate(R.layout.saved_game_item, parent, false);
            view.setTag(savedGame.fileName);
            view.setOnClickListener(this);
            textView = view.findViewById(R.id.text_last_played);
            textView.setText(savedGame.lastPlayed);
            textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            viewWidth = textView.getMeasuredWidth();
            if(viewWidth > lastPlayedWidth)
                lastPlayedWidth = viewWidth;

            textView = view.findViewById(R.id.text_started);
            textView.setText(savedGame.started);
            textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            viewWidth = textView.getMeasuredWidth();
            if(viewWidth > startedWidth)
                startedWidth = viewWidth;

            textView = view.findViewById(R.id.text_status);
            // Status text is the saved status, then the multiplayer label for multiplayer games,
            // then the detail when it is non-empty, each joined by a space.
            statusString = savedGame.status;
            if(savedGame.multiPlayer)
                statusString += " " + getResources().getString(R.string.multiplayer);
            if(savedGame.statusDetail != null && savedGame.statusDetail.length() > 0)
                statusString += " " + savedGame.statusDetail;
            textView.setText(statusString);
            textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            viewWidth = textView.getMeasuredWidth();
            if(viewWidth > statusWidth)
                statusWidth = viewWidth;

            parent.addView(view);
        }

        // Second pass: the headings and every row's cells get the final column widths so all
        // columns line up.
        lastPlayedHeading.setWidth(lastPlayedWidth);
        startedHeading.setWidth(startedWidth);
        statusHeading.setWidth(statusWidth);
        for(int i=0;i<parent.getChildCount();i++)
        {
            view = parent.getChildAt(i);

            textView = view.findViewById(R.id.text_last_played);
            textView.setWidth(lastPlayedWidth);

            textView = view.findViewById(R.id.text_started);
            textView.setWidth(startedWidth);

            textView = view.findViewById(R.id.text_status);
            textView.setWidth(statusWidth);
        }

        // The container is sized to the measured width of the heading row, which now reflects the
        // final column widths.
        headings.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        View main = findViewById(R.id.main);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) main.getLayoutParams();
        layoutParams.width = headings.getMeasuredWidth();
        main.setLayoutParams(layoutParams);
    }

    @Override
    protected void onStop()
    {
        // Sync is retried only if a deletion happened during this activity's life.
        if(gamesChanged)
            GameManager.getInstance().retrySync();

        super.onStop();
    }

    /**
     * Deletes the file from the sync directory and rebuilds the list, returning true; on failure
     * it logs, shows a toast and returns false without touching the list.
     */
    boolean deleteGame(String fileName)
    {
        File file = new File(GameManager.getInstance().getSyncDirectory(), fileName);

        if(file.delete())
        {
            Log.i(TAG, "Deleted saved game " + fileName);
            gamesChanged = true;
            populateList();
        }
        else
        {
            Log.e(TAG, "Failed to delete saved game " + fileName);
            Toast.makeText(this, "Failed to delete saved game!", Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
        // Result 107 is passed on unchanged with its data and this activity finishes; result 108
        // deletes the file named by the FileName extra. Other results are ignored.
        case 106: // Saved game result
            switch(resultCode)
            {
            case 107:
                setResult(107, data);
                finish();
                break;
            case 108:
                deleteGame(data.getExtras().getString("FileName"));
                break;
            }
            break;
        }
    }

    @Override
    public void onClick(View view)
    {
        // The row's tag, set in populateList, supplies the file name; request code 106 routes the
        // reply back to onActivityResult.
        Intent intent = new Intent(SavedGamesActivity.this, SavedGameActivity.class);
        intent.putExtra("FileName", (String) view.getTag());
        startActivityForResult(intent, 106);
    }
}
