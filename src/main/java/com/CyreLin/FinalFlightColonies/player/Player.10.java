package com.CyreLin.FinalFlightColonies.player;

import android.util.Log;
import com.CyreLin.FinalFlightColonies.Game;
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
import com.CyreLin.util.DataObject;
import com.CyreLin.util.SynchronizedLinkedList;
import com.CyreLin.util.Vector2D;
import java.util.Locale;

/**
 * Holds one player's game state and the command types that are saved and replayed for it. The
 * nested classes are inner classes, so each one reads this player's game, frame and user name.
 */
public class Player
{
    public Game game;
    public TutorialManager settings;
    public boolean human;
    public int playerId;
    public int alignedTeam;
    /**
     * These are static, so every player shares them.
     */
    public static float minZoom = 10.0f, maxRange = 30.0f;
    private static Color highlightColor = new Color(1.0f, 0.8f, 0.2f, 1.0f);

    public final SynchronizedLinkedList<Ship> ships, fighters, colonies;
    public final SynchronizedLinkedList<Fleet> buildings2;
    public final SynchronizedLinkedList<Structure> planets;

    /**
     * A text label with its own colour and size.
     */
    public strictfp class Label
    {
        String text;
        Color color;
        float size;
        public Label(String labelText, Color textColor, float textSize)
        {
            text = labelText;
            color = textColor;
            size = textSize;
        }
    }

    /**
     * Base class for an update that is saved to a DataObject and later executed. The update's kind
     * is stored as an ordinal under "T", so reordering UpdateType changes what old data loads as.
     */
    abstract strictfp class Command
    {
        UpdateType kind;
        boolean active;

        /**
         * Starts as NONE. Subclasses set their own kind after calling this.
         */
        Command()
        {
            kind = UpdateType.NONE;
            active = true;
        }

        Command(DataObject json) throws DataObject.JsonParseException, DataObject.BadFormatException
        {
            // An ordinal outside UpdateType throws ArrayIndexOutOfBoundsException, not a
            // DataObject exception.
            kind = UpdateType.values()[json.getInt("T")];
            active = true;
        }

        abstract String describe();

        /**
         * Subclasses call this first and then add their own keys, so those keys must not be "T".
         */
        DataObject save()
        {
            DataObject json = new DataObject("U");
            json.put("T", kind.ordinal());
            return json;
        }

        /**
         * Only logs the update with the player's name and the current frame. Subclasses call it
         * before their own effect.
         */
        void execute()
        {
            Log.v("Player", String.format(Locale.US, "%s Update Frame %d - Executing %s", getUserName(), frame, describe()));
        }
    }

    /**
     * Saved by ordinal under "s". Add new values only at the end so stored commands keep their
     * meaning.
     */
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

    /**
     * Saved by ordinal under "r" in GameOverUpdate, so the order of these values is part of the
     * save format.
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
     * A player order. Which fields must be set depends on the type, and the loading constructor
     * checks this. Fields that a type does not use stay null.
     */
    class CommandUpdate extends Command
    {
        CommandType type;
        Entity target;
        Entity entity;
        Vector2D location;
        Entity.SubType entityType;
        boolean cancel;
        Strategy strategy;

