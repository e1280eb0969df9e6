package com.CyreLin.FinalFlightColonies.player;

import android.util.Log;

import com.CyreLin.billing.GameManager;
import com.CyreLin.FinalFlightColonies.Game;
import com.CyreLin.FinalFlightColonies.R;
import com.CyreLin.FinalFlightColonies.buildings.Defensible;
import com.CyreLin.FinalFlightColonies.buildings.Entity;
import com.CyreLin.FinalFlightColonies.buildings.Fleet;
import com.CyreLin.FinalFlightColonies.buildings.Planet;
import com.CyreLin.FinalFlightColonies.buildings.Ship;
import com.CyreLin.FinalFlightColonies.buildings.SolarSystem;
import com.CyreLin.FinalFlightColonies.buildings.Star;
import com.CyreLin.FinalFlightColonies.buildings.Structure;
import com.CyreLin.render.Color;
import com.CyreLin.util.DataObject;
import com.CyreLin.util.SynchronizedHashtable;
import com.CyreLin.util.SynchronizedLinkedList;
import com.CyreLin.util.Vector2D;

import java.util.Collections;
import java.util.LinkedList;
import java.util.Locale;

/***********************************************************************************************************************
 * Abstraction of player
 **********************************************************************************************************************/
strictfp public class Player
{
    // View
    public Game game;

    // Persistent data
    public PersistentPlayer completedTasks;

    // State
    private int frame;
    private float score;
    public boolean defeated;
    public boolean dying;
    public int buildCount;
    public int gameOverColonizers;
    public int gameOverTanks;
    public int gameOverFighters;
    public EndReason endReason;
    public boolean paused2;
    private int selectionIndex;
    public final SynchronizedLinkedList<Ship> colonizers;
    public final SynchronizedLinkedList<Ship> tanks;
    public final SynchronizedLinkedList<Ship> fighters;
    public final SynchronizedLinkedList<Ship> colonies;
    public final SynchronizedLinkedList<Structure> planets;
    public final SynchronizedLinkedList<Structure> fleetsRetreating;
    public float gameOverElapsed;
    /**
     * Static and mutable, so a change applies to every player. It is used as a time limit in
     * seconds in isBuildable and isOrderValid.
     */
    public static float maxRange = 30.0f;
    private static Color highlightColor = new Color(1.0f, 0.8f, 0.2f, 1.0f);

    // Updates
    protected final SynchronizedLinkedList<Command> commands;
    protected final SynchronizedLinkedList<Command> executingUpdates;

    enum Phase
    {
        CREATE, COMPLETE
    }

    enum CommandType
    {
        NAVIGATION, LOCATION, BUILD, TOGGLE_ACTIVE, ASSIGN_FLEET,
        FLEET_TARGET, FLEET_PREFERRED_TARGET, FORM_FLEET, REMOVE_FLEET, RESEARCH
    }

    public enum EndReason
    {
        NONE, UNRECOVERABLE, SURRENDER, SURVIVE, DOMINATION
    }

    public strictfp class CombatStats
    {
        public int built = 0;
        public int lost = 0;
        public int killed = 0;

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
    }

    public strictfp class Label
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

    public strictfp void queueRemoveFleet(Fleet fleet)
    {
        commands.add(new CommandUpdate(CommandType.REMOVE_FLEET, null, fleet, null, null, false));
    }

    public strictfp void queueNavigation(Entity entity, Vector2D target)
    {
        commands.add(new CommandUpdate(CommandType.NAVIGATION, null, entity, null, target, false));
    }

    public strictfp void queueLocation(Fleet fleet, Vector2D target)
    {
        commands.add(new CommandUpdate(CommandType.LOCATION, null, fleet, null, target, false));
    }

    /**
     * Checks both queues, each under its own lock. A command moving between them during the call
     * may be missed.
     */
    public strictfp boolean hasPendingFormFleet()
    {
        // Process pending commands
        synchronized(commands)
        {
            for(Command commandBase : commands)
            {
                if(commandBase instanceof CommandUpdate && ((CommandUpdate)commandBase).type == CommandType.FORM_FLEET)
                    return true;
            }
        }

        // Process executing commands
        synchronized(executingUpdates)
        {
            for(Command commandBase : executingUpdates)
            {
                if(commandBase instanceof CommandUpdate && ((CommandUpdate)commandBase).type == CommandType.FORM_FLEET)
                    return true;
            }
        }

        return false;
    }

    public strictfp void queueCompletion(Defensible structure)
    {
        // Completion is queued only for the local player's own structures.
        if(structure.owner != game.localPlayer) // No reason to queue this if it isn't our structure completing.
            return;

        commands.add(new BuildUpdate(null, Phase.COMPLETE, structure, null));
    }

    public strictfp void queueShipYard2(Vector2D screenPosition)
    {
        commands.add(new BuildUpdate(Entity.SubType.SHIP_YARD, Phase.CREATE, null, screenPosition));
    }

    public strictfp void queueDefensePylon2(SolarSystem system)
    {
        commands.add(new BuildUpdate(Entity.SubType.DEFENSE_PYLON, Phase.CREATE, system, null));
    }

    /**
     * The system must be owned by this player or unowned. maxRange is compared with seconds since
     * attack: with 30, a visible fleet attacked 12 seconds ago blocks building.
     */
    public strictfp boolean isBuildable(SolarSystem system)
    {
        Squad node = findNode(system);

        if(node == null || (node.owner != this && node.owner != null))
            return false;

        // Check if building is too close to engagement.
        if(canSeeFleet(system) && system.getSecondsSinceAttacked() < maxRange)
            return false;

        return true;
    }

    /**
     * Applies the same ownership and engagement checks to the order's system. A star needs no
     * extractor and a planet no colony, unless the system is unowned. Any other entity type is
     * rejected.
     */
    public strictfp boolean isOrderValid(Entity order)
    {
        if(order == null)
            return false;

        Squad node = findNode(order.localSystem);

        if(node == null || (node.owner != this && node.owner != null))
            return false;

        // Check if building is too close to engagement.
        if(canSeeFleet(order.localSystem) && order.localSystem.getSecondsSinceAttacked() < maxRange)
            return false;

        // Check if it has already been built there.
        if(order instanceof Star)
            return ((Star)order).extractor == null || node.owner == null;
        else if(order instanceof Planet)
            return ((Planet)order).colony == null || node.owner == null;

        return false;
    }

    public strictfp void queueExtractor(Star star)
    {
        commands.add(new BuildUpdate(Entity.SubType.EXTRACTOR, Phase.CREATE, star, null));
    }

    public strictfp void queueColony(Planet planet)
    {
        commands.add(new BuildUpdate(Entity.SubType.COLONY, Phase.CREATE, planet, null));
    }

    public strictfp void queueDestroy(Defensible defensible, boolean explode)
    {
        // Queues nothing unless this player is the local player.
        if(game.localPlayer != this) // Only the local player queues destruction.
            return;

        commands.add(new DestroyUpdate(defensible, explode));
    }

    /**
     * Runs at most once per player because it sets defeated first. dying holds the won flag, and
     * the counts are frozen at this moment.
     */
    private strictfp void finishGame(boolean won, EndReason endReason)
    {
        if(defeated)
            return;

        defeated = true;
        // buildCount is taken from selectionIndex at the moment the game ends.
        buildCount = selectionIndex;
        gameOverColonizers = colonizers.size();
        gameOverTanks = tanks.size();
        gameOverFighters = fighters.size();
        dying = won;
        this.endReason = endReason;
        gameOverElapsed = game.elapsed;

        if(this == game.localPlayer)
        {
            // A win records the game result and earned credits. A loss only closes the pending
            // game record.
            if(dying)
            {
                completedTasks.recordGameResult(game.context.resources, game.gameId, game.difficulty, (int)score, getScaledCredits(), game.fleets.size(), game.systems.size());
                GameManager.getInstance().incrementEvent(game.context.resources.getString(R.string.event_credits_earned), getScaledCredits());
            }
            else
                completedTasks.finishPendingGame(game.gameId);

            game.stop();
            game.addGame(GameManager.getInstance().getSyncDirectory(), game.gameId, false);
            GameManager.getInstance().incrementEvent(game.context.resources.getString(R.string.event_games_finished));

            if(game.isMultiplayer)
                GameManager.getInstance().incrementEvent(game.context.resources.getString(R.string.event_games_finished_multi_player));

            if(dying)
                GameManager.getInstance().incrementEvent(game.context.resources.getString(R.string.event_games_won));
            else
                GameManager.getInstance().incrementEvent(game.context.resources.getString(R.string.event_games_lost));

            switch(endReason)
            {
                case SURRENDER:
                    break;
                case UNRECOVERABLE:
                    GameManager.getInstance().incrementEvent(game.context.resources.getString(R.string.event_games_lost_no_recover));
                    break;
                case SURVIVE:
                    GameManager.getInstance().incrementEvent(game.context.resources.getString(R.string.event_games_won_defeat_all));
                    break;
                case DOMINATION:
                    GameManager.getInstance().incrementEvent(game.context.resources.getString(R.string.event_games_won_domination));
                    break;
                default:
                case NONE:
                    break;
            }

            // Discover all systems for this player.
            for(SolarSystem system : game.systems)
                discoverSystem(system);

            game.notifier.setFinished(true);
        }
    }

    /**
     * The local player's game over goes through the command queue as a GameOverUpdate, so it is
     * sent and executed with the other synchronous commands. Other players finish immediately.
     */
    public strictfp void endGame(boolean won, EndReason endReason)
    {
        if(defeated)
            return;

        if(this == game.localPlayer)
            commands.add(new GameOverUpdate(won, endReason));
        else
            finishGame(won, endReason);
    }

    /**
     * Commands are serialized by type ordinal under key "T", so reordering or inserting UpdateType
     * constants changes how peers decode each other's messages.
     */
    abstract strictfp class Command // Send to everyone
    {
        UpdateType kind = UpdateType.NONE;
        boolean active = true;

        Command()
        {
        }

        Command(DataObject data) throws DataObject.JsonParseException, DataObject.BadFormatException
        {
            // An out-of-range ordinal throws ArrayIndexOutOfBoundsException here, which
            // parseUpdate catches. The active flag is not serialized, so every received command
            // starts active.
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
            Log.v("Player", String.format(Locale.US, "%s Update Frame %d - Executing %s", getUserName(), frame, describe()));
        }

        abstract String describe();
    }

    strictfp class FramesPerSendUpdate extends Command
    {
        int framesPerSend;

        FramesPerSendUpdate(int framesPerSend)
        {
            super();
            kind = UpdateType.FRAMES_PER_SEND;
            active = true;
            this.framesPerSend = framesPerSend;
        }

        private FramesPerSendUpdate(DataObject data) throws DataObject.JsonParseException, DataObject.BadFormatException
        {
            super(data);
            framesPerSend = data.getInt("framesPerSend");
        }

        @Override
        public strictfp DataObject save()
        {
            DataObject data = super.save();
            data.put("framesPerSend", framesPerSend);
            return data;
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

    strictfp class GameOverUpdate extends Command
    {
        boolean won;
        EndReason outcome;

        GameOverUpdate(boolean won, EndReason outcome)
        {
            super();
            kind = UpdateType.GAME_OVER;
            active = true;
            this.won = won;
            this.outcome = outcome;
        }

        GameOverUpdate(DataObject data) throws DataObject.JsonParseException, DataObject.BadFormatException
        {
            super(data);
            won = data.getBoolean("w");
            // EndReason also travels as an ordinal, so its constant order must match on every
            // peer.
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
    }

    /**
     * Returns null for an unknown type or any decode failure. On failure it also triggers a resync
     * and, unless the profile is locked, notifies and leaves the session.
     */
    private strictfp Command parseUpdate(DataObject data)
    {
        Command command;

        try
        {
            UpdateType type = UpdateType.values()[data.getInt("T")];

            switch(type)
            {
                case COMMAND:
                    command = new CommandUpdate(data);
                    break;
                case BUILD:
                    command = new BuildUpdate(data);
                    break;
                case LOCATION:
                    command = new LocationUpdate(data);
                    break;
                case HEALTH:
                    command = new HealthUpdate(data);
                    break;
                case ENTITY_ID_CHECK:
                    command = new EntityIdCheckUpdate(data);
                    break;
                case DESTROY:
                    command = new DestroyUpdate(data);
                    break;
                case GAME_OVER:
                    command = new GameOverUpdate(data);
                    break;
                case FRAMES_PER_SEND:
                    command = new FramesPerSendUpdate(data);
                    break;
                default:
                    Log.e("Player", "Unsupported update type received : " + type.toString());
                    command = null;
                    break;
            }
        }
        catch (DataObject.BadFormatException | DataObject.JsonParseException | DataObject.InvalidDataException | ArrayIndexOutOfBoundsException e)
        {
            Log.e("Player", "Failed to load update : " + e);
            game.resync();

            if(!isProfileLocked())
            {
                game.notifier.show(String.format(Locale.US, "%s @user_%d %s %s", game.context.resources.getString(R.string.multiplayer_ids_out_of_sync_with), userNumber, participant.getDisplayName(), getUserName()));
                leave();
            }

            command = null;
        }

        return command;
    }

    /**
     * Returns true when there is nothing to wait for: no multiplayer session, an inactive player,
     * or this frame already processed. Returns false when this frame's message has not arrived, or
     * when it arrived with the wrong SendID, in which case the removed message is discarded.
     */
    public strictfp boolean receiveSynchronousUpdates(int frame)
    {
        if(multiPlayer == null || !isActive())
            return true;

        processMessages();

        if(this.frame == frame)
            return true;

        // Receive synchronous updates
        DataObject message = multiPlayer.removeMessage("SynchronousUpdates");

        if(message == null)
            return false;

        try
        {
            // The message holds SendID plus one "U" entry per update, hence size() - 1 in the
            // count.
            Log.d("Player", String.format(Locale.US, "Received synchronous updates message %d with %d updates from %s", message.getInt("SendID"), message.size() - 1, getUserName()));

            if(message.getInt("SendID") != frame)
            {
                Log.e("Player", String.format(Locale.US, "Invalid synchronous updates message ID %d. Should be %d", message.getInt("SendID"), frame));
                return false;
            }
        }
        catch (DataObject.JsonParseException | DataObject.BadFormatException e)
        {
            Log.e("Player", "Invalid synchronous updates message : " + e.toString());
            return false;
        }

        Log.d("Player", String.format(Locale.US, "Processing synchronous updates message %d from %s", frame, getUserName()));

        // Parsed commands replace anything left over from the previous frame.
        executingUpdates.clear();

        for(DataObject object : message)
            if(object.name.equals("U"))
            {
                Command command = parseUpdate(object);

                if(command != null)
                    executingUpdates.add(command);
            }

        // Recording the frame last makes repeated calls for the same frame return true without
        // consuming another message.
        this.frame = frame;
        return true;
    }

    /**
     * Commands are copied and cleared under the lock, then run outside it. Commands queued while
     * these execute therefore wait for the next call instead of being lost or running twice.
     */
    public strictfp void executeFrameUpdates()
    {
        if(!isActive())
            return;

        LinkedList<Command> updates;

        synchronized(commands)
        {
            updates = new LinkedList<>(commands);
            commands.clear();
        }

        for(Command command : updates)
            if(command.active)
                command.execute();

        credits.apply(economy);
    }

    /**
     * Executes every received command regardless of its active flag. It then charges the cost of
     * still-pending local CommandUpdates to credits after the economy is applied.
     */
    public strictfp void executeSynchronousUpdates()
    {
        if(!isActive())
            return;

        Log.d("Player", String.format(Locale.US, "%s Executing synchronous updates for frame %d", getUserName(), frame));

        LinkedList<Command> updates;

        synchronized(executingUpdates)
        {
            updates = new LinkedList<>(executingUpdates);
            executingUpdates.clear();
        }

        for(Command command : updates)
            command.execute();

        credits.apply(economy);

        // Commands not yet sent are charged here. Credits therefore account for orders the player
        // has queued but that have not executed.
        synchronized(commands)
        {
            for(Command command : commands)
                if(command instanceof CommandUpdate)
                    ((CommandUpdate)command).applyCost(credits);
        }
    }

    /**
     * Pulls only the first EntityIdCheckUpdate out of executingUpdates and runs it while holding
     * the lock. It is removed before execution, so a later executeSynchronousUpdates will not run
     * it again.
     */
    public strictfp void executeEntityIdCheck()
    {
        if(!isActive())
            return;

        Log.d("Player", String.format(Locale.US, "%s Executing entity ID check for frame %d", getUserName(), frame));

        synchronized(executingUpdates)
        {
            Command idCheck = null;

            for(Command command : executingUpdates)
                if(command instanceof EntityIdCheckUpdate)
                {
                    idCheck = command;
                    break;
                }

            if(idCheck != null)
            {
                executingUpdates.remove(idCheck);
                idCheck.execute();
            }
        }
    }

    /**
     * Only the local multiplayer player queues the check. addFirst makes it the first update saved
     * into the next synchronous message.
     */
    public strictfp void queueEntityIdCheck()
    {
        if(multiPlayer == null || !multiPlayer.isLocal)
            return;

        commands.addFirst(new EntityIdCheckUpdate());
    }

    /**
     * The local player saves every queued command, including inactive ones, into the message. Only
     * active ones are kept in executingUpdates for local execution.
     */
    public strictfp void sendSynchronousUpdates(int frame)
    {
        if(isActive() && multiPlayer != null)
        {
            if(multiPlayer.isLocal)
            {
                // Send synchronous updates
                DataObject message = new DataObject("SynchronousUpdates");
                message.put("SendID", frame);

                executingUpdates.clear();

                synchronized(commands)
                {
                    for(Command command : commands)
                    {
                        message.add(command.save());

                        if(command.active)
                            executingUpdates.add(command);
                    }
                }

                multiPlayer.sendMessageToRoom(message);
                Log.d("Player", String.format(Locale.US, "Sent synchronous updates message %d with %d updates", frame, message.size() - 1));

                this.frame = frame;
            }
        }

        // Queued commands are dropped on every call, even when this player is inactive or has no
        // multiplayer session.
        commands.clear();
    }

    /**
     * Both the move and attack snapshots must exist for the frame; both are removed on success. On
     * a miss, colonyMoves and colonyAttacks are set to null.
     */
    public strictfp boolean restoreAsyncData(int frame)
    {
        if(movesByFrame.containsKey(frame) && attacksByFrame.containsKey(frame))
        {
            colonyMoves = movesByFrame.remove(frame);
            colonyAttacks = attacksByFrame.remove(frame);
            return true;
        }

        colonyMoves = null;
        colonyAttacks = null;
        return false;
    }

    /**
     * Snapshots this player's state for a frame, keyed by entity id. It covers ship locations and
     * health, planet health, and the extractors and colonies in systems it owns. A later entry
     * with the same id overwrites an earlier one.
     */
    public strictfp void saveAsyncData(int frame)
    {
        SynchronizedHashtable<Integer, LocationUpdate> moves = new SynchronizedHashtable<>();
        SynchronizedHashtable<Integer, HealthUpdate> attacks = new SynchronizedHashtable<>();

        synchronized(ships)
        {
            for(Ship ship : ships)
            {
                moves.put(ship.getId(), new LocationUpdate(ship));
                attacks.put(ship.getId(), new HealthUpdate(ship));
            }
        }

        synchronized(planets)
        {
            for(Structure planet : planets)
                attacks.put(planet.getId(), new HealthUpdate(planet));
        }

        for(SolarSystem system : game.systems)
            if(system.owner == this)
            {
                if(system.star.extractor != null)
                    attacks.put(system.star.extractor.getId(), new HealthUpdate(system.star.extractor));

                for(Planet planet : system.planets)
                    if(planet.colony != null)
                        attacks.put(planet.colony.getId(), new HealthUpdate(planet.colony));
            }

        movesByFrame.put(frame, moves);
        attacksByFrame.put(frame, attacks);

        Log.d("Player", String.format(Locale.US, "Saved asynchronous data %d for %s", frame, getUserName()));
    }

    /**
     * Sends locations for at most 20 ships per call. colonyAddedListeners remembers ships already
     * sent in the current pass. With 45 ships, successive calls send 20, 20 and 5; the third call
     * found fewer than 20, so the set is cleared and the next call starts again from the first
     * ship.
     */
    public strictfp LinkedList<Command> collectAsyncUpdates()
    {
        LinkedList<Command> updates = new LinkedList<>();

        // Ship (moving) updates
        int count = 0;

        synchronized(ships)
        {
            for(Ship ship : ships)
            {
                if(count >= 20 && 0 >= 20)
                    break;

                // Once 20 are collected, the remaining ships are skipped rather than added, so
                // they stay unsent for the next call.
                if(count >= 20 || colonyAddedListeners.contains(ship))
                    continue;

                colonyAddedListeners.add(ship);
                updates.add(new LocationUpdate(ship));
                count++;
            }
        }

        if(count < 20)
            colonyAddedListeners.clear(); // Start over from beginning on next frame

        return updates;
    }

    /**
     * A local player broadcasts its ship locations. A non-local player instead snapshots its own
     * state for this frame, so incoming updates for the same frame can be matched against it.
     */
    public strictfp void sendAsyncUpdates(int frame)
    {
        if(!isActive())
            return;

        if(multiPlayer != null)
        {
            framesSent.clear();

            if(multiPlayer.isLocal)
            {
                LinkedList<Command> updates = collectAsyncUpdates();

                // Send asynchronous updates
                DataObject message = new DataObject("AsynchronousUpdates");
                message.put("SendID", frame);

                for(Command update : updates)
                    message.add(update.save());

                multiPlayer.sendMessageToRoom(message);
                Log.d("Player", String.format(Locale.US, "Sent asynchronous updates message %d with %d updates", frame, updates.size()));
            }
            else
                saveAsyncData(frame);
        }
    }

    public strictfp void receiveAsyncUpdates()
    {
        if(!isActive())
            return;

        // Updates are applied only against a saved snapshot of the same frame. Buffered frames are
        // replayed in ascending order before new messages are read.
        if(multiPlayer != null && !multiPlayer.isLocal)
        {
            // Apply saved updates in order
            LinkedList<Integer> frames = new LinkedList<>(updatesByFrame.keySet());
            Collections.sort(frames);

            // frames is a copy, so removing from updatesByFrame inside the loop is allowed.
            for(int frame : frames)
                if(restoreAsyncData(frame))
                {
                    LinkedList<Command> updates = updatesByFrame.remove(frame);
                    Log.i("Player", String.format(Locale.US, "Executing saved asynchronous updates message %d with %d updates from %s", frame, updates.size(), getUserName()));

                    for(Command update : updates)
                        update.execute();
                }
                else if(frameOffset - frame > 10)
                {
                    updatesByFrame.remove(frame);
                    Log.w("Player", String.format(Locale.US, "Deleting unused old saved asynchronous updates message %d from %s", frame, getUserName()));
                }

            // Receive asynchronous message
            while(true)
            {
                DataObject message = multiPlayer.removeMessage("AsynchronousUpdates");

                if(message == null)
                    return;

                int frame;
                LinkedList<Command> updates;

                // Individual bad updates are already skipped by parseUpdate. Only a failure
                // reading the message itself ends the session here.
                try
                {
                    frame = message.getInt("SendID");
                    frameOffset = frame;
                    updates = new LinkedList<>();

                    for(DataObject object : message)
                        if(object.name.equals("U"))
                        {
                            Command command = parseUpdate(object);

                            if(command != null)
                                updates.add(command);
                        }
                }
                catch (DataObject.JsonParseException | DataObject.BadFormatException e)
                {
                    Log.e("Player", String.format(Locale.getDefault(), "Invalid asynchronous updates message from %s : %s", getUserName(), e.toString()));
                    game.notifier.show(String.format(Locale.getDefault(), "%s %s", game.context.resources.getString(R.string.invalid_multiplayer_message_received_from), getUserName()));
                    leave();
                    return;
                }

                // Without a matching snapshot, the updates are kept until that frame is saved or
                // becomes too old.
                if(restoreAsyncData(frame))
                {
                    Log.i("Player", String.format(Locale.US, "Executing asynchronous updates message %d with %d updates from %s", frame, updates.size(), getUserName()));

                    for(Command update : updates)
                        update.execute();
                }
                else
                {
                    updatesByFrame.put(frame, updates);
                    Log.i("Player", String.format(Locale.US, "Saving asynchronous updates message %d from %s", frame, getUserName()));
                }
            }
        }
    }

    public strictfp void sendText(String text)
    {
        if(multiPlayer != null)
            multiPlayer.sendMessageToRoom(new DataObject("Text", text));

        game.notifier.show(this, text);
    }

    public strictfp void queueFramesPerSend(int frames)
    {
        commands.add(new FramesPerSendUpdate(frames));
    }

    public strictfp void pause()
    {
        if(multiPlayer != null)
            multiPlayer.sendMessageToRoom(new DataObject("Pause", true));
    }

    public strictfp void resume()
    {
        if(multiPlayer != null)
            multiPlayer.sendMessageToRoom(new DataObject("Pause", false));
    }

}
