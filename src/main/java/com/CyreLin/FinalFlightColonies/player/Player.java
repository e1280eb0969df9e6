package com.CyreLin.FinalFlightColonies.player;

import android.util.Log;
import com.CyreLin.FinalFlightColonies.R;
import com.CyreLin.render.Color;
import java.util.LinkedList;
import java.util.Locale;

public class Player {
    // Doctrine
    public strictfp enum Strategy {
        PRAGMAT,
        FORTO
    }

    /**
     * Only a cost of 1 offers choices, one Persona for each doctrine. Any other cost returns an
     * empty list.
     */
    public strictfp LinkedList<Persona> buildOptions(int token_cost) {
        LinkedList<Persona> result = new LinkedList<Persona>();

        switch (token_cost) {
            case 1:
                result.add(new Persona(Strategy.PRAGMAT));
                result.add(new Persona(Strategy.FORTO));
            default:
        }
        return result;
    }

    private static float pragmatRate = 0.15f;
    /**
     * Returns the largest Persona weight among the held doctrines. With no doctrines, or only
     * weights of zero or less, the result is 0. The doctrine list stays locked for the whole scan.
     */
    public strictfp int execute() {
        int count = 0;
        synchronized (doctrines) {
            for (Strategy doctrine : doctrines) {
                count = (new Persona(doctrine)).getWeight() > count? (new Persona(doctrine)).getWeight(): count;
            }

            return count;
        }
    }

    /**
     * The doctrine list is not changed here. The change goes through the command queue, so
     * hasDoctrine stays false until that command has run.
     */
    public strictfp void addDoctrine(Strategy doctrine) {
        commands.add(new CommandUpdate(doctrine));
    }

    public strictfp boolean hasDoctrine(Strategy doctrine) {
        // A null doctrine counts as not held.
        return (doctrine != null && doctrines.contains(doctrine));
    }

    /**
     * Diminishing returns: the result is 0 at num = 0, 0.5 at num = 1, and stays below 1 for any
     * num above -1, so a bonus rate never turns into a full multiple. With 0.25 it gives 1 -
     * 1/1.25 = 0.2.
     */
    public static strictfp float diminish(float num) {
        /** Deminishing returns does not award full benefit/penalty for doctrine, but only a portion of it
         * 1.0 - 1/(num + 1)
         */
        return 1.0f - 1 / (1.0f + num);
    }

    private static float fortoBonusRate = 0.25f;
    public strictfp float getPragmatBonus() {
        return doctrines.contains(Strategy.PRAGMAT) ? 1.0f - diminish(fortoBonusRate): 1.0f;
    }

    public strictfp float getDoctrineMultiplier() {
        float multi = 1.0f;

        if (doctrines.contains(Strategy.FORTO))
            multi = 1.0f + fortoBonusRate;
        else if (doctrines.contains(Strategy.PRAGMAT))
            multi = 1.0f - diminish(fortoBonusRate);

        return multi;
    }

    public strictfp float getFortoBonus() {
        return doctrines.contains(Strategy.FORTO) ?  1.0f + fortoBonusRate: 1.0f;
    }

    public strictfp float getFortoMultiplier() {
        return doctrines.contains(Strategy.FORTO) ?  1.0f + fortoBonusRate: 1.0f;
    }

    public strictfp float getUnitSpeedMultiplier() {
        float multiplier = 1.0f;

        return multiplier;
    }
    public strictfp float getHealthMultiplier() {
        float multiplier = 1.0f;

        return multiplier;
    }
    public strictfp float getDamageMultiplier() {
        float multiplier = 1.0f;

        return multiplier;
    }

    public strictfp float getDoctrineCostPenalty(Strategy doctrine) {
        float penalty = 0;

        if (doctrine == Strategy.PRAGMAT && !doctrines.contains(doctrine)) {
            // Lock the task list so it can't change while it is summed.
            synchronized (buildings) {
                // Apply penalty to colonize and extractor tasks
                for (Task task : buildings) {
                    switch (task.type) {
                        case EXTRACTOR:
                        case COLONIZE:
                            penalty -= task.getCost() * Player.diminish(fortoBonusRate);
                    }
                }
            }
        }

        return penalty;
    }