        /**
         * Relies on the constructor's checks. For example, TANK and FIGHTER read target, which the
         * constructor requires to be a Fleet.
         */
        @Override
        public strictfp String describe()
        {
            switch(type)
            {
                default:
                    return "Unknown Command";
                case TOGGLE_ACTIVE:
                    return String.format(Locale.US, "Toggle Active %s (%d)", entity.getFullTypeName(), entity.getId());
                case BUILD:
                    // Every inner case returns, so control never falls through into RESEARCH.
                    switch(entityType)
                    {
                        // Unlisted subtypes share the SHIP_YARD and COLONIZER text, which reads
                        // neither entity nor target.
                        default:
                        case SHIP_YARD:
                        case COLONIZER:
                            return String.format(Locale.US, "Request %s", entityType.name());
                        case DEFENSE_PYLON:
                            if(cancel)
                                return String.format(Locale.US, "Cancel Request %s in %s", entityType.name(), entity.name);
                            else
                                return String.format(Locale.US, "Request %s in %s", entityType.name(), entity.name);
                        case EXTRACTOR:
                        case COLONY:
                            if(cancel)
                                return String.format(Locale.US, "Cancel Request %s on %s", entityType.name(), entity.name);
                            else
                                return String.format(Locale.US, "Request %s on %s", entityType.name(), entity.name);
                        case TANK:
                        case FIGHTER:
                            return String.format(Locale.US, "Request %s for %s (%d)", entityType.name(), target.name, target.getId());
                    }
                case RESEARCH:
                    return "Research " + strategy.name();
                case LOCATION:
                    return String.format(Locale.US, "Set location %s (%d)", entity.getFullTypeName(), entity.getId());
                case NAVIGATION:
                    return String.format(Locale.US, "Navigate %s (%d)", entity.getFullTypeName(), entity.getId());
                // A null target means the fleet's target is cleared.
                case FLEET_TARGET:
                    if(target == null)
                        return String.format(Locale.US, "Clear fleet target %s (%d)", entity.getFullTypeName(), entity.getId());
                    else
                        return String.format(Locale.US, "Target fleet %s (%d) at %s (%d)", entity.getFullTypeName(), entity.getId(),
                          target.getFullTypeName(), target.getId());
                case FLEET_PREFERRED_TARGET:
                    if(target == null)
                        return String.format(Locale.US, "Preferred target fleet %s (%d) clear", entity.getFullTypeName(),
                          entity.getId());
                    else
                        return String.format(Locale.US, "Preferred target fleet %s (%d) at %s (%d)", entity.getFullTypeName(),
                          entity.getId(), target.getFullTypeName(), target.getId());
                case ASSIGN_FLEET:
                    return String.format(Locale.US, "Assign %s (%d) to fleet %s (%d)", entity.getFullTypeName(), entity.getId(),
                      target.getFullTypeName(), target.getId());
                case FORM_FLEET:
                    return "Form Fleet";
                case REMOVE_FLEET:
                    return String.format(Locale.US, "Remove fleet %s (%d)", entity.getFullTypeName(), entity.getId());
            }
        }

