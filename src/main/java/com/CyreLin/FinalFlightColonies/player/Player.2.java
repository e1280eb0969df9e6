package com.CyreLin.FinalFlightColonies.player;

import android.util.Log;
import java.util.Locale;

import com.CyreLin.FinalFlightColonies.Game;
import com.CyreLin.FinalFlightColonies.entity.DefenseStation;
import com.CyreLin.FinalFlightColonies.entity.Entity;
import com.CyreLin.FinalFlightColonies.entity.Fleet;
import com.CyreLin.FinalFlightColonies.entity.Planet;
import com.CyreLin.FinalFlightColonies.entity.Ship;
import com.CyreLin.FinalFlightColonies.entity.ShipYard;
import com.CyreLin.FinalFlightColonies.entity.Star;
import com.CyreLin.FinalFlightColonies.entity.Structure;
import com.CyreLin.graphics.Color;
import com.CyreLin.graphics.TextureSet;
import com.CyreLin.graphics.text.TextString;
import com.CyreLin.network.session.Participant;
import com.CyreLin.util.DataObject;
import com.CyreLin.util.SynchronizedLinkedList;
import com.CyreLin.util.Vector2D;

public class Player
{
    private static Color highlightColor                      = new Color( 1.0f, 0.8f, 0.2f, 1.0f );

    /**
     * Ordinals of this enum are written to saves under "technologies", so new constants may only
     * be appended at the end.
     */
    public strictfp enum Strategy
    {
        PRAGMAT,
        FORTO
    };

    /**
     * Ordinals of this enum are saved under "gameOverReason" and "r", so new constants may only be
     * appended at the end.
     */
    public strictfp enum EndReason
    {
        NONE,
        UNRECOVERABLE,
        SURRENDER,
        SURVIVE,
        DOMINATION
    };

    strictfp enum Phase
    {
        CREATE,
        COMPLETE;
    }

    public strictfp class Label
    {
        String text;

        Color  color;
        float  size;

        public Label( String text, Color color, float size )
                {
            this.text = text;
            this.color = color;
            this.size = size;
        }

    } // End of Player.Label class

    abstract strictfp class Command
    {
        UpdateType kind;
        boolean    active;

        abstract String describe();


        Command()
        {
            kind   = UpdateType.NONE;
            active = true;
        }

        Command( DataObject data ) throws DataObject.JsonParseException, DataObject.BadFormatException
        {
            // The kind is stored as an ordinal, so UpdateType constants must never be reordered or
            // removed once saves exist. An out-of-range value throws
            // ArrayIndexOutOfBoundsException.
            kind   = UpdateType.values()[ data.getInt( "T" ) ];
            active = true;
        }

        DataObject save()
        {
            DataObject object = new DataObject( "U" );

            object.add( "T", kind.ordinal() );

            return object;
        }

        void execute()
        {
            // Locale.US keeps the frame number formatted the same on every device.
            Log.v( "Player",  String.format( Locale.US, "%s Update Frame %d - Executing %s", getUserName(),
                    updateFrame, describe() ) );
        }


    } // End of Player.Command class

    strictfp class GameOverUpdate extends Command
    {
        boolean  won;
        EndReason outcome;

        GameOverUpdate( boolean won, EndReason outcome )
        {
            kind       = UpdateType.GAME_OVER;
            active     = true;
            this.won   = won;
            this.outcome = outcome;
        }

        GameOverUpdate( DataObject object ) throws DataObject.JsonParseException, DataObject.BadFormatException
        {
            super( object );

            won     = object.getBoolean( "w" );
            // Uses the same ordinal rule as Command: reordering EndReason changes the meaning of
            // saved updates.
            outcome = EndReason.values()[ object.getInt( "r" ) ];
        }

        @Override
        DataObject save()
        {
            DataObject object = super.save();

            object.add( "w", won );
            object.add( "r", outcome.ordinal() );

            return object;
        }

        @Override
        public String describe()
        {
            return ( won ? String.format( Locale.getDefault(), "Game Over : Win %s", outcome.name() ) : String.format(
                    Locale.getDefault(), "Game Over : Lose %s", outcome.name() ) );
        }

        @Override
        void execute()
        {
            // Logs first, then ends the game with the stored result.
            super.execute();

            finishGame( won, outcome );
        }


    } // End of Player.GameOverUpdate class

    public Game   game;
    public int    playerId;
    private String multiPlayerId;
    private Participant multiPlayer;

    private TextureSet palette;

