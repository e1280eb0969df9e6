/*
 * A Task is one order a player gives a ship: travel, explore, deploy a colony, extractor, ship
 * yard or defense pylon, or join a fleet. The ship calls update with the frame time. Update steers
 * the ship, checks the site at a fixed interval, and on arrival asks the owner to queue the build
 * before aborting the task through the ship. toData and the data constructor save and restore a
 * task, storing the target as an entity id. complete detaches the unit, adds getCost back to the
 * owner's minerals and marks the task done.
 */
package com.CyreLin.FinalFlightColonies.player;

import com.CyreLin.FinalFlightColonies.R;
import com.CyreLin.FinalFlightColonies.buildings.DefenseStation;
import com.CyreLin.FinalFlightColonies.buildings.Entity;
import com.CyreLin.FinalFlightColonies.buildings.Fleet;
import com.CyreLin.FinalFlightColonies.buildings.Planet;
import com.CyreLin.FinalFlightColonies.buildings.Ship;
import com.CyreLin.FinalFlightColonies.buildings.ShipYard;
import com.CyreLin.FinalFlightColonies.buildings.SolarSystem;
import com.CyreLin.FinalFlightColonies.buildings.Star;
import com.CyreLin.render.Color;
import com.CyreLin.render.Renderer;
import com.CyreLin.render.TextureSet;
import com.CyreLin.util.DataObject;
import com.CyreLin.util.Vector2D;

import java.util.Locale;

