package com.CyreLin.FinalFlightColonies.player;

import android.util.Log;
import com.CyreLin.FinalFlightColonies.Display.PlayersDialog;
import com.CyreLin.FinalFlightColonies.Game;
import com.CyreLin.FinalFlightColonies.R;
import com.CyreLin.FinalFlightColonies.buildings.Entity;
import com.CyreLin.FinalFlightColonies.buildings.Fleet;
import com.CyreLin.FinalFlightColonies.buildings.Ship;
import com.CyreLin.FinalFlightColonies.buildings.ShipYard;
import com.CyreLin.FinalFlightColonies.buildings.SolarSystem;
import com.CyreLin.FinalFlightColonies.buildings.Structure;
import com.CyreLin.billing.RealTimeMultiplayerSession;
import com.CyreLin.render.Color;
import com.CyreLin.render.Popup;
import com.CyreLin.render.TextureSet;
import com.CyreLin.util.DataObject;
import com.CyreLin.util.DataObject.BadFormatException;
import com.CyreLin.util.DataObject.JsonParseException;
import com.CyreLin.util.SynchronizedLinkedList;
import com.CyreLin.util.SynchronizedSet;
import com.CyreLin.util.Vector2D;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;

public class Player
{
	private static Color highlightColor = new Color(1.0f, 0.8f, 0.2f, 1.0f);
	strictfp class GameOverUpdate extends Command
	{
		boolean won;
		EndReason outcome;

		GameOverUpdate(boolean didWin, EndReason reason)
		{
			super();
			this.kind = UpdateType.GAME_OVER;
			this.active = true;
			this.won = didWin;
			this.outcome = reason;
		}

		GameOverUpdate(DataObject data) throws JsonParseException, BadFormatException
		{
			super(data);
			this.won = data.getBoolean("w");
			// The reason is stored by ordinal, so reordering or inserting EndReason values changes
			// how saved updates load.
			this.outcome = EndReason.values()[data.getInt("r")];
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
			return won ? String.format(Locale.getDefault(), "Game Over : Win %s", outcome.name()) : String.format(Locale.getDefault(), "Game Over : Lose %s", outcome.name());
		}

		@Override
		void execute()
		{
			super.execute();
			finishGame(this.won, this.outcome);
		}
	}

	strictfp enum CommandType
	{
		NAVIGATION, LOCATION, BUILD, TOGGLE_ACTIVE, ASSIGN_FLEET, FLEET_TARGET, FLEET_PREFERRED_TARGET, FORM_FLEET, REMOVE_FLEET, RESEARCH
	}

	class FramesPerSendUpdate extends Command
	{
		int framesPerSend;

		FramesPerSendUpdate(int frames)
		{
			super();
			this.kind = UpdateType.FRAMES_PER_SEND;
			this.active = true;
			this.framesPerSend = frames;
		}

		private FramesPerSendUpdate(DataObject data) throws JsonParseException, BadFormatException
		{
			super(data);
			this.framesPerSend = data.getInt("framesPerSend");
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
			return String.format(Locale.US, "Frames per send to %d", Integer.valueOf(framesPerSend));
		}

		@Override
		strictfp void execute()
		{
			super.execute();
			Player.this.game.setFramesPerSend(framesPerSend);
		}
	}

	abstract strictfp class Command
	{
		UpdateType kind;
		boolean active;

		Command()
		{
			this.kind = UpdateType.NONE;
			this.active = true;
		}

		Command(DataObject data) throws JsonParseException, BadFormatException
		{
			// The type is stored by ordinal, so the order of UpdateType values must stay fixed for
			// saved data to load.
			this.kind = UpdateType.values()[data.getInt("T")];
			// A loaded command is always active again, whatever state it was saved in.
			this.active = true;
		}

		DataObject save()
		{
			DataObject result = new DataObject("U");
			result.put("T", kind.ordinal());
			return result;
		}

		void execute()
		{
			Log.v("Player", String.format(Locale.US, "%s Update Frame %d - Executing %s", Player.this.getUserName(), Integer.valueOf(Player.this.currentFrame), describe()));
		}

		abstract String describe();
	}

	public strictfp enum EndReason
	{
		NONE, UNRECOVERABLE, SURRENDER, SURVIVE, DOMINATION
	}