    public strictfp class CombatStats {

        public int built;
        public int lost;
        public int killed;

        public CombatStats() {
            built = 0;
            lost = 0;
            killed = 0;
        }

        /**
         * The keys here must match those read in load().
         */
        public com.CyreLin.util.DataObject save(String name) {
            com.CyreLin.util.DataObject data = new com.CyreLin.util.DataObject(name);

            data.put("built", built);
            data.put("lost", lost);
            data.put("killed", killed);

            return data;
        }

        /**
         * Overwrites all three counters, so a loaded object keeps nothing from before.
         */
        public void load(com.CyreLin.util.DataObject data) throws com.CyreLin.util.DataObject.JsonParseException, com.CyreLin.util.DataObject.BadFormatException {
            built = data.getInt("built");
            lost = data.getInt("lost");
            killed = data.getInt("killed");
        }
    }

    public static float minZoom = 10.0f;
    public static float maxRange = 30.0f;

    // Colors
    private static Color highlightColor = new Color(1.0f, 0.8f, 0.2f, 1.0f);
    private static Color greenColor = new Color(0.0f, 0.8f, 0.0f, 1.0f);
    private static Color cyanColor = new Color(0.22f, 0.75f, 0.88f, 1.0f);
    private static final Color[] playerColors = new Color[] { new Color(0.04f, 0.4f, 0.88f, 0.7f), new Color(0.88f, 0.52f, 0.04f, 0.7f), new Color(0.52f, 0.04f, 0.88f, 0.7f), new Color(0.88f, 0.04f, 0.4f, 0.7f) }; // Blue, Orange, Purple, Red

    public strictfp class Label
    {
        String text;
        Color color;
        float size;

        public Label(String newText, Color newColor, float newSize)
        {
            text = newText;
            color = newColor;
            size = newSize;
        }
    }

    strictfp enum Phase
    {
        CREATE,
        COMPLETE
    }

    public strictfp enum EndReason
    {
        NONE,
        UNRECOVERABLE,
        SURRENDER,
        SURVIVE,
        DOMINATION
    }

    public float elapsed;
    private int frame;
    public com.CyreLin.FinalFlightColonies.player.TutorialManager settings;
    public com.CyreLin.FinalFlightColonies.Game game;
    public int playerId;
    private String multiPlayerId;
    private com.CyreLin.billing.RealTimeMultiplayerSession.Participant multiPlayer;
    private boolean paused;
    public com.CyreLin.FinalFlightColonies.player.PersistentPlayer completedTasks;
    private com.CyreLin.render.TextureSet palette;
    protected String playerName;
    protected com.CyreLin.render.TextFont.TextString header;
    public com.CyreLin.render.Color color;
    private boolean ready;
    public com.CyreLin.FinalFlightColonies.player.UpgradeManager options;
    private float score;
    private com.CyreLin.render.TextureSet icons[];
    private com.CyreLin.render.TextureSet coinIcon;
    private float barScale;
    private float iconSpacing;
    private float columnWidth;

    private float blinkTimer;
    public boolean highlighted;
    public boolean defeated;
    public boolean dying;
    public int buildCount;
    public int gameOverColonizers;
    public int gameOverTanks;
    public int gameOverFighters;
    public EndReason endReason;
    public boolean finished;
    public final ColonyResources economy;
    public final ColonyResources credits;
    public final ColonyResources expense;
    public boolean active2;
    private float nextCollect;
    private float armyTimer;

    float growthRate;

    float elapsed2;

    private float navTimer;

    private float fleetTimer;

    private float buildTimer;

    private float elapsedSeconds;

    private float ownershipTimer;

