/*
 * Holds the whole state of one running game and drives it. Static generators build a galaxy, place
 * the players, record a seed and write a dated save file. load and join rebuild the game from that
 * save or from the host's message through fromData, which must create players before systems and
 * restore their fleets afterwards. update then turns wall-clock time into fixed steps under
 * stepLock, and in multiplayer it advances only when exchangeTurn has every player's commands.
 * Saving copies the state under the same lock, writes a newly dated file and deletes the previous
 * one. SavedGameInfo reads a save back for the lists without building a Game.
 */
package com.CyreLin.FinalFlightColonies;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.CyreLin.FinalFlightColonies.Display.MainRenderer;
import com.CyreLin.FinalFlightColonies.buildings.DefenseStation;
import com.CyreLin.FinalFlightColonies.buildings.Effect;
import com.CyreLin.FinalFlightColonies.buildings.Entity;
import com.CyreLin.FinalFlightColonies.buildings.Planet;
import com.CyreLin.FinalFlightColonies.buildings.Ship;
import com.CyreLin.FinalFlightColonies.buildings.SolarSystem;
import com.CyreLin.FinalFlightColonies.player.ComputerPlayer;
import com.CyreLin.FinalFlightColonies.player.Player;
import com.CyreLin.FinalFlightColonies.player.UpgradeManager;
import com.CyreLin.billing.GameManager;
import com.CyreLin.billing.RealTimeMultiplayerSession;
import com.CyreLin.billing.RealTimeMultiplayerSession.RoomListener.ParticipantEvent;
import com.CyreLin.render.BitmapRepository;
import com.CyreLin.sound.SoundManager;
import com.CyreLin.util.DataObject;
import com.CyreLin.util.Dates;
import com.CyreLin.util.NameLoader;
import com.CyreLin.util.SynchronizedHashtable;
import com.CyreLin.util.SynchronizedLinkedList;
import com.CyreLin.util.Vector2D;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;

/**
 * The game being played: the galaxy of solar systems, every entity in it by id, the players (the
 * one at this device and the others), and the services the model reaches through it (the
 * BitmapRepository, the SoundManager, the random source and, while a screen shows the game, the
 * MainRenderer).
 *
 * The world advances in fixed steps of STEP seconds, so a multiplayer game runs the same steps on
 * every device. In multiplayer the players' commands are exchanged once every framesPerSend steps
 * (a turn) and executed on every device at the same step; until every player's turn has arrived,
 * the game waits.
 *
 * A game lives in a save file in the sync directory, named by the date time it was written
 * ("20240131_235959.galaxy", the name the cloud sync expects of dated files) with the game id
 * inside; each save writes a new file and deletes the one before. New games are generated off the
 * UI thread by generateSinglePlayer / generateMultiPlayer, which write that file and return the
 * id; the game screen then loads the newest file with that id.
 *
 * A multiplayer game listens to its room, so a participant who leaves is announced on the screen.
 */