	public strictfp class UnitStats
	{
		public int built = 0;
		public int lost = 0;
		public int killed = 0;

		public DataObject save(String name)
		{
			DataObject result = new DataObject(name);
			result.put("built", built);
			result.put("lost", lost);
			result.put("killed", killed);
			return result;
		}

		public void load(DataObject data) throws JsonParseException, BadFormatException
		{
			built = data.getInt("built");
			lost = data.getInt("lost");
			killed = data.getInt("killed");
		}
	}

	public static float minZoom = 10.0f, maxRange = 30.0f;

	public Game game;
	public PlayerInfo info;

	public int playerId;
	public float elapsed, coins, energy, energyHigh, gas, metal, food, food2;
	public Color color;
	public boolean defeated;
	private boolean paused;
	public TextureSet textures;
	public int gameOverColonizers, gameOverFighters;
	public boolean finished2;
	public boolean activeShipYards;
	float elapsed2;
	public boolean paused2;

	public final ColonyResources economy;
	public final SynchronizedLinkedList<Squad> fleets;
	private final SynchronizedSet<SolarSystem> ownedEntities;
	private final SynchronizedSet<Entity> pendingEvents;
	public final SynchronizedLinkedList<Ship> fighters, colonies;
	public final SynchronizedLinkedList<Structure> fleetsRetreating;

	private RealTimeMultiplayerSession.Participant multiPlayer;

	public strictfp void surrender()
	{
		endGame(false, EndReason.SURRENDER);
	}

	public strictfp void processMessages()
	{
		if (multiPlayer != null)
		{
			// removeMessage takes the message, so a bad payload is logged and then lost.
			DataObject data = multiPlayer.removeMessage("Text");
			if (data != null)
				try
				{
					game.display.showMessage(this, data.asString());
				}
				catch (BadFormatException e)
				{
					Log.e("Player", "Invalid text message : " + e.toString());
				}

			data = multiPlayer.removeMessage("Pause");
			if (data != null)
				try
				{
					paused = data.asBoolean();
				}
				catch (BadFormatException e)
				{
					Log.e("Player", "Invalid pause message : " + e.toString());
				}
		}
	}

	public strictfp boolean isConnectedTo(String participantId)
	{
		return multiPlayer != null && multiPlayer.participantId != null && multiPlayer.participantId.equals(participantId);
	}

	public strictfp boolean isConnected()
	{
		return multiPlayer != null && multiPlayer.isActive();
	}

	public strictfp RealTimeMultiplayerSession.Participant getConnection()
	{
		return multiPlayer;
	}

	public strictfp boolean isPaused()
	{
		// The paused flag only counts while a connection exists.
		return multiPlayer != null && paused;
	}

	public strictfp int getLatency()
	{
		// With no connection the latency is reported as 0.
		return multiPlayer == null ? 0 : multiPlayer.averagePingMs();
	}

	public strictfp void leave()
	{
		if (multiPlayer != null)
		{
			// Marking not ready comes before the connection is dropped.
			markNotReady();
			multiPlayer.drop();
		}
	}

	public synchronized strictfp void announceLeave()
	{
		if (multiPlayer != null)
		{
			// Game state is flushed before the leave is announced.
			game.flushState();
			markNotReady();
			Popup popup;
			if (multiPlayer.exited)
			{
				game.host.addColoredMessage(String.format(Locale.US, "@user_%d %s %s %s %s", playerId, color.opaque().toHex(), getUserName(), Color.RED.toHex(), game.context.resources.getString(R.string.left_game)), Color.RED, 30.0f);
				popup = game.display.getCurrentPopup();
				// The players dialog is opened only if it is not already showing.
				if (popup == null || !(popup instanceof PlayersDialog))
					game.display.show(new PlayersDialog(game, game.display.getSize().getWidth(), game.display.getSize().getHeight()));
			}
			else
			{
				game.host.addColoredMessage(String.format(Locale.US, "@user_%d %s %s %s %s", playerId, color.opaque().toHex(), getUserName(), Color.RED.toHex(), game.context.resources.getString(R.string.disconnected)), Color.RED, 30.0f);
				popup = game.display.getCurrentPopup();
				if (popup == null || !(popup instanceof PlayersDialog))
					game.display.show(new PlayersDialog(game, game.display.getSize().getWidth(), game.display.getSize().getHeight()));
			}
		}
	}

	public strictfp Squad findNode(SolarSystem system)
	{
		if (system != null)
		{
			synchronized (fleets)
			{
				for (Squad fleet : fleets)
					if (fleet.system == system)
						return fleet;
			}
		}
		return null;
	}

	public strictfp SolarSystem findSystemAt(Vector2D position)
	{
		SolarSystem system = game.systemAt(position);
		return system == null || findNode(system) == null ? null : system;
	}

