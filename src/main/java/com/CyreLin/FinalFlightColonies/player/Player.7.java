package com.CyreLin.FinalFlightColonies.player;

import com.CyreLin.FinalFlightColonies.Game;
import com.CyreLin.FinalFlightColonies.R;
import com.CyreLin.FinalFlightColonies.buildings.DefenseStation;
import com.CyreLin.FinalFlightColonies.buildings.Entity;
import com.CyreLin.FinalFlightColonies.buildings.Fleet;
import com.CyreLin.FinalFlightColonies.buildings.Planet;
import com.CyreLin.FinalFlightColonies.buildings.Ship;
import com.CyreLin.FinalFlightColonies.buildings.ShipYard;
import com.CyreLin.FinalFlightColonies.buildings.SolarSystem;
import com.CyreLin.FinalFlightColonies.buildings.Star;
import com.CyreLin.FinalFlightColonies.buildings.Structure;
import com.CyreLin.render.Color;
import com.CyreLin.render.Renderer;
import com.CyreLin.render.TextureSet;
import com.CyreLin.util.DataObject;
import com.CyreLin.util.SynchronizedLinkedList;
import java.util.Locale;

public class Player
{
    public static float minZoom = 10.0f;
    public static float maxRange = 30.0f;
    private static Color highlightColor = new Color(1.0f, 0.8f, 0.2f, 1.0f); // Yellow
    public float elapsed;
    public TutorialManager settings;
    public Game game;
    public int playerId;
    public PersistentPlayer completedTasks;

    private float score;
    private float barScale;
    private float iconSpacing;
    private float blinkTimer;

    public boolean defeated; // Has been eliminated and doesn't do anything anymore except retreat
    public boolean dying;
    public int gameOverFighters;
    public EndReason endReason;
    public boolean finished;

    public final ColonyResources economy;
    public final ColonyResources credits;
    public final ColonyResources expense;
    public boolean active2;
    private float nextCollect;
    private float armyTimer;

    private float elapsedSeconds;
    private float ownershipTimer;

    protected final SynchronizedLinkedList<Task> buildings;
    public boolean paused2;

    public TextureSet camera;
    public boolean finished3;
    public boolean finished2;
    public boolean activeShipYards;
    public final SynchronizedLinkedList<Squad> fleets;
    public final SynchronizedLinkedList<Ship> ships;
    public final SynchronizedLinkedList<Ship> fighters;
    public final SynchronizedLinkedList<Ship> colonies;
    public final SynchronizedLinkedList<Fleet> buildings2;
    public final SynchronizedLinkedList<Structure> planets;
    public final SynchronizedLinkedList<Structure> fleetsRetreating;
    public CombatStats colonizerStats;
    public CombatStats combatStats;
    public CombatStats fighterStats;
    public float energyHigh;
    public float coins;

    public float gas;
    public float food2;
    protected final SynchronizedLinkedList<Command> commands;

    class FramesPerSendUpdate extends Command
    {
        int framesPerSend;

        FramesPerSendUpdate(int pFramesPerSend)
        {
            kind = UpdateType.FRAMES_PER_SEND;
            active = true;
            framesPerSend = pFramesPerSend;
        }

        /**
         * Rebuilds the command from saved data. The key must match the one written in save.
         */
        private FramesPerSendUpdate(DataObject dataObject) throws DataObject.JsonParseException, DataObject.BadFormatException
        {
            super(dataObject);
            framesPerSend = dataObject.getInt("framesPerSend");
        }