    protected final com.CyreLin.util.SynchronizedLinkedList<com.CyreLin.FinalFlightColonies.player.Task> buildings;
    public final com.CyreLin.util.SynchronizedLinkedList<Label> messages;
    public boolean paused2;
    public com.CyreLin.FinalFlightColonies.buildings.Entity selected;
    public com.CyreLin.render.TextureSet ownerIcon;
    public com.CyreLin.render.TextureSet camera;
    public boolean finished3;
    public boolean finished2;
    public boolean activeShipYards;
    private int selectionIndex;
    public com.CyreLin.util.Vector2D army;
    public float farthestOwnedSystemDistance;
    public com.CyreLin.util.Vector2D averageViewedLocation;
    public float farthestViewedSystemDistance;
    public final com.CyreLin.util.SynchronizedLinkedList<Squad> fleets;
    private float spawnTimer;
    private final com.CyreLin.util.SynchronizedHashSet<com.CyreLin.FinalFlightColonies.buildings.SolarSystem> ownedEntities;
    private final com.CyreLin.util.SynchronizedHashSet<com.CyreLin.FinalFlightColonies.buildings.Entity> pendingEvents;
    private float speed;
    int colonizerCount;
    private final com.CyreLin.util.SynchronizedLinkedList<String> fleetNames;
    private final com.CyreLin.util.SynchronizedLinkedList<String> colonizerNames;
    private final com.CyreLin.util.SynchronizedLinkedList<String> natoNames;
    public final com.CyreLin.util.SynchronizedLinkedList<com.CyreLin.FinalFlightColonies.buildings.Ship> ships;
    public final com.CyreLin.util.SynchronizedLinkedList<com.CyreLin.FinalFlightColonies.buildings.Ship> colonizers;
    public final com.CyreLin.util.SynchronizedLinkedList<com.CyreLin.FinalFlightColonies.buildings.Ship> tanks;
    public final com.CyreLin.util.SynchronizedLinkedList<com.CyreLin.FinalFlightColonies.buildings.Ship> fighters;
    public final com.CyreLin.util.SynchronizedLinkedList<com.CyreLin.FinalFlightColonies.buildings.Ship> colonies;
    public final com.CyreLin.util.SynchronizedLinkedList<com.CyreLin.FinalFlightColonies.buildings.Fleet> buildings2;
    public final com.CyreLin.util.SynchronizedLinkedList<com.CyreLin.FinalFlightColonies.buildings.Structure> planets;
    public final com.CyreLin.util.SynchronizedLinkedList<com.CyreLin.FinalFlightColonies.buildings.Structure> fleetsRetreating;
    public CombatStats colonyTracker;
    public CombatStats colonyStats;
    public CombatStats colonizerStats;
    public CombatStats combatStats;
    public CombatStats researchStats;
    public CombatStats colonizerTracker;
    public CombatStats navyStats;
    public CombatStats fighterStats;
    public float energy;
    public float food;
    public float energyHigh;
    public float coins;
    public float gas;
    public float food2;


    public float gameOverElapsed;
    protected final com.CyreLin.util.SynchronizedLinkedList<Command> commands;
    protected final com.CyreLin.util.SynchronizedLinkedList<Command> executingUpdates;
    private com.CyreLin.util.SynchronizedHashSet<com.CyreLin.FinalFlightColonies.buildings.Defensible> colonyAddedListeners;
    private com.CyreLin.util.SynchronizedHashSet<com.CyreLin.FinalFlightColonies.buildings.Defensible> colonyRemovedListeners;
    private final com.CyreLin.util.SynchronizedHashtable<Integer, LinkedList<Command>> updatesByFrame;
    private final com.CyreLin.util.SynchronizedHashtable<Integer, com.CyreLin.util.SynchronizedHashtable<Integer, MoveUpdate>> movesByFrame;
    private final com.CyreLin.util.SynchronizedHashtable<Integer, com.CyreLin.util.SynchronizedHashtable<Integer, AttackUpdate>> attacksByFrame;
    private final com.CyreLin.util.SynchronizedHashSet<Integer> framesSent;
    private com.CyreLin.util.SynchronizedHashtable<Integer, MoveUpdate> colonyMoves;
    private com.CyreLin.util.SynchronizedHashtable<Integer, AttackUpdate> colonyAttacks;
    private int frameOffset;

