/*
 * Keeps one app-wide Google Play Games connection and runs everything that needs it: sign-in and
 * connection resolution, achievement, leaderboard and event updates, saved-file sync with the
 * Drive app folder, and real-time multiplayer invitations. When signed in, public update calls go
 * straight to the client. Otherwise they are queued in the pending vectors, and the connected
 * handler a(Bundle) flushes those queues and then starts a file sync. The sync is a chain of
 * asynchronous callbacks: list the app folder, build a plan in buildSyncPlan, then download,
 * delete and upload one file per callback, with each step's file held in shared fields. The
 * lifecycle hooks and the awaitingCallback and disconnectDeferred flags keep a disconnect from
 * landing while a sync or a connection resolution still waits on a callback, and listeners learn
 * of each state change through GameEvent values.
 */
package com.CyreLin.billing;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;

import com.CyreLin.util.DataObject;
import com.CyreLin.util.Dates;
import com.CyreLin.util.LocalPreferences;
import com.CyreLin.util.SynchronizedHashSet;
import com.CyreLin.util.SynchronizedHashtable;
import com.CyreLin.util.SynchronizedLinkedList;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.e;
import com.google.android.gms.common.api.i;
import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.drive.g;
import com.google.android.gms.drive.k;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.c.j;
import com.google.android.gms.games.d_2;
import com.google.android.gms.games.h_2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

/**
 * The overridden a and c methods below receive the client's connection results, loaded player
 * images and multiplayer invitations. All state is held by the single instance that getInstance
 * returns.
 */