        @Override
        public strictfp DataObject save()
        {
            DataObject dataObject = super.save();
            dataObject.putInt("framesPerSend", framesPerSend);
            return dataObject;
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

    public strictfp class Label
    {
        String text;
        Color color;
        float size;

        public Label(String pText, Color pColor, float pSize)
        {
            text = pText;
            color = pColor;
            size = pSize;
        }
    }

    /**
     * GameOverUpdate saves these by ordinal, so reordering or inserting values changes what
     * existing saves load as. Append new values at the end only.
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
     * Built, lost and killed counts for one unit category. The keys in save and load must stay
     * identical.
     */
    public strictfp class CombatStats
    {
        public int built;
        public int lost;
        public int killed;

        public CombatStats()
        {
            built = 0;
            lost = 0;
            killed = 0;
        }

        public DataObject save(String name)
        {
            DataObject dataObject = new DataObject(name);

            dataObject.putInt("built", built);
            dataObject.putInt("lost", lost);
            dataObject.putInt("killed", killed);

            return dataObject;
        }

        public void load(DataObject dataObject) throws DataObject.JsonParseException, DataObject.BadFormatException
        {
            built = dataObject.getInt("built");
            lost = dataObject.getInt("lost");
            killed = dataObject.getInt("killed");
        }
    }

    /**
     * Scales the score by difficulty and truncates toward zero. A score of 100 gives 25 on
     * TRAINING, 50 on EASY, 200 on HARD and 100 otherwise. A score of -5 on TRAINING gives -1.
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

    public strictfp float getCredits()
    {
        return score;
    }

    /**
     * Ignored once defeated. Resetting elapsedSeconds restarts the 8 s bar pulse in update. The
     * sound plays only for the local player, and only when sounds exist.
     */
    public strictfp void addCredits(SolarSystem system)
    {
        if(!defeated)
        {
            if(this == game.localPlayer && game.sounds != null)
                game.sounds.play(R.raw.sound_coins);
            score += system.getValue();
            elapsedSeconds = 0.0f;
        }
    }

    /**
     * Also ignored once defeated, and also restarts the bar pulse.
     */
    public strictfp void removeCredits(SolarSystem system)
    {
        if(!defeated)
        {
            // Subtracting from score doesn't have a sound effect
            score -= system.getValue();
            elapsedSeconds = 0.0f;
        }
    }

    /**
     * Ends the game as UNRECOVERABLE in two cases. The first is when the player has no colonizers
     * and no ship yards. The second is when minerals are below 25 and no qualifying planet has
     * minerals left. A qualifying planet has a colony or one of this player's buildings, in a
     * system owned by this player or unowned with one of its buildings.
     */
    private strictfp void checkDefeat()
    {
        if(!defeated)
        {
            if(countOfType(Entity.SubType.COLONIZER) == 0 && countUnitsOfType(Entity.SubType.SHIP_YARD) == 0)
                endGame(false, EndReason.UNRECOVERABLE);
            else if(economy.minerals.amount < 25)

            {
                boolean found = false;

                // Locks game.systems and then each system's planets. Taking the same two locks in
                // the opposite order elsewhere could deadlock.
                synchronized(game.systems)
                {
                    for(SolarSystem system : game.systems)
                    {
                        if((system.owner == null && hasBuildingIn(system)) || (system.owner != null && system.owner == this))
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

                            // The inner break only leaves the planet loop, so this one is needed
                            // to leave the system loop as well.
                            if(found)
                                break;
                        }
                    }
                }

                if(!found)
                    endGame(false, EndReason.UNRECOVERABLE);
            }
        }
    }

    /**
     * Runs at most once a second, only for the local player and only while unpaused. While paused,
     * armyTimer keeps growing, so the first unpaused frame runs immediately.
     */
    private strictfp void updateTask()
    {
        if(armyTimer < 1.0f || game.paused || game.localPlayer != this)
            return; // Checked at most once a second, for the local player only
        armyTimer = 0.0f;

        if(settings != null)
        {
            // A finished tutorial is recorded as disabled for its mode so it never restarts, and
            // settings is cleared.
            if(settings.isFinished())
            {
                // Tutorial finished, remember it as done
                completedTasks.disableTutorial(settings.getMode());
                settings = null;
            }
            else
            {
                switch(settings.getStep())
                {
                    case COLLECT_SHIP_YARD_MINERALS:
                        if(economy.minerals.amount >= ShipYard.getCost())
                        {
                            settings.advance(TutorialManager.TutorialStep.COLLECT_SHIP_YARD_MINERALS);
                        }
                        break;
                    case WAIT_FOR_SHIP_YARD_CONSTRUCTION:
                        if(activeShipYards)
                            settings.advance(TutorialManager.TutorialStep.WAIT_FOR_SHIP_YARD_CONSTRUCTION);
                        break;
                    case CHOOSE_SHIP_YARD_SYSTEM:
                        if(game.shipYardSystem != null && game.shipYardSystem.owner == this)
                            settings.advance(TutorialManager.TutorialStep.CHOOSE_SHIP_YARD_SYSTEM);
                        break;
                }
            }
        }
        else
        {
            // The BASIC tutorial can only start within the first 2 s of game time. The FLEET
            // tutorial needs more than 180 s, at least 5 units and a mineral net rate above 10. It
            // then skips ahead to the step matching the ship yard state.
            if(game.elapsedTime < 2.0f && !completedTasks.isTutorialDisabled(TutorialManager.TutorialMode.BASIC))
                settings = new TutorialManager(game.galaxy.getView(), game.screenSize, TutorialManager.TutorialMode.BASIC);
            else if(game.elapsedTime > 180.0f && !completedTasks.isTutorialDisabled(TutorialManager.TutorialMode.FLEET) && !finished3 &&
              getUnitCount() >= 5 && economy.minerals.netRate() > 10)
            {
                settings = new TutorialManager(game.galaxy.getView(), game.screenSize, TutorialManager.TutorialMode.FLEET);

                if(activeShipYards)
                    settings.setStep(TutorialManager.TutorialStep.FLEET_BUTTONS);
                else if(finished2)
                    settings.setStep(TutorialManager.TutorialStep.WAIT_FOR_SHIP_YARD_CONSTRUCTION);
            }
        }
    }