    protected final com.CyreLin.util.SynchronizedLinkedList<Strategy> doctrines;

    abstract strictfp class Command {

        UpdateType kind;
        boolean active;

        /**
         * Subclass constructors that don't take data run this first, then set kind themselves.
         */
        Command() {
            kind = UpdateType.NONE;
            active = true;
        }

        Command(com.CyreLin.util.DataObject dataObject) throws com.CyreLin.util.DataObject.JsonParseException, com.CyreLin.util.DataObject.BadFormatException {
            // The stored number is the UpdateType ordinal. Reordering or inserting constants
            // changes how saved commands load, and a number outside the range throws
            // ArrayIndexOutOfBoundsException.
            kind = UpdateType.values()[dataObject.getInt("T")];
            active = true;
        }

        com.CyreLin.util.DataObject save() {
            com.CyreLin.util.DataObject result = new com.CyreLin.util.DataObject("U");
            result.put("T", kind.ordinal());
            return result;
        }

        abstract String describe();

        void execute() {
            // Locale.US keeps the frame number formatted the same on every device.
            Log.v("Player", String.format(Locale.US, "%s Update Frame %d - Executing %s", Player.this.getUserName(), frame, describe()));
        }
    }

    strictfp enum UpdateType {
        NONE,
        COMMAND,
        ENTITY_ID_CHECK,
        LOCATION,
        HEALTH,
        BUILD,
        DESTROY,
        GAME_OVER,
        FRAMES_PER_SEND
    }

    strictfp class GameOverUpdate extends Command {
        boolean won;
        EndReason outcome;

        GameOverUpdate(boolean newWon, EndReason newOutcome) {
            kind = UpdateType.GAME_OVER;
            active = true;
            won = newWon;
            outcome = newOutcome;
        }

        GameOverUpdate(com.CyreLin.util.DataObject dataObject) throws com.CyreLin.util.DataObject.JsonParseException, com.CyreLin.util.DataObject.BadFormatException {
            super(dataObject);
            won = dataObject.getBoolean("w");
            // Stored as an EndReason ordinal, so the constant order must stay fixed for saved data
            // to load.
            outcome = EndReason.values()[dataObject.getInt("r")];
        }

        @Override
        com.CyreLin.util.DataObject save() {
            com.CyreLin.util.DataObject result = super.save();
            result.put("w", won);
            result.put("r", outcome.ordinal());
            return result;
        }

        @Override
        public String describe() {
            return won ? String.format(Locale.getDefault(), "Game Over : Win %s", outcome.name()) : String.format(Locale.getDefault(), "Game Over : Lose %s", outcome.name());
        }

        @Override
        void execute() {
            super.execute();

            // Runs only after the shared log line in super.execute().
            finishGame(won, outcome);
        }
    }

    class FramesPerSendUpdate extends Command {
        int framesPerSend;

        FramesPerSendUpdate(int newFramesPerSend) {
            kind = UpdateType.FRAMES_PER_SEND;
            active = true;
            framesPerSend = newFramesPerSend;
        }

        private FramesPerSendUpdate(com.CyreLin.util.DataObject dataObject) throws com.CyreLin.util.DataObject.JsonParseException, com.CyreLin.util.DataObject.BadFormatException {
            super(dataObject);

            // Must use the same key that save() writes.
            framesPerSend = dataObject.getInt("framesPerSend");
        }

        @Override
        public strictfp com.CyreLin.util.DataObject save() {
            com.CyreLin.util.DataObject result = super.save();
            result.put("framesPerSend", framesPerSend);
            return result;
        }

        @Override
        strictfp String describe() {
            return String.format(Locale.US, "Frames per send to %d", framesPerSend);
        }

        @Override
        strictfp void execute() {
            super.execute();
            game.setFramesPerSend(framesPerSend);
        }
    }

    strictfp enum CommandType {
        NAVIGATION,
        LOCATION,
        BUILD,
        TOGGLE_ACTIVE,
        ASSIGN_FLEET,
        FLEET_TARGET,
        FLEET_PREFERRED_TARGET,
        FORM_FLEET,
        REMOVE_FLEET,
        RESEARCH
    }