        /**
         * Entity and target are found by id through the game, so every entity must already be
         * loaded before commands load. An unknown id throws InvalidValueException. Optional keys
         * that are absent give null fields. The type checks run only after every field has been
         * read.
         */
        private CommandUpdate(DataObject json) throws
          DataObject.JsonParseException, DataObject.InvalidValueException, DataObject.BadFormatException
        {
            super(json);
            // Uses the same ordinal rule as "T". An index out of range throws
            // ArrayIndexOutOfBoundsException.
            type = CommandType.values()[json.getInt("s")];

            if(json.has("et"))
                entityType = Entity.SubType.values()[json.getInt("et")];
            else
                entityType = null;

            if(json.has("l"))
                location = new Vector2D(json.getObject("l"));
            else
                location = null;

            if(json.has("en"))
            {
                entity = game.findEntityById(json.getInt("en"));
                if(entity == null)
                    throw new DataObject.InvalidValueException(String.format(Locale.getDefault(),
                      "Failed to load command : Entity %d not found", json.getInt("en")));
            }
            else
                entity = null;

            if(json.has("tg"))
            {
                target = game.findEntityById(json.getInt("tg"));
                if(target == null)
                    throw new DataObject.InvalidValueException(String.format(Locale.getDefault(),
                      "Failed to load command : Target %d not found", json.getInt("tg")));
            }
            else
                target = null;

            if(json.has("te"))
                strategy = Strategy.values()[json.getInt("te")];
            else
                strategy = null;

            // Read without a has() check because save() always writes "c".
            cancel = json.getBoolean("c");

            /* ----- Check Data Value Validity ----- */
            switch(type)
            {
                // Types with no case here, and build subtypes with no case below, are accepted
                // without any checks.
                default:
                    break;
                case NAVIGATION:
                    if(entity == null)
                        throw new DataObject.InvalidValueException("Null entity on navigation command");
                    if(!(entity instanceof Ship) && !(entity instanceof Fleet))
                        throw new DataObject.InvalidValueException(String.format(Locale.getDefault(),
                          "Navigation entity not ship or fleet : %s (%d)", entity.subType.name(), entity.getId()));
                    break;
                case LOCATION:
                    if(entity == null)
                        throw new DataObject.InvalidValueException("Null entity on location command");
                    if(!(entity instanceof Fleet))
                        throw new DataObject.InvalidValueException(String.format(Locale.getDefault(),
                          "Location entity not fleet : %s (%d)", entity.subType.name(), entity.getId()));
                    break;
                case BUILD:
                    switch(entityType)
                    {
                        default:
                            break;
                        // A cancel names the solar system that holds the yard. A new build needs
                        // only a location.
                        case SHIP_YARD:
                            if(cancel)
                            {
                                if(entity == null)
                                    throw new DataObject.InvalidValueException("Null entity on cancel ship yard command");
                                else if(!(entity instanceof SolarSystem))
                                    throw new DataObject.InvalidValueException("Entity is not a solar system on " +
                                      "cancel ship yard command");
                            }
                            else
                            {
                                if(location == null)
                                    throw new DataObject.InvalidValueException("Null location on build ship yard command");
                            }
                            break;
                        // Build and cancel have the same rule here: the entity must be a
                        // SolarSystem.
                        case DEFENSE_PYLON:
                            if(cancel)
                            {
                                if(entity == null)
                                    throw new DataObject.InvalidValueException("Null entity on cancel defense station command");
                                else if(!(entity instanceof SolarSystem))
                                    throw new DataObject.InvalidValueException("Entity is not a solar system on " +
                                      "cancel defense station command");
                            }
                            else
                            {
                                if(entity == null)
                                    throw new DataObject.InvalidValueException("Null entity on build defense station command");
                                else if(!(entity instanceof SolarSystem))
                                    throw new DataObject.InvalidValueException("Entity is not a solar system on " +
                                      "build defense station command");
                            }
                            break;
                        // A null entity is allowed. When an entity is given, it must be a
                        // ShipYard.
                        case COLONIZER:
                            if(entity != null && !(entity instanceof ShipYard))
                                throw new DataObject.InvalidValueException("Entity is not a ship yard on build colonizer command");
                            break;
                        // The target is the fleet the new unit joins, and the entity is not
                        // checked.
                        case TANK:
                        case FIGHTER:
                            if(target == null)
                                throw new DataObject.InvalidValueException("Null target on build tank/fighter command");
                            else if(!(target instanceof Fleet))
                                throw new DataObject.InvalidValueException("Target is not a fleet on build tank/fighter command");
                            break;
                        case EXTRACTOR:
                            if(cancel)
                            {
                                if(entity == null)
                                    throw new DataObject.InvalidValueException("Null entity on cancel extractor command");
                                else if(!(entity instanceof Star))
                                    throw new DataObject.InvalidValueException("Entity is not a star on cancel extractor " +
                                      "command");
                            }
                            else
                            {
                                if(entity == null)
                                    throw new DataObject.InvalidValueException("Null entity on build extractor command");
                                else if(!(entity instanceof Star))
                                    throw new DataObject.InvalidValueException("Entity is not a star on build extractor command");
                            }
                            break;
                        case COLONY:
                            if(cancel)
                            {
                                if(entity == null)
                                    throw new DataObject.InvalidValueException("Null entity on cancel colony command");
                                else if(!(entity instanceof Planet))
                                    throw new DataObject.InvalidValueException("Entity is not a planet on cancel colony command");
                            }
                            else
                            {
                                if(entity == null)
                                    throw new DataObject.InvalidValueException("Null entity on build colony command");
                                else if(!(entity instanceof Planet))
                                    throw new DataObject.InvalidValueException("Entity is not a planet on build colony command");
                            }
                            break;
                    }
                    break;
                case TOGGLE_ACTIVE:
                    if(entity == null)
                        throw new DataObject.InvalidValueException("Null entity on toggle active command");
                    else if(!(entity instanceof Structure))
                        throw new DataObject.InvalidValueException("Entity is not a structure on toggle active command");
                    break;
                case ASSIGN_FLEET:
                    if(entity == null)
                        throw new DataObject.InvalidValueException("Null entity on assign to fleet command");
                    if(!(entity instanceof Ship))
                        throw new DataObject.InvalidValueException("Entity is not a ship on assign to fleet command");

                    if(target == null)
                        throw new DataObject.InvalidValueException("Null target on assign to fleet command");
                    if(!(target instanceof Fleet))
                        throw new DataObject.InvalidValueException("Target is not a fleet on assign to fleet command");
                    break;
                case FLEET_TARGET:
                    if(entity == null)
                        throw new DataObject.InvalidValueException("Null entity on set fleet target command");
                    if(!(entity instanceof Fleet))
                        throw new DataObject.InvalidValueException("Entity is not a fleet on set fleet target command");

                    // A null target is valid and clears the fleet's target, as describe() shows.
                    if(target != null && !(target instanceof SolarSystem))
                        throw new DataObject.InvalidValueException("Target is not a solar system on set fleet target command");
                    break;
                case FLEET_PREFERRED_TARGET:
                    if(entity == null)
                        throw new DataObject.InvalidValueException("Null entity on set fleet preferred target command");
                    if(!(entity instanceof Fleet))
                        throw new DataObject.InvalidValueException("Entity is not a fleet on set fleet preferred target command");

                    // The preferred target may be null (cleared), a Defensible or a Fleet.
                    if(target != null && !(target instanceof Defensible) && !(target instanceof Fleet))
                        throw new DataObject.InvalidValueException("Target is not a targetable or fleet on set fleet preferred target command");
                    break;
                case FORM_FLEET:
                    if(location == null)
                        throw new DataObject.InvalidValueException("Null location on form fleet command");
                    break;
                case REMOVE_FLEET:
                    if(entity == null)
                        throw new DataObject.InvalidValueException("Null entity on remove fleet command");
                    if(!(entity instanceof Fleet))
                        throw new DataObject.InvalidValueException("Entity is not a fleet on remove fleet command");
                    break;
                case RESEARCH:
                    if(strategy == null)
                        throw new DataObject.InvalidValueException("Null technology on research command");
                    break;
            }
        }