public class GameManager implements e.b, e.c, ImageManager.a_2, com.google.android.gms.games.multiplayer.e {
    /**
     * Created eagerly with the private constructor, so the whole app shares this one object and
     * its queues, flags and client.
     */
    private final static GameManager sInstance = new GameManager();
    /**
     * Custom Drive property named "Modified". Uploads write the local file's lastModified time
     * into it, formatted with Dates.FORMAT, and buildSyncPlan parses it back so both sides are
     * compared on the local clock.
     */
    private static final com.google.android.gms.drive.metadata.a_2 MODIFIED_TIME_KEY = new com.google.android.gms.drive.metadata.a_2("Modified", 0);
    /**
     * Non-null while a multiplayer match is running. onActivityResult offers results to it first,
     * and disconnect leaves its room instead of disconnecting at once.
     */
    public RealTimeMultiplayerSession matchSession;
    /**
     * Foreground activity used as the client's context and for preferences, dialogs and the sync
     * directory. Most public calls do nothing while it is null, and the sync chain ends early if
     * it becomes null.
     */
    private Activity activity = null;
    /**
     * Built once, on the first connect call, and reused after that. The Drive APIs it includes are
     * fixed at that moment.
     */
    private e googleApiClient = null;
    /**
     * Mirror of the "connect_to_google_play" preference. It gates every queued update call, and
     * while it is off the player getters return null.
     */
    private boolean autoSignIn = false;
    private boolean signedIn = false;
    /**
     * Set to true initially and again when applySignInPreference turns sign-in on. Cleared after a
     * successful connection or an unresolvable failure, after which later connection failures are
     * only logged.
     */
    private boolean resolveOnFailure = true;
    /**
     * While set, connect() does not start a new attempt and a failure callback is only logged.
     */
    private boolean resolving = false; // Whether a connection problem is being resolved
    // Achievement parameters
    private SynchronizedHashSet<String> unlockedAchievements = new SynchronizedHashSet<>(); // IDs of unlocked achievements
    /**
     * Last step count sent for each achievement, so setAchievementSteps can skip a call that would
     * send the same value again.
     */
    private SynchronizedHashtable<String, Integer> achievementSteps = new SynchronizedHashtable<>(); // Steps set for achievements
    /**
     * The steps field decides what submitAchievements does with each entry: zero is an unlock, a
     * positive value is a step count to set, and a negative value is an increment by its
     * magnitude.
     */
    private Vector<AchievementUpdate> pendingAchievements = new Vector<>(); // Vector of pending achievements to update
    // Leader board parameters
    private Vector<LeaderboardScore> pendingScores = new Vector<>(); // Vector of pending leaderboard scores to update
    /**
     * Entries are polled one at a time by submitNextLeaderboardScore, and leaderboardScoreCallback
     * adds each entry's score to the player's existing score.
     */
    private SynchronizedLinkedList<LeaderboardScore> pendingLeaderboards = new SynchronizedLinkedList<>(); // List of pending leaderboards to retrieve score
    /**
     * Entry whose score request is outstanding, or null when none is. submitScores only starts the
     * chain while it is null, so two chains never run together.
     */
    private LeaderboardScore currentLeaderboard = null;
    // Event parameters
    private Vector<EventIncrement> pendingEvents = new Vector<>(); // Vector of pending events to increment
    // Save files parameters
    private boolean syncInProgress = false;
    /**
     * The three plan lists are filled by buildSyncPlan. Each step takes the first element, and its
     * callback removes that element before moving on. An emptied list is set to null so the next
     * stage begins.
     */
    private Vector<com.google.android.gms.drive.i> filesToDownload = null;
    private Vector<String> filesToUpload = null;
    private Vector<com.google.android.gms.drive.i> filesToDelete = null;
    /**
     * Held from a successful listing until the upload stage finishes, then released with a(). The
     * entries copied into driveFiles come from this buffer.
     */
    private com.google.android.gms.drive.j fileMetadataBuffer = null;
    /**
     * Working copy of the app-folder listing. Completed uploads add or replace entries and
     * completed deletes remove them, so later lookups by name see the current state. Set to null
     * when the sync ends normally.
     */
    private Vector<com.google.android.gms.drive.i> driveFiles = null;
    private SynchronizedLinkedList<GameListener> listeners = new SynchronizedLinkedList<>();
    /**
     * Set while a sync or a connection resolution waits on a callback. While it is set, disconnect
     * only records disconnectDeferred.
     */
    private boolean awaitingCallback = false;
    /**
     * Records a disconnect that was requested while awaitingCallback was set. It is cleared by
     * connect and by an activity start or resume, so a quick return to the app cancels it.
     */
    private boolean disconnectDeferred = false;
    private String playerId = null;
    private String playerName = null;
    private android.net.Uri playerIconUri = null;
    private android.net.Uri playerHiResUri = null;
    private Bitmap playerIcon = null;
    private Bitmap playerHiResIcon = null;
    /**
     * Set by setFileSuffixes. Because connect builds the client only once, setFileSuffixes must be
     * called before the first connect for the Drive APIs to be added.
     */
    private boolean hasFileLists = false;
    /**
     * Suffixes are matched against the text after the last dot of a file name, with no dot
     * included, for example "sav".
     */
    private Vector<String> uploadSuffixes = new Vector<>();
    private Vector<String> downloadSuffixes = new Vector<>();
    /**
     * Handed to RealTimeMultiplayerSession when the invite inbox returns a selection.
     */
    private int maxPlayers = Integer.MAX_VALUE;
    private ImageManager imageManager = null;
    /**
     * Cleared on each connection. The first sync after connecting therefore requests a metadata
     * sync before listing, and later syncs list directly.
     */
    private boolean metaDataRequested = false;
    /**
     * The main thread runs both the connection timeout and the scheduled disconnect, so neither
     * runs at the same time as the callbacks.
     */
    private android.os.Handler scheduler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * The pending 30-second connection timeout, if one is scheduled.
     */
    private Runnable connectionTimeoutTask = null;
    /**
     * The pending 180-second disconnect from scheduleDisconnect, or null.
     * cancelScheduledDisconnect uses it to remove the runnable.
     */
    private Runnable disconnectTask = null;
    /**
     * Set when disconnect had to leave a match room first. onMatchEnded then clears it and
     * disconnects.
     */
    private boolean disconnectAfterSession = false;
    /**
     * The file names and Drive entries below describe the single Drive request in flight. The
     * callbacks read them because the chain issues only one request at a time.
     */
    private String currentFileName;
    private com.google.android.gms.drive.i currentDriveFile;
    private com.google.android.gms.drive.i downloadFile;
    private com.google.android.gms.drive.i deleteFile;
    /**
     * Time captured when the plan is built. It is stored as the new last-sync time only when
     * uploadNextFile reaches the end of the chain, so a failed sync leaves the earlier value.
     */
    private String lastSyncTime;
    // Metadata buffer synced callback
    private i<Status> metaDataSyncCallback = new i<Status>() {
        @Override
        public void a(Status status) {
            if (!status.c())
                Log.w("GameManager", "Failed to sync files with Drive : " + status.a());
            com.google.android.gms.drive.a_2.e.b(googleApiClient).a(googleApiClient).a(fileListCallback);
        }
    };
    // Leader board score callback
    private i<j.b> leaderboardScoreCallback = new i<j.b>() {
        @Override
        public void a(j.b result) {
            // Adds the pending amount to the player's current score and posts the total. For
            // example, a previous score of 1200 and a pending 50 post 1250, and with no previous
            // score the post is 50.
            if (result.b().c()) {
                long score = 0;
                com.google.android.gms.games.c.e scoreData = result.c();
                if (scoreData == null) {
                    Log.d("GameManager", String.format("No previous score for leader board %s", currentLeaderboard.leaderboardId));
                } else {
                    score = scoreData.e();
                    Log.d("GameManager", String.format(Locale.US, "Retrieved score for leader board %s : %d", currentLeaderboard.leaderboardId, score));
                }
                d_2.h.a(googleApiClient, currentLeaderboard.leaderboardId, score + currentLeaderboard.score);
                Log.i("GameManager", String.format(Locale.US, "Incrementing score for leader board %s by %d", currentLeaderboard.leaderboardId, currentLeaderboard.score));
            } else {
                // On failure nothing is posted for this entry, but the chain still moves on to the
                // next one below.
                Log.e("GameManager", String.format(Locale.US, "Failed to retrieve score for leader board %s : %s", currentLeaderboard.leaderboardId, result.b().toString()));
            }

            submitNextLeaderboardScore();
        }
    };
    // Drive file list callback
    private final i<com.google.android.gms.drive.b.b_2> fileListCallback = new i<com.google.android.gms.drive.b.b_2>() {
        @Override
        public void a(com.google.android.gms.drive.b.b_2 result) {
            if (!result.b().c()) {
                Log.e("GameManager", "Failed to list app folder contents : " + result.toString());
                syncInProgress = false;
                awaitingCallback = false;
                notifyListeners(GameListener.GameEvent.FILES_SYNCED);

                // The sync is no longer waiting on a callback, so a disconnect requested meanwhile
                // runs now.
                if (disconnectDeferred)
                    disconnect();
            } else {
                driveFiles = new Vector<>();
                fileMetadataBuffer = result.c();
                for (com.google.android.gms.drive.i driveFile : fileMetadataBuffer)
                    driveFiles.add(driveFile);

                Log.i("GameManager", String.format(Locale.US, "Listed %d files on Google Drive", driveFiles.size()));
                buildSyncPlan();
            }
        }
    };
    // Uploaded file results callback
    private final i<g.a_2> uploadInfoCallback = new i<g.a_2>() {
        @Override
        public void a(g.a_2 result) {
            if (!result.b().c()) {
                Log.e("GameManager", "Failed to get info about uploaded file : " + result.toString());
                syncInProgress = false;
                awaitingCallback = false;
                notifyListeners(GameListener.GameEvent.FILES_SYNCED);

                if (disconnectDeferred)
                    disconnect();
            } else {
                driveFiles.add(result.a());
                Log.i("GameManager", String.format("Uploaded %s to Google Drive", currentFileName));

                // Handle the next file
                if (filesToUpload != null) {
                    filesToUpload.remove(currentFileName);
                    uploadNextFile();
                }
            }
        }
    };
    // Create drive file callback
    private final i<com.google.android.gms.drive.e.a_2> createFileCallback = new i<com.google.android.gms.drive.e.a_2>() {
        @Override
        public void a(com.google.android.gms.drive.e.a_2 result) {
            if (!result.b().c()) {
                Log.e("GameManager", "Failed to create new upload file : " + result.toString());
                syncInProgress = false;
                awaitingCallback = false;
                notifyListeners(GameListener.GameEvent.FILES_SYNCED);

                if (disconnectDeferred)
                    disconnect();
            } else {
                // Get the file info
                result.a().b(googleApiClient).a(uploadInfoCallback);
            }
        }
    };
    // Upload file contents callback
    private final i<com.google.android.gms.drive.b.a_2> startUploadCallback = new i<com.google.android.gms.drive.b.a_2>() {
        @Override
        public void a(com.google.android.gms.drive.b.a_2 result) {
            if (!result.b().c()) {
                Log.e("GameManager", "Failed to start upload of new file : " + result.toString());
                syncInProgress = false;
                awaitingCallback = false;
                notifyListeners(GameListener.GameEvent.FILES_SYNCED);

                if (disconnectDeferred)
                    disconnect();
            } else {
                com.google.android.gms.drive.c contents = result.c();
                OutputStream outputStream = contents.c();

                // Read file contents
                try {
                    byte[] buffer = new byte[8 * 2048];
                    // The lock is taken before the file is opened, and the catch releases it too,
                    // so a failed open or read does not leave the name locked.
                    DataObject.lock(currentFileName);
                    FileInputStream fileInputStream = new FileInputStream(new File(getSyncDirectory(), currentFileName));
                    int bytesRead;
                    while (true) {
                        bytesRead = fileInputStream.read(buffer);
                        if (bytesRead == -1)
                            break;
                        outputStream.write(buffer, 0, bytesRead);
                        if (bytesRead < buffer.length)
                            break;
                    }
                    fileInputStream.close();
                    outputStream.close();
                    DataObject.unlock(currentFileName);
                } catch (IOException e) {
                    DataObject.unlock(currentFileName);
                    Log.e("GameManager", "Failed to read new file to upload : " + e.toString());
                }

                k.a_2 metadataChange = new k.a_2();
                metadataChange.b(currentFileName);
                metadataChange.a("application/octet-stream");
                // The same local lastModified time is later compared in buildSyncPlan. Storing it
                // here keeps the two sides equal, so an unchanged file is not transferred on the
                // next sync.
                Date modifiedTime = new Date(new File(getSyncDirectory(), currentFileName).lastModified());
                metadataChange.a(MODIFIED_TIME_KEY, Dates.FORMAT.format(modifiedTime));

                com.google.android.gms.drive.a_2.e.b(googleApiClient).a(googleApiClient, metadataChange.a(), contents).a(createFileCallback);
            }
        }
    };
    // Update metadata callback
    private final i<g.a_2> updateMetaCallback = new i<g.a_2>() {
        @Override
        public void a(g.a_2 result) {
            if (result.b().c()) {
                com.google.android.gms.drive.i newDriveFile = result.a();
                boolean updated = false;
                for (int i = 0; i < driveFiles.size(); i++) {
                    if (driveFiles.get(i).c().equals(newDriveFile.c())) {
                        driveFiles.set(i, newDriveFile);
                        updated = true;
                        break;
                    }
                }
                // A missing match is only logged, and the upload still counts as done.
                if (!updated)
                    Log.e("GameManager", "Failed to find meta data match for file : " + currentFileName);

                Log.i("GameManager", String.format("Updated %s on Google Drive", currentFileName));

                // The file has been uploaded and now the next file should be handled
                if (filesToUpload != null) {
                    filesToUpload.remove(currentFileName);
                    uploadNextFile();
                }
            } else {
                Log.e("GameManager", "Failed to get updated file meta data : " + result.toString());
                syncInProgress = false;
                awaitingCallback = false;
                notifyListeners(GameListener.GameEvent.FILES_SYNCED);

                if (disconnectDeferred)
                    disconnect();
            }
        }
    };
    // Update content callback
    private final i<Status> updateFileCallback = new i<Status>() {
        @Override
        public void a(Status result) {
            if (!result.b().c()) {
                Log.e("GameManager", "Failed to update file : " + result.a());
                syncInProgress = false;
                awaitingCallback = false;
                notifyListeners(GameListener.GameEvent.FILES_SYNCED);

                if (disconnectDeferred)
                    disconnect();
            } else {
                // get updated meta data
                currentDriveFile.c().a().b(googleApiClient).a(updateMetaCallback);
            }
        }
    };
    // Start upload of existing drive file callback
    private final i<com.google.android.gms.drive.b.a_2> startExistingUploadCallback = new i<com.google.android.gms.drive.b.a_2>() {
        @Override
        public void a(com.google.android.gms.drive.b.a_2 result) {
            if (!result.b().c()) {
                Log.e("GameManager", "Failed to start upload of existing file : " + result.toString());
                syncInProgress = false;
                awaitingCallback = false;
                notifyListeners(GameListener.GameEvent.FILES_SYNCED);

                if (disconnectDeferred)
                    disconnect();
            } else {
                com.google.android.gms.drive.c contents = result.c();
                OutputStream outputStream = contents.c();

                // Read file contents
                try {
                    byte[] buffer = new byte[8 * 2048];
                    DataObject.lock(currentFileName);
                    FileInputStream fileInputStream = new FileInputStream(new File(getSyncDirectory(), currentFileName));
                    int bytesRead;
                    while (true) {
                        bytesRead = fileInputStream.read(buffer);
                        if (bytesRead == -1)
                            break;
                        outputStream.write(buffer, 0, bytesRead);
                        if (bytesRead < buffer.length)
                            break;
                    }
                    fileInputStream.close();
                    outputStream.close();
                    DataObject.unlock(currentFileName);
                } catch (IOException e) {
                    DataObject.unlock(currentFileName);
                    Log.e("GameManager", "Failed to read file to upload : " + e.toString());
                }

                k.a_2 metadataChange = new k.a_2();
                Date modifiedTime = new Date(new File(getSyncDirectory(), currentFileName).lastModified());
                metadataChange.a(MODIFIED_TIME_KEY, Dates.FORMAT.format(modifiedTime));

                contents.a(googleApiClient, metadataChange.a()).a(updateFileCallback);
            }
        }
    };
    // Upload progress is not reported
    private final com.google.android.gms.drive.d.a_2 uploadProgressListener = new com.google.android.gms.drive.d.a_2() {
        @Override
        public void a(long current, long max) {
        }
    };
    /**
     * Writes the opened Drive contents to the file of the same name in the sync directory, holding
     * the DataObject lock on that name, then removes the entry from filesToDownload and starts the
     * next download.
     */
    private final i<com.google.android.gms.drive.b.a_2> downloadContentsCallback = new i<com.google.android.gms.drive.b.a_2>() {
        @Override
        public void a(com.google.android.gms.drive.b.a_2 result) {
            if (!result.b().c()) {
                Log.e("GameManager", "Failed to get drive contents : " + result.toString());
                syncInProgress = false;
                awaitingCallback = false;
                notifyListeners(GameListener.GameEvent.FILES_SYNCED);

                if (disconnectDeferred)
                    disconnect();
            } else {
                InputStream inputStream = result.c().b();
                // Write file contents to disk
                try {
                    byte[] buffer = new byte[8 * 2048];
                    // The local file is created or overwritten under the Drive file's own name.
                    DataObject.lock(downloadFile.e());
                    FileOutputStream fileOutputStream = new FileOutputStream(new File(getSyncDirectory(), downloadFile.e()));
                    int bytesRead;
                    while (true) {
                        bytesRead = inputStream.read(buffer);
                        if (bytesRead == -1)
                            break;
                        fileOutputStream.write(buffer, 0, bytesRead);
                        if (bytesRead < buffer.length)
                            break;
                    }
                    fileOutputStream.close();
                    inputStream.close();
                    DataObject.unlock(downloadFile.e());
                } catch (IOException e) {
                    DataObject.unlock(downloadFile.e());
                    Log.e("GameManager", "Failed to write downloaded content : " + e.toString());
                }

                Log.i("GameManager", String.format("Downloaded %s from Google Drive", downloadFile.e()));

                // Handle the next file
                if (filesToDownload != null) {
                    filesToDownload.remove(downloadFile);
                    downloadNextFile();
                }
            }
        }
    };
    // Download progress is not reported
    private final com.google.android.gms.drive.d.a_2 downloadProgressListener = new com.google.android.gms.drive.d.a_2() {
        @Override
        public void a(long current, long max) {
        }
    };
    // Delete file callback
    private final i<Status> deleteCallback = new i<Status>() {
        @Override
        public void a(Status result) {
            if (!result.b().c()) {
                Log.e("GameManager", "Failed to delete drive contents : " + result.a());
                syncInProgress = false;
                awaitingCallback = false;
                notifyListeners(GameListener.GameEvent.FILES_SYNCED);

                if (disconnectDeferred)
                    disconnect();
            } else {
                driveFiles.remove(deleteFile);

                Log.i("GameManager", String.format("Deleted %s from Google Drive", deleteFile.e()));

                // Handle the next file
                if (filesToDelete != null) {
                    filesToDelete.remove(deleteFile);
                    deleteNextFile();
                }
            }
        }
    };

