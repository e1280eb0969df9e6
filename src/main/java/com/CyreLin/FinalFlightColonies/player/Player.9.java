package com.CyreLin.FinalFlightColonies.player;

import android.util.Log;
import com.CyreLin.FinalFlightColonies.Game;
import com.CyreLin.FinalFlightColonies.R;
import com.CyreLin.FinalFlightColonies.buildings.DefenseStation;
import com.CyreLin.FinalFlightColonies.buildings.Defensible;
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
import com.CyreLin.util.AngleUtil;
import com.CyreLin.util.DataObject;
import com.CyreLin.util.SynchronizedHashSet;
import com.CyreLin.util.SynchronizedHashtable;
import com.CyreLin.util.SynchronizedLinkedList;
import com.CyreLin.util.Vector2D;
import java.util.Locale;

/**
 * strictfp makes float arithmetic give the same results on every JVM, so positions and health
 * compared between players' copies of the game agree bit for bit.
 */
public strictfp class Player
{
    public static float minZoom = 10.0f, maxRange = 30.0f;
    private static Color highlightColor = new Color(1.0f, 0.8f, 0.2f, 1.0f);

    // IDs of ships already corrected, and reference updates by entity ID used to correct drift
    private final SynchronizedHashSet<Integer> framesSent;
    private SynchronizedHashtable<Integer, LocationUpdate> colonyMoves;
    private SynchronizedHashtable<Integer, HealthUpdate> colonyAttacks;

    public static enum Strategy { PRAGMAT, FORTO }

    abstract strictfp class Command
    {
        UpdateType kind;
        boolean active;

        Command()
        {
            kind = UpdateType.NONE;
            active = true;
        }

        Command(DataObject update) throws DataObject.JsonParseException, DataObject.BadFormatException
        {
            // An ordinal outside UpdateType throws ArrayIndexOutOfBoundsException, not one of the
            // DataObject exceptions.
            kind = UpdateType.values()[update.getInt("T")];
            active = true;
        }

        DataObject save()
        {
            DataObject retValue = new DataObject("U");
            retValue.put("T", kind.ordinal());
            return retValue;
        }

        abstract String describe();

        void execute()
        {
            Log.v("Player", String.format(Locale.US, "%s Update Frame %d - Executing %s", getUserName(), frame, describe()));
        }
    }

    /**
     * Saved by ordinal under "s" in BuildUpdate, so the order must stay fixed.
     */
    static enum Phase
    {
        CREATE,
        COMPLETE
    }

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
            // A COMPLETE update starts inactive; only CREATE updates start active.
            active = newAction != Phase.COMPLETE;
            action = newAction;
            buildType = newBuildType;
            target = newTarget;
            location = newLocation;
        }

        private BuildUpdate(DataObject update) throws DataObject.JsonParseException, DataObject.InvalidValueException, DataObject.BadFormatException
        {
            super(update);
            action = Phase.values()[update.getInt("s")];
            if(update.has("t"))
                buildType = Entity.SubType.values()[update.getInt("t")];
            else
                buildType = null;
            if(update.has("l"))
                location = new Vector2D(update.getObject("l"));
            else
                location = null;
            // A saved target must still exist. A COMPLETE update also needs it to be Defensible,
            // because execute casts it without checking.
            if(update.has("e"))
            {
                target = game.getEntity(update.getInt("e"));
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
            // Absent optional fields are left out, and loading turns each missing key back into
            // null.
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

            // CREATE assumes buildType is set, and COMPLETE assumes target is set.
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

        @Override
        public strictfp void execute()
        {
            super.execute();
            switch(action)
            {
                case CREATE:
                    // Each case casts target to the type its build needs: SolarSystem for pylons,
                    // Star for extractors, Planet for colonies.
                    switch(buildType)
                    {
                        case SHIP_YARD:
                            if(ShipYard.tryBuild(Player.this, location))
                            {
                                if(settings != null)
                                    settings.advance(TutorialManager.TutorialStep.PENDING_SHIP_YARD);
                                // The deploy sound is queued only when game.canPlace accepts the
                                // spot; the message is added either way.
                                if(game.canPlace(location))
                                    game.tasks.add(Task.soundDeploy);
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
                                if(settings != null)
                                    settings.advance(TutorialManager.TutorialStep.BUILD_EXTRACTOR);
                                if(game.canPlace(target))
                                    game.tasks.add(Task.soundDeploy);
                                addMessage(String.format(Locale.getDefault(), "%s @extractor %s %s", game.assets.resources.getString(R.string.deployed), game.assets.resources.getString(R.string.on), target.name));
                            }
                            else
                                economy.minerals.amount += ((Star)target).getPowerCost(Player.this);
                            break;
                        case COLONY:
                            if(((Planet)target).tryColonize(Player.this))
                            {
                                if(settings != null)
                                    settings.advance(TutorialManager.TutorialStep.BUILD_COLONY);
                                if(game.canPlace(target))
                                    game.tasks.add(Task.soundDeploy);
                                addMessage(String.format(Locale.getDefault(), "%s @colony %s %s", game.assets.resources.getString(R.string.deployed), game.assets.resources.getString(R.string.on), target.name));
                            }
                            else
                                economy.minerals.amount += ((Planet)target).getColonyValue(Player.this);
                            break;
                    }
                    break;
                case COMPLETE:
                    ((Defensible)target).construct(true);
                    break;
            }
        }

        public strictfp void draw(Renderer renderer, float scale, boolean hide)
        {
            // Only highlighted CREATE updates that have a location or a target draw a preview.
            if(highlighted && (location != null || target != null) && action == Phase.CREATE)
            {
                TextureSet texture;

                switch(buildType)
                {
                    case SHIP_YARD:
                        texture = game.assets.getTexture("icon_ship_yard");
                        break;
                    case DEFENSE_PYLON:
                        // Pylons draw their own preview and return before the matrix push, so no
                        // pop is needed.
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
                // The extractor icon is shifted by half the target's scaled size from its centre.
                if(buildType == Entity.SubType.EXTRACTOR)
                    renderer.translate(0.0f, target.getScaledSize(hide) * 0.5f);
                // Zoom over scale gives the icon factor; for example zoom 20 at scale 10 draws it
                // at 2x.
                renderer.scale(game.assets.camera.getZoom() / scale);
                texture.drawForSize(renderer, (int)game.assets.camera.getZoom());
                renderer.popMatrix();
            }
        }
    }

    strictfp class LocationUpdate extends Command
    {
        Ship ship;
        Vector2D position;
        Vector2D velocity;
        float heading;

        /**
         * Snapshots the ship's current state into new vectors, so later movement of the ship does
         * not change this update.
         */
        LocationUpdate(Ship newShip)
        {
            super();
            kind = UpdateType.LOCATION;
            active = false;

            ship = newShip;
            position = new Vector2D(ship.location);
            velocity = new Vector2D(ship.velocity);
            heading = ship.orientation;
        }

        LocationUpdate(DataObject update) throws DataObject.JsonParseException, DataObject.InvalidValueException, DataObject.BadFormatException
        {
            super(update);
            position = new Vector2D(update.getObject("l"));
            velocity = new Vector2D(update.getObject("v"));
            heading = update.getFloat("o");
            Entity entity = game.getEntity(update.getInt("e"));
            // A missing entity leaves ship null rather than failing the load; describe and execute
            // handle a null ship. An entity that is not a Ship fails the load.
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
            // Applies only when a reference update exists for this ship and the ship has not been
            // corrected yet.
            if(ship != null && !framesSent.contains(ship.getId()) && colonyMoves != null && colonyMoves.containsKey(ship.getId()))
            {
                LocationUpdate correctLocation = colonyMoves.get(ship.getId());

                // The gap between this update and the reference is added to the ship. For example,
                // position (100, 50) against reference (98, 50) moves the ship by (2, 0) and logs
                // at info level.
                Vector2D difference = position.minus(correctLocation.position);
                ship.location.add(difference);
                // Gaps over 50 are logged as errors and gaps over 1 as info; smaller ones are
                // corrected without logging.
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

                float floatDifference = heading - correctLocation.heading;
                // The heading is normalized after the shift so it stays in AngleUtil's range.
                ship.orientation = AngleUtil.normalize(ship.orientation + floatDifference);
                // Heading gaps over 1.0 are errors and gaps over 0.2 are info.
                if(Math.abs(floatDifference) > 1.0f)
                    Log.e("Player", String.format(Locale.US, "Orientation difference of %.2f for %s's %s (%d)", floatDifference, getUserName(), ship.name, ship.getId()));
                else if(Math.abs(floatDifference) > 0.2f)
                    Log.i("Player", String.format(Locale.US, "Orientation difference of %.2f for %s's %s (%d)", floatDifference, getUserName(), ship.name, ship.getId()));

                // Marks the ship so later executes skip it.
                framesSent.add(ship.getId());
            }
        }
    }

    /**
     * Ordinals are saved under "T" and read back by index, so append new types at the end;
     * reordering or removing one changes what saved and received updates decode to.
     */
    static enum UpdateType
    {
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

    static enum CommandType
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

    strictfp class CommandUpdate extends Command
    {
        CommandType type;
        Entity.SubType buildType;
        Vector2D location;
        Entity entity;
        Entity secondaryTarget;
        Strategy strategy;
        boolean cancel;

        /**
         * A new Vector2D is built from target instead of keeping the caller's instance.
         */
        private CommandUpdate(CommandType newCommand, Entity.SubType newBuildType, Entity newEntity, Entity newSecondaryTarget, Vector2D target, boolean shouldCancel)
        {
            super();
            kind = UpdateType.COMMAND;
            active = true;

            type = newCommand;
            buildType = newBuildType;
            entity = newEntity;
            secondaryTarget = newSecondaryTarget;
            location = new Vector2D(target);
            cancel = shouldCancel;
            strategy = null;
        }

        /**
         * Research commands carry only a strategy; entity, target and location stay null.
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
    }

    // Checks that the next entity ID matches the one the sender had
    strictfp class EntityIdCheckUpdate extends Command
    {
        int entityId;

        EntityIdCheckUpdate()
        {
            super();
            kind = UpdateType.ENTITY_ID_CHECK;
            entityId = Entity.getNextId();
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

            // On a mismatch, entities are resynced. Unless the profile is locked, the out-of-sync
            // notice is posted and the player leaves.
            if(entityId != Entity.getNextId())
            {
                Log.e("Player", String.format(Locale.US, "Entity IDs out of sync : %d should be %d", Entity.getNextId(), entityId));
                game.resyncEntities();

                if(!isProfileLocked())
                {
                    game.messages.addMessage(String.format(Locale.US, "%s @user_%d %s %s", game.assets.resources.getString(R.string.multiplayer_ids_out_of_sync_with), playerId, color.toHex(), getUserName()));
                    leave();
                }
            }
        }
    }

    strictfp class HealthUpdate extends Command
    {
        Defensible entity;
        float health;
        float shield;

        /**
         * Stores hull and shield as fractions taken when the update is built; it starts inactive.
         */
        HealthUpdate(Defensible newEntity)
        {
            super();
            kind = UpdateType.HEALTH;
            active = false;

            entity = newEntity;

            health = entity.getHullFraction();
            shield = entity.getShieldFraction();
        }

        private HealthUpdate(DataObject update) throws DataObject.JsonParseException, DataObject.InvalidValueException, DataObject.BadFormatException
        {
            super(update);
            Entity e = game.getEntity(update.getInt("e"));
            // A missing entity leaves entity null and the correction is skipped. One that is not
            // Defensible fails the load.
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

            // Unlike location corrections, nothing records that this ran, so each execute with a
            // reference present applies the difference again.
            if(entity != null && colonyAttacks != null && colonyAttacks.containsKey(entity.getId()))
            {
                HealthUpdate correctHealth = colonyAttacks.get(entity.getId());

                // For example, health 0.8 against reference 0.6 passes 0.2 to addHull.
                float difference = health - correctHealth.health;
                entity.addHull(difference);

                difference = shield - correctHealth.shield;
                entity.addShield(difference);
            }
        }
    }

    // Ends the game for this player with a win or a loss
    strictfp class GameOverUpdate extends Command
    {
        boolean won;
        EndReason outcome;

        GameOverUpdate(boolean winner, EndReason reason)
        {
            super();
            kind = UpdateType.GAME_OVER;
            active = true;
            won = winner;
            outcome = reason;
        }

        GameOverUpdate(DataObject update) throws DataObject.JsonParseException, DataObject.BadFormatException
        {
            super(update);
            won = update.getBoolean("w");
            outcome = EndReason.values()[update.getInt("r")];
        }

        @Override
        DataObject save()
        {
            DataObject retValue = super.save();
            retValue.put("w", won);
            retValue.put("r", outcome.ordinal());
            return retValue;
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
            // Ends the game with the stored result and reason.
            finishGame(won, outcome);
        }
    }

    strictfp class FramesPerSendUpdate extends Command
    {
        int framesPerSend;

        FramesPerSendUpdate(int newFramesPerSend)
        {
            super();
            kind = UpdateType.FRAMES_PER_SEND;
            active = true;

            framesPerSend = newFramesPerSend;
        }

        private FramesPerSendUpdate(DataObject update) throws DataObject.JsonParseException, DataObject.BadFormatException
        {
            super(update);
            framesPerSend = update.getInt("framesPerSend");
        }

        @Override
        public strictfp DataObject save()
        {
            DataObject retValue = super.save();
            retValue.put("framesPerSend", framesPerSend);
            return retValue;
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
            // The new rate is passed straight to the game; the value is not checked here.
            game.setFramesPerSend(framesPerSend);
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
     * Saved by ordinal under "r" in GameOverUpdate, so the order must stay fixed.
     */
    public static enum EndReason
    {
        NONE,
        UNRECOVERABLE,
        SURRENDER,
        SURVIVE,
        DOMINATION
    }

    public int playerId;
    public Color color;
    public boolean highlighted;
    public int buildCount, gameOverColonizers, gameOverFighters;
    public final ColonyResources economy;
    float elapsed2;
    public TutorialManager settings;
    public Game game;
    public boolean paused2, finished3, finished2;
    public GainLoss colonizerTracker, navyStats;
    public TextureSet textures;
    int colonizerCount;
    public final SynchronizedLinkedList<Ship> tanks, fighters, colonies;
    public final SynchronizedLinkedList<Fleet> buildings2;
    public final SynchronizedLinkedList<Structure> planets;
    public float gameOverElapsed;
}
