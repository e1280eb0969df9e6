package com.CyreLin.FinalFlightColonies.player;

import android.util.Log;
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
import com.CyreLin.util.Vector2D;
import java.util.Locale;

public class Player
{
    /**
     * The strictfp modifier on these types and methods keeps float arithmetic identical on every
     * device, so commands replayed on each side give the same results.
     */
    public strictfp enum Strategy
    {
        PRAGMAT,
        FORTO,
    }

    /**
     * GameOverUpdate stores these by ordinal, so only append new constants.
     */
    public strictfp enum EndReason
    {
        NONE,
        UNRECOVERABLE,
        SURRENDER,
        SURVIVE,
        DOMINATION,
    }

    public strictfp class Persona
    {
        public Strategy type;

        public Persona(Strategy newType) { type = newType; }

        /**
         * Every persona has weight 1 and no bonus.
         */
        public int getWeight() { return 1; }

        public float getBonus() { return 0f; }

        /**
         * A null type throws in the switch. A constant without a case returns null.
         */
        public String getName()
        {
            switch(type)
            {
            case PRAGMAT:
                return Player.this.game.renderer.resources.getString(R.string.pragmat);
            case FORTO:
                return Player.this.game.renderer.resources.getString(R.string.forto);
            }
            return null;
        }

        public String getDescription()
        {
            switch(type)
            {
            case PRAGMAT:
                return Player.this.game.renderer.resources.getString(R.string.pragmat_description);
            case FORTO:
                return Player.this.game.renderer.resources.getString(R.string.forto_description);
            }
            return null;
        }
    }

    public strictfp class CombatStats
    {
        public int built = 0;
        public int lost = 0;
        public int killed = 0;

        /**
         * The keys must match the ones load() reads.
         */
        public DataObject save(String name)
        {
            DataObject result = new DataObject(name);

            result.put("built", built);
            result.put("lost", lost);
            result.put("killed", killed);

            return result;
        }

        public void load(DataObject data) throws DataObject.JsonParseException, DataObject.BadFormatException
        {
            built = data.getInt("built");
            lost = data.getInt("lost");
            killed = data.getInt("killed");
        }
    }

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
     * Constants are stored by ordinal; add new ones only at the end.
     */
    strictfp enum UpdateType
    {
        NONE,
        COMMAND,
        ENTITY_ID_CHECK,
        LOCATION,
        HEALTH,
        BUILD,
        DESTROY,
        GAME_OVER,
        FRAMES_PER_SEND,
    }

    strictfp enum Phase
    {
        CREATE,
        COMPLETE,
    }

    abstract strictfp class Command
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
            // The kind is restored by ordinal, matching save(), so reordering or inserting
            // UpdateType constants changes the meaning of data already saved.
            kind = UpdateType.values()[data.getInt("T")];