    public Player(com.CyreLin.FinalFlightColonies.Game newGame, int newPlayerId) {
        commands = new com.CyreLin.util.SynchronizedLinkedList<Command>();
        executingUpdates = new com.CyreLin.util.SynchronizedLinkedList<Command>();
        colonyAddedListeners = new com.CyreLin.util.SynchronizedHashSet<com.CyreLin.FinalFlightColonies.buildings.Defensible>();
        colonyRemovedListeners = new com.CyreLin.util.SynchronizedHashSet<com.CyreLin.FinalFlightColonies.buildings.Defensible>();
        updatesByFrame = new com.CyreLin.util.SynchronizedHashtable<Integer, LinkedList<Command>>();
        colonyMoves = null;

        colonyAttacks = null;
        movesByFrame = new com.CyreLin.util.SynchronizedHashtable<Integer, com.CyreLin.util.SynchronizedHashtable<Integer, MoveUpdate>>();
        attacksByFrame = new com.CyreLin.util.SynchronizedHashtable<Integer, com.CyreLin.util.SynchronizedHashtable<Integer, AttackUpdate>>();
        framesSent = new com.CyreLin.util.SynchronizedHashSet<Integer>();
        doctrines = new com.CyreLin.util.SynchronizedLinkedList<Strategy>();
        frameOffset = 0;

        game = newGame;
        playerId = newPlayerId;
        multiPlayerId = null;
        multiPlayer = null;
        paused = false;
        completedTasks = null;
        palette = null;
        if (playerName == null) {
            playerName = String.format(Locale.getDefault(), "Player %d", newPlayerId);
            header = game.assets.font.getDefaultString(playerName);
        }

        // playerId is 1-based and must be 1 to 4 to index playerColors. Any other value throws
        // ArrayIndexOutOfBoundsException.
        color = new Color(playerColors[newPlayerId-1]);
        ready = true;
        options = new com.CyreLin.FinalFlightColonies.player.UpgradeManager();
        completedTasks = null;
        score = 0.0f;
        icons = new com.CyreLin.render.TextureSet[6];
        icons[0] = game.assets.loadTextureSet("resource_energy");
        icons[1] = game.assets.loadTextureSet("resource_water");
        icons[2] = game.assets.loadTextureSet("resource_minerals");
        icons[3] = game.assets.loadTextureSet("icon_system");
        icons[4] = game.assets.loadTextureSet("icon_ship");
        icons[5] = game.assets.loadTextureSet("icon_ship_yard");
        coinIcon = game.assets.loadTextureSet("resource_coins");
        barScale = 1.0f;
        iconSpacing = 4.0f;
        // Column width as a multiple of the font size rather than in pixels.
        columnWidth = game.assets.resources.getDimensionPixelSize(R.dimen.resource_width) / game.assets.font.getFontSize();
        blinkTimer = 0.0f;
        highlighted = false;
        defeated = false;
        dying = false;
        buildCount = 0;
        gameOverColonizers = 0;
        gameOverTanks = 0;
        gameOverFighters = 0;
        endReason = EndReason.NONE;
        finished = false;
        economy = new ColonyResources();
        // Starting minerals fill capacity: 1000 of 1000.
        economy.minerals.amount = 1000.0f;
        economy.minerals.capacity = 1000.0f;
        economy.water.amount = 0.0f;
        economy.water.capacity = 1000.0f;
        economy.energy.amount = 0.0f;
        credits = new ColonyResources();
        // Copied after economy gets its starting values, so credits and expense start equal to it.
        credits.copyFrom(economy);
        expense = new ColonyResources();
        expense.copyFrom(economy);
        active2 = true;
        nextCollect = 0.0f;
        armyTimer = 0.0f;
        growthRate = 0.0f;
        elapsed2 = 60.0f * 60.0f;
        navTimer = 0.0f;
        fleetTimer = 60.0f * 60.0f;
        buildTimer = 60.0f * 60.0f;
        elapsedSeconds = 60.0f * 60.0f;
        ownershipTimer = 60.0f * 60.0f;
        buildings = new com.CyreLin.util.SynchronizedLinkedList<com.CyreLin.FinalFlightColonies.player.Task>();
        messages = new com.CyreLin.util.SynchronizedLinkedList<Label>();
        paused2 = false;
        selected = null;
        ownerIcon = game.assets.loadTextureSet("owner");
        camera = game.assets.loadTextureSet("resource_gradient");
        finished3 = false;
        finished2 = false;
        activeShipYards = false;
        selectionIndex = 0;
        army = null;
        farthestOwnedSystemDistance = 0.0f;
        averageViewedLocation = null;
        farthestViewedSystemDistance = 0.0f;
        fleets = new com.CyreLin.util.SynchronizedLinkedList<Squad>();
        spawnTimer = 0.0f;
        ownedEntities = new com.CyreLin.util.SynchronizedHashSet<com.CyreLin.FinalFlightColonies.buildings.SolarSystem>();
        pendingEvents = new com.CyreLin.util.SynchronizedHashSet<com.CyreLin.FinalFlightColonies.buildings.Entity>();
        speed = 1.0f;
        colonizerCount = 2;
        fleetNames = new com.CyreLin.util.SynchronizedLinkedList<String>();
        colonizerNames = new com.CyreLin.util.SynchronizedLinkedList<String>();
        natoNames = new com.CyreLin.util.SynchronizedLinkedList<String>();
        ships = new com.CyreLin.util.SynchronizedLinkedList<com.CyreLin.FinalFlightColonies.buildings.Ship>();
        colonizers = new com.CyreLin.util.SynchronizedLinkedList<com.CyreLin.FinalFlightColonies.buildings.Ship>();
        tanks = new com.CyreLin.util.SynchronizedLinkedList<com.CyreLin.FinalFlightColonies.buildings.Ship>();
        fighters = new com.CyreLin.util.SynchronizedLinkedList<com.CyreLin.FinalFlightColonies.buildings.Ship>();
        colonies = new com.CyreLin.util.SynchronizedLinkedList<com.CyreLin.FinalFlightColonies.buildings.Ship>();
        buildings2 = new com.CyreLin.util.SynchronizedLinkedList<com.CyreLin.FinalFlightColonies.buildings.Fleet>();
        planets = new com.CyreLin.util.SynchronizedLinkedList<com.CyreLin.FinalFlightColonies.buildings.Structure>();
        fleetsRetreating = new com.CyreLin.util.SynchronizedLinkedList<com.CyreLin.FinalFlightColonies.buildings.Structure>();
        colonyTracker = new CombatStats();
        colonyStats = new CombatStats();
        colonizerStats = new CombatStats();
        combatStats = new CombatStats();
        researchStats = new CombatStats();
        colonizerTracker = new CombatStats();
        navyStats = new CombatStats();
        fighterStats = new CombatStats();
        energy = 0.0f;
        food = 0.0f;
        energyHigh = 0.0f;
        coins = 0.0f;
        gas = 0.0f;
        food2 = 0.0f;
        gameOverElapsed = 0.0f;
    }

