package com.CyreLin.FinalFlightColonies.player;

import android.util.Log;
import com.CyreLin.FinalFlightColonies.Game;
import com.CyreLin.FinalFlightColonies.buildings.DefenseStation;
import com.CyreLin.FinalFlightColonies.buildings.Entity;
import com.CyreLin.FinalFlightColonies.buildings.Entity.EntityType;
import com.CyreLin.FinalFlightColonies.buildings.Entity.SubType;
import com.CyreLin.FinalFlightColonies.buildings.Fleet;
import com.CyreLin.FinalFlightColonies.buildings.Planet;
import com.CyreLin.FinalFlightColonies.buildings.Ship;
import com.CyreLin.FinalFlightColonies.buildings.ShipYard;
import com.CyreLin.FinalFlightColonies.buildings.SolarSystem;
import com.CyreLin.FinalFlightColonies.buildings.Structure;
import com.CyreLin.render.Color;
import com.CyreLin.render.TextureSet;
import com.CyreLin.util.DataObject;
import com.CyreLin.util.ObjectSet;
import com.CyreLin.util.SynchronizedLinkedList;
import com.CyreLin.util.Vector2D;
import java.util.LinkedList;
import java.util.Locale;

public class Player
{
    public static float minZoom = 10.0f;
    private static Color defaultLabelColor = new Color(1.0f, 0.8f, 0.2f, 1.0f);

    /**
     * Saved commands store a CommandType by ordinal, so reordering or inserting constants changes
     * what older saved data loads as.
     */
    strictfp enum CommandType
    {
        NAVIGATION, LOCATION, BUILD, TOGGLE_ACTIVE, ASSIGN_FLEET, FLEET_TARGET, FLEET_PREFERRED_TARGET, FORM_FLEET,
        REMOVE_FLEET, RESEARCH
    } // End of enum CommandType

    /**
     * Command.save writes the kind as its ordinal and the loading constructor indexes values()
     * with it, so new constants belong at the end.
     */
    strictfp enum UpdateType
    {
        NONE, COMMAND, ENTITY_ID_CHECK, LOCATION, HEALTH, BUILD, DESTROY, GAME_OVER,
        FRAMES_PER_SEND;
    } // End of enum UpdateType

    /**
     * GameOverUpdate saves the outcome by ordinal under "r", so the order of these constants is
     * part of the save format.
     */
    public strictfp enum EndReason
    {
        NONE, UNRECOVERABLE, SURRENDER, SURVIVE, DOMINATION
    } // End of enum EndReason

    /**
     * The key names used by save and load must match, or loading throws.
     */
    public strictfp class CombatStats
    {
        public int built, lost, killed;

        public CombatStats()
        {
            built = 0;
            lost = 0;
            killed = 0;
        }

        public DataObject save(String name)
        {
            DataObject data = new DataObject(name);
            data.put("built", built);
            data.put("lost", lost);
            data.put("killed", killed);
            return data;
        }

        public void load(DataObject data) throws DataObject.JsonParseException, DataObject.BadFormatException
        {
            built = data.getInt("built");
            lost = data.getInt("lost");
            killed = data.getInt("killed");
        }
    } // End of class CombatStats

    public strictfp class Label
    {
        String text;
        Color color;
        float size;

        public Label(String someText, Color someColor, float someSize)
        {
            text = someText;
            color = someColor;
            size = someSize;
        }
    } // End of class Label

    /**
     * The colonizer tip is shown only while owned and queued colonizers number fewer than this.
     */
    int colonizerCount;
    /**
     * Seconds accumulated toward the next power rebalance.
     */
    private float navTimer;
    public Entity selected;
    /**
     * Seconds accumulated toward the next visibility refresh.
     */
    private float speed;
    public final SynchronizedLinkedList<Ship> ships;
    public final SynchronizedLinkedList<Ship> colonizers;
    public final SynchronizedLinkedList<Ship> tanks;
    public final SynchronizedLinkedList<Ship> fighters;
    public final SynchronizedLinkedList<Ship> colonies;
    public final SynchronizedLinkedList<MoveOrder> fleets;
    public final SynchronizedLinkedList<Fleet> buildings2;
    public final SynchronizedLinkedList<Structure> planets;
    public final SynchronizedLinkedList<Structure> fleetsRetreating;
    protected final SynchronizedLinkedList<Command> commands;
    protected final SynchronizedLinkedList<Strategy> doctrines;
    public final ColonyResources economy;
    /**
     * Holds the systems visible to this player, rebuilt by updateVisibility.
     */
    private final ObjectSet<SolarSystem> ownedEntities;
    /**
     * Holds other players' ships and fleets visible to this player, rebuilt by updateVisibility.
     */
    private final ObjectSet<Entity> pendingEvents;
    private int selectionIndex;

