/*
 * Models a player-owned ship of one of three subtypes (tank, fighter, or a default treated as a
 * colonizer) whose combat, cost and drawing values are all derived from a per-subtype size. Each
 * frame updateAnimation advances timers and the task, then runs updateWaypoint, updateAvoidance
 * and updateSteering, which leave avoidance, waypoint, direction, moving and arriving for the
 * thrust, damping, turning and movement steps that follow. Task and fleet links are changed under
 * the ship's own lock. Loading takes two passes: the DataObject constructor restores state and
 * fleet membership, and loadShip later restores the task once every entity exists.
 */
package com.CyreLin.FinalFlightColonies.buildings;

import java.util.Locale;

import com.CyreLin.FinalFlightColonies.R;
import com.CyreLin.FinalFlightColonies.player.ColonyResources;
import com.CyreLin.FinalFlightColonies.player.Player;
import com.CyreLin.FinalFlightColonies.player.Task;
import com.CyreLin.FinalFlightColonies.player.UpgradeManager;
import com.CyreLin.FinalFlightColonies.player.Tip;
import com.CyreLin.render.Color;
import com.CyreLin.render.FrameAnimation;
import com.CyreLin.render.Renderer;
import com.CyreLin.render.TextureSet;
import com.CyreLin.util.DataObject;
import com.CyreLin.util.AngleUtil;
import com.CyreLin.util.Vector2D;

/**
 * Static methods give per-subtype values without an instance; the instance methods move, draw and
 * serialize one ship.
 */
