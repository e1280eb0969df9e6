package com.CyreLin.FinalFlightColonies.player;

import android.util.Log;
import com.CyreLin.FinalFlightColonies.Game;
import com.CyreLin.FinalFlightColonies.buildings.DefenseStation;
import com.CyreLin.FinalFlightColonies.buildings.Entity;
import com.CyreLin.FinalFlightColonies.buildings.Fleet;
import com.CyreLin.FinalFlightColonies.buildings.Ship;
import com.CyreLin.FinalFlightColonies.buildings.ShipYard;
import com.CyreLin.FinalFlightColonies.buildings.SolarSystem;
import com.CyreLin.FinalFlightColonies.buildings.Structure;
import com.CyreLin.render.Color;
import com.CyreLin.util.DataObject;
import com.CyreLin.util.SynchronizedLinkedList;
import com.CyreLin.util.Vector2D;
import java.util.Locale;

public class Player
{
    public static float minZoom = 10.0f;
    public static float maxRange = 30.0f;

    private static Color highlightColor = new Color(1.0f, 0.8f, 0.2f, 1.0f);

    public int playerId;
    public TutorialManager settings;
    public Game game;
    public ColonyResources credits;
    protected final SynchronizedLinkedList<Task> buildings;
    public final SynchronizedLinkedList<Ship> colonies;
    public final SynchronizedLinkedList<Ship> fighters;
    public final SynchronizedLinkedList<Structure> planets;
    public int gameOverFighters;
    public boolean active2, paused2;
    float elapsed2;

    /**
     * The query methods below scan both lists, so a command counts while it is pending and again
     * while it is executing.
     */
    protected final SynchronizedLinkedList<Command> commands;
    protected final SynchronizedLinkedList<Command> executingUpdates;

    strictfp enum CommandType
    {
        NAVIGATION, LOCATION, BUILD, TOGGLE_ACTIVE, ASSIGN_FLEET, FLEET_TARGET, FLEET_PREFERRED_TARGET, FORM_FLEET,
        REMOVE_FLEET, RESEARCH
    }

    strictfp enum Phase
    {
        CREATE, COMPLETE
    }

    public strictfp enum EndReason
    {
        NONE, UNRECOVERABLE, SURRENDER, SURVIVE, DOMINATION
    }

    public strictfp enum Strategy
    {
        PRAGMAT, FORTO
    }

    strictfp abstract class Command
    {
        UpdateType kind;
        boolean active;

        Command()
        {
            kind = UpdateType.NONE;
            this.active = true;
        }

        Command(DataObject frameObject) throws DataObject.JsonParseException, DataObject.BadFormatException
        {
            // The type is stored by its ordinal, so reordering or inserting UpdateType values
            // changes how saved frames load, and an ordinal past the end throws
            // ArrayIndexOutOfBoundsException.
            kind = UpdateType.values()[frameObject.getInt("T")];
            this.active = true;
        }

        DataObject save()
        {
            DataObject result = new DataObject("U");
            // Must stay in step with the "T" key read by the loading constructor.
            result.put("T", kind.ordinal());
            return result;
        }

        // Describe this update so people can understand it.
        abstract String describe();

        /**
         * Subclasses call this first, so every executed update is logged with the player's name
         * and frame.
         */
        void execute()
        {
            Log.v("Player", String.format(Locale.US, "%s Update Frame %d - Executing %s", getUserName(), frame,
              describe()));
        }
    }

    strictfp class GameOverUpdate extends Command
    {
        boolean won;
        EndReason outcome;

        /**
         * Sets kind itself because the no-argument base constructor leaves it NONE.
         */
        GameOverUpdate(boolean won, EndReason outcome)
        {
            super();
            kind = UpdateType.GAME_OVER;
            active = true;
            this.won = won;
            this.outcome = outcome;
        }

        GameOverUpdate(DataObject frameObject) throws DataObject.JsonParseException, DataObject.BadFormatException
        {
            super(frameObject);
            won = frameObject.getBoolean("w");
            // EndReason is also stored by its ordinal, so the order of its constants is part of
            // the save format.
            outcome = EndReason.values()[frameObject.getInt("r")];
        }

        @Override
        DataObject save()
        {
            DataObject result = super.save();
            result.put("w", won);
            result.put("r", outcome.ordinal());
            return result;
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
    }

    class FramesPerSendUpdate extends Command
    {
        int framesPerSend;

        FramesPerSendUpdate(int framesPerSend)
        {
            super();
            kind = UpdateType.FRAMES_PER_SEND;
            active = true;
            this.framesPerSend = framesPerSend;
        }

        private FramesPerSendUpdate(DataObject frameObject) throws DataObject.JsonParseException,
          DataObject.BadFormatException
        {
            super(frameObject);
            // This key must match the one written by save.
            framesPerSend = frameObject.getInt("framesPerSend");
        }

        @Override
        public strictfp DataObject save()
        {
            DataObject result = super.save();
            result.put("framesPerSend", framesPerSend);
            return result;
        }

        @Override
        strictfp String describe()
        {
            return String.format(Locale.US, "Frames per send to %d", framesPerSend);
        }

        @Override
        strictfp void execute()
        {
            super.execute();
            game.setFramesPerSend(framesPerSend);
        }
    }

    strictfp public class CombatStats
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
            DataObject result = new DataObject(name);

            result.put("built", built);
            result.put("lost", lost);
            result.put("killed", killed);

            return result;
        }

