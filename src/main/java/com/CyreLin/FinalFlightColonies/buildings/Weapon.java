/*
 * Models a weapon mounted at a fixed angle and distance from a Defensible carrier, cycling through
 * INACTIVE, FIRING and RELOADING. Each update call moves it with its carrier, advances the state
 * timers and, once it is idle and enabled, refreshes a preferred target and acquires a target,
 * rolling hit and damage at that point. Lasers deal a whole shot's damage at acquisition, while
 * plasma deals damage per second for as long as it keeps firing at a target in range. renderAll
 * draws the beam and impact ripple and starts the firing sound, and serialize pairs with the
 * DataObject constructor to save and restore the weapon.
 */
package com.CyreLin.FinalFlightColonies.buildings;

import com.CyreLin.FinalFlightColonies.R;
import com.CyreLin.FinalFlightColonies.player.Player;
import com.CyreLin.render.Color;
import com.CyreLin.render.FrameAnimation;
import com.CyreLin.render.Renderer;
import com.CyreLin.render.TiledSurface;
import com.CyreLin.sound.SoundManager;
import com.CyreLin.util.DataObject;
import com.CyreLin.util.Vector2D;

/**
 * A weapon mounted on a Defensible (carrier). It cycles INACTIVE, then FIRING, then RELOADING, then
 * back to INACTIVE.
 */