            active = true;
        }

        DataObject save()
        {
            DataObject result = new DataObject("U");
            result.put("T", kind.ordinal());
            return result;
        }

        /**
         * Locale.US keeps the log format the same on every device.
         */
        void execute()
        {
            Log.v("Player", String.format(Locale.US, "%s Update Frame %d - Executing %s", getUserName(), frame,
              describe()));
        }
        abstract String describe();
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
        RESEARCH,
    }

    class CommandUpdate extends Command
    {
        CommandType type;
        Entity.SubType buildType;
        boolean cancel; // Only used for build commands
        Entity entity;
        Entity secondaryTarget; // Fleet for ship builds and fleet assignment, target for fleet target commands
        Vector2D location; // For navigation, location, fleet forming and build commands
        Strategy strategy;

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
                    // Tutorial steps are only advanced when a TutorialManager is present. In
                    // battle mode only colonizers advance the explore step.
                    if(settings != null)
                    {
                        if(game.mode == Game.GameMode.BATTLE)
                        {
                            if(entity.subType == Entity.SubType.COLONIZER)
                                settings.advance(TutorialManager.TutorialStep.BATTLE_EXPLORE);
                        }
                        else
                            settings.advance(TutorialManager.TutorialStep.EXPLORE);
                    }

                    // A null location clears the ship's task. The cast picks the Task overload of
                    // setTask.
                    if(location == null)
                        ((Ship) entity).setTask((Task) null);
                    else
                        ((Ship) entity).setTask(new Task(Player.this, Task.TaskType.TRAVEL, location));
                }
                else if(entity instanceof Fleet)
                {
                    if(settings != null && game.mode == Game.GameMode.BATTLE)
                    {
                        system = game.findSystemAt(location);
                        // The attack step counts only when the destination system belongs to
                        // another player.
                        if(system != null && system.owner != null && system.owner != Player.this)
                            settings.advance(TutorialManager.TutorialStep.BATTLE_ATTACK);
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
                    // A cancel goes through queueBuild instead of enqueue and does not advance the
                    // tutorial.
                    if(cancel)
                    {
                        queueBuild(Task.TaskType.SHIP_YARD, entity);
                        break;
                    }

                    if(settings != null)
                    {
                        if(game.mode == Game.GameMode.BATTLE)
                            settings.advance(TutorialManager.TutorialStep.BATTLE_BUILD_SHIP_YARD);
                        else
                            settings.advance(TutorialManager.TutorialStep.REQUEST_SHIP_YARD);
                    }

                    // The task gets a new Vector2D rather than this command's location instance.
                    enqueue(new Task(Player.this, Task.TaskType.SHIP_YARD, new Vector2D(this.location)));
                    break;
                case DEFENSE_PYLON:
                    if(cancel)
                    {
                        queueBuild(Task.TaskType.DEFENSE_PYLON, entity);
                        break;
                    }

                    enqueue(new Task(Player.this, Task.TaskType.DEFENSE_PYLON, entity));
                    break;
                case EXTRACTOR:
                    if(cancel)
                    {
                        queueBuild(Task.TaskType.EXTRACTOR, entity);
                        break;
                    }

                    if(settings != null)
                        settings.advance(TutorialManager.TutorialStep.REQUEST_EXTRACTOR);

                    enqueue(new Task(Player.this, Task.TaskType.EXTRACTOR, entity));
                    break;
                case COLONY:
                    if(cancel)
                    {
                        queueBuild(Task.TaskType.COLONIZE, entity);
                        break;
                    }

                    if(settings != null)
                        settings.advance(TutorialManager.TutorialStep.REQUEST_COLONY);

                    enqueue(new Task(Player.this, Task.TaskType.COLONIZE, entity));
                    break;
                case COLONIZER:
                    // A non-null entity is taken to be the ShipYard building the colonizer.
                    // Otherwise the colonizer is dispatched toward the army position with no
                    // fleet.
                    if(entity != null)
                        ((ShipYard) entity).hasShip(Entity.SubType.COLONIZER, null);
                    else
                        tryDispatch(Entity.SubType.COLONIZER, army, null);
                    break;
                case TANK:
                case FIGHTER:
                    // secondaryTarget must be a non-null Fleet, because its location and the fleet
                    // itself are both passed on.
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
                // A null target clears the fleet's target system. The cast selects the SolarSystem
                // overload.
                if(secondaryTarget == null)
                {
                    ((Fleet)entity).setTargetSystem((SolarSystem) null);
                    break;
                }

                ((Fleet)entity).setTargetSystem((SolarSystem) secondaryTarget);
                break;
            case FLEET_PREFERRED_TARGET:
                // Pushing null is kept distinct from a real target. The cast selects the Entity
                // overload.
                if(secondaryTarget == null)
                    ((Fleet)entity).pushState((Entity) null);
                else
                    ((Fleet)entity).pushState(secondaryTarget);
                break;
            case FORM_FLEET:
                // The new fleet starts at the given location and has that same spot as its
                // destination, so it does not move.
                fleet = new Fleet(Player.this);
                fleet.location.copyFrom(location);
                fleet.setDestination(location);
                game.addFleet(fleet);
                break;
            case REMOVE_FLEET:
                // Only an empty fleet is removed. A fleet that still has ships is left in place.
                if(((Fleet)entity).getTotalSize() == 0)
                    game.removeEntity(entity);
                break;
            case RESEARCH:
                Persona persona = new Persona(strategy);
                // getBonus() is always 0 in Persona, so the research cost here equals the doctrine
                // cost penalty.
                economy.minerals.amount -= persona.getBonus() + getDoctrineCostPenalty(strategy);
                doctrines.add(strategy);
                break;
            }
        }

        public strictfp void drawPreview(Renderer renderer, float zoom, boolean scaled)
        {
        	TextureSet texture;
            // Previews are drawn only for build commands of the highlighted player, and only when
            // there is a location or an entity to anchor them.
            if(!Player.this.highlighted || (location == null && entity == null) || type != CommandType.BUILD)
                return;

            switch(buildType)
            {
            case SHIP_YARD:
                texture = game.renderer.getTexture("icon_ship_yard");
                break;
            case DEFENSE_PYLON:
                // Pylon previews are drawn around the system, so entity must be a SolarSystem
                // here.
                DefenseStation.drawPylons((SolarSystem)entity, renderer, zoom);
                return;
            case EXTRACTOR:
                texture = game.renderer.getTexture("icon_extractor");
                break;
            case COLONY:
                texture = game.renderer.getTexture("icon_colony");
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
            // Extractor icons are raised by half of the entity's scaled size, and this uses entity
            // even when a location is set.
            if(buildType == Entity.SubType.EXTRACTOR)
                renderer.translate(0.0f, entity.getScaledSize(scaled) * 0.5f);
            // Dividing by zoom keeps the icon the same size on screen. For example, scale 2 at
            // zoom 4 gives 0.5 world units.
            renderer.scale(game.renderer.theme.getScale() / zoom);
            texture.drawForSize(renderer, (int)game.renderer.theme.getScale());
            renderer.popMatrix();
        }

        /**
         * Cancelled structure builds add back exactly what the matching build subtracted, so the
         * two calls must use the same cost source. Ship builds have no cancel branch: they always
         * spend the ship's mass in minerals and take one shipyard bay.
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
                resources.minerals.amount -= Ship.getMass(buildType, Player.this);
                resources.shipYardBaysUsed++;
                break;
            case EXTRACTOR:
                if(cancel)
                    resources.minerals.amount += ((Star)entity).getPowerCost(Player.this);
                else
                    resources.minerals.amount -= ((Star)entity).getPowerCost(Player.this);
                break;
            case COLONY:
                if(cancel)
                    resources.minerals.amount += ((Planet)entity).getColonyValue(Player.this);
                else
                    resources.minerals.amount -= ((Planet)entity).getColonyValue(Player.this);
                break;
            }
        }
    }

    strictfp class GameOverUpdate extends Command
    {
        boolean won;
        EndReason outcome;

        GameOverUpdate(boolean winGame, EndReason reason)
        {
            super();
            kind = UpdateType.GAME_OVER;
            won = winGame;
            outcome = reason;
            active = true;
        }

        GameOverUpdate(DataObject data) throws DataObject.JsonParseException, DataObject.BadFormatException
        {
            super(data);
            won = data.getBoolean("w");
            // The ordinal must be inside EndReason, or values() throws
            // ArrayIndexOutOfBoundsException.
            outcome = EndReason.values()[data.getInt("r")];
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

        FramesPerSendUpdate(int newFramesPerSend)
        {
            super();
            kind = UpdateType.FRAMES_PER_SEND;
            framesPerSend = newFramesPerSend;
            active = true;
        }

        /**
         * Private, so only code inside Player can rebuild this update from saved data.
         */
        private FramesPerSendUpdate(DataObject data) throws DataObject.JsonParseException, DataObject.BadFormatException
        {
            super(data);
            framesPerSend = data.getInt("framesPerSend");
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
            // The game only changes its send interval when this update executes, not when it is
            // created.
            game.setFramesPerSend(framesPerSend);
        }
    }

    private static Color highlightColor = new Color(1.0f, 0.8f, 0.2f, 1.0f);

    public static float minZoom = 10.0f;
    public static float maxRange = 30.0f;

    public Game game;
    public boolean highlighted;
    public Vector2D army;
    public final SynchronizedLinkedList<Ship> ships;
    public final SynchronizedLinkedList<Ship> tanks;
    public final SynchronizedLinkedList<Ship> fighters;
    public final SynchronizedLinkedList<Ship> colonies;
    public final SynchronizedLinkedList<Fleet> buildings2;
    public final SynchronizedLinkedList<Structure> planets;
    public final SynchronizedLinkedList<Structure> fleetsRetreating;
    protected final SynchronizedLinkedList<Strategy> doctrines;
    public final ColonyResources economy;
    private int frame;
    public boolean paused2;

    public int gameOverFighters;
    public int gameOverColonizers;
    public int playerId;

    float elapsed2;

    public boolean finished3;

    public boolean finished2;
    public TutorialManager settings;

    public TextureSet textures;

}