    // Get the singleton instance
    public static GameManager getInstance() {
        return sInstance;
    }

    private GameManager() {
    }

    public e getGoogleApiClient() {
        return googleApiClient;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * The activity must not be null. The auto sign-in flag is re-read from the stored preference,
     * and any scheduled disconnect is cancelled because an activity is present again.
     */
    public void setActivity(Activity activity) {
        Log.i("GameManager", "Activity set : " + activity.getClass().getName());
        this.activity = activity;

        autoSignIn = LocalPreferences.forDirectory(activity.getFilesDir()).get("connect_to_google_play").equalsIgnoreCase("true");

        cancelScheduledDisconnect();
    }

    /**
     * Clears the reference only when it still points at the given activity, so a late call from an
     * older activity cannot drop a newer one.
     */
    public void clearActivity(Activity activity) {
        if (this.activity == activity)
            this.activity = null;
    }

    /**
     * Suffixes are given without dots. Setting them turns file sync on, and they are only used for
     * Drive if this runs before the first connect.
     */
    public void setFileSuffixes(String[] uploadFiles, String[] downloadFiles) {
        hasFileLists = true;
        uploadSuffixes.clear();
        Collections.addAll(uploadSuffixes, uploadFiles);
        downloadSuffixes.clear();
        Collections.addAll(downloadSuffixes, downloadFiles);
    }

    /**
     * Ends the resolution state started in the failure handler and then runs any disconnect that
     * was deferred during it. Nothing happens when no resolution is active.
     */
    public void resetResolution() {
        if (resolving) {
            resolving = false;
            awaitingCallback = false;

            if (disconnectDeferred)
                disconnect();
        }
    }

    /**
     * Used by the queueing paths, so a queued update starts a connection only when auto sign-in is
     * on.
     */
    private void connectIfEnabled() {
        if (autoSignIn)
            connect();
    }

    /**
     * Builds the client on first use with the current activity as context and this object for both
     * sets of callbacks. After that the call acts on the client's current state: already
     * connected, already connecting, resolving, or idle.
     */
    public void connect() {
        if (googleApiClient == null) {
            e.a_2 apiBuilder = new e.a_2(activity, this, this);
            apiBuilder.a(d_2.c);
            apiBuilder.a(d_2.b);
            if (hasFileLists) {
                apiBuilder.a((com.google.android.gms.common.api.a_2) com.google.android.gms.drive.a_2.d);
                apiBuilder.a(com.google.android.gms.drive.a_2.c);
            }
            apiBuilder.a(activity.findViewById(android.R.id.content));
            googleApiClient = apiBuilder.b();
        }

        if (googleApiClient.d()) {
            Log.i("GameManager", "Already connected to Google");

            // Fake the connection event
            a((Bundle) null);
        } else if (googleApiClient.e()) {
            Log.i("GameManager", "Already connecting to Google");
        } else if (resolving) {
            Log.i("GameManager", "Resolving issue with connection to Google");
        } else {
            Log.i("GameManager", "Connecting to Google");
            googleApiClient.b();

            // Only one timeout is live at a time; any earlier one is cancelled first. If neither
            // the connected nor the failed handler runs within 30 seconds, onConnectionTimeout
            // runs on the main thread and drops the attempt.
            if (connectionTimeoutTask != null)
                scheduler.removeCallbacks(connectionTimeoutTask);
            scheduler.postDelayed(connectionTimeoutTask =
                    new Runnable() {
                        @Override
                        public void run() {
                            onConnectionTimeout();
                        }
                    }, TimeUnit.SECONDS.toMillis(30));
        }

        // Connecting again cancels a pending disconnect request
        if (disconnectDeferred)
            disconnectDeferred = false;
    }

    /**
     * Never cuts a sync or a resolution short. While awaitingCallback is set it only records
     * disconnectDeferred, and every path that clears awaitingCallback checks that flag and comes back
     * here. With a match session the room is left first, and the disconnect happens in
     * onMatchEnded. With no client, or one that is not connected, nothing happens and no
     * DISCONNECTED event is sent.
     */
    private void disconnect() {
        cancelScheduledDisconnect();

        if (googleApiClient == null || !googleApiClient.d())
            return;

        if (awaitingCallback)
            disconnectDeferred = true;
        else {
            if (matchSession != null) {
                matchSession.leaveRoom(true);
                disconnectAfterSession = true;
            } else {
                Log.i("GameManager", "Disconnecting from Google");
                d_2.i.a(googleApiClient);
                signedIn = false;
                googleApiClient.c();
                notifyListeners(GameListener.GameEvent.DISCONNECTED);
            }
        }
    }

    /**
     * Reuses a BitmapDrawable's own bitmap without copying it. Otherwise the drawable is drawn
     * into a new ARGB_8888 bitmap of its intrinsic size, and a drawable with no intrinsic size,
     * such as -1 by -1, yields a 1x1 bitmap.
     */
    static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null)
                return bitmapDrawable.getBitmap();
        }

        Bitmap bitmap;
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0)
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap will be created of 1x1 pixel
        else
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

        if (bitmap == null)
            Log.e("GameManager", "Could not allocate a bitmap");
        else {
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }

        return bitmap;
    }

    /**
     * Image-loaded callback for the two player icon requests made on connection. A drawable for
     * any other uri is ignored and sends no event.
     */
    @Override
    public void a(android.net.Uri uri, Drawable drawable, boolean isRequestedDrawable) {
        if (uri.equals(playerHiResUri))
            playerHiResIcon = toBitmap(drawable);
        else if (uri.equals(playerIconUri))
            playerIcon = toBitmap(drawable);
        else
            return; // Unknown uri

        notifyListeners(GameListener.GameEvent.PLAYER_INFO_UPDATE);
    }

    /**
     * Created on first use with the activity current at that moment, then reused.
     */
    public ImageManager getImageManager() {
        if (imageManager == null)
            imageManager = ImageManager.a(activity);

        return imageManager;
    }

    /**
     * Connected handler. It cancels the timeout, marks the player signed in, loads player info and
     * icons and sends CONNECTED. It then handles an invitation passed in the hint, re-registers
     * for invitations, and flushes queued achievements, scores and events before starting a file
     * sync.
     */
    @Override
    public void a(Bundle connectionHint) {
        Log.i("GameManager", "Connected to Google");

        if (connectionTimeoutTask != null)
            scheduler.removeCallbacks(connectionTimeoutTask);

        if (activity != null)
            d_2.a(googleApiClient, activity.findViewById(android.R.id.content));

        signedIn = true;
        // A later connection failure is only logged, with no resolution screen or dialog, until
        // applySignInPreference turns sign-in on again.
        resolveOnFailure = false;
        // Makes the first sync of this connection request a metadata sync before listing.
        metaDataRequested = false;

        // Get player info
        h_2 player = d_2.l.a(googleApiClient);
        playerId = player.b();
        playerName = player.c();
        // An empty name becomes null, which makes getSyncDirectory use the root of the files
        // directory.
        if (playerName != null && playerName.length() == 0)
            playerName = null;

        playerIcon = null;
        playerIconUri = player.h();
        // Icons load asynchronously into a(uri, drawable, ...). Each arriving icon sends
        // PLAYER_INFO_UPDATE after CONNECTED has already been sent.
        if (playerIconUri != null)
            getImageManager().a(this, playerIconUri);
        playerHiResIcon = null;
        playerHiResUri = player.g();
        if (playerHiResUri != null)
            getImageManager().a(this, playerHiResUri);
        notifyListeners(GameListener.GameEvent.CONNECTED);

        // Handle connection hint
        if (connectionHint != null) {
            com.google.android.gms.games.multiplayer.Invitation invitation = connectionHint.getParcelable("invitation");

            if (invitation != null) {
                // Accepting first means listeners get STARTING_MULTI_PLAYER and then INVITED.
                acceptInvitation(invitation);
                notifyListeners(GameListener.GameEvent.INVITED);
            }
        }

        // Register for invitations
        if (activity != null)
            d_2.i.a(googleApiClient, this);

        // Updates queued while signed out are sent only now, after the client is connected.
        submitAchievements();
        submitScores();
        submitEvents();
        syncFiles();
    }

    /**
     * Runs on the main thread, so the connected or failed handler's removeCallbacks always stops
     * it.
     */
    private void onConnectionTimeout() {
        // The attempt is treated as failed: listeners get FAILED. Clearing the field means the
        // handlers do not try to remove a task that has already run.
        Log.e("GameManager", "Connection timed out");
        connectionTimeoutTask = null;
        googleApiClient.c();
        notifyListeners(GameListener.GameEvent.FAILED);
    }

    /**
     * Suspension handler. signedIn is cleared, so public update calls queue their work until the
     * next connected callback flushes it.
     */
    @Override
    public void a(int cause) {
        signedIn = false;
        Log.i("GameManager", "Google connection suspended");
        notifyListeners(GameListener.GameEvent.SUSPENDED);
    }

    /**
     * Failure handler. The timeout is cancelled first. If resolveOnFailure is set, a resolvable
     * failure opens the resolution screen with request code 140. Otherwise FAILED is sent and an
     * error dialog is shown with request code 41.
     */
    @Override
    public void a(com.google.android.gms.common.a_2 connectionResult) {
        if (connectionTimeoutTask != null)
            scheduler.removeCallbacks(connectionTimeoutTask);

        if (resolving) {
            Log.i("GameManager", "Connection failed while resolving");
        } else {
            Log.i("GameManager", "Google connection failed : " + connectionResult.toString());

            if (resolveOnFailure) {
                // Try to resolve problem
                if (connectionResult.a()) {
                    try {
                        // Both flags stay set until onActivityResult sees request code 140 and
                        // calls resetResolution, or the screen can't open. Until then connect() will not retry, and
                        // disconnect() defers.
                        awaitingCallback = true;
                        resolving = true;
                        if (activity != null) {
                            Log.i("GameManager", "Opening activity to resolve Google connection issues");
                            connectionResult.a(activity, 140);
                        } else {
                            Log.e("GameManager", "No activity available to start resolution activity");
                            resetResolution();
                        }
                    } catch (IntentSender.SendIntentException e) {
                        // The resolution intent could not be started
                        Log.e("GameManager", "Failed to start resolution activity : " + e.toString());
                        resetResolution();
                    }
                } else {
                    // Prevents a second dialog on the next failure. Only the applySignInPreference
                    // path that turns sign-in on sets the flag again.
                    resolveOnFailure = false;

                    notifyListeners(GameListener.GameEvent.FAILED);

                    if (activity != null) {
                        Log.e("GameManager", "Showing Google connection error dialog");
                        com.google.android.gms.common.c.a().a(activity, connectionResult.c(), 41);
                    } else {
                        Log.e("GameManager", "No activity available to show google connection error dialog");
                    }
                }
            }
        }
    }

    /**
     * Returns 0 when nothing here handled the request, otherwise a result code for the caller. For
     * request 140, OK gives 140, 10001 gives 143 and every other code gives -10. Requests 141 and
     * 142 give 141. Request 143 gives 144 with a new match session, or 142 if cancelled.
     */
    public int onActivityResult(int requestCode, int resultCode, Intent data) {
        int result = 0;

        if (matchSession != null) {
            // A non-zero answer from the session means it consumed the result, and the switch
            // below is skipped.
            result = matchSession.handleActivityResult(requestCode, resultCode, data);

            if (result != 0)
                return result;
        }

        switch (requestCode) {
            // The Google Play Services connection resolution result
            case 140:
                // Runs before the resultCode switch so the connect() calls below are not blocked
                // by the resolving flag.
                resetResolution();

                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Log.i("GameManager", "Resolution : Okay. Reconnecting");
                        connect();
                        result = 140;
                        break;

                    case Activity.RESULT_CANCELED:
                        Log.i("GameManager", "Resolution : User Cancelled");
                        // A cancel turns auto sign-in off and saves "false", so later launches do
                        // not reopen the resolution screen.
                        disableSignIn();
                        result = -10;
                        break;

                    case 10001:
                        Log.i("GameManager", "Resolution : Reconnecting");
                        connect();
                        result = 143;
                        break;

                    case 10002:
                        Log.i("GameManager", "Resolution : Sign in Failed");
                        result = -10;
                        break;

                    case 10003:
                        Log.i("GameManager", "Resolution : License Failed");
                        result = -10;
                        break;

                    case 10004:
                        Log.i("GameManager", "Resolution : App Misconfigured");
                        result = -10;
                        break;

                    case GamesActivityResultCodes.RESULT_LEFT_ROOM:
                        Log.i("GameManager", "Resolution : Left Room");
                        result = -10;
                        break;

                    case 10006:
                        Log.i("GameManager", "Resolution : Network Failure");
                        result = -10;
                        break;

                    case 10007:
                        Log.i("GameManager", "Resolution : Send Request Failed");
                        result = -10;
                        break;

                    case 10008:
                        Log.i("GameManager", "Resolution : Invalid Room");
                        result = -10;
                        break;

                    default:
                        Log.i("GameManager", "Resolution : Unknown failure");
                        // Unknown result codes also turn sign-in off, like a cancel. The named
                        // failure codes above only return -10.
                        disableSignIn();
                        result = -10;
                        break;
                }
                break;

            case 141:
            case 142:
                // Leader board or achievement requests
                result = 141;
                break;

            case 143:
                // Real time invite inbox request
                if (resultCode == Activity.RESULT_OK) {
                    // Start the multiplayer session
                    matchSession = new RealTimeMultiplayerSession(this, data, maxPlayers);
                    result = 144;
                } else {
                    Log.i("GameManager", "User Cancelled Invites");
                    result = 142;
                }
                break;
        }

        return result;
    }

    public boolean isSignedIn() {
        return signedIn;
    }

    private void notifyListeners(GameListener.GameEvent event) {
        for (GameListener listener : listeners)
            listener.onGameEvent(event);
    }

    public void addListener(GameListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(GameListener listener) {
        listeners.remove(listener);
    }

    /**
     * Clearing disconnectDeferred means a stop followed quickly by a start does not disconnect
     * when a pending sync finishes.
     */
    public void onActivityStarted(Activity activity) {
        Log.i("GameManager", "Activity started : " + activity.getClass().getName());
        this.activity = activity;
        disconnectDeferred = false;

        cancelScheduledDisconnect();

        if (isAutoSignInEnabled())
            connect();
    }

    public boolean hasMatchSession() {
        return matchSession != null;
    }

    /**
     * Used when the activity stops during a match, so a short trip out of the app does not end the
     * match. Runs on the main thread after 180 seconds. An activity start or resume,
     * setActivity, or the match ending cancels it.
     */
    private void scheduleDisconnect() {
        // Disconnect after 3 minutes
        cancelScheduledDisconnect();
        Log.i("GameManager", "Scheduling disconnect " + 180 + " seconds from now");
        scheduler.postDelayed(disconnectTask =
                new Runnable() {
                    @Override
                    public void run() {
                        Log.i("GameManager", "Executing scheduled disconnect");
                        disconnect();
                    }
                }, TimeUnit.SECONDS.toMillis(180));
    }

    private void cancelScheduledDisconnect() {
        if (disconnectTask != null) {
            Log.i("GameManager", "Cancelling scheduled disconnect");
            scheduler.removeCallbacks(disconnectTask);
            disconnectTask = null;
        }
    }

    /**
     * Only the tracked activity matters, and only while signed in. The call made here is the same
     * one disconnect makes before disconnecting, and the matching call with this is repeated on
     * resume.
     */
    public void onActivityPaused(Activity activity) {
        Log.i("GameManager", "Activity paused : " + activity.getClass().getName());

        if (activity == this.activity && signedIn)
            d_2.i.a(googleApiClient);
    }

    /**
     * During a match the disconnect is delayed by 180 seconds. Otherwise disconnect runs now, and
     * it is deferred if a sync or resolution is waiting.
     */
    public void onActivityStopped(Activity activity) {
        Log.i("GameManager", "Activity stopped : " + activity.getClass().getName());

        if (activity == this.activity) {
            if (hasMatchSession())
                scheduleDisconnect();
            else
                disconnect();
        }
    }

    /**
     * Becomes the tracked activity, cancels any deferred or scheduled disconnect, and repeats the
     * call made after connecting with this as its argument.
     */
    public void onActivityResumed(Activity activity) {
        Log.i("GameManager", "Activity resumed : " + activity.getClass().getName());
        this.activity = activity;
        disconnectDeferred = false;

        cancelScheduledDisconnect();

        // Register for invitations again
        if (signedIn)
            d_2.i.a(googleApiClient, this);
    }

    /**
     * Does nothing without an activity. Turning sign-in on also sets resolveOnFailure again, so a
     * failed attempt can open a resolution screen. Turning it off makes the d_2.b call first if
     * connected, then disconnects.
     */
    public void applySignInPreference() {
        if (activity != null) {
            if (isAutoSignInEnabled()) {
                resolveOnFailure = true;
                connect();
            } else {
                if (googleApiClient.d()) {
                    Log.i("GameManager", "Signing out of Google Play Games");
                    d_2.b(googleApiClient);
                }

                disconnect();
            }
        }
    }

    public boolean isAutoSignInEnabled() {
        return autoSignIn;
    }

    /**
     * Decides from the stored preference, not the autoSignIn field. For example, stored "true"
     * becomes "false", autoSignIn becomes false and the client disconnects; any other stored value
     * becomes "true" and connects.
     */
    public void toggleSignIn(Activity activity) {
        this.activity = activity;

        if (LocalPreferences.forDirectory(activity.getFilesDir()).get("connect_to_google_play").equalsIgnoreCase("true")) {
            autoSignIn = false;
            LocalPreferences.forDirectory(activity.getFilesDir()).put("connect_to_google_play", "false");
        } else {
            autoSignIn = true;
            LocalPreferences.forDirectory(activity.getFilesDir()).put("connect_to_google_play", "true");
        }

        applySignInPreference();
    }

    /**
     * Without an activity the preference is not saved, and applySignInPreference does nothing, so
     * only the in-memory flag changes.
     */
    public void disableSignIn() {
        autoSignIn = false;
        if (activity != null)
            LocalPreferences.forDirectory(activity.getFilesDir()).put("connect_to_google_play", "false");
        applySignInPreference();
    }

    /**
     * Starts the sync chain when suffixes were set. Both flags are set first, so disconnect waits
     * for the chain. The first sync after a connection reaches fileListCallback through
     * metaDataSyncCallback, and later ones go to it directly.
     */
    private void syncFiles() {
        if (hasFileLists) {
            if (syncInProgress)
                Log.w("GameManager", "File sync already in progress aborting this one.");
            else {
                syncInProgress = true;
                awaitingCallback = true;

                if (metaDataRequested)
                    com.google.android.gms.drive.a_2.e.b(googleApiClient).a(googleApiClient).a(fileListCallback);
                else {
                    Log.i("GameManager", "Requesting meta data synchronization");
                    com.google.android.gms.drive.a_2.e.c(googleApiClient).a(metaDataSyncCallback);
                    metaDataRequested = true;
                }
            }
        }
    }

    /**
     * Sends each queued update according to its steps value and records unlocks and step counts,
     * so later direct calls skip repeats. The queue is cleared only after all calls are issued.
     */
    private void submitAchievements() {
        if (pendingAchievements.size() > 0) {
            for (AchievementUpdate update : pendingAchievements) {
                if (update.steps < 0) {
                    // Increment by the given number of steps
                    d_2.f.a(googleApiClient, update.achievementId, -(update.steps));
                    Log.i("GameManager", "Incrementing achievement  : " + update.achievementId);
                } else if (update.steps == 0) {
                    // Unlock
                    d_2.f.a(googleApiClient, update.achievementId);
                    unlockedAchievements.add(update.achievementId);
                    Log.i("GameManager", "Unlocking achievement  : " + update.achievementId);
                } else {
                    d_2.f.b(googleApiClient, update.achievementId, update.steps);
                    achievementSteps.put(update.achievementId, update.steps);
                    Log.i("GameManager", String.format(Locale.US, "Setting achievement steps to %d : ", update.steps) + update.achievementId);
                }
            }
            pendingAchievements.clear();
        }
    }

    /**
     * Queued scores are posted as given. The separate increment chain for pendingLeaderboards is
     * started only when no entry of it is outstanding.
     */
    private void submitScores() {
        if (pendingScores.size() > 0) {
            for (LeaderboardScore score : pendingScores) {
                d_2.h.a(googleApiClient, score.leaderboardId, score.score);
                Log.i("GameManager", String.format(Locale.US, "Posting leader board score of %d : ", score.score) + score.leaderboardId);
            }
            pendingScores.clear();
        }

        if (pendingLeaderboards.size() > 0 && currentLeaderboard == null)
            submitNextLeaderboardScore();
    }

    private void submitEvents() {
        if (pendingEvents.size() > 0) {
            for (EventIncrement increment : pendingEvents) {
                d_2.g.a(googleApiClient, increment.eventId, increment.increment);
                Log.i("GameManager", String.format(Locale.US, "Incrementing event %d step(s) : ", increment.increment) + increment.eventId);
            }
            pendingEvents.clear();
        }
    }

    /**
     * The signed-in check uses the tracked activity, but the screen starts from the given one. Its
     * result returns 141 from onActivityResult.
     */
    public void showAchievements(Activity activity) {
        if (this.activity != null && isSignedIn())
            activity.startActivityForResult(d_2.f.a(googleApiClient), 141);
    }

    /**
     * Ignored without an activity or with auto sign-in off. An already unlocked id is skipped.
     * Before connection, each call queues an entry, because the set is only updated when the queue
     * is submitted.
     */
    public void unlockAchievement(String achievementId) {
        if (activity != null && isAutoSignInEnabled()) {
            if (!unlockedAchievements.contains(achievementId)) {
                if (isSignedIn()) {
                    d_2.f.a(googleApiClient, achievementId);
                    unlockedAchievements.add(achievementId);
                    Log.i("GameManager", "Unlocking achievement  : " + achievementId);
                } else {
                    pendingAchievements.add(new AchievementUpdate(achievementId, 0));
                    connectIfEnabled();
                }
            }
        }
    }

    public void setAchievementSteps(String achievementId, int steps) {
        if (activity != null && isAutoSignInEnabled()) {
            // Sends only when the count differs from the last one recorded. For example, sending 5
            // records 5, a second 5 is skipped, and 6 is sent.
            if (!achievementSteps.containsKey(achievementId) || achievementSteps.get(achievementId) != steps) {
                if (isSignedIn()) {
                    d_2.f.b(googleApiClient, achievementId, steps);
                    achievementSteps.put(achievementId, steps);
                    Log.i("GameManager", String.format(Locale.US, "Setting achievement steps to %d : ", steps) + achievementId);
                } else {
                    pendingAchievements.add(new AchievementUpdate(achievementId, steps));
                    connectIfEnabled();
                }
            }
        }
    }

    /**
     * The player getters return null while auto sign-in is off, even if values from an earlier
     * connection remain.
     */
    public String getPlayerId() {
        return isAutoSignInEnabled() ? playerId : null;
    }

    public String getPlayerName() {
        return isAutoSignInEnabled() ? playerName : null;
    }

    public Bitmap getPlayerIcon() {
        return isAutoSignInEnabled() ? playerHiResIcon : null;
    }

    public Bitmap getPlayerHiResIcon() {
        return isAutoSignInEnabled() ? playerIcon : null;
    }

    /**
     * Null without an activity. With no player name it is the files directory itself; otherwise it
     * is a subdirectory of it named by the player id.
     */
    public File getSyncDirectory() {
        return activity == null ? null : getPlayerName() == null ? activity.getFilesDir() : new File(activity.getFilesDir(), getPlayerId());
    }

    /**
     * Same checks as showAchievements. The result also maps to 141 in onActivityResult.
     */
    public void showLeaderboards(Activity activity) {
        if (this.activity != null && isSignedIn())
            activity.startActivityForResult(d_2.h.a(googleApiClient), 141);
    }

    /**
     * Ignored without an activity or with auto sign-in off. While signed out the score is queued
     * and a connection is started.
     */
    public void submitScore(String leaderboardId, long score) {
        if (activity != null && isAutoSignInEnabled()) {
            if (isSignedIn()) {
                d_2.h.a(googleApiClient, leaderboardId, score);
                Log.i("GameManager", String.format(Locale.US, "Posting leader board score of %d : ", score) + leaderboardId);
            } else {
                pendingScores.add(new LeaderboardScore(leaderboardId, score));
                connectIfEnabled();
            }
        }
    }

    /**
     * Takes one entry at a time and requests its current score. leaderboardScoreCallback then
     * posts the sum and calls back here. An empty list sets currentLeaderboard to null, which ends
     * the chain.
     */
    private void submitNextLeaderboardScore() {
        if (pendingLeaderboards.size() == 0)
            currentLeaderboard = null;
        else {
            currentLeaderboard = pendingLeaderboards.poll();
            Log.d("GameManager", String.format("Requesting score for leader board : %s", currentLeaderboard.leaderboardId));
            d_2.h.a(googleApiClient, currentLeaderboard.leaderboardId, 2, 0).a(leaderboardScoreCallback);
        }
    }

    public void incrementEvent(String eventId) {
        incrementEvent(eventId, 1);
    }

    /**
     * Same gating as submitScore. Queued increments are sent by submitEvents after the next
     * connection.
     */
    public void incrementEvent(String eventId, int increment) {
        if (activity != null && isAutoSignInEnabled()) {
            if (isSignedIn()) {
                d_2.g.a(googleApiClient, eventId, increment);
                Log.i("GameManager", String.format(Locale.US, "Incrementing event %d step(s) : ", increment) + eventId);
            } else {
                pendingEvents.add(new EventIncrement(eventId, increment));
                connectIfEnabled();
            }
        }
    }

    /**
     * Last stage of the sync chain. Files still in filesToUpload go one at a time, either to the
     * existing Drive entry with the same name or to a newly created file. Once the list is empty,
     * the sync time is saved, the metadata buffer released and the sync ended.
     */
    private void uploadNextFile() {
        // Losing the activity ends the sync without saving lastSyncTime, so the next sync plans
        // against the earlier time.
        if (activity == null) {
            syncInProgress = false;
            awaitingCallback = false;
            notifyListeners(GameListener.GameEvent.FILES_SYNCED);

            if (disconnectDeferred)
                disconnect();
        } else {
            if (filesToUpload != null && filesToUpload.size() == 0)
                filesToUpload = null;

            // Upload next file
            if (filesToUpload != null) {
                currentFileName = filesToUpload.firstElement();
                currentDriveFile = null;
                for (com.google.android.gms.drive.i file : driveFiles) {
                    if (file.e().equals(currentFileName)) {
                        currentDriveFile = file;
                        break;
                    }
                }

                if (currentDriveFile != null)
                    currentDriveFile.c().a().a(googleApiClient, 536870912, uploadProgressListener).a(startExistingUploadCallback);
                else
                    com.google.android.gms.drive.a_2.e.a(googleApiClient).a(startUploadCallback); // Create a new file to upload
            } else {
                // Stored per player id, the same key buildSyncPlan reads, so each player's saves
                // have their own last-sync time.
                LocalPreferences.forDirectory(activity.getFilesDir()).put("last_google_play_saved_game_sync_" + getPlayerId(), lastSyncTime);

                // Release buffer
                driveFiles = null;
                if (fileMetadataBuffer != null) {
                    fileMetadataBuffer.a();
                    Log.d("GameManager", "File list meta data buffer released");
                }

                syncInProgress = false;
                awaitingCallback = false;
                notifyListeners(GameListener.GameEvent.FILES_SYNCED);

                if (disconnectDeferred)
                    disconnect();
            }
        }
    }

    /**
     * First stage of the chain. Each file is downloaded in turn, and an empty or null list moves
     * on to deletions.
     */
    private void downloadNextFile() {
        if (filesToDownload != null && filesToDownload.size() == 0)
            filesToDownload = null;

        // Download next file from drive
        if (filesToDownload == null)
            deleteNextFile();
        else {
            downloadFile = filesToDownload.firstElement();
            downloadFile.c().a().a(googleApiClient, 268435456, downloadProgressListener).a(downloadContentsCallback);
        }
    }

    /**
     * Second stage. Each file is deleted in turn, and an empty or null list moves on to uploads.
     */
    private void deleteNextFile() {
        if (filesToDelete != null && filesToDelete.size() == 0)
            filesToDelete = null;

        // Delete next file from drive
        if (filesToDelete == null)
            uploadNextFile();
        else {
            deleteFile = filesToDelete.firstElement();
            deleteFile.c().a().c(googleApiClient).a(deleteCallback);
        }
    }

    /**
     * Uses the text after the last dot. For example "slot1.sav" gives "sav"; a name with no dot is
     * compared whole, and "." splits into nothing and returns false.
     */
    private boolean isUploadable(String fileName) {
        String[] dotSegments = fileName.split("\\.");

        if (dotSegments.length == 0)
            return false;

        String suffix = dotSegments[dotSegments.length - 1];

        return uploadSuffixes.contains(suffix);
    }

    private boolean isDownloadable(String fileName) {
        String[] dotSegments = fileName.split("\\.");

        if (dotSegments.length == 0)
            return false;

        String suffix = dotSegments[dotSegments.length - 1];

        return downloadSuffixes.contains(suffix);
    }

    /**
     * Plans the sync from the listing. Drive copies that share a name are reduced to the newest,
     * and the rest are deleted. Each remaining file is then placed in the download, delete or
     * upload list, and local files missing from Drive are added for upload. downloadNextFile then
     * starts the chain.
     */
    private void buildSyncPlan() {
        if (activity == null) {
            syncInProgress = false;
            awaitingCallback = false;
            notifyListeners(GameListener.GameEvent.FILES_SYNCED);

            if (disconnectDeferred)
                disconnect();
        } else {
            // Get the last sync date time
            String lastSyncString = LocalPreferences.forDirectory(activity.getFilesDir()).get("last_google_play_saved_game_sync_" + getPlayerId());

            // Get local file list
            lastSyncTime = Dates.FORMAT.format(new Date());
            // If the directory is missing and cannot be created, the sync ends here with
            // FILES_SYNCED.
            if (!getSyncDirectory().exists() && !getSyncDirectory().mkdir()) {
                syncInProgress = false;
                awaitingCallback = false;
                notifyListeners(GameListener.GameEvent.FILES_SYNCED);

                if (disconnectDeferred)
                    disconnect();
            } else {
                // Only files with an upload suffix are considered on the local side.
                String[] fileArray = getSyncDirectory().list(new FilenameFilter() {
                    @Override
                    public boolean accept(File directory, String fileName) {
                        return isUploadable(fileName);
                    }
                });
                SynchronizedLinkedList<String> localFiles = new SynchronizedLinkedList<>();
                Collections.addAll(localFiles, fileArray);

                filesToDownload = new Vector<>();
                filesToDelete = new Vector<>();
                filesToUpload = new Vector<>();
                HashMap<String, com.google.android.gms.drive.i> nameOrganizedBuffer = new HashMap<>();
                for (com.google.android.gms.drive.i driveFile : driveFiles) {
                    String name = driveFile.e();

                    // Only include files that are uploadable
                    if (isUploadable(name)) {
                        // Check for duplicate file
                        if (nameOrganizedBuffer.containsKey(name)) {
                            // Get newest file
                            if (driveFile.d().compareTo(nameOrganizedBuffer.get(name).d()) > 0) {
                                filesToDelete.add(nameOrganizedBuffer.get(name));
                                nameOrganizedBuffer.put(name, driveFile);
                            } else
                                filesToDelete.add(driveFile);
                        } else
                            nameOrganizedBuffer.put(name, driveFile);
                    }
                }

                for (com.google.android.gms.drive.i driveFile : nameOrganizedBuffer.values()) {
                    String name = driveFile.e();

                    // Downloadable files are named by their date time
                    if (isDownloadable(name)) {
                        // The name without its final suffix must be exactly 15 characters. It is
                        // compared with the stored last-sync string as text.
                        String nameTime = name.substring(0, name.lastIndexOf('.'));

                        if (nameTime.length() != 15)
                            filesToDelete.add(driveFile); // Delete files that don't have a date time on them
                        else if (lastSyncString != null && lastSyncString.length() != 0 && lastSyncString.compareTo(nameTime) >= 0) {
                            if (!localFiles.contains(name))
                                filesToDelete.add(driveFile); // Not after the last sync and gone locally so delete it
                        } else {
                            if (!localFiles.contains(name))
                                filesToDownload.add(driveFile); // After the last sync so download if it doesn't exist
                        }
                    } else {
                        // Other files are compared by modification time. The Modified property
                        // written on upload is preferred over d() when present and parseable.
                        if (!localFiles.contains(name))
                            filesToDownload.add(driveFile); // Always download files that don't exist
                        else {
                            // Check for local file modification to determine action
                            Date localModifiedDate = new Date(new File(getSyncDirectory(), name).lastModified());
                            Date driveModifiedDate = driveFile.d();

                            // Get drive file modified Date if it has a modified date
                            Map<com.google.android.gms.drive.metadata.a_2, String> metaDataMap = driveFile.b();
                            if (metaDataMap.containsKey(MODIFIED_TIME_KEY)) {
                                try {
                                    driveModifiedDate = Dates.FORMAT.parse(metaDataMap.get(MODIFIED_TIME_KEY));
                                } catch (ParseException e) {
                                    Log.e("GameManager", "Date format parse failed : " + e.toString());
                                }
                            }

                            // Equal dates mean the file is in step, and nothing is queued for it.
                            if (driveModifiedDate.compareTo(localModifiedDate) > 0)
                                filesToDownload.add(driveFile); // Google drive has a newer version than local
                            else if (driveModifiedDate.compareTo(localModifiedDate) < 0)
                                filesToUpload.add(name); // Google drive has an older version than local
                        }
                    }
                }

                // Check if local files don't exist on google drive
                for (String name : fileArray) {
                    if (!nameOrganizedBuffer.containsKey(name))
                        filesToUpload.add(name);
                }

                downloadNextFile();
            }
        }
    }

    /**
     * Flushes the queues and resyncs when signed in, otherwise connects, and the connected handler
     * does the same work.
     */
    public void retrySync() {
        if (activity != null && isAutoSignInEnabled()) {
            if (isSignedIn()) {
                submitAchievements();
                submitScores();
                submitEvents();
                syncFiles();
            } else
                connect();
        }
    }

    @Override
    public void a(com.google.android.gms.games.multiplayer.Invitation invitation) {
        Log.i("GameManager", "Invitation received from " + invitation.d().f());
        for (GameListener listener : listeners)
            listener.onInvitationReceived(invitation);
    }

    @Override
    public void c(String invitationId) {
        Log.i("GameManager", "Invitation canceled");
        notifyListeners(GameListener.GameEvent.MULTI_PLAYER_CANCELED);
    }

    /**
     * Replaces any current matchSession with the new one.
     */
    public void acceptInvitation(com.google.android.gms.games.multiplayer.Invitation invitation) {
        Log.i("GameManager", "Invitation accepted");
        matchSession = new RealTimeMultiplayerSession(this, invitation);
        notifyListeners(GameListener.GameEvent.STARTING_MULTI_PLAYER);
    }

    /**
     * Listeners are told before the decline call for the invitation's c() id is made.
     */
    public void declineInvitation(com.google.android.gms.games.multiplayer.Invitation invitation) {
        Log.i("GameManager", "Invitation declined");
        notifyListeners(GameListener.GameEvent.MULTI_PLAYER_CANCELED);
        d_2.k.a(googleApiClient, invitation.c());
    }

    /**
     * Only works when signed in. The chosen players arrive in onActivityResult under request code
     * 143.
     */
    public void startInviteInbox(Activity activity, int minPlayers, boolean mustInvite) {
        if (isSignedIn()) {
            Log.i("GameManager", "Starting multiplayer invite activity");
            this.activity = activity;
            activity.startActivityForResult(d_2.k.a(googleApiClient, 1, minPlayers, mustInvite), 143);
        }
    }

    /**
     * Replaces any current session and returns the new one to the caller.
     */
    public RealTimeMultiplayerSession startMultiplayer(Activity activity, Collection<String> invitees) {
        Log.i("GameManager", "Starting multiplayer game");
        this.activity = activity;
        matchSession = new RealTimeMultiplayerSession(this, invitees);
        return matchSession;
    }

    /**
     * Results from an older session are ignored. Clearing the session cancels the delayed
     * disconnect, and a disconnect that was waiting on the room being left runs now.
     */
    public void onMatchEnded(RealTimeMultiplayerSession session) {
        if (session == matchSession) {
            matchSession = null;
            cancelScheduledDisconnect();

            if (disconnectAfterSession) {
                disconnectAfterSession = false;
                disconnect();
            }
        }
    }

    /**
     * Events arrive through onGameEvent, and incoming invitations through onInvitationReceived.
     */
    public interface GameListener {
        void onGameEvent(GameEvent event);

        void onInvitationReceived(com.google.android.gms.games.multiplayer.Invitation invitation);

        enum GameEvent {
            CONNECTED,
            PLAYER_INFO_UPDATE,
            FILES_SYNCED,
            SUSPENDED,
            DISCONNECTED,
            FAILED,
            STARTING_MULTI_PLAYER,
            INVITED,
            MULTI_PLAYER_CANCELED
        }
    }

    /**
     * In pendingScores the score is posted as given; in pendingLeaderboards it is added to the
     * player's current score.
     */
    private static class LeaderboardScore {
        public String leaderboardId;
        public long score;

        public LeaderboardScore(String id, long score) {
            leaderboardId = id;
            this.score = score;
        }
    }

    private static class EventIncrement {
        public String eventId;
        public int increment;

        public EventIncrement(String id, int increment) {
            eventId = id;
            this.increment = increment;
        }
    }

    /**
     * steps of zero means unlock, a positive value is the count to set, and a negative value is an
     * increment by its magnitude.
     */
    private static class AchievementUpdate {
        public String achievementId;
        public int steps;

        public AchievementUpdate(String id, int steps) {
            achievementId = id;
            this.steps = steps;
        }
    }
}
