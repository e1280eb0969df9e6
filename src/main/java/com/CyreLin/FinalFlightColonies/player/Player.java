/*
 * Holds one side of a game: its ships, fleets and structures, its build task queue, its resource
 * pools, the systems it has discovered and its statistics, and it runs that side's per-frame
 * update, power balancing, visibility and resource-row drawing. Most player actions do not change
 * the world directly. The queue methods append Command objects to commands and charge
 * spendableResources at once. Those commands run locally in executeFrameUpdates or, in
 * multiplayer, are sent by sendSynchronousUpdates and replayed on every side for the same frame.
 * Asynchronous location and health snapshots correct drift between copies, and save with
 * loadFromSave round-trips the full state.
 */
package com.CyreLin.FinalFlightColonies.player;

import android.util.Log;
import com.CyreLin.FinalFlightColonies.Display.PlayersDialog;
import com.CyreLin.FinalFlightColonies.Game;
import com.CyreLin.FinalFlightColonies.R;
import com.CyreLin.FinalFlightColonies.buildings.DefenseStation;
import com.CyreLin.FinalFlightColonies.buildings.Defensible;
import com.CyreLin.FinalFlightColonies.buildings.Entity;
import com.CyreLin.FinalFlightColonies.buildings.Entity.EntityType;
import com.CyreLin.FinalFlightColonies.buildings.Entity.SubType;
import com.CyreLin.FinalFlightColonies.buildings.Fleet;
import com.CyreLin.FinalFlightColonies.buildings.Planet;
import com.CyreLin.FinalFlightColonies.buildings.Ship;
import com.CyreLin.FinalFlightColonies.buildings.ShipYard;
import com.CyreLin.FinalFlightColonies.buildings.SolarSystem;
import com.CyreLin.FinalFlightColonies.buildings.Star;
import com.CyreLin.FinalFlightColonies.buildings.Structure;
import com.CyreLin.billing.GameManager;
import com.CyreLin.billing.RealTimeMultiplayerSession;
import com.CyreLin.render.BitmapRepository;
import com.CyreLin.render.Color;
import com.CyreLin.render.Popup;
import com.CyreLin.render.Renderer;
import com.CyreLin.render.TextFont;
import com.CyreLin.render.TextureSet;
import com.CyreLin.util.AngleUtil;
import com.CyreLin.util.DataObject;
import com.CyreLin.util.DataObject.BadFormatException;
import com.CyreLin.util.DataObject.JsonParseException;
import com.CyreLin.util.SynchronizedHashSet;
import com.CyreLin.util.SynchronizedHashtable;
import com.CyreLin.util.SynchronizedLinkedList;
import com.CyreLin.util.Vector2D;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;

/***********************************************************************************************************************
 * Abstraction of player
 **********************************************************************************************************************/
/**
 * Holds one player's game state and the command types that are saved and replayed for it. The
 * nested classes are inner classes, so each one reads this player's game, frame and user name.
 *
 * strictfp makes float arithmetic give the same results on every JVM, so positions and health
 * compared between players' copies of the game agree bit for bit.
 */