public strictfp class Weapon extends Entity
{
    public static final Color LASER_COLOR = new Color(0.8f, 0.4f, 0.0f, 0.6f);
    public static final Color PLASMA_COLOR = new Color(0.2f, 0.6f, 0.6f, 0.6f);

    /**
     * Offset from the target's center toward this weapon, chosen at acquisition; the target's
     * location plus this vector is the impact point where the beam ends and the ripple is drawn.
     */
    private Vector2D aimDirection;
    /**
     * Random factor times the type multiplier, rolled once per shot in acquireTarget and used for
     * both the up-front laser damage and the per-second plasma damage.
     */
    private float damageFactor;
    private float range;
    private float damage;

    private WeaponState state;
    private float timeInState;
    /**
     * A miss still fires and draws the beam but deals no damage.
     */
    private boolean shotHits;
    /**
     * Set when a shot starts and cleared on the next renderAll call, so the firing sound can start
     * at most once per shot.
     */
    private boolean newTarget;

    /**
     * Length of the FIRING state, taken from the subtype's warmup time; reloadDuration is the
     * RELOADING time that follows.
     */
    private float fireDuration;
    private float reloadDuration;

    /**
     * Gates choosePreferredTarget so it runs at most once per 0.4 s of idle retries;
     * secondsSinceFire counts from the start of the last shot.
     */
    private float secondsSinceTargetUpdate;
    private float secondsSinceFire;

    private FrameAnimation rippleEffect;
    private float angle;
    private float offset;
    private Defensible carrier;
    private Defensible target;
    /**
     * Chosen by a wider search without a range check; acquireTarget uses it only while it is in
     * range.
     */
    private Defensible preferredTarget;
    /**
     * Kept for plasma so the sound can be stopped when a shot ends early; laser sounds are not
     * stored.
     */
    private SoundManager.SoundHandle fireSound;

    public Weapon(Defensible owner, SubType subType, float range, float damage, float angle, float offset)
    {
        super(owner.game, owner.owner);
        type = EntityType.WEAPON;
        this.subType = subType;
        this.range = range;
        this.damage = damage;

        state = WeaponState.INACTIVE;
        timeInState = 0.0f;
        shotHits = false;
        newTarget = false;

        fireDuration = 0.0f;
        reloadDuration = 0.0f;
        secondsSinceTargetUpdate = 0.0f;
        // Starts at an hour so a new weapon reports a long time since its last shot.
        secondsSinceFire = 3600.0f;

        rippleEffect = new FrameAnimation();

        this.angle = angle;
        this.offset = offset;
        carrier = owner;
        target = null;
        preferredTarget = null;
        fireSound = null;
        // initType must run after subType is set, since it picks durations, width and frames from
        // it.
        initType();
    }

    public Weapon(Defensible owner, DataObject object) throws DataObject.JsonParseException, DataObject.InvalidValueException, DataObject.BadFormatException
    {
        // Only range, damage, state, timers, angle and offset are read back; target, preferred
        // target, aim and hit roll are not restored.
        super(owner.owner.game, object);
        rippleEffect = new FrameAnimation();

        carrier = owner;
        shotHits = false;
        newTarget = false;
        range = object.getFloat("range");
        damage = object.getFloat("damage");

        if(object.has("state"))
        {
            timeInState = object.getFloat("timeInState");
            // The state is stored by ordinal, so reordering WeaponState would load saved weapons
            // into the wrong state.
            state = WeaponState.values()[object.getInt("state")];
            if(state == WeaponState.FIRING) // The target is not saved, so a shot in progress ends
                state = WeaponState.RELOADING;
        }
        else
        {
            state = WeaponState.INACTIVE;
            timeInState = 0.0f;
        }

        secondsSinceTargetUpdate = object.getFloat("secondsSinceTargetUpdate");
        secondsSinceFire = object.getFloat("secondsSinceFire");
        angle = object.getFloat("angle");
        offset = object.getFloat("offset");
        initType();
    }

    public void setRange(float range)
    {
        // Not checked; canTarget and scoreTarget read the new range on their next call.
        this.range = range;
    }

    private void initType()
    {
        // Both animations are cleared before frames are added, so calling this again does not
        // stack duplicate frames. A subtype other than LASER or PLASMA gets no frames and zero
        // durations.
        alternateAnimation.reset();
        rippleEffect.reset();
        fireDuration = getWarmupTime(subType);
        reloadDuration = getCooldownTime(subType);

        switch(subType)
        {
            case LASER:
                // size is the beam width: renderAll stretches the beam by its length along one
                // axis and by size across it, and sizes the ripple by it too.
                size = 400.0f;
                alternateAnimation.addFrame(new TiledSurface(game.assets.getTexture("weapon_laser"), LASER_COLOR), 0.1f);
                rippleEffect.addTintedSpriteSet(game.assets, "ripple", LASER_COLOR, 0.25f);
                break;
            case PLASMA:
                size = 800.0f;
                alternateAnimation.addFrame(new TiledSurface(game.assets.getTexture("weapon_plasma_1"), PLASMA_COLOR), 0.2f);
                alternateAnimation.addFrame(new TiledSurface(game.assets.getTexture("weapon_plasma_2"), PLASMA_COLOR), 0.2f);
                rippleEffect.addTintedSpriteSet(game.assets, "ripple", PLASMA_COLOR, 0.25f);
                break;
        }
    }

    @Override
    public DataObject serialize()
    {
        // The keys written here must match those read by the DataObject constructor.
        DataObject object = super.toProperties("Weapon");

        object.put("range", range);
        object.put("damage", damage);
        object.put("state", state.ordinal());
        object.put("timeInState", timeInState);
        object.put("secondsSinceTargetUpdate", secondsSinceTargetUpdate);
        object.put("secondsSinceFire", secondsSinceFire);
        object.put("angle", angle);
        object.put("offset", offset);

        return object;
    }

    @Override
    public boolean hasAlternateAnimation()
    {
        // The beam frames are drawn only while firing.
        return (state == WeaponState.FIRING);
    }

    private static float getWarmupTime(SubType subType)
    {
        switch(subType)
        {
            case LASER:
                return 0.3f;
            case PLASMA:
                return 2.0f;
        }

        return 0.0f;
    }

    private static float getCooldownTime(SubType subType)
    {
        switch(subType)
        {
            case LASER:
                return 2.0f;
            case PLASMA:
                return 4.0f;
        }

        return 0.0f;
    }

    public static float getEfficiency(float powerOutput, SubType weaponSubType)
    {
        // Output per second of a full fire-and-reload cycle; a laser cycle is 0.3 + 2.0 = 2.3 s,
        // so an output of 23 gives 10.
        return (powerOutput / (getWarmupTime(weaponSubType) + getCooldownTime(weaponSubType)));
    }

    public static float getDamageMultiplier(SubType weaponSubType, EntityType attacker, EntityType target)
    {
        // A laser against a ship gives 2.0. Plasma from a non-structure carrier against a ship
        // gives 0.5, and from a structure 1.0. Against any target type other than SHIP, a laser
        // gives 0.25 and plasma 1.0.
        float multiplier = 1.0f;

        if(target == EntityType.SHIP)
        {
            if(weaponSubType == SubType.LASER)
                multiplier *= 2.0f; // do double damage to ships
            else if(weaponSubType == SubType.PLASMA && attacker != EntityType.STRUCTURE)
                multiplier /= 2.0f; // do half damage to ships
        }
        else // target is a structure
        {
            if(weaponSubType == SubType.LASER)
                multiplier /= 4.0f; // do quarter damage to structures
        }

        return multiplier;
    }

    public float getShipDps()
    {
        // Damage over one full cycle times the type multiplier; the random factor averages 1.0 and
        // misses are not counted. A laser with damage 23 gives 23 / 2.3 × 2.0 = 20 against ships.
        return (damage / (fireDuration + reloadDuration)) * getDamageMultiplier(subType, carrier.type, EntityType.SHIP);
    }

    public float getStructureDps()
    {
        return (damage / (fireDuration + reloadDuration)) * getDamageMultiplier(subType, carrier.type, EntityType.STRUCTURE);
    }

    public float getSecondsSinceFire()
    {
        return secondsSinceFire;
    }

    @Override
    public float getScaledSize(boolean scaled)
    {
        // The scaled size is five times the raw beam width.
        return (scaled ? (size * 5.0f) : size);
    }

    @Override
    public void renderAll(Renderer renderer, float scale, boolean drawOutline, boolean drawFill)
    {
        // Sound and beam are handled only in the fill-only pass; every other pass just clears
        // newTarget.
        if(drawFill && !drawOutline)
        {
            // The sound starts only on the first fill pass after acquisition, and only if that
            // pass comes within 0.2 s of the shot starting.
            if(newTarget && state == WeaponState.FIRING && timeInState < 0.2f)
            {
                switch(subType)
                {
                    case LASER:
                        game.sounds.createHandle(R.raw.sound_weapon_laser);
                        break;
                    case PLASMA:
                        fireSound = game.sounds.createHandle(R.raw.sound_weapon_plasma);
                        break;
                }
            }

            newTarget = false;

            if(state == WeaponState.FIRING)
            {
                // The beam runs from this weapon to the impact point: the vector is halved and
                // added to location to get the midpoint, and the sprite is centered there, rotated
                // to the beam angle and scaled by length along it and size across it. This needs
                // target set whenever the state is FIRING, which is why a loaded FIRING state
                // becomes RELOADING.
                Vector2D direction = new Vector2D(aimDirection);
                direction.add(target.location);

                Vector2D beamVector = direction.minus(location);
                float angle = beamVector.angle();
                float length = beamVector.length();

                beamVector.scale(0.5f);
                beamVector.add(location);

                renderer.pushMatrix();
                renderer.translate(beamVector);
                renderer.rotate(angle);
                renderer.scale(length, size);
                alternateAnimation.render(renderer, getPixelSize(true, scale));
                renderer.popMatrix();

                // The ripple is centered on the impact point.
                renderer.pushMatrix();
                renderer.translate(direction);
                renderer.scale(size);
                rippleEffect.render(renderer, (int)size);
                renderer.popMatrix();
            }
        }
        else
            newTarget = false;
    }

    public boolean canTarget(Defensible target, float warmupPercent)
    {
        if(target == null)
            return false;

        // A target is reachable only in the carrier's own system, or from anywhere while the
        // carrier is a ship in a contested fleet.
        if((carrier.localSystem == null || target.localSystem != carrier.localSystem) && (!(carrier instanceof Ship) || ((Ship)carrier).fleet == null || !((Ship)carrier).fleet.contested))
            return false;

        // Distance is taken to the target's edge by subtracting half its size. Ships must lie
        // within range times warmupPercent, while other targets ignore warmupPercent; with range
        // 1000, a ship of size 200 at distance 1050 is 950 away, in range at 1.0 but not at 0.5.
        if(target instanceof Ship)
            return (target.location.distance(location) - (target.getScaledSize(false) / 2.0) < (range * warmupPercent));
        else
            return ((target.location.distance(location) - (target.getScaledSize(false) / 2.0)) < range);
    }

    private boolean acquireTarget()
    {
        // A laser against a ship rises halfway to certainty, 0.85 + 0.15 × 0.5 = 0.925, and plasma
        // against a fighter drops to 0.85 × 0.85 = 0.7225.
        float hitChance = 0.85f;
        boolean acquired = false;

        target = preferredTarget;
        // findTarget may return null, in which case nothing changes and the weapon stays INACTIVE.
        if(carrier.subType == SubType.FIGHTER || target == null || !canTarget(target, 1.0f)) // Fighters do not use the preferred target
            target = findTarget();

        if(target != null)
        {
            switch(subType)
            {
                case LASER:
                    if(target.type == EntityType.SHIP)
                        hitChance += (1.0f - hitChance) * 0.5f;
                    break;
                case PLASMA:
                    if(target.subType == SubType.FIGHTER)
                        hitChance *= hitChance;
                    break;
            }

            // This roll is the hit check: only a shot that hits deals any damage.
            shotHits = (hitChance > game.random.nextFloat());
            // A random 0.5 to 1.5 times the type
            // multiplier. For a laser on a ship that gives 1.0 to 3.0.
            damageFactor = (game.random.nextFloat() + 0.5f) * getDamageMultiplier(subType, carrier.type, target.type);
            // Points from the target toward this weapon, with a random length of up to half the
            // target's size, so the impact point lies on the near side of the target.
            aimDirection = new Vector2D(location);
            aimDirection.subtract(target.location);
            aimDirection.normalize();
            aimDirection.scale(target.getScaledSize(false) * (game.random.nextFloat() / 2.0f));

            alternateAnimation.restart();
            secondsSinceFire = 0.0f;
            state = WeaponState.FIRING;
            timeInState = 0.0f;
            newTarget = true;

            // A laser deals the whole shot at once, damage × factor × fireDuration, which is what
            // the per-second plasma formula would total over the same time; damage 10, factor 2.0
            // and 0.3 s give 6.
            if(shotHits && subType == SubType.LASER)
                target.applyDamage(damage * damageFactor * fireDuration, carrier);

            acquired = true;
        }

        return acquired;
    }

    public boolean update(float elapsedSeconds, boolean enabled)
    {
        // The weapon is placed by turning a unit vector to angle plus the carrier's orientation,
        // stretching it to offset and adding the carrier's location; with angle 0, orientation 0
        // and offset 50 it sits 50 units along x from the carrier.
        super.updateAnimation(elapsedSeconds);
        localSystem = carrier.localSystem;
        location.set(1.0f, 0.0f);
        location.setAngle(angle + carrier.orientation);
        location.scale(offset);
        location.add(carrier.location);

        secondsSinceFire += elapsedSeconds;
        secondsSinceTargetUpdate += elapsedSeconds;
        timeInState += elapsedSeconds;

        switch(state)
        {
            case INACTIVE:
                // A disabled idle weapon returns here, skipping the acquisition step below.
                if(!enabled)
                    return true;
                break;
            case FIRING:
                if(enabled)
                {
                    // A lost, killed or out-of-range target ends the shot early and stops the
                    // plasma sound; if it was the preferred target, a new preferred target is
                    // chosen before target is cleared.
                    if(target == null || target.isKilled() || !canTarget(target, 1.0f))
                    {
                        state = WeaponState.RELOADING;
                        timeInState = 0.0f;
                        if(fireSound != null)
                            fireSound.stop();
                        fireSound = null;
                        if(preferredTarget != null && preferredTarget == target)
                            choosePreferredTarget();
                        target = null;
                    }
                    else
                    {
                        // Plasma damage builds up each second of firing; damage 10 with factor 1.0
                        // over a 2 s shot totals 20.
                        if(shotHits && subType != SubType.LASER)
                            target.applyDamage(damage * elapsedSeconds * damageFactor, carrier);
                        rippleEffect.update(elapsedSeconds);

                        // A shot that runs its full time drops the sound handle without stopping
                        // it.
                        if(timeInState >= fireDuration)
                        {
                            state = WeaponState.RELOADING;
                            timeInState = 0.0f;
                            fireSound = null;
                        }
                    }
                }
                else if(target != null && target.isKilled())
                {
                    // While disabled, a firing weapon deals no damage and does not time out; only
                    // a killed target ends the shot.
                    state = WeaponState.RELOADING;
                    timeInState = 0.0f;
                    if(fireSound != null)
                        fireSound.stop();
                    fireSound = null;
                    target = null;
                }
                break;
            case RELOADING:
                if(timeInState >= reloadDuration)
                {
                    state = WeaponState.INACTIVE;
                    // Leaving reload sets the timer to 1.0, which already passes the 0.2 s check
                    // below, so acquisition runs in the same call.
                    timeInState = 1.0f;
                }
                break;
        }

        // An enabled idle weapon retries acquisition every 0.2 s, first refreshing the preferred
        // target when more than 0.4 s have passed since the last refresh.
        if(enabled && state == WeaponState.INACTIVE && timeInState >= 0.2f)
        {
            timeInState = 0.0f;

            if(secondsSinceTargetUpdate > 0.4f)
                choosePreferredTarget();

            acquireTarget();
        }

        // Always returns true.
        return true;
    }

    // Returns a score for how much we want to shoot this target.
    private float scoreTarget(Vector2D point, Defensible target, boolean spotted)
    {
        float distance = 0.0f;
        float result;

        // Reject targets that are out of range
        if(spotted)
        {
            // With spotted set, targets out of range of this weapon, measured to their edge, are
            // rejected with -1; when point is this weapon's own location (compared by reference),
            // that distance is reused for scoring.
            if(point == location)
            {
                distance = target.location.distance(point);
                if(distance - (target.getScaledSize(false) / 2.0) > range)
                    return -1.0f;
            }
            else if(target.location.distance(location) - (target.getScaledSize(false) / 2.0) > range)
                return -1.0f;
        }

        // Otherwise distance is measured from point, which for preferred targets may be the
        // fleet's location, and no range check is made.
        if(!spotted || point != location)
            distance = target.location.distance(point);

        // Base score is inversely proportional to how far away from the point it is
        if(carrier instanceof Ship && ((Ship)carrier).fleet != null)
            result = 1.0f - (distance / (Fleet.sensorRange * 2.0f));
        else if(localSystem != null)
            result = 1.0f - (distance / (localSystem.size * 2.0f));
        else
            return -1.0f;

        // Add weights depending on weapon type and target type
        switch(subType)
        {
            case LASER:
                if(target.type == EntityType.SHIP)
                {
                    if(spotted)
                    {
                        if(target.subType == SubType.FIGHTER)
                            result += 2.0f;
                        else
                            result += 1.0f;
                    }
                    else
                    {
                        if(target.subType == SubType.FIGHTER)
                            result += 1.0f;
                        else
                            result += 2.0f;
                    }
                }
                else if(target.type == EntityType.STRUCTURE)
                {
                    switch(target.subType)
                    {
                        case DEFENSE_PYLON:
                            result += 0.5f;
                            break;
                        case SHIP_YARD:
                            result += 0.25f;
                            break;
                        case EXTRACTOR:
                            result += 0.2f;
                            break;
                    }
                }
                break;
            case PLASMA:
                if(target.type == EntityType.STRUCTURE)
                {
                    switch(target.subType)
                    {
                        case DEFENSE_PYLON:
                            result += 6.0f;
                            break;
                        case SHIP_YARD:
                            result += 2.0f;
                            break;
                        case EXTRACTOR:
                            result += 1.0f;
                            break;
                    }
                }
                else if(target.type == EntityType.SHIP && target.subType != SubType.FIGHTER)
                    result += 5.0f; // Plasma prefers ships other than fighters
                break;
        }

        // Reduce the score of far away targets
        if(distance > 15000.0f)
        {
            if(carrier.subType == SubType.FIGHTER)
            {
                result *= 0.1f;
            }
            else if(target.type == EntityType.SHIP)
            {
                Vector2D targetVelocity = ((Ship)target).velocity;
                Vector2D targetToWeapon = location.minus(target.location);

                if(targetVelocity.angle() + Math.PI * 2.0 - targetToWeapon.angle() + Math.PI * 2.0 < Math.PI)
                    result *= 0.1f;
            }
        }

        return result;
    }

    public Defensible getPreferredTarget()
    {
        return preferredTarget;
    }

    public Defensible getTarget()
    {
        return target;
    }

    private Defensible findTarget()
    {
        if(carrier.subType == SubType.COLONIZER && carrier.getSecondsSinceAttacked() > Player.underAttackSeconds)
            return null; // Colonizers stop choosing targets once enough time has passed since they were attacked

        Defensible best = null;
        float bestScore = 0.0f;
        float score;
        // Scoring is from this weapon's own location, so every candidate gets the range check in
        // scoreTarget and only positive scores count.
        Vector2D point = location;

        // In a contested fleet only ships in other owners' nearby fleets are searched; if none
        // scores, the result is null and the local system is not searched. Locks are taken on the
        // fleet list, then on each fleet's ship list, in the same order as choosePreferredTarget.
        if(carrier instanceof Ship && ((Ship)carrier).fleet != null && ((Ship)carrier).fleet.contested)
        {
            Fleet fleet = ((Ship)carrier).fleet;
            synchronized(fleet.nearbyFleets)
            {
                for(Fleet nearbyFleet : fleet.nearbyFleets)
                {
                    if(nearbyFleet.owner != owner)
                    {
                        synchronized(nearbyFleet.ships)
                        {
                            for(Ship ship : nearbyFleet.ships)
                            {
                                if(!ship.isKilled())
                                {
                                    score = scoreTarget(point, ship, true);
                                    if(score > 0.0f)
                                    {
                                        // The first in-range ship of the weapon's favored kind is
                                        // returned at once, without comparing scores: fighters for
                                        // lasers, non-fighters for plasma.
                                        if(subType == SubType.LASER && ship.subType == SubType.FIGHTER)
                                            return ship;
                                        if(subType == SubType.PLASMA && ship.subType != SubType.FIGHTER)
                                            return ship;

                                        if(best == null || bestScore < score)
                                        {
                                            best = ship;
                                            bestScore = score;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if(best != null)
                return best;
        }
        else if(localSystem != null)
        {
            synchronized(localSystem.ships)
            {
                for(Ship ship : localSystem.ships)
                {
                    // A ship counts as hostile when someone else owns it and the system is ours,
                    // unowned, or owned by that ship's owner.
                    if(ship.owner != owner && !ship.isKilled() && (localSystem.owner == owner || localSystem.owner == null || localSystem.owner == ship.owner)) // if not friendly
                    {
                        score = scoreTarget(point, ship, true);
                        if(score > 0.0f)
                        {
                            if(subType == SubType.LASER && ship.subType == SubType.FIGHTER)
                                return ship;
                            if(subType == SubType.PLASMA && ship.subType != SubType.FIGHTER)
                                return ship;

                            if(best == null || bestScore < score)
                            {
                                best = ship;
                                bestScore = score;
                            }
                        }
                    }
                }
            }

            if(best != null)
                return best;

            if(localSystem.owner != null && localSystem.owner != owner && carrier.subType != SubType.COLONIZER) // Only look at structures in a solar system owned by someone else
            {
                // Each later tier is tried only if the earlier ones found nothing: structures,
                // then the star's extractor if in range, then planet colonies.
                synchronized(localSystem.structures)
                {
                    for(Structure structure : localSystem.structures)
                    {
                        if(structure.owner != owner && !structure.isKilled()) // if not friendly
                        {
                            score = scoreTarget(point, structure, true);
                            if(score > 0.0f)
                            {
                                if(best == null || bestScore < score)
                                {
                                    best = structure;
                                    bestScore = score;
                                }
                            }
                        }
                    }
                }

                if(best != null)
                    return best;

                // The extractor is checked with canTarget rather than scored.
                if(localSystem.star.extractor != null && !localSystem.star.extractor.isKilled() && canTarget(localSystem.star.extractor, 1.0f))
                    return localSystem.star.extractor;

                for(Planet planet : localSystem.planets)
                {
                    if(planet.colony != null && !planet.colony.isKilled())
                    {
                        score = scoreTarget(point, planet.colony, true);
                        if(score > 0.0f)
                        {
                            if(best == null || bestScore < score)
                            {
                                best = planet.colony;
                                bestScore = score;
                            }
                        }
                    }
                }

                if(best != null)
                    return best;
            }
        }

        return null;
    }

    private void choosePreferredTarget()
    {
        // A dead preferred target is dropped first so it cannot remain if no search below replaces
        // it.
        if(preferredTarget != null && preferredTarget.isKilled())
            preferredTarget = null;

        secondsSinceTargetUpdate = 0.0f;
        Defensible best = null;
        float bestScore = 0.0f;
        float score;
        Vector2D point;

        if(carrier.subType == SubType.COLONIZER)
            preferredTarget = null; // Colonizers never keep a preferred target
        else
        {
            // Scores are taken from the fleet's location when there is one, so the ships of a
            // fleet rank candidates from a shared point, and scoreTarget makes no range check
            // here.
            if(carrier instanceof Ship && ((Ship)carrier).fleet != null && ((Ship)carrier).fleet.location != null)
                point = ((Ship)carrier).fleet.location;
            else
                point = location;

            if(carrier instanceof Ship && ((Ship)carrier).fleet != null && ((Ship)carrier).fleet.contested)
            {
                Fleet fleet = ((Ship)carrier).fleet;
                synchronized(fleet.nearbyFleets)
                {
                    for(Fleet nearbyFleet : fleet.nearbyFleets)
                    {
                        if(nearbyFleet.owner != owner)
                        {
                            synchronized(nearbyFleet.ships)
                            {
                                for(Ship ship : nearbyFleet.ships)
                                {
                                    if(!ship.isKilled())
                                    {
                                        // Any score is accepted, even -1, so the first live enemy
                                        // ship becomes the fallback choice.
                                        score = scoreTarget(point, ship, false);
                                        if(best == null || bestScore < score)
                                        {
                                            best = ship;
                                            bestScore = score;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                preferredTarget = best;
            }
            else if(localSystem != null)
            {
                // In the local system, the fleet's own target wins when it is a live Defensible in
                // this system.
                if((carrier instanceof Ship) && ((Ship)carrier).fleet != null && ((Ship)carrier).fleet.targetEntity != null && ((Ship)carrier).fleet.targetEntity instanceof Defensible && !((Defensible)((Ship)carrier).fleet.targetEntity).isKilled() && localSystem == ((Ship)carrier).fleet.targetEntity.localSystem)
                {
                    preferredTarget = (Defensible)((Ship)carrier).fleet.targetEntity;
                }
                else
                {
                    // In a system owned by someone else the nearest enemy defense station comes
                    // first, ranked by raw distance with the lowest winning.
                    if(localSystem.owner != null && localSystem.owner != owner && carrier.subType != SubType.COLONIZER)
                    {
                        // Nearest enemy defense station
                        synchronized(localSystem.structures)
                        {
                            for(Structure structure : localSystem.structures)
                            {
                                if(structure.owner != owner && !structure.isKilled() && structure instanceof DefenseStation) // if not friendly
                                {
                                    score = point.distance(structure.location);
                                    if(best == null || score < bestScore)
                                    {
                                        best = structure;
                                        bestScore = score;
                                    }
                                }
                            }
                        }

                        if(best != null)
                        {
                            preferredTarget = best;
                            return;
                        }
                    }

                    synchronized(localSystem.ships)
                    {
                        for(Ship ship : localSystem.ships)
                        {
                            // Ships qualify only if they are colonizers or belong to a fleet, and
                            // they must pass the same hostility test as in findTarget.
                            if(ship.owner != owner && !ship.isKilled() && (localSystem.owner == owner || localSystem.owner == null || localSystem.owner == ship.owner) && (ship.subType == SubType.COLONIZER || ship.fleet != null)) // if not friendly
                            {
                                score = scoreTarget(point, ship, false);
                                if(best == null || bestScore < score)
                                {
                                    best = ship;
                                    bestScore = score;
                                }
                            }
                        }
                    }

                    if(best != null)
                    {
                        preferredTarget = best;
                    }
                    else
                    {
                        // The fallbacks follow findTarget's order, except that the extractor is
                        // taken regardless of range.
                        if(localSystem.owner != null && localSystem.owner != owner && carrier.subType != SubType.COLONIZER)
                        {
                            synchronized(localSystem.structures)
                            {
                                for(Structure structure : localSystem.structures)
                                {
                                    if(structure.owner != owner && !structure.isKilled()) // if not friendly
                                    {
                                        score = scoreTarget(point, structure, false);
                                        if(best == null || bestScore < score)
                                        {
                                            best = structure;
                                            bestScore = score;
                                        }
                                    }
                                }
                            }

                            if(best != null)
                            {
                                preferredTarget = best;
                                return;
                            }

                            if(localSystem.star.extractor != null && !localSystem.star.extractor.isKilled())
                            {
                                preferredTarget = localSystem.star.extractor;
                                return;
                            }

                            for(Planet planet : localSystem.planets)
                            {
                                if(planet.colony != null && !planet.colony.isKilled())
                                {
                                    score = scoreTarget(point, planet.colony, false);
                                    if(best == null || bestScore < score)
                                    {
                                        best = planet.colony;
                                        bestScore = score;
                                    }
                                }
                            }

                            if(best != null)
                            {
                                preferredTarget = best;
                                return;
                            }
                        }

                        preferredTarget = null;
                    }
                }
            }
            else
                preferredTarget = null;
        }
    }

    /**
     * Saved by ordinal in serialize, so the order of these constants must not change.
     */
    public strictfp enum WeaponState
    {
        INACTIVE,
        FIRING,
        RELOADING
    }
}