    protected String      playerName;
    protected TextString header;

    public Color                  color;
    public UpgradeManager         options;
    private float                  score;
    public boolean                 defeated;
    public boolean                 dying;
    public int                     buildCount;
    public int                     gameOverColonizers;
    public int                     gameOverTanks;
    public int                     gameOverFighters;
    public Player.EndReason        endReason;
    public boolean                 finished;
    public final ColonyResources   economy;
    public final ColonyResources   credits;
    public boolean                 active2;
    private float                  armyTimer;
    float                          elapsed2;
    private float                  navTimer;
    private float                  fleetTimer;

    private float                  buildTimer;
    private float                  elapsedSeconds;
    private float                  ownershipTimer;
    protected final SynchronizedLinkedList<Task>                         buildings;
    public boolean                                                       paused2;
    public Entity selected;

    public boolean  finished2;
    public boolean activeShipYards;
    private int               selectionIndex;
    public Vector2D   army;
    public Vector2D averageViewedLocation;
    public float farthestOwnedSystemDistance;
    public float farthestViewedSystemDistance;
    public final SynchronizedLinkedList<MoveOrder>                       fleets;
    int colonizerCount;
    private final SynchronizedLinkedList<String>                         fleetNames;
    private final SynchronizedLinkedList<String>                         colonizerNames;
    private final SynchronizedLinkedList<String>                         natoNames;
    public final SynchronizedLinkedList<Ship>                            ships;
    public final SynchronizedLinkedList<Ship>                            colonizers;
    public final SynchronizedLinkedList<Ship>                            tanks;
    public final SynchronizedLinkedList<Ship>                            fighters;
    public final SynchronizedLinkedList<Ship>                            colonies;
    public final SynchronizedLinkedList<Fleet>                          buildings2;
    public final SynchronizedLinkedList<Structure>                        planets;
    public final SynchronizedLinkedList<Structure>                                 fleetsRetreating;
    public GainLoss colonyTracker;
    public GainLoss colonyStats;
    public GainLoss colonizerStats;
    public GainLoss combatStats;
    public GainLoss researchStats;
    public GainLoss colonizerTracker;
    public GainLoss navyStats;
    public GainLoss fighterStats;
    public float energy;
    public float food;
    public float energyHigh;
    public float coins;
    public float gas;
    public float food2;
    public float                                                         elapsed;
    public float gameOverElapsed;
    protected final SynchronizedLinkedList<Command>                      commands;
    protected final SynchronizedLinkedList<Player.Strategy>              doctrines;