    public Player(com.CyreLin.FinalFlightColonies.Game newGame, int newPlayerId, com.CyreLin.FinalFlightColonies.player.UpgradeManager playerOptions) {
        // The upgrades below change only economy. credits and expense were copied in the delegated
        // constructor and keep the 1000-mineral start.
        this(newGame, newPlayerId);
        options = playerOptions;

        // Apply initial options
        if (options.isActive(com.CyreLin.FinalFlightColonies.player.UpgradeManager.Upgrade.INITIAL_COLONIZER)) {
            colonizerCount += 1;
        }
        if (options.isActive(com.CyreLin.FinalFlightColonies.player.UpgradeManager.Upgrade.INITIAL_MINERALS)) {
            economy.minerals.amount += 500.0f;
        }
        // Capacity follows the bonus: 1000 + 500 gives a capacity of 1500.
        if (economy.minerals.capacity < economy.minerals.amount)
            economy.minerals.capacity = economy.minerals.amount;
    }

    public strictfp void initNotifier() {
        completedTasks = new com.CyreLin.FinalFlightColonies.player.PersistentPlayer(com.CyreLin.billing.GameManager.getInstance().getSyncDirectory());
    }

    /**
     * Moves the caller's basePosition: each ship turns it by FULL_TURN / 40, so the vector ends up
     * rotated by count steps. Three colonizers span two steps between first and last.
     */
    public strictfp void spawnColonizers(com.CyreLin.util.Vector2D basePosition) {
        com.CyreLin.util.Vector2D midPoint = new com.CyreLin.util.Vector2D();
        int count;

        count = colonizerCount;
        for (int i = 0; i < count; i++) {
            com.CyreLin.FinalFlightColonies.buildings.Ship newShip = new com.CyreLin.FinalFlightColonies.buildings.Ship(this, com.CyreLin.FinalFlightColonies.buildings.Entity.SubType.COLONIZER);
            newShip.initialize();
            newShip.location.copyFrom(basePosition);
            midPoint.add(basePosition);
            game.addShip(newShip);
            basePosition.setAngle(basePosition.angle() + com.CyreLin.util.AngleUtil.FULL_TURN / 40.0f); // Each ship moves 9 degrees to create a circle cluster
        }

        // Average start position of the group. The group then steps toward the origin by half the
        // colonizer build time for each pass.
        midPoint.divideBy(count);
        com.CyreLin.util.Vector2D startOffset = new com.CyreLin.util.Vector2D(midPoint);
        startOffset.normalize();
        startOffset.scale(-com.CyreLin.FinalFlightColonies.buildings.Ship.getBuildTime(com.CyreLin.FinalFlightColonies.buildings.Entity.SubType.COLONIZER) * 0.5f);

        // Shift every colonizer until some system is in range or the group's centre lies within
        // 30% of worldBounds.y. This loop averages over the colonizers list but divides by count,
        // so the list must hold exactly the ships spawned above.
        while (midPoint.length() > game.worldBounds.y * 0.3f) {
            // Stop once any system qualifies
            synchronized (game.systems) {
                for (com.CyreLin.FinalFlightColonies.buildings.SolarSystem system : game.systems) {
                    if (isInRange(system))
                        return;
                }
            }

            midPoint = new com.CyreLin.util.Vector2D();

            synchronized (colonizers) {
                for (com.CyreLin.FinalFlightColonies.buildings.Ship colonizer : colonizers) {
                    colonizer.location.add(startOffset);
                    midPoint.add(colonizer.location);
                }
            }

            midPoint.divideBy(count);
        }
    }