    public Vector2D army;
    public boolean paused2, finished3, activeShipYards;
    public int gameOverFighters;

    strictfp class GameOverUpdate extends Command
    {
        boolean won;
        EndReason outcome;

        GameOverUpdate(boolean someWon, EndReason someOutcome)
        {
            kind = UpdateType.GAME_OVER;
            active = true;
            won = someWon;
            outcome = someOutcome;
        }

        GameOverUpdate(DataObject data) throws DataObject.JsonParseException, DataObject.BadFormatException
        {
            super(data);
            won = data.getBoolean("w");
            // "r" must be a valid EndReason ordinal, or indexing throws.
            outcome = EndReason.values()[data.getInt("r")];
        }

        @Override
        DataObject save()
        {
            DataObject data = super.save();
            data.put("w", won);
            data.put("r", outcome.ordinal());
            return data;
        }

        @Override
        public String describe()
        {
            if(won)
                return String.format(Locale.getDefault(), "Game Over : Win %s", outcome.name());
            else
                return String.format(Locale.getDefault(), "Game Over : Lose %s", outcome.name());
        }

        @Override
        void execute()
        {
            super.execute();
            finishGame(won, outcome);
        }
    } // End of class GameOverUpdate

    strictfp abstract class Command
    {
        UpdateType kind;
        boolean active;

        Command()
        {
            kind = UpdateType.NONE;
            active = true;
        }

        Command(DataObject data) throws DataObject.JsonParseException, DataObject.BadFormatException
        {
            // The stored ordinal must be within range of UpdateType.values(), or indexing throws.
            // A loaded command always starts active, whatever it was when saved.
            kind = UpdateType.values()[data.getInt("T")];
            active = true;
        }

        DataObject save()
        {
            DataObject data = new DataObject("U");
            data.put("T", kind.ordinal());
            return data;
        }

        void execute()
        {
            Log.v("Player", String
                    .format(Locale.US, "%s Update Frame %d - Executing %s", getUserName(), frame, describe()));
        }

        abstract String describe();
    } // End of class Command

    public Game game;
    public TextureSet camera;