public strictfp class Game implements RealTimeMultiplayerSession.RoomListener
{
    /**
     * Log tag for every error this class reports; each failure is logged and then turned into a
     * null return.
     */
    private static final String TAG = "Game";

    /**
     * Position in R.array.modes. In BATTLE every player starts with a solar system of its own.
     */
    public enum GameMode
    {
        /**
         * Both modeFromIndex and the mode read in fromData index values() by a stored ordinal.
         * SavedGameInfo uses the same ordinal to index R.array.modes, so the constants and that
         * array must stay in step.
         */
        COLONIZE, BATTLE
    }

    /**
     * Stored by ordinal (saves, PersistentPlayer scores), so the order is fixed. NewGameActivity
     * offers EASY, MEDIUM and HARD only; MULTIPLAYER is set for multiplayer games.
     */
    public enum Difficulty
    {
        /**
         * SavedGameInfo indexes R.array.difficulties with this ordinal, so that array needs one
         * entry per constant, in this order.
         */
        TRAINING, MULTIPLAYER, EASY, MEDIUM, HARD
    }

    /**
     * An R.string id describing why the last generate* call returned null (0 when unknown).
     */
    public static int failureStringId = 0;

    /** Seconds of game time per step. */
    private static final float STEP = 0.05f;
    /** At most this many steps run in one update, so a long stall does not freeze the screen. */
    private static final int MAX_STEPS_PER_UPDATE = 4;
    /**
     * fromData throws InvalidValueException for any other number, so raising this makes every
     * older save unreadable by load, join and the host's galaxy message.
     */
    private static final int SAVE_VERSION = 1;
    /**
     * Appended to the dated name that datedFile builds.
     */
    private static final String SAVE_SUFFIX = ".galaxy";
    /** Systems are placed at least this far apart, as a multiple of the sum of their sizes. */
    private static final float SYSTEM_SPACING = 1.2f;
    /** The size argument that SolarSystem scales its star (half) and planets (a tenth) from. */
    private static final float SYSTEM_MAX_SIZE = 500.0f;
    /** Area given to each system when the world bounds are chosen. */
    private static final float AREA_PER_SYSTEM = 250000.0f;

    // Services
    public BitmapRepository assets;
    /**
     * Null for a game built by the generators, which makes canPlace false, so nothing is seen or
     * heard while a galaxy is generated. step also skips queued sounds when this is null.
     */
    public SoundManager sounds;
    /**
     * Set only by fromData; generated games never have a screen.
     */
    public MainRenderer renderer;
    /**
     * Always reseeded through reseed so that the seed field names the value it last started from.
     */
    public Random random;

    // Identity and session
    public String gameId;
    /**
     * Read by placePlayers: BATTLE hands each player a home system.
     */
    public GameMode mode;
    public Difficulty difficulty;
    /**
     * Chooses between exchangeTurn and plain per-step command execution in update. It also
     * controls whether stop and leave leave the room.
     */
    public boolean isMultiplayer;
    /**
     * Game seconds, advanced by exactly STEP per step and saved, so it counts steps rather than
     * wall time.
     */
    public float elapsedTime;
    /**
     * Rewritten on every multiplayer step attempt by exchangeTurn from the connected players'
     * pause state. Single-player update never reads it.
     */
    public boolean paused;
    public boolean resultsDismissed;
    public boolean invitationAccepted;
    public boolean showPing;
    public boolean tutorialsSuppressed;
    /**
     * The players whose commands for the current turn have not arrived, for the screen to show.
     * Null when nobody is awaited or the game has stopped.
     */
    public Collection<Player> waitingPlayers;

    // World
    public Player player;
    /**
     * Order matters: toData writes the player records in this order, and both fromData and load
     * pair records with players by position.
     */
    public final SynchronizedLinkedList<Player> players;
    /**
     * Iteration order is also the order used for placement checks, winner checks and saving;
     * holders of the list's lock iterate it.
     */
    public final SynchronizedLinkedList<SolarSystem> systems;
    public final SynchronizedLinkedList<Effect> effects;
    /**
     * Sound ids queued by the model; step drains the queue every step and creates a handle for
     * each id when a SoundManager exists.
     */
    public final SynchronizedLinkedList<Integer> tasks;
    /**
     * Half extents of the galaxy: systems lie within plus or minus x and y around the origin.
     */
    public Vector2D worldBounds;
    public SolarSystem shipYardSystem;
    /**
     * Normalisers recomputed by updateLimits, each never below 1, so dividing by them never
     * divides by zero.
     */
    public float maxPower, maxUpkeep, maxScore;

    /**
     * Entities by id; id 0 is never stored here, so an entity without an id cannot be found.
     */
    private final SynchronizedHashtable<Integer, Entity> entities;
    /**
     * Names not yet handed out by nextName. The list is saved, so a loaded game continues the same
     * shuffled order.
     */
    private final SynchronizedLinkedList<String> systemNames;
    /**
     * Players whose leave has already been announced; it keeps repeated LEFT or DISCONNECTED
     * events to one announcement.
     */
    private final LinkedList<Player> announcedLeaves;
    /**
     * Held for a whole step in update and while toData copies the state in writeSave, so a save
     * never sees half a step.
     */
    private final Object stepLock;
    /**
     * How many times the name pool has been filled: 0 before the first name, 1 during the first
     * pass.
     */
    private int nameRound;
    /**
     * The value given to the last reseed call, not the generator's current state. A loaded game
     * restarts random from it.
     */
    private long seed;
    /**
     * Formatted with Dates.FORMAT when the object is built; fromData replaces it with the saved
     * value.
     */
    private String started;
    private boolean stopped;
    /**
     * Steps per multiplayer turn. It must stay positive because exchangeTurn takes frame modulo
     * it.
     */
    private int framesPerSend;
    /**
     * Steps run since this object was built. It is not saved, so turns count from 1 again after a
     * load.
     */
    private int frame;
    /**
     * The last turn whose local commands went out. -1 means none, so turn 1 is sent on the first
     * exchange.
     */
    private int sentTurn;
    /**
     * Wall-clock seconds not yet consumed by steps, capped in update.
     */
    private float pendingTime;
    /**
     * Game seconds since updateLimits last ran from step.
     */
    private float scoreTimer;
    /**
     * The file this game was last read from or written to; save deletes it once a newer file is
     * written.
     */
    private File saveFile;
    /**
     * Set only in fromData, so generated games never hold a room here; stop and leave use it
     * instead of GameManager's current session.
     */
    private RealTimeMultiplayerSession session;

    /**
     * Starts every field at a new-game default; fromData and the generators overwrite what they
     * need afterwards.
     */
    public Game(BitmapRepository assets, SoundManager sounds)
    {
        this.assets = assets;
        this.sounds = sounds;
        renderer = null;
        // Seeds from the clock so each generated galaxy differs; the generators later record a
        // fresh seed with reseed.
        seed = System.nanoTime();
        random = new Random(seed);

        gameId = null;
        mode = GameMode.COLONIZE;
        difficulty = Difficulty.MEDIUM;
        isMultiplayer = false;
        elapsedTime = 0.0f;
        paused = false;
        resultsDismissed = false;
        invitationAccepted = false;
        showPing = false;
        tutorialsSuppressed = false;
        waitingPlayers = null;

        player = null;
        players = new SynchronizedLinkedList<>();
        systems = new SynchronizedLinkedList<>();
        effects = new SynchronizedLinkedList<>();
        tasks = new SynchronizedLinkedList<>();
        worldBounds = new Vector2D();
        shipYardSystem = null;
        maxPower = 1.0f;
        maxUpkeep = 1.0f;
        maxScore = 1.0f;

        entities = new SynchronizedHashtable<>();
        systemNames = new SynchronizedLinkedList<>();
        announcedLeaves = new LinkedList<>();
        stepLock = new Object();
        nameRound = 0;
        // Creation time in the save's date format, written as "started".
        started = Dates.FORMAT.format(new Date());
        stopped = false;
        // Default turn length of 4 steps, that is 0.2 seconds of game time at STEP 0.05.
        framesPerSend = 4;
        frame = 0;
        // Below any real turn, because turns start at 1.
        sentTurn = -1;
        pendingTime = 0.0f;
        scoreTimer = 0.0f;
        saveFile = null;
    }

    /**
     * The index is a Spinner-style position; an index outside the constants throws
     * ArrayIndexOutOfBoundsException.
     */
    public static GameMode modeFromIndex(int index)
    {
        return GameMode.values()[index];
    }

    public static Difficulty difficultyFromIndex(int index)
    {
        // Like modeFromIndex, an index outside the constants throws.
        return Difficulty.values()[index];
    }

    /*******************************************************************************************
     * Creating, loading and joining games
     ******************************************************************************************/

    /**
     * Builds a galaxy of solarSystems systems with the local player and the given number of
     * computer opponents, writes its save file and returns the game id. Runs off the UI thread.
     */
    public static String generateSinglePlayer(Resources resources, String packageName, int solarSystems, int opponents,
                                              GameMode mode, Difficulty difficulty)
    {
        // Cleared first so that a reason left over from an earlier failed attempt is not shown for
        // this one.
        failureStringId = 0;

        try
        {
            File directory = GameManager.getInstance().getSyncDirectory();
            // The save needs a directory that exists or can be created; mkdirs is only tried when
            // it is missing.
            if(directory == null || (!directory.exists() && !directory.mkdirs()))
            {
                failureStringId = R.string.failed_to_start_game;
                return null;
            }

            // No SoundManager here, so canPlace stays false and no sound plays during generation.
            Game game = new Game(new BitmapRepository(resources, packageName), null);
            game.mode = mode;
            game.difficulty = difficulty;
            game.isMultiplayer = false;
            game.showPing = false;
            // Systems come before players because placePlayers searches them for homes and
            // starting points.
            game.generateGalaxy(solarSystems);

            // The local player is always player 1; the computer players follow. Player ids index
            // the four player colours, so there are at most three opponents.
            game.player = new Player(game, 1, new UpgradeManager(directory));
            game.players.add(game.player);
            // Extra opponents beyond three are dropped. With opponents = 5 the loop makes ids 2, 3
            // and 4 and stops.
            for(int count = 0; count < opponents && count < 3; count++)
                game.players.add(new ComputerPlayer(game, count + 2));

            // The persistent record and settings are loaded before placement, and startGame below
            // is called on that record.
            game.player.loadPersistentPlayer();
            game.player.loadSettings();
            game.placePlayers();

            // The game id comes from the local player's persistent record; a null argument marks a
            // game with no multiplayer player id.
            game.gameId = game.player.persistentPlayer.startGame(null);
            // The seed saved with the galaxy is a fresh draw taken after generation, so play
            // continues from a recorded value.
            game.reseed(game.random.nextLong());
            // writeSave rather than save: this temporary Game owns no earlier file, and saveFile
            // stays null.
            game.writeSave(datedFile(directory));

            return game.gameId;
        }
        catch(IOException | RuntimeException e)
        {
            Log.e(TAG, "Failed to generate single player galaxy : " + e.toString());
            failureStringId = R.string.failed_to_start_game;
            return null;
        }
    }

    /**
     * The host's side of a new multiplayer game. Each other participant has sent its upgrades
     * ("Upgrades") after its version; the host makes one player per participant, builds the galaxy
     * and writes the save file. The galaxy goes to the others when the host loads the game.
     */
    public static String generateMultiPlayer(Resources resources, String packageName, int solarSystems, GameMode mode,
                                             RealTimeMultiplayerSession session)
    {
        failureStringId = 0;

        try
        {
            File directory = GameManager.getInstance().getSyncDirectory();
            // A missing session fails the same way as a missing directory, before any galaxy is
            // built.
            if(directory == null || session == null || (!directory.exists() && !directory.mkdirs()))
            {
                failureStringId = R.string.multiplayer_failed;
                return null;
            }

            Game game = new Game(new BitmapRepository(resources, packageName), null);
            game.mode = mode;
            // Multiplayer games always use the MULTIPLAYER difficulty, whatever was chosen.
            game.difficulty = Difficulty.MULTIPLAYER;
            game.isMultiplayer = true;
            game.showPing = true;
            game.generateGalaxy(solarSystems);

            // The host is always player 1; the others are numbered in the session's participant
            // order.
            game.player = new Player(game, 1, new UpgradeManager(directory));
            game.player.setParticipant(session.getSelf());
            game.players.add(game.player);

            // Player ids 2 to 4 go to the other participants.
            int playerId = 2;
            for(RealTimeMultiplayerSession.Participant participant : session.getParticipants())
            {
                if(participant.isLocal)
                    continue;

                // Once id 4 is taken, any further participants get no player.
                if(playerId > 4)
                    break;

                // One missing Upgrades message fails the whole generation; no game is made without
                // every listed participant.
                DataObject upgrades = participant.awaitMessage("Upgrades");
                if(upgrades == null)
                {
                    Log.e(TAG, "No upgrades received from " + participant.playerName);
                    failureStringId = R.string.missing_player_data;
                    return null;
                }

                Player other;
                try
                {
                    // The player's upgrades are built from the participant's message instead of
                    // the local directory, and a malformed message ends generation.
                    other = new Player(game, playerId++, new UpgradeManager(upgrades));
                }
                catch(DataObject.JsonParseException | DataObject.BadFormatException e)
                {
                    Log.e(TAG, "Invalid upgrades from " + participant.playerName + " : " + e.toString());
                    failureStringId = R.string.invalid_player_data;
                    return null;
                }
                other.setParticipant(participant);
                game.players.add(other);
            }

            game.player.loadPersistentPlayer();
            game.player.loadSettings();
            game.placePlayers();

            // Unlike single player, the game id is tied to this device's multiplayer player id
            // from GameManager.
            game.gameId = game.player.persistentPlayer.startGame(GameManager.getInstance().getPlayerId());
            game.reseed(game.random.nextLong());
            game.writeSave(datedFile(directory));

            return game.gameId;
        }
        catch(IOException | RuntimeException e)
        {
            Log.e(TAG, "Failed to generate multiplayer galaxy : " + e.toString());
            failureStringId = R.string.multiplayer_failed;
            return null;
        }
    }

    /**
     * Loads a saved game for the screen (on the MainRenderer's controller thread). The game uses
     * the screen's BitmapRepository and SoundManager. A multiplayer host sends the galaxy to the
     * other participants, which are waiting in join.
     */
    public static Game load(MainRenderer display, File file)
    {
        try
        {
            // Reads the file by parent directory and name; any parse or format error goes to the
            // catch below.
            DataObject data = DataObject.load(file.getParentFile(), file.getName());
            RealTimeMultiplayerSession session = GameManager.getInstance().matchSession;
            Game game = fromData(display, data, session);
            // Remembering the file lets the next save delete it, so one file per game stays in the
            // directory.
            game.saveFile = file;

            // Only the host sends the galaxy. Joining devices wait in join for this message
            // instead.
            if(game.isMultiplayer && session != null && session.isHost())
            {
                // Both sides continue from the same random state, so the seed is renewed now and
                // travels with the galaxy.
                game.reseed(game.random.nextLong());
                // Built before the game runs, so no step can change the state mid-copy even
                // without stepLock.
                DataObject galaxy = game.toData();
                // A participant id names the same participant on every device of the room, which
                // a player id (the save's multiPlayerID) need not; the joiners bind by it.
                int index = 0;
                for(DataObject record : galaxy.getChild("players"))
                {
                    Player next = game.players.get(index++);
                    if(next.getConnection() != null)
                        record.put("participantId", next.getConnection().participantId);
                }
                // The same record goes reliably to every participant but this device.
                for(RealTimeMultiplayerSession.Participant participant : session.getParticipants())
                    if(!participant.isLocal)
                        participant.sendReliable(galaxy);
            }

            return game;
        }
        catch(IOException | DataObject.JsonParseException | DataObject.InvalidValueException |
              DataObject.BadFormatException | RuntimeException e)
        {
            Log.e(TAG, "Failed to load " + file.getName() + " : " + e.toString());
            return null;
        }
    }

    /**
     * An invited player's side: waits for the host's galaxy, keeps its own save of it and returns
     * the game, or null if nothing usable arrived.
     */
    public static Game join(MainRenderer display, RealTimeMultiplayerSession session)
    {
        // Both the session and the room participant are needed, since the galaxy is awaited from
        // the latter.
        if(session == null || session.getRoomParticipant() == null)
            return null;

        // The host sends the record made by toData, whose root is named Galaxy, so that is the
        // message awaited.
        DataObject data = session.getRoomParticipant().awaitMessage("Galaxy");
        if(data == null)
        {
            Log.e(TAG, "No galaxy received from the host");
            return null;
        }

        try
        {
            Game game = fromData(display, data, session);
            File directory = GameManager.getInstance().getSyncDirectory();
            // Without a usable directory the joined game still plays but has no save file, and
            // saveFile stays null.
            if(directory != null && (directory.exists() || directory.mkdirs()))
                game.writeSave(game.saveFile = datedFile(directory));
            return game;
        }
        catch(IOException | DataObject.JsonParseException | DataObject.InvalidValueException |
              DataObject.BadFormatException | RuntimeException e)
        {
            Log.e(TAG, "Failed to read the host's galaxy : " + e.toString());
            return null;
        }
    }

    /**
     * Players are created before the systems, since the bodies' owners are found by player id;
     * their fleets, ships and structures are loaded after the systems they sit in.
     */
    private static Game fromData(MainRenderer display, DataObject data, RealTimeMultiplayerSession session)
      throws DataObject.JsonParseException, DataObject.InvalidValueException, DataObject.BadFormatException
    {
        // Checked before anything is built, so an unknown version creates no entities or players.
        if(data.getInt("version") != SAVE_VERSION)
            throw new DataObject.InvalidValueException("Unknown galaxy version " + data.getInt("version"));

        // The display supplies the services; a null display throws here and the caller's
        // RuntimeException catch returns null.
        Game game = new Game(display.assets, display.sounds);
        game.renderer = display;
        game.session = session;
        game.gameId = data.getString("gameId");
        // Ordinals come from toData; an out-of-range value throws and the load fails.
        game.mode = GameMode.values()[data.getInt("mode")];
        game.difficulty = Difficulty.values()[data.getInt("difficulty")];
        game.isMultiplayer = data.getBoolean("multiPlayer");
        game.showPing = game.isMultiplayer;
        game.started = data.getString("started");
        game.elapsedTime = data.getFloat("elapsedTime");
        // Restarts random from the saved seed, so every device that loads the same record draws
        // the same numbers.
        game.reseed(data.getLong("seed"));
        game.framesPerSend = data.getInt("framesPerSend");
        game.stopped = data.getBoolean("stopped");
        game.resultsDismissed = data.getBoolean("resultsDismissed");
        // Rebuilt from the record toData wrote through worldBounds.toJson.
        game.worldBounds = new Vector2D(data.getChild("worldBounds"));
        game.nameRound = data.getInt("nameRound");
        // The remaining shuffled names, restored in their saved order.
        for(DataObject name : data.getChild("systemNames"))
            game.systemNames.add(name.getStringValue());

        // First pass: empty players with their ids, so systems can resolve owners by id while they
        // are built.
        for(DataObject record : data.getChild("players"))
        {
            if(record.getBoolean("computer"))
                game.players.add(new ComputerPlayer(game, record.getInt("id")));
            else
                game.players.add(new Player(game, record.getInt("id")));
        }

        // Each system is built from its own record and needs the players above to exist.
        for(DataObject record : data.getChild("systems"))
            game.systems.add(new SolarSystem(game, record));

        // Second pass: the records and players share positions, so fleets and structures load
        // after their systems exist.
        int index = 0;
        for(DataObject record : data.getChild("players"))
            game.players.get(index++).loadFromSave(record);

        // Pylons link only after every system is loaded, whatever part of the model they refer to.
        synchronized(game.systems)
        {
            for(SolarSystem system : game.systems)
                DefenseStation.linkPylons(system);
        }

        // Every device continues from the saved counter, which lies past every loaded id.
        int nextId = data.getInt("nextId");
        synchronized(game.entities)
        {
            for(int id : game.entities.keySet())
                if(id >= nextId)
                    nextId = id + 1;
        }
        Entity.setNextId(nextId);

        // In multiplayer the local player is the one whose participant is this device; a saved
        // game otherwise keeps the player it was saved for.
        if(session != null)
            synchronized(game.players)
            {
                // Walks the same records as the player list, one record per player.
                Iterator<DataObject> records = data.getChild("players").iterator();
                for(Player next : game.players)
                {
                    DataObject record = records.next();
                    // Only galaxies sent by load carry participantId. Records from a file go
                    // through applySave instead.
                    if(record.has("participantId"))
                        next.setParticipant(session.getParticipant(record.getString("participantId")));
                    else
                        next.applySave(session);
                    // The player bound to this device's own participant becomes the local player.
                    if(next.getConnection() != null && next.getConnection().isLocal)
                        game.player = next;
                }
            }
        // Used when no participant matched, including every game loaded without a session.
        if(game.player == null)
            game.player = game.getPlayer(data.getInt("localPlayer"));
        // A game without a local player cannot run, so the load fails here instead of later.
        if(game.player == null)
            throw new DataObject.InvalidValueException("Local player not found");

        game.player.loadPersistentPlayer();
        game.player.loadSettings();
        // Only multiplayer games listen to the room, and only with a session to listen to.
        if(game.isMultiplayer && session != null)
            session.addListener(game);
        // Kept as pending only while the local player has not been defeated.
        if(!game.player.defeated && game.player.persistentPlayer != null)
            game.player.persistentPlayer.addPendingGame(game.gameId);

        // Sets the normalisers at once instead of waiting a second of game time.
        game.updateLimits();
        return game;
    }

    /**
     * Keeps the saved seed and the generator's start in step; toData writes seed, not the
     * generator's state.
     */
    private void reseed(long newSeed)
    {
        seed = newSeed;
        random.setSeed(newSeed);
    }

    /**
     * Generated systems are placed at random in a rectangle one and a half times wider than high,
     * sized for the number of systems, at least SYSTEM_SPACING times the sum of two sizes apart.
     */
    private void generateGalaxy(int solarSystems)
    {
        // With 6 systems halfHeight is 250000, so the galaxy spans 750000 by 500000; with 24
        // systems it doubles to 500000.
        float halfHeight = AREA_PER_SYSTEM * (float)Math.sqrt(solarSystems / 6.0f);
        worldBounds = new Vector2D(halfHeight * 1.5f, halfHeight);

        for(int count = 0; count < solarSystems; count++)
        {
            // SYSTEM_MAX_SIZE scales the new system; its own size is read below for placement.
            SolarSystem system = new SolarSystem(this, SYSTEM_MAX_SIZE);
            Vector2D location = new Vector2D();
            int attempts = 0;

            while(true)
            {
                // Each axis draws from minus to plus (bound minus size), so the whole system lies
                // inside the bounds.
                location.set((random.nextFloat() * 2.0f - 1.0f) * (worldBounds.x - system.size),
                  (random.nextFloat() * 2.0f - 1.0f) * (worldBounds.y - system.size));

                // A candidate point must clear every system placed so far.
                boolean clear = true;
                synchronized(systems)
                {
                    for(SolarSystem other : systems)
                        if(other.location.distance(location) < (other.size + system.size) * SYSTEM_SPACING)
                        {
                            clear = false;
                            break;
                        }
                }

                if(clear)
                    break;

                // A crowded galaxy grows a little instead of looping forever.
                if(++attempts % 100 == 0)
                    worldBounds.scale(1.1f);
            }

            // The chosen point is applied to the system before it joins the list, so later checks
            // see its location.
            system.applyTransform(location);
            systems.add(system);
        }

        // The normalisers now reflect the new systems' energy and water figures.
        updateLimits();
    }

    /**
     * Spreads the players' starting points evenly round the edge of the galaxy. In BATTLE each
     * player also gets the system nearest its starting point, with a colony and an extractor.
     */
    private void placePlayers()
    {
        // A random rotation, so starting points differ between games with the same player count.
        float turn = random.nextFloat() * (float)(Math.PI * 2.0);
        int count = players.size();
        LinkedList<SolarSystem> taken = new LinkedList<>();

        for(int index = 0; index < count; index++)
        {
            Player next = players.get(index);
            // Equal shares of a full turn: with 3 players the angles are 120 degrees apart.
            float angle = turn + (float)(Math.PI * 2.0) * index / count;
            // The point lies on the ellipse whose half axes are the world bounds, on the galaxy's
            // edge.
            Vector2D start = new Vector2D((float)Math.cos(angle) * worldBounds.x, (float)Math.sin(angle) * worldBounds.y);

            if(mode == GameMode.BATTLE)
            {
                SolarSystem home = null;
                synchronized(systems)
                {
                    // Picks the nearest system no earlier player took, so no two players share a
                    // home.
                    for(SolarSystem system : systems)
                        if(!taken.contains(system) && (home == null || system.location.distance(start) < home.location.distance(start)))
                            home = system;
                }

                // With more players than systems a player gets no home and starts from its edge
                // point.
                if(home != null)
                {
                    taken.add(home);
                    settle(next, home);
                    // Colonizers start beside the home, half its size along x from its centre,
                    // instead of on the edge.
                    start = new Vector2D(home.location);
                    start.add(new Vector2D(home.size * 0.5f, 0.0f));
                }
            }

            // Every player gets colonizers at its starting point, in either mode.
            next.spawnColonizers(start);
        }
    }

    /**
     * Gives the player the largest planet that yields minerals (any planet if none does) and the
     * star's extractor.
     */
    private void settle(Player owner, SolarSystem home)
    {
        Planet best = null;
        synchronized(home.planets)
        {
            for(Planet planet : home.planets)
            {
                // A yield above zero marks a mineral planet; both calls pass null as the argument.
                boolean mineral = planet.getMetalYield(null) > 0.0f;
                boolean bestMineral = best != null && best.getMetalYield(null) > 0.0f;
                // Mineral beats non-mineral; between equals the larger planet wins. A mineral
                // planet of size 20 beats a barren one of 50.
                if(best == null || (mineral && !bestMineral) || (mineral == bestMineral && planet.size > best.size))
                    best = planet;
            }
        }

        // A system without planets gives no colony, but the extractor is still built.
        if(best != null)
            best.tryColonize(owner);
        home.star.buildExtractor(owner);
        // The home is discovered so its owner's view of it starts complete.
        owner.discoverSystem(home);
    }

    /*******************************************************************************************
     * Entities, players and systems
     ******************************************************************************************/

    /**
     * Registers an entity under its id and files it with its owner. Entities register while their
     * constructors run and again once complete, so a second call only refreshes the filing (the
     * owner's lists ignore repeats). Effects join the world through effects, by whoever makes them.
     */
    public void addEntity(Entity entity)
    {
        if(entity == null)
            return;

        // Id 0 is never indexed, so such entities can only be filed with their owner.
        if(entity.getId() != 0)
            entities.put(entity.getId(), entity);

        // The owner's lists receive the entity on every call; repeats are left to them.
        if(entity.owner != null)
            entity.owner.addEntity(entity);
    }

    public void removeEntity(Entity entity)
    {
        if(entity == null)
            return;

        // Only the same object is removed, so a stale entity cannot evict a newer one registered
        // under its id.
        if(entity.getId() != 0 && entities.get(entity.getId()) == entity)
            entities.remove(entity.getId());

        // Effects leave their list here too, which is how step retires finished effects.
        if(entity instanceof Effect)
            effects.remove(entity);

        // The owner's lists drop the entity as well, keeping them in line with the id map.
        if(entity.owner != null)
            entity.owner.removeEntity(entity);
    }

    public Entity findEntity(int id)
    {
        return entities.get(id);
    }

    public Player getPlayer(int playerId)
    {
        // Linear search under the list's lock; null when no player has the id.
        synchronized(players)
        {
            for(Player next : players)
                if(next.playerId == playerId)
                    return next;
        }
        return null;
    }

    public SolarSystem findSystem(String name)
    {
        // Null never matches a name, so it returns null at once.
        if(name == null)
            return null;

        synchronized(systems)
        {
            // The first system in list order with an equal name is returned.
            for(SolarSystem system : systems)
                if(name.equals(system.name))
                    return system;
        }
        return null;
    }

    /**
     * The nearest system whose radius holds the location, or null.
     */
    public SolarSystem systemAt(Vector2D location)
    {
        if(location == null)
            return null;

        SolarSystem result = null;
        synchronized(systems)
        {
            // Among overlapping systems the nearest centre wins; a point inside none gives null.
            for(SolarSystem system : systems)
                if(system.isInRadius(location) &&
                  (result == null || system.location.distance(location) < result.location.distance(location)))
                    result = system;
        }
        return result;
    }

    /**
     * The system itself, then the entity's recorded localSystem, then a search by location, in
     * that order.
     */
    public SolarSystem systemOf(Entity entity)
    {
        if(entity == null)
            return null;
        if(entity instanceof SolarSystem)
            return (SolarSystem)entity;
        if(entity.localSystem != null)
            return entity.localSystem;
        return systemAt(entity.location);
    }

    /**
     * The system at a point stands for whatever lies there (a ship yard is deployed "in" it).
     */
    public Entity getEntityAt(Vector2D location)
    {
        return systemAt(location);
    }

    /**
     * True when the local player can see the entity's place. Nothing is seen or heard in a game
     * without a SoundManager (a galaxy being generated), so the callers' sounds are safe.
     */
    public boolean isVisible(Entity entity)
    {
        // Uses the same rule as canPlace, so an entity is visible exactly where a build would be
        // shown.
        return entity != null && canPlace(entity.location);
    }

    /**
     * Sounds are heard where the local player sees.
     */
    public boolean isAudible(Entity entity)
    {
        return isVisible(entity);
    }

    /**
     * Whether a build at this spot is shown to the local player (its deploy sound plays).
     */
    public boolean canPlace(Entity entity)
    {
        return entity != null && canPlace(entity.location);
    }

    public boolean canPlace(Vector2D location)
    {
        // Each of the four conditions must hold. A missing SoundManager, local player or location
        // always gives false.
        return sounds != null && player != null && location != null && player.canSeePoint(location);
    }

    /**
     * System names come from the Greek alphabet in a shuffled order; once all are used, the next
     * round adds its number ("Alpha 2").
     */
    public String nextName()
    {
        // The pool refills only when empty, from the raw name list.
        if(systemNames.size() == 0)
        {
            NameLoader.load(systemNames, assets.resources, R.raw.greek_names);
            // The shuffle draws on the game's random, so an equal seed gives an equal name order.
            Collections.shuffle(systemNames, random);
            nameRound++;
        }

        String name = systemNames.removeFirst();
        // The first round's names carry no number; in the third round every name gets " 3".
        return nameRound > 1 ? name + " " + nameRound : name;
    }

    /**
     * Brings the local player's view of every system it knows up to date.
     */
    public void refresh()
    {
        if(player == null)
            return;

        // Known systems are gathered first so that discoverSystem runs without holding the systems
        // lock.
        LinkedList<SolarSystem> known = new LinkedList<>();
        synchronized(systems)
        {
            for(SolarSystem system : systems)
                if(player.findNode(system) != null)
                    known.add(system);
        }

        for(SolarSystem system : known)
            player.discoverSystem(system);
    }

    /**
     * A ship finished in a yard bay joins the world: its owner's lists and its system.
     */
    public void onShipCompleted(Ship ship)
    {
        // addEntity files the finished ship with its owner and, if it has an id, in the id map.
        addEntity(ship);
    }

    /**
     * A doctrine was bought: the yields and costs the panels show change.
     */
    public void onResearchComplete()
    {
        // Refreshing the known systems brings their figures up to date after the purchase.
        refresh();
    }

    /**
     * A dimmed panel button was pressed; the view catches up with the state that dims it.
     */
    public void onUnusableButtonPressed()
    {
        // Same refresh as after research, so the dimmed button's state is shown as it is.
        refresh();
    }

    /*******************************************************************************************
     * Running
     ******************************************************************************************/

    /**
     * One frame of the game: runs as many whole steps as the time allows.
     */
    public void update(float seconds)
    {
        // A stopped game does not advance, even if frames keep arriving.
        if(stopped)
            return;

        // Time adds up across frames, so 0.03 + 0.03 seconds gives one 0.05 step and leaves 0.01.
        pendingTime += seconds;
        // Capped at four steps: after a one-second stall only 0.2 seconds are run and the rest is
        // dropped.
        if(pendingTime > STEP * MAX_STEPS_PER_UPDATE)
            pendingTime = STEP * MAX_STEPS_PER_UPDATE;

        // A step can end the game (stop), which ends the frame too.
        while(pendingTime >= STEP && !stopped)
        {
            // The lock spans the exchange and the step, so writeSave waits for a whole step to
            // finish.
            synchronized(stepLock)
            {
                if(isMultiplayer)
                {
                    // On false no step runs and pendingTime is kept, so the same turn is tried
                    // again next frame.
                    if(!exchangeTurn())
                        return;
                }
                else
                {
                    // A single-player game runs every player's queued commands before every step.
                    synchronized(players)
                    {
                        for(Player next : players)
                            next.executeFrameUpdates();
                    }
                }

                // Only one step's worth of time per loop pass, so update stays deterministic in
                // STEP units.
                step(STEP);
            }
            pendingTime -= STEP;
        }
    }

    /**
     * At the start of each turn the local player's commands go out, and every player's commands
     * for that turn are executed once all have arrived. Returns false while the game waits.
     */
    private boolean exchangeTurn()
    {
        // Chat and pause messages are read even while paused, or a resume would never be seen.
        // Only a player still in the game holds it paused: one who paused and left never resumes.
        boolean anyPaused = false;
        // Messages are processed before the pause check, so a resume takes effect on this call.
        synchronized(players)
        {
            for(Player next : players)
            {
                next.processMessages();
                // A disconnected player's pause is ignored, so it cannot hold the game.
                if(next.isPaused() && next.isConnected())
                    anyPaused = true;
            }
        }
        paused = anyPaused;
        if(paused)
            return false;

        // Steps between turn boundaries run without any exchange.
        if(frame % framesPerSend != 0)
            return true;

        // The local commands go out once per turn, however long the others take to arrive. Turns
        // count from 1: a player that has received nothing yet reads as having had turn 0.
        int turn = frame / framesPerSend + 1;
        // While waiting, frame does not advance and the turn repeats, so this check keeps the
        // local commands from being resent.
        if(sentTurn != turn)
        {
            sentTurn = turn;
            player.sendSynchronousUpdates(turn);
        }

        // Every player is checked, including the local one, before anyone's commands run.
        LinkedList<Player> waiting = new LinkedList<>();
        synchronized(players)
        {
            for(Player next : players)
                if(!next.receiveSynchronousUpdates(turn))
                    waiting.add(next);
        }

        if(waiting.size() > 0)
        {
            // The screen reads this to show who holds the turn.
            waitingPlayers = waiting;
            return false;
        }
        waitingPlayers = null;

        synchronized(players)
        {
            // The id check compares the entity counters before this turn creates anything.
            for(Player next : players)
                next.executeEntityIdCheck();
            // Every device runs every player's commands in the same player order, keeping their
            // states equal.
            for(Player next : players)
                next.executeSynchronousUpdates();
            // Asynchronous updates are sent and read only after the turn's synchronous commands
            // have run.
            for(Player next : players)
            {
                next.sendAsyncUpdates(turn);
                next.receiveAsyncUpdates();
            }
        }

        // Every tenth turn the counters are compared on the next turn.
        if(turn % 10 == 0)
            player.queueEntityIdCheck();

        return true;
    }

    /**
     * A player who leaves the room or drops out of it is announced once, on the screen.
     */
    @Override
    public void onParticipantEvent(RealTimeMultiplayerSession.Participant participant, ParticipantEvent event)
    {
        // Joins and other events are ignored; only a departure is announced.
        if(event != ParticipantEvent.LEFT && event != ParticipantEvent.DISCONNECTED)
            return;

        Player leaving = null;
        synchronized(players)
        {
            // The local player is skipped, so this device never announces its own leave.
            for(Player next : players)
                if(next != player && next.getConnection() == participant)
                    leaving = next;
        }
        // The check and the add happen under one lock, so two events for one player announce it
        // once.
        synchronized(announcedLeaves)
        {
            if(leaving == null || announcedLeaves.contains(leaving))
                return;
            announcedLeaves.add(leaving);
        }
        // Announced outside the lock once the player is recorded.
        leaving.announceLeave();
    }

    /**
     * The local participant's own joins and leaves: nothing to announce.
     */
    @Override
    public void onRoomEvent(ParticipantEvent event)
    {
    }

    private void step(float seconds)
    {
        // frame advances before anything else, so exchangeTurn sees the count of steps already
        // run.
        frame++;
        elapsedTime += seconds;

        // System animations run before players, so players act on this step's system state.
        synchronized(systems)
        {
            for(SolarSystem system : systems)
                system.updateAnimation(seconds);
        }

        synchronized(players)
        {
            for(Player next : players)
                next.update(seconds);
        }
        // Checked after every player update so an end can follow from this step's changes.
        decideWinner();

        // Finished effects are collected first and removed after the loop, since removeEntity
        // changes effects.
        LinkedList<Effect> finished = new LinkedList<>();
        synchronized(effects)
        {
            for(Effect effect : effects)
            {
                effect.updateAnimation(seconds);
                // hasEnded() turns true once an effect has run its course.
                if(effect.hasEnded())
                    finished.add(effect);
            }
        }
        for(Effect effect : finished)
            removeEntity(effect);

        // Queued sounds are drained every step; without a SoundManager they are discarded, not
        // kept.
        Integer sound;
        while((sound = tasks.pollFirst()) != null)
            if(sounds != null)
                sounds.createHandle(sound);

        // Limits refresh once per game second. The timer resets to zero, so any excess over a
        // second is dropped.
        scoreTimer += seconds;
        if(scoreTimer >= 1.0f)
        {
            scoreTimer = 0.0f;
            updateLimits();
        }
    }

    /**
     * The ends of a game that no one player decides (each decides its own defeat: Player.checkDefeat,
     * surrender): a player owning every system wins by domination and the others still in the game
     * lose by it; else the last player not defeated wins by survival. The local player's end goes
     * through its command queue, so it may be asked again until that command has run; the first
     * one asked for counts.
     */
    private void decideWinner()
    {
        LinkedList<Player> active = new LinkedList<>();
        synchronized(players)
        {
            // A game with fewer than two players never ends here.
            if(players.size() < 2)
                return;
            for(Player next : players)
                if(!next.defeated)
                    active.add(next);
        }

        // Starts from the first system's owner; an empty galaxy has no candidate.
        Player dominant = systems.size() > 0 ? systems.getFirst().owner : null;
        synchronized(systems)
        {
            // Any system with another owner, including an unowned one, rules out domination.
            for(SolarSystem system : systems)
                if(system.owner != dominant)
                    dominant = null;
        }

        // Domination counts only for a player still active. With three active players and A owning
        // every system, A wins and the other two lose.
        if(dominant != null && active.contains(dominant))
            for(Player next : active)
                next.endGame(next == dominant, Player.EndReason.DOMINATION);
        else if(active.size() == 1)
            active.getFirst().endGame(true, Player.EndReason.SURVIVE);
    }

    /**
     * The normalisers for the players' bars and structure ratings: the best system energy and
     * water figures and the best score, never below 1.
     */
    private void updateLimits()
    {
        // Starting at 1 keeps each normaliser at least 1 even with no systems or credits.
        float power = 1.0f, upkeep = 1.0f, score = 1.0f;

        synchronized(systems)
        {
            for(SolarSystem system : systems)
            {
                power = Math.max(power, system.energyProduction);
                // The star's water usage, asked with a null argument, sets the upkeep scale.
                upkeep = Math.max(upkeep, system.star.getWaterUsage(null));
            }
        }

        synchronized(players)
        {
            for(Player next : players)
                score = Math.max(score, next.getCredits());
        }

        maxPower = power;
        maxUpkeep = upkeep;
        maxScore = score;
    }

    /**
     * Executed as a synchronous command, so every device changes the turn length at the same step.
     */
    public void setFramesPerSend(int frames)
    {
        // Zero or negative values are ignored, since exchangeTurn's modulo would throw
        // ArithmeticException on zero.
        if(frames > 0)
            framesPerSend = frames;
    }

    /**
     * Writes the game to its save file at once, before a player's leave is shown.
     */
    public void flushState()
    {
        // getSaveFile gives a newly dated name, and save then deletes the previous file.
        save(getSaveFile());
    }

    /**
     * Brings the entity counter back in line with the entities the game holds, after a
     * multiplayer update could not be read or the counters were seen to differ.
     */
    public void resync()
    {
        // Starts at 1, so with ids 3 and 7 held the counter becomes 8, and with none it becomes 1.
        int nextId = 1;
        synchronized(entities)
        {
            for(int id : entities.keySet())
                if(id >= nextId)
                    nextId = id + 1;
        }
        Entity.setNextId(nextId);
    }

    /**
     * The game is over at this device: the world stops and a multiplayer room is left.
     */
    public void stop()
    {
        // Calling twice does nothing the second time; stop is idempotent.
        if(stopped)
            return;

        stopped = true;
        // Nobody is awaited any more, so the screen stops showing waiting players.
        waitingPlayers = null;

        // The game's own room: GameManager's session may be a newer one (an invitation accepted
        // in game).
        if(isMultiplayer && session != null)
        {
            // The listener goes first so the game's own leave brings no further events to it.
            session.removeListener(this);
            session.leaveRoom(true);
        }
    }

    /**
     * The screen is closing: the game no longer listens to its room, and a running multiplayer
     * game leaves it, so the others announce the leave at once; the local player drops out.
     */
    public void leave()
    {
        // Any game with a session stops listening, stopped or not.
        if(session != null)
            session.removeListener(this);
        // A stopped game already left its room in stop, so it does not leave again.
        if(isMultiplayer && session != null && !stopped)
            session.leaveRoom(true);
        // The local player must exist here, as every loaded game ensures.
        player.leave();
    }

    /**
     * Writes the game as it now stands into directory (the id is inside the file), where the saved
     * games list finds it; with upload the cloud sync runs at once.
     */
    public void addGame(File directory, String id, boolean upload)
    {
        // Nothing is written when either argument is null.
        if(directory == null || id == null)
            return;

        // Goes through save, so the previous save file is deleted and this one becomes the game's
        // file.
        save(datedFile(directory));

        // Only the upload request starts a sync at once through GameManager.
        if(upload)
            GameManager.getInstance().retrySync();
    }

    /*******************************************************************************************
     * Saving
     ******************************************************************************************/

    public File getSaveFile()
    {
        // Gives a new dated name, not the current saveFile. It is null when there is no sync
        // directory or no game id.
        File directory = GameManager.getInstance().getSyncDirectory();
        if(directory == null || gameId == null)
            return null;
        return datedFile(directory);
    }

    /**
     * A save file is named by the date time it is written, 15 characters (Dates.FORMAT).
     */
    private static File datedFile(File directory)
    {
        // Two saves within the same second get the same name; save then keeps that file instead of
        // deleting it.
        return new File(directory, Dates.FORMAT.format(new Date()) + SAVE_SUFFIX);
    }

    /**
     * Safe on another thread: the state is copied between steps, then written. The game's previous
     * save file is deleted once the new one is written.
     */
    public void save(File file)
    {
        // A null file, as from getSaveFile without a directory, silently writes nothing.
        if(file == null)
            return;

        try
        {
            // If the write throws, the catch below runs, the old file is kept and saveFile is
            // unchanged.
            writeSave(file);
            // The equals check stops a same-second save from deleting the file just written.
            if(saveFile != null && !saveFile.equals(file))
                saveFile.delete();
            saveFile = file;
        }
        catch(IOException e)
        {
            Log.e(TAG, "Failed to save " + file.getName() + " : " + e.toString());
        }
    }

    private void writeSave(File file) throws IOException
    {
        DataObject data;
        // Only the in-memory copy happens under stepLock; the disk write below does not hold up
        // steps.
        synchronized(stepLock)
        {
            data = toData();
        }
        data.save(file.getParentFile(), file.getName());
    }

    private DataObject toData()
    {
        DataObject data = new DataObject("Galaxy");
        data.put("version", SAVE_VERSION);
        data.put("gameId", gameId);
        data.put("mode", mode.ordinal());
        data.put("difficulty", difficulty.ordinal());
        data.put("multiPlayer", isMultiplayer);
        data.put("started", started);
        // The time of writing, which SavedGameInfo shows as last played.
        data.put("date", Dates.FORMAT.format(new Date()));
        data.put("elapsedTime", elapsedTime);
        data.put("seed", seed);
        data.put("framesPerSend", framesPerSend);
        data.put("stopped", stopped);
        data.put("resultsDismissed", resultsDismissed);
        data.put("worldBounds", worldBounds.toJson());
        // The shared id counter is saved so new ids continue past every loaded one.
        data.put("nextId", Entity.getNextId());
        // 0 when there is no local player; fromData then finds no player for it.
        data.put("localPlayer", player != null ? player.playerId : 0);
        data.put("nameRound", nameRound);

        // The unused names go into the save so later names follow the same shuffled order.
        DataObject names = new DataObject("systemNames");
        synchronized(systemNames)
        {
            for(String name : systemNames)
                names.add("name", name);
        }
        data.add(names);

        DataObject systemRecords = new DataObject("systems");
        synchronized(systems)
        {
            for(SolarSystem system : systems)
                systemRecords.add(system.serialize());
        }
        data.add(systemRecords);

        DataObject playerRecords = new DataObject("players");
        synchronized(players)
        {
            for(Player next : players)
            {
                DataObject record = next.save();
                // The computer flag tells fromData which player class to rebuild.
                record.put("computer", next instanceof ComputerPlayer);
                playerRecords.add(record);
            }
        }
        data.add(playerRecords);

        return data;
    }

    /*******************************************************************************************
     * Saved games list
     ******************************************************************************************/

    /**
     * What the saved games screens show of one save file in the sync directory. A file that can't
     * be read gives empty texts and an empty game id.
     */
    public static class SavedGameInfo
    {
        /**
         * The save's file name inside the sync directory, kept even when reading fails.
         */
        public String fileName;
        public String gameId;
        public String date;
        public String started;
        public String lastPlayed;
        /**
         * Active unless the local player's record shows the game over, then the win or lose title.
         */
        public String status;
        /**
         * Set only for single-player saves, as the difficulty name; otherwise null.
         */
        public String statusPrefix;
        public String statusDetail;
        public String mode;
        public int systemsTaken;
        public int totalSystems;
        public boolean multiPlayer;
        public ArrayList<String> playerNames;
        /**
         * Stays null unless the save names another multiplayer participant.
         */
        public ArrayList<String> multiPlayerIds;

        public SavedGameInfo(Context context, String fileName)
        {
            this.fileName = fileName;
            // Every field gets its empty value before reading, so a failed read leaves these
            // values in place.
            gameId = "";
            date = "";
            started = "";
            lastPlayed = "";
            status = "";
            statusPrefix = null;
            statusDetail = null;
            mode = "";
            systemsTaken = 0;
            totalSystems = 0;
            multiPlayer = false;
            playerNames = new ArrayList<>();
            multiPlayerIds = null;

            try
            {
                Resources resources = context.getResources();
                // Saves are always read from the sync directory by file name.
                DataObject data = DataObject.load(GameManager.getInstance().getSyncDirectory(), fileName);

                gameId = data.getString("gameId");
                date = data.getString("date");
                started = displayDate(data.getString("started"));
                lastPlayed = displayDate(date);
                // The stored mode ordinal picks the mode's display name.
                mode = resources.getStringArray(R.array.modes)[data.getInt("mode")];
                multiPlayer = data.getBoolean("multiPlayer");
                // Multiplayer saves show no difficulty, so their prefix and detail stay null.
                if(!multiPlayer)
                {
                    statusPrefix = resources.getStringArray(R.array.difficulties)[data.getInt("difficulty")];
                    statusDetail = statusPrefix;
                }

                int localPlayer = data.getInt("localPlayer");
                String ownId = GameManager.getInstance().getPlayerId();
                // Active unless a matching record below says the game ended for the local player.
                status = resources.getString(R.string.active);
                for(DataObject record : data.getChild("players"))
                {
                    playerNames.add(record.getString("userName"));

                    // Only the local player's record decides win or loss.
                    if(record.getInt("id") == localPlayer && record.getBoolean("gameOver"))
                        status = resources.getString(record.getBoolean("win") ? R.string.win_title : R.string.lose_title);

                    // The other people in the game, by the ids the invitations go to.
                    if(record.has("multiPlayerID") && !record.getString("multiPlayerID").equals(ownId))
                    {
                        // Created only when the first other id appears.
                        if(multiPlayerIds == null)
                            multiPlayerIds = new ArrayList<>();
                        multiPlayerIds.add(record.getString("multiPlayerID"));
                    }
                }

                for(DataObject record : data.getChild("systems"))
                {
                    totalSystems++;
                    // Systems without an owner field, or owned by someone else, count only toward
                    // the total.
                    if(record.has("owner") && record.getInt("owner") == localPlayer)
                        systemsTaken++;
                }
            }
            catch(IOException | DataObject.JsonParseException | DataObject.InvalidValueException |
                  DataObject.BadFormatException | RuntimeException e)
            {
                Log.e(TAG, "Failed to read saved game " + fileName + " : " + e.toString());
            }
        }

        private static String displayDate(String stored)
        {
            try
            {
                // Parses with the save's own format and reformats in the device's short date and
                // time style.
                return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Dates.FORMAT.parse(stored));
            }
            catch(ParseException e)
            {
                // A value that does not parse is shown as stored, not replaced.
                return stored;
            }
        }
    }
}