public strictfp class Task
{
    /**
     * Raw resource id of the deploy sound, shared by every task because it is static.
     */
    public static int soundDeploy = R.raw.sound_deploy;
    
    public Player taskOwner;
    public TaskType type;
    /**
     * Ship carrying out the task; complete clears its assignment with assignTask(null).
     */
    public Ship unit;
    public Entity target; // Planet for colonize, Star for extractor, SolarSystem for defense pylon, Fleet to join a fleet.
    public Vector2D location; // Used for ship yard and travel tasks.
    /**
     * Seconds added by update and reset at each check interval, so it measures time since the last
     * check rather than the task's age. It is saved under "seconds".
     */
    public float elapsed;
    /**
     * started is set once update has given the ship its first destination. done is set only by
     * complete.
     */
    public boolean started, done;
    
    public Task(Player taskOwner, TaskType type)
    {
        this.taskOwner = taskOwner;
        this.type = type;
        unit = null;
        target = null;
        location = null;
        elapsed = 0.0f;
        started = false;
        done = false;
    }
    
    /**
     * For tasks aimed at a point rather than an entity, such as TRAVEL and SHIP_YARD.
     */
    public Task(Player taskOwner, TaskType type, Vector2D location)
    {
        this(taskOwner, type);
        this.location = location;
    }
    
    public Task(Player taskOwner, TaskType type, Entity target)
    {
        this(taskOwner, type);
        this.target = target;
    }
    
    /**
     * Join-fleet task, owned by the fleet's owner, with the fleet as its target.
     */
    public Task(Fleet fleet)
    {
        this(fleet.owner, TaskType.FLEET);
        target = fleet;
    }
    
    /**
     * Rebuilds a saved task. unit and started are not stored, so update sends a destination again
     * on its first call.
     */
    public Task(Player taskOwner, DataObject data) throws DataObject.JsonParseException, DataObject.InvalidValueException, DataObject.BadFormatException
    {
        this(taskOwner, TaskType.NONE);
        
        // type is stored as its enum ordinal. An index outside TaskType throws
        // ArrayIndexOutOfBoundsException, so the enum order must match saved data.
        type = TaskType.values()[data.getInt("type")];
        elapsed = data.getFloat("seconds");
        
        if(data.has("targetLocation"))
            location = new Vector2D(data.getChild("targetLocation"));
        else
            location = null;
        
        if(data.has("Target"))
        {
            // Resolved by id through the game, so entities must already be loaded before tasks. An
            // unknown id fails the load with InvalidValueException.
            target = taskOwner.game.findEntity(data.getInt("Target"));
            if(target == null)
                throw new DataObject.InvalidValueException(String.format(Locale.US, "%s task target not found : %d", type.name(), data.getInt("Target")));
        }
    }
    
    /**
     * Keys match those the data constructor reads. unit, started and done are not written.
     */
    public DataObject toData()
    {
        DataObject data = new DataObject();
        data.put("type", type.ordinal());
        data.put("seconds", elapsed);
        
        if(target != null)
            data.put("Target", target.getId());
        if(location != null)
            data.put("targetLocation", location.toJson());
        
        return data;
    }
    
    /**
     * Builds a localized label from string resources. The @-tokens are passed through verbatim.
     * COLONIZE, EXTRACTOR, DEFENSE_PYLON and FLEET need a non-null target, and SHIP_YARD needs a
     * location inside a system.
     */
    public String describe()
    {
        switch(type)
        {
            case TRAVEL:
                return taskOwner.game.assets.resources.getString(R.string.travel);
            case EXPLORE:
                return taskOwner.game.assets.resources.getString(R.string.explore);
            case COLONIZE:
                return String.format(Locale.getDefault(), "%s @colony %s %s", taskOwner.game.assets.resources.getString(R.string.deploy),
                  taskOwner.game.assets.resources.getString(R.string.on), target.name);
            // Names the star's local system rather than the star.
            case EXTRACTOR:
            {
                    return String.format(Locale.getDefault(), "%s @extractor %s %s", taskOwner.game.assets.resources.getString(R.string.deploy),
                                         taskOwner.game.assets.resources.getString(R.string.on), target.localSystem.name);
            }
            case SHIP_YARD:
            {
                    return String.format(Locale.getDefault(), "%s @ship_yard %s %s", taskOwner.game.assets.resources.getString(R.string.deploy),
                                         taskOwner.game.assets.resources.getString(R.string.in), taskOwner.game.systemAt(location).name);
            }
            case DEFENSE_PYLON:
                return String.format(Locale.getDefault(), "%s @defense_pylon %s %s", taskOwner.game.assets.resources.getString(R.string.deploy),
                                     taskOwner.game.assets.resources.getString(R.string.in), target.name);
            case FLEET:
                return String.format(Locale.getDefault(), "%s %s @fleet", taskOwner.game.assets.resources.getString(R.string.join),
                                     target.shortName);
            case NONE:
            default:
                return taskOwner.game.assets.resources.getString(R.string.none);
        }
    }
    
    /**
     * A larger number means a more important task, from 0 up to 5 for extractors.
     */
    public int getPriority()
    {
        switch(type)
        {
            case SHIP_YARD:
            case DEFENSE_PYLON:
                return 3;
            case COLONIZE:
            {
                // An unowned system also counts as not the owner's, because null != taskOwner. For
                // example, colonizing in a free or enemy system gives 4, while one already held by
                // taskOwner, or with no site, gives 2.
                SolarSystem system = getTargetSite();
                if(system != null && system.owner != taskOwner)
                    return 4;
                else
                    return 2;
            }
            case EXTRACTOR:
                return 5; // Highest
            case NONE:
            case TRAVEL:
            case EXPLORE:
            case FLEET:
            default:
                return 0; // Lowest
        }
    }
    
    /**
     * The target takes precedence over location when both are set. Null only when neither is set.
     */
    public SolarSystem getTargetSite()
    {
        if(target != null)
            return taskOwner.game.systemOf(target);
        if(location != null)
            return taskOwner.game.systemAt(location);
        return null;
    }
    
    /**
     * Same precedence as getTargetSite: the target's position first, then location.
     */
    public Vector2D getTargetLocation()
    {
        if(target != null)
            return target.location;
        if(location != null)
            return location;
        return null;
    }
    
    /**
     * Mineral cost of the deployment. COLONIZE and EXTRACTOR cast target, so those tasks need a
     * Planet or Star target respectively. Movement and fleet tasks cost nothing.
     */
    float getCost()
    {
        switch(type)
        {
            case COLONIZE:
                return ((Planet) target).getColonyCost(taskOwner);
            case EXTRACTOR:
                return ((Star) target).getExtractorCost(taskOwner);
            case SHIP_YARD:
                return ShipYard.getCost();
            case DEFENSE_PYLON:
                return DefenseStation.buildCost();
            case NONE:
            case TRAVEL:
            case EXPLORE:
            case FLEET:
            default:
                return 0.0f;
        }
    }
    
    /**
     * Looks up the owner's squad node for the build site. If another player owns it, this also
     * completes the task, returning its cost, so a true result means the task is already finished.
     */
    public boolean isContested()
    {
        Player.Squad squad = null;
        
        switch(type)
        {
            case COLONIZE:
            case EXTRACTOR:
            case DEFENSE_PYLON:
                squad = taskOwner.findNode(taskOwner.game.systemOf(target));
                break;
            case SHIP_YARD:
                squad = taskOwner.findNode(taskOwner.game.systemAt(location));
                break;
            // TRAVEL, EXPLORE, FLEET and NONE are never contested.
            default:
                break;
        }

        if(squad != null && squad.owner != null && squad.owner != taskOwner)
        {
            complete();
            return true;
        }

        return false;
    }
    
    /**
     * Clears the ship's assignment first so the ship no longer holds this task. Sets tasksChanged
     * so the owner notices the finished task.
     */
    public void complete()
    {
        if(unit != null)
            unit.assignTask(null);
        // Gives back the cost, which is zero for movement and fleet tasks.
        taskOwner.economy.minerals.amount += getCost();
        done = true;
        taskOwner.tasksChanged = true;
    }
    
    /**
     * Two tasks match when type and target are the same object and either both have no location or
     * both have one that isNear the other. For example, two TRAVEL tasks to nearby points match,
     * but a TRAVEL task with a point never matches one without.
     */
    public boolean sameAs(Task other)
    {
        return type == other.type && target == other.target
                && (location != null && other.location != null || location == null && other.location == null)
                && (location == null || location.isNear(other.location));
    }
    
    public void update(Ship ship, float delta)
    {
            // Time is added before the type branches, so every branch sees the total since its
            // last reset.
            elapsed += delta;

        switch(type)
        {
            case FLEET:
                // Being in the target fleet means the job is done, so the task is dropped and the
                // ship stops. Being in any other fleet makes the ship leave it first.
                if(ship.fleet != null)
                {
                    if(ship.fleet == target)
                    {
                        ship.abortTask();
                        ship.setDestination(null);
                    }
                    else
                        ship.leaveFleet();
                }
                
                // The fleet moves, so its current location is re-read when first started and then
                // after each second.
                if((ship.fleet == null && !started) || elapsed > 1.0f) // Update destination every second.
                {
                    ship.setDestination(target.location);
                    started = true;
                    
                    elapsed = 0.0f; // Reset timer
                }
                break;
            case TRAVEL:
                // The ship is pulled out of any fleet on every update, not only at the start.
                ship.leaveFleet();
            
                if(!started)
                {
                    started = true;
                    elapsed = 0.0f;
                    ship.setDestination(location);
                }
                
                // Arrival is checked every half second. Within 5000 units the owner gets a message
                // and the task ends.
                if(elapsed >= 0.5f)
                {
                    elapsed = 0.0f;
                    
                    if(location.distance(ship.location) < 5000.0f)
                    {
                        taskOwner.addMessage(String.format(Locale.getDefault(), "%s %s", ship.name,
                                                       taskOwner.game.assets.resources.getString(R.string.reached_destination)));
                        ship.abortTask();
                    }
                }
                break;
            case EXPLORE:
            {
                // Only computer players have explore areas; for any other owner the task ends at
                // once.
                if(!(taskOwner instanceof ComputerPlayer))
                {
                    ship.abortTask();
                    break;
                }
                
                if(ship.fleet != null)
                    ship.leaveFleet();
                
                if(elapsed >= 0.5f)
                {
                    elapsed = 0.0f;
                    
                    // Finds the area the ship is heading to. If it was explored during the current
                    // pass, the ship is stopped so a new area gets chosen.
                    ComputerPlayer.ExploreArea area = ((ComputerPlayer) taskOwner).getAssignedFleet(ship.destination);
                    if(area != null && area.explored == ((ComputerPlayer) taskOwner).explorePass)
                    {
                        ship.setDestination(null);
                        area = null;
                    }
                    
                    if(area == null)
                    {
                        // Picks a new area from the ship's position and heading. If none is found,
                        // the ship keeps no destination and another try follows half a second
                        // later.
                        area = ((ComputerPlayer) taskOwner).chooseExploreTarget(ship.location, ship.orientation);
                        if(area != null)
                        {
                            started = true;
                            ship.setDestination(area.location);
                        }
                    }
                }
                break;
            }
            case COLONIZE:
                ship.leaveFleet();
            
                // The destination is set again whenever the ship has lost it, not only on the
                // first update.
                if(!started || ship.destination == null)
                {
                    started = true;
                    ship.setDestination(target.location);
                }
                
                if(elapsed >= 0.2f)
                {
                    elapsed = 0.0f;
                    
                    if(taskOwner.canSeeFleet(target.localSystem))
                    {
                        // Checked only while the system is visible; the task is given up if the
                        // system was attacked more recently than Player.attackCooldownSeconds or is owned by
                        // another player.
                        if(target.localSystem.getSecondsSinceAttacked() < Player.attackCooldownSeconds
                           || target.localSystem.owner != null && target.localSystem.owner != taskOwner)
                        {
                            complete();
                        }
                        else if(ship.location.distance(target.location) < target.getScaledSize(false) * 2.0f) // Already there
                        {
                            // The colony is only queued with the owner; the ship then drops the
                            // task.
                            taskOwner.queueColony((Planet) target);
                            ship.abortTask();
                        }
                    }
                }
                break;
            case EXTRACTOR:
                ship.leaveFleet();
            
                if(!started || ship.destination == null)
                {
                    ship.setDestination(target.location);
                    started = true;
                }
                
                if(elapsed >= 0.2f)
                {
                    elapsed = 0.0f;
                    
                    if(taskOwner.canSeeFleet(target.localSystem))
                    {
                        // Same rule as colonizing: a recent attack or another owner ends the task
                        // with a refund.
                        if(target.localSystem.getSecondsSinceAttacked() < Player.attackCooldownSeconds
                           || target.localSystem.owner != null && target.localSystem.owner != taskOwner)
                        {
                            complete();
                        }
                        else if(ship.location.distance(target.location) < target.getScaledSize(false) * 2.0f) // Already there
                        {
                            // Queues an extractor on the star once the ship is within twice its
                            // size.
                            taskOwner.queueExtractor((Star) target);
                            ship.abortTask();
                        }
                    }
                }
                break;
            case SHIP_YARD:
                ship.leaveFleet();
            
                if(!started || ship.destination == null)
                {
                    ship.setDestination(location);
                    started = true;
                }
                
                if(elapsed >= 0.2f)
                {
                    elapsed = 0.0f;
                    
                    // The site is looked up again from location at each check rather than stored.
                    SolarSystem system = taskOwner.game.systemAt(location);
                    if(taskOwner.canSeeFleet(system))
                    {
                        if(system.getSecondsSinceAttacked() < Player.attackCooldownSeconds
                           || system.owner != null && system.owner != taskOwner)
                        {
                            complete();
                        }
                        else if(ship.location.distance(location) < 3000.0) // Already there
                        {
                            taskOwner.queueShipYardCreation(location);
                            ship.abortTask();
                        }
                    }
                }
                break;
            case DEFENSE_PYLON:
                ship.leaveFleet();
            
                if(!started || ship.destination == null)
                {
                    ship.setDestination(target.location);
                    started = true;
                }
                
                if(elapsed >= 0.2f)
                {
                    elapsed = 0.0f;
                    
                    // Here the target is itself the SolarSystem, so visibility and ownership are
                    // checked on it directly.
                    if(taskOwner.canSeeFleet(target))
                    {
                        if(((SolarSystem) target).getSecondsSinceAttacked() < Player.attackCooldownSeconds || target.owner != null && target.owner != taskOwner)
                        {
                            complete();
                        }
                        else if(ship.localSystem == target) // Already there
                        {
                            taskOwner.queueDefensePylonCreation(((SolarSystem) target));
                            ship.abortTask();
                        }
                    }
                }
                break;
            case NONE:
                break;
        }
    }
    
    /**
     * Draws only while the owner is highlighted. Colony, extractor and ship-yard tasks get an icon
     * at the target, defense pylons draw their pylon layout, and other types draw nothing.
     */
    public void render(Renderer renderer, float zoom, boolean scaleToZoom)
    {
        if(taskOwner.highlighted)
        {
            TextureSet texture;
            switch(type)
            {
                case COLONIZE:
                    texture = taskOwner.game.assets.getTexture("icon_colony");
                    break;
                case EXTRACTOR:
                    texture = taskOwner.game.assets.getTexture("icon_extractor");
                    break;
                case SHIP_YARD:
                    texture = taskOwner.game.assets.getTexture("icon_ship_yard");
                    break;
                case DEFENSE_PYLON:
                {
                    DefenseStation.drawPylons(((SolarSystem) target), renderer, zoom);
                    return;
                }
                default:
                    return;
            }
    
            // Push and pop keep the icon transforms from affecting later drawing.
            renderer.pushMatrix();
            {
                renderer.setColor(Color.WHITE);
                renderer.translate(getTargetLocation());
                // The extractor icon is shifted by half the star's scaled size so it sits off the
                // star's centre.
                if(type == TaskType.EXTRACTOR)
                    renderer.translate(0.0f, target.getScaledSize(scaleToZoom) * 0.5f);
                // Dividing by zoom keeps the icon the same on-screen size at any zoom.
                renderer.scale(taskOwner.game.assets.buttonSize / zoom);
                texture.drawForSize(renderer, (int) taskOwner.game.assets.buttonSize);
            }
            renderer.popMatrix();
        }
    }

    /**
     * toData saves these ordinals, so reordering values breaks saved games.
     */
    public strictfp enum TaskType
    {
        NONE, TRAVEL, EXPLORE, COLONIZE, EXTRACTOR, SHIP_YARD, DEFENSE_PYLON, FLEET
    }
}