    /**
     * Power is rebalanced once a second. The timer is reset to zero rather than reduced, so time
     * beyond one second is dropped. For example, four steps of 0.3 reach 1.2 and start the next
     * second from 0.
     */
    private strictfp void updatePower(float dt)
    {
        // Only rebalance power once a second
        navTimer += dt;
        if(navTimer < 1.0f)
            return;
        navTimer = 0.0f;

        // Sum up the power balance
        float balance = economy.power.getAmount();
        synchronized(planets)
        {
            for(Structure planet : planets)
                if(!planet.isActive())
                    balance += planet.stats.power.value;
        }
        synchronized(fleets)
        {
            for(MoveOrder order : fleets)
                if(order.fleet.owner == this)
                    synchronized(order.fleet.planets)
                    {
                        for(Planet planet : order.fleet.planets)
                            if(planet.structure != null && !planet.structure.isActive())
                                balance += planet.structure.stats.power.value;
                    }
        }

        // Switch off structures until the balance is no longer negative
        while(balance < 0.0f)
        {
            // The highest score is switched off first. For a power value of 1, a defense station
            // scores 1*8+3 = 11, a ship yard 1+2 = 3, and anything else 1. On a tie the earlier
            // structure stays chosen.
            Structure worst = null;
            float worstScore = 0.0f;
            synchronized(planets)
            {
                for(Structure planet : planets)
                    if(planet.isActive() && !planet.isLocked())
                    {
                        float score = planet.stats.power.value;
                        if(planet instanceof DefenseStation)
                            score = score * 8.0f + 3.0f;
                        else if(planet instanceof ShipYard)
                            score += 2.0f;
                        if(worst == null || score > worstScore)
                        {
                            worst = planet;
                            worstScore = score;
                        }
                    }
            }
            synchronized(fleets)
            {
                for(MoveOrder order : fleets)
                    if(order.fleet.owner == this)
                        synchronized(order.fleet.planets)
                        {
                            for(Planet planet : order.fleet.planets)
                                if(planet.structure != null && planet.structure.isActive() &&
                                  !planet.structure.isLocked())
                                {
                                    // Structures carried by this player's fleets score power + (1
                                    // - upkeep/maxUpkeep) + power/maxPower. For example, power 2,
                                    // upkeep 5 of 10 and maxPower 4 give 2 + 0.5 + 0.5 = 3.
                                    float score = planet.structure.stats.power.value +
                                      (1.0f - planet.structure.stats.upkeep.base / game.maxUpkeep) +
                                      planet.structure.stats.power.value / game.maxPower;
                                    if(worst == null || score > worstScore)
                                    {
                                        worst = planet.structure;
                                        worstScore = score;
                                    }
                                }
                        }
            }

            // Locked and inactive structures are never chosen, so the loop ends once nothing
            // switchable is left, even if the balance is still negative.
            if(worst == null)
                break;

            // Defense stations of a system are switched together
            if(worst instanceof DefenseStation)
            {
                synchronized(worst.localSystem.structures)
                {
                    for(Structure structure : worst.localSystem.structures)
                        if(structure instanceof DefenseStation && structure.isActive())
                        {
                            structure.deactivate();
                            balance += structure.stats.power.value;
                        }
                }
                // All active stations in the system have been switched off, so the balance is
                // checked again before choosing the next one.
                continue;
            }

            worst.deactivate();
            balance += worst.stats.power.value;
        }

        // Switch a structure back on if there is power to spare
        if(finished3)
        {
            // This mirrors the switch-off scoring, but the lowest score wins and at most one
            // structure, or one system's stations, comes back on per run.
            Structure best = null;
            float bestScore = 0.0f;
            synchronized(planets)
            {
                for(Structure planet : planets)
                    if(!planet.isActive() && !planet.isLocked())
                    {
                        float score = planet.stats.power.value;
                        if(planet instanceof DefenseStation)
                            score = score * 8.0f + 3.0f;
                        else if(planet instanceof ShipYard)
                            score += 2.0f;
                        if(best == null || score < bestScore)
                        {
                            best = planet;
                            bestScore = score;
                        }
                    }
            }
            synchronized(fleets)
            {
                for(MoveOrder order : fleets)
                    if(order.fleet.owner == this)
                        synchronized(order.fleet.planets)
                        {
                            for(Planet planet : order.fleet.planets)
                                if(planet.structure != null && !planet.structure.isActive() &&
                                  !planet.structure.isLocked())
                                {
                                    float score = planet.structure.stats.power.value +
                                      (1.0f - planet.structure.stats.upkeep.base / game.maxUpkeep) +
                                      planet.structure.stats.power.value / game.maxPower;
                                    if(best == null || score < bestScore)
                                    {
                                        best = planet.structure;
                                        bestScore = score;
                                    }
                                }
                        }
            }

            if(best != null)
            {
                if(best instanceof DefenseStation)
                {
                    // The whole group of stations is switched on when eight times one station's
                    // power is below the spare balance. The comparison is strict, so an exact
                    // match does not qualify.
                    if(best.stats.power.value * 8.0f < balance)
                        synchronized(best.localSystem.structures)
                        {
                            for(Structure structure : best.localSystem.structures)
                                if(structure instanceof DefenseStation && !structure.isActive())
                                {
                                    structure.activate();
                                    balance -= structure.stats.power.value;
                                }
                        }
                }
                else if(best.stats.power.value < balance)
                {
                    best.activate();
                    balance -= best.stats.power.value;
                }
            }
        }

        // Refresh ship yard and inactive structure flags
        boolean hadActiveShipYards = activeShipYards;
        finished3 = false;
        activeShipYards = false;
        synchronized(planets)
        {
            for(Structure planet : planets)
            {
                // A ship yard only counts when it is unlocked, active and has at least half its
                // health.
                if(planet.subType == SubType.SHIP_YARD && !planet.isLocked() && planet.isActive() &&
                  planet.getHealthRatio() >= 0.5f)
                    activeShipYards = true;
                if(!planet.isLocked() && !planet.isActive())
                    finished3 = true;
            }
        }

        // Show the colonizer tip once a ship yard becomes available
        if(!hadActiveShipYards && activeShipYards && this == game.localPlayer && game.localPlayer.activeTip == null &&
          !game.localPlayer.shownTips.contains(Tip.Type.COLONIZER) &&
          countWithQueued(SubType.COLONIZER) < colonizerCount)
            game.localPlayer.activeTip = new Tip(game.session.getContext(), game.ui, Tip.Type.COLONIZER);

        // The fleet scan is only needed if no owned structure already set the flag, and it stops
        // at the first match.
        synchronized(fleets)
        {
            for(MoveOrder order : fleets)
            {
                if(finished3)
                    break;
                if(order.fleet.owner == this)
                    synchronized(order.fleet.planets)
                    {
                        for(Planet planet : order.fleet.planets)
                        {
                            if(finished3)
                                break;
                            if(planet.structure != null && !planet.structure.isLocked() &&
                              !planet.structure.isActive())
                            {
                                finished3 = true;
                                break;
                            }
                        }
                    }
            }
        }
    }