    /**
     * Runs only for a defeated player. A dying player is marked finished at once. Otherwise, at
     * most every 0.5 s and only while the galaxy has no pending action, it destroys exactly one
     * item per tick, in this order: structures, then the extractor, then colonies in each owned
     * system, then ships. After that it queues removal of every fleet in one pass, releases
     * squads, and marks the player finished. Each return after a destroy is what spaces the
     * removals out. Dropping one would tear down everything in a single tick.
     */
    private strictfp void updateRetreat()
    {
        // Check for the player to retreat
        if(defeated)
        {
            if(dying)
                finished = true;
            else if(ownershipTimer > 0.5f && game.galaxy.getPendingAction() == null)
            {
                // One at a time, slowly remove player's structures
                ownershipTimer = 0.0f;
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

                synchronized(ships)
                {
                    for(Ship ship : ships)
                    {
                        if(!ship.isKilled())
                        {
                            // The cast makes the null argument resolve to the Player-typed destroy
                            // overload.
                            ship.destroy((Player)null, false);
                            return;
                        }
                    }
                }

                synchronized(buildings2)
                {
                    for(Fleet fleet : buildings2)
                        queueRemoveFleet(fleet);
                }

                // Nothing left to destroy, we're done
                for(Player player : game.players)
                {
                    if(player != this)
                    {
                        synchronized(player.fleets)
                        {
                            for(Squad squad : player.fleets)
                                if(squad.owner == this)
                                    squad.owner = null;
                        }
                    }
                }

                finished = true;
            }
        }
    }