    /**
     * Builds the end-of-game summary record. It is separate from save(), which is the record that
     * loadFromSave() reads back.
     */
    public strictfp DataObject toFullSave()
    {
        DataObject object = new DataObject( "Player" );

        // ComputerPlayer is tested first, so a computer player is tagged "comp" even if it is also
        // the local player.
        if ( this instanceof ComputerPlayer )
        {
            object.add( "type", "comp" );
        }
        else if ( this == game.localPlayer )
        {
            object.add( "type", "user" );
        }
        else
        {
            object.add( "type", "plyr" );
        }

        object.add( "id", playerId );
        // The "game_over" key holds defeated and the "win" key holds dying.
        object.add( "game_over", defeated );
        object.add( "win", dying );
        object.add( "score", getScaledCredits() );
        object.add( "credits", getCredits() );
        object.add( options.toSummaryRecord() );
        object.add( colonyTracker.toRecord( "colonies" ) );
        object.add( colonyStats.toRecord( "extractors" ) );
        object.add( colonizerStats.toRecord( "shipYards" ) );
        object.add( combatStats.toRecord( "defensePylons" ) );
        object.add( researchStats.toRecord( "systems" ) );
        object.add( colonizerTracker.toRecord( "colonizers" ) );
        object.add( navyStats.toRecord( "tanks" ) );
        object.add( fighterStats.toRecord( "fighters" ) );
        object.add( "mineralsCollected", energy );
        object.add( "mineralsSpent", food );
        object.add( "energyHigh", energyHigh );
        object.add( "energySample", coins );
        object.add( "waterHigh", gas );
        object.add( "waterSample", food2 );
        object.add( "gameOverElapsed", gameOverElapsed );

        DataObject tech = new DataObject( "tech" );

        synchronized ( doctrines )
        {
            for ( Strategy doctrine : doctrines )
            {
                // Every doctrine is written under the same "name" key, one entry each. The default
                // branch only applies to Strategy constants added later.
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

        // A defeated player reports the counts frozen at game over; otherwise the live list sizes
        // are used. For example, 3 colonizers alive with gameOverColonizers at 5 reports 5 once
        // defeated, and 3 before.
        if ( defeated )
        {
            object.add( "systems", buildCount );
            object.add( "colonizers", gameOverColonizers );
            object.add( "tanks", gameOverTanks );
            object.add( "fighters", gameOverFighters );
        }
        else
        {
            object.add( "systems", selectionIndex );
            object.add( "colonizers", colonizers.size() );
            object.add( "tanks", tanks.size() );
            object.add( "fighters", fighters.size() );
        }

        object.add( credits.toSummaryRecord() );

        return object;
    }

    /**
     * Every key written here must match the key loadFromSave() reads. Several keys differ from
     * their field names, so rename carefully.
     */
    public strictfp DataObject save()
    {
        DataObject object = new DataObject( "Player" );

        object.add( "id", playerId );

        // Written only for multiplayer games; loadFromSave() treats the key as optional.
        if ( multiPlayer != null )
        {
            object.add( "multiPlayerID", multiPlayer.id );
        }

        object.add( "userName", playerName );
        object.add( "color", color.toRecord() );
        object.add( "shipYardCreated", finished2 );
        object.add( "activeShipYards", activeShipYards );
        object.add( "refreshTasks", paused2 );
        object.add( "score", score );
        object.add( "secondsSinceScoreChange", elapsedSeconds );
        object.add( "secondsSinceAttack", fleetTimer );
        object.add( "secondsSinceBattle", buildTimer );
        object.add( "secondsSinceGameOverAnimation", ownershipTimer );
        object.add( "secondsSinceTutorial", armyTimer );
        object.add( "secondsSinceNewSystemFound", elapsed2 );
        object.add( "secondsSinceShutDown", navTimer );
        object.add( "gameOver", defeated );
        object.add( "win", dying );
        object.add( "gameOverSystems", buildCount );
        object.add( "gameOverColonizers", gameOverColonizers );
        object.add( "gameOverTanks", gameOverTanks );
        object.add( "gameOverFighters", gameOverFighters );
        // endReason must be set before saving, because ordinal() is called on it.
        object.add( "gameOverReason", endReason.ordinal() );
        object.add( "gameOverAnimationDone", finished );
        object.add( "initialColonizers", colonizerCount );
        object.add( "farthestViewedSystemDistance", farthestViewedSystemDistance );
        object.add( "farthestOwnedSystemDistance", farthestOwnedSystemDistance );

        // Both locations are optional and are skipped when null; the loader checks has() for each.
        if ( averageViewedLocation != null )
        {
            object.add( "averageViewedLocation", averageViewedLocation.toRecord() );
        }

        if ( army != null )
        {
            object.add( "averageOwnedLocation", army.toRecord() );
        }

        object.add( economy.toRecord() );
        object.add( options.toRecord() );
        object.add( colonyTracker.toRecord( "coloniesGainLoss" ) );
        object.add( colonyStats.toRecord( "extractorsGainLoss" ) );
        object.add( colonizerStats.toRecord( "shipYardsGainLoss" ) );
        object.add( combatStats.toRecord( "defensePylonsGainLoss" ) );
        object.add( researchStats.toRecord( "systemsGainLoss" ) );
        object.add( colonizerTracker.toRecord( "colonizersGainLoss" ) );
        object.add( navyStats.toRecord( "tanksGainLoss" ) );
        object.add( fighterStats.toRecord( "fightersGainLoss" ) );
        object.add( "mineralsCollected", energy );
        object.add( "mineralsSpent", food );
        object.add( "energyHigh", energyHigh );
        object.add( "energySample", coins );
        object.add( "waterHigh", gas );
        object.add( "waterSample", food2 );
        object.add( "secondsSinceSample", elapsed );
        object.add( "gameOverElapsed", gameOverElapsed );

        DataObject fleetNamesRecord = new DataObject( "fleetNames" );

        // Each list is walked while holding its own monitor, the same way every other loop in this
        // class does.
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

        DataObject viewedRecord = new DataObject( "viewed" );

        synchronized ( fleets )
        {
            for ( MoveOrder order : fleets )
            {
                viewedRecord.add( order.toRecord() );
            }
        }

        object.add( viewedRecord );

        DataObject shipsRecord = new DataObject( "ships" );

        synchronized ( ships )
        {
            for ( Ship ship : ships )
            {
                shipsRecord.add( ship.toRecord() );
            }
        }

        object.add( shipsRecord );

        DataObject fleetsRecord = new DataObject( "fleets" );

        synchronized ( buildings2 )
        {
            for ( Fleet fleet : buildings2 )
            {
                fleetsRecord.add( fleet.toRecord() );
            }
        }

        object.add( fleetsRecord );

        DataObject structuresRecord = new DataObject( "structures" );

        synchronized ( planets )
        {
            for ( Entity structure : planets )
            {
                structuresRecord.add( structure.toRecord() );
            }
        }

        object.add( structuresRecord );

        DataObject tasksRecord = new DataObject( "tasks" );

        synchronized ( buildings )
        {
            for ( Task task : buildings )
            {
                tasksRecord.add( task.toRecord() );
            }
        }

        object.add( tasksRecord );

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
     * Restores state written by save(). Keys guarded by has() are optional and keep the current
     * field value when absent; the others are read unconditionally, so every save is expected to
     * carry them.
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

        // The header is rebuilt from playerName after the optional "userName" read. Without that
        // key it uses the name the player already had.
        header = game.display.textFactory.createText( playerName );
        color = new Color( object.getChild( "color" ) );
        // The child record names "Upgrades" and "Resources" come from the toRecord() methods of
        // those classes, so they must stay in step with them.
        options = new UpgradeManager( object.getChild( "Upgrades" ) );
        finished2 = object.getBoolean( "shipYardCreated" );
        activeShipYards = object.getBoolean( "activeShipYards" );
        paused2 = object.getBoolean( "refreshTasks" );

        if ( object.has( "score" ) )
        {
            score = object.getFloat( "score" );
        }

        if ( object.has( "secondsSinceScoreChange" ) )
        {
            elapsedSeconds = object.getFloat( "secondsSinceScoreChange" );
        }

        fleetTimer = object.getFloat( "secondsSinceAttack" );
        armyTimer = object.getFloat( "secondsSinceTutorial" );
        elapsed2 = object.getFloat( "secondsSinceNewSystemFound" );
        navTimer = object.getFloat( "secondsSinceShutDown" );
        buildTimer = object.getFloat( "secondsSinceBattle" );

        if ( object.has( "secondsSinceGameOverAnimation" ) )
        {
            ownershipTimer = object.getFloat( "secondsSinceGameOverAnimation" );
        }

        defeated = object.getBoolean( "gameOver" );
        dying = object.getBoolean( "win" );

        if ( object.has( "gameOverSystems" ) )
        {
            buildCount = object.getInt( "gameOverSystems" );
            gameOverColonizers = object.getInt( "gameOverColonizers" );
            gameOverTanks = object.getInt( "gameOverTanks" );
            gameOverFighters = object.getInt( "gameOverFighters" );
        }

        // "gameOverReason" is required and must be a valid EndReason ordinal.
        endReason = EndReason.values()[ object.getInt( "gameOverReason" ) ];

        if ( object.has( "gameOverAnimationDone" ) )
        {
            finished = object.getBoolean( "gameOverAnimationDone" );
        }

        colonizerCount = object.getInt( "initialColonizers" );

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
            army = new Vector2D( object.getChild( "averageOwnedLocation" ) );
        }

        economy.loadFromRecord( object.getChild( "Resources" ) );

        if ( object.has( "coloniesGainLoss" ) )
        {
            colonyTracker.loadFromRecord( object.getChild( "coloniesGainLoss" ) );
        }

        if ( object.has( "extractorsGainLoss" ) )
        {
            colonyStats.loadFromRecord( object.getChild( "extractorsGainLoss" ) );
        }

        if ( object.has( "shipYardsGainLoss" ) )
        {
            colonizerStats.loadFromRecord( object.getChild( "shipYardsGainLoss" ) );
        }

        if ( object.has( "defensePylonsGainLoss" ) )
        {
            combatStats.loadFromRecord( object.getChild( "defensePylonsGainLoss" ) );
        }

        if ( object.has( "systemsGainLoss" ) )
        {
            researchStats.loadFromRecord( object.getChild( "systemsGainLoss" ) );
        }

        if ( object.has( "colonizersGainLoss" ) )
        {
            colonizerTracker.loadFromRecord( object.getChild( "colonizersGainLoss" ) );
        }

        if ( object.has( "tanksGainLoss" ) )
        {
            navyStats.loadFromRecord( object.getChild( "tanksGainLoss" ) );
        }

        if ( object.has( "fightersGainLoss" ) )
        {
            fighterStats.loadFromRecord( object.getChild( "fightersGainLoss" ) );
        }

        if ( object.has( "mineralsCollected" ) )
        {
            energy = object.getFloat( "mineralsCollected" );
        }

        if ( object.has( "mineralsSpent" ) )
        {
            food = object.getFloat( "mineralsSpent" );
        }

        if ( object.has( "energyHigh" ) )
        {
            energyHigh = object.getFloat( "energyHigh" );
        }

        if ( object.has( "energySample" ) )
        {
            coins = object.getFloat( "energySample" );
        }

        if ( object.has( "waterHigh" ) )
        {
            gas = object.getFloat( "waterHigh" );
        }

        if ( object.has( "waterSample" ) )
        {
            food2 = object.getFloat( "waterSample" );
        }

        if ( object.has( "secondsSinceSample" ) )
        {
            elapsed = object.getFloat( "secondsSinceSample" );
        }

        if ( object.has( "gameOverElapsed" ) )
        {
            gameOverElapsed = object.getFloat( "gameOverElapsed" );
        }

        if ( object.has( "fleetNames" ) )
        {
            // A name list is cleared and refilled only when its key is present; otherwise the
            // existing names stay.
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

        // "viewed", "fleets", "ships", "structures" and "tasks" have no has() check, so they are
        // required.
        for ( DataObject record : object.getChild( "viewed" ) )
        {
            fleets.add( new MoveOrder( record ) );
        }

        for ( DataObject record : object.getChild( "fleets" ) )
        {
            game.register( new Fleet( this, record ) );
        }

        for ( DataObject fleetRecord : object.getChild( "ships" ) )
        {
            game.register( new Ship( this, fleetRecord ) );
        }

        for ( DataObject record : object.getChild( "structures" ) )
        {
            // Only SHIP_YARD and DEFENSE_PYLON structures are rebuilt here. Records with any other
            // subtype are skipped silently.
            switch ( Entity.SubType.values()[ record.getInt( "subType" ) ] )
            {
                case SHIP_YARD:
                    game.register( new ShipYard( this, record ) );
                    break;
                case DEFENSE_PYLON:
                    game.register( new DefenseStation( this, record ) );
                    break;
            }
        }

        // This second pass over "fleets" and "ships" runs only after every fleet, ship and
        // structure has been registered, so anything these loaders resolve from a record can
        // already be found in the game.
        for ( DataObject record : object.getChild( "fleets" ) )
        {
            Fleet.loadFleet( this, record );
        }

        for ( DataObject shipRecord : object.getChild( "ships" ) )
        {
            Ship.loadShip( this, shipRecord );
        }

        // Tasks must be loaded before the colonizer linking below, which searches this list.
        for ( DataObject record : object.getChild( "tasks" ) )
        {
            buildings.add( new Task( this, record ) );
        }

        // Link each colonizer to the matching loaded task
        synchronized ( colonizers )
        {
            // Each colonizer's task is replaced by the matching task loaded from "tasks", and the
            // task points back at the ship. There is no break, so if several tasks match, the last
            // one wins; a colonizer with no match keeps the task it was loaded with.
            for ( Ship colonizer : colonizers )
            {
                if ( colonizer.task != null )
                {
                    for ( Task task : buildings )
                    {
                        if ( task.matches( colonizer.task ) )
                        {
                            colonizer.task = task;
                            task.ship = colonizer;
                        }
                    }
                }
            }
        }

        if ( object.has( "technologies" ) )
        {
            for ( DataObject record : object.getChild( "technologies" ) )
            {
                // Appends without clearing, so the doctrine list should be empty when loading. The
                // stored ordinal must be a valid Strategy index.
                doctrines.add( Strategy.values()[ record.getIntValue() ] );
            }
        }
    }



    public strictfp String getUserName()
    {
        return playerName;
    }

    public strictfp TextureSet getPalette()
    {
        return palette;
    }

    /**
     * Sorts an entity into the per-type lists. addIfAbsent makes repeated calls harmless.
     */
    public strictfp void addEntity( Entity entity )
    {
        if ( entity instanceof Ship )
        {
            // Ships that are not alive are ignored completely and are not added to any list.
            if ( ( ( Ship ) entity ).isAlive() )
            {
                ships.addIfAbsent( ( Ship ) entity );

                // Subtypes other than these three are kept only in the ships list.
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
            buildings2.addIfAbsent( ( Fleet ) entity );
        }
        else if ( entity instanceof DefenseStation || entity instanceof ShipYard )
        {
            planets.addIfAbsent( ( Structure ) entity );

            if ( entity.localSystem != null )
            {
                entity.localSystem.structures.addIfAbsent( ( Structure ) entity );
                // The owner is recomputed after the structure joins the system, so it sees the new
                // structure.
                entity.localSystem.updateOwner();
            }
        }
    }

    /**
     * Detaches an entity. Ships are not taken out of the ships or subtype lists here; they are
     * appended to colonies.
     */
    public strictfp void removeEntity( Entity entity )
    {
        if ( entity instanceof Ship )
        {
            ( ( Ship ) entity ).leaveTask();

            // Uses add, not addIfAbsent, so removing the same ship twice puts it in the list
            // twice.
            colonies.add( ( Ship ) entity );

            // Clears the local player's selection so it never refers to a removed entity.
            if ( game.localPlayer != null && game.localPlayer.selected == entity )
            {
                game.localPlayer.selected = null;
            }

            if ( entity.localSystem != null )
            {
                entity.localSystem.removeShip( ( Ship ) entity );
            }
        }
        else if ( entity instanceof Fleet )
        {
            buildings2.remove( entity );

            if ( game.localPlayer != null && game.localPlayer.selected == entity )
            {
                game.localPlayer.selected = null;
            }
        }
        else if ( entity instanceof DefenseStation || entity instanceof ShipYard )
        {
            // Uses add, not addIfAbsent, so removing the same structure twice puts it in the list
            // twice.
            fleetsRetreating.add( ( Structure ) entity );

            if ( entity.localSystem != null )
            {
                entity.localSystem.structures.remove( entity );
                entity.localSystem.updateOwner();
                // Cleared last because the two calls above reach the system through this
                // reference.
                entity.localSystem = null;
            }
        }
    }

    /**
     * Charges the build cost when the request is queued, not when it runs. If minerals are short,
     * nothing is queued and nothing is charged.
     */
    public strictfp void enqueue( Entity builder )
    {
        if ( builder instanceof Star )
        {
            // The cost is computed once for the check and again for the charge, so both calls must
            // return the same value.
            if ( credits.minerals.amount < ( ( Star ) builder ).getPowerCost( this ) )
            {
                return;
            }

            commands.add( new TaskRequest( TaskCommand.BUILD,
                    Entity.SubType.EXTRACTOR, builder, null, null, false ) );
            credits.minerals.amount -= ( ( Star ) builder ).getPowerCost( this );
            active2 = true;
        }
        else
        {
            // Builders that are neither Star nor Planet are ignored.
            if ( !( builder instanceof Planet ) )
            {
                return;
            }

            if ( credits.minerals.amount < ( ( Planet ) builder ).getColonyValue( this ) )
            {
                return;
            }

            commands.add( new TaskRequest( TaskCommand.BUILD,
                    Entity.SubType.COLONY, builder, null, null, false ) );
            // For example, with 120 minerals and a colony value of 50, the request is queued and
            // 70 minerals remain.
            credits.minerals.amount -= ( ( Planet ) builder ).getColonyValue( this );
            active2 = true;
        }
    }

    /**
     * Queues a cancel (last argument true) and refunds the cost as it is computed now. The refund
     * equals the earlier charge only if the cost has not changed: a 50 charge is refunded as 50,
     * taking 70 back to 120.
     */
    public strictfp void cancelBuild( Entity builder )
    {
        if ( builder instanceof Star )
        {
            commands.add( new TaskRequest( TaskCommand.BUILD,
                    Entity.SubType.EXTRACTOR, builder, null, null, true ) );
            credits.minerals.amount += ( ( Star ) builder ).getPowerCost( this );
            active2 = true;
        }
        else if ( builder instanceof Planet )
        {
            commands.add( new TaskRequest( TaskCommand.BUILD,
                    Entity.SubType.COLONY, builder, null, null, true ) );
            credits.minerals.amount += ( ( Planet ) builder ).getColonyValue( this );
            active2 = true;
        }
    }

    /**
     * Unlike the build requests, this costs nothing and does not set active2.
     */
    public strictfp void queueToggleActive( Structure structure )
    {
        commands.add( new TaskRequest( TaskCommand.TOGGLE_ACTIVE, null, structure,
                null, null, false ) );
    }

} // End of Player class