    /**
     * This is the number of systems this player owned at the last visibility pass, which runs
     * every half second.
     */
    public strictfp int getUnitCount()
    {
        return selectionIndex;
    }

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
     * A null sub-type counts all ships plus queued colonizers, tanks and fighters. Other non-null
     * sub-types add only what is queued at ship yards and in build commands.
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
        synchronized(planets)
        {
            for(Structure planet : planets)
                if(planet instanceof ShipYard)
                    result += ((ShipYard)planet).countShips(subType, null);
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
                        // With no sub-type given, only build commands for colonizers, tanks and
                        // fighters are counted.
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
     * This counts owned structures, not ships.
     */
    public strictfp int countUnitsOfType(SubType subType)
    {
        int count = 0;
        synchronized(planets)
        {
            for(Structure planet : planets)
                if(planet.subType == subType)
                    count++;
        }
        return count;
    }

    protected strictfp Vector2D formArmy()
    {
        Vector2D center = null;
        int count = 0;

        // Average locations of all shipyards
        synchronized(planets)
        {
            for(Structure planet : planets)
                if(planet instanceof ShipYard)
                {
                    if(center == null)
                        center = new Vector2D(planet.location);
                    else
                        center.add(planet.location);
                    count++;
                }
        }

        // Dividing only when there are two or more yards keeps a single yard's location as it is.
        // For example, yards at (0,0) and (10,4) average to (5,2).
        if(count > 1)
            center.divideBy(count);

        if(center == null && army != null)
            center = army;
        else if(center == null)
            center = new Vector2D();

        // Avoid systems
        boolean repeat = true;
        // At most five passes are made, so the result can still lie inside a system or near a
        // fleet when the passes run out.
        for(int repeatCount = 0; repeat && repeatCount < 5; repeatCount++)
        {
            repeat = false;

            SolarSystem system = game.findSystemAt(center);
            if(system != null)
            {
                Vector2D direction = center.minus(system.location);
                direction.normalize();
                // The point is pushed out along the line from the system's centre, to the system
                // size plus the fleet sensor range.
                direction.scale(system.size + Fleet.sensorRange);
                center.copyFrom(system.location);
                center.add(direction);
                repeat = true;
            }

            // Keep clear of fleets
            synchronized(buildings2)
            {
                Vector2D buildingPath;
                for(Fleet fleet : buildings2)
                {
                    buildingPath = fleet.getPathTarget();
                    if(buildingPath == null)
                        buildingPath = fleet.location;
                    if(buildingPath.distance(center) < Fleet.sensorRange)
                    {
                        Vector2D direction = new Vector2D(buildingPath);
                        direction.subtract(army);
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
     * Resources are checked first: minerals must cover the ship's mass and water its price. The
     * nearest idle yard is preferred, then the nearest full one. Yards that are neither idle nor
     * full are never used.
     */
    public strictfp boolean tryDispatch(SubType subType, Vector2D target, Fleet fleet)
    {
        ShipYard available = null, active = null;

        // Check resources
        if(economy.minerals.amount < Ship.getMass(subType, this) || economy.water.getAmount() < Ship.getPrice(subType, this))
            return false;

        synchronized(planets)
        {
            for(Structure planet : planets)
                if(planet instanceof ShipYard)
                {
                    if(((ShipYard)planet).isIdle())
                    {
                        if(available == null || available.location.distance(target) > planet.location
                          .distance(target))
                            available = (ShipYard)planet;
                    }
                    else if(((ShipYard)planet).isFull())
                    {
                        if(active == null || active.location.distance(target) > planet.location.distance(target))
                            active = (ShipYard)planet;
                    }
                }
        }

        if(available != null)
            return available.hasShip(subType, fleet);

        if(active != null)
            return active.hasShip(subType, fleet);

        return false;
    }

    /**
     * Owned entities are always assigned. A colonizer outside any system never is. Otherwise the
     * entity counts if one of this player's fleets, non-empty fleets, stray colonizers or stray
     * tanks is assigned to it.
     */
    private strictfp boolean isAssigned(Entity entity)
    {
        if(entity.owner == this)
            return true;

        if(entity.subType == SubType.COLONIZER && entity.localSystem == null)
            return false;

        // Go through fleets
        synchronized(fleets)
        {
            for(MoveOrder fleet : fleets)
                if(fleet.fleet.owner == this && fleet.fleet.isAssignedTo(entity))
                    return true;
        }

        // Go through all buildings2
        synchronized(buildings2)
        {
            for(Fleet building : buildings2)
                if(building.ships.size() > 0 && building.isAssignedTo(entity))
                    return true;
        }

        // Go through all strays
        synchronized(colonizers)
        {
            for(Ship ship : colonizers)
                if(ship.fleet == null && ship.isAssignedTo(entity))
                    return true;
        }

        // Go through all uncontained
        synchronized(tanks)
        {
            for(Ship ship : tanks)
                if(ship.fleet == null && ship.isAssignedTo(entity))
                    return true;
        }

        return false;
    }

    /**
     * Visibility is refreshed every half second. Both sets are rebuilt in locals first and then
     * swapped in under their locks, so readers never see a half-built set.
     */
    private strictfp void updateVisibility(float dt)
    {
        // Only update every half second
        speed += dt;
        if(speed < 0.5f)
            return;
        speed = 0.0f;

        // Find visible entities
        ObjectSet<Entity> entities = new ObjectSet<>();
        ObjectSet<SolarSystem> systems = new ObjectSet<>();
        int count = 0;
        for(SolarSystem system : game.systems)
        {
            if(system.owner == this)
                count++;

            // Visible systems are discovered as they are found, before the visible set is
            // committed.
            if(isAssigned(system))
            {
                systems.add(system);

                // Discover it
                discoverSystem(system);
            }
        }

        // Commit changes to visible system list
        synchronized(ownedEntities)
        {
            ownedEntities.clear();
            ownedEntities.addAll(systems);
        }

        selectionIndex = count;

        for(Player player : game.players)
            if(player != this)
            {
                // Colonizers
                synchronized(player.colonizers)
                {
                    // Other players' colonizers are visible only inside a visible system. Tanks
                    // and non-empty fleets outside any system are also visible when assigned.
                    for(Ship ship : player.colonizers)
                        if(ship.localSystem != null && ownedEntities.contains(ship.localSystem))
                            entities.add(ship);
                }

                // Tanks
                synchronized(player.tanks)
                {
                    for(Ship ship : player.tanks)
                        if((ship.localSystem != null && ownedEntities.contains(ship.localSystem)) ||
                          (ship.localSystem == null && isAssigned(ship)))
                            entities.add(ship);
                }

                // Fleets
                synchronized(player.buildings2)
                {
                    for(Fleet fleet : player.buildings2)
                        if(fleet.getFleetSize() > 0 &&
                          ((fleet.localSystem != null && ownedEntities.contains(fleet.localSystem)) ||
                          (fleet.localSystem == null && isAssigned(fleet))))
                            entities.add(fleet);
                }
            }

        // Commit changes to visible entity list
        synchronized(pendingEvents)
        {
            pendingEvents.clear();
            pendingEvents.addAll(entities);
        }

        // A foreign ship or fleet that can no longer be seen is deselected.
        if(selected != null && selected.owner != this &&
          (selected.type == EntityType.SHIP || selected.type == EntityType.FLEET) && !canSeeFleet(selected))
            selected = null;
    }

    /**
     * Labels freeze while a tutorial is active. The size field is used as remaining time and is
     * reduced by dt each call.
     */
    private strictfp void updateLabels(float dt)
    {
        if(game.session.getActiveTutorial() != null)
            return;

        LinkedList<Label> list = null;
        synchronized(messages)
        {
            for(Label label : messages)
            {
                label.size -= dt;
                if(label.size < 0.0f)
                {
                    // Expired labels are collected first so the list is not changed while it is
                    // being iterated.
                    if(list == null)
                        list = new LinkedList<>();
                    list.add(label);
                }
            }
        }
        if(list != null && list.size() > 0)
            messages.removeAll(list);
    }
} // End of class Player
