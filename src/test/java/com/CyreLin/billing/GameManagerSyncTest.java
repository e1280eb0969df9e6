/*
 * Robolectric tests of GameManager's file sync between the local player directory and a folder
 * kept in the app's private storage, standing in the place of the remote app folder. Before each
 * test, a dated save and the player file are written locally, sync is enabled and the file
 * suffixes are set from resources. onActivityStarted then runs the first sync to completion on the
 * main looper. Each FILES_SYNCED event increments synced, so one completed sync gives 1 and a
 * later retrySync gives 2. GameManager is a singleton, so the listener is removed and the remote
 * folder emptied after each test, leaving the next test to start clean.
 */
package com.CyreLin.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.CyreLin.FinalFlightColonies.R;
import com.CyreLin.util.Dates;
import com.CyreLin.util.LocalPreferences;
import com.google.android.gms.games.multiplayer.Invitation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class GameManagerSyncTest
{
  private final GameManager games = GameManager.getInstance();
  /**
   * The save's name comes from the current date and time in Dates.FORMAT, so a new name is made
   * for each test instance.
   */
  private final String save = Dates.FORMAT.format(new Date()) + ".galaxy"; // saves are named by their date time
  private int synced;
  private Activity activity;
  private File local;

  private final GameManager.GameListener listener = new GameManager.GameListener()
  {
    @Override
    public void onGameEvent(GameEvent event)
    {
      if(event == GameEvent.FILES_SYNCED)
        synced++;
    }

    @Override
    public void onInvitationReceived(Invitation invitation)
    {
    }
  };

  /** Joins the sync as MenuActivity does (onCreate, then onStart), signed in, with a save and the player file. */
  @Before
  public void startMenu() throws IOException
  {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    // Without this preference the manager does not sign in, and no sync runs.
    LocalPreferences.forDirectory(activity.getFilesDir()).put("connect_to_google_play", "true");
    local = new File(activity.getFilesDir(), "local_player");
    local.mkdirs();
    write(new File(local, save), "galaxy");
    write(new File(local, "current.player"), "coins 10");
    games.setActivity(activity);
    games.setFileSuffixes(activity.getResources().getStringArray(R.array.sync_file_extensions),
      activity.getResources().getStringArray(R.array.sync_file_dated_extensions));
    games.addListener(listener);
    // Starts the first sync. Idle runs it to completion, which is why each test starts with synced
    // at 1.
    games.onActivityStarted(activity);
    shadowOf(Looper.getMainLooper()).idle();
  }

  @After
  public void leaveMenu()
  {
    games.removeListener(listener);
    // The remote folder outlives the test, so leftover files would make the next test's first sync
    // download instead of upload.
    for(File file : cloud().listFiles())
      file.delete();
  }

  private File cloud()
  {
    // The remote side of the sync: a files directory under the API client's drive_app_folder.
    return new File(games.getGoogleApiClient().getContext().getDir("drive_app_folder", Context.MODE_PRIVATE), "files");
  }

  private static void write(File file, String text) throws IOException
  {
    Files.write(file.toPath(), text.getBytes());
  }

  private static String read(File file) throws IOException
  {
    return new String(Files.readAllBytes(file.toPath()));
  }

  @Test
  public void filesGoUpAndANewerCopyComesBack() throws IOException
  {
    assertEquals(1, synced);
    assertEquals("galaxy", read(new File(cloud(), save)));
    assertEquals("coins 10", read(new File(cloud(), "current.player")));

    // Another device wrote the player file later than this one
    write(new File(cloud(), "current.player"), "coins 99");
    // Setting the local copy one hour (3,600,000 ms) in the past makes the remote copy written
    // just before it the newer one, so the sync downloads it.
    new File(local, "current.player").setLastModified(System.currentTimeMillis() - 3600000);
    games.retrySync();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(2, synced);
    assertEquals("coins 99", read(new File(local, "current.player")));
  }

  @Test
  public void aFailedUploadEndsTheSync() throws IOException
  {
    // The player file is newer here, but is gone from the app folder by the time it is opened to be written
    new File(local, "current.player").setLastModified(System.currentTimeMillis() + 3600000);
    games.retrySync();
    // Tasks run one at a time until the second "Listed" log line appears, the first having come
    // from startMenu's sync. The remote file is deleted at that point, between the listing and the
    // opening for write.
    while(listings() < 2)
      shadowOf(Looper.getMainLooper()).runOneTask();
    new File(cloud(), "current.player").delete();
    shadowOf(Looper.getMainLooper()).idle();
    // The failed upload still ends the sync with FILES_SYNCED, so the count reaches 2.
    assertEquals(2, synced);

    // The sync is not left running: the next one uploads the file anew
    games.retrySync();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("coins 10", read(new File(cloud(), "current.player")));
  }

  /**
   * Counts GameManager log lines that start with "Listed". Each sync logs one once it has listed
   * the remote files.
   */
  private static int listings()
  {
    int count = 0;
    for(ShadowLog.LogItem item : ShadowLog.getLogsForTag("GameManager"))
      if(item.msg.startsWith("Listed"))
        count++;
    return count;
  }
}