public strictfp class Ship extends Defensible
{
    /**
     * Mean position of enemy ships that fired nearby, or null when there are none; updateAvoidance
     * rebuilds it and updateSteering uses it to make a colonizer flee.
     */
    private Vector2D           avoidance;
    /**
     * Seconds since the last steering pass; updateSteering runs again once this reaches 0.2.
     */
    private float              retargetTimer;
    /**
     * Whether thrust was applied in the last frame; it selects the alternate, thrusting animation.
     */
    private boolean            thrusting;
    /**
     * Fighter hysteresis flag: set beyond 15000 from the fleet center, cleared only below 1000, so
     * the fighter does not flip between chasing and roaming near one threshold.
     */
    private boolean            chasing;
    /**
     * True for non-fighters whose estimated time to the target is at most 2 seconds; it switches
     * velocity damping to the stronger arrival rate.
     */
    private boolean            arriving;
    /**
     * Created lazily by drawRoute, then reused, and dropped when there is no route or the ship is
     * not the local player's.
     */
    private SweepingTurret     routeMarker;

    public Task                task;
    public Fleet               fleet;
    /**
     * destination is only set through setDestination; waypoint is the intermediate point from
     * updateWaypoint; velocity is in units per second; formationOffset is used as an absolute slot
     * position that the ship is pulled toward.
     */
    public Vector2D            destination, waypoint, velocity, formationOffset;
    public ColonyResources     resources;

    /**
     * Base 2000 units per second squared, raised to 8000 for fighters and lowered to 1500 for
     * colonizers; it is saved and reloaded as is.
     */
    private float              acceleration;
    /**
     * Overlay tinted with the owner's color and drawn with the TEXT blend mode.
     */
    private FrameAnimation     panel;
    private Weapon             mountedWeapon;
    /**
     * Only fighters get this texture; a non-null value makes an undamaged ship draw a shield
     * sphere instead of status bars.
     */
    private TextureSet         sphere;

    /**
     * Seconds since the last avoidance pass; updateAvoidance runs again once this reaches 0.2.
     */
    private float              analyzeTimer;
    /**
     * Seconds since the last waypoint pass; it is set to 30 so the next updateWaypoint call
     * recomputes at once instead of waiting 1 second.
     */
    private float              waypointTimer;
    /**
     * desiredDirection is the raw heading to the target; direction is the heading the ship
     * actually turns toward, which may include a drift correction.
     */
    private float              desiredDirection;
    private float              direction;
    /**
     * Cleared at the start of each steering pass and set again only by steer, so a pass that finds
     * no target lets the ship coast and brake.
     */
    private boolean            moving;
    // Set per type like the other stats; nothing reads them yet.
    private float              explosionScale, debrisScale;

    /**
     * Base size per subtype (tank 60, fighter 20, anything else 150), which every other stat below
     * scales from.
     */
    public static float getSize(Entity.SubType type)
    {
        float size;
        switch (type)
        {
            case TANK:
                size = 60.0F;
                break;
            case FIGHTER:
                size = 20.0F;
                break;
            default:
                size = 150.0F;
                break;
        }
        return size;
    }

    /**
     * Max hull before upgrades: tank 60*6 = 360, fighter 20*0.5 = 10, other 150*6 = 900.
     */
    private static float getHull(Entity.SubType type)
    {
        float hull;
        switch (type)
        {
            case TANK:
                hull = getSize(type) * 6.0F;
                break;
            case FIGHTER:
                hull = getSize(type) * 0.5F;
                break;
            default:
                hull = getSize(type) * 6.0F;
                break;
        }
        return hull;
    }

    /**
     * Max shield before upgrades: tank 60*2 = 120, fighter 20*2 = 40, other 150*4 = 600.
     */
    private static float getShield(Entity.SubType type)
    {
        float shield;
        switch (type)
        {
            case TANK:
                shield = getSize(type) * 2.0F;
                break;
            case FIGHTER:
                shield = getSize(type) * 2.0F;
                break;
            default:
                shield = getSize(type) * 4.0F;
                break;
        }
        return shield;
    }

    /**
     * Seconds to build, four times the size: tank 240, fighter 80, colonizer 600; the player
     * argument is not used.
     */
    public static float getBuildTime(Entity.SubType type, Player player)
    {
        return getSize(type) * 4.0F;
    }

    /**
     * A null player uses a factor of 1, so tanks and colonizers cost 1 water and fighters 0.1 at
     * the base rate.
     */
    public static float getWaterUpkeep(Entity.SubType type, Player player)
    {
        float factor;
        if (player != null)
        {
            factor = player.getUpkeepFactor() * 1.0F;
        }
        else
        {
            factor = 1.0F;
        }
        float upkeep;
        switch (type)
        {
            case TANK:
                upkeep = factor * 1.0F;
                break;
            case FIGHTER:
                upkeep = factor * 0.1F;
                break;
            default:
                upkeep = factor * 1.0F;
                break;
        }
        return upkeep;
    }

    /**
     * The mineral cost is the ship's size: 60 for tanks, 20 for fighters and 150 otherwise, times
     * the player's cost bonus.
     */
    public static float getMineralCost(Entity.SubType type, Player player)
    {
        return getSize(type) * (player != null ? player.getPragmatBonus() : 1.0F);
    }

    /**
     * Colonizers see 70% of a planet's range; others see size*2000, which is 120000 for a tank and
     * 40000 for a fighter.
     */
    public static float getViewRange(Entity.SubType type)
    {
        return type == Entity.SubType.COLONIZER ? Planet.VIEW_RANGE * 0.7F : getSize(type) * 2000.0F;
    }

    /**
     * Tank 60*120 = 7200, fighter 20*30 = 600, other 150*40 = 6000.
     */
    public static float getWeaponRange(Entity.SubType type)
    {
        float range;
        switch (type)
        {
            case TANK:
                range = getSize(type) * 120.0F;
                break;
            case FIGHTER:
                range = getSize(type) * 30.0F;
                break;
            default:
                range = getSize(type) * 40.0F;
                break;
        }
        return range;
    }

    /**
     * Tanks deal 40; every other subtype keeps the default of 15.
     */
    public static float getWeaponDamage(Entity.SubType type)
    {
        float damage = 15.0F;
        switch (type)
        {
            case TANK:
                damage = 40.0F;
                break;
            default:
                break;
        }
        return damage;
    }

    /**
     * Fighters count for a quarter of a ship in strength figures; getStrengthFactor applies the
     * same rule to an instance.
     */
    private static float strengthFactorOf(Entity.SubType type)
    {
        return type == Entity.SubType.FIGHTER ? 0.25F : 1.0F;
    }

    /**
     * Estimates a subtype's strength against a target category without building a ship: weapon
     * efficiency plus 2.5% of hull and shield, scaled. For a tank that adds (360+120)*0.025 = 12
     * to the plasma efficiency of 40 damage; for a fighter it adds 1.25, and the sum is then
     * quartered. Any other subtype scores 0.
     */
    public static float getStrength(Entity.SubType type, Entity.EntityType targetCategory)
    {
        float strength = 0.0F;
        switch (type)
        {
            case TANK:
                strength = (Weapon.getEfficiency(getWeaponDamage(type), Entity.SubType.PLASMA) + (getHull(type) + getShield(type)) * 0.025F)
                        * strengthFactorOf(type) * Weapon.getDamageMultiplier(Entity.SubType.PLASMA, Entity.EntityType.SHIP, targetCategory);
                break;
            case FIGHTER:
                strength = (Weapon.getEfficiency(getWeaponDamage(type), Entity.SubType.LASER) + (getHull(type) + getShield(type)) * 0.025F)
                        * strengthFactorOf(type) * Weapon.getDamageMultiplier(Entity.SubType.LASER, Entity.EntityType.SHIP, targetCategory);
                break;
            default:
                break;
        }
        return strength;
    }

    /**
     * Resets the movement and link state shared by both constructors; it runs right after the
     * super constructor, so orientation is already set when both headings copy it.
     */
    private void init()
    {
        type = EntityType.SHIP;
        arriving = false;
        task = null;
        thrusting = false;
        chasing = false;
        avoidance = null;
        routeMarker = null;
        formationOffset = null;
        destination = null;
        waypoint = null;
        waypointTimer = 30.0F;
        fleet = null;
        desiredDirection = orientation;
        direction = orientation;
        moving = false;
        analyzeTimer = 0.0F;
        retargetTimer = 0.0F;
        acceleration = 2000.0F;
        resources = new ColonyResources();
        sphere = null;
        // Until it is built a ship is finished only at full hull; construct lowers this to 0.
        rebuildThreshold = isConstructed() ? 0.0F : 1.0F;
    }

    /**
     * Builds a new ship: stats come from the subtype first, then owner upgrades raise maximum
     * shield and hull by 25%, and only after that are the rebuild speed, names, sprites and weapon
     * set up.
     */
    public Ship(Player player, Entity.SubType subType)
    {
        super(player);
        init();
        this.subType = subType;
        size = getSize(this.subType);
        visibleRange = getViewRange(this.subType);
        maxHull = getHull(this.subType);
        hull = maxHull;
        maxShield = getShield(this.subType);
        velocity = new Vector2D();
        // Water usage is fixed here from the owner's upkeep factor at construction time.
        resources.water.usage = getWaterUpkeep(this.subType, owner);
        switch (this.subType)
        {
            case COLONIZER:
            case TANK:
                explosionScale = 4.0F;
                debrisScale = 2.0F;
                break;
            case FIGHTER:
                explosionScale = 0.5F;
                debrisScale = 0.5F;
                break;
            default:
                break;
        }
        if (owner.playerUpgrades.isActive(UpgradeManager.Upgrade.FORTIFY_SHIELDS))
        {
            // Applied after the base value, so for example a tank's shield becomes 120*1.25 = 150.
            maxShield *= 1.25F;
        }
        if (owner.playerUpgrades.isActive(UpgradeManager.Upgrade.FORTIFY_HULLS))
        {
            maxHull *= 1.25F;
        }
        // A bay starts the ship at zero hull, so rebuilding it to full takes the build time.
        hullRebuildSpeed = maxHull / getBuildTime(this.subType, owner);
        Entity.SubType weaponType;
        switch (this.subType)
        {
            case TANK:
                name = game.assets.resources.getString(R.string.tank);
                shortName = game.assets.resources.getString(R.string.tank);
                weaponType = Entity.SubType.PLASMA;
                break;
            case FIGHTER:
                name = game.assets.resources.getString(R.string.fighter);
                shortName = game.assets.resources.getString(R.string.fighter);
                // 2000*4 = 8000 for fighters.
                acceleration *= 4.0F;
                weaponType = Entity.SubType.LASER;
                sphere = game.assets.getTexture("sphere");
                break;
            default:
                // Each colonizer takes the owner's next colonizer name, and its full name adds the
                // localized type word after it.
                shortName = owner.nextColonizerName();
                name = shortName + " " + game.assets.resources.getString(R.string.colonizer);
                // 2000*0.75 = 1500 for colonizers.
                acceleration = (float) (acceleration * 0.75);
                weaponType = Entity.SubType.LASER;
                break;
        }
        // Tanks and colonizers get a full-color panel; the fighter panel uses the owner color at
        // 85% alpha.
        switch (this.subType)
        {
            case TANK:
                animation = new FrameAnimation(owner.game.assets.getTexture("ship_tank"));
                alternateAnimation = new FrameAnimation(owner.game.assets.getTexture("ship_tank_active"));
                panel = new FrameAnimation(owner.game.assets.getTexture("ship_tank_color"));
                panel.setColor(new Color(owner.color));
                break;
            case FIGHTER:
                animation = new FrameAnimation(owner.game.assets.getTexture("fighter_body"));
                alternateAnimation = new FrameAnimation(owner.game.assets.getTexture("fighter_thrust"));
                panel = new FrameAnimation(owner.game.assets.getTexture("fighter_panel"));
                panel.setColor(owner.color.withAlpha(0.85F));
                break;
            default:
                animation = new FrameAnimation(owner.game.assets.getTexture("ship_colonizer"));
                alternateAnimation = new FrameAnimation(owner.game.assets.getTexture("ship_colonizer_active"));
                panel = new FrameAnimation(owner.game.assets.getTexture("ship_colonizer_color"));
                panel.setColor(new Color(owner.color));
                break;
        }
        // The last argument scales with the on-screen size: 0.6 * 60 * 50 = 1800 for a tank.
        mountedWeapon = new Weapon(this, weaponType, getWeaponRange(this.subType), getWeaponDamage(this.subType), 0.0F,
                0.6F * getScaledSize(false));
    }

    /**
     * Restores a saved ship. Keys checked with has are optional (waypoint timer, both directions,
     * destination, waypoint, fleet); the rest are read directly. Fleet membership is rebuilt here,
     * but the task waits for loadShip.
     */
    public Ship(Player player, DataObject json) throws DataObject.JsonParseException, DataObject.InvalidValueException, DataObject.BadFormatException
    {
        super(player, json);
        init();
        resources.loadFromRecord(json.getChild("Resources"));
        analyzeTimer = json.getFloat("secondsSinceAnalyze");
        acceleration = json.getFloat("acceleration");
        if (json.has("secondsSinceWaypointUpdate"))
        {
            waypointTimer = json.getFloat("secondsSinceWaypointUpdate");
        }
        velocity = new Vector2D(json.getChild("velocity"));
        // desiredDirection and direction are saved together, so the presence of one stands for
        // both.
        if (json.has("desiredDirection"))
        {
            desiredDirection = json.getFloat("desiredDirection");
            direction = json.getFloat("direction");
        }
        moving = json.getBoolean("moving");
        if (json.has("destination"))
        {
            destination = new Vector2D(json.getChild("destination"));
        }
        else
        {
            destination = null;
        }
        if (json.has("waypoint"))
        {
            waypoint = new Vector2D(json.getChild("waypoint"));
        }
        else
        {
            waypoint = null;
        }
        if (json.has("fleet"))
        {
            // Fleets are stored either by name or by entity id
            if (json.getChild("fleet").getType() == DataObject.ValueType.STRING)
            {
                // The first fleet whose name matches, ignoring case, gets the ship; if none
                // matches, the ship simply stays without a fleet. The owner's fleet list is locked
                // while it is scanned.
                String fleetName = json.getString("fleet");
                synchronized (owner.ownedFleets)
                {
                    for (Fleet candidate : owner.ownedFleets)
                    {
                        if (candidate.name.equalsIgnoreCase(fleetName))
                        {
                            candidate.addShip(this);
                            break;
                        }
                    }
                }
            }
            else
            {
                // Id form: the fleet entity has to exist already, otherwise loading fails with an
                // InvalidValueException naming the id.
                Entity entity = game.findEntity(json.getInt("fleet"));
                if (entity == null)
                {
                    throw new DataObject.InvalidValueException(String.format(Locale.getDefault(),
                            "Failed to load ship : Fleet %d not found", json.getInt("fleet")));
                }
                if (!(entity instanceof Fleet))
                {
                    throw new DataObject.InvalidValueException(String.format(Locale.getDefault(),
                            "Failed to load ship : Entity %d not a fleet", json.getInt("fleet")));
                }
                ((Fleet) entity).addShip(this);
            }
        }
        mountedWeapon = new Weapon(this, json.getChild("Weapon"));
        // Tanks and colonizers add their sprites to the existing animations (the active sprite at
        // 0.25), while fighters replace both animations and also restore the shield sphere
        // texture.
        switch (subType)
        {
            case TANK:
                animation.addSprite(owner.game.assets, "ship_tank", 1.0F);
                alternateAnimation.addSprite(owner.game.assets, "ship_tank_active", 0.25F);
                panel = new FrameAnimation(owner.game.assets.getTexture("ship_tank_color"));
                panel.setColor(new Color(owner.color));
                break;
            case FIGHTER:
                animation = new FrameAnimation(owner.game.assets.getTexture("fighter_body"));
                alternateAnimation = new FrameAnimation(owner.game.assets.getTexture("fighter_thrust"));
                panel = new FrameAnimation(owner.game.assets.getTexture("fighter_panel"));
                panel.setColor(owner.color.withAlpha(0.85F));
                sphere = game.assets.getTexture("sphere");
                break;
            default:
                animation.addSprite(owner.game.assets, "ship_colonizer", 1.0F);
                alternateAnimation.addSprite(owner.game.assets, "ship_colonizer_active", 0.25F);
                panel = new FrameAnimation(owner.game.assets.getTexture("ship_colonizer_color"));
                panel.setColor(new Color(owner.color));
                break;
        }
    }

    // Restores the task link once all entities are loaded
    public static void loadShip(Player player, DataObject json) throws DataObject.JsonParseException, DataObject.InvalidValueException,
            DataObject.BadFormatException
    {
        // The ship must already have been created by the DataObject constructor; a missing id or a
        // non-ship entity aborts loading.
        Entity entity = player.game.findEntity(json.getInt("ID"));
        if (entity == null)
        {
            throw new DataObject.InvalidValueException(String.format(Locale.getDefault(), "Ship %d not found",
                    json.getInt("ID")));
        }
        if (!(entity instanceof Ship))
        {
            throw new DataObject.InvalidValueException(String.format(Locale.getDefault(), "Entity %d not not a ship",
                    json.getInt("ID")));
        }
        Ship ship = (Ship) entity;
        if (json.has("task"))
        {
            ship.task = new Task(player, json.getChild("task"));
        }
        else
        {
            ship.task = null;
        }
        // A restored fleet task re-registers the ship as queued with the target fleet, whose
        // target is cast to Fleet.
        if (ship.task != null && ship.task.type == Task.TaskType.FLEET && ship.task.target != null)
        {
            ((Fleet) ship.task.target).addQueuedShip(ship);
        }
    }

    @Override
    public DataObject serialize()
    {
        // The keys written here are the ones the DataObject constructor reads back. Fleet is saved
        // by id, so on reload the numeric lookup branch is used, and the task is only restored
        // later by loadShip.
        DataObject json = toProperties("Ship");
        json.put("secondsSinceAnalyze", analyzeTimer);
        json.put("acceleration", acceleration);
        json.put("secondsSinceWaypointUpdate", waypointTimer);
        json.put(mountedWeapon.serialize());
        json.put("velocity", velocity.toJson());
        json.put("desiredDirection", desiredDirection);
        json.put("direction", direction);
        json.put("moving", moving);
        json.put(resources.toUsageRecord());
        if (destination != null)
        {
            json.put("destination", destination.toJson());
        }
        if (waypoint != null)
        {
            json.put("waypoint", waypoint.toJson());
        }
        if (fleet != null)
        {
            json.put("fleet", fleet.getId());
        }
        if (task != null)
        {
            json.put("task", task.toData());
        }
        return json;
    }

    /**
     * Joins lines: the name, an owner tag for other players' ships, the task text only for the
     * local player, and the fleet text. Task and fleet are read under the ship's lock, the same
     * lock held by the methods that change them.
     */
    @Override
    public String getDescription()
    {
        String description = this.name;
        if (owner != game.player)
        {
            description = joinLines(description,
                    String.format(Locale.US, "@user_%d %s", owner.playerId, owner.getUserName()));
        }
        synchronized (this)
        {
            if (owner == game.player && task != null)
            {
                description = joinLines(description, task.describe());
            }
            if (fleet != null)
            {
                description = joinLines(description, fleet.getDescription());
            }
            return description;
        }
    }

    /**
     * Used in the build-completion message; any subtype other than colonizer or tank reports
     * fighter.
     */
    public String getTypeName()
    {
        String typeName;
        switch (subType)
        {
            case COLONIZER:
                typeName = "colonizer";
                break;
            case TANK:
                typeName = "tank";
                break;
            default:
                typeName = "fighter";
                break;
        }
        return typeName;
    }

    /**
     * Static counterpart of getScaledSize: 350 times the size on the map and 50 times elsewhere,
     * so a fighter draws at 7000 or 1000.
     */
    public static float drawScaleOf(Entity.SubType type, boolean mapView)
    {
        return mapView ? getSize(type) * 350.0F : getSize(type) * 50.0F;
    }

    @Override
    public float getScaledSize(boolean mapView)
    {
        return mapView ? size * 350.0F : size * 50.0F;
    }

    /**
     * Draws the owner icon at half alpha for a non-null player, and bars unless the ship has a
     * sphere and full hull; the last bar argument is whether it was attacked in the last 5
     * seconds.
     */
    @Override
    public void drawOverlay(Renderer renderer, Player player, int detail)
    {
        if (player != null)
        {
            renderer.setBlendMode(Renderer.BlendMode.TRANSLUCENT);
            renderer.setColor(player.color.withAlpha(0.5F));
            player.ownerIcon.drawForSize(renderer, detail);
            renderer.setBlendMode(Renderer.BlendMode.SOLID);
            if (sphere == null || hull < maxHull)
            {
                drawBars(renderer, detail, getHullFraction(), getShieldFraction(), orientation,
                        getSecondsSinceAttacked() < 5.0F);
            }
        }
    }

    @Override
    public boolean hasAlternateAnimation()
    {
        return thrusting;
    }

    public boolean isThrusting()
    {
        return thrusting;
    }

    // Explicit order first, then the task's position or target, then the plain destination
    public Vector2D getCurrentDestination()
    {
        Vector2D target = owner.getNavigationTarget(this);
        if (target == null)
        {
            if (task != null)
            {
                if (task.location != null)
                {
                    target = task.location;
                }
                else if (task.target != null)
                {
                    target = task.target.location;
                }
                else
                {
                    target = destination;
                }
            }
            else
            {
                target = destination;
            }
        }
        return target;
    }

    /**
     * Draws the ship in layers: a colonizer's panel goes below the body, other panels above it.
     * The renderer is translated, rotated and scaled here without a push or pop.
     */
    @Override
    public void drawBody(Renderer renderer, float zoom, boolean mapView, boolean selected, boolean fixedSize,
            boolean ghost, boolean outlined)
    {
        int detail = getPixelSize(mapView, zoom);
        renderer.translate(location);
        if (subType == Entity.SubType.FIGHTER)
        {
            // Fighter sprites are rotated a quarter turn less than the orientation; the bars step
            // below turns back by that quarter.
            renderer.rotate(orientation - 1.5707964F);
        }
        else if (orientation != 0.0F)
        {
            renderer.rotate(orientation);
        }
        if (fixedSize)
        {
            // Fixed size divides button size by zoom so the ship keeps one screen size at every
            // zoom level.
            renderer.scale(game.assets.buttonSize / zoom);
        }
        else
        {
            renderer.scale(getScaledSize(mapView));
        }
        if (subType == Entity.SubType.COLONIZER)
        {
            renderer.setBlendMode(Renderer.BlendMode.TEXT);
            panel.render(renderer, detail);
            renderer.setBlendMode(Renderer.BlendMode.SOLID);
        }
        if (ghost)
        {
            renderer.setBlendMode(Renderer.BlendMode.TRANSLUCENT);
            renderer.setColor(Color.WHITE.withAlpha(0.5F));
        }
        else if (selected)
        {
            renderer.setColor(Color.WHITE.withAlpha(alpha));
        }
        else
        {
            renderer.setColor(Color.GRAY.withAlpha(alpha));
        }
        // Fighters always draw the body and add the thrust sprite on top, while other subtypes
        // swap the body for the active sprite while thrusting.
        if (subType == Entity.SubType.FIGHTER || !isThrusting())
        {
            animation.render(renderer, detail);
        }
        if (isThrusting())
        {
            if (subType == Entity.SubType.FIGHTER)
            {
                // The fighter thrust sprite is shifted half a unit back in local space, and the
                // shift is undone so the panel stays aligned.
                renderer.translate(0.0F, -0.5F);
            }
            alternateAnimation.render(renderer, detail);
            if (subType == Entity.SubType.FIGHTER)
            {
                renderer.translate(0.0F, 0.5F);
            }
        }
        if (subType != Entity.SubType.COLONIZER)
        {
            renderer.setBlendMode(Renderer.BlendMode.TEXT);
            panel.render(renderer, detail);
            renderer.setBlendMode(Renderer.BlendMode.SOLID);
        }
        if (!mapView)
        {
            // Undamaged ships with a shield sphere show the sphere instead of status bars
            if (sphere != null && !(hull < maxHull))
            {
                if (shield > 0.0F)
                {
                    renderer.setBlendMode(Renderer.BlendMode.TRANSLUCENT);
                    // Sphere alpha follows the shield fraction, so a half-full shield gives a
                    // half-transparent sphere.
                    renderer.setColor(this.owner.color.withAlpha(getShieldFraction()));
                    renderer.scale(1.5F);
                    sphere.drawForSize(renderer, detail);
                    // Undoes the 1.5 scale approximately, since 1.5 * 0.6666 is about 1.
                    renderer.scale(0.6666F);
                    renderer.setColor(Color.WHITE);
                    renderer.setBlendMode(Renderer.BlendMode.SOLID);
                }
            }
            else
            {
                if (subType == Entity.SubType.FIGHTER)
                {
                    // Cancels the fighter's quarter-turn offset, so its bars use the same rotation
                    // as other ships.
                    renderer.rotate(1.5707964F);
                }
                drawBars(renderer, detail, getHullFraction(), getShieldFraction(), orientation,
                        getSecondsSinceAttacked() < 5.0F);
            }
        }
        else
        {
            renderer.setBlendMode(Renderer.BlendMode.SOLID);
        }
    }

    /**
     * The weapon is drawn after the ship, so its effects appear on top.
     */
    @Override
    public void renderAll(Renderer renderer, float zoom, boolean mapView, boolean selected)
    {
        super.renderAll(renderer, zoom, mapView, selected);
        mountedWeapon.renderAll(renderer, zoom, mapView, selected);
    }

    /**
     * Same layering as drawBody, but inside its own push and pop, always in white and without bars
     * or sphere; colonizers keep a fixed button size on screen, while others use the map scale.
     */
    public void drawIcon(Renderer renderer, float zoom)
    {
        float scale;
        int detail;
        if (subType == Entity.SubType.COLONIZER)
        {
            scale = game.assets.buttonSize / zoom;
            detail = (int) game.assets.buttonSize;
        }
        else
        {
            scale = getScaledSize(true);
            detail = getPixelSize(true, zoom);
        }
        renderer.pushMatrix();
        renderer.translate(location);
        if (subType == Entity.SubType.FIGHTER)
        {
            renderer.rotate(orientation - 1.5707964F);
        }
        else if (orientation != 0.0F)
        {
            renderer.rotate(orientation);
        }
        renderer.scale(scale);
        if (subType == Entity.SubType.COLONIZER)
        {
            renderer.setBlendMode(Renderer.BlendMode.TEXT);
            panel.render(renderer, detail);
            renderer.setBlendMode(Renderer.BlendMode.SOLID);
        }
        renderer.setColor(Color.WHITE);
        if (subType == Entity.SubType.FIGHTER || !isThrusting())
        {
            animation.render(renderer, detail);
        }
        if (isThrusting())
        {
            if (subType == Entity.SubType.FIGHTER)
            {
                renderer.translate(0.0F, -0.5F);
            }
            alternateAnimation.render(renderer, detail);
            if (subType == Entity.SubType.FIGHTER)
            {
                renderer.translate(0.0F, 0.5F);
            }
        }
        if (subType != Entity.SubType.COLONIZER)
        {
            renderer.setBlendMode(Renderer.BlendMode.TEXT);
            panel.render(renderer, detail);
            renderer.setBlendMode(Renderer.BlendMode.SOLID);
        }
        renderer.popMatrix();
    }

    @Override
    public void drawNameLabel(Renderer renderer, float zoom, boolean mapView)
    {
        // The route marker is drawn with the label, after the base label.
        super.drawNameLabel(renderer, zoom, mapView);
        drawRoute(renderer, zoom);
    }

    // Only the local player's ships show where they are heading
    public void drawRoute(Renderer renderer, float zoom)
    {
        // A marker for another player's ship is dropped at once.
        if (owner == game.player)
        {
            Vector2D target = getCurrentDestination();
            if (target != null)
            {
                if (routeMarker == null)
                {
                    // Created once and then only moved with setBounds, so the same marker object
                    // keeps its animation state from frame to frame.
                    routeMarker = new SweepingTurret(game, owner.color, target, game.assets.buttonSize,
                            game.assets.buttonSize * 2.0F);
                }
                else
                {
                    routeMarker.setBounds(target, game.assets.buttonSize, game.assets.buttonSize * 2.0F);
                }
                routeMarker.renderAll(renderer, zoom, true, true);
            }
            else if (routeMarker != null)
            {
                routeMarker = null;
            }
        }
        else
        {
            routeMarker = null;
        }
    }

    /**
     * Linear prediction: location plus velocity times seconds, so at velocity (1000, 0) the point
     * 2 seconds ahead is 2000 units further along x.
     */
    @Override
    public Vector2D getTransform(float seconds)
    {
        Vector2D predicted = new Vector2D(location);
        predicted.add(velocity.scaled(seconds));
        return predicted;
    }

    private float getStrengthFactor()
    {
        return subType == Entity.SubType.FIGHTER ? 0.25F : 1.0F;
    }

    /**
     * Weapon damage per second against ships plus 2.5% of maximum hull and shield, quartered for
     * fighters, so upgrades and the actual weapon count here, unlike getStrength.
     */
    public float getAttack()
    {
        return (mountedWeapon.getShipDps() + (maxHull + maxShield) * 0.025F) * getStrengthFactor();
    }

    /**
     * The same formula as getAttack, using damage per second against structures.
     */
    public float getDefense()
    {
        return (mountedWeapon.getStructureDps() + (maxHull + maxShield) * 0.025F) * getStrengthFactor();
    }

    public float getSecondsSinceFired()
    {
        return mountedWeapon.getSecondsSinceFire();
    }

    /**
     * Whichever happened more recently, firing or being hit.
     */
    @Override
    public float getSecondsSinceAttackedValue()
    {
        return Math.min(getSecondsSinceFired(), getSecondsSinceAttacked());
    }

    /**
     * While the ship is built its hull grows from zero to full, so the hull fraction is the
     * progress.
     */
    public float getBuildProgress()
    {
        return isConstructed() ? 1.0F : getHullFraction();
    }

    // Ships created earlier have lower ids
    public int getQueueOrder()
    {
        return getId();
    }

    /**
     * Only a built ship that is not destroyed goes into its owner's lists.
     */
    public boolean isAlive()
    {
        return isConstructed() && !isKilled();
    }

    // Completes a ship that starts out built (hull = maxHull), without messages
    public void initialize()
    {
        construct(false);
    }

    /**
     * The task is dropped before leaveFleet runs, so getFleet no longer sees a queued fleet task
     * and only the fleet field is left. A loss is booked on the fleet only when the ship was
     * killed.
     */
    public synchronized void leaveTask()
    {
        if (task != null)
        {
            task.unit = null;
        }
        task = null;
        if (fleet != null && isKilled())
        {
            fleet.addLoss(subType);
        }
        leaveFleet();
    }

    /**
     * The fleet the ship belongs to, or else the fleet a pending FLEET task is queued for, or
     * null.
     */
    public synchronized Fleet getFleet()
    {
        return fleet != null ? fleet
                : task != null && task.type == Task.TaskType.FLEET ? (Fleet) task.target : null;
    }

    /**
     * Removes the ship from either its current fleet or the fleet it is queued for.
     */
    public void leaveFleet()
    {
        Fleet current = getFleet();
        if (current != null)
        {
            current.removeShip(this);
        }
    }

    /**
     * Null clears both destination and waypoint. A target near the current destination is ignored,
     * so the waypoint is not recomputed every call. A new target is copied and waypointTimer is
     * set to 30 so the next frame computes a waypoint.
     */
    public void setDestination(Vector2D target)
    {
        if (target == null)
        {
            if (destination != null)
            {
                destination = null;
                waypoint = null;
            }
        }
        else if (!target.isNear(destination))
        {
            destination = new Vector2D(target);
            waypointTimer = 30.0F;
        }
    }

    /**
     * Returns false and changes nothing for a killed ship. Passing null only drops the current
     * task. A non-null task first takes the ship out of its fleet and releases any other ship
     * holding the task, then binds it to this ship with a fresh state.
     */
    public synchronized boolean assignTask(Task newTask)
    {
        boolean assigned = false;
        if (!isKilled())
        {
            if (task != null)
            {
                task.started = false;
                task.unit = null;
                setDestination(null);
            }
            if (newTask != null)
            {
                leaveFleet();
            }
            task = newTask;
            if (newTask != null)
            {
                if (task.unit != null && task.unit != this)
                {
                    // The other ship's assignTask(null) clears this task's unit, so the fields set
                    // just below are not overwritten afterwards.
                    task.unit.assignTask(null);
                }
                task.started = false;
                task.done = false;
                task.unit = this;
                task.elapsed = 0.0F;
            }
            assigned = true;
        }
        return assigned;
    }

    /**
     * Requires a current task; it marks the task done, unbinds it, clears the route and flags the
     * owner's task list as changed.
     */
    public synchronized void abortTask()
    {
        task.done = true;
        task.unit = null;
        task = null;
        setDestination(null);
        owner.tasksChanged = true;
    }

    // At speed, the heading overshoots the desired direction to cancel sideways drift
    public void steer(float heading, float eta)
    {
        // Called once per steering pass; it is the only place that sets moving.
        moving = true;
        desiredDirection = heading;
        // Below 3000 units per second the ship just faces the target.
        if (velocity.length() < 3000.0F)
        {
            direction = desiredDirection;
        }
        else
        {
            float drift = AngleUtil.angleDifference(desiredDirection, velocity.angle());
            // Only when arrival is under 20 seconds and the drift between heading and velocity is
            // under a quarter turn; for example at speed 5000 with eta 10 and a drift of 0.3,
            // direction becomes desiredDirection + 0.3. An eta of 0, as the flee call passes,
            // never overshoots.
            if (eta != 0.0F && eta < 20.0F && Math.abs(drift) < 1.5707963267948966)
            {
                direction = AngleUtil.normalizeAngle(drift + desiredDirection);
            }
            else
            {
                direction = desiredDirection;
            }
        }
    }

    /**
     * Runs at most every 0.2 seconds. It moves the ship to the system containing it, then either
     * flees or picks a target by priority: fleet rules, its own waypoint, an automatic
     * destination, then a fleeing enemy, and steers toward it. With no target, moving stays false.
     */
    private void updateSteering()
    {
        if (!(retargetTimer < 0.2F))
        {
            retargetTimer = 0.0F;
            moving = false;
            // System membership is refreshed only after the ship leaves its system's radius, which
            // keeps the system ship lists current for avoidance and for the ship limit.
            if (localSystem == null || !localSystem.isInRadius(this.location))
            {
                if (localSystem != null)
                {
                    localSystem.removeShip(this);
                }
                localSystem = game.systemAt(this.location);
                if (localSystem != null)
                {
                    localSystem.ships.add(this);
                }
            }
            // A colonizer attacked in the last 5 seconds inside a system flees straight away from
            // the mean enemy position.
            if (subType == Entity.SubType.COLONIZER && getSecondsSinceAttacked() < 5.0F && localSystem != null
                    && avoidance != null)
            {
                // Flee away from nearby attackers
                Vector2D away = new Vector2D(avoidance);
                away.subtract(this.location);
                away.scale(-1.0F);
                if (away.length() > 0.0F)
                {
                    steer(away.angle(), 0.0F);
                }
            }
            else
            {
                Vector2D target;
                if (fleet != null)
                {
                    if (subType == Entity.SubType.FIGHTER)
                    {
                        float distance = fleet.location.distance(this.location);
                        if (chasing)
                        {
                            if (distance < 1000.0F)
                            {
                                chasing = false;
                            }
                        }
                        else if (distance > 15000.0F)
                        {
                            chasing = true;
                        }
                        if (chasing)
                        {
                            target = fleet.location;
                        }
                        else
                        {
                            Defensible enemy = mountedWeapon.getTarget();
                            if (enemy != null && !enemy.isKilled())
                            {
                                target = enemy.location;
                            }
                            else
                            {
                                // With no live enemy the fighter heads for a point 15000 from the
                                // fleet center in the direction of its own velocity.
                                target = new Vector2D(velocity);
                                target.setLength(15000.0F);
                                target.add(fleet.location);
                            }
                        }
                    }
                    else if (fleet.location.distance(this.location) > 15000.0F)
                    {
                        target = fleet.location;
                    }
                    else if (fleet.destination != null)
                    {
                        target = fleet.waypoint != null ? fleet.waypoint : fleet.destination;
                    }
                    else if (fleet.localSystem != null && localSystem != fleet.localSystem)
                    {
                        target = fleet.localSystem.location;
                    }
                    else
                    {
                        target = null;
                    }
                }
                else
                {
                    target = null;
                }
                if (target == null && waypoint != null)
                {
                    target = waypoint;
                }
                // An idle ship (no task, no fleet) in a system holding fewer than SHIP_LIMIT ships
                // takes the system returned by owner.findTarget as its destination.
                if (target == null && task == null && fleet == null && localSystem != null
                        && localSystem.ships.size() < Player.SHIP_LIMIT)
                {
                    SolarSystem nearest = owner.findTarget(this.location, null, null);
                    if (nearest != null)
                    {
                        setDestination(nearest.location);
                        target = destination;
                    }
                }
                // A fleet member with nothing else to do chases its weapon's target once it is
                // beyond 75% of the reach, aiming 2 seconds ahead.
                if (target == null && fleet != null && (localSystem != null || fleet.contested))
                {
                    Defensible enemy = mountedWeapon.getTarget();
                    if (enemy != null && !enemy.isKilled() && !mountedWeapon.canTarget(enemy, 0.75F))
                    {
                        target = enemy.getTransform(2.0F);
                    }
                }
                if (target != null)
                {
                    Vector2D offset = target.minus(this.location);
                    // Speed is floored at 8000, so a ship that is slow or at rest 12000 away gets
                    // an eta of 1.5 and, unless it is a fighter, counts as arriving.
                    float speed = Math.max(velocity.length(), 8000.0F);
                    float eta = offset.length() / speed;
                    arriving = subType != Entity.SubType.FIGHTER && eta <= 2.0F;
                    steer(offset.angle(), eta);
                }
            }
        }
    }

    @Override
    public boolean destroy(Player killer, boolean killed)
    {
        boolean result;
        // Counters and rewards are touched only when the base destroy succeeds, so a repeated call
        // is not counted twice.
        if (!super.destroy(killer, killed))
        {
            result = false;
        }
        else
        {
            switch (subType)
            {
                case COLONIZER:
                    this.owner.colonizerStats.lost++;
                    break;
                case TANK:
                    this.owner.tankTally.lost++;
                    break;
                case FIGHTER:
                    this.owner.fighterStats.lost++;
                    break;
                default:
                    break;
            }
            // The killer is rewarded only for a kill by a known player while the owner is not yet
            // defeated.
            if (!this.owner.defeated && killed && killer != null)
            {
                switch (subType)
                {
                    case COLONIZER:
                        killer.grantAchievement(R.string.achievement_destroy_colonizer_ship);
                        killer.advanceAchievement(R.string.achievement_destroy_colonizer_ships);
                        killer.colonizerStats.killed++;
                        // The local player gets the colonizer tip the first time they lose a
                        // colonizer, and only when no other tip is active.
                        if (this.owner == game.player && game.player.activeTip == null
                                && !game.player.shownTips.contains(Tip.Type.COLONIZER))
                        {
                            game.player.activeTip = new Tip(game.renderer.getActivity(), game.assets, Tip.Type.COLONIZER);
                        }
                        break;
                    case TANK:
                        killer.advanceAchievement(R.string.achievement_destroy_tank_ship);
                        killer.advanceAchievement(R.string.achievement_destroy_tank_ships);
                        killer.tankTally.killed++;
                        break;
                    case FIGHTER:
                        killer.advanceAchievement(R.string.achievement_destroy_10_fighter_ships);
                        killer.advanceAchievement(R.string.achievement_destroy_fighter_ships);
                        killer.fighterStats.killed++;
                        break;
                    default:
                        break;
                }
            }
            result = true;
        }
        return result;
    }

    @Override
    public boolean construct(boolean notify)
    {
        boolean result = false;
        // The follow-up runs only when the base construct succeeds; rebuildThreshold drops to 0
        // for the rest of the ship's life.
        if (super.construct(notify))
        {
            rebuildThreshold = 0.0F;
            game.onShipCompleted(this);
            if (subType == Entity.SubType.COLONIZER)
            {
                this.owner.tasksChanged = true;
            }
            // Notify gates the build sound, which also needs a visible system, and the completion
            // message for the local player, e.g. the completed word, "@tank", the in word and the
            // system name.
            if (notify)
            {
                if (localSystem != null && game.isVisible(localSystem))
                {
                    game.sounds.createHandle(R.raw.sound_build_ship);
                }
                if (localSystem != null && game.player == this.owner)
                {
                    this.owner.addMessage(String.format("%s @%s %s %s",
                            game.assets.resources.getString(R.string.completed), getTypeName(),
                            game.assets.resources.getString(R.string.in), localSystem.name));
                }
            }
            result = true;
        }
        return result;
    }

    // Routes around a planet lying on the direct path to the destination
    private void updateWaypoint()
    {
        // Samples the straight line every half step of 20000 units, that is every 10000 units, up
        // to 15 steps (300000 units) or the distance. At a distance of 100000, steps is 5 and the
        // probes sit at 10000 through 90000.
        float maxSteps = 15.0F;
        if (!(waypointTimer < 1.0F))
        {
            waypointTimer = 0.0F;
            // Only ships with a destination and no fleet route themselves; otherwise the waypoint
            // is cleared.
            if (destination != null && fleet == null)
            {
                SolarSystem destinationSystem = owner.findSystemAt(destination);
                Vector2D probe = new Vector2D();
                float steps = location.distance(destination) / 20000.0F;
                Vector2D step = destination.minus(location).normalized().scaled(20000.0F);
                if (!(steps > 15.0F))
                {
                    maxSteps = steps;
                }
                SolarSystem obstacle = null;
                for (float stepCount = 0.5F; stepCount < maxSteps; stepCount += 0.5F)
                {
                    probe.copyFrom(location);
                    probe.add(step.scaled(stepCount));
                    obstacle = owner.findSystemAt(probe);
                    if (obstacle != null)
                    {
                        break;
                    }
                }
                // The first system hit is ignored if it is the current or destination system, or
                // lies farther away than the destination.
                if (obstacle != null && obstacle != localSystem && obstacle != destinationSystem
                        && location.distance(obstacle.location) < location.distance(destination))
                {
                    float heading = step.angle();
                    // Detour points lie a quarter turn to either side of the heading, at the
                    // obstacle's size plus 60000 from its center; the side nearer the destination
                    // becomes the waypoint.
                    Vector2D left = new Vector2D(AngleUtil.TWO_PI * 0.25F + heading);
                    left.scale(obstacle.size + 60000.0F);
                    left.add(obstacle.location);
                    Vector2D right = new Vector2D(heading - AngleUtil.TWO_PI * 0.25F);
                    right.scale(obstacle.size + 60000.0F);
                    right.add(obstacle.location);
                    if (left.distance(destination) < right.distance(destination))
                    {
                        waypoint = left;
                        return;
                    }
                    waypoint = right;
                    return;
                }
                // A clear path makes the destination itself the waypoint.
                waypoint = destination;
                return;
            }
            waypoint = null;
        }
    }

    // Averages the positions of enemy ships that recently fired nearby
    private void updateAvoidance()
    {
        if (!(analyzeTimer < 0.2F))
        {
            analyzeTimer = 0.0F;
            // Only while the ship was attacked in the last 5 seconds inside a system; the system's
            // ship list is locked while it is scanned.
            if (getSecondsSinceAttacked() < 5.0F && localSystem != null)
            {
                avoidance = new Vector2D();
                int count = 0;
                synchronized (localSystem.ships)
                {
                    for (Ship ship : localSystem.ships)
                    {
                        // Counts enemy ships that fired in the last 5 seconds within 22500 units;
                        // with none, avoidance stays null rather than the origin.
                        if (ship.owner != owner && ship.getSecondsSinceFired() < 5.0F
                                && ship.location.distance(location) < 22500.0F)
                        {
                            avoidance.add(ship.location);
                            count++;
                        }
                    }
                }
                if (count == 0)
                {
                    avoidance = null;
                }
                else
                {
                    avoidance.divideBy(count);
                }
            }
            else
            {
                avoidance = null;
            }
        }
    }

    @Override
    public boolean updateAnimation(float seconds)
    {
        boolean result = false;
        if (super.updateAnimation(seconds))
        {
            // Water upkeep is charged even while the ship is still being built.
            this.owner.economy.water.tick(seconds, resources.water);
            if (isConstructed())
            {
                analyzeTimer += seconds;
                retargetTimer += seconds;
                waypointTimer += seconds;
                if (routeMarker != null)
                {
                    routeMarker.updateAnimation(seconds);
                }
                if (panel != null)
                {
                    panel.update(seconds);
                }
                mountedWeapon.update(seconds, true);
                // The task updates first so any destination it sets is used by the waypoint,
                // avoidance and steering passes in the same frame.
                if (task != null)
                {
                    task.update(this, seconds);
                }
                updateWaypoint();
                updateAvoidance();
                updateSteering();
                if (moving)
                {
                    // Only thrust once roughly facing the desired direction
                    if (subType == Entity.SubType.FIGHTER
                            || Math.abs(AngleUtil.angleDifference(desiredDirection, orientation)) < 1.2566370801612687
                            || Math.abs(AngleUtil.angleDifference(direction, orientation)) < 0.1570796350201586)
                    {
                        if (arriving)
                        {
                            // Damping per frame: arriving loses the fraction seconds, so about
                            // 1.6% at 60 frames per second; open space outside a contested fleet
                            // loses a tenth of that; otherwise a third.
                            velocity.scale(1.0F - seconds);
                        }
                        else if (localSystem == null && (fleet == null || !fleet.contested))
                        {
                            velocity.scale(1.0F - seconds / 10.0F);
                        }
                        else
                        {
                            velocity.scale(1.0F - seconds / 3.0F);
                        }
                        Vector2D thrust = new Vector2D(orientation);
                        // Thrust follows the current orientation, not the target, so a fighter at
                        // 60 frames per second gains about 8000/60 = 133 units per second each
                        // frame.
                        thrust.setLength(acceleration * seconds);
                        velocity.add(thrust);
                        result = true;
                    }
                }
                else
                {
                    Defensible target = mountedWeapon.getTarget();
                    boolean engaging = target != null && !target.isKilled() && mountedWeapon.canTarget(target, 0.75F);
                    // Without a route, a non-fighter in weapon reach brakes at twice the arrival
                    // rate, and any engaging ship turns toward its target.
                    if (subType != Entity.SubType.FIGHTER && engaging)
                    {
                        velocity.scale(1.0F - 2.0F * seconds);
                    }
                    else if (arriving)
                    {
                        velocity.scale(1.0F - seconds);
                    }
                    else
                    {
                        velocity.scale(1.0F - seconds / 4.0F);
                    }
                    if (engaging)
                    {
                        direction = target.location.minus(location).angle();
                    }
                }
                // result is true here only when thrust was applied this frame.
                thrusting = result;
                float maxTurn;
                // Turn rate limits: a tank turns pi in 2.5 seconds, a fighter in 1.5, others in 5,
                // so a colonizer at 60 frames per second turns at most about 0.0105 rad per frame.
                switch (subType)
                {
                    case TANK:
                        maxTurn = 3.1415927F * seconds / 2.5F;
                        break;
                    case FIGHTER:
                        maxTurn = 3.1415927F * seconds / 1.5F;
                        break;
                    default:
                        maxTurn = 3.1415927F * seconds / 5.0F;
                        break;
                }
                float turn = AngleUtil.angleDifference(direction, orientation);
                if (Math.abs(turn) > maxTurn)
                {
                    if (turn < 0.0F)
                    {
                        orientation -= maxTurn;
                    }
                    else
                    {
                        orientation = maxTurn + orientation;
                    }
                }
                else
                {
                    orientation = direction;
                }
                orientation = AngleUtil.normalizeAngle(orientation);
                if (!velocity.isZero())
                {
                    Vector2D movement = new Vector2D(velocity);
                    movement.scale(seconds);
                    location.add(movement);
                    // Moving a fleet member drags the formation slot and the fleet center along
                    if (subType != Entity.SubType.FIGHTER && fleet != null && formationOffset != null
                            && fleet.getCachedShipCount() != 0)
                    {
                        formationOffset.add(movement);
                        movement.divideBy(fleet.getCachedShipCount());
                        fleet.location.add(movement);
                    }
                }
                if (fleet != null && formationOffset != null)
                {
                    // Pull back towards the formation slot
                    Vector2D correction = new Vector2D(formationOffset);
                    correction.subtract(location);
                    // The pull toward the slot is capped at 300 units per second.
                    correction.truncate(300.0F * seconds);
                    location.add(correction);
                }
                // true whenever the ship is constructed and the base update succeeded; thrusting
                // keeps the thrust result.
                result = true;
            }
        }
        return result;
    }
}