    /**
     * Rebuilds the projected resources in expense from economy. It runs when active2 is set or
     * when at least one second has passed since the last run. Queued BUILD commands are applied
     * first, then tasks in progress. Then the ShipYard and DefenseStation values subtracted for
     * queued builds are added back for owned structures that are unconstructed, need repair or are
     * unpowered.
     */
    private strictfp void updateResources()
    {
        if(!active2 && nextCollect < 1.0f)
            return;

        // Resource Management
        int count = 0;

        synchronized(planets)
        {
            for(Structure structure : planets)
                if(structure instanceof ShipYard)
                    count += ((ShipYard)structure).getBayCount();
        }

        economy.shipYardBays = count;
        credits.shipYardBays = count;

        // Adjust output amount for resource commands
        expense.copyFrom(economy);

        synchronized(commands)
        {
            for(Command command : commands)
            {
                if(!(command instanceof CommandUpdate) || ((CommandUpdate)command).type != CommandType.BUILD)
                    continue;

                switch(((CommandUpdate)command).buildType)
                {
                    case SHIP_YARD:
                        // Energy
                        expense.energy.usage -= ShipYard.getHighlightWidth();
                        expense.water.usage -= ShipYard.initFields();
                        break;
                    case DEFENSE_PYLON:
                        // Energy
                        expense.energy.usage -= DefenseStation.initFields();
                        expense.water.usage -= DefenseStation.hullDamping();
                        break;
                    case TANK:
                        expense.water.usage += Ship.getPrice(Entity.SubType.TANK, this);
                        break;
                    case FIGHTER:
                        expense.water.usage += Ship.getPrice(Entity.SubType.FIGHTER, this);
                        break;
                    case EXTRACTOR:
                        // A cancel command applies exactly the opposite signs of a build, so it
                        // undoes that build's share of the projection.
                        if(((CommandUpdate)command).cancel)
                        {
                            // Minerals
                            expense.minerals.amount += ((Star)((CommandUpdate)command).entity).getPowerCost(this);
                            // Energy
                            expense.energy.production -= ((Star)((CommandUpdate)command).entity).getYield(this);
                            expense.water.usage -= ((Star)((CommandUpdate)command).entity).getResourceRate(this);
                        }
                        else
                        {
                            // Minerals
                            expense.minerals.amount -= ((Star)((CommandUpdate)command).entity).getPowerCost(this);
                            // Energy
                            expense.energy.production += ((Star)((CommandUpdate)command).entity).getYield(this);
                            expense.water.usage += ((Star)((CommandUpdate)command).entity).getResourceRate(this);
                        }
                        break;
                    case COLONY:
                        if(((CommandUpdate)command).cancel)
                        {
                            // Minerals
                            expense.minerals.amount += ((Planet)((CommandUpdate)command).entity).getColonyValue(this);

                            // Mineral production is projected only while the planet still has
                            // minerals remaining.
                            if(((Planet)((CommandUpdate)command).entity).getMineralsRemaining() > 0.0f)
                                expense.minerals.production -= ((Planet)((CommandUpdate)command).entity).getMetalYield(this);

                            expense.energy.usage -= ((Planet)((CommandUpdate)command).entity).getFoodYield(this);
                            expense.water.usage -= ((Planet)((CommandUpdate)command).entity).getEnergyYield(this);
                        }
                        else
                        {
                            // Minerals
                            expense.minerals.amount -= ((Planet)((CommandUpdate)command).entity).getColonyValue(this);

                            if(((Planet)((CommandUpdate)command).entity).getMineralsRemaining() > 0.0f)
                                expense.minerals.production += ((Planet)((CommandUpdate)command).entity).getMetalYield(this);

                            expense.energy.usage += ((Planet)((CommandUpdate)command).entity).getFoodYield(this);
                            expense.water.usage += ((Planet)((CommandUpdate)command).entity).getEnergyYield(this);
                        }
                        break;
                }
            }
        }

        // Adjust output of structures in production
        synchronized(buildings)
        {
            for(Task task : buildings)
                expense.applyEffect(task);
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
                                    expense.energy.usage += ShipYard.getHighlightWidth();
                                    expense.water.usage += ShipYard.initFields();
                                    break;
                                case DEFENSE_PYLON:
                                    // Only a DefenseStation whose index is 1 is counted here.
                                    if(((DefenseStation)structure).index == 1)
                                    {
                                        // Energy
                                        expense.energy.usage += DefenseStation.initFields();
                                        expense.water.usage += DefenseStation.hullDamping();
                                    }
                                    break;
                            }
                        }
                    }
                }

                // Energy/Star Extraction
                Star star = system.star;

                if(star.extractor != null && (!star.extractor.isConstructed() || star.extractor.needsRepair() || !star.extractor.isPowered()))
                    expense.consume(star.extractor.resources, 0.0f);

                synchronized(system.planets)
                {
                    for(Planet planet : system.planets)
                    {
                        Structure colony = planet.colony;

                        if(colony != null && (!colony.isConstructed() || colony.needsRepair() || !colony.isPowered()))
                            expense.consume(colony.resources, planet.getMineralsRemaining());
                    }
                }
            }
        }

        // Both triggers are reset, so the next run waits another full second unless active2 is set
        // again.
        nextCollect = 0.0f;
        active2 = false;
    }

    /**
     * Runs once per 60 s of accumulated time. Subtracting 60 keeps the remainder, so 61.5 s leaves
     * 1.5 s and no time is lost. A backlog of, say, 130 s is worked off one minute per call. It
     * keeps the peak energy production in energyHigh and the peak water production in gas, and
     * adds each minute's production into coins and food2.
     */
    private strictfp void updateStatistics()
    {
        // Statistics
        if(elapsed < 60.0f)
            return; // Every minute
        elapsed -= 60.0f;

        if(credits.energy.production > energyHigh)
            energyHigh = credits.energy.production;

        if(credits.water.production > gas)
            gas = credits.water.production;

        coins += credits.energy.production;
        food2 += credits.water.production;
    }

    /**
     * All timers advance before any sub-update runs, so each sub-update sees this frame's time.
     */
    public strictfp void update(float secondsPassed)
    {
        armyTimer += secondsPassed;
        elapsed2 += secondsPassed;
        fleetTimer += secondsPassed;
        buildTimer += secondsPassed;
        elapsedSeconds += secondsPassed;
        ownershipTimer += secondsPassed;
        blinkTimer += secondsPassed;
        nextCollect += secondsPassed;
        elapsed += secondsPassed;

        // Toggles highlighted every 0.5 s. Resetting to zero drops any overshoot past 0.5.
        if(blinkTimer > 0.5f)
        {
            blinkTimer = 0.0f;
            highlighted = !highlighted;
        }

        // For 8 s after a credit change, barScale bounces between 1 and 3 at a rate of iconSpacing
        // per second. The direction flips at each bound. After that it rests at 1, ready to start
        // upward.
        if(elapsedSeconds < 8.0f)
        {
            if(barScale >= 3.0f)
                iconSpacing = -Math.abs(iconSpacing);
            else if(barScale <= 1.0f)
                iconSpacing = Math.abs(iconSpacing);
            barScale += iconSpacing * secondsPassed;
        }
        else
        {
            barScale = 1.0f;
            iconSpacing = Math.abs(iconSpacing);
        }

        updateStatistics();
        updateRetreat();
        updateTask();
        updateLabels(secondsPassed);
        updateVisibility(secondsPassed);
        updateFleets(secondsPassed);
        updateResources();

        synchronized(fleets)
        {
            for(Squad squad : fleets)
            {
                squad.secondsSinceUpdate += secondsPassed;

                // Remove ownership over squad if its system is no longer owned by this player
                if(squad.owner == this && squad.system.owner != this)
                    squad.owner = null;

                // Keeps fleetTimer at the shortest time since any squad system owned by this
                // player was attacked. Because of the increment above, it measures time since the
                // latest attack.
                if(squad.system.owner == this)
                    fleetTimer = Math.min(fleetTimer, squad.system.getSecondsSinceAttacked());
            }
        }

        // Update ships of this player
        synchronized(ships)
        {
            for(Ship ship : ships)
            {
                ship.updateAnimation(secondsPassed);
                buildTimer = Math.min(buildTimer, ship.getSecondsSinceAttackedValue());
            }

            // Ships queued in colonies are removed from ships and from their per-type list only
            // after iteration over ships ends. Removing them during that loop would modify the
            // list being iterated. The queue is then cleared so each ship is removed once.
            synchronized(colonies)
            {
                for(Ship ship : colonies)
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

                colonies.clear();
            }
        }

        synchronized(buildings2)
        {
            for(Fleet fleet : buildings2)
                fleet.updateAnimation(secondsPassed);
        }

        economy.water.addAmount(secondsPassed, colonizerCount * Ship.getPrice(Entity.SubType.COLONIZER, this));
        credits.water.addAmount(secondsPassed, colonizerCount * Ship.getPrice(Entity.SubType.COLONIZER, this));

        // Update planetary structures of this player
        synchronized(planets)
        {
            for(Structure structure : planets)
            {
                structure.updateAnimation(secondsPassed);
                buildTimer = Math.min(buildTimer, structure.getSecondsSinceAttackedValue());
            }

            // Remove any retreated planets
            planets.removeAll(fleetsRetreating);
            fleetsRetreating.clear();
        }

        // A defeated player skips centroids, describe and the defeat check, so checkDefeat cannot
        // end the game twice.
        if(!defeated)
        {
            if(isActive())
            {
                updateCentroids(secondsPassed);
                describe();
                checkDefeat();
            }
        }

        economy.commitAll();
    }

    /**
     * Draws only unfinished tasks that have a target location. With no current system, every task
     * is drawn and the flag passed is true. Otherwise only tasks inside the system radius are
     * drawn. Pending and executing commands are previewed alike.
     */
    public strictfp void draw(Renderer renderer, float secondsPassed, SolarSystem currentSystem)
    {
        synchronized(buildings)
        {
            for(Task task : buildings)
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

    strictfp enum CommandType
    {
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

    strictfp enum Phase
    {
        CREATE,
        COMPLETE
    }

    strictfp class GameOverUpdate extends Command
    {
        boolean won;
        EndReason outcome;

        GameOverUpdate(boolean pWon, EndReason pOutcome)
        {
            kind = UpdateType.GAME_OVER;
            active = true;
            won = pWon;
            outcome = pOutcome;
        }

        GameOverUpdate(DataObject dataObject) throws DataObject.JsonParseException, DataObject.BadFormatException
        {
            super(dataObject);
            won = dataObject.getBoolean("w");
            // An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException.
            outcome = EndReason.values()[dataObject.getInt("r")];
        }

        @Override
        strictfp DataObject save()
        {
            DataObject dataObject = super.save();
            dataObject.putBoolean("w", won);
            dataObject.putInt("r", outcome.ordinal());
            return dataObject;
        }

        @Override
        public strictfp String describe()
        {
            return won ? String.format(Locale.getDefault(), "Game Over : Win %s", outcome.name()) :
              String.format(Locale.getDefault(), "Game Over : Lose %s", outcome.name());
        }

        @Override
        strictfp void execute()
        {
            super.execute();

            finishGame(won, outcome);
        }
    }
}