	/**
	 * Returns the owned system nearest to position, not counting reference. If position is null,
	 * the last eligible system in list order is returned.
	 */
	public strictfp SolarSystem findTarget(Vector2D position, SolarSystem reference, Vector2D destination)
	{
		SolarSystem best = null;
		synchronized (fleets)
		{
			for (Squad fleet : fleets)
				if (fleet.system.owner == this && fleet.system.getSecondsSinceAttacked() > maxRange && (best == null || position == null || best.location.distance(position) > fleet.system.location.distance(position))
						&& (reference == null || fleet.system != reference) && (destination == null || destination.distance(fleet.system.location) < destination.distance(position)))
					best = fleet.system;
		}
		return best;
	}

	public strictfp void discoverSystem(SolarSystem system)
	{
		if (system != null)
		{
			synchronized (fleets)
			{
				for (Squad node : fleets)
					if (node.system == system)
					{
						// A system already known is only recalculated. No message is shown and no
						// alert is raised again.
						node.recalculate();
						return;
					}
			}

			// Only the host player gets discovery messages.
			if (game.host == this && !defeated)
			{
				if (system.owner != null)
					addColoredMessage(String.format(Locale.US, "%s %s %s @user_%d %s %s", game.context.resources.getString(R.string.discover_system), system.name, game.context.resources.getString(R.string.lower_owned_by), system.owner.playerId, system.owner.color.opaque().toHex(), system.owner.getUserName()), Color.WHITE, 8.0f);
				else
					addColoredMessage(String.format(Locale.getDefault(), "%s %s", game.context.resources.getString(R.string.discover_system), system.name), Color.WHITE, 8.0f);
			}

			fleets.add(new Squad(system));

			if (!defeated)
			{
				// Finding an unowned system resets elapsed2.
				if (system.owner == null)
					elapsed2 = 0.0f;
				showAlert(R.string.achievement_find_10_solar_systems);
				showAlert(R.string.achievement_find_500_solar_systems);
			}
		}
	}

	public strictfp boolean canSeeFleet(Entity fleet)
	{
		// Visibility checks run from cheapest to most costly. A defeated player sees everything.
		if (defeated || fleet.owner == this || pendingEvents.contains(fleet))
			return true;
		SolarSystem system = game.systemOf(fleet);
		if (system != null && (system.owner == this || ownedEntities.contains(system)))
			return true;
		return false;
	}

	public strictfp boolean canSeePoint(Vector2D point)
	{
		if (defeated)
			return true;
		SolarSystem system = game.systemAt(point);
		if (system != null && (system.owner == this || ownedEntities.contains(system)))
			return true;

		synchronized (fleets)
		{
			for (Squad node : fleets)
				if (node.system.owner == this && node.system.isWithinRange(point))
					return true;
		}

		synchronized (buildings2)
		{
			for (Fleet fleet : buildings2)
				if (fleet.ships.size() > 0 && fleet.isWithinRange(point))
					return true;
		}

		synchronized (colonizers)
		{
			for (Ship ship : colonizers)
				if (ship.fleet == null && ship.isWithinRange(point))
					return true;
		}

		synchronized (tanks)
		{
			for (Ship ship : tanks)
				if (ship.fleet == null && ship.isWithinRange(point))
					return true;
		}

		return false;
	}

	public strictfp Entity findNearestFleet(Vector2D point, float range, boolean excludeFleets)
	{
		Entity result = null;
		// The search radius shrinks as range grows. For example, a view range of 100 with range 4
		// gives a radius of 25.
		float boundary = game.context.viewRange / range;

		if (!excludeFleets)
		{
			for (Player player: game.players)
			{
				synchronized (player.colonizers)
				{
					for (Ship ship : player.colonizers)
						if (ship.fleet == null && canSeeFleet(ship) && ship.location.distance(point) < boundary && (result == null || result.location.distance(point) > ship.location.distance(point)))
							result = ship;
				}
			}
		}

		for (Player player : game.players)
		{
			synchronized (player.buildings2)
			{
				for (Fleet fleet : player.buildings2)
					if (!(excludeFleets && fleet.localSystem != null) && canSeeFleet(fleet) && fleet.location.distance(point) < boundary && (result == null || result.location.distance(point) > fleet.location.distance(point)))
						result = fleet;
			}
		}

		synchronized (fleets)
		{
			// A system also matches when the point lies within its scaled size, even beyond the
			// radius. Later groups replace a result only when strictly nearer, so on ties a
			// colonizer comes before a fleet and a fleet before a system.
			for (Squad system : fleets)
				if ((system.system.location.distance(point) < boundary || system.system.location.distance(point) < system.system.getScaledSize(true)) && (result == null || result.location.distance(point) > system.system.location.distance(point)))
					result = system.system;
		}

		return result;
	}