public strictfp class Player
{
    // Doctrine
    /**
     * Ordinals of this enum are written to saves under "technologies", so new constants may only
     * be appended at the end.
     * Saved by ordinal under "te", so new values go at the end.
     *
     * The strictfp modifier on these types and methods keeps float arithmetic identical on every
     * device, so commands replayed on each side give the same results.
     */
    public strictfp enum Strategy {
        PRAGMAT,
        FORTO
    }

    public strictfp LinkedList<Persona> buildOptions(int tokenCost) {
        LinkedList<Persona> result = new LinkedList<Persona>();

        // The case 1 block runs on into the empty default, which adds nothing, so the result is
        // the same either way.
        switch (tokenCost) {
            case 1:
                result.add(new Persona(Strategy.PRAGMAT));
                result.add(new Persona(Strategy.FORTO));
            default:
        }
        return result;
    }

    private static float pragmatRate = 0.15f;
    /**
     * Every Persona weight is 1 in the shown Persona class, so this returns 1 once any doctrine is
     * held and 0 with none. The lock on doctrines keeps a doctrine added by a RESEARCH command
     * from changing the list during the loop.
     */
    public strictfp int getMaxDoctrineWeight() {
        int count = 0;
        synchronized (doctrines) {
            for (Strategy doctrine : doctrines) {
                count = (new Persona(doctrine)).getWeight() > count? (new Persona(doctrine)).getWeight(): count;
            }

            return count;
        }
    }

    /**
     * Does not add the doctrine directly. It queues a RESEARCH CommandUpdate, and the doctrine
     * enters doctrines only when that command executes, which also adjusts minerals. Until then
     * hasDoctrine returns false for it.
     */
    public strictfp void addDoctrine(Strategy doctrine) {
        commands.add(new CommandUpdate(doctrine));
    }

    /**
     * A null doctrine gives false without asking the list.
     */
    public strictfp boolean hasDoctrine(Strategy doctrine) {
        return (doctrine != null && doctrines.contains(doctrine));
    }

    /**
     * Worked values: num 0.25 gives 1 - 1/1.25 = 0.2, num 1 gives 0.5, num 0 gives 0. The result
     * climbs toward 1 but never reaches it for positive num.
     */
    public static strictfp float diminish(float num) {
        /** Deminishing returns does not award full benefit/penalty for doctrine, but only a portion of it
         * 1.0 - 1/(num + 1)
         */
        return 1.0f - 1 / (1.0f + num);
    }

    private static float doctrineBonusRate = 0.25f;
    public strictfp float getPragmatBonus() {
        return doctrines.contains(Strategy.PRAGMAT) ? 1.0f - diminish(doctrineBonusRate): 1.0f;
    }

    public strictfp float getDoctrineMultiplier() {
        float multi = 1.0f;

        if (doctrines.contains(Strategy.FORTO))
            multi = 1.0f + doctrineBonusRate;
        else if (doctrines.contains(Strategy.PRAGMAT))
            multi = 1.0f - diminish(doctrineBonusRate);

        return multi;
    }

    /**
     * 1.25 while FORTO is held, else 1.0.
     */
    public strictfp float getFortoBonus() {
        return doctrines.contains(Strategy.FORTO) ?  1.0f + doctrineBonusRate: 1.0f;
    }

    /**
     * Returns the same value as getFortoBonus: 1.25 with FORTO, else 1.0.
     */
    public strictfp float getFortoMultiplier() {
        return doctrines.contains(Strategy.FORTO) ?  1.0f + doctrineBonusRate: 1.0f;
    }

    /**
     * Returns 1.0 in every case; no doctrine or upgrade changes this value in the shown code.
     */
    public strictfp float getUnitSpeedMultiplier() {
        float multiplier = 1.0f;

        return multiplier;
    }
    /**
     * Returns 1.0 in every case.
     */
    public strictfp float getHealthMultiplier() {
        float multiplier = 1.0f;

        return multiplier;
    }
    /**
     * Returns 1.0 in every case.
     */
    public strictfp float getDamageMultiplier() {
        float multiplier = 1.0f;

        return multiplier;
    }
    /**
     * Returns 1.0 in every case.
     */
    public strictfp float getUpkeepFactor() {
        float multiplier = 1.0f;

        return multiplier;
    }

    public strictfp float getDoctrineCostPenalty(Strategy doctrine) {
        float penalty = 0;

        if (doctrine == Strategy.PRAGMAT && !doctrines.contains(doctrine)) {
            // Locks taskQueue so assignBuilds cannot drop tasks from it during the sum.
            synchronized (taskQueue) {
                // Apply penalty to colonize and extractor tasks
                for (Task task : taskQueue) {
                    // Task types other than EXTRACTOR and COLONIZE fall through the switch and add
                    // nothing.
                    switch (task.type) {
                        case EXTRACTOR:
                        case COLONIZE:
                            penalty -= task.getCost() * Player.diminish(doctrineBonusRate);
                    }
                }
            }
        }

        return penalty;
    }


    /**
     * Built, lost and killed counts for one unit category. The keys in toRecord and loadFromRecord must stay
     * identical.
     * Per-player counters, saved under whatever classification the caller supplies.
     */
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
         * The keys here must match those read in loadFromRecord().
         */
        public com.CyreLin.util.DataObject toRecord(String name) {
            // The given name becomes the record's name, which is how save and toFullSave keep
            // eight tallies apart, such as "colonies" in one and "coloniesGainLoss" in the other.
            com.CyreLin.util.DataObject data = new com.CyreLin.util.DataObject(name);

            data.put("built", built);
            data.put("lost", lost);
            data.put("killed", killed);

            return data;
        }

        /**
         * Overwrites all three counters, so a loaded object keeps nothing from before.
         * Reads the same three keys that toRecord writes; the name given to toRecord is not checked here.
         * All three keys are required. Data missing any of them fails to load and leaves the
         * fields read so far already changed.
         */
        public void loadFromRecord(com.CyreLin.util.DataObject data) throws com.CyreLin.util.DataObject.JsonParseException, com.CyreLin.util.DataObject.BadFormatException {
            built = data.getInt("built");
            lost = data.getInt("lost");
            killed = data.getInt("killed");
        }
    }

    public static float underAttackSeconds = 10.0f;
    /**
     * Used by isBuildable, isOrderValid and findTarget. A system attacked less than 30 s ago
     * cannot be built in while this player can see it, and findTarget only picks systems whose
     * last attack is more than 30 s old.
     */
    public static float attackCooldownSeconds = 30.0f;
    /**
     * A system holding fewer ships than this sends an idle ship that has no task and no fleet on to
     * the nearest owned system (Ship).
     */
    public static final int SHIP_LIMIT = 10;

    // Colors
    private static Color highlightColor = new Color(1.0f, 0.8f, 0.2f, 1.0f); // Yellow
    /**
     * Fill color of the minerals bar in drawRows.
     */
    private static Color greenColor = new Color(0.0f, 0.8f, 0.0f, 1.0f);
    /**
     * Fill color of the water ratio bar in drawRows.
     */
    private static Color cyanColor = new Color(0.22f, 0.75f, 0.88f, 1.0f);
    /**
     * Indexed by playerId - 1, so ids run from 1 to 4. Alpha is 0.7; drawSummary and messages use
     * color.opaque() for the name text.
     */
    private static final Color[] playerColors = new Color[] { new Color(0.04f, 0.4f, 0.88f, 0.7f), new Color(0.88f, 0.52f, 0.04f, 0.7f), new Color(0.52f, 0.04f, 0.88f, 0.7f), new Color(0.88f, 0.04f, 0.4f, 0.7f) }; // Blue, Orange, Purple, Red

    /**
     * A timed message line. size holds the seconds the label stays on screen, not a font size:
     * addMessage passes 3.0 and addColoredMessage passes its time argument. updateLabels subtracts
     * elapsed time and removes the label once it drops below zero.
     */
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

    /**
     * CREATE places a new building; COMPLETE finishes construction of an existing Defensible.
     * BuildUpdate stores the ordinal under "s".
     */
    strictfp enum Phase
    {
        CREATE,
        COMPLETE
    }

    /**
     * Stored by ordinal under "gameOverReason" in save and under "r" in GameOverUpdate, so
     * constants can only be appended. finishGame turns UNRECOVERABLE, SURVIVE and DOMINATION into
     * separate game events.
     */
    public strictfp enum EndReason
    {
        NONE,
        UNRECOVERABLE,
        SURRENDER,
        SURVIVE,
        DOMINATION
    }

    /**
     * Seconds toward the next one-minute statistics sample; update adds to it, updateStatistics
     * takes 60 off, and save keeps the remainder under "secondsSinceSample".
     */
    public float sampleTimer;
    // State
    private int frame;
    /**
     * Null while no tutorial runs. updateTutorial creates and clears it, and while the local
     * player's tutorialManager is set, updateLabels stops aging every player's messages.
     */
    public com.CyreLin.FinalFlightColonies.player.TutorialManager tutorialManager;
    // View
    public com.CyreLin.FinalFlightColonies.Game game;
    /**
     * Starts at 1; it indexes playerColors as playerId - 1, names the profile texture "user_%d",
     * and is the id save and Squad records write.
     */
    public int playerId;
    /**
     * Filled only by loadFromSave; applySave then looks the participant up by it after a reload.
     */
    private String multiPlayerId;
    /**
     * Null in single-player games, where the network methods return early or report defaults.
     */
    private com.CyreLin.billing.RealTimeMultiplayerSession.Participant multiPlayer;
    /**
     * Set from the peer's "Pause" message in processMessages; isPaused reports it only while a
     * participant is attached.
     */
    private boolean paused;
    // Persistent data
    public com.CyreLin.FinalFlightColonies.player.PersistentPlayer persistentPlayer;
    private com.CyreLin.render.TextureSet profileIcon;
    protected String playerName;
    protected com.CyreLin.render.TextFont.TextString header;
    public com.CyreLin.render.Color color;
    /**
     * Starts true; markNotReady clears it when the player leaves and nothing here sets it back.
     * isActive returns it when the participant is still active.
     */
    private boolean ready;
    public com.CyreLin.FinalFlightColonies.player.UpgradeManager playerUpgrades;
    /**
     * Raw credits: addCredits and removeCredits move it by each system's value. getScaledCredits
     * scales it by difficulty for display, saving and rewards.
     */
    private float score;
    private com.CyreLin.render.TextureSet icons[];
    private com.CyreLin.render.TextureSet coinIcon;
    /**
     * coinIconScale and coinIconScaleRate drive the coin icon pulse after a score change; see
     * update.
     */
    private float coinIconScale;
    private float coinIconScaleRate;
    /**
     * Width of a resource bar in font units: the resource_width dimension in pixels divided by the
     * small font's size.
     */
    private float columnWidth;

    /**
     * Flips highlighted every 0.5 s in update.
     */
    private float blinkTimer;
    /**
     * Blink phase read by the drawing code: build previews only draw while it is true, and warning
     * colors in drawRows flash with it.
     */
    public boolean highlighted;
    public boolean defeated; // Has been eliminated and doesn't do anything anymore except retreat
    public boolean hasWon;
    /**
     * These four counts are frozen by finishGame; toFullSave reports them instead of the live
     * counts once the player is defeated.
     */
    public int gameOverSystemCount;
    public int gameOverColonizers;
    public int gameOverTanks;
    public int gameOverFighters;
    public EndReason endReason;
    public boolean gameOverAnimationFinished;
    /**
     * The committed resources. Queue methods charge spendableResources instead, and
     * executeFrameUpdates or executeSynchronousUpdates resets spendableResources from economy once
     * commands have run.
     */
    public final ColonyResources economy;
    /**
     * economy less still-pending local requests; used for affordability checks and for the numbers
     * and bars in drawRows.
     */
    public final ColonyResources spendableResources;
    /**
     * Rebuilt by updateResources from economy plus the effect of queued builds and unfinished or
     * unpowered structures; drawRatioBar shows it as the marker.
     */
    public final ColonyResources projectedResources;
    /**
     * Forces updateResources to rebuild on the next update instead of waiting for its one-second
     * timer.
     */
    public boolean resourcesChanged;
    private float resourceTimer;
    /**
     * Accumulated seconds; updateTutorial acts only once it reaches 1 and then resets it.
     */
    private float tutorialTimer;

    float growthRate;

    /**
     * Reset to 0 by discoverSystem when an unowned system is found. It starts at one hour, so it
     * reads as long ago.
     */
    float secondsSinceSystemFound;

    /**
     * Seconds toward the next once-a-second power rebalance; saved under "secondsSinceShutDown".
     */
    private float powerTimer;

    /**
     * Pulled down in update to the smallest seconds-since-attack of any system this player owns.
     */
    private float secondsSinceSystemAttacked;

    /**
     * Pulled down in update to the smallest seconds-since-attack of this player's ships and owned
     * structures.
     */
    private float secondsSinceUnitAttacked;

    /**
     * Reset by addCredits and removeCredits; drives the coin pulse and the credit blink in
     * drawRows for 8 s.
     */
    private float secondsSinceScoreChanged;

    /**
     * Paces updateRetreat at one removal per 0.5 s. Starting at one hour lets the first removal
     * happen as soon as the player is defeated.
     */
    private float gameOverAnimationTimer;

    /**
     * Accepted build jobs. A BUILD command adds one through enqueue(Task) when it executes,
     * assignBuilds hands them to colonizers and drops finished ones, and save writes them under
     * "tasks".
     */
    protected final com.CyreLin.util.SynchronizedLinkedList<com.CyreLin.FinalFlightColonies.player.Task> taskQueue;
    // Messages
    public final com.CyreLin.util.SynchronizedLinkedList<Label> messages;
    public boolean tasksChanged;
    /**
     * The entity the local user has picked. removeEntity clears it on the local player when that
     * entity goes, and updateVisibility clears a foreign ship or fleet that leaves sight.
     */
    public com.CyreLin.FinalFlightColonies.buildings.Entity selected;
    public com.CyreLin.render.TextureSet ownerIcon;
    public com.CyreLin.render.TextureSet gradientTexture;
    /**
     * Recomputed at the end of updatePower; while true, updatePower tries to switch one structure
     * or defense group back on each second.
     */
    public boolean hasUnpoweredStructures;
    /**
     * Gates the ship yard row in both drawRows and computeRowHeight; it is saved and loaded but
     * not set in the shown code.
     */
    public boolean shipYardBuilt;
    /**
     * True when some ship yard is switched on, powered and at least at half hull; recomputed in
     * updatePower. Without it updateCentroids requests no new fleet.
     */
    public boolean activeShipYards;
    /**
     * Refreshed every half second by updateVisibility and shown in the score row of drawRows.
     */
    private int ownedSystemCount;
    /**
     * Running mean of owned discovered systems, set every 5 s by updateCentroids; null until the
     * first pass finds an owned system.
     */
    public com.CyreLin.util.Vector2D averageOwnedPosition;
    public float farthestOwnedSystemDistance;
    /**
     * Running mean of all discovered systems, set with averageOwnedPosition.
     */
    public com.CyreLin.util.Vector2D averageViewedLocation;
    public float farthestViewedSystemDistance;
    /**
     * One Squad per discovered system. discoverSystem adds a system only if it is not already
     * present, so no system appears twice.
     */
    public final com.CyreLin.util.SynchronizedLinkedList<Squad> viewedSystems;
    private float centroidTimer;
    /**
     * Rebuilt every half second in updateVisibility; canSeeFleet and canSeePoint read it.
     */
    private final com.CyreLin.util.SynchronizedHashSet<com.CyreLin.FinalFlightColonies.buildings.SolarSystem> visibleSystems;
    /**
     * Other players' colonizers, tanks and non-empty fleets that this player can see, rebuilt with
     * visibleSystems.
     */
    private final com.CyreLin.util.SynchronizedHashSet<com.CyreLin.FinalFlightColonies.buildings.Entity> visibleEntities;
    /**
     * Starts at 1, above the 0.5 threshold, so the first update computes visibility at once.
     */
    private float visibilityTimer;
    /**
     * Number of colonizers spawnColonizers creates, 2 or 3 with the upgrade. update also passes
     * startingColonizers times one colonizer's water upkeep to the water addAmount call every
     * frame.
     */
    int startingColonizers;
    /**
     * Name pools filled on demand from raw resources; save writes the names still left so a reload
     * continues the same sequence.
     */
    private final com.CyreLin.util.SynchronizedLinkedList<String> fleetNames;
    private final com.CyreLin.util.SynchronizedLinkedList<String> colonizerNames;
    private final com.CyreLin.util.SynchronizedLinkedList<String> natoNames;
    /**
     * Every living ship of this player. colonizers, tanks and fighters hold the same objects split
     * by subtype, and other subtypes live only here.
     */
    public final com.CyreLin.util.SynchronizedLinkedList<com.CyreLin.FinalFlightColonies.buildings.Ship> ships;
    public final com.CyreLin.util.SynchronizedLinkedList<com.CyreLin.FinalFlightColonies.buildings.Ship> colonizers;
    public final com.CyreLin.util.SynchronizedLinkedList<com.CyreLin.FinalFlightColonies.buildings.Ship> tanks;
    public final com.CyreLin.util.SynchronizedLinkedList<com.CyreLin.FinalFlightColonies.buildings.Ship> fighters;
    /**
     * Ships detached by removeEntity. update takes them out of ships and the subtype lists after
     * it finishes iterating ships, then clears this list.
     */
    public final com.CyreLin.util.SynchronizedLinkedList<com.CyreLin.FinalFlightColonies.buildings.Ship> shipsToRemove;
    /**
     * Fleets owned by this player; addEntity and removeEntity change it directly, without
     * deferral.
     */
    public final com.CyreLin.util.SynchronizedLinkedList<com.CyreLin.FinalFlightColonies.buildings.Fleet> ownedFleets;
    public final com.CyreLin.util.SynchronizedLinkedList<com.CyreLin.FinalFlightColonies.buildings.Structure> ownedStructures;
    /**
     * Structures detached by removeEntity; update removes them from ownedStructures after its
     * structure loop.
     */
    public final com.CyreLin.util.SynchronizedLinkedList<com.CyreLin.FinalFlightColonies.buildings.Structure> structuresToRemove;
    /**
     * The eight tallies are saved under names that do not always match the field: colonizerStats
     * is written as "shipYards" and "shipYardsGainLoss".
     */
    public CombatStats colonyTally;
    public CombatStats extractorTally;
    public CombatStats colonizerStats;
    public CombatStats defensePylonTally;
    public CombatStats systemTally;
    public CombatStats colonizerTally;
    public CombatStats tankTally;
    public CombatStats fighterStats;
    /**
     * Lifetime totals written by save and toFullSave; not changed in the shown code.
     */
    public float mineralsCollectedTotal;
    public float mineralsSpentTotal;
    /**
     * energyHigh and waterPeak keep the highest per-minute production sample; energySampleSum and
     * waterSampleSum add every sample, in updateStatistics.
     */
    public float energyHigh;
    public float energySampleSum;
    public float waterPeak;
    public float waterSampleSum;
    public TextureSet textures;
    public boolean flagged;
    public boolean human;
    public int alignedTeam;
    public float metal;
    // The tip shown to this player (MainRenderer shows it), the tip types already shown, and whether
    // tips are offered at all
    public Tip activeTip;
    public final SynchronizedHashSet<Tip.Type> shownTips;
    public boolean showTips;


    /**
     * Game time recorded by finishGame when the player's game ended.
     */
    public float gameOverElapsed;
    // Updates
    protected final com.CyreLin.util.SynchronizedLinkedList<Command> commands;
    /**
     * commands holds local commands not yet run or sent; executingUpdates holds this synchronous
     * frame's commands, either the active ones just sent by the local player or those received
     * from the peer.
     */
    protected final com.CyreLin.util.SynchronizedLinkedList<Command> executingUpdates;
    /**
     * Ships whose location was already sent in the current round of collectAsyncUpdates.
     */
    private com.CyreLin.util.SynchronizedHashSet<com.CyreLin.FinalFlightColonies.buildings.Defensible> shipsLocationSent;
    private com.CyreLin.util.SynchronizedHashSet<com.CyreLin.FinalFlightColonies.buildings.Defensible> colonyRemovedListeners;
    /**
     * Asynchronous updates received before the local snapshot for their frame existed, keyed by
     * SendID, retried in receiveAsyncUpdates.
     */
    private final com.CyreLin.util.SynchronizedHashtable<Integer, LinkedList<Command>> updatesByFrame;
    /**
     * Snapshots from saveAsyncData keyed by frame: per-ship location here, per-entity health in
     * attacksByFrame. restoreAsyncData consumes a frame only when both are present.
     */
    private final com.CyreLin.util.SynchronizedHashtable<Integer, com.CyreLin.util.SynchronizedHashtable<Integer, LocationUpdate>> movesByFrame;
    private final com.CyreLin.util.SynchronizedHashtable<Integer, com.CyreLin.util.SynchronizedHashtable<Integer, HealthUpdate>> attacksByFrame;
    // IDs of ships already corrected, and reference updates by entity ID used to correct drift
    private final com.CyreLin.util.SynchronizedHashSet<Integer> correctedShips;
    /**
     * Snapshot of the frame now being corrected, or null. LocationUpdate.execute compares against
     * it, as HealthUpdate.execute does with referenceHealth.
     */
    private SynchronizedHashtable<Integer, LocationUpdate> referenceLocations;
    private SynchronizedHashtable<Integer, HealthUpdate> referenceHealth;
    /**
     * SendID of the most recent asynchronous message; stored updates more than 10 frames older
     * than it are dropped.
     */
    private int frameOffset;

    /**
     * Doctrines held. Only the RESEARCH command and loadFromSave add to it.
     */
    protected final com.CyreLin.util.SynchronizedLinkedList<Strategy> doctrines;

    /**
     * Base class for an update that is saved to a DataObject and later executed. The update's kind
     * is stored as an ordinal under "T", so reordering UpdateType changes what old data loads as.
     * Commands are serialized by type ordinal under key "T", so reordering or inserting UpdateType
     * constants changes how peers decode each other's messages.
     */
    abstract strictfp class Command {

        /**
         * Which update this is; save writes it under "T" and parseUpdate picks the subclass from
         * it.
         */
        UpdateType kind;
        /**
         * Whether the command takes effect on the sending side. Inactive commands (location,
         * health, destroy, ID check and COMPLETE builds) are still sent and saved, but
         * executeFrameUpdates skips them and sendSynchronousUpdates keeps them out of
         * executingUpdates. A received command is always active.
         */
        boolean active;

        /**
         * Subclass constructors set kind and, where needed, active after this.
         */
        Command() {
            kind = UpdateType.NONE;
            active = true;
        }

        Command(com.CyreLin.util.DataObject dataObject) throws com.CyreLin.util.DataObject.JsonParseException, com.CyreLin.util.DataObject.BadFormatException {
            // The stored number is the UpdateType ordinal. Reordering or inserting constants
            // changes how saved commands load, and a number outside the range throws
            // ArrayIndexOutOfBoundsException.
            // An out-of-range ordinal throws ArrayIndexOutOfBoundsException here, which
            // parseUpdate catches. The active flag is not serialized, so every received command
            // starts active.
            kind = UpdateType.values()[dataObject.getInt("T")];
            active = true;
        }

        /**
         * Every update record is named "U"; the receive paths parse only children with that name
         * and skip the rest, such as "SendID".
         */
        com.CyreLin.util.DataObject save() {
            com.CyreLin.util.DataObject result = new com.CyreLin.util.DataObject("U");
            result.put("T", kind.ordinal());
            return result;
        }

        // Describe this update so people can understand it.
        abstract String describe();

        /**
         * Logs the player, the current frame and describe(). Every subclass calls this first and
         * then acts.
         */
        void execute() {
            Log.v("Player", String.format(Locale.US, "%s Update Frame %d - Executing %s", Player.this.getUserName(), frame, describe()));
        }
    }

    /**
     * parseUpdate has no case for NONE, so a NONE record is logged as unsupported and dropped.
     */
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

    /**
     * Queued by endGame for the local player, so the end of the game is sent to peers and runs in
     * the same frame on each side.
     */
    strictfp class GameOverUpdate extends Command {
        boolean won; // If true the user won, if false the user lost
        EndReason outcome; // Outcome of the game

        GameOverUpdate(boolean newWon, EndReason newOutcome) {
            kind = UpdateType.GAME_OVER;
            active = true;
            won = newWon;
            outcome = newOutcome;
        }

        /**
         * The winner flag is under "w" and the EndReason ordinal under "r".
         */
        GameOverUpdate(com.CyreLin.util.DataObject dataObject) throws com.CyreLin.util.DataObject.JsonParseException, com.CyreLin.util.DataObject.BadFormatException {
            super(dataObject);
            won = dataObject.getBoolean("w");
            // An ordinal outside EndReason throws ArrayIndexOutOfBoundsException, which
            // parseUpdate catches and treats as desync.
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

            // finishGame returns at once if the player is already defeated, so a repeated
            // game-over command changes nothing.
            finishGame(won, outcome);
        }
    }

    /**
     * Carries a new frames-per-send value so each side calls game.setFramesPerSend with it when
     * the command runs in the shared frame.
     */
    class FramesPerSendUpdate extends Command {
        int framesPerSend;

        FramesPerSendUpdate(int newFramesPerSend) {
            kind = UpdateType.FRAMES_PER_SEND;
            active = true;
            framesPerSend = newFramesPerSend;
        }

        private FramesPerSendUpdate(com.CyreLin.util.DataObject dataObject) throws com.CyreLin.util.DataObject.JsonParseException, com.CyreLin.util.DataObject.BadFormatException {
            super(dataObject);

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

    /**
     * Stored by ordinal under "s" in CommandUpdate records, so constants can only be appended.
     */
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

    /**
     * Builds a player with starting resources, textures and empty lists but no units;
     * spawnColonizers or loadFromSave populate the world afterwards.
     */
    public Player(com.CyreLin.FinalFlightColonies.Game newGame, int newPlayerId) {
        commands = new com.CyreLin.util.SynchronizedLinkedList<Command>();
        executingUpdates = new com.CyreLin.util.SynchronizedLinkedList<Command>();
        shipsLocationSent = new com.CyreLin.util.SynchronizedHashSet<com.CyreLin.FinalFlightColonies.buildings.Defensible>();
        colonyRemovedListeners = new com.CyreLin.util.SynchronizedHashSet<com.CyreLin.FinalFlightColonies.buildings.Defensible>();
        updatesByFrame = new com.CyreLin.util.SynchronizedHashtable<Integer, LinkedList<Command>>();
        referenceLocations = null;

        referenceHealth = null;
        movesByFrame = new com.CyreLin.util.SynchronizedHashtable<Integer, com.CyreLin.util.SynchronizedHashtable<Integer, LocationUpdate>>();
        attacksByFrame = new com.CyreLin.util.SynchronizedHashtable<Integer, com.CyreLin.util.SynchronizedHashtable<Integer, HealthUpdate>>();
        correctedShips = new com.CyreLin.util.SynchronizedHashSet<Integer>();
        doctrines = new com.CyreLin.util.SynchronizedLinkedList<Strategy>();
        frameOffset = 0;

        game = newGame;
        playerId = newPlayerId;
        multiPlayerId = null;
        multiPlayer = null;
        paused = false;
        persistentPlayer = null;
        profileIcon = null;
        // playerName has no initializer, so it is null here and the default "Player n" name and
        // header are always built. loadSettings, loadProfile or loadFromSave can replace them
        // later.
        if (playerName == null) {
            playerName = String.format(Locale.getDefault(), "Player %d", newPlayerId);
            header = game.assets.smallFont.getDefaultString(playerName);
        }

        // Takes the palette entry for this id, so playerId 1 is blue and 4 is red; an id outside
        // 1..4 throws ArrayIndexOutOfBoundsException.
        color = new Color(playerColors[newPlayerId-1]);
        ready = true;
        playerUpgrades = new com.CyreLin.FinalFlightColonies.player.UpgradeManager();
        persistentPlayer = null;
        score = 0.0f;
        // The order matters: drawRows uses index 0 for energy, 1 water, 2 minerals, 3 systems and
        // 5 ship yards.
        icons = new com.CyreLin.render.TextureSet[6];
        icons[0] = game.assets.getTexture("resource_energy");
        icons[1] = game.assets.getTexture("resource_water");
        icons[2] = game.assets.getTexture("resource_minerals");
        icons[3] = game.assets.getTexture("icon_system");
        icons[4] = game.assets.getTexture("icon_ship");
        icons[5] = game.assets.getTexture("icon_ship_yard");
        coinIcon = game.assets.getTexture("resource_coins");
        coinIconScale = 1.0f;
        // In scale units per second, so the coin grows from 1 to 3 in 0.5 s.
        coinIconScaleRate = 4.0f;
        // Pixel width divided by font size gives the bar width in font units, matching the unit
        // scale the rows are drawn in.
        columnWidth = game.assets.resources.getDimensionPixelSize(R.dimen.resource_width) / game.assets.smallFont.getFontSize();
        blinkTimer = 0.0f;
        highlighted = false;
        defeated = false;
        hasWon = false;
        gameOverSystemCount = 0;
        gameOverColonizers = 0;
        gameOverTanks = 0;
        gameOverFighters = 0;
        endReason = EndReason.NONE;
        gameOverAnimationFinished = false;
        economy = new ColonyResources();
        // The start is 1000 minerals with a 1000 cap; water gets a cap but no stock, and energy
        // gets neither.
        economy.minerals.amount = 1000.0f;
        economy.minerals.capacity = 1000.0f;
        // The start capacity stays as a floor: each commit sets capacity from the colonies alone.
        economy.minerals.minCapacity = economy.minerals.capacity;
        economy.water.amount = 0.0f;
        economy.water.capacity = 1000.0f;
        economy.energy.amount = 0.0f;
        spendableResources = new ColonyResources();
        // Copied after economy gets its starting values, so spendableResources and projectedResources start equal to it.
        spendableResources.copyFrom(economy);
        projectedResources = new ColonyResources();
        projectedResources.copyFrom(economy);
        resourcesChanged = true;
        resourceTimer = 0.0f;
        tutorialTimer = 0.0f;
        growthRate = 0.0f;
        // One hour stands for long ago, so checks against short thresholds see no recent event at
        // start.
        secondsSinceSystemFound = 60.0f * 60.0f;
        powerTimer = 0.0f;
        secondsSinceSystemAttacked = 60.0f * 60.0f;
        secondsSinceUnitAttacked = 60.0f * 60.0f;
        secondsSinceScoreChanged = 60.0f * 60.0f;
        gameOverAnimationTimer = 60.0f * 60.0f;
        taskQueue = new com.CyreLin.util.SynchronizedLinkedList<com.CyreLin.FinalFlightColonies.player.Task>();
        messages = new com.CyreLin.util.SynchronizedLinkedList<Label>();
        tasksChanged = false;
        selected = null;
        ownerIcon = game.assets.getTexture("owner");
        gradientTexture = game.assets.getTexture("resource_gradient");
        hasUnpoweredStructures = false;
        shipYardBuilt = false;
        activeShipYards = false;
        ownedSystemCount = 0;
        averageOwnedPosition = null;
        farthestOwnedSystemDistance = 0.0f;
        averageViewedLocation = null;
        farthestViewedSystemDistance = 0.0f;
        viewedSystems = new com.CyreLin.util.SynchronizedLinkedList<Squad>();
        centroidTimer = 0.0f;
        visibleSystems = new com.CyreLin.util.SynchronizedHashSet<com.CyreLin.FinalFlightColonies.buildings.SolarSystem>();
        visibleEntities = new com.CyreLin.util.SynchronizedHashSet<com.CyreLin.FinalFlightColonies.buildings.Entity>();
        visibilityTimer = 1.0f;
        // Two colonizers unless the INITIAL_COLONIZER upgrade adds a third.
        startingColonizers = 2;
        fleetNames = new com.CyreLin.util.SynchronizedLinkedList<String>();
        colonizerNames = new com.CyreLin.util.SynchronizedLinkedList<String>();
        natoNames = new com.CyreLin.util.SynchronizedLinkedList<String>();
        ships = new com.CyreLin.util.SynchronizedLinkedList<com.CyreLin.FinalFlightColonies.buildings.Ship>();
        colonizers = new com.CyreLin.util.SynchronizedLinkedList<com.CyreLin.FinalFlightColonies.buildings.Ship>();
        tanks = new com.CyreLin.util.SynchronizedLinkedList<com.CyreLin.FinalFlightColonies.buildings.Ship>();
        fighters = new com.CyreLin.util.SynchronizedLinkedList<com.CyreLin.FinalFlightColonies.buildings.Ship>();
        shipsToRemove = new com.CyreLin.util.SynchronizedLinkedList<com.CyreLin.FinalFlightColonies.buildings.Ship>();
        ownedFleets = new com.CyreLin.util.SynchronizedLinkedList<com.CyreLin.FinalFlightColonies.buildings.Fleet>();
        ownedStructures = new com.CyreLin.util.SynchronizedLinkedList<com.CyreLin.FinalFlightColonies.buildings.Structure>();
        structuresToRemove = new com.CyreLin.util.SynchronizedLinkedList<com.CyreLin.FinalFlightColonies.buildings.Structure>();
        colonyTally = new CombatStats();
        extractorTally = new CombatStats();
        colonizerStats = new CombatStats();
        defensePylonTally = new CombatStats();
        systemTally = new CombatStats();
        colonizerTally = new CombatStats();
        tankTally = new CombatStats();
        fighterStats = new CombatStats();
        mineralsCollectedTotal = 0.0f;
        mineralsSpentTotal = 0.0f;
        energyHigh = 0.0f;
        energySampleSum = 0.0f;
        waterPeak = 0.0f;
        waterSampleSum = 0.0f;
        gameOverElapsed = 0.0f;
        activeTip = null;
        shownTips = new SynchronizedHashSet<Tip.Type>();
        showTips = true;
    }

    public Player(com.CyreLin.FinalFlightColonies.Game newGame, int newPlayerId, com.CyreLin.FinalFlightColonies.player.UpgradeManager playerOptions) {
        // The upgrades below change only economy. spendableResources and projectedResources were copied in the delegated
        // constructor and keep the 1000-mineral start.
        this(newGame, newPlayerId);
        playerUpgrades = playerOptions;

        // Apply initial options
        if (playerUpgrades.isActive(com.CyreLin.FinalFlightColonies.player.UpgradeManager.Upgrade.INITIAL_COLONIZER)) {
            // With the upgrade the player starts with three colonizers.
            startingColonizers += 1;
        }
        if (playerUpgrades.isActive(com.CyreLin.FinalFlightColonies.player.UpgradeManager.Upgrade.INITIAL_MINERALS)) {
            // Brings minerals to 1500; the check below then raises the cap from 1000 to 1500 so
            // the stock is not over capacity, and minCapacity follows.
            economy.minerals.amount += 500.0f;
        }
        if (economy.minerals.capacity < economy.minerals.amount)
            economy.minerals.capacity = economy.minerals.amount;
        economy.minerals.minCapacity = economy.minerals.capacity;
    }

    /**
     * Must run before achievements and tutorials work: advanceAchievement and grantAchievement
     * skip while persistentPlayer is null, and updateTutorial and finishGame for the local player
     * call it directly.
     */
    public strictfp void loadPersistentPlayer() {
        persistentPlayer = new com.CyreLin.FinalFlightColonies.player.PersistentPlayer(com.CyreLin.billing.GameManager.getInstance().getSyncDirectory());
    }

    /**
     * Moves the caller's basePosition: each ship turns it by TWO_PI / 40, so the vector ends up
     * rotated by count steps. Three colonizers span two steps between first and last.
     */
    public strictfp void spawnColonizers(com.CyreLin.util.Vector2D basePosition) {
        // Collects the sum of spawn positions; divided by count below it is the cluster's centre.
        com.CyreLin.util.Vector2D midPoint = new com.CyreLin.util.Vector2D();
        int count;

        // spawnColonizers only places ships; game.addEntity registers each one.
        count = startingColonizers;
        for (int i = 0; i < count; i++) {
            com.CyreLin.FinalFlightColonies.buildings.Ship newShip = new com.CyreLin.FinalFlightColonies.buildings.Ship(this, com.CyreLin.FinalFlightColonies.buildings.Entity.SubType.COLONIZER);
            newShip.initialize();
            newShip.location.copyFrom(basePosition);
            midPoint.add(basePosition);
            game.addEntity(newShip);
            // Rotating basePosition around the origin by TWO_PI/40, 9 degrees, spreads the ships
            // along an arc at the same distance from the origin.
            basePosition.setAngle(basePosition.angle() + com.CyreLin.util.AngleUtil.TWO_PI / 40.0f); // Each ship moves 9 degrees to create a circle cluster
        }

        midPoint.divideBy(count);
        com.CyreLin.util.Vector2D startOffset = new com.CyreLin.util.Vector2D(midPoint);
        startOffset.normalize();
        // startOffset points from the cluster's centre back toward the world origin, with length
        // half a colonizer's build time; it is the step each pass of the loop below moves the
        // group.
        startOffset.scale(-com.CyreLin.FinalFlightColonies.buildings.Ship.getBuildTime(com.CyreLin.FinalFlightColonies.buildings.Entity.SubType.COLONIZER, this) * 0.5f);

        // While the cluster lies further from the origin than 30% of worldBounds.y, every
        // colonizer steps inward. With worldBounds.y 1000 the group stops inside 300 units, or
        // earlier once any system is in sight.
        while (midPoint.length() > game.worldBounds.y * 0.3f) {
            // Stop once any system qualifies
            synchronized (game.systems) {
                for (com.CyreLin.FinalFlightColonies.buildings.SolarSystem system : game.systems) {
                    // Returning ends the method and leaves the colonizers where they are.
                    if (isInSight(system))
                        return;
                }
            }

            // midPoint is recomputed from the moved colonizers rather than shifted, so it always
            // reflects their actual positions.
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

    /**
     * False once the participant reports itself inactive or the player was marked not ready; in
     * single-player only ready counts.
     */
    public strictfp boolean isActive() {
        if (multiPlayer != null && !multiPlayer.isActive())
            return false;
        return ready;
    }

    /**
     * True only with a participant that reports it has dropped.
     */
    public strictfp boolean hasParticipantDropped() {
        return multiPlayer != null && multiPlayer.hasDropped();
    }

    public strictfp float getSecondsSinceSystemAttacked() {
        return secondsSinceSystemAttacked;
    }

    /**
     * The smaller of the two timers, i.e. the time since the most recent attack on either a unit
     * or a system.
     */
    public strictfp float getSecondsSinceLastAttack() {
        return Math.min(secondsSinceUnitAttacked, secondsSinceSystemAttacked);
    }

    /**
     * Makes isActive return false; used by leave and announceLeave.
     */
    public strictfp void markNotReady() {
        ready = false;
    }

    /**
     * Refills from greek_names when empty, so names repeat once a pool is used up. Colonizers and
     * fleets draw from separate pools loaded from the same list.
     */
    public strictfp String nextColonizerName() {
        if (colonizerNames.size() == 0)
            com.CyreLin.util.NameLoader.load(colonizerNames, game.assets.resources, R.raw.greek_names);

        return colonizerNames.removeFirst();
    }

    public strictfp String nextFleetName() {
        if (fleetNames.size() == 0)
            com.CyreLin.util.NameLoader.load(fleetNames, game.assets.resources, R.raw.greek_names);

        return fleetNames.removeFirst();
    }

    /**
     * Prefixes the localized ship yard word to a name from the nato_names pool.
     */
    public strictfp String nextShipYardName() {
        if (natoNames.size() == 0)
            com.CyreLin.util.NameLoader.load(natoNames, game.assets.resources, R.raw.nato_names);

        return game.assets.resources.getString(R.string.ship_yard) + " " + natoNames.removeFirst();
    }

    /**
     * Does nothing in TRAINING or before loadPersistentPlayer has set persistentPlayer.
     */
    public strictfp void advanceAchievement(int achievementStringId) {
        if (game.difficulty != com.CyreLin.FinalFlightColonies.Game.Difficulty.TRAINING && persistentPlayer != null)
            persistentPlayer.incrementAchievement(game.assets.resources.getString(achievementStringId));
    }

    /**
     * Same guard as advanceAchievement, but this registers the achievement instead of incrementing it.
     */
    public strictfp void grantAchievement(int achievementStringId) {
        if (game.difficulty != com.CyreLin.FinalFlightColonies.Game.Difficulty.TRAINING && persistentPlayer != null)
            persistentPlayer.registerAchievement(game.assets.resources.getString(achievementStringId));
    }

    /**
     * Only the local player's list gets messages, so calls on other players do nothing. The label
     * shows for 3 s.
     */
    public strictfp void addMessage(String message) {
        if (game.player == this)
            messages.addFirst(new Label(message, com.CyreLin.render.Color.WHITE, 3.0f));
    }

    /**
     * Same guard as addMessage, with the caller's color and display time in seconds.
     */
    public strictfp void addColoredMessage(String message, Color color, float time) {
        if (game.player == this)
            messages.addFirst(new Label(message, color, time));
    }

    /**
     * Applies the signed-in account's name and icon to this player. A null or empty name keeps the
     * current one.
     */
    public strictfp void loadSettings() {
        if (com.CyreLin.billing.GameManager.getInstance().getPlayerName() != null && com.CyreLin.billing.GameManager.getInstance().getPlayerName().length() > 0) {
            playerName = com.CyreLin.billing.GameManager.getInstance().getPlayerName();
            header = game.assets.smallFont.getDefaultString(playerName);
        }

        // The icon is loaded only once. The regular icon is tried before the hi-res one. The
        // repository recycles the bitmaps it wraps, so it gets a copy of the one others keep.
        if (profileIcon == null) {// Profile not loaded
            // The bitmap is copied with ARGB_8888 before loading, as the comment above explains.
            if (com.CyreLin.billing.GameManager.getInstance().getPlayerIcon() != null)
                profileIcon = game.assets.loadTexture(String.format(Locale.US, "user_%d", playerId), com.CyreLin.billing.GameManager.getInstance().getPlayerIcon().copy(android.graphics.Bitmap.Config.ARGB_8888, false));
            else if (com.CyreLin.billing.GameManager.getInstance().getPlayerHiResIcon() != null)
                profileIcon = game.assets.loadTexture(String.format(Locale.US, "user_%d", playerId), com.CyreLin.billing.GameManager.getInstance().getPlayerHiResIcon().copy(android.graphics.Bitmap.Config.ARGB_8888, false));
        }
    }

    /**
     * Same as loadSettings but from the session participant; it does nothing in single-player
     * games.
     */
    public strictfp void loadProfile() {
        if (multiPlayer != null) {
            if (multiPlayer.playerName != null) {
                playerName = multiPlayer.playerName;
                header = game.assets.smallFont.getDefaultString(playerName);
            }
            if (profileIcon == null) {// Profile not loaded
                if (multiPlayer.icon != null)
                    profileIcon = game.assets.loadTexture(String.format(Locale.US, "user_%d", playerId), multiPlayer.icon.copy(android.graphics.Bitmap.Config.ARGB_8888, false));
                else if (multiPlayer.hiResIcon != null)
                    profileIcon = game.assets.loadTexture(String.format(Locale.US, "user_%d", playerId), multiPlayer.hiResIcon.copy(android.graphics.Bitmap.Config.ARGB_8888, false));
            }
        }
    }

    /**
     * Reconnects a reloaded player to its participant using the id loadFromSave kept in
     * multiPlayerId.
     */
    public strictfp void applySave(com.CyreLin.billing.RealTimeMultiplayerSession session) {
        if (multiPlayerId != null)
            setParticipant(session.findParticipantById(multiPlayerId));
    }

    /**
     * Loads the participant's name and icon at once.
     */
    public strictfp void setParticipant(com.CyreLin.billing.RealTimeMultiplayerSession.Participant participant) {
        multiPlayer = participant;
        loadProfile();
    }

    /**
     * True only for the participant running on this device.
     */
    public strictfp boolean isLocalParticipant() {
        return multiPlayer != null && multiPlayer.isLocal;
    }

    /**
     * A summary record for results, not for reloading: it carries no ships, tasks or name pools,
     * and its keys differ from those loadFromSave reads, for example "game_over" here against
     * "gameOver" there.
     */
    public strictfp DataObject toFullSave()
    {
        DataObject object = new DataObject( "Player" );

        // The ComputerPlayer test comes first, so a computer player is written as "comp" even if
        // it were game.player.
        if ( this instanceof ComputerPlayer )
        {
            object.add( "type", "comp" );
        }
        else if ( this == game.player )
        {
            object.add( "type", "user" );
        }
        else
        {
            object.add( "type", "plyr" );
        }

        object.add( "id", playerId );
        // The "game_over" key holds defeated and the "win" key holds hasWon.
        object.add( "game_over", defeated );
        object.add( "win", hasWon );
        // Both the difficulty-scaled credits and the raw score are written.
        object.add( "score", getScaledCredits() );
        object.add( "credits", getCredits() );
        // Named config of the upgrades, unlike save, which writes toConfig().
        object.add( playerUpgrades.toNamedConfig() );
        object.add( colonyTally.toRecord( "colonies" ) );
        object.add( extractorTally.toRecord( "extractors" ) );
        object.add( colonizerStats.toRecord( "shipYards" ) );
        object.add( defensePylonTally.toRecord( "defensePylons" ) );
        object.add( systemTally.toRecord( "systems" ) );
        object.add( colonizerTally.toRecord( "colonizers" ) );
        object.add( tankTally.toRecord( "tanks" ) );
        object.add( fighterStats.toRecord( "fighters" ) );
        object.add( "mineralsCollected", mineralsCollectedTotal );
        object.add( "mineralsSpent", mineralsSpentTotal );
        object.add( "energyHigh", energyHigh );
        object.add( "energySample", energySampleSum );
        object.add( "waterHigh", waterPeak );
        object.add( "waterSample", waterSampleSum );
        object.add( "gameOverElapsed", gameOverElapsed );

        // Each held doctrine adds a "name" child with a lowercase label. With only two constants,
        // the "unknown" branch is not reached.
        DataObject tech = new DataObject( "tech" );

        synchronized ( doctrines )
        {
            for ( Strategy doctrine : doctrines )
            {
                switch ( doctrine )
                {
                    case PRAGMAT:
                        tech.add( "name", "pragmat" );
                        break;
                    case FORTO:
                        tech.add( "name", "forto" );
                        break;
                    default:
                        tech.add( "name", "unknown" );
                        break;
                }
            }
        }

        object.add( tech );

        // Once defeated, updateRetreat may already have destroyed the units, so the counts frozen
        // by finishGame are written instead of live ones.
        if ( defeated )
        {
            object.add( "systems", gameOverSystemCount );
            object.add( "colonizers", gameOverColonizers );
            object.add( "tanks", gameOverTanks );
            object.add( "fighters", gameOverFighters );
        }
        else
        {
            object.add( "systems", ownedSystemCount );
            object.add( "colonizers", colonizers.size() );
            object.add( "tanks", tanks.size() );
            object.add( "fighters", fighters.size() );
        }

        // Production record of spendableResources, not economy.
        object.add( spendableResources.toProductionRecord() );

        return object;
    }

    /**
     * Full state for reloading. loadFromSave reads these keys back, so renaming one here needs the
     * same change there.
     */
    public strictfp DataObject save()
    {
        DataObject object = new DataObject( "Player" );

        object.add( "id", playerId );

        if ( multiPlayer != null )
        {
            // Written only with a participant; loadFromSave keeps it in multiPlayerId until
            // applySave finds the participant.
            object.add( "multiPlayerID", multiPlayer.gamesPlayerId );
        }

        object.add( "userName", playerName );
        object.add( "color", color.toJson() );
        object.add( "shipYardCreated", shipYardBuilt );
        object.add( "activeShipYards", activeShipYards );
        object.add( "refreshTasks", tasksChanged );
        object.add( "score", score );
        object.add( "secondsSinceScoreChange", secondsSinceScoreChanged );
        // Keys do not always match field names: "secondsSinceAttack" is secondsSinceSystemAttacked
        // and "secondsSinceBattle" is secondsSinceUnitAttacked.
        object.add( "secondsSinceAttack", secondsSinceSystemAttacked );
        object.add( "secondsSinceBattle", secondsSinceUnitAttacked );
        object.add( "secondsSinceGameOverAnimation", gameOverAnimationTimer );
        object.add( "secondsSinceTutorial", tutorialTimer );
        object.add( "secondsSinceNewSystemFound", secondsSinceSystemFound );
        object.add( "secondsSinceShutDown", powerTimer );
        object.add( "gameOver", defeated );
        object.add( "win", hasWon );
        object.add( "gameOverSystems", gameOverSystemCount );
        object.add( "gameOverColonizers", gameOverColonizers );
        object.add( "gameOverTanks", gameOverTanks );
        object.add( "gameOverFighters", gameOverFighters );
        object.add( "gameOverReason", endReason.ordinal() );
        object.add( "gameOverAnimationDone", gameOverAnimationFinished );
        object.add( "initialColonizers", startingColonizers );
        object.add( "farthestViewedSystemDistance", farthestViewedSystemDistance );
        object.add( "farthestOwnedSystemDistance", farthestOwnedSystemDistance );

        // The two centroids are optional and written only once updateCentroids has set them.
        if ( averageViewedLocation != null )
        {
            object.add( "averageViewedLocation", averageViewedLocation.toJson() );
        }

        if ( averageOwnedPosition != null )
        {
            object.add( "averageOwnedLocation", averageOwnedPosition.toJson() );
        }

        object.add( economy.toUsageRecord() );
        object.add( playerUpgrades.toConfig() );
        object.add( colonyTally.toRecord( "coloniesGainLoss" ) );
        object.add( extractorTally.toRecord( "extractorsGainLoss" ) );
        object.add( colonizerStats.toRecord( "shipYardsGainLoss" ) );
        object.add( defensePylonTally.toRecord( "defensePylonsGainLoss" ) );
        object.add( systemTally.toRecord( "systemsGainLoss" ) );
        object.add( colonizerTally.toRecord( "colonizersGainLoss" ) );
        object.add( tankTally.toRecord( "tanksGainLoss" ) );
        object.add( fighterStats.toRecord( "fightersGainLoss" ) );
        object.add( "mineralsCollected", mineralsCollectedTotal );
        object.add( "mineralsSpent", mineralsSpentTotal );
        object.add( "energyHigh", energyHigh );
        object.add( "energySample", energySampleSum );
        object.add( "waterHigh", waterPeak );
        object.add( "waterSample", waterSampleSum );
        object.add( "secondsSinceSample", sampleTimer );
        object.add( "gameOverElapsed", gameOverElapsed );

        // The remaining names of each pool are saved in order, so the next name after a reload is
        // the one that would have come next.
        DataObject fleetNamesRecord = new DataObject( "fleetNames" );

        synchronized ( fleetNames )
        {
            for ( String name : fleetNames )
            {
                fleetNamesRecord.add( "name", name );
            }
        }

        object.add( fleetNamesRecord );

        DataObject colonizerNamesRecord = new DataObject( "colonizerNames" );

        synchronized ( colonizerNames )
        {
            for ( String name : colonizerNames )
            {
                colonizerNamesRecord.add( "name", name );
            }
        }

        object.add( colonizerNamesRecord );

        DataObject shipYardNamesRecord = new DataObject( "shipYardNames" );

        synchronized ( natoNames )
        {
            for ( String name : natoNames )
            {
                shipYardNamesRecord.add( "name", name );
            }
        }

        object.add( shipYardNamesRecord );

        // One Squad record per discovered system, keyed by system name.
        DataObject viewedRecord = new DataObject( "viewed" );

        synchronized ( viewedSystems )
        {
            for ( Squad order : viewedSystems )
            {
                viewedRecord.add( order.toRecord() );
            }
        }

        object.add( viewedRecord );

        // Ships, fleets and structures are serialized by their own classes; loadFromSave reads
        // these children by name, not by order.
        DataObject shipsRecord = new DataObject( "ships" );

        synchronized ( ships )
        {
            for ( Ship ship : ships )
            {
                shipsRecord.add( ship.serialize() );
            }
        }

        object.add( shipsRecord );

        DataObject fleetsRecord = new DataObject( "fleets" );

        synchronized ( ownedFleets )
        {
            for ( Fleet fleet : ownedFleets )
            {
                fleetsRecord.add( fleet.serialize() );
            }
        }

        object.add( fleetsRecord );

        DataObject structuresRecord = new DataObject( "structures" );

        synchronized ( ownedStructures )
        {
            for ( Entity structure : ownedStructures )
            {
                structuresRecord.add( structure.serialize() );
            }
        }

        object.add( structuresRecord );

        // Each task writes itself with toData; loadFromSave rebuilds it with the Task(Player,
        // DataObject) constructor.
        DataObject tasksRecord = new DataObject( "tasks" );

        synchronized ( taskQueue )
        {
            for ( Task task : taskQueue )
            {
                tasksRecord.add( task.toData() );
            }
        }

        object.add( tasksRecord );

        // Doctrines as ordinals under "t"; loadFromSave reads each child's int value back into
        // Strategy.values().
        DataObject technologiesRecord = new DataObject( "technologies" );

        synchronized ( doctrines )
        {
            for ( Strategy doctrine : doctrines )
            {
                technologiesRecord.add( "t", doctrine.ordinal() );
            }
        }

        object.add( technologiesRecord );

        return object;
    }

    /**
     * Expects a freshly constructed player: viewedSystems, taskQueue and doctrines are appended
     * to, not cleared. Fleets, ships and structures are created and added first, and only then do
     * Fleet.loadFleet and Ship.loadShip run over the same fleet and ship records, so every entity
     * exists before the second pass.
     */
    public strictfp void loadFromSave( DataObject object ) throws DataObject.JsonParseException, DataObject.InvalidValueException, DataObject.BadFormatException
    {
        if ( object.has( "multiPlayerID" ) )
        {
            multiPlayerId = object.getString( "multiPlayerID" );
        }

        if ( object.has( "userName" ) )
        {
            playerName = object.getString( "userName" );
        }

        // header is rebuilt even when no userName was saved, keeping the constructor's default
        // name.
        header = game.assets.smallFont.getDefaultString( playerName );
        // Color, Upgrades and the three flags below are read without has() checks, so they must be
        // present.
        color = new Color( object.getChild( "color" ) );
        // The child record names "Upgrades" and "Resources" come from the toConfig() and toUsageRecord() methods of
        // those classes, so they must stay in step with them.
        playerUpgrades = new UpgradeManager( object.getChild( "Upgrades" ) );
        shipYardBuilt = object.getBoolean( "shipYardCreated" );
        activeShipYards = object.getBoolean( "activeShipYards" );
        tasksChanged = object.getBoolean( "refreshTasks" );

        // Keys checked with has() may be absent and keep their constructor defaults; keys read
        // directly are required.
        if ( object.has( "score" ) )
        {
            score = object.getFloat( "score" );
        }

        if ( object.has( "secondsSinceScoreChange" ) )
        {
            secondsSinceScoreChanged = object.getFloat( "secondsSinceScoreChange" );
        }

        secondsSinceSystemAttacked = object.getFloat( "secondsSinceAttack" );
        tutorialTimer = object.getFloat( "secondsSinceTutorial" );
        secondsSinceSystemFound = object.getFloat( "secondsSinceNewSystemFound" );
        powerTimer = object.getFloat( "secondsSinceShutDown" );
        secondsSinceUnitAttacked = object.getFloat( "secondsSinceBattle" );

        if ( object.has( "secondsSinceGameOverAnimation" ) )
        {
            gameOverAnimationTimer = object.getFloat( "secondsSinceGameOverAnimation" );
        }

        // "gameOver" restores defeated, matching what save writes.
        defeated = object.getBoolean( "gameOver" );
        hasWon = object.getBoolean( "win" );

        if ( object.has( "gameOverSystems" ) )
        {
            gameOverSystemCount = object.getInt( "gameOverSystems" );
            gameOverColonizers = object.getInt( "gameOverColonizers" );
            gameOverTanks = object.getInt( "gameOverTanks" );
            gameOverFighters = object.getInt( "gameOverFighters" );
        }

        // An ordinal outside EndReason throws ArrayIndexOutOfBoundsException, which is not one of
        // the declared exceptions.
        endReason = EndReason.values()[ object.getInt( "gameOverReason" ) ];

        if ( object.has( "gameOverAnimationDone" ) )
        {
            gameOverAnimationFinished = object.getBoolean( "gameOverAnimationDone" );
        }

        // Restores the colonizer count, which update also uses in its water term.
        startingColonizers = object.getInt( "initialColonizers" );

        if ( object.has( "farthestViewedSystemDistance" ) )
        {
            farthestViewedSystemDistance = object.getFloat( "farthestViewedSystemDistance" );
        }

        if ( object.has( "farthestOwnedSystemDistance" ) )
        {
            farthestOwnedSystemDistance = object.getFloat( "farthestOwnedSystemDistance" );
        }

        if ( object.has( "averageViewedLocation" ) )
        {
            averageViewedLocation = new Vector2D( object.getChild( "averageViewedLocation" ) );
        }

        if ( object.has( "averageOwnedLocation" ) )
        {
            averageOwnedPosition = new Vector2D( object.getChild( "averageOwnedLocation" ) );
        }

        // Loads the committed economy only; spendableResources and projectedResources keep their
        // constructor values until the next execute or resource update rebuilds them.
        economy.loadFromRecord( object.getChild( "Resources" ) );

        // Each tally loads only when its key is present; CombatStats.loadFromRecord then needs all
        // three counters.
        if ( object.has( "coloniesGainLoss" ) )
        {
            colonyTally.loadFromRecord( object.getChild( "coloniesGainLoss" ) );
        }

        if ( object.has( "extractorsGainLoss" ) )
        {
            extractorTally.loadFromRecord( object.getChild( "extractorsGainLoss" ) );
        }

        if ( object.has( "shipYardsGainLoss" ) )
        {
            colonizerStats.loadFromRecord( object.getChild( "shipYardsGainLoss" ) );
        }

        if ( object.has( "defensePylonsGainLoss" ) )
        {
            defensePylonTally.loadFromRecord( object.getChild( "defensePylonsGainLoss" ) );
        }

        if ( object.has( "systemsGainLoss" ) )
        {
            systemTally.loadFromRecord( object.getChild( "systemsGainLoss" ) );
        }

        if ( object.has( "colonizersGainLoss" ) )
        {
            colonizerTally.loadFromRecord( object.getChild( "colonizersGainLoss" ) );
        }

        if ( object.has( "tanksGainLoss" ) )
        {
            tankTally.loadFromRecord( object.getChild( "tanksGainLoss" ) );
        }

        if ( object.has( "fightersGainLoss" ) )
        {
            fighterStats.loadFromRecord( object.getChild( "fightersGainLoss" ) );
        }

        if ( object.has( "mineralsCollected" ) )
        {
            mineralsCollectedTotal = object.getFloat( "mineralsCollected" );
        }

        if ( object.has( "mineralsSpent" ) )
        {
            mineralsSpentTotal = object.getFloat( "mineralsSpent" );
        }

        if ( object.has( "energyHigh" ) )
        {
            energyHigh = object.getFloat( "energyHigh" );
        }

        if ( object.has( "energySample" ) )
        {
            energySampleSum = object.getFloat( "energySample" );
        }

        if ( object.has( "waterHigh" ) )
        {
            waterPeak = object.getFloat( "waterHigh" );
        }

        if ( object.has( "waterSample" ) )
        {
            waterSampleSum = object.getFloat( "waterSample" );
        }

        if ( object.has( "secondsSinceSample" ) )
        {
            sampleTimer = object.getFloat( "secondsSinceSample" );
        }

        if ( object.has( "gameOverElapsed" ) )
        {
            gameOverElapsed = object.getFloat( "gameOverElapsed" );
        }

        // A saved pool replaces the current one; without the key the pool stays empty and refills
        // from the resource on first use.
        if ( object.has( "fleetNames" ) )
        {
            fleetNames.clear();

            for ( DataObject record : object.getChild( "fleetNames" ) )
            {
                fleetNames.add( record.getStringValue() );
            }
        }

        if ( object.has( "colonizerNames" ) )
        {
            colonizerNames.clear();

            for ( DataObject record : object.getChild( "colonizerNames" ) )
            {
                colonizerNames.add( record.getStringValue() );
            }
        }

        if ( object.has( "shipYardNames" ) )
        {
            natoNames.clear();

            for ( DataObject record : object.getChild( "shipYardNames" ) )
            {
                natoNames.add( record.getStringValue() );
            }
        }

        // Each Squad looks up its system by name and throws if that system is unknown, so systems
        // must be loaded before players.
        for ( DataObject record : object.getChild( "viewed" ) )
        {
            viewedSystems.add( new Squad( record ) );
        }

        // First pass: every fleet is constructed and added to the game before any ship.
        for ( DataObject record : object.getChild( "fleets" ) )
        {
            game.addEntity( new Fleet( this, record ) );
        }

        // Ships are constructed after the fleets; their own second pass follows below.
        for ( DataObject fleetRecord : object.getChild( "ships" ) )
        {
            game.addEntity( new Ship( this, fleetRecord ) );
        }

        // Only ship yards and defense pylons are rebuilt from "structures"; records of other
        // subtypes are skipped.
        for ( DataObject record : object.getChild( "structures" ) )
        {
            switch ( Entity.SubType.values()[ record.getInt( "subType" ) ] )
            {
                case SHIP_YARD:
                    game.addEntity( new ShipYard( this, record ) );
                    break;
                case DEFENSE_PYLON:
                    game.addEntity( new DefenseStation( this, record ) );
                    break;
            }
        }

        // Second pass over the same records, now that all fleets, ships and structures exist.
        for ( DataObject record : object.getChild( "fleets" ) )
        {
            Fleet.loadFleet( this, record );
        }

        for ( DataObject shipRecord : object.getChild( "ships" ) )
        {
            Ship.loadShip( this, shipRecord );
        }

        // Tasks are rebuilt after the entities they refer to.
        for ( DataObject record : object.getChild( "tasks" ) )
        {
            taskQueue.add( new Task( this, record ) );
        }

        // Link each colonizer to the matching loaded task
        synchronized ( colonizers )
        {
            // Each colonizer's task is replaced with the Task in taskQueue that sameAs matches,
            // and that task's unit is set to the colonizer, so ship and queue share one object. If
            // several queued tasks match, the last one wins.
            for ( Ship colonizer : colonizers )
            {
                if ( colonizer.task != null )
                {
                    for ( Task task : taskQueue )
                    {
                        if ( task.sameAs( colonizer.task ) )
                        {
                            colonizer.task = task;
                            task.unit = colonizer;
                        }
                    }
                }
            }
        }

        // Doctrines are added directly, without the RESEARCH command and its mineral adjustment.
        if ( object.has( "technologies" ) )
        {
            for ( DataObject record : object.getChild( "technologies" ) )
            {
                doctrines.add( Strategy.values()[ record.getIntValue() ] );
            }
        }
    }

    public strictfp String getUserName()
    {
        return playerName;
    }

    public strictfp TextureSet getProfileIcon()
    {
        return profileIcon;
    }

    /**
     * Registers an entity in this player's lists, never twice. Dead ships are ignored. A ship also
     * joins its local system's ships; a ship yard or defense station joins its system's
     * structures, and the system recomputes its owner. Other entity kinds are not tracked here.
     */
    public strictfp void addEntity( Entity entity )
    {
        if ( entity instanceof Ship )
        {
            if ( ( ( Ship ) entity ).isAlive() )
            {
                ships.addIfAbsent( ( Ship ) entity );

                // Ship subtypes other than colonizer, tank and fighter stay only in ships.
                switch ( entity.subType )
                {
                    case COLONIZER: // add to colonizers
                        colonizers.addIfAbsent( ( Ship ) entity );
                        break;
                    case TANK: // add to tanks
                        tanks.addIfAbsent( ( Ship ) entity );
                        break;
                    case FIGHTER: // add to fighters
                        fighters.addIfAbsent( ( Ship ) entity );
                        break;
                }

                if ( entity.localSystem != null )
                {
                    entity.localSystem.ships.addIfAbsent( ( Ship ) entity );
                }
            }
        }
        else if ( entity instanceof Fleet )
        {
            // Fleets are tracked with no system bookkeeping.
            ownedFleets.addIfAbsent( ( Fleet ) entity );
        }
        else if ( entity instanceof DefenseStation || entity instanceof ShipYard )
        {
            ownedStructures.addIfAbsent( ( Structure ) entity );

            if ( entity.localSystem != null )
            {
                entity.localSystem.structures.addIfAbsent( ( Structure ) entity );
                // Adding a structure can change who owns the system, so the owner is recomputed
                // right away.
                entity.localSystem.updateOwner();
            }
        }
    }

    /**
     * Detaches an entity. Ships are not taken out of the ships or subtype lists here; they are
     * appended to shipsToRemove.
     */
    public strictfp void removeEntity( Entity entity )
    {
        if ( entity instanceof Ship )
        {
            ( ( Ship ) entity ).leaveTask();

            // Removal from ships is deferred to update so a removal during the ship loop does not
            // change the list being iterated.
            shipsToRemove.add( ( Ship ) entity );

            // The selection lives on the local player, which may be a different Player from this
            // one.
            if ( game.player != null && game.player.selected == entity )
            {
                game.player.selected = null;
            }

            if ( entity.localSystem != null )
            {
                entity.localSystem.removeShip( ( Ship ) entity );
            }
        }
        else if ( entity instanceof Fleet )
        {
            // Fleets leave ownedFleets at once, without deferral.
            ownedFleets.remove( entity );

            if ( game.player != null && game.player.selected == entity )
            {
                game.player.selected = null;
            }
        }
        else if ( entity instanceof DefenseStation || entity instanceof ShipYard )
        {
            // Structures leave ownedStructures in update; the system link is cut now and the
            // system's owner recomputed.
            structuresToRemove.add( ( Structure ) entity );

            if ( entity.localSystem != null )
            {
                entity.localSystem.structures.remove( entity );
                entity.localSystem.updateOwner();
                entity.localSystem = null;
            }
        }
    }

    /**
     * Requests an extractor on a star or a colony on a planet. It checks and charges only
     * spendableResources; economy is charged when the command runs and calls enqueue(Task). Any
     * other entity is ignored. With 80 spendable minerals and a colony cost of 100, nothing is
     * queued.
     */
    public strictfp void enqueue( Entity builder )
    {
        if ( builder instanceof Star )
        {
            if ( spendableResources.minerals.amount < ( ( Star ) builder ).getExtractorCost( this ) )
            {
                return;
            }

            // The last argument false marks a request, not a cancel.
            commands.add( new CommandUpdate( CommandType.BUILD,
                    Entity.SubType.EXTRACTOR, builder, null, null, false ) );
            spendableResources.minerals.amount -= ( ( Star ) builder ).getExtractorCost( this );
            resourcesChanged = true;
        }
        else
        {
            if ( !( builder instanceof Planet ) )
            {
                return;
            }

            if ( spendableResources.minerals.amount < ( ( Planet ) builder ).getColonyCost( this ) )
            {
                return;
            }

            commands.add( new CommandUpdate( CommandType.BUILD,
                    Entity.SubType.COLONY, builder, null, null, false ) );
            spendableResources.minerals.amount -= ( ( Planet ) builder ).getColonyCost( this );
            resourcesChanged = true;
        }
    }

    /**
     * Queues a cancel for the builder's extractor or colony and refunds its current cost to
     * spendableResources at once, before the cancel runs. Other entity kinds are ignored.
     */
    public strictfp void cancelBuild( Entity builder )
    {
        if ( builder instanceof Star )
        {
            commands.add( new CommandUpdate( CommandType.BUILD,
                    Entity.SubType.EXTRACTOR, builder, null, null, true ) );
            spendableResources.minerals.amount += ( ( Star ) builder ).getExtractorCost( this );
            resourcesChanged = true;
        }
        else if ( builder instanceof Planet )
        {
            commands.add( new CommandUpdate( CommandType.BUILD,
                    Entity.SubType.COLONY, builder, null, null, true ) );
            spendableResources.minerals.amount += ( ( Planet ) builder ).getColonyCost( this );
            resourcesChanged = true;
        }
    }

    /**
     * Unlike the build requests, this costs nothing and does not set resourcesChanged.
     */
    public strictfp void queueToggleActive( Structure structure )
    {
        // Costs nothing and does not set resourcesChanged; isEffectivelyActive accounts for
        // toggles still pending.
        commands.add( new CommandUpdate( CommandType.TOGGLE_ACTIVE, null, structure,
                null, null, false ) );
    }

    /**
     * The ship yard request carries the location, not a system; cancelShipYard and hasShipYardAt
     * find the system again with game.systemAt.
     */
    public strictfp void queueShipYard(Vector2D location)
    {
        if(spendableResources.minerals.amount < ShipYard.getCost())
            return;

        commands.add(new CommandUpdate(CommandType.BUILD, Entity.SubType.SHIP_YARD, null, null, location, false));
        spendableResources.minerals.amount -= ShipYard.getCost();
        resourcesChanged = true;
    }

    /**
     * The pylon request names the system as its entity.
     */
    public strictfp void queueDefensePylon(SolarSystem system)
    {
        if(spendableResources.minerals.amount < DefenseStation.buildCost())
            return;

        commands.add(new CommandUpdate(CommandType.BUILD, Entity.SubType.DEFENSE_PYLON, system, null, null, false));
        spendableResources.minerals.amount -= DefenseStation.buildCost();
        resourcesChanged = true;
    }

    /**
     * Cancels in two stages. A request still in commands is removed outright with a refund, so it
     * is never sent. Otherwise a ship yard task already in taskQueue gets a cancel BUILD command,
     * and its execution calls completeTask. Only the first match is handled, and false means
     * neither exists.
     */
    public strictfp boolean cancelShipYard(SolarSystem system)
    {
        Command temp;

        synchronized(commands)
        {
            temp = null;
            for(Command next : commands)
            {
                // Check for build shipyard command on this system's location.
                if(next instanceof CommandUpdate && ((CommandUpdate)next).type == CommandType.BUILD &&
                  ((CommandUpdate)next).buildType == Entity.SubType.SHIP_YARD &&
                  game.systemAt(((CommandUpdate)next).location) == system)
                {
                    temp = next;
                    break;
                }
            }

            // If a command was found, then cancel it and refund the player.
            if(temp != null)
            {
                // Removal happens after the loop has ended, so the list is not changed while it is
                // iterated.
                commands.remove(temp);
                spendableResources.minerals.amount += ShipYard.getCost();
                resourcesChanged = true;
                return true;
            }
        }

        synchronized(taskQueue)
        {
            // Only reached when no pending request was found in commands.
            for(Task next : taskQueue)
            {
                // If a shipyard is being built in this system, queue a cancel command for it.
                if(next.type == Task.TaskType.SHIP_YARD && game.systemAt(next.location) == system)
                {
                    commands.add(new CommandUpdate(CommandType.BUILD, Entity.SubType.SHIP_YARD, system, null, null,
                      true));
                    spendableResources.minerals.amount += ShipYard.getCost();
                    resourcesChanged = true;
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Same two-stage cancel as cancelShipYard, but the pending command is matched by its system
     * target instead of by location.
     */
    public strictfp boolean cancelDefensePylon(SolarSystem system)
    {
        Command temp;

        synchronized(commands)
        {
            temp = null;
            for(Command next : commands)
            {
                // Check for build defense pylon command on this system's location.
                if(next instanceof CommandUpdate && ((CommandUpdate)next).type == CommandType.BUILD &&
                  ((CommandUpdate)next).buildType == Entity.SubType.DEFENSE_PYLON &&
                  ((CommandUpdate)next).entity == system)
                {
                    temp = next;
                    break;
                }
            }

            // If a command was found, then cancel it and refund the player.
            if(temp != null)
            {
                commands.remove(temp);
                spendableResources.minerals.amount += DefenseStation.buildCost();
                resourcesChanged = true;
                return true;
            }
        }

        synchronized(taskQueue)
        {
            for(Task next : taskQueue)
            {
                // If a defense pylon is being built in this system, queue a cancel command for it.
                if(next.type == Task.TaskType.DEFENSE_PYLON && next.target == system)
                {
                    commands.add(new CommandUpdate(CommandType.BUILD, Entity.SubType.DEFENSE_PYLON, system, null, null,
                      true));
                    spendableResources.minerals.amount += DefenseStation.buildCost();
                    resourcesChanged = true;
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Marks the first matching task complete. A task matches when its target is the entity itself,
     * or, for location-based tasks such as ship yards, when its location lies in the given system.
     * The task is not removed here.
     */
    private strictfp boolean completeTask(Task.TaskType taskType, Entity entity)
    {
        synchronized(taskQueue)
        {
            for(Task next : taskQueue)
                if(next.type == taskType)
                    if((next.target != null && next.target == entity) || (next.location != null &&
                      entity instanceof SolarSystem && game.systemAt(next.location) == entity))
                    {
                        next.complete();
                        return true;
                    }
        }

        return false;
    }

    /**
     * True when an extractor or colony is being built, requested or created in the system. Later
     * entries override earlier ones, and executingUpdates is checked last: a pending cancel
     * CommandUpdate in commands turns true from the task queue back to false.
     */
    public strictfp boolean hasBuildingAt(SolarSystem system)
    {
        boolean result = false;

        synchronized(taskQueue)
        {
            // Check if a planet is already under construction or being extracted.
            for(Task next : taskQueue)
                if((next.type == Task.TaskType.EXTRACTOR || next.type == Task.TaskType.COLONIZE) &&
                  game.systemOf(next.target) == system)
                    result = true;
        }

        // For a BUILD CommandUpdate the result follows its cancel flag, so the last matching
        // command decides.
        synchronized(commands)
        {
            // Check if a planet is in the queue to be built.
            for(Command next : commands)
                if(next instanceof CommandUpdate && ((CommandUpdate)next).type == CommandType.BUILD &&
                   game.systemOf(((CommandUpdate)next).entity) == system)
                    result = !((CommandUpdate)next).cancel;
                else if(next instanceof BuildUpdate && ((BuildUpdate)next).action == Phase.CREATE &&
                  game.systemOf(((BuildUpdate)next).target) == system)
                    result = true;
        }

        synchronized(executingUpdates)
        {
            // Check if the a planet is in the queue to be built.
            for(Command next : executingUpdates)
                if(next instanceof CommandUpdate && ((CommandUpdate)next).type == CommandType.BUILD &&
                  game.systemOf(((CommandUpdate)next).entity) == system)
                    result = !((CommandUpdate)next).cancel;
                else if(next instanceof BuildUpdate && ((BuildUpdate)next).action == Phase.CREATE &&
                  game.systemOf(((BuildUpdate)next).target) == system)
                    result = true;

            return result;
        }
    }

    /**
     * Same layering as hasBuildingAt, matched on the exact entity instead of its system.
     */
    public strictfp boolean hasBuildingOn(Entity entity)
    {
        boolean result = false;

        synchronized(taskQueue)
        {
            // Check if a planet is already under construction or being extracted.
            for(Task next : taskQueue)
                if(next.target == entity && (next.type == Task.TaskType.EXTRACTOR || next.type == Task.TaskType.COLONIZE))
                    result = true;
        }

        synchronized(commands)
        {
            // Check if a planet is in the queue to be built.
            for(Command next : commands)
                if(next instanceof CommandUpdate && ((CommandUpdate)next).type == CommandType.BUILD &&
                  ((CommandUpdate)next).entity == entity)
                    result = !((CommandUpdate)next).cancel;
                else if(next instanceof BuildUpdate && ((BuildUpdate)next).target == entity &&
                  ((BuildUpdate)next).action == Phase.CREATE)
                    result = true;
        }

        synchronized(executingUpdates)
        {
            // Check if the a planet is in the queue to be built.
            for(Command next : executingUpdates)
                if(next instanceof CommandUpdate && ((CommandUpdate)next).type == CommandType.BUILD &&
                  ((CommandUpdate)next).entity == entity)
                    result = !((CommandUpdate)next).cancel;
                else if(next instanceof BuildUpdate && ((BuildUpdate)next).target == entity &&
                  ((BuildUpdate)next).action == Phase.CREATE)
                    result = true;

            return result;
        }
    }

    /**
     * Starts from the structure's current state and flips once per pending TOGGLE_ACTIVE, so two
     * queued toggles cancel out: active, toggle, toggle gives active.
     */
    public strictfp boolean isEffectivelyActive(Structure structure)
    {
        boolean result = !structure.isDeactivated();

        synchronized(commands)
        {
            // Check queue for toggle active command on this entity.
            for(Command next : commands)
                if(next instanceof CommandUpdate && ((CommandUpdate)next).type == CommandType.TOGGLE_ACTIVE &&
                  ((CommandUpdate)next).entity == structure)
                    result = !result;
        }

        synchronized(executingUpdates)
        {
            // Check queue for toggle active command on this entity.
            for(Command next : executingUpdates)
                if(next instanceof CommandUpdate && ((CommandUpdate)next).type == CommandType.TOGGLE_ACTIVE &&
                  ((CommandUpdate)next).entity == structure)
                    result = !result;

            return result;
        }
    }

    /**
     * Same layering as hasBuildingAt for ship yards, matched by the system at each request's
     * location.
     */
    public strictfp boolean hasShipYardAt(SolarSystem system)
    {
        boolean result = false;

        synchronized(taskQueue)
        {
            // Check if a shipyard is already under construction.
            for(Task next : taskQueue)
                if(next.type == Task.TaskType.SHIP_YARD && game.systemAt(next.location) == system)
                    result = true;
        }

        synchronized(commands)
        {
            // Check if a shipyard is in the queue to be built.
            for(Command next : commands)
                if(next instanceof CommandUpdate && ((CommandUpdate)next).type == CommandType.BUILD &&
                  ((CommandUpdate)next).buildType == Entity.SubType.SHIP_YARD &&
                  game.systemAt(((CommandUpdate)next).location) == system)
                    result = !((CommandUpdate)next).cancel;
                else if(next instanceof BuildUpdate && ((BuildUpdate)next).buildType == Entity.SubType.SHIP_YARD &&
                  ((BuildUpdate)next).action == Phase.CREATE &&
                  game.systemAt(((BuildUpdate)next).location) == system)
                    result = true;
        }

        synchronized(executingUpdates)
        {
            // Check if a shipyard is in the queue to be built.
            for(Command next : executingUpdates)
                if(next instanceof CommandUpdate && ((CommandUpdate)next).type == CommandType.BUILD &&
                  ((CommandUpdate)next).buildType == Entity.SubType.SHIP_YARD &&
                  game.systemAt(((CommandUpdate)next).location) == system)
                    result = !((CommandUpdate)next).cancel;
                else if(next instanceof BuildUpdate && ((BuildUpdate)next).buildType == Entity.SubType.SHIP_YARD &&
                  ((BuildUpdate)next).action == Phase.CREATE &&
                  game.systemAt(((BuildUpdate)next).location) == system)
                    result = true;

            return result;
        }
    }

    /**
     * Same layering for defense pylons, matched by the system each request names.
     */
    public strictfp boolean hasDefensePylonAt(SolarSystem system)
    {
        boolean result = false;

        synchronized(taskQueue)
        {
            // Check if a defense pylon is already under construction.
            for(Task next : taskQueue)
                if(next.type == Task.TaskType.DEFENSE_PYLON && next.target == system)
                    result = true;
        }

        synchronized(commands)
        {
            // Check if a defense pylon is in the queue to be built.
            for(Command next : commands)
                if(next instanceof CommandUpdate && ((CommandUpdate)next).type == CommandType.BUILD &&
                  ((CommandUpdate)next).buildType == Entity.SubType.DEFENSE_PYLON &&
                  ((CommandUpdate)next).entity == system)
                    result = !((CommandUpdate)next).cancel;
                else if(next instanceof BuildUpdate && ((BuildUpdate)next).buildType == Entity.SubType.DEFENSE_PYLON &&
                  ((BuildUpdate)next).action == Phase.CREATE && ((BuildUpdate)next).target == system)
                    result = true;
        }

        synchronized(executingUpdates)
        {
            // Check if a defense pylon is in the queue to be built.
            for(Command next : executingUpdates)
                if(next instanceof CommandUpdate && ((CommandUpdate)next).type == CommandType.BUILD &&
                  ((CommandUpdate)next).buildType == Entity.SubType.DEFENSE_PYLON &&
                  ((CommandUpdate)next).entity == system)
                    result = !((CommandUpdate)next).cancel;
                else if(next instanceof BuildUpdate && ((BuildUpdate)next).buildType == Entity.SubType.DEFENSE_PYLON &&
                  ((BuildUpdate)next).action == Phase.CREATE && ((BuildUpdate)next).target == system)
                    result = true;

            return result;
        }
    }

    /**
     * Returns where the entity will be sent by pending commands, searching commands and then
     * executingUpdates; the first match wins. A BUILD command matches without comparing its
     * entity, so any pending build returns its location, or its entity's location when it has
     * none.
     */
    public strictfp Vector2D getNavigationTarget(Entity entity)
    {
        synchronized(commands)
        {
            for(Command command : commands)
            {
                if(command instanceof CommandUpdate)
                {
                    if(((CommandUpdate)command).type == CommandType.NAVIGATION &&
                      ((CommandUpdate)command).entity == entity)
                        return ((CommandUpdate)command).location;
                    else if(entity instanceof Fleet &&
                      ((CommandUpdate)command).type == CommandType.FLEET_PREFERRED_TARGET &&
                      ((CommandUpdate)command).entity == entity && ((CommandUpdate)command).secondaryTarget != null)
                        return ((CommandUpdate)command).secondaryTarget.location;
                    else if(((CommandUpdate)command).type == CommandType.BUILD)
                    {
                        // Ship yard requests carry a location, other builds an entity.
                        if(((CommandUpdate)command).location != null)
                            return ((CommandUpdate)command).location;
                        else if(((CommandUpdate)command).entity != null)
                            return ((CommandUpdate)command).entity.location;
                    }
                }
            }
        }

        synchronized(executingUpdates)
        {
            for(Command command : executingUpdates)
            {
                if(command instanceof CommandUpdate)
                {
                    if(((CommandUpdate)command).type == CommandType.NAVIGATION &&
                      ((CommandUpdate)command).entity == entity)
                        return ((CommandUpdate)command).location;
                    else if(entity instanceof Fleet &&
                      ((CommandUpdate)command).type == CommandType.FLEET_PREFERRED_TARGET && ((CommandUpdate)command).entity == entity &&
                      ((CommandUpdate)command).secondaryTarget != null)
                        return ((CommandUpdate)command).secondaryTarget.location;
                    else if(((CommandUpdate)command).type == CommandType.BUILD)
                    {
                        if(((CommandUpdate)command).location != null)
                            return ((CommandUpdate)command).location;
                        else if(((CommandUpdate)command).entity != null)
                            return ((CommandUpdate)command).entity.location;
                    }
                }
            }
        }

        return null;
    }

    /**
     * True while an ASSIGN_FLEET for this ship is pending or executing.
     */
    protected strictfp boolean isFleetAssigned(Ship ship)
    {

        synchronized(commands)
        {
            for(Command command : commands)
            {
                if(command instanceof CommandUpdate &&
                  ((CommandUpdate)command).type == CommandType.ASSIGN_FLEET &&
                  ((CommandUpdate)command).entity == ship)
                    return true;
            }
        }

        synchronized(executingUpdates)
        {
            for(Command command : executingUpdates)
            {
                if(command instanceof CommandUpdate &&
                  ((CommandUpdate)command).type == CommandType.ASSIGN_FLEET &&
                  ((CommandUpdate)command).entity == ship)
                    return true;
            }
        }

        return false;
    }

    /**
     * Nothing is charged; execution adds the ship to the fleet's queued ships.
     */
    public strictfp void queueFleetAssign(Fleet fleet, Ship ship)
    {
        commands.add(new CommandUpdate(CommandType.ASSIGN_FLEET, null, ship, fleet, null, false));
    }

    /**
     * Fails when minerals are below the ship's cost, water below its upkeep, or every ship yard
     * bay is in use. On success it takes one bay and the minerals from spendableResources; water
     * is checked but not reserved, and resourcesChanged is not set.
     */
    public strictfp boolean queueBuild(Entity.SubType vessel, Fleet fleet)
    {
        if(spendableResources.minerals.amount < Ship.getMineralCost(vessel, this) ||
          spendableResources.water.amount < Ship.getWaterUpkeep(vessel, this) || spendableResources.shipYardBaysUsed == spendableResources.shipYardBays)
            return false;

        commands.add(new CommandUpdate(CommandType.BUILD, vessel, null, fleet, null, false));
        spendableResources.shipYardBaysUsed += 1;
        spendableResources.minerals.amount -= Ship.getMineralCost(vessel, this);
        return true;
    }

    /**
     * With a yard, that yard needs an empty bay; without one, the player's total bays are checked.
     * Either way a bay and the minerals are charged to spendableResources.
     */
    public strictfp boolean queueColonizer(ShipYard yard)
    {
        if(spendableResources.minerals.amount < Ship.getMineralCost(Entity.SubType.COLONIZER, this) ||
          spendableResources.water.amount < Ship.getWaterUpkeep(Entity.SubType.COLONIZER, this) || (yard != null ?
          yard.countEmptyBays() == 0 : spendableResources.shipYardBaysUsed == spendableResources.shipYardBays))
            return false;

        commands.add(new CommandUpdate(CommandType.BUILD, Entity.SubType.COLONIZER, yard, null, null, false));
        spendableResources.shipYardBaysUsed += 1;
        spendableResources.minerals.amount -= Ship.getMineralCost(Entity.SubType.COLONIZER, this);
        return true;
    }

    /**
     * On execution a new fleet is created at this location.
     */
    public strictfp void queueFormFleet(Vector2D location)
    {
        commands.add(new CommandUpdate(CommandType.FORM_FLEET, null, null, null, location, false));
    }

    /**
     * A null system clears the fleet's target when executed.
     */
    public strictfp void queueFleetTarget(Fleet fleet, SolarSystem system)
    {
        commands.add(new CommandUpdate(CommandType.FLEET_TARGET, null, fleet, system, null, false));
    }

    /**
     * A null target clears the preferred target when executed.
     */
    public strictfp void queueFleetPreferredTarget(Fleet fleet, Entity target)
    {
        commands.add(new CommandUpdate(CommandType.FLEET_PREFERRED_TARGET, null, fleet, target, null, false));
    }

    /**
     * Execution removes the fleet only if it is empty by then.
     */
    public strictfp void queueRemoveFleet(Fleet fleet)
    {
        commands.add(new CommandUpdate(CommandType.REMOVE_FLEET, null, fleet, null, null, false));
    }

    /**
     * For a ship the location becomes a TRAVEL task and a null location clears its task; for a
     * fleet it becomes the destination.
     */
    public strictfp void queueNavigation(Entity entity, Vector2D target)
    {
        commands.add(new CommandUpdate(CommandType.NAVIGATION, null, entity, null, target, false));
    }

    /**
     * Executed as Fleet.moveTo, unlike queueNavigation's setDestination.
     */
    public strictfp void queueLocation(Fleet fleet, Vector2D target)
    {
        commands.add(new CommandUpdate(CommandType.LOCATION, null, fleet, null, target, false));
    }

    /**
     * updateCentroids uses this so it does not request a second fleet while one is on its way.
     */
    public strictfp boolean hasPendingFormFleet()
    {
        // Process pending commands
        synchronized(commands)
        {
            for(Command commandBase : commands)
            {
                if(commandBase instanceof CommandUpdate && ((CommandUpdate)commandBase).type == CommandType.FORM_FLEET)
                    return true;
            }
        }

        // Process executing commands
        synchronized(executingUpdates)
        {
            for(Command commandBase : executingUpdates)
            {
                if(commandBase instanceof CommandUpdate && ((CommandUpdate)commandBase).type == CommandType.FORM_FLEET)
                    return true;
            }
        }

        return false;
    }

    /**
     * Only for structures owned by the local player. The BuildUpdate is inactive, so it does
     * nothing on this side and takes effect only where the peer receives and runs it.
     */
    public strictfp void queueCompletion(Defensible structure)
    {
        if(structure.owner != game.player) // No reason to queue this if it isn't our structure completing.
            return;

        commands.add(new BuildUpdate(null, Phase.COMPLETE, structure, null));
    }

    /**
     * Unlike queueShipYard, this costs nothing here; the BuildUpdate calls ShipYard.tryBuild when
     * it runs.
     */
    public strictfp void queueShipYardCreation(Vector2D buildLocation)
    {
        commands.add(new BuildUpdate(Entity.SubType.SHIP_YARD, Phase.CREATE, null, buildLocation));
    }

    /**
     * On execution DefenseStation.placePylons is called for the system.
     */
    public strictfp void queueDefensePylonCreation(SolarSystem system)
    {
        commands.add(new BuildUpdate(Entity.SubType.DEFENSE_PYLON, Phase.CREATE, system, null));
    }

    /**
     * The system must be owned by this player or unowned. attackCooldownSeconds is compared with seconds since
     * attack: with 30, a visible fleet attacked 12 seconds ago blocks building.
     */
    public strictfp boolean isBuildable(SolarSystem system)
    {
        // A null node means the system has not been discovered, so it cannot be built in.
        Squad node = findNode(system);

        // node.owner is the owner recorded in this player's view, which may lag behind the
        // system's real owner.
        if(node == null || (node.owner != this && node.owner != null))
            return false;

        // Check if building is too close to engagement.
        if(canSeeFleet(system) && system.getSecondsSinceAttacked() < attackCooldownSeconds)
            return false;

        return true;
    }

    /**
     * Same checks as isBuildable for the order's system, then a star is valid only without an
     * extractor and a planet only without a colony, unless the system is unowned in this player's
     * view. Any other entity type is invalid.
     */
    public strictfp boolean isOrderValid(Entity order)
    {
        if(order == null)
            return false;

        // A null localSystem gives a null node and therefore false.
        Squad node = findNode(order.localSystem);

        if(node == null || (node.owner != this && node.owner != null))
            return false;

        // Check if building is too close to engagement.
        if(canSeeFleet(order.localSystem) && order.localSystem.getSecondsSinceAttacked() < attackCooldownSeconds)
            return false;

        // Check if it has already been built there.
        if(order instanceof Star)
            return ((Star)order).extractor == null || node.owner == null;
        else if(order instanceof Planet)
            return ((Planet)order).colony == null || node.owner == null;

        return false;
    }

    /**
     * Active BuildUpdate: execution calls Star.buildExtractor and, if that fails, refunds the
     * extractor cost to economy.
     */
    public strictfp void queueExtractor(Star star)
    {
        commands.add(new BuildUpdate(Entity.SubType.EXTRACTOR, Phase.CREATE, star, null));
    }

    /**
     * Active BuildUpdate: execution calls Planet.tryColonize and, if that fails, refunds the
     * colony cost to economy.
     */
    public strictfp void queueColony(Planet planet)
    {
        commands.add(new BuildUpdate(Entity.SubType.COLONY, Phase.CREATE, planet, null));
    }

    /**
     * The DestroyUpdate is inactive, so the local side does not destroy through it; it takes
     * effect where the peer runs it.
     */
    public strictfp void queueDestroy(Defensible defensible, boolean explode)
    {
        if(game.player != this) // Only the local player queues destruction.
            return;

        commands.add(new DestroyUpdate(defensible, explode));
    }

    /**
     * Runs at most once per player because it sets defeated first. hasWon holds the won flag, and
     * the counts are frozen at this moment.
     */
    private strictfp void finishGame(boolean won, EndReason endReason)
    {
        if(defeated)
            return;

        // Setting defeated first makes any later call return at the check above.
        defeated = true;
        // gameOverSystemCount counts the systems held at the moment the game ends (ownedSystemCount may be
        // up to half a second old).
        gameOverSystemCount = 0;
        // Counts the systems held right now; ownedSystemCount may be up to half a second old.
        for(SolarSystem system : game.systems)
            if(system.owner == this)
                gameOverSystemCount++;
        gameOverColonizers = colonizers.size();
        gameOverTanks = tanks.size();
        gameOverFighters = fighters.size();
        hasWon = won;
        this.endReason = endReason;
        gameOverElapsed = game.elapsedTime;

        // Only the local player records results, stops the game, counts events and reveals the
        // map.
        if(this == game.player)
        {
            if(hasWon)
            {
                // A win records score, scaled credits, player count and system count; a loss only
                // closes the pending game record.
                persistentPlayer.recordGameResult(game.assets.resources, game.gameId, game.difficulty, (int)score, getScaledCredits(), game.players.size(), game.systems.size());
                GameManager.getInstance().incrementEvent(game.assets.resources.getString(R.string.event_credits_earned), getScaledCredits());
            }
            else
                persistentPlayer.finishPendingGame(game.gameId);

            game.stop();
            game.addGame(GameManager.getInstance().getSyncDirectory(), game.gameId, false);
            GameManager.getInstance().incrementEvent(game.assets.resources.getString(R.string.event_games_finished));

            if(game.isMultiplayer)
                GameManager.getInstance().incrementEvent(game.assets.resources.getString(R.string.event_games_finished_multi_player));

            if(hasWon)
                GameManager.getInstance().incrementEvent(game.assets.resources.getString(R.string.event_games_won));
            else
                GameManager.getInstance().incrementEvent(game.assets.resources.getString(R.string.event_games_lost));

            switch(endReason)
            {
                case SURRENDER:
                    break;
                case UNRECOVERABLE:
                    GameManager.getInstance().incrementEvent(game.assets.resources.getString(R.string.event_games_lost_no_recover));
                    break;
                case SURVIVE:
                    GameManager.getInstance().incrementEvent(game.assets.resources.getString(R.string.event_games_won_defeat_all));
                    break;
                case DOMINATION:
                    GameManager.getInstance().incrementEvent(game.assets.resources.getString(R.string.event_games_won_domination));
                    break;
                default:
                case NONE:
                    break;
            }

            // Discover all systems for this player.
            for(SolarSystem system : game.systems)
                discoverSystem(system);

            // Discovering every system happens before the renderer is told the game finished.
            game.renderer.setFinished(true);
        }
    }

    /**
     * The local player's end goes through a GameOverUpdate so peers learn of it and run it in the
     * same frame; any other player finishes at once.
     */
    public strictfp void endGame(boolean won, EndReason endReason)
    {
        if(defeated)
            return;

        if(this == game.player)
            commands.add(new GameOverUpdate(won, endReason));
        else
            finishGame(won, endReason);
    }

    /**
     * Turns one "U" record into its Command. Any parse failure counts as a desync: it logs, asks
     * the game to resync and, unless the peer already dropped, shows an out-of-sync message and
     * leaves. Returns null for bad or unsupported records so callers skip them.
     */
    private strictfp Command parseUpdate(DataObject data)
    {
        Command command;

        try
        {
            // The "T" ordinal picks the subclass; an out-of-range value throws
            // ArrayIndexOutOfBoundsException, caught below.
            UpdateType type = UpdateType.values()[data.getInt("T")];

            switch(type)
            {
                case COMMAND:
                    command = new CommandUpdate(data);
                    break;
                case BUILD:
                    command = new BuildUpdate(data);
                    break;
                case LOCATION:
                    command = new LocationUpdate(data);
                    break;
                case HEALTH:
                    command = new HealthUpdate(data);
                    break;
                case ENTITY_ID_CHECK:
                    command = new EntityIdCheckUpdate(data);
                    break;
                case DESTROY:
                    command = new DestroyUpdate(data);
                    break;
                case GAME_OVER:
                    command = new GameOverUpdate(data);
                    break;
                case FRAMES_PER_SEND:
                    command = new FramesPerSendUpdate(data);
                    break;
                // NONE reaches this branch.
                default:
                    Log.e("Player", "Unsupported update type received : " + type.toString());
                    command = null;
                    break;
            }
        }
        catch (DataObject.BadFormatException | DataObject.JsonParseException | DataObject.InvalidValueException | ArrayIndexOutOfBoundsException e)
        {
            Log.e("Player", "Failed to load update : " + e);
            // resync runs even when the peer has already dropped; only the message and leave are
            // skipped then.
            game.resync();

            if(!hasParticipantDropped())
            {
                game.renderer.showMessage(String.format(Locale.US, "%s @user_%d %s %s", game.assets.resources.getString(R.string.multiplayer_ids_out_of_sync_with), playerId, color.toHex(), getUserName()));
                leave();
            }

            command = null;
        }

        return command;
    }

    /**
     * Returns true when there is nothing to wait for: no multiplayer session, an inactive player,
     * or this frame already processed. Returns false when this frame's message has not arrived, or
     * when it arrived with the wrong SendID, in which case the removed message is discarded.
     * A player who left is read on until the messages it sent before leaving have run, each at its turn.
     */
    public strictfp boolean receiveSynchronousUpdates(int frame)
    {
        if(multiPlayer == null)
            return true;

        processMessages();

        // This frame was already handled, so a repeated call does not consume the next message.
        if(this.frame == frame)
            return true;

        // Receive synchronous updates
        DataObject message = multiPlayer.removeMessage("SynchronousUpdates");

        // No message yet: false makes the caller wait while the peer is active; an inactive peer
        // is skipped with true.
        if(message == null)
            return !isActive();

        try
        {
            Log.d("Player", String.format(Locale.US, "Received synchronous updates message %d with %d updates from %s", message.getInt("SendID"), message.size() - 1, getUserName()));

            if(message.getInt("SendID") != frame)
            {
                Log.e("Player", String.format(Locale.US, "Invalid synchronous updates message ID %d. Should be %d", message.getInt("SendID"), frame));
                return false;
            }
        }
        catch (DataObject.JsonParseException | DataObject.BadFormatException e)
        {
            Log.e("Player", "Invalid synchronous updates message : " + e.toString());
            return false;
        }

        Log.d("Player", String.format(Locale.US, "Processing synchronous updates message %d from %s", frame, getUserName()));

        // Drops anything left over from an earlier frame before filling it with this frame's
        // commands.
        executingUpdates.clear();

        for(DataObject object : message)
            if(object.name.equals("U"))
            {
                Command command = parseUpdate(object);

                if(command != null)
                    executingUpdates.add(command);
            }

        // Recording the frame makes further calls for it return true at once.
        this.frame = frame;
        return true;
    }

    /**
     * Runs this player's own commands immediately. The list is copied and cleared under its lock,
     * so commands queued while these run wait for the next call. Inactive commands are dropped.
     * spendableResources is then reset to economy, because the charges made at queue time are now
     * in economy.
     */
    public strictfp void executeFrameUpdates()
    {
        if(!isActive())
            return;

        LinkedList<Command> updates;

        synchronized(commands)
        {
            updates = new LinkedList<>(commands);
            commands.clear();
        }

        for(Command command : updates)
            if(command.active)
                command.execute();

        // Any command still in commands was queued during execution; its charge is lost from
        // spendableResources here.
        spendableResources.copyFrom(economy);
    }

    /**
     * Executes every received command regardless of its active flag. It then charges the cost of
     * still-pending local CommandUpdates to spendableResources after the economy is applied.
     */
    public strictfp void executeSynchronousUpdates()
    {
        // Still runs for an inactive player while received commands remain, so commands sent
        // before leaving are applied.
        if(!isActive() && executingUpdates.isEmpty())
            return;

        Log.d("Player", String.format(Locale.US, "%s Executing synchronous updates for frame %d", getUserName(), frame));

        LinkedList<Command> updates;

        synchronized(executingUpdates)
        {
            // Copy and clear under the lock, so executingUpdates is empty while the commands run.
            updates = new LinkedList<>(executingUpdates);
            executingUpdates.clear();
        }

        for(Command command : updates)
            command.execute();

        // spendable is rebased on the new economy, then each still-queued local BUILD request is
        // charged again through applyCost. Example: economy 500, a pending colony costing 100 and
        // a pending extractor cancel worth 50 leave 450.
        spendableResources.copyFrom(economy);

        synchronized(commands)
        {
            for(Command command : commands)
                if(command instanceof CommandUpdate)
                    ((CommandUpdate)command).applyCost(spendableResources);
        }
    }

    /**
     * Runs only the first EntityIdCheckUpdate in executingUpdates and removes it, so
     * executeSynchronousUpdates will not run it again.
     */
    public strictfp void executeEntityIdCheck()
    {
        if(!isActive() && executingUpdates.isEmpty())
            return;

        Log.d("Player", String.format(Locale.US, "%s Executing entity ID check for frame %d", getUserName(), frame));

        synchronized(executingUpdates)
        {
            Command idCheck = null;

            for(Command command : executingUpdates)
                if(command instanceof EntityIdCheckUpdate)
                {
                    idCheck = command;
                    break;
                }

            if(idCheck != null)
            {
                executingUpdates.remove(idCheck);
                idCheck.execute();
            }
        }
    }

    /**
     * Only the local participant sends the check. addFirst puts it ahead of other commands, and it
     * captures Entity.getNextId() now, at queue time, for the peer to compare.
     */
    public strictfp void queueEntityIdCheck()
    {
        if(multiPlayer == null || !multiPlayer.isLocal)
            return;

        commands.addFirst(new EntityIdCheckUpdate());
    }

    /**
     * For the local participant every pending command is sent, but only active ones go into
     * executingUpdates to run here. In every other case, including single-player games and
     * inactive or remote players, pending commands are discarded.
     */
    public strictfp void sendSynchronousUpdates(int frame)
    {
        if(isActive() && multiPlayer != null)
        {
            if(multiPlayer.isLocal)
            {
                // Send synchronous updates
                DataObject message = new DataObject("SynchronousUpdates");
                message.put("SendID", frame);

                // Clearing first ensures only this frame's commands will run locally.
                executingUpdates.clear();

                synchronized(commands)
                {
                    for(Command command : commands)
                    {
                        message.add(command.save());

                        // Inactive commands such as health, destroy and COMPLETE builds are sent
                        // but never run on this side.
                        if(command.active)
                            executingUpdates.add(command);
                    }
                    commands.clear();
                }

                multiPlayer.sendMessageToRoom(message);
                Log.d("Player", String.format(Locale.US, "Sent synchronous updates message %d with %d updates", frame, message.size() - 1));

                // Recording the frame lets receiveSynchronousUpdates return true for this local
                // player.
                this.frame = frame;
                return;
            }
        }

        commands.clear();
    }

    /**
     * Both the move and attack snapshots must exist for the frame; both are removed on success. On
     * a miss, referenceLocations and referenceHealth are set to null.
     */
    public strictfp boolean restoreAsyncData(int frame)
    {
        if(movesByFrame.containsKey(frame) && attacksByFrame.containsKey(frame))
        {
            referenceLocations = movesByFrame.remove(frame);
            referenceHealth = attacksByFrame.remove(frame);
            return true;
        }

        referenceLocations = null;
        referenceHealth = null;
        return false;
    }

    /**
     * Snapshots every ship's position, velocity and heading, and the hull and shield fractions of
     * ships, owned structures, and extractors and colonies in owned systems, keyed by entity id
     * under this frame.
     */
    public strictfp void saveAsyncData(int frame)
    {
        SynchronizedHashtable<Integer, LocationUpdate> moves = new SynchronizedHashtable<>();
        SynchronizedHashtable<Integer, HealthUpdate> attacks = new SynchronizedHashtable<>();

        synchronized(ships)
        {
            for(Ship ship : ships)
            {
                // Keyed by getId so the peer's update for the same entity finds its reference.
                moves.put(ship.getId(), new LocationUpdate(ship));
                attacks.put(ship.getId(), new HealthUpdate(ship));
            }
        }

        synchronized(ownedStructures)
        {
            for(Structure ownedStructure : ownedStructures)
                attacks.put(ownedStructure.getId(), new HealthUpdate(ownedStructure));
        }

        // Extractors and colonies are not in ownedStructures, so they are collected from owned
        // systems here.
        for(SolarSystem system : game.systems)
            if(system.owner == this)
            {
                if(system.star.extractor != null)
                    attacks.put(system.star.extractor.getId(), new HealthUpdate(system.star.extractor));

                for(Planet planet : system.planets)
                    if(planet.colony != null)
                        attacks.put(planet.colony.getId(), new HealthUpdate(planet.colony));
            }

        // Later looked up by frame in restoreAsyncData, which removes both maps.
        movesByFrame.put(frame, moves);
        attacksByFrame.put(frame, attacks);

        Log.d("Player", String.format(Locale.US, "Saved asynchronous data %d for %s", frame, getUserName()));
    }

    /**
     * Sends locations for at most 20 ships per call. shipsLocationSent remembers ships already
     * sent in the current pass. With 45 ships, successive calls send 20, 20 and 5; the third call
     * found fewer than 20, so the set is cleared and the next call starts again from the first
     * ship.
     */
    public strictfp LinkedList<Command> collectAsyncUpdates()
    {
        LinkedList<Command> updates = new LinkedList<>();

        // Ship (moving) updates
        int count = 0;

        synchronized(ships)
        {
            for(Ship ship : ships)
            {
                // After 20 ships the loop only skips, so the rest wait for later calls.
                if(count >= 20 || shipsLocationSent.contains(ship))
                    continue;

                shipsLocationSent.add(ship);
                updates.add(new LocationUpdate(ship));
                count++;
            }
        }

        // Fewer than 20 means every ship has been sent in this round.
        if(count < 20)
            shipsLocationSent.clear(); // Start over from beginning on next frame

        return updates;
    }

    /**
     * The local participant sends a batch of ship locations; for a remote player the same call
     * snapshots local state for the frame, so the peer's updates for it can be compared later.
     * Nothing happens for an inactive player.
     */
    public strictfp void sendAsyncUpdates(int frame)
    {
        if(!isActive())
            return;

        if(multiPlayer != null)
        {
            // Clearing correctedShips lets each ship be corrected once per frame.
            correctedShips.clear();

            if(multiPlayer.isLocal)
            {
                LinkedList<Command> updates = collectAsyncUpdates();

                // Send asynchronous updates
                DataObject message = new DataObject("AsynchronousUpdates");
                message.put("SendID", frame);

                for(Command update : updates)
                    message.add(update.save());

                multiPlayer.sendMessageToRoom(message);
                Log.d("Player", String.format(Locale.US, "Sent asynchronous updates message %d with %d updates", frame, updates.size()));
            }
            else
                saveAsyncData(frame);
        }
    }

    /**
     * First retries stored messages whose snapshot now exists, oldest frame first, and drops
     * stored ones more than 10 frames older than the last SendID. Then it drains new messages:
     * each runs at once when its snapshot exists and is stored in updatesByFrame otherwise.
     * Example: with frameOffset 30, stored frame 18 with no snapshot is deleted and 25 is kept.
     */
    public strictfp void receiveAsyncUpdates()
    {
        if(!isActive())
            return;

        if(multiPlayer != null && !multiPlayer.isLocal)
        {
            // Apply saved updates in order
            LinkedList<Integer> frames = new LinkedList<>(updatesByFrame.keySet());
            Collections.sort(frames);

            for(int frame : frames)
                if(restoreAsyncData(frame))
                {
                    LinkedList<Command> updates = updatesByFrame.remove(frame);
                    Log.i("Player", String.format(Locale.US, "Executing saved asynchronous updates message %d with %d updates from %s", frame, updates.size(), getUserName()));

                    for(Command update : updates)
                        update.execute();
                }
                else if(frameOffset - frame > 10)
                {
                    updatesByFrame.remove(frame);
                    Log.w("Player", String.format(Locale.US, "Deleting unused old saved asynchronous updates message %d from %s", frame, getUserName()));
                }

            // Receive asynchronous message
            while(true)
            {
                // Keeps going until no asynchronous message is left.
                DataObject message = multiPlayer.removeMessage("AsynchronousUpdates");

                if(message == null)
                    return;

                int frame;
                LinkedList<Command> updates;

                try
                {
                    frame = message.getInt("SendID");
                    // The newest SendID becomes the reference for dropping old stored updates.
                    frameOffset = frame;
                    updates = new LinkedList<>();

                    for(DataObject object : message)
                        if(object.name.equals("U"))
                        {
                            Command command = parseUpdate(object);

                            if(command != null)
                                updates.add(command);
                        }
                }
                catch (DataObject.JsonParseException | DataObject.BadFormatException e)
                {
                    Log.e("Player", String.format(Locale.getDefault(), "Invalid asynchronous updates message from %s : %s", getUserName(), e.toString()));
                    game.renderer.showMessage(String.format(Locale.getDefault(), "%s %s", game.assets.resources.getString(R.string.invalid_multiplayer_message_received_from), getUserName()));
                    // A malformed message ends the connection to this player.
                    leave();
                    return;
                }

                // restoreAsyncData also sets the references that LocationUpdate and HealthUpdate
                // compare against.
                if(restoreAsyncData(frame))
                {
                    Log.i("Player", String.format(Locale.US, "Executing asynchronous updates message %d with %d updates from %s", frame, updates.size(), getUserName()));

                    for(Command update : updates)
                        update.execute();
                }
                else
                {
                    // Kept until the local snapshot for that frame exists or it becomes too old.
                    updatesByFrame.put(frame, updates);
                    Log.i("Player", String.format(Locale.US, "Saving asynchronous updates message %d from %s", frame, getUserName()));
                }
            }
        }
    }

    /**
     * The text goes to the room when connected and is always shown locally as from this player.
     */
    public strictfp void sendText(String text)
    {
        if(multiPlayer != null)
            multiPlayer.sendMessageToRoom(new DataObject("Text", text));

        game.renderer.showMessage(this, text);
    }

    public strictfp void queueFramesPerSend(int frames)
    {
        commands.add(new FramesPerSendUpdate(frames));
    }

    /**
     * Only tells the peers; this player's paused flag is set from messages received in
     * processMessages.
     */
    public strictfp void pause()
    {
        if(multiPlayer != null)
            multiPlayer.sendMessageToRoom(new DataObject("Pause", true));
    }

    public strictfp void resume()
    {
        if(multiPlayer != null)
            multiPlayer.sendMessageToRoom(new DataObject("Pause", false));
    }

	public strictfp void surrender()
	{
		endGame(false, EndReason.SURRENDER);
	}

	/**
	 * Handles at most one text and one pause message per call; a malformed one is logged and
	 * dropped.
	 */
	public strictfp void processMessages()
	{
		if (multiPlayer != null)
		{
			DataObject data = multiPlayer.removeMessage("Text");
			if (data != null)
				try
				{
					game.renderer.showMessage(this, data.getStringValue());
				}
				catch (BadFormatException e)
				{
					Log.e("Player", "Invalid text message : " + e.toString());
				}

			data = multiPlayer.removeMessage("Pause");
			if (data != null)
				try
				{
					paused = data.asBoolean();
				}
				catch (BadFormatException e)
				{
					Log.e("Player", "Invalid pause message : " + e.toString());
				}
		}
	}

	/**
	 * False with no participant or a participant with no id.
	 */
	public strictfp boolean isConnectedTo(String participantId)
	{
		return multiPlayer != null && multiPlayer.participantId != null && multiPlayer.participantId.equals(participantId);
	}

	public strictfp boolean isConnected()
	{
		return multiPlayer != null && multiPlayer.isActive();
	}

	public strictfp RealTimeMultiplayerSession.Participant getConnection()
	{
		return multiPlayer;
	}

	public strictfp boolean isPaused()
	{
		return multiPlayer != null && paused;
	}

	public strictfp int getLatency()
	{
		// 0 in single-player games.
		return multiPlayer == null ? 0 : multiPlayer.averagePingMs();
	}

	/**
	 * Marks not ready before dropping, so isActive is already false.
	 */
	public strictfp void leave()
	{
		if (multiPlayer != null)
		{
			markNotReady();
			multiPlayer.drop();
		}
	}

	/**
	 * synchronized on this player. game.flushState runs first, then the player is marked not
	 * ready. The exited flag picks "left game" or "disconnected"; both add a 30 s red message and
	 * open the players dialog unless it is already showing.
	 */
	public synchronized strictfp void announceLeave()
	{
		if (multiPlayer != null)
		{
			game.flushState();
			markNotReady();
			Popup popup;
			if (multiPlayer.exited)
			{
				game.player.addColoredMessage(String.format(Locale.US, "@user_%d %s %s %s %s", playerId, color.opaque().toHex(), getUserName(), Color.RED.toHex(), game.assets.resources.getString(R.string.left_game)), Color.RED, 30.0f);
				popup = game.renderer.getCurrentPopup();
				if (popup == null || !(popup instanceof PlayersDialog))
					game.renderer.showPopup(new PlayersDialog(game, game.renderer.getCanvas().getWidth(), game.renderer.getCanvas().getHeight()));
			}
			else
			{
				game.player.addColoredMessage(String.format(Locale.US, "@user_%d %s %s %s %s", playerId, color.opaque().toHex(), getUserName(), Color.RED.toHex(), game.assets.resources.getString(R.string.disconnected)), Color.RED, 30.0f);
				popup = game.renderer.getCurrentPopup();
				if (popup == null || !(popup instanceof PlayersDialog))
					game.renderer.showPopup(new PlayersDialog(game, game.renderer.getCanvas().getWidth(), game.renderer.getCanvas().getHeight()));
			}
		}
	}

	/**
	 * Returns this player's Squad for the system, or null when it is not discovered or the system
	 * is null.
	 */
	public strictfp Squad findNode(SolarSystem system)
	{
		if (system != null)
		{
			synchronized (viewedSystems)
			{
				for (Squad viewedSquad : viewedSystems)
					if (viewedSquad.system == system)
						return viewedSquad;
			}
		}
		return null;
	}

	/**
	 * Returns the system at the position only if this player has discovered it.
	 */
	public strictfp SolarSystem findSystemAt(Vector2D position)
	{
		SolarSystem system = game.systemAt(position);
		return system == null || findNode(system) == null ? null : system;
	}

	/**
	 * Picks among discovered systems this player owns that were not attacked in the last 30 s,
	 * that are not the reference system and, when a destination is given, that lie closer to the
	 * destination than position does. The nearest to position wins; with a null position the last
	 * qualifying one wins.
	 */
	public strictfp SolarSystem findTarget(Vector2D position, SolarSystem reference, Vector2D destination)
	{
		SolarSystem best = null;
		synchronized (viewedSystems)
		{
			for (Squad viewedSquad : viewedSystems)
				if (viewedSquad.system.owner == this && viewedSquad.system.getSecondsSinceAttacked() > attackCooldownSeconds && (best == null || position == null || best.location.distance(position) > viewedSquad.system.location.distance(position))
						&& (reference == null || viewedSquad.system != reference) && (destination == null || destination.distance(viewedSquad.system.location) < destination.distance(position)))
					best = viewedSquad.system;
		}
		return best;
	}

	/**
	 * A known system only has its Squad recalculated and returns early, so the message, timer
	 * reset and achievement progress happen on first discovery only.
	 */
	public strictfp void discoverSystem(SolarSystem system)
	{
		if (system != null)
		{
			synchronized (viewedSystems)
			{
				for (Squad node : viewedSystems)
					if (node.system == system)
					{
						node.recalculate();
						return;
					}
			}

			// Only the local, undefeated player sees the discovery message, with the owner's name
			// in its color when owned.
			if (game.player == this && !defeated)
			{
				if (system.owner != null)
					addColoredMessage(String.format(Locale.US, "%s %s %s @user_%d %s %s", game.assets.resources.getString(R.string.discover_system), system.name, game.assets.resources.getString(R.string.lower_owned_by), system.owner.playerId, system.owner.color.opaque().toHex(), system.owner.getUserName()), Color.WHITE, 8.0f);
				else
					addColoredMessage(String.format(Locale.getDefault(), "%s %s", game.assets.resources.getString(R.string.discover_system), system.name), Color.WHITE, 8.0f);
			}

			viewedSystems.add(new Squad(system));

			// Each new system advances both discovery achievements by one.
			if (!defeated)
			{
				// Finding an unowned system resets secondsSinceSystemFound.
				if (system.owner == null)
					secondsSinceSystemFound = 0.0f;
				advanceAchievement(R.string.achievement_find_10_solar_systems);
				advanceAchievement(R.string.achievement_find_500_solar_systems);
			}
		}
	}

	/**
	 * Defeated players see everything. Otherwise the entity is visible if this player owns it, it
	 * is in visibleEntities, or it lies in a system this player owns or currently sees. Any Entity
	 * works, including a system.
	 */
	public strictfp boolean canSeeFleet(Entity fleet)
	{
		if (defeated || fleet.owner == this || visibleEntities.contains(fleet))
			return true;
		SolarSystem system = game.systemOf(fleet);
		if (system != null && (system.owner == this || visibleSystems.contains(system)))
			return true;
		return false;
	}

	/**
	 * Defeated players see every point. Otherwise the point must be in an owned or visible system
	 * or within range of an owned discovered system, a fleet with ships, or a colonizer or tank
	 * outside any fleet. Fighters outside fleets are not checked.
	 */
	public strictfp boolean canSeePoint(Vector2D point)
	{
		if (defeated)
			return true;
		SolarSystem system = game.systemAt(point);
		if (system != null && (system.owner == this || visibleSystems.contains(system)))
			return true;

		synchronized (viewedSystems)
		{
			for (Squad node : viewedSystems)
				if (node.system.owner == this && node.system.isWithinRange(point))
					return true;
		}

		synchronized (ownedFleets)
		{
			for (Fleet fleet : ownedFleets)
				if (fleet.ships.size() > 0 && fleet.isWithinRange(point))
					return true;
		}

		synchronized (colonizers)
		{
			for (Ship ship : colonizers)
				if (ship.fleet == null && ship.isWithinRange(point))
					return true;
		}

		synchronized (tanks)
		{
			for (Ship ship : tanks)
				if (ship.fleet == null && ship.isWithinRange(point))
					return true;
		}

		return false;
	}

	/**
	 * Finds what a tap at point should pick: free visible colonizers (unless excludeFleets),
	 * visible fleets (excluding those in a system when excludeFleets), then discovered systems
	 * within the boundary or their scaled size. The nearest candidate overall wins.
	 */
	public strictfp Entity findNearestFleet(Vector2D point, float range, boolean excludeFleets)
	{
		Entity result = null;
		// Dividing by range shrinks the pick radius as range grows: buttonSize 60 and range 2 give
		// 30 units.
		float boundary = game.assets.buttonSize / range;

		if (!excludeFleets)
		{
			for (Player player: game.players)
			{
				synchronized (player.colonizers)
				{
					for (Ship ship : player.colonizers)
						if (ship.fleet == null && canSeeFleet(ship) && ship.location.distance(point) < boundary && (result == null || result.location.distance(point) > ship.location.distance(point)))
							result = ship;
				}
			}
		}

		// Fleets compare distances against the best colonizer found so far, so a nearer colonizer
		// wins.
		for (Player player : game.players)
		{
			synchronized (player.ownedFleets)
			{
				for (Fleet fleet : player.ownedFleets)
					if (!(excludeFleets && fleet.localSystem != null) && canSeeFleet(fleet) && fleet.location.distance(point) < boundary && (result == null || result.location.distance(point) > fleet.location.distance(point)))
						result = fleet;
			}
		}

		// A system also matches when the point is inside its drawn size, however large.
		synchronized (viewedSystems)
		{
			for (Squad system : viewedSystems)
				if ((system.system.location.distance(point) < boundary || system.system.location.distance(point) < system.system.getScaledSize(true)) && (result == null || result.location.distance(point) > system.system.location.distance(point)))
					result = system.system;
		}

		return result;
	}

	/**
	 * Bays not yet taken by built or requested ships.
	 */
	public strictfp int getFreeSlots()
	{
		return this.spendableResources.shipYardBays - this.spendableResources.shipYardBaysUsed;
	}

	/**
	 * Living colonizers plus colonizers queued at ship yards.
	 */
	public strictfp int countColonizers()
	{
		int result = colonizers.size();
		synchronized (ownedStructures)
		{
			for (Structure entity : ownedStructures)
				if (entity instanceof ShipYard)
					result += ((ShipYard) entity).countShips(Entity.SubType.COLONIZER, null);
		}
		return result;
	}

	/**
	 * Every 5 s it recomputes the centroids and farthest distances of discovered and owned
	 * systems. For the local player it also tidies fleets: empty ones are removed except one,
	 * fighter-only fleets sitting in a system go to the rally point, and a fleet is requested when
	 * none is empty.
	 */
	public strictfp void updateCentroids(float elapsed)
	{
		centroidTimer += elapsed;
		if (centroidTimer < 5.0f)
			return;

		Vector2D delta = new Vector2D();
		Vector2D averageOwned = null;
		Vector2D averageViewed = null;
		float viewedCount = 0.0f, ownedCount = 0.0f;
		synchronized (viewedSystems)
		{
			for (Squad node : viewedSystems)
			{
				// Each system updates a running mean: avg += (x - avg) / n. With 8 and 12 averaged
				// to 10, a third system at 16 moves it by 6/3 to 12.
				if (averageViewed == null)
				{
					averageViewed = new Vector2D(node.system.location);
					viewedCount = 1.0f;
				}
				else
				{
					viewedCount++;
					delta.copyFrom(node.system.location);
					delta.subtract(averageViewed);
					delta.scale(1.0f / viewedCount);
					averageViewed.add(delta);
				}
				// Owned systems feed a second running mean in the same pass.
				if (node.system.owner == this)
				{
					if (averageOwned == null)
					{
						averageOwned = new Vector2D(node.system.location);
						ownedCount = 1.0f;
					}
					else
					{
						ownedCount++;
						delta.copyFrom(node.system.location);
						delta.subtract(averageOwned);
						delta.scale(1.0f / ownedCount);
						averageOwned.add(delta);
					}
				}
			}
		}

		// Either centroid becomes null when no system qualifies.
		averageOwnedPosition = averageOwned;
		averageViewedLocation = averageViewed;

		farthestViewedSystemDistance = 0.0f;
		farthestOwnedSystemDistance = 0.0f;
		synchronized (viewedSystems)
		{
			for (Squad node : viewedSystems)
			{
				// A non-empty viewedSystems means averageViewedLocation is set; an owned system
				// there means averageOwnedPosition is set too.
				if (averageViewedLocation.distance(node.system.location) > farthestViewedSystemDistance)
					farthestViewedSystemDistance = averageViewedLocation.distance(node.system.location);
				if (node.system.owner == this && averageOwnedPosition.distance(node.system.location) > farthestOwnedSystemDistance)
					farthestOwnedSystemDistance = averageOwnedPosition.distance(node.system.location);
			}
		}

		centroidTimer = 0.0f;

		if (game.player == this)
		{
			LinkedList<Fleet> queueDeletion = new LinkedList<>();
			synchronized (ownedFleets)
			{
				for (Fleet fleet : ownedFleets)
				{
					// Fleets with no ships and no queued ships are collected for removal;
					// fighter-only fleets in a system are sent to the rally point.
					if (fleet.getTotalSize() == 0)
						queueDeletion.add(fleet);
					else if (fleet.localSystem != null)
						if (fleet.getFleetSize() > 0 && fleet.isFighterOnly())
							queueLocation(fleet, getRallyPoint());
				}
			}

			// A human with active ship yards and no empty fleet gets a new fleet unless one is
			// already pending. In every other case, extra empty fleets are removed but the last is
			// kept, so at most one empty fleet stays ready.
			if (this instanceof ComputerPlayer || !activeShipYards || queueDeletion.size() > 0 || hasPendingFormFleet())
			{
				if (queueDeletion.size() > 0)
				{
					queueDeletion.removeLast();
					for (Fleet fleet : queueDeletion)
						queueRemoveFleet(fleet);
				}
			}
			else
				queueFormFleet(getRallyPoint());
		}
	}

	/**
	 * Gives the ship the task at that site whose target location is nearest the ship. Tasks
	 * without a target location are skipped. Returns false when the site has no such task.
	 */
	private strictfp boolean assignBuild(Ship ship, SolarSystem finalDestination)
	{
		Task found = null;
		synchronized (taskQueue)
		{
			for (Task task : taskQueue)
				if (task.getTargetSite() == finalDestination)
				{
					Vector2D targetLocation = task.getTargetLocation();
					if (targetLocation != null && (found == null || found.getTargetLocation().distance(ship.location) > targetLocation.distance(ship.location)))
						found = task;
				}
		}
		if (found != null)
		{
			ship.assignTask(found);
			return true;
		}
		return false;
	}

	/**
	 * Charges economy, not spendableResources, and refuses the task if economy cannot cover it.
	 * The CommandUpdate that calls this ignores the result, so a refused task just disappears.
	 */
	public strictfp boolean enqueue(Task task)
	{
		if (economy.minerals.amount < task.getCost())
			return false;
		tasksChanged = true;
		economy.minerals.amount -= task.getCost();
		return taskQueue.add(task);
	}

	// Drops finished tasks, then gives colonizers the nearest open tasks, highest priority first
	private strictfp void assignBuilds()
	{
		// tasksChanged is set by enqueue, so assignment only runs after a task has been added since the
		// last run.
		if (!tasksChanged)
			return;
		// Cleared before the work so a task queued during assignment sets it again for the next
		// update.
		tasksChanged = false;

		synchronized (taskQueue)
		{
			LinkedList<Task> delete = new LinkedList<>();
			// Finished tasks and contested tasks nobody works on are dropped.
			for (Task task : taskQueue)
				if (task.done || (task.unit == null && task.isContested()))
					delete.add(task);

			// Dropping tasks changes the projected resources, so updateResources must rebuild
			// them.
			if (delete.size() > 0)
			{
				resourcesChanged = true;
				taskQueue.removeAll(delete);
			}

			SolarSystem finalDestination;
			LinkedList<Ship> candidates = new LinkedList<>();
			HashSet<SolarSystem> assigned = new HashSet<>();
			LinkedList<Ship> prioritizedShips = new LinkedList<>();
			LinkedList<Ship> localBuilders = new LinkedList<>();
			LinkedList<Ship> shipsWithNewTasks = new LinkedList<>();
			synchronized (colonizers)
			{
				for (Ship ship : colonizers)
				{
					// Ships on a task of priority above 1; if they get no new task below, their
					// task is cleared.
					if (ship.task != null && ship.task.getPriority() > 1)
						prioritizedShips.add(ship);

					// A colonizer already inside a system takes the nearest task there; only one
					// colonizer per system is assigned this way, and it becomes a local builder.
					if (ship.localSystem != null && !assigned.contains(ship.localSystem) && assignBuild(ship, ship.localSystem))
					{
						localBuilders.add(ship);
						shipsWithNewTasks.add(ship);
						assigned.add(ship.localSystem);
						continue;
					}

					// Every other colonizer competes for remote sites below.
					candidates.add(ship);
				}
			}

			// Returning here also skips the clearing of prioritized ships' tasks at the end.
			if (candidates.size() == 0)
				return;

			// Maps each site not already taken to the highest priority among its tasks.
			HashMap<SolarSystem, Integer> potentialDestinations = new HashMap<>();
			synchronized (taskQueue)
			{
				for (Task task : taskQueue)
				{
					finalDestination = task.getTargetSite();
					if (finalDestination != null && !assigned.contains(finalDestination) && (!potentialDestinations.containsKey(finalDestination) || potentialDestinations.get(finalDestination) < task.getPriority()))
						potentialDestinations.put(finalDestination, task.getPriority());
				}
			}

			HashMap<Ship, SolarSystem> toAssign = new HashMap<>();
			// From priority 5 down to 0: each site at this priority picks the nearest remaining
			// candidate, unless some local builder is nearer, in which case the site is left
			// alone. A candidate chosen for several sites keeps the nearest one.
			for (int priority = 5; priority >= 0; priority--)
			{
				toAssign.clear();
				for (SolarSystem potential : potentialDestinations.keySet())
					if (potentialDestinations.get(potential) == priority)
					{
						Ship closest = null;
						// candidates is not empty here, since the loop breaks as soon as it
						// empties, so closest is always set.
						for (Ship candidateShip : candidates)
							if (closest == null || candidateShip.location.distance(potential.location) < closest.location.distance(potential.location))
								closest = candidateShip;
						boolean found = false;
						for (Ship localBuilder : localBuilders)
							if (localBuilder.location.distance(potential.location) < closest.location.distance(potential.location))
							{
								found = true;
								break;
							}
						if (!found)
						{
							if (!toAssign.containsKey(closest))
								toAssign.put(closest, potential);
							else if (toAssign.get(closest).location.distance(closest.location) > potential.location.distance(closest.location))
								toAssign.put(closest, potential);
						}
					}

				// assignBuild gives the nearest task at the site, which need not be the one that
				// set its priority.
				for (Ship ship : toAssign.keySet())
				{
					if (assignBuild(ship, toAssign.get(ship)))
					{
						candidates.remove(ship);
						shipsWithNewTasks.add(ship);
					}
				}

				// Stops early once every colonizer has a task.
				if (candidates.size() == 0)
					break;
			}

			// Clear the high-priority tasks of ships that got no task in this pass
			for (Ship ship : prioritizedShips)
				if (!shipsWithNewTasks.contains(ship))
					ship.assignTask(null);
		}
	}

    /**
     * Rebalances power once a second. The balance is the energy stock plus the usage of structures
     * already unpowered. While negative, the highest-scoring powered, switched-on structure is
     * turned off. Then, if anything is unpowered, the lowest-scoring one is turned back on when
     * the remaining balance covers it.
     */
    private strictfp void updatePower(float dt)
    {
        // Only rebalance power once a second
        powerTimer += dt;
        if(powerTimer < 1.0f)
            return;
        // Resetting to 0 instead of subtracting 1 drops any extra time past the second.
        powerTimer = 0.0f;

        // Sum up the power balance
        float balance = economy.energy.amount;
        // Unpowered structures and colonies add back their usage, since that draw is not taken
        // from the stock.
        synchronized(ownedStructures)
        {
            for(Structure ownedStructure : ownedStructures)
                if(!ownedStructure.isPowered())
                    balance += ownedStructure.resources.energy.usage;
        }
        synchronized(viewedSystems)
        {
            for(Squad viewedSquad : viewedSystems)
                if(viewedSquad.system.owner == this)
                    synchronized(viewedSquad.system.planets)
                    {
                        for(Planet planet : viewedSquad.system.planets)
                            if(planet.colony != null && !planet.colony.isPowered())
                                balance += planet.colony.resources.energy.usage;
                    }
        }

        // Switch off structures until the balance is no longer negative
        while(balance < 0.0f)
        {
            // Each pass picks one structure or colony to switch off.
            Structure worst = null;
            float worstScore = 0.0f;
            synchronized(ownedStructures)
            {
                for(Structure ownedStructure : ownedStructures)
                    if(ownedStructure.isPowered() && !ownedStructure.isDeactivated())
                    {
                        // Defense stations weigh 8 times usage plus 3, ship yards usage plus 2.
                        // With usage 1 a station scores 11 and a yard 3, so stations go off first
                        // and come back last.
                        float score = ownedStructure.resources.energy.usage;
                        if(ownedStructure instanceof DefenseStation)
                            score = score * 8.0f + 3.0f;
                        else if(ownedStructure instanceof ShipYard)
                            score += 2.0f;
                        if(worst == null || score > worstScore)
                        {
                            worst = ownedStructure;
                            worstScore = score;
                        }
                    }
            }
            synchronized(viewedSystems)
            {
                for(Squad viewedSquad : viewedSystems)
                    if(viewedSquad.system.owner == this)
                        synchronized(viewedSquad.system.planets)
                        {
                            for(Planet planet : viewedSquad.system.planets)
                                if(planet.colony != null && planet.colony.isPowered() &&
                                  !planet.colony.isDeactivated())
                                {
                                    // A colony's score adds its energy usage, 1 minus its share of
                                    // game.maxUpkeep, and its share of game.maxPower; low water
                                    // usage raises the score.
                                    float score = planet.colony.resources.energy.usage +
                                      (1.0f - planet.colony.resources.water.usage / game.maxUpkeep) +
                                      planet.colony.resources.energy.usage / game.maxPower;
                                    if(worst == null || score > worstScore)
                                    {
                                        worst = planet.colony;
                                        worstScore = score;
                                    }
                                }
                        }
            }

            // Nothing left to switch off ends the loop even while the balance is still negative.
            if(worst == null)
                break;

            // Defense stations of a system are switched together
            if(worst instanceof DefenseStation)
            {
                synchronized(worst.localSystem.structures)
                {
                    for(Structure structure : worst.localSystem.structures)
                        if(structure instanceof DefenseStation && structure.isPowered())
                        {
                            structure.disablePower();
                            balance += structure.resources.energy.usage;
                        }
                }
                continue;
            }

            // Other structures and colonies are switched off one per pass.
            worst.disablePower();
            balance += worst.resources.energy.usage;
        }

        // Switch a structure back on if there is power to spare
        if(hasUnpoweredStructures)
        {
            // At most one structure or one defense group is switched back on per second.
            Structure best = null;
            float bestScore = 0.0f;
            synchronized(ownedStructures)
            {
                for(Structure ownedStructure : ownedStructures)
                    if(!ownedStructure.isPowered() && !ownedStructure.isDeactivated())
                    {
                        float score = ownedStructure.resources.energy.usage;
                        if(ownedStructure instanceof DefenseStation)
                            score = score * 8.0f + 3.0f;
                        else if(ownedStructure instanceof ShipYard)
                            score += 2.0f;
                        // The lowest score wins, the reverse of the switch-off order.
                        if(best == null || score < bestScore)
                        {
                            best = ownedStructure;
                            bestScore = score;
                        }
                    }
            }
            synchronized(viewedSystems)
            {
                for(Squad viewedSquad : viewedSystems)
                    if(viewedSquad.system.owner == this)
                        synchronized(viewedSquad.system.planets)
                        {
                            for(Planet planet : viewedSquad.system.planets)
                                if(planet.colony != null && !planet.colony.isPowered() &&
                                  !planet.colony.isDeactivated())
                                {
                                    float score = planet.colony.resources.energy.usage +
                                      (1.0f - planet.colony.resources.water.usage / game.maxUpkeep) +
                                      planet.colony.resources.energy.usage / game.maxPower;
                                    if(best == null || score < bestScore)
                                    {
                                        best = planet.colony;
                                        bestScore = score;
                                    }
                                }
                        }
            }

            if(best != null)
            {
                if(best instanceof DefenseStation)
                {
                    // A station's group comes back only if eight times one station's usage is
                    // below the balance.
                    if(best.resources.energy.usage * 8.0f < balance)
                        synchronized(best.localSystem.structures)
                        {
                            for(Structure structure : best.localSystem.structures)
                                if(structure instanceof DefenseStation && !structure.isPowered())
                                {
                                    structure.enablePower();
                                    balance -= structure.resources.energy.usage;
                                }
                        }
                }
                else if(best.resources.energy.usage < balance)
                {
                    // Others need their usage below the balance.
                    best.enablePower();
                    balance -= best.resources.energy.usage;
                }
            }
        }

        // Refresh ship yard and inactive structure flags
        boolean hadActiveShipYards = activeShipYards;
        // Both flags are rebuilt from scratch each second.
        hasUnpoweredStructures = false;
        activeShipYards = false;
        synchronized(ownedStructures)
        {
            for(Structure ownedStructure : ownedStructures)
            {
                // An active ship yard must be switched on, powered and at least at half hull.
                if(ownedStructure.subType == SubType.SHIP_YARD && !ownedStructure.isDeactivated() && ownedStructure.isPowered() &&
                  ownedStructure.getHullFraction() >= 0.5f)
                    activeShipYards = true;
                if(!ownedStructure.isDeactivated() && !ownedStructure.isPowered())
                    hasUnpoweredStructures = true;
            }
        }

        // Show the colonizer tip once a ship yard becomes available
        if(!hadActiveShipYards && activeShipYards && this == game.player && game.player.activeTip == null &&
          !game.player.shownTips.contains(Tip.Type.COLONIZER) &&
          countWithQueued(SubType.COLONIZER) < startingColonizers)
            game.player.activeTip = new Tip(game.renderer.getActivity(), game.assets, Tip.Type.COLONIZER);

        // Colonies also count as unpowered structures; the search stops at the first one found.
        synchronized(viewedSystems)
        {
            for(Squad viewedSquad : viewedSystems)
            {
                if(hasUnpoweredStructures)
                    break;
                if(viewedSquad.system.owner == this)
                    synchronized(viewedSquad.system.planets)
                    {
                        for(Planet planet : viewedSquad.system.planets)
                        {
                            if(hasUnpoweredStructures)
                                break;
                            if(planet.colony != null && !planet.colony.isDeactivated() &&
                              !planet.colony.isPowered())
                            {
                                hasUnpoweredStructures = true;
                                break;
                            }
                        }
                    }
            }
        }
    }

    public strictfp int getOwnedSystemCount()
    {
        return ownedSystemCount;
    }

    /**
     * Colonizers, tanks and fighters come from their lists; any other subtype is counted by
     * scanning ships, and structures are never counted here.
     */
    public strictfp int countOfType(SubType subType)
    {
        switch(subType)
        {
            case COLONIZER:
                return colonizers.size();
            case TANK:
                return tanks.size();
            case FIGHTER:
                return fighters.size();
            default:
                int count = 0;
                synchronized(ships)
                {
                    for(Ship ship : ships)
                        if(ship.subType == subType)
                            count++;
                }
                return count;
        }
    }

    /**
     * Living ships plus ships queued at yards plus pending BUILD requests. null means all ships,
     * and then only colonizer, tank and fighter requests are counted. For a subtype other than
     * those three, the live count is 0 and only queued and requested ones count.
     */
    public strictfp int countWithQueued(SubType subType)
    {
        int result = 0;

        if(subType == null)
            result += ships.size();
        else
            switch(subType)
            {
                case COLONIZER:
                    result += colonizers.size();
                    break;
                case TANK:
                    result += tanks.size();
                    break;
                case FIGHTER:
                    result += fighters.size();
                    break;
                default:
            }

        // Add ships queued at ship yards
        synchronized(ownedStructures)
        {
            // The subType, or null for all, is passed on to each yard's count.
            for(Structure ownedStructure : ownedStructures)
                if(ownedStructure instanceof ShipYard)
                    result += ((ShipYard)ownedStructure).countShips(subType, null);
        }

        // Look at commands queued up
        synchronized(commands)
        {
            for(Command command : commands)
                if(command instanceof CommandUpdate)
                {
                    CommandUpdate actual = (CommandUpdate)command;
                    if(actual.type == CommandType.BUILD)
                    {
                        if(subType == null &&
                          (actual.buildType == SubType.COLONIZER || actual.buildType == SubType.TANK ||
                          actual.buildType == SubType.FIGHTER))
                            result++;
                        else if(subType != null && actual.buildType == subType)
                            result++;
                    }
                }
        }

        return result;
    }

    /**
     * Counts owned structures, not ships, of the given subtype.
     */
    public strictfp int countUnitsOfType(SubType subType)
    {
        int count = 0;
        synchronized(ownedStructures)
        {
            for(Structure ownedStructure : ownedStructures)
                if(ownedStructure.subType == subType)
                    count++;
        }
        return count;
    }

    /**
     * Starts at the mean of ship yard positions, then the owned centroid, then the origin. Up to
     * five passes push the point out of any system it lands in and away from fleet destinations
     * within sensor range.
     */
    protected strictfp Vector2D getRallyPoint()
    {
        Vector2D center = null;
        int count = 0;

        // Average locations of all shipyards
        synchronized(ownedStructures)
        {
            for(Structure ownedStructure : ownedStructures)
                if(ownedStructure instanceof ShipYard)
                {
                    if(center == null)
                        center = new Vector2D(ownedStructure.location);
                    else
                        center.add(ownedStructure.location);
                    count++;
                }
        }

        // One yard needs no division.
        if(count > 1)
            center.divideBy(count);

        if(center == null && averageOwnedPosition != null)
            center = averageOwnedPosition;
        else if(center == null)
            center = new Vector2D();

        // Avoid systems
        boolean repeat = true;
        // The loop repeats only while a pass moved the point, and at most five times.
        for(int repeatCount = 0; repeat && repeatCount < 5; repeatCount++)
        {
            repeat = false;

            SolarSystem system = game.systemAt(center);
            if(system != null)
            {
                // The point moves to the system's size plus Fleet.sensorRange from its centre,
                // along the same bearing. With size 40 and sensor range 100, a point 10 from the
                // centre moves to 140.
                Vector2D direction = center.minus(system.location);
                direction.normalize();
                direction.scale(system.size + Fleet.sensorRange);
                center.copyFrom(system.location);
                center.add(direction);
                repeat = true;
            }

            // Keep clear of fleets
            synchronized(ownedFleets)
            {
                Vector2D fleetDestination;
                for(Fleet fleet : ownedFleets)
                {
                    fleetDestination = fleet.getPathTarget();
                    if(fleetDestination == null)
                        fleetDestination = fleet.location;
                    if(fleetDestination.distance(center) < Fleet.sensorRange)
                    {
                        Vector2D direction = new Vector2D(fleetDestination);
                        // Pushes along the direction from the owned centroid through the fleet's
                        // destination, by one sensor range.
                        direction.subtract(averageOwnedPosition);
                        direction.setLength(Fleet.sensorRange);
                        center.add(direction);
                        repeat = true;
                    }
                }
            }
        }

        return center;
    }

    /**
     * Resources are checked first: minerals must cover the ship's mineral cost and water its water
     * upkeep. The nearest idle yard is preferred, then the nearest busy one with a free bay. Yards
     * with no free bay are never used.
     */
    public strictfp boolean tryDispatch(SubType subType, Vector2D target, Fleet fleet)
    {
        ShipYard available = null, active = null;

        // Check resources
        if(economy.minerals.amount < Ship.getMineralCost(subType, this) || economy.water.amount < Ship.getWaterUpkeep(subType, this))
            return false;

        // An idle yard and a busy yard with a free bay are tracked separately, each the nearest to
        // the target.
        synchronized(ownedStructures)
        {
            for(Structure ownedStructure : ownedStructures)
                if(ownedStructure instanceof ShipYard)
                {
                    if(((ShipYard)ownedStructure).isIdle())
                    {
                        if(available == null || available.location.distance(target) > ownedStructure.location
                          .distance(target))
                            available = (ShipYard)ownedStructure;
                    }
                    else if(((ShipYard)ownedStructure).hasFreeBay())
                    {
                        if(active == null || active.location.distance(target) > ownedStructure.location.distance(target))
                            active = (ShipYard)ownedStructure;
                    }
                }
        }

        // The idle yard is used first; the busy one only when no yard is idle.
        if(available != null)
            return available.buildShip(subType, fleet);

        if(active != null)
            return active.buildShip(subType, fleet);

        return false;
    }

    /**
     * Owned entities are always in sight. Colonizers of others in open space never are. Otherwise
     * something this player owns must have the entity in range: an owned discovered system, a
     * fleet with ships, or a colonizer or tank outside any fleet.
     */
    public strictfp boolean isInSight(Entity entity)
    {
        if(entity.owner == this)
            return true;

        if(entity.subType == SubType.COLONIZER && entity.localSystem == null)
            return false;

        // Go through viewedSystems
        synchronized(viewedSystems)
        {
            for(Squad viewedSquad : viewedSystems)
                if(viewedSquad.system.owner == this && viewedSquad.system.isWithinRangeOf(entity))
                    return true;
        }

        // Go through all ownedFleets
        synchronized(ownedFleets)
        {
            for(Fleet ownedFleet : ownedFleets)
                if(ownedFleet.ships.size() > 0 && ownedFleet.isWithinRangeOf(entity))
                    return true;
        }

        // Go through all strays
        synchronized(colonizers)
        {
            for(Ship ship : colonizers)
                if(ship.fleet == null && ship.isWithinRangeOf(entity))
                    return true;
        }

        // Go through all uncontained
        synchronized(tanks)
        {
            for(Ship ship : tanks)
                if(ship.fleet == null && ship.isWithinRangeOf(entity))
                    return true;
        }

        return false;
    }

    /**
     * Every 0.5 s it recounts owned systems, rebuilds visibleSystems (discovering any newly seen),
     * then rebuilds visibleEntities from other players' colonizers, tanks and non-empty fleets.
     * Both sets are built aside and copied in under their locks.
     */
    private strictfp void updateVisibility(float dt)
    {
        // Only update every half second
        visibilityTimer += dt;
        if(visibilityTimer < 0.5f)
            return;
        visibilityTimer = 0.0f;

        // Find visible entities
        SynchronizedHashSet<Entity> entities = new SynchronizedHashSet<>();
        SynchronizedHashSet<SolarSystem> systems = new SynchronizedHashSet<>();
        int count = 0;
        // Counting owned systems happens in the same pass as the sight test.
        for(SolarSystem system : game.systems)
        {
            if(system.owner == this)
                count++;

            // discoverSystem also refreshes the Squad of a system that is already known.
            if(isInSight(system))
            {
                systems.add(system);

                // Discover it
                discoverSystem(system);
            }
        }

        // Commit changes to visible system list
        synchronized(visibleSystems)
        {
            visibleSystems.clear();
            visibleSystems.addAll(systems);
        }

        // Stored only after the full pass.
        ownedSystemCount = count;

        for(Player player : game.players)
            if(player != this)
            {
                // Colonizers
                synchronized(player.colonizers)
                {
                    // Other players' colonizers are seen only inside visible systems; tanks and
                    // fleets are also seen in open space when in sight.
                    for(Ship ship : player.colonizers)
                        if(ship.localSystem != null && visibleSystems.contains(ship.localSystem))
                            entities.add(ship);
                }

                // Tanks
                synchronized(player.tanks)
                {
                    for(Ship ship : player.tanks)
                        if((ship.localSystem != null && visibleSystems.contains(ship.localSystem)) ||
                          (ship.localSystem == null && isInSight(ship)))
                            entities.add(ship);
                }

                // Fleets
                synchronized(player.ownedFleets)
                {
                    for(Fleet fleet : player.ownedFleets)
                        if(fleet.getFleetSize() > 0 &&
                          ((fleet.localSystem != null && visibleSystems.contains(fleet.localSystem)) ||
                          (fleet.localSystem == null && isInSight(fleet))))
                            entities.add(fleet);
                }
            }

        // Commit changes to visible entity list
        synchronized(visibleEntities)
        {
            visibleEntities.clear();
            visibleEntities.addAll(entities);
        }

        // A foreign ship or fleet that left sight is deselected.
        if(selected != null && selected.owner != this &&
          (selected.type == EntityType.SHIP || selected.type == EntityType.FLEET) && !canSeeFleet(selected))
            selected = null;
    }

    /**
     * Ages each label by dt and removes expired ones. It is frozen while the local player runs a
     * tutorial. With dt 0.5, a 3 s label reaches 0 after six updates and is removed on the
     * seventh, at -0.5.
     */
    private strictfp void updateLabels(float dt)
    {
        if(game.player.tutorialManager != null)
            return;

        LinkedList<Label> list = null;
        synchronized(messages)
        {
            for(Label label : messages)
            {
                label.size -= dt;
                if(label.size < 0.0f)
                {
                    if(list == null)
                        list = new LinkedList<>();
                    list.add(label);
                }
            }
        }
        // Removal happens after the loop so the list is not changed during iteration.
        if(list != null && list.size() > 0)
            messages.removeAll(list);
    }

    /**
     * Score 100 gives 25 in TRAINING, 50 in EASY, 200 in HARD and 100 otherwise; the cast
     * truncates toward zero.
     */
    public strictfp int getScaledCredits()
    {
        switch(game.difficulty)
        {
            case TRAINING:
                return (int)(score / 4.0f);
            case EASY:
                return (int)(score / 2.0f);
            case HARD:
                return (int)(score * 2.0f);
            default:
                return (int)score;
        }
    }

    /**
     * The unscaled score.
     */
    public strictfp float getCredits()
    {
        return score;
    }

    /**
     * Ignored once defeated. Resetting secondsSinceScoreChanged restarts the 8 s bar pulse in update. The
     * sound plays only for the local player, and only when sounds exist.
     */
    public strictfp void addCredits(SolarSystem system)
    {
        if(!defeated)
        {
            if(this == game.player && game.sounds != null)
                game.sounds.createHandle(R.raw.sound_coins);
            score += system.getValue();
            secondsSinceScoreChanged = 0.0f;
        }
    }

    /**
     * Ignored once defeated; resets the same pulse timer as addCredits.
     */
    public strictfp void removeCredits(SolarSystem system)
    {
        if(!defeated)
        {
            // Subtracting from score doesn't have a sound effect
            score -= system.getValue();
            secondsSinceScoreChanged = 0.0f;
        }
    }

    /**
     * The game is lost when no colonizers and no ship yards remain. It is also lost when minerals
     * drop below 25 and no system this player owns, nor unowned system with a pending build, has a
     * planet with a colony or pending colony and minerals left.
     */
    private strictfp void checkDefeat()
    {
        if(!defeated)
        {
            // countUnitsOfType counts ship yards, including unfinished ones.
            if(countOfType(Entity.SubType.COLONIZER) == 0 && countUnitsOfType(Entity.SubType.SHIP_YARD) == 0)
                endGame(false, EndReason.UNRECOVERABLE);
            else if(economy.minerals.amount < 25)

            {
                boolean found = false;

                synchronized(game.systems)
                {
                    for(SolarSystem system : game.systems)
                    {
                        if((system.owner == null && hasBuildingAt(system)) || (system.owner != null && system.owner == this))
                        {
                            synchronized(system.planets)
                            {
                                for(Planet planet : system.planets)
                                {
                                    if((planet.colony != null || hasBuildingOn(planet)) && planet.getMineralsRemaining() > 0.0f)
                                    {
                                        found = true;
                                        break;
                                    }
                                }
                            }

                            if(found)
                                break;
                        }
                    }
                }

                // No mineral source remains, so the player cannot recover.
                if(!found)
                    endGame(false, EndReason.UNRECOVERABLE);
            }
        }
    }

    /**
     * Runs at most once a second, only for the local player and only while unpaused. While paused,
     * tutorialTimer keeps growing, so the first unpaused frame runs immediately.
     */
    private strictfp void updateTutorial()
    {
        if(tutorialTimer < 1.0f || game.paused || game.player != this)
            return; // Checked at most once a second, for the local player only
        tutorialTimer = 0.0f;

        // Steps other than the four below are not advanced by this method.
        if(tutorialManager != null)
        {
            // A finished tutorial is recorded as disabled for its mode so it never restarts, and
            // tutorialManager is cleared.
            if(tutorialManager.isFinished())
            {
                // Tutorial finished, remember it as done
                persistentPlayer.disableTutorial(tutorialManager.getMode());
                tutorialManager = null;
            }
            else
            {
                switch(tutorialManager.getStep())
                {
                    case COLLECT_SHIP_YARD_MINERALS:
                        // Advances once the economy holds enough minerals for a ship yard.
                        if(economy.minerals.amount >= ShipYard.getCost())
                        {
                            tutorialManager.advance(TutorialManager.TutorialStep.COLLECT_SHIP_YARD_MINERALS);
                        }
                        break;
                    case WAIT_FOR_SHIP_YARD_CONSTRUCTION:
                        if(activeShipYards)
                            tutorialManager.advance(TutorialManager.TutorialStep.WAIT_FOR_SHIP_YARD_CONSTRUCTION);
                        break;
                    case CHOOSE_SHIP_YARD_SYSTEM:
                        // Advances once the game's chosen ship yard system belongs to this player.
                        if(game.shipYardSystem != null && game.shipYardSystem.owner == this)
                            tutorialManager.advance(TutorialManager.TutorialStep.CHOOSE_SHIP_YARD_SYSTEM);
                        break;
                    // The ship yard may be finished before the player gets to this step.
                    case BATTLE_SHIP_YARD_READY:
                        if(activeShipYards)
                            tutorialManager.advance(TutorialManager.TutorialStep.BATTLE_SHIP_YARD_READY);
                        break;
                }
            }
        }
        else
        {
            // The BASIC tutorial can only start within the first 2 s of game time. The FLEET
            // tutorial needs more than 180 s, at least 5 units and a mineral net rate above 10. It
            // then skips ahead to the step matching the ship yard state.
            // In BATTLE mode the BATTLE_BASIC tutorial takes the BASIC one's place, and the FLEET
            // one, whose steps are those of COLONIZE mode, has none.
            if(game.mode == Game.GameMode.BATTLE)
            {
                if(game.elapsedTime < 2.0f && !persistentPlayer.isTutorialDisabled(TutorialManager.TutorialMode.BATTLE_BASIC))
                    tutorialManager = new TutorialManager(game.renderer.getCanvas(), game.assets, TutorialManager.TutorialMode.BATTLE_BASIC);
            }
            else if(game.elapsedTime < 2.0f && !persistentPlayer.isTutorialDisabled(TutorialManager.TutorialMode.BASIC))
                tutorialManager = new TutorialManager(game.renderer.getCanvas(), game.assets, TutorialManager.TutorialMode.BASIC);
            else if(game.elapsedTime > 180.0f && !persistentPlayer.isTutorialDisabled(TutorialManager.TutorialMode.FLEET) && !hasUnpoweredStructures &&
              getOwnedSystemCount() >= 5 && economy.minerals.netRate() > 10)
            {
                tutorialManager = new TutorialManager(game.renderer.getCanvas(), game.assets, TutorialManager.TutorialMode.FLEET);

                if(activeShipYards)
                    tutorialManager.setStep(TutorialManager.TutorialStep.FLEET_BUTTONS);
                else if(shipYardBuilt)
                    tutorialManager.setStep(TutorialManager.TutorialStep.WAIT_FOR_SHIP_YARD_CONSTRUCTION);
            }

            // The COLONIZER tutorial, in either mode, once no colonizer is left or being built
            // and a ship yard can build one.
            if(tutorialManager == null && !persistentPlayer.isTutorialDisabled(TutorialManager.TutorialMode.COLONIZER) &&
              activeShipYards && countColonizers() == 0)
                tutorialManager = new TutorialManager(game.renderer.getCanvas(), game.assets, TutorialManager.TutorialMode.COLONIZER);
        }
    }

    /**
     * Runs only for a defeated player. A victorious player is marked gameOverAnimationFinished at once. Otherwise, at
     * most every 0.5 s and only while the galaxy has no pending action, it destroys exactly one
     * item per tick, in this order: structures, then the extractor, then colonies in each owned
     * system, then ships. After that it queues removal of every fleet in one pass, releases
     * squads, and marks the player gameOverAnimationFinished. Each return after a destroy is what spaces the
     * removals out. Dropping one would tear down everything in a single tick.
     */
    private strictfp void updateRetreat()
    {
        // Check for the player to retreat
        if(defeated)
        {
            // A winner has nothing to remove.
            if(hasWon)
                gameOverAnimationFinished = true;
            else if(gameOverAnimationTimer > 0.5f && game.renderer.getPendingCommand() == null)
            {
                // One at a time, slowly remove player's structures
                gameOverAnimationTimer = 0.0f;
                // Structures of each owned system go first, then its extractor, then its colonies,
                // one per tick.
                for(SolarSystem system : game.systems)
                {
                    if(system.owner == this)
                    {
                        synchronized(system.structures)
                        {
                            for(Structure structure : system.structures)
                            {
                                if(!structure.isKilled())
                                {
                                    structure.destroy(null, false);
                                    return;
                                }
                            }
                        }

                        Structure extractor = system.star.extractor;

                        if(extractor != null && !extractor.isKilled())
                        {
                            extractor.destroy(null, false);
                            return;
                        }

                        for(Planet planet : system.planets)
                        {
                            Structure colony = planet.colony;

                            if(colony != null && !colony.isKilled())
                            {
                                colony.destroy(null, false);
                                return;
                            }
                        }
                    }
                }

                // Ships are destroyed only after no owned system has anything left.
                synchronized(ships)
                {
                    for(Ship ship : ships)
                    {
                        if(!ship.isKilled())
                        {
                            ship.destroy((Player)null, false);
                            return;
                        }
                    }
                }

                // Execution of REMOVE_FLEET removes only fleets that are empty by then.
                synchronized(ownedFleets)
                {
                    for(Fleet fleet : ownedFleets)
                        queueRemoveFleet(fleet);
                }

                // Nothing left to destroy, we're done
                for(Player player : game.players)
                {
                    // Other players forget this player's ownership in their views.
                    if(player != this)
                    {
                        synchronized(player.viewedSystems)
                        {
                            for(Squad squad : player.viewedSystems)
                                if(squad.owner == this)
                                    squad.owner = null;
                        }
                    }
                }

                // Reached only in a tick where nothing was left to destroy.
                gameOverAnimationFinished = true;
            }
        }
    }

    /**
     * Rebuilds the projected resources in projectedResources from economy. It runs when resourcesChanged is set or
     * when at least one second has passed since the last run. Queued BUILD commands are applied
     * first, then tasks in progress. Then the ShipYard and DefenseStation values subtracted for
     * queued builds are added back for owned structures that are unconstructed, need repair or are
     * unpowered.
     */
    private strictfp void updateResources()
    {
        if(!resourcesChanged && resourceTimer < 1.0f)
            return;

        // Resource Management
        int count = 0;

        // Counts the bays of all ship yards, finished or not, for both economy and
        // spendableResources.
        synchronized(ownedStructures)
        {
            for(Structure structure : ownedStructures)
                if(structure instanceof ShipYard)
                    count += ((ShipYard)structure).getBayCount();
        }

        economy.shipYardBays = count;
        spendableResources.shipYardBays = count;

        // Adjust output amount for resource commands
        projectedResources.copyFrom(economy);

        synchronized(commands)
        {
            for(Command command : commands)
            {
                if(!(command instanceof CommandUpdate) || ((CommandUpdate)command).type != CommandType.BUILD)
                    continue;

                // Queued ship yards and pylons lower projected usage, ships raise water usage, and
                // extractors and colonies apply their full cost and output, reversed for cancels.
                switch(((CommandUpdate)command).buildType)
                {
                    case SHIP_YARD:
                        // Energy
                        projectedResources.energy.usage -= ShipYard.getEnergyUsage();
                        projectedResources.water.usage -= ShipYard.getWaterUsage();
                        break;
                    case DEFENSE_PYLON:
                        // Energy
                        projectedResources.energy.usage -= DefenseStation.getEnergyUsage();
                        projectedResources.water.usage -= DefenseStation.getWaterUsage();
                        break;
                    case TANK:
                        projectedResources.water.usage += Ship.getWaterUpkeep(Entity.SubType.TANK, this);
                        break;
                    case FIGHTER:
                        projectedResources.water.usage += Ship.getWaterUpkeep(Entity.SubType.FIGHTER, this);
                        break;
                    case EXTRACTOR:
                        if(((CommandUpdate)command).cancel)
                        {
                            // Minerals
                            projectedResources.minerals.amount += ((Star)((CommandUpdate)command).entity).getExtractorCost(this);
                            // Energy
                            projectedResources.energy.production -= ((Star)((CommandUpdate)command).entity).getEnergyProduction(this);
                            projectedResources.water.usage -= ((Star)((CommandUpdate)command).entity).getWaterUsage(this);
                        }
                        else
                        {
                            // Minerals
                            projectedResources.minerals.amount -= ((Star)((CommandUpdate)command).entity).getExtractorCost(this);
                            // Energy
                            projectedResources.energy.production += ((Star)((CommandUpdate)command).entity).getEnergyProduction(this);
                            projectedResources.water.usage += ((Star)((CommandUpdate)command).entity).getWaterUsage(this);
                        }
                        break;
                    case COLONY:
                        if(((CommandUpdate)command).cancel)
                        {
                            // Minerals
                            projectedResources.minerals.amount += ((Planet)((CommandUpdate)command).entity).getColonyCost(this);

                            if(((Planet)((CommandUpdate)command).entity).getMineralsRemaining() > 0.0f)
                                projectedResources.minerals.production -= ((Planet)((CommandUpdate)command).entity).getMetalYield(this);

                            projectedResources.energy.usage -= ((Planet)((CommandUpdate)command).entity).getEnergyUsage(this);
                            projectedResources.water.usage -= ((Planet)((CommandUpdate)command).entity).getWaterUsage(this);
                        }
                        else
                        {
                            // Minerals
                            projectedResources.minerals.amount -= ((Planet)((CommandUpdate)command).entity).getColonyCost(this);

                            if(((Planet)((CommandUpdate)command).entity).getMineralsRemaining() > 0.0f)
                                projectedResources.minerals.production += ((Planet)((CommandUpdate)command).entity).getMetalYield(this);

                            projectedResources.energy.usage += ((Planet)((CommandUpdate)command).entity).getEnergyUsage(this);
                            projectedResources.water.usage += ((Planet)((CommandUpdate)command).entity).getWaterUsage(this);
                        }
                        break;
                }
            }
        }

        // Adjust output of structures in production
        synchronized(taskQueue)
        {
            for(Task task : taskQueue)
                projectedResources.applyEffect(task);
        }

        // Collect resource for all buildings of this player
        for(SolarSystem system : game.systems)
        {
            if(system.owner == this)
            {
                // Structures
                synchronized(system.structures)
                {
                    for(Structure structure : system.structures)
                    {
                        // Only subtract when construction is finished
                        if(!structure.isConstructed() || structure.needsRepair() || !structure.isPowered())
                        {
                            switch(structure.subType)
                            {
                                case SHIP_YARD:
                                    // Energy
                                    projectedResources.energy.usage += ShipYard.getEnergyUsage();
                                    projectedResources.water.usage += ShipYard.getWaterUsage();
                                    break;
                                case DEFENSE_PYLON:
                                    // Only the pylon with index 1 adds usage, so each system's
                                    // defense group is counted once.
                                    if(((DefenseStation)structure).index == 1)
                                    {
                                        // Energy
                                        projectedResources.energy.usage += DefenseStation.getEnergyUsage();
                                        projectedResources.water.usage += DefenseStation.getWaterUsage();
                                    }
                                    break;
                            }
                        }
                    }
                }

                // Energy/Star Extraction
                Star star = system.star;

                // consume applies an unfinished, damaged or unpowered extractor's resources with 0
                // minerals remaining; colonies pass their planet's remaining minerals.
                if(star.extractor != null && (!star.extractor.isConstructed() || star.extractor.needsRepair() || !star.extractor.isPowered()))
                    projectedResources.consume(star.extractor.resources, 0.0f);

                synchronized(system.planets)
                {
                    for(Planet planet : system.planets)
                    {
                        Structure colony = planet.colony;

                        if(colony != null && (!colony.isConstructed() || colony.needsRepair() || !colony.isPowered()))
                            projectedResources.consume(colony.resources, planet.getMineralsRemaining());
                    }
                }
            }
        }

        // Both triggers are reset, so the next run waits another full second unless resourcesChanged is set
        // again.
        resourceTimer = 0.0f;
        resourcesChanged = false;
    }

    /**
     * Runs once per 60 s of accumulated time. Subtracting 60 keeps the remainder, so 61.5 s leaves
     * 1.5 s and no time is lost. A backlog of, say, 130 s is worked off one minute per call. It
     * keeps the peak energy production in energyHigh and the peak water production in waterPeak, and
     * adds each minute's production into energySampleSum and waterSampleSum.
     */
    private strictfp void updateStatistics()
    {
        // Statistics
        if(sampleTimer < 60.0f)
            return; // Every minute
        // Subtracting 60 instead of zeroing keeps the extra seconds for the next sample.
        sampleTimer -= 60.0f;

        if(spendableResources.energy.production > energyHigh)
            energyHigh = spendableResources.energy.production;

        if(spendableResources.water.production > waterPeak)
            waterPeak = spendableResources.water.production;

        // Sums grow by one sample per minute.
        energySampleSum += spendableResources.energy.production;
        waterSampleSum += spendableResources.water.production;
    }

    /**
     * Per-frame driver. It advances the timers, the blink and the coin pulse, then runs
     * statistics, retreat, tutorial, labels, visibility, power and resources. Then it updates
     * squads, ships (with deferred ship removal), fleets, water and structures (with deferred
     * structure removal). A live, active player then gets centroids, task assignment and the
     * defeat check, and economy.commitAll runs last.
     */
    public strictfp void update(float secondsPassed)
    {
        tutorialTimer += secondsPassed;
        secondsSinceSystemFound += secondsPassed;
        secondsSinceSystemAttacked += secondsPassed;
        secondsSinceUnitAttacked += secondsPassed;
        secondsSinceScoreChanged += secondsPassed;
        gameOverAnimationTimer += secondsPassed;
        blinkTimer += secondsPassed;
        resourceTimer += secondsPassed;
        sampleTimer += secondsPassed;

        // Toggles highlighted twice a second, the blink read by the drawing code.
        if(blinkTimer > 0.5f)
        {
            blinkTimer = 0.0f;
            highlighted = !highlighted;
        }

        // For 8 s after a credit change, coinIconScale bounces between 1 and 3 at a rate of coinIconScaleRate
        // per second. The direction flips at each bound. After that it rests at 1, ready to start
        // upward.
        if(secondsSinceScoreChanged < 8.0f)
        {
            if(coinIconScale >= 3.0f)
                coinIconScaleRate = -Math.abs(coinIconScaleRate);
            else if(coinIconScale <= 1.0f)
                coinIconScaleRate = Math.abs(coinIconScaleRate);
            coinIconScale += coinIconScaleRate * secondsPassed;
        }
        else
        {
            coinIconScale = 1.0f;
            coinIconScaleRate = Math.abs(coinIconScaleRate);
        }

        // Each helper has its own timer or guard, so calling all of them every frame is cheap.
        updateStatistics();
        updateRetreat();
        updateTutorial();
        updateLabels(secondsPassed);
        updateVisibility(secondsPassed);
        updatePower(secondsPassed);
        updateResources();

        synchronized(viewedSystems)
        {
            for(Squad squad : viewedSystems)
            {
                // secondsSinceUpdate grows until recalculate resets it on rediscovery.
                squad.secondsSinceUpdate += secondsPassed;

                // Remove ownership over squad if its system is no longer owned by this player
                if(squad.owner == this && squad.system.owner != this)
                    squad.owner = null;

                // Keeps secondsSinceSystemAttacked at the shortest time since any squad system owned by this
                // player was attacked. Because of the increment above, it measures time since the
                // latest attack.
                if(squad.system.owner == this)
                    secondsSinceSystemAttacked = Math.min(secondsSinceSystemAttacked, squad.system.getSecondsSinceAttacked());
            }
        }

        // Update ships of this player
        synchronized(ships)
        {
            // Ship animation runs with the lock on ships held; removals wait until after this
            // loop.
            for(Ship ship : ships)
            {
                ship.updateAnimation(secondsPassed);
                secondsSinceUnitAttacked = Math.min(secondsSinceUnitAttacked, ship.getSecondsSinceAttackedValue());
            }

            // Ships queued in shipsToRemove are removed from ships and from their per-type list only
            // after iteration over ships ends. Removing them during that loop would modify the
            // list being iterated. The queue is then cleared so each ship is removed once.
            synchronized(shipsToRemove)
            {
                for(Ship ship : shipsToRemove)
                {
                    ships.remove(ship);
                    switch(ship.subType)
                    {
                        case COLONIZER:
                            colonizers.remove(ship);
                            break;
                        case TANK:
                            tanks.remove(ship);
                            break;
                        case FIGHTER:
                            fighters.remove(ship);
                            break;
                    }
                }

                shipsToRemove.clear();
            }
        }

        synchronized(ownedFleets)
        {
            for(Fleet fleet : ownedFleets)
                fleet.updateAnimation(secondsPassed);
        }

        // Both economy and spendableResources get the same water call, so the spendable figure
        // keeps pace between resets.
        economy.water.addAmount(secondsPassed, startingColonizers * Ship.getWaterUpkeep(Entity.SubType.COLONIZER, this));
        spendableResources.water.addAmount(secondsPassed, startingColonizers * Ship.getWaterUpkeep(Entity.SubType.COLONIZER, this));

        // Update planetary structures of this player
        synchronized(ownedStructures)
        {
            // Structure animation and the attack timer use the same pattern as ships.
            for(Structure structure : ownedStructures)
            {
                structure.updateAnimation(secondsPassed);
                secondsSinceUnitAttacked = Math.min(secondsSinceUnitAttacked, structure.getSecondsSinceAttackedValue());
            }

            // Remove any retreated planets
            ownedStructures.removeAll(structuresToRemove);
            // Cleared so each structure is removed once.
            structuresToRemove.clear();
        }

        // A defeated player skips centroids, build assignment and the defeat check, so checkDefeat cannot
        // end the game twice.
        if(!defeated)
        {
            // An inactive (departed) player keeps animating but no longer assigns tasks or checks
            // for defeat.
            if(isActive())
            {
                updateCentroids(secondsPassed);
                assignBuilds();
                checkDefeat();
            }
        }

        // Committed after every other change this frame.
        economy.commitAll();
    }

    /**
     * Draws pending work: markers for unfinished tasks, then previews of queued and executing
     * build commands. With a current system, only tasks inside it are drawn, and the hide flag is
     * false.
     */
    public strictfp void draw(Renderer renderer, float secondsPassed, SolarSystem currentSystem)
    {
        synchronized(taskQueue)
        {
            for(Task task : taskQueue)
                if(!task.done && task.getTargetLocation() != null && (currentSystem == null || currentSystem.isInRadius(task.getTargetLocation())))
                    task.render(renderer, secondsPassed, currentSystem == null);
        }

        synchronized(commands)
        {
            for(Command command : commands)
                if(command instanceof CommandUpdate)
                    ((CommandUpdate)command).drawPreview(renderer, secondsPassed, currentSystem == null);
                else if(command instanceof BuildUpdate)
                    ((BuildUpdate)command).draw(renderer, secondsPassed, currentSystem == null);
        }

        synchronized(executingUpdates)
        {
            for(Command command : executingUpdates)
                if(command instanceof CommandUpdate)
                    ((CommandUpdate)command).drawPreview(renderer, secondsPassed, currentSystem == null);
                else if(command instanceof BuildUpdate)
                    ((BuildUpdate)command).draw(renderer, secondsPassed, currentSystem == null);
        }
    }

	/**
	 * One discovered system as this player last saw it: the owner at that time and the strength of
	 * hostile ships and powered enemy defense stations there.
	 */
	public strictfp class Squad
	{
		/**
		 * Also the key findNode and discoverSystem match on.
		 */
		public SolarSystem system;
		/**
		 * Owner as of the last recalculate; update clears it when this player loses the system,
		 * and updateRetreat clears it when a defeated player's views are released.
		 */
		public Player owner;
		public float shipStrength; // Computed from enemy ships
		public float structureStrength; // Computed from enemy fortifications
		
		/**
		 * Peak ship strength ever recorded; recalculate raises it but never lowers it.
		 */
		float maxShipStrength; // Maximum computed ship strength
		float secondsSinceUpdate; // Elapsed seconds since update
		
		/**
		 * Looks the system up by name and throws when the name is unknown; the owner is optional.
		 */
		Squad(DataObject object)
			throws DataObject.JsonParseException, DataObject.InvalidValueException, DataObject.BadFormatException
		{
			system = game.findSystem(object.getString("systemName"));
			
			if(system == null)
				throw new DataObject.InvalidValueException("Solar system not found : " + object.getString("systemName"));
			
			if(object.has("owner"))
				owner = game.getPlayer(object.getInt("owner"));
			else
				owner = null;
			shipStrength = object.getFloat("enemyShipStrength");
			structureStrength = object.getFloat("enemyStructureStrength");
			maxShipStrength = object.getFloat("maxEnemyShipStrength");
			secondsSinceUpdate = object.getFloat("secondsSinceUpdate");
		}
		
		/**
		 * recalculate fills every value, and maxShipStrength starts at the first measurement.
		 */
		Squad(SolarSystem system)
		{
			this.system = system;
			
			recalculate();
		}
		
		/**
		 * Ship strength sums the attack of non-colonizer ships not owned by this player, when the
		 * system is this player's, unowned, or owned by that ship's owner. Structure strength sums
		 * the damage rating of powered defense stations not owned by this player.
		 */
		public void recalculate()
		{
			// Reset
			secondsSinceUpdate = 0.0f;
			shipStrength = 0;
			structureStrength = 0;
			
			synchronized(system.ships)
			{
				for(Ship ship : system.ships)
					if((ship.subType != Entity.SubType.COLONIZER) && (ship.owner != Player.this) &&
					  ((system.owner == Player.this) || (system.owner == null) || (system.owner == ship.owner)))
						shipStrength += ship.getAttack();
			}
			
			synchronized(system.structures)
			{
				for(Structure structure : system.structures)
					if((structure.owner != Player.this) && structure.isPowered() &&
					  (structure instanceof DefenseStation))
						structureStrength += ((DefenseStation)structure).getDamageRating();
			}
			
			if(shipStrength > maxShipStrength)
				maxShipStrength = shipStrength;
			
			// The owner is updated to the system's owner at the time of the look.
			owner = system.owner;
		}
		
		public void draw(Renderer renderer, float lineWidth)
		{
			system.drawOverlay(renderer, lineWidth, false, owner);
		}
		
		/**
		 * Keys match the DataObject constructor; the owner is written only when known.
		 */
		public DataObject toRecord()
		{
			DataObject result = new DataObject();
			
			result.add("systemName", system.name);
			if(owner != null)
				result.add("owner", owner.playerId);
			result.add("enemyShipStrength", shipStrength);
			result.add("enemyStructureStrength", structureStrength);
			result.add("maxEnemyShipStrength", maxShipStrength);
			result.add("secondsSinceUpdate", secondsSinceUpdate);
			
			return result;
		}
	}

	/**
	 * Destroys a Defensible. It is inactive where it is queued and runs where it is received,
	 * calling destroy with Player.this, the player who sent it.
	 */
	strictfp class DestroyUpdate extends Command
	{
		Defensible target;
		boolean scuttle;
		
		DestroyUpdate(Defensible target, boolean scuttle)
		{
			kind = UpdateType.DESTROY;
			this.target = target;
			this.scuttle = scuttle;
			// Inactive, so executeFrameUpdates and sendSynchronousUpdates never run it on the
			// sending side.
			active = false;
		}
		
		DestroyUpdate(DataObject object)
			throws DataObject.JsonParseException, DataObject.InvalidValueException,
			DataObject.BadFormatException
		{
			super(object);
			
			Entity entity;
			
			entity = Player.this.game.findEntity(object.getInt("e"));
			// A target that no longer exists loads as null and execution does nothing; an entity
			// that is not Defensible fails the load.
			if(entity == null)
				target = null;
			else if(entity instanceof Defensible)
				target = (Defensible)entity;
			else
				throw new DataObject.InvalidValueException(String.format(Locale.getDefault(),
				  "Destroy update not loaded : Entity %d (%s) not targetable", object.getInt("e"),
				  entity.getClassName()));
			// The scuttle flag travels under "r".
			scuttle = object.getBoolean("r");
		}
		
		@Override
		DataObject save()
		{
			DataObject result = super.save();
			
			result.add("e", target.getId());
			result.add("r", scuttle);
			
			return result;
		}
		
		@Override
		public String describe()
		{
			if(target == null)
				return "Destroy null";
			return String.format(Locale.US, "Destroy %s (%d)", target.subType.name(), target.getId());
		}
		
		@Override
		void execute()
		{
			super.execute();
			
			// A null target is skipped.
			if(target != null)
				target.destroy(Player.this, scuttle);
		}
	}

	/**
	 * Draws one ratio bar. The filled fraction is usage/production, or production/usage with a red
	 * remainder when usage exceeds production: production 4 and usage 3 fill 0.75. The marker
	 * shows projectedResources' ratio the same way, and is hidden within 0.001 of the fill.
	 */
	private strictfp void drawRatioBar(Renderer renderer, ColonyResources.Resource rate, Color rateColor,
	  ColonyResources.Resource reference, Color markerColor)
	{
		Color remainderColor;
		float fraction;
		
		// A negative net rate shows the shortfall in red
		if(rate.netRate() < 0.0f)
		{
			remainderColor = Color.RED;
			// During a deficit the fill shows how much of the usage production covers: production
			// 3 and usage 4 fill 0.75 with a red rest.
			fraction = rate.production / rate.usage;
		}
		else if(rate.production == 0.0f)
		{
			remainderColor = Color.DARK_GRAY;
			fraction = 0.0f;
		}
		else
		{
			remainderColor = Color.DARK_GRAY;
			fraction = rate.usage / rate.production;
		}
		
		float markerPosition;
		
		// markerColor is overwritten with red during a projected deficit and dark gray with no
		// projected production.
		if(reference.netRate() < 0.0f)
		{
			markerColor = Color.RED;
			markerPosition = reference.production / reference.usage;
		}
		else if(reference.production == 0.0f)
		{
			markerColor = Color.DARK_GRAY;
			markerPosition = 0.0f;
		}
		else
			markerPosition = reference.usage / reference.production;
		
		// No marker when it would sit on the bar's edge
		if(Math.abs(markerPosition - fraction) < 0.001f)
			markerPosition = 0.0f;
		
		// The texture size bucket follows the small font size.
		BitmapRepository.SizeBucket bucket = BitmapRepository.sizeBucketFor((int)game.assets.smallFont.getFontSize());
		
		renderer.setBlendMode(Renderer.BlendMode.TRANSLUCENT);
		renderer.pushMatrix();
		// All three parts use the same column transform: shifted left by half a unit plus a space,
		// scaled to columnWidth.
		renderer.translate(-0.5f - game.assets.smallFont.spaceAdvance, 0.0f);
		renderer.scale(columnWidth, 1.2f);
		// Shifting by half the fraction before scaling by it keeps the filled part at the bar's
		// left edge.
		renderer.translate(0.5f * fraction, 0.0f);
		renderer.scale(fraction, 1.0f);
		renderer.setColor(rateColor);
		gradientTexture.drawTile(renderer, bucket);
		renderer.popMatrix();
		renderer.pushMatrix();
		renderer.translate(-0.5f - game.assets.smallFont.spaceAdvance, 0.0f);
		renderer.scale(columnWidth, 1.2f);
		// A fraction of 1 or more leaves no remainder to draw.
		if(fraction < 1.0f)
		{
			renderer.translate((1.0f - fraction) * 0.5f + fraction, 0.0f);
			renderer.scale(1.0f - fraction, 1.0f);
			renderer.setColor(remainderColor);
			gradientTexture.drawTile(renderer, bucket);
			// Undoes the remainder transform so the marker is placed in whole-column units.
			renderer.scale(1.0f / (1.0f - fraction), 1.0f);
			renderer.translate(-fraction - (1.0f - fraction) * 0.5f, 0.0f);
		}
		if(markerPosition != 0.0f)
		{
			renderer.translate(markerPosition, 0.0f);
			// The marker is 2% of the column wide.
			renderer.scale(0.02f, 1.0f);
			renderer.setColor(markerColor);
			gradientTexture.drawTile(renderer, bucket);
		}
		renderer.popMatrix();
		renderer.setBlendMode(Renderer.BlendMode.SOLID);
	}

	/**
	 * Same layout as drawRatioBar without a marker; values above 1 are clamped and the rest is
	 * dark gray.
	 */
	private strictfp void drawBar(Renderer renderer, float amount, Color color)
	{
		if(amount > 1.0f)
			amount = 1.0f;
		BitmapRepository.SizeBucket bucket = BitmapRepository.sizeBucketFor((int)game.assets.smallFont.getFontSize());
		
		renderer.setBlendMode(Renderer.BlendMode.TRANSLUCENT);
		renderer.pushMatrix();
		renderer.translate(-0.5f - game.assets.smallFont.spaceAdvance, 0.0f);
		renderer.scale(columnWidth, 1.2f);
		renderer.translate(amount * 0.5f, 0.0f);
		renderer.scale(amount, 1.0f);
		renderer.setColor(color);
		gradientTexture.drawTile(renderer, bucket);
		renderer.popMatrix();
		renderer.pushMatrix();
		renderer.translate(-0.5f - game.assets.smallFont.spaceAdvance, 0.0f);
		renderer.scale(columnWidth, 1.2f);
		if(amount < 1.0f)
		{
			renderer.translate((1.0f - amount) * 0.5f + amount, 0.0f);
			renderer.scale(1.0f - amount, 1.0f);
			renderer.setColor(Color.DARK_GRAY);
			gradientTexture.drawTile(renderer, bucket);
		}
		renderer.popMatrix();
		renderer.setBlendMode(Renderer.BlendMode.SOLID);
	}

	public strictfp float computeRowHeight(boolean energy, boolean water, boolean minerals, boolean score,
	  boolean buildings)
	{
		// This must count rows under the same conditions as drawRows, including the shipYardBuilt gate
		// on the building row. Each row is 1.3 font units, so all five rows give 6.5.
		int result = 0;
		
		if(energy)
			result++;
		if(water)
			result++;
		if(minerals)
			result++;
		if(score)
			result++;
		if(buildings && shipYardBuilt)
			result++;
		
		// 1.3 font units per row: one line plus 0.3 spacing.
		return result * (1.0f + 0.3f);
	}

	public strictfp Vector2D drawRows(Renderer renderer, int textureSize)
	{
		return drawRows(renderer, textureSize, true, true, true, true, true);
	}

	/**
	 * Each enabled row draws an icon, a bar and a text, then moves back and down 1.3. The returned
	 * size is in font units: fixed width, and height summed over drawn rows.
	 */
	public strictfp Vector2D drawRows(Renderer renderer, int textureSize, boolean energy, boolean water,
	  boolean minerals, boolean score, boolean buildings)
	{
		Vector2D size = new Vector2D();
		final float lineSpacing = 0.3f;
		// The gap from icon to bar: one unit plus two spaces.
		float advance = 1.0f + 2.0f * game.assets.smallFont.spaceAdvance;
		
		size.x = columnWidth + advance + game.assets.smallFont.spaceAdvance;
		
		if(energy)
		{  
			renderer.setColor(Color.WHITE);
			icons[0].drawForSize(renderer, textureSize);
			renderer.translate(advance, 0);
			// Energy compares spendable against projected resources.
			drawRatioBar(renderer, spendableResources.energy, highlightColor, projectedResources.energy, Color.WHITE);

			// A defeated player's energy text blinks red.
			if(highlighted && defeated)
				renderer.setColor(Color.RED);
			else
				renderer.setColor(Color.WHITE);

			game.assets.drawText(renderer, game.assets.smallFont,
			  String.format(Locale.getDefault(), "%.1f/s", spendableResources.energy.netRate()));
			
			renderer.translate(-advance, -(1.0f + lineSpacing));
			size.y += 1.0f + lineSpacing;
		}
		
		if(water)
		{  
			renderer.setColor(Color.WHITE);
			icons[1].drawForSize(renderer, textureSize);
			renderer.translate(advance, 0);
			drawRatioBar(renderer, spendableResources.water, cyanColor, projectedResources.water, Color.WHITE);
			
			// Water text blinks red below -0.25 efficiency and yellow below 0.
			float efficiency = spendableResources.water.efficiency();
			if(efficiency < -0.25f && highlighted)
				renderer.setColor(Color.RED);
			else if(efficiency < 0.0f && highlighted)
				renderer.setColor(Color.YELLOW);
			else
				renderer.setColor(Color.WHITE);
			game.assets.drawText(renderer, game.assets.smallFont,
			  String.format(Locale.getDefault(), "%.1f/s", spendableResources.water.netRate()));
			
			renderer.translate(-advance, -(1.0f + lineSpacing));
			size.y += 1.0f + lineSpacing;
		}
		
		if(minerals)
		{
			renderer.setColor(Color.WHITE);
			icons[2].drawForSize(renderer, textureSize);
			renderer.translate(advance, 0);
			// The mineral fill is stock over capacity.
			drawBar(renderer, spendableResources.minerals.amount / spendableResources.minerals.capacity, greenColor);
			renderer.setColor(Color.WHITE);
			game.assets.drawText(renderer, game.assets.smallFont,
			  String.format(Locale.getDefault(), "%,d", (int)spendableResources.minerals.amount));
			
			renderer.translate(-advance, -(1.0f + lineSpacing));
			size.y += 1.0f + lineSpacing;
		}
		
		if(score)
		{
			renderer.setColor(Color.WHITE);
			icons[3].drawForSize(renderer, textureSize);
			renderer.translate(advance, 0);
			// The bar is raw score over game.maxScore; the text beside it is the owned system
			// count.
			drawBar(renderer, this.score / game.maxScore, color);
			renderer.setColor(Color.WHITE);
			game.assets.drawText(renderer, game.assets.smallFont,
			  String.format(Locale.getDefault(), "%d", ownedSystemCount));
			
			renderer.translate(columnWidth - 2.5f, 0.0f);
			// For 8 s after a credit change the number blinks with highlighted.
			if(secondsSinceScoreChanged > 8.0f || highlighted)
				game.assets.drawText(renderer, game.assets.smallFont,
				  String.format(Locale.getDefault(), "%,d", getScaledCredits()), TextFont.Alignment.Right);
			
			renderer.translate(1.0f, 0.0f);
			// The scale is undone right after drawing so the following rows keep their size.
			renderer.scale(coinIconScale * 1.6f);
			coinIcon.drawForSize(renderer, (int)(game.assets.smallFont.getFontSize() * coinIconScale * 1.6f));
			renderer.scale(1.0f / (coinIconScale * 1.6f));
			
			// Returns to the start of the row and moves down one row.
			renderer.translate(-advance - (columnWidth - 1.5f), -(1.0f + lineSpacing));
			size.y += 1.0f + lineSpacing;
		}
		
		// Same gate as computeRowHeight.
		if(buildings && shipYardBuilt)
		{  
			renderer.setColor(Color.WHITE);
			icons[5].drawForSize(renderer, textureSize);
			renderer.translate(advance, 0);
			// Fill is bays used over total bays.
			drawBar(renderer, (float)spendableResources.shipYardBaysUsed / (float)spendableResources.shipYardBays, color);
			
			renderer.setColor(Color.WHITE);
			
			game.assets.drawText(renderer, game.assets.smallFont,
			  String.format(Locale.getDefault(), "%d/%d", spendableResources.shipYardBaysUsed, spendableResources.shipYardBays));
			
			renderer.translate(-advance, -(1.0f + lineSpacing));
			size.y += 1.0f + lineSpacing;
		}
		
		return size;
	}

	/**
	 * Draws the player's icon and name, then all resource rows. The size is multiplied by the font
	 * size to return pixels.
	 */
	public strictfp Vector2D drawSummary(Renderer renderer, int textureSize)
	{
		Vector2D size = new Vector2D();
		
		// The profileIcon and header are drawn inside their own matrix, so the profileIcon offset does not
		// shift the rows below.
		renderer.pushMatrix();
		
		if(getProfileIcon() != null)
		{
			renderer.setColor(Color.WHITE);
			getProfileIcon().drawForSize(renderer, (int)game.assets.smallFont.getFontSize());
			renderer.translate(1.1f, 0.0f);
		}
		
		renderer.setColor(color.opaque());
		header.draw(renderer);
		renderer.setColor(Color.WHITE);
		
		renderer.popMatrix();
		
		// The header line adds 1.3 font units before the rows.
		size.y += 1.0f + 0.3f;
		renderer.translate(0, -(1.0f + 0.3f));
		size.add(drawRows(renderer, textureSize));
		
		size.scale(game.assets.smallFont.getFontSize());
		
		return size;
	}

	// Returns the number of messages drawn
	public strictfp int drawMessages(Renderer renderer, int messageCount)
	{
		// After six labels an ellipsis ends the list.
		final int maxMessageCount = 5;
		int result = 0;
		
		renderer.setColor(Color.WHITE);
		
		if(messages.size() > 0)
		{
			// The count starts at 1 when there are messages, so messageCount also covers one
			// header line: messageCount 3 draws two messages.
			result++;
			
			if(result < messageCount)
			{
				synchronized(messages)
				{
					int count = 0;
					for(Label label : messages)
					{
						// count reaches 6 only after six labels, so the seventh is replaced by
						// "...".
						if(count > maxMessageCount)
						{
							game.assets.smallFont.drawText(renderer, "...");
							renderer.translate(0.0f, -1.0f);
							break;
						}
						
						renderer.setColor(label.color);
						game.assets.drawText(renderer, game.assets.smallFont, label.text);
						renderer.setColor(Color.WHITE);
						renderer.translate(0.0f, -1.0f);
						
						count++;
						result++;
						if(result >= messageCount)
							break;
					}
				}
			}
		}
		
		return result;
	}

    /**
     * A placement or completion step. CREATE runs the build on both sides. COMPLETE is inactive on
     * the sender and runs construct only where it is received.
     */
    strictfp class BuildUpdate extends Command
    {
        Phase action;
        Entity.SubType buildType;
        Vector2D location;
        Entity target;

        private BuildUpdate(Entity.SubType newBuildType, Phase newAction, Entity newTarget, Vector2D newLocation)
        {
            super();
            kind = UpdateType.BUILD;
            // Only CREATE is active locally.
            active = newAction != Phase.COMPLETE;
            action = newAction;
            buildType = newBuildType;
            target = newTarget;
            location = newLocation;
        }

        /**
         * Build type, location and target are optional. A named target that no longer exists fails
         * the load, as does a COMPLETE whose target is not Defensible.
         */
        private BuildUpdate(DataObject update) throws DataObject.JsonParseException, DataObject.InvalidValueException, DataObject.BadFormatException
        {
            super(update);
            // An out-of-range phase ordinal throws ArrayIndexOutOfBoundsException, caught by
            // parseUpdate.
            action = Phase.values()[update.getInt("s")];
            if(update.has("t"))
                buildType = Entity.SubType.values()[update.getInt("t")];
            else
                buildType = null;
            if(update.has("l"))
                location = new Vector2D(update.getChild("l"));
            else
                location = null;
            if(update.has("e"))
            {
                target = game.findEntity(update.getInt("e"));
                if(target == null)
                    throw new DataObject.InvalidValueException(String.format(Locale.getDefault(), "Failed to load build update : Entity %d not found", update.getInt("e")));
                else if(action == Phase.COMPLETE && !(target instanceof Defensible))
                    throw new DataObject.InvalidValueException(String.format(Locale.getDefault(), "Failed to load build update : Entity %d (%s) not targetable", update.getInt("e"), target.getClassName()));
            }
            else
                target = null;
        }

        @Override
        public strictfp DataObject save()
        {
            DataObject retValue = super.save();
            retValue.put("s", action.ordinal());
            if(buildType != null)
                retValue.put("t", buildType.ordinal());
            if(location != null)
                retValue.put("l", location.toJson());
            if(target != null)
                retValue.put("e", target.getId());
            return retValue;
        }

        @Override
        public strictfp String describe()
        {
            String retValue;

            switch(action)
            {
                case CREATE:
                    if(target != null)
                        retValue = String.format(Locale.US, "Create %s on %s", buildType.name(), target.name);
                    else
                        retValue = String.format(Locale.US, "Create %s", buildType.name());
                    break;
                case COMPLETE:
                    retValue = String.format(Locale.US, "Complete %s (%d)", target.getFullTypeName(), target.getId());
                    break;
                default:
                    retValue = "Build Unknown";
                    break;
            }

            return retValue;
        }

        /**
         * CREATE places the building and, on success, advances the tutorial step, plays the deploy
         * sound if the site can be shown, and posts a message. A failed extractor or colony
         * refunds its cost to economy.
         */
        @Override
        public strictfp void execute()
        {
            super.execute();
            switch(action)
            {
                case CREATE:
                    switch(buildType)
                    {
                        case SHIP_YARD:
                            if(ShipYard.tryBuild(Player.this, location))
                            {
                                if(tutorialManager != null)
                                    tutorialManager.advance(TutorialManager.TutorialStep.PENDING_SHIP_YARD);
                                // The sound is only added when game.canPlace accepts the location.
                                if(game.canPlace(location))
                                    game.tasks.add(Task.soundDeploy);
                                // The message names the entity at the location, the system the
                                // yard landed in.
                                addMessage(String.format(Locale.getDefault(), "%s @ship_yard %s %s", game.assets.resources.getString(R.string.deployed), game.assets.resources.getString(R.string.in), game.getEntityAt(location).name));
                            }
                            break;
                        case DEFENSE_PYLON:
                            if(DefenseStation.placePylons(Player.this, (SolarSystem)target))
                            {
                                if(game.canPlace(target.location))
                                    game.tasks.add(Task.soundDeploy);
                                addMessage(String.format(Locale.getDefault(), "%s @defense_pylon %s %s", game.assets.resources.getString(R.string.deployed), game.assets.resources.getString(R.string.in), target.name));
                            }
                            break;
                        case EXTRACTOR:
                            if(((Star)target).buildExtractor(Player.this))
                            {
                                if(tutorialManager != null)
                                    tutorialManager.advance(TutorialManager.TutorialStep.BUILD_EXTRACTOR);
                                if(game.canPlace(target))
                                    game.tasks.add(Task.soundDeploy);
                                addMessage(String.format(Locale.getDefault(), "%s @extractor %s %s", game.assets.resources.getString(R.string.deployed), game.assets.resources.getString(R.string.on), target.name));
                            }
                            else
                                economy.minerals.amount += ((Star)target).getExtractorCost(Player.this);
                            break;
                        case COLONY:
                            if(((Planet)target).tryColonize(Player.this))
                            {
                                if(tutorialManager != null)
                                    tutorialManager.advance(TutorialManager.TutorialStep.BUILD_COLONY);
                                if(game.canPlace(target))
                                    game.tasks.add(Task.soundDeploy);
                                addMessage(String.format(Locale.getDefault(), "%s @colony %s %s", game.assets.resources.getString(R.string.deployed), game.assets.resources.getString(R.string.on), target.name));
                            }
                            else
                                economy.minerals.amount += ((Planet)target).getColonyCost(Player.this);
                            break;
                    }
                    break;
                case COMPLETE:
                    ((Defensible)target).construct(true);
                    break;
            }
        }

        /**
         * Draws a placement preview while highlighted. Pylons are drawn by
         * DefenseStation.drawPylons; other buildings use their icon at the location or target, and
         * the extractor icon is raised by half the star's drawn size.
         */
        public strictfp void draw(Renderer renderer, float scale, boolean hide)
        {
            if(highlighted && (location != null || target != null) && action == Phase.CREATE)
            {
                TextureSet texture;

                switch(buildType)
                {
                    case SHIP_YARD:
                        texture = game.assets.getTexture("icon_ship_yard");
                        break;
                    case DEFENSE_PYLON:
                        DefenseStation.drawPylons((SolarSystem)target, renderer, scale);
                        return;
                    case EXTRACTOR:
                        texture = game.assets.getTexture("icon_extractor");
                        break;
                    case COLONY:
                        texture = game.assets.getTexture("icon_colony");
                        break;
                    default:
                        return;
                }

                renderer.pushMatrix();
                renderer.setColor(Color.WHITE);
                if(location != null)
                    renderer.translate(location);
                else
                    renderer.translate(target.location);
                if(buildType == Entity.SubType.EXTRACTOR)
                    renderer.translate(0.0f, target.getScaledSize(hide) * 0.5f);
                // Dividing the button size by the zoom keeps the icon the same size on screen.
                renderer.scale(game.assets.buttonSize / scale);
                texture.drawForSize(renderer, (int)game.assets.buttonSize);
                renderer.popMatrix();
            }
        }
    }

    /**
     * A ship's motion at one moment. Created locally as inactive to send or snapshot. On receipt,
     * execute adds the difference between the sender's values and this side's snapshot for that
     * frame, keeping any motion since: sender (100,0), snapshot (98,0) and ship now at (110,0)
     * give (112,0).
     */
    strictfp class LocationUpdate extends Command
    {
        Ship ship;
        Vector2D position;
        Vector2D velocity;
        float heading;

        /**
         * Snapshot of the ship's current values.
         */
        LocationUpdate(Ship newShip)
        {
            super();
            kind = UpdateType.LOCATION;
            // Inactive, so the sender never applies its own location updates.
            active = false;

            ship = newShip;
            position = new Vector2D(ship.location);
            velocity = new Vector2D(ship.velocity);
            heading = ship.orientation;
        }

        /**
         * An unknown entity loads as null and is skipped; an entity that is not a Ship fails the
         * load.
         */
        LocationUpdate(DataObject update) throws DataObject.JsonParseException, DataObject.InvalidValueException, DataObject.BadFormatException
        {
            super(update);
            position = new Vector2D(update.getChild("l"));
            velocity = new Vector2D(update.getChild("v"));
            heading = update.getFloat("o");
            Entity entity = game.findEntity(update.getInt("e"));
            if(entity == null)
                ship = null;
            else if(!(entity instanceof Ship))
                throw new DataObject.InvalidValueException(String.format(Locale.US, "Failed to load location update : Entity %d (%s) not a ship", update.getInt("e"), entity.getClassName()));
            else
                ship = (Ship)entity;
        }

        @Override
        DataObject save()
        {
            DataObject retValue = super.save();
            retValue.put("e", ship.getId());
            retValue.put("l", position.toJson());
            retValue.put("v", velocity.toJson());
            retValue.put("o", heading);
            return retValue;
        }

        @Override
        public String describe()
        {
            if(ship == null)
                return "Location null";
            else
                return String.format(Locale.US, "Location %s (%d)", ship.subType.name(), ship.getId());
        }

        @Override
        void execute()
        {
            super.execute();
            // Each ship is corrected at most once per frame, and only against a snapshot taken for
            // that frame.
            if(ship != null && !correctedShips.contains(ship.getId()) && referenceLocations != null && referenceLocations.containsKey(ship.getId()))
            {
                LocationUpdate correctLocation = referenceLocations.get(ship.getId());

                Vector2D difference = position.minus(correctLocation.position);
                ship.location.add(difference);
                // Differences over 50 units are logged as errors, over 1 as info; the correction
                // is applied either way.
                if(difference.length() > 50.0f)
                    Log.e("Player", String.format(Locale.US, "Location difference of (%.0f, %.0f) for %s's %s (%d)", difference.x, difference.y, getUserName(), ship.name, ship.getId()));
                else if(difference.length() > 1.0f)
                    Log.i("Player", String.format(Locale.US, "Location difference of (%.0f, %.0f) for %s's %s (%d)", difference.x, difference.y, getUserName(), ship.name, ship.getId()));

                difference = velocity.minus(correctLocation.velocity);
                ship.velocity.add(difference);
                if(difference.length() > 50.0f)
                    Log.e("Player", String.format(Locale.US, "Velocity difference of (%.0f, %.0f) for %s's %s (%d)", difference.x, difference.y, getUserName(), ship.name, ship.getId()));
                else if(difference.length() > 1.0f)
                    Log.i("Player", String.format(Locale.US, "Velocity difference of (%.0f, %.0f) for %s's %s (%d)", difference.x, difference.y, getUserName(), ship.name, ship.getId()));

                // Heading is corrected by the same difference rule, then normalized.
                float floatDifference = heading - correctLocation.heading;
                ship.orientation = AngleUtil.normalizeAngle(ship.orientation + floatDifference);
                if(Math.abs(floatDifference) > 1.0f)
                    Log.e("Player", String.format(Locale.US, "Orientation difference of %.2f for %s's %s (%d)", floatDifference, getUserName(), ship.name, ship.getId()));
                else if(Math.abs(floatDifference) > 0.2f)
                    Log.i("Player", String.format(Locale.US, "Orientation difference of %.2f for %s's %s (%d)", floatDifference, getUserName(), ship.name, ship.getId()));

                // Marks the ship so later updates this frame leave it alone.
                correctedShips.add(ship.getId());
            }
        }
    }

    /**
     * A player order sent to peers and run on each side in the same frame.
     */
    strictfp class CommandUpdate extends Command
    {
        CommandType type;
        Entity.SubType buildType;
        /**
         * Target point for navigation, location, fleet forming and ship yard build commands.
         */
        Vector2D location; // For navigation, location, fleet forming and build commands
        Entity entity;
        Entity secondaryTarget; // Fleet for ship builds and fleet assignment, target for fleet target commands
        Strategy strategy;
        /**
         * Only used for build commands; a cancel reverses the cost in applyCost and
         * updateResources.
         */
        boolean cancel; // Only used for build commands

        private CommandUpdate(CommandType newCommand, Entity.SubType newBuildType, Entity newEntity, Entity newSecondaryTarget, Vector2D target, boolean shouldCancel)
        {
            super();
            kind = UpdateType.COMMAND;
            active = true;

            type = newCommand;
            buildType = newBuildType;
            entity = newEntity;
            secondaryTarget = newSecondaryTarget;
            location = target == null ? null : new Vector2D(target);
            cancel = shouldCancel;
            strategy = null;
        }

        /**
         * RESEARCH command carrying only the doctrine to adopt.
         */
        private CommandUpdate(Strategy newStrategy)
        {
            super();
            kind = UpdateType.COMMAND;
            active = true;

            type = CommandType.RESEARCH;
            buildType = null;
            entity = null;
            secondaryTarget = null;
            location = null;
            cancel = false;
            strategy = newStrategy;
        }

        /**
         * Build descriptions read entity or secondaryTarget, which the loader's checks guarantee
         * for the types that need them.
         */
        @Override
        public strictfp String describe()
        {
            switch(type)
            {
                default:
                    return "Unknown Command";
                case TOGGLE_ACTIVE:
                    return String.format(Locale.US, "Toggle Active %s (%d)", entity.getFullTypeName(), entity.getId());
                case BUILD:
                    switch(buildType)
                    {
                        default:
                        case SHIP_YARD:
                        case COLONIZER:
                            return String.format(Locale.US, "Request %s", buildType.name());
                        case DEFENSE_PYLON:
                            if(cancel)
                                return String.format(Locale.US, "Cancel Request %s in %s", buildType.name(), entity.name);
                            else
                                return String.format(Locale.US, "Request %s in %s", buildType.name(), entity.name);
                        case EXTRACTOR:
                        case COLONY:
                            if(cancel)
                                return String.format(Locale.US, "Cancel Request %s on %s", buildType.name(), entity.name);
                            else
                                return String.format(Locale.US, "Request %s on %s", buildType.name(), entity.name);
                        case TANK:
                        case FIGHTER:
                            return String.format(Locale.US, "Request %s for %s (%d)", buildType.name(), secondaryTarget.name, secondaryTarget.getId());
                    }
                case RESEARCH:
                    return "Research " + strategy.name();
                case LOCATION:
                    return String.format(Locale.US, "Set location %s (%d)", entity.getFullTypeName(), entity.getId());
                case NAVIGATION:
                    return String.format(Locale.US, "Navigate %s (%d)", entity.getFullTypeName(), entity.getId());
                case FLEET_TARGET:
                    if(secondaryTarget == null)
                        return String.format(Locale.US, "Clear fleet target %s (%d)", entity.getFullTypeName(), entity.getId());
                    else
                        return String.format(Locale.US, "Target fleet %s (%d) at %s (%d)", entity.getFullTypeName(), entity.getId(),
                          secondaryTarget.getFullTypeName(), secondaryTarget.getId());
                case FLEET_PREFERRED_TARGET:
                    if(secondaryTarget == null)
                        return String.format(Locale.US, "Preferred target fleet %s (%d) clear", entity.getFullTypeName(),
                          entity.getId());
                    else
                        return String.format(Locale.US, "Preferred target fleet %s (%d) at %s (%d)", entity.getFullTypeName(),
                          entity.getId(), secondaryTarget.getFullTypeName(), secondaryTarget.getId());
                case ASSIGN_FLEET:
                    return String.format(Locale.US, "Assign %s (%d) to fleet %s (%d)", entity.getFullTypeName(), entity.getId(),
                      secondaryTarget.getFullTypeName(), secondaryTarget.getId());
                case FORM_FLEET:
                    return "Form Fleet";
                case REMOVE_FLEET:
                    return String.format(Locale.US, "Remove fleet %s (%d)", entity.getFullTypeName(), entity.getId());
            }
        }

        /**
         * Reads the type under "s" and the optional fields by their short keys. A named entity or
         * target that no longer exists fails the load. The checks that follow make sure each type
         * has the fields its execute and describe use.
         */
        private CommandUpdate(DataObject json) throws
          DataObject.JsonParseException, DataObject.InvalidValueException, DataObject.BadFormatException
        {
            super(json);
            // An out-of-range type ordinal throws ArrayIndexOutOfBoundsException, caught by
            // parseUpdate.
            type = CommandType.values()[json.getInt("s")];

            if(json.has("et"))
                buildType = Entity.SubType.values()[json.getInt("et")];
            else
                buildType = null;

            if(json.has("l"))
                location = new Vector2D(json.getChild("l"));
            else
                location = null;

            if(json.has("en"))
            {
                entity = game.findEntity(json.getInt("en"));
                if(entity == null)
                    throw new DataObject.InvalidValueException(String.format(Locale.getDefault(),
                      "Failed to load command : Entity %d not found", json.getInt("en")));
            }
            else
                entity = null;

            if(json.has("tg"))
            {
                secondaryTarget = game.findEntity(json.getInt("tg"));
                if(secondaryTarget == null)
                    throw new DataObject.InvalidValueException(String.format(Locale.getDefault(),
                      "Failed to load command : Target %d not found", json.getInt("tg")));
            }
            else
                secondaryTarget = null;

            if(json.has("te"))
                strategy = Strategy.values()[json.getInt("te")];
            else
                strategy = null;

            // "c" is required for every command.
            cancel = json.getBoolean("c");

            /* ----- Check Data Value Validity ----- */
            switch(type)
            {
                default:
                    break;
                case NAVIGATION:
                    if(entity == null)
                        throw new DataObject.InvalidValueException("Null entity on navigation command");
                    if(!(entity instanceof Ship) && !(entity instanceof Fleet))
                        throw new DataObject.InvalidValueException(String.format(Locale.getDefault(),
                          "Navigation entity not ship or fleet : %s (%d)", entity.subType.name(), entity.getId()));
                    break;
                case LOCATION:
                    if(entity == null)
                        throw new DataObject.InvalidValueException("Null entity on location command");
                    if(!(entity instanceof Fleet))
                        throw new DataObject.InvalidValueException(String.format(Locale.getDefault(),
                          "Location entity not fleet : %s (%d)", entity.subType.name(), entity.getId()));
                    break;
                case BUILD:
                    switch(buildType)
                    {
                        default:
                            break;
                        // A ship yard request carries a location; a cancel names the system
                        // instead.
                        case SHIP_YARD:
                            if(cancel)
                            {
                                if(entity == null)
                                    throw new DataObject.InvalidValueException("Null entity on cancel ship yard command");
                                else if(!(entity instanceof SolarSystem))
                                    throw new DataObject.InvalidValueException("Entity is not a solar system on " +
                                      "cancel ship yard command");
                            }
                            else
                            {
                                if(location == null)
                                    throw new DataObject.InvalidValueException("Null location on build ship yard command");
                            }
                            break;
                        case DEFENSE_PYLON:
                            if(cancel)
                            {
                                if(entity == null)
                                    throw new DataObject.InvalidValueException("Null entity on cancel defense station command");
                                else if(!(entity instanceof SolarSystem))
                                    throw new DataObject.InvalidValueException("Entity is not a solar system on " +
                                      "cancel defense station command");
                            }
                            else
                            {
                                if(entity == null)
                                    throw new DataObject.InvalidValueException("Null entity on build defense station command");
                                else if(!(entity instanceof SolarSystem))
                                    throw new DataObject.InvalidValueException("Entity is not a solar system on " +
                                      "build defense station command");
                            }
                            break;
                        // A colonizer's yard is optional; without one the ship goes to the nearest
                        // yard.
                        case COLONIZER:
                            if(entity != null && !(entity instanceof ShipYard))
                                throw new DataObject.InvalidValueException("Entity is not a ship yard on build colonizer command");
                            break;
                        // Tank and fighter builds need their fleet, whose location also picks the
                        // yard.
                        case TANK:
                        case FIGHTER:
                            if(secondaryTarget == null)
                                throw new DataObject.InvalidValueException("Null target on build tank/fighter command");
                            else if(!(secondaryTarget instanceof Fleet))
                                throw new DataObject.InvalidValueException("Target is not a fleet on build tank/fighter command");
                            break;
                        case EXTRACTOR:
                            if(cancel)
                            {
                                if(entity == null)
                                    throw new DataObject.InvalidValueException("Null entity on cancel extractor command");
                                else if(!(entity instanceof Star))
                                    throw new DataObject.InvalidValueException("Entity is not a star on cancel extractor " +
                                      "command");
                            }
                            else
                            {
                                if(entity == null)
                                    throw new DataObject.InvalidValueException("Null entity on build extractor command");
                                else if(!(entity instanceof Star))
                                    throw new DataObject.InvalidValueException("Entity is not a star on build extractor command");
                            }
                            break;
                        case COLONY:
                            if(cancel)
                            {
                                if(entity == null)
                                    throw new DataObject.InvalidValueException("Null entity on cancel colony command");
                                else if(!(entity instanceof Planet))
                                    throw new DataObject.InvalidValueException("Entity is not a planet on cancel colony command");
                            }
                            else
                            {
                                if(entity == null)
                                    throw new DataObject.InvalidValueException("Null entity on build colony command");
                                else if(!(entity instanceof Planet))
                                    throw new DataObject.InvalidValueException("Entity is not a planet on build colony command");
                            }
                            break;
                    }
                    break;
                case TOGGLE_ACTIVE:
                    if(entity == null)
                        throw new DataObject.InvalidValueException("Null entity on toggle active command");
                    else if(!(entity instanceof Structure))
                        throw new DataObject.InvalidValueException("Entity is not a structure on toggle active command");
                    break;
                case ASSIGN_FLEET:
                    if(entity == null)
                        throw new DataObject.InvalidValueException("Null entity on assign to fleet command");
                    if(!(entity instanceof Ship))
                        throw new DataObject.InvalidValueException("Entity is not a ship on assign to fleet command");

                    if(secondaryTarget == null)
                        throw new DataObject.InvalidValueException("Null target on assign to fleet command");
                    if(!(secondaryTarget instanceof Fleet))
                        throw new DataObject.InvalidValueException("Target is not a fleet on assign to fleet command");
                    break;
                case FLEET_TARGET:
                    if(entity == null)
                        throw new DataObject.InvalidValueException("Null entity on set fleet target command");
                    if(!(entity instanceof Fleet))
                        throw new DataObject.InvalidValueException("Entity is not a fleet on set fleet target command");

                    // A null target is allowed and clears the fleet's target system.
                    if(secondaryTarget != null && !(secondaryTarget instanceof SolarSystem))
                        throw new DataObject.InvalidValueException("Target is not a solar system on set fleet target command");
                    break;
                case FLEET_PREFERRED_TARGET:
                    if(entity == null)
                        throw new DataObject.InvalidValueException("Null entity on set fleet preferred target command");
                    if(!(entity instanceof Fleet))
                        throw new DataObject.InvalidValueException("Entity is not a fleet on set fleet preferred target command");

                    // A preferred target may be a Defensible or a fleet, or null to clear it.
                    if(secondaryTarget != null && !(secondaryTarget instanceof Defensible) && !(secondaryTarget instanceof Fleet))
                        throw new DataObject.InvalidValueException("Target is not a targetable or fleet on set fleet preferred target command");
                    break;
                case FORM_FLEET:
                    if(location == null)
                        throw new DataObject.InvalidValueException("Null location on form fleet command");
                    break;
                case REMOVE_FLEET:
                    if(entity == null)
                        throw new DataObject.InvalidValueException("Null entity on remove fleet command");
                    if(!(entity instanceof Fleet))
                        throw new DataObject.InvalidValueException("Entity is not a fleet on remove fleet command");
                    break;
                case RESEARCH:
                    if(strategy == null)
                        throw new DataObject.InvalidValueException("Null technology on research command");
                    break;
            }
        }

        /**
         * Optional fields are written only when set and read back with has().
         */
        @Override
        public strictfp DataObject save()
        {
            DataObject json = super.save();
            json.put("s", type.ordinal());

            if(buildType != null)
                json.put("et", buildType.ordinal());

            if(location != null)
                json.put("l", location.toJson());

            if(entity != null)
                json.put("en", entity.getId());

            if(secondaryTarget != null)
                json.put("tg", secondaryTarget.getId());

            if(strategy != null)
                json.put("te", strategy.ordinal());

            // cancel is always written, matching the required read in the loader.
            json.put("c", cancel);
            return json;
        }

        /**
         * Runs the order. Builds of extractors, colonies, ship yards and pylons become paid tasks
         * through enqueue(Task), and cancels complete the matching task instead. Ship builds go to
         * a yard, and fleet commands call the fleet directly.
         */
        @Override
        public strictfp void execute()
        {
            super.execute();
            Fleet fleet;
            SolarSystem system;

            switch(type)
            {
            case NAVIGATION:
                if(entity instanceof Ship)
                {
                    if(tutorialManager != null)
                    {
                        // In BATTLE mode only moving a colonizer counts as exploring.
                        if(game.mode == Game.GameMode.BATTLE)
                        {
                            if(entity.subType == Entity.SubType.COLONIZER)
                                tutorialManager.advance(TutorialManager.TutorialStep.BATTLE_EXPLORE);
                        }
                        else
                            tutorialManager.advance(TutorialManager.TutorialStep.EXPLORE);
                    }

                    // A null location clears the ship's task.
                    if(location == null)
                        ((Ship) entity).assignTask(null);
                    else
                        ((Ship) entity).assignTask(new Task(Player.this, Task.TaskType.TRAVEL, location));
                }
                else if(entity instanceof Fleet)
                {
                    // Sending a fleet into an enemy-owned system advances the BATTLE attack step.
                    if(tutorialManager != null && game.mode == Game.GameMode.BATTLE)
                    {
                        system = game.systemAt(location);
                        if(system != null && system.owner != null && system.owner != Player.this)
                            tutorialManager.advance(TutorialManager.TutorialStep.BATTLE_ATTACK);
                    }

                    ((Fleet)entity).setDestination(location);
                }
                break;
            case LOCATION:
                ((Fleet)entity).moveTo(location);
                break;
            case BUILD:
                switch(buildType)
                {
                case SHIP_YARD:
                    // A cancel goes through completeTask instead of enqueue and does not advance the
                    // tutorial.
                    if(cancel)
                    {
                        completeTask(Task.TaskType.SHIP_YARD, entity);
                        break;
                    }

                    if(tutorialManager != null)
                    {
                        if(game.mode == Game.GameMode.BATTLE)
                            tutorialManager.advance(TutorialManager.TutorialStep.BATTLE_BUILD_SHIP_YARD);
                        else
                            tutorialManager.advance(TutorialManager.TutorialStep.REQUEST_SHIP_YARD);
                    }

                    // this.location is the command's own location field, not the player's.
                    enqueue(new Task(Player.this, Task.TaskType.SHIP_YARD, new Vector2D(this.location)));
                    break;
                case DEFENSE_PYLON:
                    if(cancel)
                    {
                        completeTask(Task.TaskType.DEFENSE_PYLON, entity);
                        break;
                    }

                    // Each request becomes one task, charged to economy by enqueue.
                    enqueue(new Task(Player.this, Task.TaskType.DEFENSE_PYLON, entity));
                    break;
                case EXTRACTOR:
                    if(cancel)
                    {
                        completeTask(Task.TaskType.EXTRACTOR, entity);
                        break;
                    }

                    if(tutorialManager != null)
                        tutorialManager.advance(TutorialManager.TutorialStep.REQUEST_EXTRACTOR);

                    enqueue(new Task(Player.this, Task.TaskType.EXTRACTOR, entity));
                    break;
                case COLONY:
                    if(cancel)
                    {
                        completeTask(Task.TaskType.COLONIZE, entity);
                        break;
                    }

                    if(tutorialManager != null)
                        tutorialManager.advance(TutorialManager.TutorialStep.REQUEST_COLONY);

                    enqueue(new Task(Player.this, Task.TaskType.COLONIZE, entity));
                    break;
                case COLONIZER:
                    // With a named yard the colonizer is built there; otherwise the nearest yard
                    // to the owned centroid is used.
                    if(entity != null)
                        ((ShipYard) entity).buildShip(Entity.SubType.COLONIZER, null);
                    else
                        tryDispatch(Entity.SubType.COLONIZER, averageOwnedPosition, null);
                    break;
                case TANK:
                case FIGHTER:
                    // The fleet's location picks the yard, and the ship is queued for that fleet.
                    tryDispatch(buildType, secondaryTarget.location, (Fleet) secondaryTarget);
                    break;
                }
                break;
            case TOGGLE_ACTIVE:
                ((Structure)entity).toggleDeactivated();
                break;
            case ASSIGN_FLEET:
                ((Fleet)secondaryTarget).addQueuedShip((Ship)entity);
                break;
            case FLEET_TARGET:
                if(secondaryTarget == null)
                {
                    ((Fleet)entity).setTargetSystem((SolarSystem) null);
                    break;
                }

                ((Fleet)entity).setTargetSystem((SolarSystem) secondaryTarget);
                break;
            case FLEET_PREFERRED_TARGET:
                // Pushing null is kept distinct from a real target.
                if(secondaryTarget == null)
                    ((Fleet)entity).setTargetEntity(null);
                else
                    ((Fleet)entity).setTargetEntity(secondaryTarget);
                break;
            case FORM_FLEET:
                // The fleet starts at the location and is given it as its destination.
                fleet = new Fleet(Player.this);
                fleet.location.copyFrom(location);
                fleet.setDestination(location);
                game.addEntity(fleet);
                break;
            case REMOVE_FLEET:
                // A fleet that gained ships before this ran is kept.
                if(((Fleet)entity).getTotalSize() == 0)
                    game.removeEntity(entity);
                break;
            case RESEARCH:
                Persona persona = new Persona(strategy);
                // The charge is getBonus() plus getDoctrineCostPenalty(); with a bonus of 0 and a
                // negative penalty, minerals go up.
                economy.minerals.amount -= persona.getBonus() + getDoctrineCostPenalty(strategy);
                doctrines.add(strategy);
                break;
            }
        }

        /**
         * Same preview as BuildUpdate.draw, for build requests still waiting to run.
         */
        public strictfp void drawPreview(Renderer renderer, float zoom, boolean scaled)
        {
        	TextureSet texture;
            if(!Player.this.highlighted || (location == null && entity == null) || type != CommandType.BUILD)
                return;

            switch(buildType)
            {
            case SHIP_YARD:
                texture = game.assets.getTexture("icon_ship_yard");
                break;
            case DEFENSE_PYLON:
                DefenseStation.drawPylons((SolarSystem)entity, renderer, zoom);
                return;
            case EXTRACTOR:
                texture = game.assets.getTexture("icon_extractor");
                break;
            case COLONY:
                texture = game.assets.getTexture("icon_colony");
                break;
            default:
                return;
            }

            renderer.pushMatrix();
            renderer.setColor(Color.WHITE);
            if(location != null)
                renderer.translate(location);
            else
                renderer.translate(entity.location);
            if(buildType == Entity.SubType.EXTRACTOR)
                renderer.translate(0.0f, entity.getScaledSize(scaled) * 0.5f);
            renderer.scale(game.assets.buttonSize / zoom);
            texture.drawForSize(renderer, (int)game.assets.buttonSize);
            renderer.popMatrix();
        }

        /**
         * Charges a pending request to the given pool after it is rebased on economy. Cancels add
         * the cost back, requests subtract it, and ship builds also take a bay. Non-build commands
         * cost nothing.
         */
        public strictfp void applyCost(ColonyResources resources)
        {
            if(type != CommandType.BUILD)
                return;

            switch(buildType)
            {
            case SHIP_YARD:
                if(cancel)
                    resources.minerals.amount += ShipYard.getCost();
                else
                    resources.minerals.amount -= ShipYard.getCost();
                break;
            case DEFENSE_PYLON:
                if(cancel)
                    resources.minerals.amount += DefenseStation.buildCost();
                else
                    resources.minerals.amount -= DefenseStation.buildCost();
                break;
            case COLONIZER:
            case TANK:
            case FIGHTER:
                resources.minerals.amount -= Ship.getMineralCost(buildType, Player.this);
                // Each pending ship takes a bay, so getFreeSlots stays right between resets.
                resources.shipYardBaysUsed++;
                break;
            case EXTRACTOR:
                if(cancel)
                    resources.minerals.amount += ((Star)entity).getExtractorCost(Player.this);
                else
                    resources.minerals.amount -= ((Star)entity).getExtractorCost(Player.this);
                break;
            case COLONY:
                if(cancel)
                    resources.minerals.amount += ((Planet)entity).getColonyCost(Player.this);
                else
                    resources.minerals.amount -= ((Planet)entity).getColonyCost(Player.this);
                break;
            }
        }
    }

    // Checks that the next entity ID matches the one the sender had
    strictfp class EntityIdCheckUpdate extends Command
    {
        /**
         * The next entity id as the sender had it when the check was queued.
         */
        int entityId;

        EntityIdCheckUpdate()
        {
            super();
            kind = UpdateType.ENTITY_ID_CHECK;
            // Captured at queue time, before this frame's other commands create entities.
            entityId = Entity.getNextId();
            // Inactive, so the sender does not check against itself.
            active = false;
        }

        private EntityIdCheckUpdate(DataObject update) throws DataObject.JsonParseException, DataObject.BadFormatException
        {
            super(update);
            entityId = update.getInt("id");
        }

        @Override
        public strictfp DataObject save()
        {
            DataObject retValue = super.save();
            retValue.put("id", entityId);
            return retValue;
        }

        @Override
        public strictfp String describe()
        {
            return String.format(Locale.US, "Entity ID Check %d", entityId);
        }

        @Override
        public strictfp void execute()
        {
            super.execute();

            // A different next id means the two sides created a different number of entities; the
            // game resyncs and, unless the peer dropped, leaves.
            if(entityId != Entity.getNextId())
            {
                Log.e("Player", String.format(Locale.US, "Entity IDs out of sync : %d should be %d", Entity.getNextId(), entityId));
                game.resync();

                if(!hasParticipantDropped())
                {
                    game.renderer.showMessage(String.format(Locale.US, "%s @user_%d %s %s", game.assets.resources.getString(R.string.multiplayer_ids_out_of_sync_with), playerId, color.toHex(), getUserName()));
                    leave();
                }
            }
        }
    }

    /**
     * Hull and shield fractions of a Defensible at one moment, corrected like LocationUpdate: the
     * sender's value minus this side's snapshot is added to the entity.
     */
    strictfp class HealthUpdate extends Command
    {
        Defensible entity;
        float health;
        float shield;

        HealthUpdate(Defensible newEntity)
        {
            super();
            kind = UpdateType.HEALTH;
            // Inactive, so the sender never applies its own health updates.
            active = false;

            entity = newEntity;

            health = entity.getHullFraction();
            shield = entity.getShieldFraction();
        }

        /**
         * An unknown entity loads as null and is skipped; one that is not Defensible fails the
         * load.
         */
        private HealthUpdate(DataObject update) throws DataObject.JsonParseException, DataObject.InvalidValueException, DataObject.BadFormatException
        {
            super(update);
            Entity e = game.findEntity(update.getInt("e"));
            if(e == null)
                entity = null;
            else if(!(e instanceof Defensible))
                throw new DataObject.InvalidValueException(String.format(Locale.US, "Failed to load location update : Entity %d (%s) not targetable", update.getInt("e"), e.getClassName()));
            else
                entity = (Defensible)e;

            health = update.getFloat("h");
            shield = update.getFloat("s");
        }

        @Override
        public strictfp DataObject save()
        {
            DataObject retValue = super.save();
            retValue.put("e", entity.getId());
            retValue.put("h", health);
            retValue.put("s", shield);
            return retValue;
        }

        @Override
        public strictfp String describe()
        {
            if(entity == null)
                return "Health null";
            else
                return String.format(Locale.US, "Health %s (%d)", entity.subType.name(), entity.getId());
        }

        @Override
        public strictfp void execute()
        {
            super.execute();

            // Only applied when this side has a snapshot entry for the entity.
            if(entity != null && referenceHealth != null && referenceHealth.containsKey(entity.getId()))
            {
                HealthUpdate correctHealth = referenceHealth.get(entity.getId());

                // Example: sender hull 0.6, snapshot 0.7 and current hull 0.5 leave 0.4, since
                // addHull gets -0.1.
                float difference = health - correctHealth.health;
                entity.addHull(difference);

                difference = shield - correctHealth.shield;
                entity.addShield(difference);
            }
        }
    }

    /**
     * Wraps a Strategy for display and cost: every Persona weighs 1 and gives a 0 bonus, and its
     * name and description come from string resources.
     */
    public strictfp class Persona
    {
        public Strategy type;

        public Persona(Strategy newType) { type = newType; }

        /**
         * getMaxDoctrineWeight relies on this value.
         */
        public int getWeight() { return 1; }

        /**
         * The RESEARCH command subtracts this from minerals, so adopting a doctrine costs nothing
         * beyond the penalty.
         */
        public float getBonus() { return 0f; }

        public String getName()
        {
            switch(type)
            {
            case PRAGMAT:
                return Player.this.game.assets.resources.getString(R.string.pragmat);
            case FORTO:
                return Player.this.game.assets.resources.getString(R.string.forto);
            }
            return null;
        }

        public String getDescription()
        {
            switch(type)
            {
            case PRAGMAT:
                return Player.this.game.assets.resources.getString(R.string.pragmat_description);
            case FORTO:
                return Player.this.game.assets.resources.getString(R.string.forto_description);
            }
            return null;
        }
    }
}
