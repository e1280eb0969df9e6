/*
 * A computer opponent driven by a timer. Each frame update lets the Player logic run; once per
 * think interval it runs a fixed round of steps, each reading the projected and spendable
 * resources and placing orders through Player's queue methods. Most steps place at most one order
 * of their kind a round, so the economy grows one order per think. Exploration state is shared
 * between markExplored and chooseExploreTarget. That state is a grid of areas laid out on first
 * use and a pass counter: an area is unseen while its explored field differs from explorePass.
 */
package com.CyreLin.FinalFlightColonies.player;

import com.CyreLin.FinalFlightColonies.Game;
import com.CyreLin.FinalFlightColonies.buildings.DefenseStation;
import com.CyreLin.FinalFlightColonies.buildings.Entity;
import com.CyreLin.FinalFlightColonies.buildings.Fleet;
import com.CyreLin.FinalFlightColonies.buildings.Planet;
import com.CyreLin.FinalFlightColonies.buildings.Ship;
import com.CyreLin.FinalFlightColonies.buildings.ShipYard;
import com.CyreLin.FinalFlightColonies.buildings.SolarSystem;
import com.CyreLin.FinalFlightColonies.buildings.Star;
import com.CyreLin.FinalFlightColonies.buildings.Structure;
import com.CyreLin.util.Vector2D;

import java.util.LinkedList;

/**
 * A computer opponent of a single-player game. Every few seconds (sooner on harder levels) it
 * looks at the systems it knows and places the same orders a person places through the panels:
 * extractors and colonies in free or own systems (for what it lacks most of energy, minerals and
 * water), a ship yard once minerals allow, pylons by its yards, colonizers to carry the tasks out,
 * tanks and fighters for a fleet, and attacks on the nearest system another player owns that the
 * fleet is stronger than, structure by structure. The Player logic then carries the orders out.
 * Idle colonizers explore: the galaxy is split into areas, and each pass visits every area once.
 */
