package com.CyreLin.FinalFlightColonies.player;

import android.content.res.Resources;
import android.util.Log;

import com.CyreLin.FinalFlightColonies.R;
import com.CyreLin.FinalFlightColonies.Game.Difficulty;
import com.CyreLin.FinalFlightColonies.player.TutorialManager.TutorialMode;
import com.CyreLin.billing.GameManager;
import com.CyreLin.util.Clock;
import com.CyreLin.util.DataObject;
import com.CyreLin.util.Dates;
import com.CyreLin.util.SynchronizedHashtable;
import com.CyreLin.util.SynchronizedLinkedList;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

/**
 * Represents the persistent data of the player.
 * <p>
 * This class loads the user stats (level, games, credits, etc.) from the player file and saves them back.
 */
public strictfp class PersistentPlayer {
    private int r_level;                 // Current player level.
    private int r_nextGame;              // Number used for the id of the next game the player starts.
    private int r_gamesPlayed;           // Number of lifetime games the user has played.
    private int r_gamesWon;              // Number of lifetime games the user has won.
    private int r_credits;               // Total available credits the player has.
    private final SynchronizedLinkedList<TutorialMode> disabledTutorials;       // When a tutorial is disabled, it is added to this list.
    private SynchronizedHashtable<Difficulty, Integer> scores;          // Total scores for each difficulty level.
    private SynchronizedLinkedList<String> pendingGames;        // Ids of games that were started, but whose results have not been recorded yet.
    private Date lastPost;               // The last time score / result data was posted.
    private SynchronizedHashtable<String, Integer> achievements; // Used to track the number of times certain achievement based actions occur.
    private File saveFile;
    private long lastSaveTime;

    private Runnable saveTask = new Runnable() {
        @Override
        public void run() {
            save();
        }
    };

    // Initialized to minimum values and empty lists and dates.
    private PersistentPlayer() {
        r_level = 1;
        r_nextGame = 1;
        r_gamesPlayed = 0;
        r_gamesWon = 0;
        r_credits = 0;
        disabledTutorials = new SynchronizedLinkedList<TutorialMode>();
        scores = new SynchronizedHashtable<Difficulty, Integer>();
        pendingGames = new SynchronizedLinkedList<String>();
        lastPost = null;
        achievements = new SynchronizedHashtable<String, Integer>();
        saveFile = null;
        lastSaveTime = 0L;
    }

    // Loads the saved data from the specified data file.
    public PersistentPlayer(File newSaveFile) {
        // Defaults come first, so a null, missing or unreadable file still gives a level-1 player
        // with empty lists.
        this();
        Exception error;

        saveFile = newSaveFile;

        if(saveFile != null) {
            try {
                // Load the user data and check the version.
                DataObject userData = DataObject.load(saveFile, "current.player");
                // Only version 2 is accepted. Any other version throws InvalidValueException, and
                // the catches below handle it.
                if (userData.getInt("version") == 2) {
                    // Load the individual user elements.
                    r_level = userData.getInt("level");
                    r_nextGame = userData.getInt("nextGame");
                    r_gamesPlayed = userData.getInt("gamesPlayed");
                    r_gamesWon = userData.getInt("gamesWon");
                    // Credits default to 0 when missing.
                    if (userData.has("credits"))
                        r_credits = userData.getInt("credits");
                    else
                        r_credits = 0;
                    // If the tutorial flag is false, that means it has been disabled.
                    if (userData.has("tutorial") && !userData.getBoolean("tutorial"))
                        disabledTutorials.add(TutorialMode.BASIC);
                    // Add the stored ids to the list of disabled tutorials.
                    if (userData.has("DisabledTutorials")) {
                        for (DataObject disabledTutorialData : userData.getChild("DisabledTutorials")) {
                            // Tutorials are stored by enum ordinal, so reordering TutorialId
                            // changes what old files mean. An ordinal out of range throws
                            // ArrayIndexOutOfBoundsException, which none of the catches below
                            // handle.
                            disabledTutorials.add(TutorialMode.values()[disabledTutorialData.getIntValue()]);
                        }
                    }
                    // Load the stored score information.
                    for (DataObject scoreData : userData.getChild("scores")) {
                        // Difficulties are stored by ordinal too, with the same rules as the
                        // tutorial ids above.
                        scores.put(Difficulty.values()[scoreData.getInt("level")], scoreData.getInt("value"));
                    }
                    // Load the ids of games that have been started, but whose results have not been recorded.
                    pendingGames.clear();
                    for (DataObject pendingGameData : userData.getChild("pendingGames")) {
                        // Integer ids are formatted with Locale.US, the same way startGame builds
                        // numeric ids, so equals() matches them later.
                        if (pendingGameData.getType() == DataObject.ValueType.INTEGER) {
                            // Game ids may be stored as integers or as strings.
                            pendingGames.add(String.format(Locale.US, "%d", pendingGameData.getIntValue()));
                        }
                        else
                            pendingGames.add(pendingGameData.getStringValue());
                    }
                    // Load the achievement counts.
                    achievements.clear();
                    for (DataObject achievementData : userData.getChild("achievements"))
                        achievements.put(achievementData.name, achievementData.getIntValue());
                    // Load the date that score and result data was last posted.
                    if (userData.has("lastPost")) {
                        try {
                            lastPost = Dates.FORMAT.parse(userData.getString("lastPost"));
                        }
                        catch (ParseException e) {
                            Log.e("PersistentPlayer", "Invalid date format : " + e.toString());
                            // A bad date is dropped. save() then omits lastPost, so the bad value
                            // is not written back.
                            lastPost = null;
                        }
                    }

                    lastSaveTime = Clock.currentMillis();
                    return;
                }
                else
                    throw new DataObject.InvalidValueException(String.format(Locale.US, "Invalid version %d. Should be %d", userData.getInt("version"), 2));
            }
            catch(DataObject.JsonParseException parseError) {
                error = parseError;
            }
            catch(DataObject.InvalidValueException valueError) {
                error = valueError;
            }
            catch(DataObject.BadFormatException formatError) {
                error = formatError;
            }
            catch(IOException ioError) {
                error = ioError;
            }

            // Reaching here means loading failed. Fields assigned before the failure keep their
            // loaded values, and the rest keep the defaults. lastSaveTime stays 0, so the next
            // saveIfStale writes at once.
            Log.w("PersistentPlayer", "Failed to load persistent player : " + error.toString());
        }
    }

    public void registerAchievement(String id) {
        // Unlocks only on the first call for an id. The stored 0 marks it as registered, so later
        // calls do nothing.
        if(!achievements.containsKey(id)) {
            GameManager.getInstance().unlockAchievement(id);
            achievements.put(id, 0);

            saveIfStale();
        }
    }

    public void incrementAchievement(String id) {
        if(achievements.containsKey(id))
            achievements.put(id, achievements.get(id) + 1);
        else
            achievements.put(id, 1);

        // Sends the running total, not the increment. An id that was never seen starts at 1.
        GameManager.getInstance().setAchievementSteps(id, achievements.get(id));
        saveIfStale();
    }

    // Called when a game is started. Records the pending game, so that it isn't lost if the application stops before the game result is recorded.
    public String startGame(String gameName) {
        String result;

        if(gameName == null) {
            result = String.format(Locale.US, "%d", r_nextGame++);
        }
        else {
            result = String.format(Locale.US, "%s_%d", gameName, r_nextGame++);
        }

        // Keeps the counter below 1073741822 so the increment cannot run past the int range from
        // here. Once the id just issued is 1073741821, the next id is 1, so ids can repeat after a
        // wrap.
        if(r_nextGame >= 1073741822)
            r_nextGame = 1;

        pendingGames.add(result);
        // Saved at once so the pending id survives if the app stops before recordGameResult.
        save();

        return result;
    }

    // Makes sure the pendingGames list has an entry for the game being played.
    public void addPendingGame(String gameId) {
        boolean gameExists = false;

        // Linear scan so the same id is never listed twice.
        for(String gameIdEntry : pendingGames) {
            if(gameIdEntry.equals(gameId)) {
                gameExists = true;
                break;
            }
        }

        if(!gameExists) {
            pendingGames.add(gameId);
            save();
        }
    }

    // Removes the pending game. Returns false if it was not pending.
    private boolean removePendingGame(String gameId) {
        String existingGame = null;

        // Look for the game id.
        for(String pendingGameId : pendingGames) {
            if(pendingGameId.equals(gameId)) {
                existingGame = pendingGameId;
                break;
            }
        }

        if(existingGame == null) {
            Log.i("PersistentPlayer", String.format("Game %s already posted", gameId));
            // The false return is what lets recordGameResult count each game id only once.
            return false;
        }

        // Remove the game if found.
        pendingGames.remove(existingGame);

        return true;
    }

    public void finishPendingGame(String gameId) {
        removePendingGame(gameId);
        save();
    }

    public void onGameEnded() {
    }

    // Records the result of a finished game, updating statistics, scores and achievements.
    public void recordGameResult(Resources resources, String finishingGameId, Difficulty difficulty, int totalScore, int earnedCredits, int playerCount, int solarSystems) {
        // Key off the game id to make sure to record every game only once.
        if(finishingGameId == null || removePendingGame(finishingGameId)) {
            // Training games never change the lifetime counters, scores or credits.
            if (difficulty != Difficulty.TRAINING)
                r_gamesPlayed++;

            // Any positive earnedCredits counts as a win. The same value is added to credits.
            if (difficulty != Difficulty.TRAINING && earnedCredits > 0f) {
                r_gamesWon++;

                if (scores.containsKey(difficulty))
                    scores.put(difficulty, scores.get(difficulty) + totalScore);
                else
                    scores.put(difficulty, totalScore);
                r_credits += earnedCredits;

                // Submit the updated total score to the leaderboard.
                switch (difficulty) {
                    case MULTIPLAYER:
                        GameManager.getInstance().submitScore(resources.getString(R.string.leaderboard_total_score_multiplayer), scores.get(difficulty).longValue());
                        break;
                    case EASY:
                        GameManager.getInstance().submitScore(resources.getString(R.string.leaderboard_total_score_easy), scores.get(difficulty).longValue());
                        break;
                    case MEDIUM:
                        GameManager.getInstance().submitScore(resources.getString(R.string.leaderboard_total_score_medium), scores.get(difficulty).longValue());
                        break;
                    case HARD:
                        GameManager.getInstance().submitScore(resources.getString(R.string.leaderboard_total_score_hard), scores.get(difficulty).longValue());
                        break;
                }

                // Only exactly 20, 30 or 40 systems unlock an achievement. Other counts unlock
                // nothing.
                switch(solarSystems) {
                    case 20:
                        GameManager.getInstance().unlockAchievement(resources.getString(R.string.achievement_win_game_with_20_solar_systems));
                        break;
                    case 30:
                        GameManager.getInstance().unlockAchievement(resources.getString(R.string.achievement_win_game_with_30_solar_systems));
                        break;
                    case 40:
                        GameManager.getInstance().unlockAchievement(resources.getString(R.string.achievement_win_game_with_40_solar_systems));
                        break;
                }

                if(difficulty == Difficulty.MULTIPLAYER) {
                    // playerCount 2, 3 and 4 map to the one-, two- and three-opponent
                    // achievements. Other values unlock nothing.
                    switch (playerCount) {
                        case 2:
                            GameManager.getInstance().unlockAchievement(resources.getString(R.string.achievement_win_a_multiplayer_game_with_one_opponent));
                            break;
                        case 3:
                            GameManager.getInstance().unlockAchievement(resources.getString(R.string.achievement_win_a_multiplayer_game_with_two_opponents));
                            break;
                        case 4:
                            GameManager.getInstance().unlockAchievement(resources.getString(R.string.achievement_win_a_multiplayer_game_with_three_opponents));
                            break;
                    }
                }
                else {
                    switch (playerCount) {
                        case 2:
                            GameManager.getInstance().unlockAchievement(resources.getString(R.string.achievement_win_game_with_one_computer_opponent));
                            break;
                        case 3:
                            GameManager.getInstance().unlockAchievement(resources.getString(R.string.achievement_win_game_with_two_computer_opponents));
                            break;
                        case 4:
                            GameManager.getInstance().unlockAchievement(resources.getString(R.string.achievement_win_game_with_three_computer_opponents));
                            break;
                    }
                }

                onGameEnded();
                save();
            }
            else {
                // Losses and training games still save, so removing the pending id is persisted.
                onGameEnded();
                save();
            }
        }
    }

    // Returns true if the specified tutorial has been disabled.
    public boolean isTutorialDisabled(TutorialMode id) {
        return disabledTutorials.contains(id);
    }

    public void enableTutorial(TutorialMode id) {
        disabledTutorials.remove(id);
        save();
    }

    public void disableTutorial(TutorialMode id) {
        // The check keeps each id in the list only once. The file is saved even when nothing
        // changed.
        if(!disabledTutorials.contains(id))
            disabledTutorials.add(id);
        save();
    }

    public int getCredits() {
        return r_credits;
    }

    public boolean addCredits(int credits) {
        r_credits += credits;
        return save();
    }

    public boolean spendCredits(int spent) {
        // Credits are subtracted unconditionally. The return value reports only whether the save
        // succeeded.
        r_credits -= spent;
        return save();
    }

    // Saves on a background thread if nothing was saved yet or the last save is older than 30 seconds.
    private void saveIfStale() {
        // A lastSaveTime of 0 means nothing has been loaded or saved yet. Example: last save at
        // 10000 ms; a call at 35000 does not save, a call at 40001 does. Changes made inside the
        // window wait for the next save.
        if(lastSaveTime == 0L || Clock.currentMillis() - lastSaveTime > 30000L) {
            // save() runs on its own thread, so the caller does not wait for file I/O.
            new Thread(saveTask, "SavePersistentPlayer").start();
        }
    }

    // Writes the player data to the save file. Returns false if there is no save file or writing failed.
    public boolean save() {
        if(saveFile == null)
            return false;

        DataObject userData = new DataObject("PersistentPlayer");

        userData.add("version", 2);
        userData.add("level", r_level);
        userData.add("gamesPlayed", r_gamesPlayed);
        userData.add("gamesWon", r_gamesWon);
        userData.add("nextGame", r_nextGame);
        userData.add("credits", r_credits);
        // Only store the tutorial ids that are disabled.
        DataObject disabledTutorialObject = new DataObject("DisabledTutorials");
        // Holds the list lock while iterating, so concurrent adds or removes wait until the ids
        // are written.
        synchronized(disabledTutorials) {
            for (TutorialMode tutorial : disabledTutorials) {
                // Writes ordinals, which the constructor reads back with TutorialId.values().
                disabledTutorialObject.add("id", tutorial.ordinal());
            }
        }
        userData.add(disabledTutorialObject);
        // Store all of the scores for the user by difficulty.
        DataObject scoresObject = new DataObject("scores");
        synchronized(scores) {
        for(Difficulty difficulty : scores.keySet()) {
            DataObject score = new DataObject("score");
            score.add("level", difficulty.ordinal());
            score.add("value", scores.get(difficulty).intValue());
            scoresObject.add(score);
        }
        }
        userData.add(scoresObject);
        // Store all the pending games.
        DataObject pendingObject = new DataObject("pendingGames");
        synchronized(pendingGames) {
        for(String gameId : pendingGames) {
            // Every id is written as a string. The loader also accepts integer ids.
            pendingObject.add("ID", gameId);
        }
        }
        userData.add(pendingObject);
        // Store the achievement counts.
        DataObject achievementsObject = new DataObject("achievements");
        synchronized(achievements) {
        for(String key : achievements.keySet()) {
            achievementsObject.add(key, achievements.get(key).intValue());
        }
        }
        userData.add(achievementsObject);
        // Store the last post date.
        if(lastPost != null) {
            userData.add("lastPost", Dates.FORMAT.format(lastPost));
        }

        // Set before writing, so a failed write still counts as a recent save for saveIfStale.
        lastSaveTime = Clock.currentMillis();

        try {
            userData.save(saveFile, "current.player");
        }
        catch(IOException saveError) {
            Log.e("PersistentPlayer", "Failed to write current player file");
            // The data built above is dropped. Nothing retries the write.
            return false;
        }

        return true;
    }
}