	public strictfp int getFreeSlots()
	{
		// Bays in use are taken from the total. Nothing here keeps the result from going below
		// zero.
		return this.credits.shipYardBays - this.credits.shipYardBaysUsed;
	}

	public strictfp int countColonizers()
	{
		// Colonizers still queued in shipyards are counted as well as those already built.
		int result = colonizers.size();
		synchronized (planets)
		{
			for (Structure entity : planets)
				if (entity instanceof ShipYard)
					result += ((ShipYard) entity).countShips(Entity.SubType.COLONIZER, null);
		}
		return result;
	}

	public float farthestOwnedSystemDistance, farthestViewedSystemDistance;

	public strictfp void updateCentroids(float elapsed)
	{
		// Centroids are recomputed only once 5 seconds of elapsed time have built up. The timer is
		// reset only after a full pass, so a call that returns early keeps what it has gathered.
		spawnTimer += elapsed;
		if (spawnTimer < 5.0f)
			return;

		Vector2D delta = new Vector2D();
		Vector2D averageArmy = null;
		Vector2D averageViewed = null;
		float viewedCount = 0.0f, armyCount = 0.0f;
		synchronized (fleets)
		{
			for (Squad node : fleets)
			{
				if (averageViewed == null)
				{
					averageViewed = new Vector2D(node.system.location);
					viewedCount = 1.0f;
				}
				else
				{
					viewedCount++;
					delta.copyFrom(node.system.location);
					delta.subtract(averageViewed);
					// Running mean: each point moves the average by (point - average) / count.
					// Points at x = 0, 10, 20 give averages 0, then 5, then 10, with no separate
					// sum kept.
					delta.scale(1.0f / viewedCount);
					averageViewed.add(delta);
				}
				if (node.system.owner == this)
				{
					if (averageArmy == null)
					{
						averageArmy = new Vector2D(node.system.location);
						armyCount = 1.0f;
					}
					else
					{
						armyCount++;
						delta.copyFrom(node.system.location);
						delta.subtract(averageArmy);
						delta.scale(1.0f / armyCount);
						averageArmy.add(delta);
					}
				}
			}
		}

		army = averageArmy;
		averageViewedLocation = averageViewed;

		farthestViewedSystemDistance = 0.0f;
		farthestOwnedSystemDistance = 0.0f;
		synchronized (fleets)
		{
			for (Squad node : fleets)
			{
				if (averageViewedLocation.distance(node.system.location) > farthestViewedSystemDistance)
					farthestViewedSystemDistance = averageViewedLocation.distance(node.system.location);
				if (node.system.owner == this && army.distance(node.system.location) > farthestOwnedSystemDistance)
					farthestOwnedSystemDistance = army.distance(node.system.location);
			}
		}

		spawnTimer = 0.0f;

		if (game.host == this)
		{
			LinkedList<Fleet> queueDeletion = new LinkedList<>();
			synchronized (buildings2)
			{
				for (Fleet fleet : buildings2)
				{
					if (fleet.getTotalSize() == 0)
						queueDeletion.add(fleet);
					else if (fleet.localSystem != null)
						if (fleet.getFleetSize() > 0 && fleet.isFighterOnly())
							queueLocation(fleet, formArmy());
				}
			}

			// A new army is formed only for a human host with active shipyards, no empty fleets
			// and no form-fleet command already pending.
			if (this instanceof ComputerPlayer || !activeShipYards || queueDeletion.size() > 0 || hasPendingFormFleet())
			{
				if (queueDeletion.size() > 0)
				{
					// One empty fleet is always kept, and only the others are queued for removal.
					queueDeletion.removeLast();
					for (Fleet fleet : queueDeletion)
						queueRemoveFleet(fleet);
				}
			}
			else
				queueFormFleet(formArmy());
		}
	}

	private strictfp boolean assignBuild(Ship ship, SolarSystem finalDestination)
	{
		Task found = null;
		synchronized (buildings)
		{
			for (Task task : buildings)
				if (task.getTargetSite() == finalDestination)
				{
					Vector2D targetLocation = task.getTargetLocation();
					if (targetLocation != null && (found == null || found.getTargetLocation().distance(ship.location) > targetLocation.distance(ship.location)))
						found = task;
				}
		}
		if (found != null)
		{
			ship.pushState(found);
			return true;
		}
		return false;
	}