    public strictfp boolean isActive() {
        // A participant that reports inactive overrides ready. Without a participant, only ready
        // counts.
        if (multiPlayer != null && !multiPlayer.isActive())
            return false;
        return ready;
    }

    public strictfp boolean isProfileLocked() {
        // Always false for a player with no participant.
        return multiPlayer != null && multiPlayer.hasDropped();
    }

    public strictfp float getFleetTimer() {
        return fleetTimer;
    }

    public strictfp float getMinTimer() {
        // Whichever of the build and fleet timers runs out first.
        return Math.min(buildTimer, fleetTimer);
    }

    public strictfp void markNotReady() {
        ready = false;
    }

    /**
     * Refills from the resource when the list is empty, so names repeat once all have been used.
     * This list and fleetNames load the same resource separately, so a colonizer and a fleet can
     * share a name.
     */
    public strictfp String nextGreekName() {
        if (colonizerNames.size() == 0)
            com.CyreLin.util.NameLoader.load(colonizerNames, game.assets.resources, R.raw.greek_names);

        return colonizerNames.removeFirst();
    }

    public strictfp String nextGreekNameAlt() {
        if (fleetNames.size() == 0)
            com.CyreLin.util.NameLoader.load(fleetNames, game.assets.resources, R.raw.greek_names);

        return fleetNames.removeFirst();
    }