        /**
         * Reads the same three keys that save writes; the name given to save is not checked here.
         */
        public void load(DataObject frameObject) throws DataObject.JsonParseException, DataObject.BadFormatException
        {
            built = frameObject.getInt("built");
            lost = frameObject.getInt("lost");
            killed = frameObject.getInt("killed");
        }
    }

    /**
     * Minerals are taken when the command is queued, not when it runs, and cancelShipYard gives
     * them back. If minerals fall short, nothing is queued and the caller is not told.
     */
    public strictfp void queueShipYard(Vector2D location)
    {
        if(credits.minerals.amount < ShipYard.getCost())
            return;

        commands.add(new CommandUpdate(CommandType.BUILD, Entity.SubType.SHIP_YARD, null, null, location, false));
        credits.minerals.amount -= ShipYard.getCost();
        active2 = true;
    }

    public strictfp void queueDefensePylon(SolarSystem system)
    {
        if(credits.minerals.amount < DefenseStation.buildCost())
            return;

        commands.add(new CommandUpdate(CommandType.BUILD, Entity.SubType.DEFENSE_PYLON, system, null, null, false));
        credits.minerals.amount -= DefenseStation.buildCost();
        active2 = true;
    }

    /**
     * Looks in the pending queue first and simply drops a command found there. Only when none is
     * pending but a shipyard task is under way is a cancel command queued. Both paths refund the
     * full cost at once, before any cancel command has run.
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
                commands.remove(temp);
                credits.minerals.amount += ShipYard.getCost();
                active2 = true;
                return true;
            }
        }

        // The first matching task ends the search, so each call queues at most one cancel command.
        synchronized(buildings)
        {
            for(Task next : buildings)
            {
                // If a shipyard is being built in this system, queue a cancel command for it.
                if(next.type == Task.TaskType.SHIP_YARD && game.systemAt(next.location) == system)
                {
                    commands.add(new CommandUpdate(CommandType.BUILD, Entity.SubType.SHIP_YARD, system, null, null,
                      true));
                    credits.minerals.amount += ShipYard.getCost();
                    active2 = true;
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Same two-stage cancel as cancelShipYard, but the pending command is matched by its secondary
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
                  ((CommandUpdate)next).secondaryTarget == system)
                {
                    temp = next;
                    break;
                }
            }

            // If a command was found, then cancel it and refund the player.
            if(temp != null)
            {
                commands.remove(temp);
                credits.minerals.amount += DefenseStation.buildCost();
                active2 = true;
                return true;
            }
        }

        synchronized(buildings)
        {
            for(Task next : buildings)
            {
                // If a defense pylon is being built in this system, queue a cancel command for it.
                if(next.type == Task.TaskType.DEFENSE_PYLON && next.target == system)
                {
                    commands.add(new CommandUpdate(CommandType.BUILD, Entity.SubType.DEFENSE_PYLON, system, null, null,
                      true));
                    credits.minerals.amount += DefenseStation.buildCost();
                    active2 = true;
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Completes only the first task of this type whose target is the entity, or whose location
     * lies in the entity when it is a solar system. Returns false and leaves every task alone if
     * none matches.
     */
    private strictfp boolean completeTask(Task.TaskType taskType, Entity entity)
    {
        synchronized(buildings)
        {
            for(Task next : buildings)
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
     * Scans tasks, then pending commands, then executing updates, and a later match overwrites an
     * earlier one. A build task followed by a queued cancel command gives false. A cancel followed
     * by a later build command gives true again.
     */
    public strictfp boolean hasBuildingAt(SolarSystem system)
    {
        boolean result = false;

        synchronized(buildings)
        {
            // Check if a planet is already under construction or being extracted.
            for(Task next : buildings)
                if((next.type == Task.TaskType.EXTRACTOR || next.type == Task.TaskType.COLONIZE) &&
                  game.systemOf(next.target) == system)
                    result = true;
        }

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
     * Follows the same last-match-wins rule as hasBuildingAt, but matches the entity itself
     * instead of its system.
     */
    public strictfp boolean hasBuildingOn(Entity entity)
    {
        boolean result = false;

        synchronized(buildings)
        {
            // Check if a planet is already under construction or being extracted.
            for(Task next : buildings)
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
     * Every pending or executing toggle flips the answer, so only an odd count changes it. An
     * active structure with two queued toggles still reads as active.
     */
    public strictfp boolean isEffectivelyActive(Structure structure)
    {
        boolean result = structure.isActive();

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
     * The last match wins across tasks, pending commands and executing updates, as in
     * hasBuildingAt.
     */
    public strictfp boolean hasShipYardAt(SolarSystem system)
    {
        boolean result = false;

        synchronized(buildings)
        {
            // Check if a shipyard is already under construction.
            for(Task next : buildings)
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
     * The last match wins across the three lists, as in hasShipYardAt.
     */
    public strictfp boolean hasDefensePylonAt(SolarSystem system)
    {
        boolean result = false;

        synchronized(buildings)
        {
            // Check if a defense pylon is already under construction.
            for(Task next : buildings)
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
     * Pending commands are searched before executing updates, and the first match is returned.
     * Null means no queued command gives the entity a target.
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
     * Sees only assignments that are queued or executing, not a ship that already belongs to a
     * fleet.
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
     * The ship is the command's entity and the fleet its secondary target, which is what
     * isFleetAssigned matches on.
     */
    public strictfp void queueFleetAssign(Fleet fleet, Ship ship)
    {
        commands.add(new CommandUpdate(CommandType.ASSIGN_FLEET, null, ship, fleet, null, false));
    }

    /**
     * Returns false without queueing when minerals or water fall short or every bay is in use. On
     * success, this method deducts the ship's mass from minerals and reserves one bay.
     */
    public strictfp boolean queueBuild(Entity.SubType vessel, Fleet fleet)
    {
        if(credits.minerals.amount < Ship.getMass(vessel, this) ||
          credits.water.getAmount() < Ship.getPrice(vessel, this) || credits.shipYardBaysUsed == credits.shipYardBays)
            return false;

        commands.add(new CommandUpdate(CommandType.BUILD, vessel, null, fleet, null, false));
        credits.shipYardBaysUsed += 1;
        credits.minerals.amount -= Ship.getMass(vessel, this);
        return true;
    }

    /**
     * With a yard given, the check uses that yard's free bays; without one it uses the player's
     * total. Either way, the player's used-bay count rises by one.
     */
    public strictfp boolean queueColonizer(ShipYard yard)
    {
        if(credits.minerals.amount < Ship.getMass(Entity.SubType.COLONIZER, this) ||
          credits.water.getAmount() < Ship.getPrice(Entity.SubType.COLONIZER, this) || (yard != null ?
          yard.countEmptyBays() == 0 : credits.shipYardBaysUsed == credits.shipYardBays))
            return false;

        commands.add(new CommandUpdate(CommandType.BUILD, Entity.SubType.COLONIZER, yard, null, null, false));
        credits.shipYardBaysUsed += 1;
        credits.minerals.amount -= Ship.getMass(Entity.SubType.COLONIZER, this);
        return true;
    }

    public strictfp void queueFormFleet(Vector2D location)
    {
        commands.add(new CommandUpdate(CommandType.FORM_FLEET, null, null, null, location, false));
    }

    public strictfp void queueFleetTarget(Fleet fleet, SolarSystem system)
    {
        commands.add(new CommandUpdate(CommandType.FLEET_TARGET, null, fleet, system, null, false));
    }

    public strictfp void queueFleetPreferredTarget(Fleet fleet, Entity target)
    {
        commands.add(new CommandUpdate(CommandType.FLEET_PREFERRED_TARGET, null, fleet, target, null, false));
    }

    strictfp public class Label
    {
        String text;
        Color color;
        float size;

        public Label(String text, Color color, float size)
        {
            this.text = text;
            this.color = color;
            this.size = size;
        }
    }
}