        /**
         * Writes an optional key only when its field is non-null, which matches the has() checks
         * on load. Entity and target are saved as ids, not as objects. Keys must stay distinct
         * from the base class key "T".
         */
        @Override
        public strictfp DataObject save()
        {
            DataObject json = super.save();
            json.put("s", type.ordinal());

            if(entityType != null)
                json.put("et", entityType.ordinal());

            if(location != null)
                json.put("l", location.toJson());

            if(entity != null)
                json.put("en", entity.getId());

            if(target != null)
                json.put("tg", target.getId());

            if(strategy != null)
                json.put("te", strategy.ordinal());

            // Always written, because load reads it without checking for it.
            json.put("c", cancel);
            return json;
        }
    }

    /**
     * Saved by ordinal under "te", so new values go at the end.
     */
    public strictfp enum Strategy
    {
        PRAGMAT,
        FORTO
    }

    /**
     * Per-player counts of units built, lost and killed.
     */
    public strictfp class CombatStats
    {
        public int built = 0, lost = 0, killed = 0;

        /**
         * objectID names the DataObject, so one player can save several stats blocks side by side.
         */
        public DataObject save(String objectID)
        {
            DataObject json = new DataObject(objectID);
            json.put("built", built);
            json.put("lost", lost);
            json.put("killed", killed);
            return json;
        }

        /**
         * All three keys are required. Data missing any of them fails to load and leaves the
         * fields read so far already changed.
         */
        public void load(DataObject json) throws DataObject.JsonParseException, DataObject.BadFormatException
        {
            built = json.getInt("built");
            lost = json.getInt("lost");
            killed = json.getInt("killed");
        }
    }

    /**
     * Changes how many frames the game runs between sends. The change takes effect when the update
     * executes, not when it is created.
     */
    class FramesPerSendUpdate extends Command
    {
        int framesPerSend;

        @Override
        strictfp String describe()
        {
            return String.format(Locale.US, "Frames per send to %d", framesPerSend);
        }

        /**
         * The kind is set here because the base constructor leaves it NONE. The loading
         * constructor gets it from "T" instead.
         */
        FramesPerSendUpdate(int fps)
        {
            super();
            kind = UpdateType.FRAMES_PER_SEND;
            active = true;
            framesPerSend = fps;
        }

        private FramesPerSendUpdate(DataObject json) throws DataObject.JsonParseException, DataObject.BadFormatException
        {
            super(json);
            framesPerSend = json.getInt("framesPerSend");
        }

        @Override
        public strictfp DataObject save()
        {
            DataObject json = super.save();
            json.put("framesPerSend", framesPerSend);
            return json;
        }

        /**
         * Logs first, then applies the value to the game.
         */
        @Override
        strictfp void execute()
        {
            super.execute();
            game.setFramesPerSend(framesPerSend);
        }
    }

    /**
     * Ends the game for this player with a win or loss flag and the reason.
     */
    strictfp class GameOverUpdate extends Command
    {
        boolean won;
        EndReason outcome;

        @Override
        public String describe()
        {
            if(won)
                return String.format(Locale.getDefault(), "Game Over : Win %s", outcome.name());
            else
                return String.format(Locale.getDefault(), "Game Over : Lose %s", outcome.name());
        }

        GameOverUpdate(boolean won, EndReason outcome)
        {
            super();
            kind = UpdateType.GAME_OVER;
            active = true;
            this.won = won;
            this.outcome = outcome;
        }

        /**
         * "w" and "r" must match the keys written by save(). An ordinal outside EndReason throws
         * ArrayIndexOutOfBoundsException.
         */
        GameOverUpdate(DataObject json) throws DataObject.JsonParseException, DataObject.BadFormatException
        {
            super(json);
            won = json.getBoolean("w");
            outcome = EndReason.values()[json.getInt("r")];
        }

        @Override
        DataObject save()
        {
            DataObject json = super.save();
            json.put("w", won);
            json.put("r", outcome.ordinal());
            return json;
        }

        /**
         * Logs first, then passes the stored result to finishGame.
         */
        @Override
        void execute()
        {
            super.execute();
            finishGame(won, outcome);
        }
    }
}