    /**
     * Prefixes the localized ship-yard word to a name taken in turn from its own list.
     */
    public strictfp String nextShipYardName() {
        if (natoNames.size() == 0)
            com.CyreLin.util.NameLoader.load(natoNames, game.assets.resources, R.raw.nato_names);

        return game.assets.resources.getString(R.string.ship_yard) + " " + natoNames.removeFirst();
    }

    /**
     * Does nothing in TRAINING or before initNotifier has set completedTasks.
     */
    public strictfp void showAlert(int messageId) {
        if (game.difficulty != com.CyreLin.FinalFlightColonies.Game.Difficulty.TRAINING && completedTasks != null)
            completedTasks.incrementAchievement(game.assets.resources.getString(messageId));
    }

    /**
     * Same guard as showAlert, but this registers the achievement instead of incrementing it.
     */
    public strictfp void showInfo(int messageId) {
        if (game.difficulty != com.CyreLin.FinalFlightColonies.Game.Difficulty.TRAINING && completedTasks != null)
            completedTasks.registerAchievement(game.assets.resources.getString(messageId));
    }

    /**
     * Only the player at this device sees messages. The newest goes to the head of the list.
     */
    public strictfp void addMessage(String message) {
        if (game.currentPlayer == this)
            messages.addFirst(new Label(message, com.CyreLin.render.Color.WHITE, 3.0f));
    }

    public strictfp void addColoredMessage(String message, Color color, float time) {
        if (game.currentPlayer == this)
            messages.addFirst(new Label(message, color, time));
    }

    public strictfp void loadSettings() {
        // An empty or missing stored name keeps the current one. The header is rebuilt each time
        // the name changes so the two match.
        if (com.CyreLin.billing.GameManager.getInstance().getPlayerName() != null && com.CyreLin.billing.GameManager.getInstance().getPlayerName().length() > 0) {
            playerName = com.CyreLin.billing.GameManager.getInstance().getPlayerName();
            header = game.assets.font.getDefaultString(playerName);
        }

        // The icon is loaded only once. The regular icon is tried before the hi-res one.
        if (palette == null) {// Profile not loaded
            if (com.CyreLin.billing.GameManager.getInstance().getPlayerIcon() != null)
                palette = game.assets.loadTextureSet(String.format(Locale.US, "user_%d", playerId), com.CyreLin.billing.GameManager.getInstance().getPlayerIcon());
            else if (com.CyreLin.billing.GameManager.getInstance().getPlayerHiResIcon() != null)
                palette = game.assets.loadTextureSet(String.format(Locale.US, "user_%d", playerId), com.CyreLin.billing.GameManager.getInstance().getPlayerHiResIcon());
        }
    }

    public strictfp void loadProfile() {
        // Does nothing without a participant, so a local profile set by loadSettings stays.
        if (multiPlayer != null) {
            if (multiPlayer.playerName != null) {
                playerName = multiPlayer.playerName;
                header = game.assets.font.getDefaultString(playerName);
            }
            if (palette == null) {// Profile not loaded
                if (multiPlayer.icon != null)
                    palette = game.assets.loadTextureSet(String.format(Locale.US, "user_%d", playerId), multiPlayer.icon);
                else if (multiPlayer.hiResIcon != null)
                    palette = game.assets.loadTextureSet(String.format(Locale.US, "user_%d", playerId), multiPlayer.hiResIcon);
            }
        }
    }

    public strictfp void applySave(com.CyreLin.billing.RealTimeMultiplayerSession session) {
        // Reattaches only when a participant id was stored. Otherwise the session is not
        // consulted.
        if (multiPlayerId != null)
            setParticipant(session.findParticipantById(multiPlayerId));
    }

    /**
     * A null participant clears multiPlayer, and loadProfile then leaves the name and icon as they
     * were.
     */
    public strictfp void setParticipant(com.CyreLin.billing.RealTimeMultiplayerSession.Participant participant) {
        multiPlayer = participant;
        loadProfile();
    }

    public strictfp boolean isNewProfile() {
        return multiPlayer != null && multiPlayer.isLocal;
    }
}