	public strictfp boolean enqueue(Task task)
	{
		// Metal is paid when the task is queued. If there is not enough, nothing changes and false
		// is returned.
		if (economy.stock.metal < task.getCost())
			return false;
		paused2 = true;
		economy.stock.metal -= task.getCost();
		return buildings.add(task);
	}

	protected final SynchronizedLinkedList<Task> buildings;

	// Drops finished tasks, then gives colonizers the nearest open tasks, highest priority first
	private strictfp void assignBuilds()
	{
		// paused2 is set by enqueue, so assignment only runs after a task has been added since the
		// last run.
		if (!paused2)
			return;
		paused2 = false;

		synchronized (buildings)
		{
			LinkedList<Task> delete = new LinkedList<>();
			for (Task task : buildings)
				if (task.done || (task.unit == null && task.isContested()))
					delete.add(task);

			if (delete.size() > 0)
			{
				active2 = true;
				buildings.removeAll(delete);
			}

			SolarSystem finalDestination;
			LinkedList<Ship> candidates = new LinkedList<>();
			HashSet<SolarSystem> assigned = new HashSet<>();
			LinkedList<Ship> ready = new LinkedList<>();
			LinkedList<Ship> all = new LinkedList<>();
			LinkedList<Ship> allAll = new LinkedList<>();
			synchronized (colonizers)
			{
				for (Ship ship : colonizers)
				{
					// Ships holding a task of priority above 1 are recorded here, so that those
					// left unassigned this pass can have the task cleared at the end.
					if (ship.task != null && ship.task.getPriority() > 1)
						ready.add(ship);

					// At most one ship per local system takes a build there. The `assigned` set
					// also keeps that system out of the later destination search.
					if (ship.localSystem != null && !assigned.contains(ship.localSystem) && assignBuild(ship, ship.localSystem))
					{
						all.add(ship);
						allAll.add(ship);
						assigned.add(ship.localSystem);
						continue;
					}

					candidates.add(ship);
				}
			}

			// With no free colonizer, the high-priority tasks held by ships are not cleared.
			if (candidates.size() == 0)
				return;

			HashMap<SolarSystem, Integer> potentialDestinations = new HashMap<>();
			synchronized (buildings)
			{
				for (Task task : buildings)
				{
					finalDestination = task.getTargetSite();
					// Each site keeps the highest priority among its tasks, and systems already
					// served locally are left out.
					if (finalDestination != null && !assigned.contains(finalDestination) && (!potentialDestinations.containsKey(finalDestination) || potentialDestinations.get(finalDestination) < task.getPriority()))
						potentialDestinations.put(finalDestination, task.getPriority());
				}
			}

			HashMap<Ship, SolarSystem> toAssign = new HashMap<>();
			// Destinations are handed out from priority 5 down to 0. A site whose highest task
			// priority is outside that range is never assigned here.
			for (int priority = 5; priority >= 0; priority--)
			{
				toAssign.clear();
				for (SolarSystem potential : potentialDestinations.keySet())
					if (potentialDestinations.get(potential) == priority)
					{
						Ship closest = null;
						for (Ship ship2 : candidates)
							if (closest == null || ship2.location.distance(potential.location) < closest.location.distance(potential.location))
								closest = ship2;
						boolean found = false;
						// The site is skipped if a ship already building in its own system is
						// nearer to it than the closest free candidate.
						for (Ship ship2 : all)
							if (ship2.location.distance(potential.location) < closest.location.distance(potential.location))
							{
								found = true;
								break;
							}
						if (!found)
						{
							// Each candidate keeps only its nearest site within one priority pass.
							// The sites it loses can go to other ships in lower passes.
							if (!toAssign.containsKey(closest))
								toAssign.put(closest, potential);
							else if (toAssign.get(closest).location.distance(closest.location) > potential.location.distance(closest.location))
								toAssign.put(closest, potential);
						}
					}

				for (Ship ship : toAssign.keySet())
				{
					if (assignBuild(ship, toAssign.get(ship)))
					{
						candidates.remove(ship);
						allAll.add(ship);
					}
				}

				if (candidates.size() == 0)
					break;
			}

			// Clear the high-priority tasks of ships that got no task in this pass
			for (Ship ship : ready)
				if (!allAll.contains(ship))
					ship.pushState((Task) null);
		}
	}
}