public strictfp class ComputerPlayer extends Player
{
    /**
     * A point of the galaxy to visit. explored holds the pass in which it was last seen.
     */
    public static class ExploreArea
    {
        /**
         * Fixed once laid out; getAssignedFleet matches colonizer destinations against it with
         * isNear.
         */
        public final Vector2D location;
        /**
         * Starts at 0 while explorePass starts at 1, so every area counts as unseen in the first
         * pass.
         */
        public int explored;

        ExploreArea(Vector2D location)
        {
            this.location = location;
            explored = 0;
        }
    }

    /** Distance between the centres of neighbouring explore areas. */
    private static final float AREA_SPACING = 200000.0f;
    /** Below this many minerals with nothing left to mine a player has lost (Player.checkDefeat). */
    private static final float MIN_MINERALS = 25.0f;
    /** Minerals a second the player mines before it looks to water or saves for a ship yard. */
    private static final float MIN_MINING = 1.0f;
    /** What expand builds for: an extractor, or a colony for its minerals or its water. */
    private static final int ENERGY = 0, MINERALS = 1, WATER = 2;
    /** The energy to spare (per second) before colonies are built rather than extractors. */
    private static final float SPARE_ENERGY = 2.0f;
    /** The water an idle ship yard waits for before it is switched on again. */
    private static final float WATER_BUFFER = 10.0f;

    /**
     * Raised by markExplored once every area is seen; since no area then holds the new value, all
     * of them become unseen again without being reset one by one.
     */
    public int explorePass;
    /**
     * Empty until getAreas first lays out the grid; read it only through getAreas.
     */
    private final LinkedList<ExploreArea> areas;
    /**
     * Seconds since the last round; it is set back to zero rather than reduced by the interval, so
     * time past the interval is dropped.
     */
    private float thinkTimer;
    /**
     * Which of tank or fighter buildShips queues next; it only flips when queueBuild reports
     * success, so a build that fails is retried as the same type.
     */
    private boolean buildTanks;

    public ComputerPlayer(Game game, int playerId)
    {
        super(game, playerId);
        explorePass = 1;
        areas = new LinkedList<>();
        thinkTimer = 0.0f;
        buildTanks = true;
    }

    /**
     * The area a colonizer was sent to, found by its destination, or null.
     */
    public ExploreArea getAssignedFleet(Vector2D destination)
    {
        // A ship with no destination matches no area.
        if(destination == null)
            return null;

        // The first area in grid order near the destination wins; going through getAreas lays out
        // the grid if needed.
        for(ExploreArea area : getAreas())
            if(area.location.isNear(destination))
                return area;
        return null;
    }

    /**
     * The nearest area not yet seen in this pass that no other colonizer is heading for, counting
     * areas ahead of the ship as half as far. Null when every area has been seen.
     */
    public ExploreArea chooseExploreTarget(Vector2D location, float orientation)
    {
        // Areas that colonizers are already heading for, found from their destinations, so two
        // ships do not explore the same area.
        LinkedList<ExploreArea> claimed = new LinkedList<>();
        // The lock is held only while reading destinations; the search below works on the copy.
        synchronized(colonizers)
        {
            for(Ship ship : colonizers)
            {
                ExploreArea area = getAssignedFleet(ship.destination);
                if(area != null)
                    claimed.add(area);
            }
        }

        ExploreArea result = null;
        float best = 0.0f;
        // A unit vector along the ship's facing, with orientation in radians.
        Vector2D heading = new Vector2D((float)Math.cos(orientation), (float)Math.sin(orientation));
        for(ExploreArea area : getAreas())
        {
            // ExploreArea defines no equals, so contains matches the very same area object.
            if(area.explored == explorePass || claimed.contains(area))
                continue;

            Vector2D offset = area.location.minus(location);
            float distance = offset.length();
            // A positive dot product means the area lies less than a right angle off the heading.
            // An area 300000 ahead then scores 150000 and beats one 200000 behind.
            if(offset.x * heading.x + offset.y * heading.y > 0.0f)
                distance *= 0.5f;

            // With the strict comparison a tie keeps the earlier area in grid order.
            if(result == null || distance < best)
            {
                result = area;
                best = distance;
            }
        }
        return result;
    }

    @Override
    public strictfp void update(float secondsPassed)
    {
        // The Player logic runs every frame, even for a defeated player; only the thinking below
        // stops.
        super.update(secondsPassed);

        if(defeated)
            return;

        thinkTimer += secondsPassed;
        if(thinkTimer >= getThinkInterval())
        {
            thinkTimer = 0.0f;
            // markExplored runs first so that a pass completed by what is now in sight is counted
            // before the colonizers are sent out again by explore at the end of the round.
            markExplored();
            expand();
            buildShipYard();
            buildDefense();
            buildShips();
            attack();
            research();
            explore();
        }
    }

    private float getThinkInterval()
    {
        // Any level not listed thinks every 3 seconds.
        switch(game.difficulty)
        {
            case TRAINING:
                return 8.0f;
            case EASY:
                return 6.0f;
            case HARD:
                return 1.5f;
            default:
                return 3.0f;
        }
    }

    /**
     * The areas cover the world bounds in a grid; they are laid out on first use, once the
     * galaxy's size is known.
     */
    private LinkedList<ExploreArea> getAreas()
    {
        if(areas.size() == 0)
        {
            // worldBounds are half extents, since the grid runs from -x to +x. With x = 1000000
            // there are 10 columns, and their centres run from -900000 to 900000. Truncation can
            // widen the spacing: x = 250000 gives 2 columns 250000 apart. Math.max keeps at least
            // one area, at the centre of a small galaxy.
            int columns = Math.max(1, (int)(game.worldBounds.x * 2.0f / AREA_SPACING));
            int rows = Math.max(1, (int)(game.worldBounds.y * 2.0f / AREA_SPACING));
            for(int row = 0; row < rows; row++)
                for(int column = 0; column < columns; column++)
                    areas.add(new ExploreArea(new Vector2D(
                      -game.worldBounds.x + (column + 0.5f) * game.worldBounds.x * 2.0f / columns,
                      -game.worldBounds.y + (row + 0.5f) * game.worldBounds.y * 2.0f / rows)));
        }
        return areas;
    }

    /**
     * Areas this player can see count as explored in this pass; when all are, the next pass
     * starts.
     */
    private void markExplored()
    {
        boolean all = true;
        for(ExploreArea area : getAreas())
        {
            // canSeePoint is asked only about areas still unseen in this pass.
            if(area.explored != explorePass && canSeePoint(area.location))
                area.explored = explorePass;
            if(area.explored != explorePass)
                all = false;
        }

        if(all)
            explorePass++;
    }

    private LinkedList<SolarSystem> getKnownSystems()
    {
        // A copy taken under the lock, so callers can iterate and lock other lists without holding
        // viewedSystems.
        LinkedList<SolarSystem> result = new LinkedList<>();
        synchronized(viewedSystems)
        {
            for(Squad squad : viewedSystems)
                result.add(squad.system);
        }
        return result;
    }

    /**
     * One order a round, and no more open tasks than colonizers. What is short comes first: energy
     * (an extractor), then minerals while less than MIN_MINING a second is mined (a colony on the
     * planet yielding most for its cost and distance), then water (by the ship yard's use, once
     * one is built or wanted); else minerals. Minerals are never spent below what checkDefeat asks
     * for, and not on mineral colonies below a ship yard's cost while the player mines enough but
     * owns no yard (the capacity is no higher, so those wait for the yard).
     */
    private void expand()
    {
        // With 3 open tasks and 2 colonizers nothing is ordered; with equal counts one more may
        // be, so the queue can reach one task more than there are colonizers.
        if(taskQueue.size() > colonizers.size())
            return;

        float mining = getMiningRate();
        // Saving means enough is mined but no yard exists or is placed yet; mineral colonies must
        // then leave a yard's cost in the store.
        boolean saving = mining >= MIN_MINING && countUnitsOfType(Entity.SubType.SHIP_YARD) == 0 && !hasPendingShipYard();
        // Once a yard exists or is being saved for, water must cover one yard's use; otherwise
        // water is short only when its net rate is below zero.
        boolean waterShort = projectedResources.water.netRate() < (countUnitsOfType(Entity.SubType.SHIP_YARD) > 0 || saving ? ShipYard.getWaterUsage() : 0.0f);
        int[] order;
        // Energy comes first whenever less than SPARE_ENERGY a second is left over, even when
        // minerals and water are short too.
        if(projectedResources.energy.netRate() < SPARE_ENERGY)
            order = new int[] { ENERGY, MINERALS, WATER };
        else if(mining < MIN_MINING)
            order = new int[] { MINERALS, WATER };
        else if(waterShort)
            order = new int[] { WATER, MINERALS };
        else
            order = new int[] { MINERALS };

        for(int kind : order)
        {
            Entity best = chooseTarget(kind);
            if(best == null)
                continue;

            // ENERGY targets are stars (extractors); MINERALS and WATER targets are planets
            // (colonies).
            float cost = best instanceof Star ? ((Star)best).getExtractorCost(this) : ((Planet)best).getColonyCost(this);
            // With 100 minerals and a cost of 60, 40 remain, which is at least 25, so the order is
            // placed. When saving, a mineral colony needs the yard's cost to remain instead.
            if(spendableResources.minerals.amount - cost >= (saving && kind == MINERALS ? ShipYard.getCost() : MIN_MINERALS))
                enqueue(best);
            // The round ends at the first kind that has a target, afforded or not, so a later kind
            // never spends minerals that the first one is waiting for.
            return;
        }
    }

    /**
     * The free star (ENERGY) or planet yielding most minerals or water for its cost, nearer systems
     * first, in the known systems that are free or this player's and not recently attacked.
     */
    private Entity chooseTarget(int kind)
    {
        // Distances are measured from the average owned position, else from the first colonizer,
        // else from the origin.
        Vector2D home = averageOwnedPosition != null ? averageOwnedPosition : (colonizers.size() > 0 ? colonizers.getFirst().location : new Vector2D());
        Entity best = null;
        float bestValue = 0.0f;

        for(SolarSystem system : getKnownSystems())
        {
            // Systems of other players, and own or free systems attacked within the cooldown, are
            // passed over.
            if((system.owner != null && system.owner != this) || system.getSecondsSinceAttacked() < Player.attackCooldownSeconds)
                continue;

            // A system at home scores with near = 1; one 200000 away has near = 2, which halves
            // its value.
            float near = 1.0f + system.location.distance(home) / AREA_SPACING;
            if(kind == ENERGY)
            {
                float value = system.star.getEnergyProduction(this) / system.star.getExtractorCost(this) / near;
                // A star qualifies only with no extractor built and none already ordered by this
                // player.
                if(system.star.extractor == null && !hasBuildingOn(system.star) && (best == null || value > bestValue))
                {
                    best = system.star;
                    bestValue = value;
                }
                continue;
            }

            synchronized(system.planets)
            {
                for(Planet planet : system.planets)
                {
                    // Minerals count only while the planet has some left; planets yielding nothing
                    // are dropped by the yield > 0 test.
                    float yield = kind == WATER ? planet.getWaterProduction(this) :
                      (planet.getMineralsRemaining() > 0.0f ? planet.getMetalYield(this) : 0.0f);
                    float value = yield / planet.getColonyCost(this) / near;
                    if(planet.colony == null && yield > 0.0f && !hasBuildingOn(planet) && (best == null || value > bestValue))
                    {
                        best = planet;
                        bestValue = value;
                    }
                }
            }
        }
        return best;
    }

    /**
     * Minerals a second from this player's colonies and colony tasks on planets not yet mined out.
     */
    private float getMiningRate()
    {
        // Queued COLONIZE tasks count as mining already, so expand does not keep ordering mineral
        // colonies while earlier ones are still on their way.
        float rate = 0.0f;
        for(SolarSystem system : getKnownSystems())
            synchronized(system.planets)
            {
                for(Planet planet : system.planets)
                    if(planet.colony != null && planet.colony.owner == this && planet.getMineralsRemaining() > 0.0f)
                        rate += planet.getMetalYield(this);
            }

        synchronized(taskQueue)
        {
            for(Task task : taskQueue)
                if(task.type == Task.TaskType.COLONIZE && ((Planet)task.target).getMineralsRemaining() > 0.0f)
                    rate += ((Planet)task.target).getMetalYield(this);
        }
        return rate;
    }

    private boolean hasPendingShipYard()
    {
        for(SolarSystem system : getKnownSystems())
            if(system.owner == this && hasShipYardAt(system))
                return true;
        return false;
    }

    /**
     * One ship yard per three owned systems, placed in the most valuable owned system without one,
     * on a ring clear of its star and planets.
     */
    private void buildShipYard()
    {
        int owned = 0;
        SolarSystem best = null;
        for(SolarSystem system : getKnownSystems())
            if(system.owner == this)
            {
                owned++;
                if(!hasShipYardAt(system) && (best == null || system.getValue() > best.getValue()))
                    best = system;
            }

        int yards = countUnitsOfType(Entity.SubType.SHIP_YARD);
        // The first yard needs only its mineral cost. Later yards also need fewer than one yard
        // per three owned systems, and water covering another yard: 2 yards with 6 systems stop
        // here, while 2 yards with 7 systems go on.
        if(best == null || (yards > 0 && (yards * 3 >= owned || projectedResources.water.netRate() < ShipYard.getWaterUsage())) ||
          spendableResources.minerals.amount < ShipYard.getCost())
            return;

        // Twelve spots 30 degrees apart on a ring at 0.4 of the system's size are tried in turn.
        // The first spot where twice the yard's range clears the system's bodies is used; if none
        // does, no yard is ordered this round.
        for(int count = 0; count < 12; count++)
        {
            float angle = (float)(Math.PI * 2.0) * count / 12.0f;
            Vector2D location = new Vector2D((float)Math.cos(angle), (float)Math.sin(angle));
            location.scale(best.size * 0.4f);
            location.add(best.location);
            if(!best.isOverlapping(location, ShipYard.rangeFor(false) * 2.0f))
            {
                queueShipYard(location);
                return;
            }
        }
    }

    /**
     * Minerals to spare (a ship yard being built first) ring the system of a ship yard
     * with pylons, while there is the energy and water to run them.
     */
    private void buildDefense()
    {
        // Pylons wait for a yard, for their cost plus MIN_MINERALS, and for enough energy and
        // water rate to run them with SPARE_ENERGY left over.
        if(countUnitsOfType(Entity.SubType.SHIP_YARD) == 0 || spendableResources.minerals.amount < DefenseStation.buildCost() + MIN_MINERALS ||
          projectedResources.energy.netRate() < DefenseStation.getEnergyUsage() + SPARE_ENERGY || projectedResources.water.netRate() < DefenseStation.getWaterUsage())
            return;

        // One pylon a round, in the first owned yard system that has none.
        for(SolarSystem system : getKnownSystems())
            if(system.owner == this && hasShipYardAt(system) && !hasDefensePylonAt(system))
            {
                queueDefensePylon(system);
                return;
            }
    }

    /**
     * Two colonizers first (they carry out every build), then tanks and fighters in turn for the
     * first fleet (formed when there is none); one more colonizer for every two owned systems, at
     * most six, whenever that fleet is ready to attack.
     */
    private void buildShips()
    {
        if(countUnitsOfType(Entity.SubType.SHIP_YARD) == 0)
            return;

        // Ships need water (their price) when queued; an idle yard is switched off while water is
        // short, since it uses water too, and on again once there is some to spare.
        synchronized(ownedStructures)
        {
            for(Structure structure : ownedStructures)
            {
                // A toggle already on its way leaves the yard alone.
                if(!(structure instanceof ShipYard) || isEffectivelyActive(structure) == structure.isDeactivated())
                    continue;
                // An off yard is switched on once more than WATER_BUFFER water is stored. A
                // running yard is switched off only when stored water is below zero and countShips
                // reports none in it.
                if(structure.isDeactivated() ? spendableResources.water.amount > WATER_BUFFER :
                  spendableResources.water.amount < 0.0f && ((ShipYard)structure).countShips(Entity.SubType.NONE, null) == 0)
                    queueToggleActive(structure);
            }
        }

        int owned = 0;
        for(SolarSystem system : getKnownSystems())
            if(system.owner == this)
                owned++;

        // With 6 owned systems the cap is min(6, 5) = 5, so 3 colonizers and a ready fleet give a
        // fourth. A colonizer order ends the round, so no warship is queued alongside it.
        int count = countColonizers();
        if(count < 2 || (count < Math.min(6, 2 + owned / 2) && isFleetReady()))
        {
            queueColonizer(null);
            return;
        }

        Fleet fleet = null;
        synchronized(ownedFleets)
        {
            // Only the first fleet in the list is reinforced.
            if(ownedFleets.size() > 0)
                fleet = ownedFleets.getFirst();
        }

        if(fleet == null)
        {
            // hasPendingFormFleet stops a new form order from being queued every round while one
            // waits.
            if(!hasPendingFormFleet())
                queueFormFleet(getRallyPoint());
            return;
        }

        if(queueBuild(buildTanks ? Entity.SubType.TANK : Entity.SubType.FIGHTER, fleet))
            buildTanks = !buildTanks;
    }

    /**
     * The ships a fleet gathers before it attacks: fewer on harder levels.
     */
    private int getAttackSize()
    {
        switch(game.difficulty)
        {
            case TRAINING:
            case EASY:
                return 8;
            case HARD:
                return 4;
            default:
                return 6;
        }
    }

    private boolean isFleetReady()
    {
        synchronized(ownedFleets)
        {
            for(Fleet fleet : ownedFleets)
                if(fleet.ships.size() >= getAttackSize())
                    return true;
        }
        return false;
    }

    /**
     * A fleet big enough for the level goes for the nearest known system another player owns that
     * it is stronger than.
     */
    private void attack()
    {
        LinkedList<Fleet> ready = new LinkedList<>();
        synchronized(ownedFleets)
        {
            for(Fleet fleet : ownedFleets)
            {
                // A fleet in a system another player owns goes for its nearest structure, as a
                // player sends one by a tap there: the weapons reach only so far.
                SolarSystem system = fleet.localSystem;
                // A navigation order is queued only when the fleet's destination is not already
                // near that structure, so each round does not re-issue it.
                if(system != null && system.owner != null && system.owner != this && fleet.ships.size() > 0)
                {
                    Structure closest = findNearestStructure(system, fleet.location);
                    if(closest != null && !closest.location.isNear(fleet.destination))
                        queueNavigation(fleet, closest.location);
                }
                else if(fleet.ships.size() >= getAttackSize())
                    ready.add(fleet);
            }
        }

        // While no more ships can be had, a fleet of a few attacks with what it has.
        if(ready.size() == 0 && spendableResources.water.amount < Ship.getWaterUpkeep(Entity.SubType.TANK, this))
            synchronized(ownedFleets)
            {
                for(Fleet fleet : ownedFleets)
                    if(fleet.ships.size() >= 2)
                        ready.add(fleet);
            }

        for(Fleet fleet : ready)
        {
            // Fleet stages outside a system it is weaker than (its structures against the fleet's
            // defence, its ships against the fleet's attack), so only one it can take is chosen.
            SolarSystem target = null;
            synchronized(viewedSystems)
            {
                // The nearest of the systems that pass both strength tests is kept.
                for(Squad squad : viewedSystems)
                    if(squad.system.owner != null && squad.system.owner != this &&
                      squad.structureStrength <= fleet.getFormedDefense() && squad.shipStrength <= fleet.getFormedAttack() &&
                      (target == null || squad.system.location.distance(fleet.location) < target.location.distance(fleet.location)))
                        target = squad.system;
            }

            // A target is queued only when it differs from the fleet's current one.
            if(target != null && fleet.targetSystem != target)
                queueFleetTarget(fleet, target);
        }
    }

    /**
     * The structure of another player nearest to location in the system: a pylon, ship yard,
     * extractor or colony.
     */
    private Structure findNearestStructure(SolarSystem system, Vector2D location)
    {
        LinkedList<Structure> structures = new LinkedList<>();
        synchronized(system.structures)
        {
            structures.addAll(system.structures);
        }
        // The extractor and colonies may be null; the loop below drops those.
        structures.add(system.star.extractor);
        synchronized(system.planets)
        {
            for(Planet planet : system.planets)
                structures.add(planet.colony);
        }

        Structure result = null;
        for(Structure structure : structures)
            if(structure != null && structure.owner != this && !structure.isKilled() &&
              (result == null || structure.location.distance(location) < result.location.distance(location)))
                result = structure;
        return result;
    }

    /**
     * One doctrine, chosen once the economy runs: the mineral doctrine when the player owns more
     * systems than it has colonizers, the other otherwise.
     */
    private void research()
    {
        // Nothing is chosen in the first 60 seconds of game time, and nothing more once either
        // doctrine is held.
        if(hasDoctrine(Strategy.PRAGMAT) || hasDoctrine(Strategy.FORTO) || game.elapsedTime < 60.0f)
            return;

        int owned = 0;
        for(SolarSystem system : getKnownSystems())
            if(system.owner == this)
                owned++;

        addDoctrine(owned > colonizers.size() ? Strategy.PRAGMAT : Strategy.FORTO);
    }

    /**
     * Colonizers with nothing to do go exploring.
     */
    private void explore()
    {
        synchronized(colonizers)
        {
            // A colonizer is idle when it has no task and no fleet; each idle one is given an
            // EXPLORE task.
            for(Ship ship : colonizers)
                if(ship.task == null && ship.fleet == null)
                    ship.assignTask(new Task(this, Task.TaskType.EXPLORE));
        }
    }
}
