/*
 * Fleet groups one player's ships into a single moving unit. Formed members sit in ships, and
 * ships that are assigned but still travelling sit in queuedShips. updateAnimation advances
 * several timers and, when each expires, recomputes the route (updateRoute, findSafePath,
 * findObstacle), rebuilds the tank wedge (updateFormation), re-centres the fleet and scans nearby
 * fleets (updateNearbyFleets), and moves ships between the two lists (cleanupShips). Loading takes
 * two passes: the DataObject constructor restores plain fields, then loadFleet resolves target IDs
 * once all entities exist. The remaining methods draw the fleet, its route marker, a zoomed view
 * and text summaries.
 */
package com.CyreLin.FinalFlightColonies.buildings;

import android.util.Log;

import com.CyreLin.FinalFlightColonies.R;
import com.CyreLin.FinalFlightColonies.player.Player;
import com.CyreLin.FinalFlightColonies.player.Task;
import com.CyreLin.FinalFlightColonies.player.TutorialManager;
import com.CyreLin.render.Color;
import com.CyreLin.render.Renderer;
import com.CyreLin.render.Renderer.BlendMode;
import com.CyreLin.render.TextFont;
import com.CyreLin.util.DataObject;
import com.CyreLin.util.DataObject.BadFormatException;
import com.CyreLin.util.DataObject.InvalidValueException;
import com.CyreLin.util.DataObject.JsonParseException;
import com.CyreLin.util.AngleUtil;
import com.CyreLin.util.SynchronizedLinkedList;
import com.CyreLin.util.Vector2D;

import java.util.LinkedList;
import java.util.Locale;

public strictfp class Fleet extends Entity
{
	/**
	 * Shared by every fleet: the first getter call computes the three power values and sets this
	 * flag. Nothing shown resets it.
	 */
	private static boolean powerCached = false;
	/**
	 * Each value sums strengthOf weights times a per-type ship figure: mineral cost, water upkeep,
	 * or strength against structures.
	 */
	private static float combinedPower, totalPower, structurePower;
	/**
	 * One radius serves several checks: nearby-fleet scans, obstacle detection, retreat staging
	 * distance, and the 3x limit before a fighter counts as strayed.
	 */
	public static float sensorRange = 100000.0f;
	private strictfp enum Side
	{
		LEFT,
		RIGHT
	}
	/**
	 * Pairs a tank with its wedge position, stored relative to the fleet location and centred on
	 * the formation average.
	 */
	private strictfp class Slot
	{
		Ship ship;
		Vector2D offset;

		public Slot(Ship ship, Vector2D offset)
		{
			this.ship = ship;
			this.offset = offset;
		}
	}
	/**
	 * Rebuilt by updateFormation. The ship in the first slot is read back as the leader when the
	 * next rebuild has no waypoint to face.
	 */
	private final SynchronizedLinkedList<Slot> formation;
	/**
	 * A ship enters ships through addShip. It goes back to queuedShips when cleanupShips finds it
	 * too far from the fleet centre.
	 */
	public final SynchronizedLinkedList<Ship> ships, queuedShips;
	/**
	 * Fleets of any player, own included, within sensorRange. Filled only while this fleet is
	 * outside every system and cleared inside one.
	 */
	public final SynchronizedLinkedList<Fleet> nearbyFleets;
	
	public Entity targetEntity;

	public Vector2D destination, waypoint;
	public SolarSystem targetSystem;
	public float targetTime;
	/**
	 * These timers count up in updateAnimation. Their thresholds are 1, 0.05 and 0.2 seconds, so
	 * setting one to 30 forces its task on the next update.
	 */
	private float formationTimer, shipCountTimer, cleanupTimer;
	/**
	 * Number of non-fighter ships at the last re-centre. It keeps its old value when every formed
	 * ship is a fighter.
	 */
	private int shipCount;

	/**
	 * Lowered to the smallest value among nearby formed ships in cleanupShips, and raised by
	 * elapsed time in updateAnimation.
	 */
	private float secondsSinceFire, secondsSinceAttacked;

	private float secondsSinceWaypointUpdate;
	/**
	 * Both counters are cleared once getIdleTime exceeds 30 seconds, so they only reflect the
	 * current engagement.
	 */
	private int tankLosses, fighterLosses;
	public boolean contested;

	public String task;
	/**
	 * Created lazily by drawPath and dropped whenever this fleet is not the local player's
	 * selection.
	 */
	private SweepingTurret routeMarker;

	/**
	 * Cached result of updateFighterOnly. It is refreshed on every addShip and removeShip.
	 */
	private boolean fighterOnly;

	/**
	 * Example: with the weights 2 for tanks and 12 for fighters, totalPower is 2 times tank upkeep
	 * plus 12 times fighter upkeep.
	 */
	private static void updatePowerCache()
	{
		if(!powerCached)
		{
			combinedPower = (strengthOf(SubType.TANK) * Ship.getMineralCost(SubType.TANK, null)) + (strengthOf(SubType.FIGHTER) * Ship.getMineralCost(SubType.FIGHTER, null));
			totalPower = (strengthOf(SubType.TANK) * Ship.getWaterUpkeep(SubType.TANK, null)) + (strengthOf(SubType.FIGHTER) * Ship.getWaterUpkeep(SubType.FIGHTER, null));
			structurePower = (strengthOf(SubType.TANK) * Ship.getStrength(SubType.TANK, EntityType.STRUCTURE)) + (strengthOf(SubType.FIGHTER) * Ship.getStrength(SubType.FIGHTER, EntityType.STRUCTURE));
			powerCached = true;
		}
	}

	/**
	 * Fixed weights. Any other sub type returns 0 and so adds nothing to the power sums.
	 */
	public static float strengthOf(SubType subType)
	{
		switch(subType)
		{
			case TANK:
				return 2.0f;
			case FIGHTER:
				return 12.0f;
			default:
				return 0.0f;
		}
	}

	public static float getTotalPower()
	{
		updatePowerCache();
		return totalPower;
	}

	public static float getStructurePower()
	{
		updatePowerCache();
		return structurePower;
	}

	/**
	 * Only the owner constructor calls this. The DataObject constructor sets its own values, so
	 * there formationTimer, shipCountTimer and cleanupTimer start at Java's default 0.
	 */
	private void resetFields()
	{
		type = EntityType.FLEET;
		size = 200.0f;
		visibleRange = SolarSystem.maxScale * 0.5f;
		destination = null;
		waypoint = null;
		shipCountTimer = 30.0f;
		cleanupTimer = 30.0f;
		secondsSinceWaypointUpdate = 30.0f;
		targetSystem = null;
		targetTime = 0.0f;
		formationTimer = 30.0f;
		// 3600 seconds keeps getIdleTime above the 30-second loss reset until a ship actually
		// fires or is hit.
		secondsSinceFire = 60.0f * 60.0f;
		secondsSinceAttacked = 60.0f * 60.0f;

		routeMarker = null;
		targetEntity = null;
		shipCount = 0;
		contested = false;
		tankLosses = 0;
		fighterLosses = 0;
		fighterOnly = false;
	}

	/**
	 * The name comes from the owner's next fleet name with " Fleet" appended. All four lists start
	 * empty.
	 */
	public Fleet(Player owner)
	{
		super(owner.game, owner);
		resetFields();
		shortName = owner.nextFleetName();
		name = shortName + " Fleet";
		formation = new SynchronizedLinkedList<Slot>();
		ships = new SynchronizedLinkedList<Ship>();
		queuedShips = new SynchronizedLinkedList<Ship>();
		nearbyFleets = new SynchronizedLinkedList<Fleet>();
		animation.addSprite(game.assets, "fleet", 1.0f);
	}

	/**
	 * Restores saved fields. Optional keys fall back to the same defaults resetFields uses.
	 * targetEntity and task are left for loadFleet.
	 */
	public Fleet(Player owner, DataObject data) throws JsonParseException, InvalidValueException, BadFormatException
	{
		super(owner.game, data);
		formation = new SynchronizedLinkedList<Slot>();
		ships = new SynchronizedLinkedList<Ship>();
		queuedShips = new SynchronizedLinkedList<Ship>();
		nearbyFleets = new SynchronizedLinkedList<Fleet>();
		shipCount = 0;
		animation.addSprite(game.assets, "fleet", 1.0f);

		// Combat
		secondsSinceFire = data.getFloat("secondsSinceFire");
		secondsSinceAttacked = data.getFloat("secondsSinceAttacked");

		if(data.has("secondsSinceWaypointUpdate"))
			secondsSinceWaypointUpdate = data.getFloat("secondsSinceWaypointUpdate");
		else
			secondsSinceWaypointUpdate = 30.0f;

		// Combat target
		if(data.has("targetSystem"))
			targetSystem = game.findSystem(data.getString("targetSystem"));
		if(data.has("targetTime"))
			targetTime = data.getFloat("targetTime");

		if(data.has("tankLoss"))
			tankLosses = data.getInt("tankLoss");
		else
			tankLosses = 0;

		if(data.has("fighterLoss"))
			fighterLosses = data.getInt("fighterLoss");
		else
			fighterLosses = 0;

		if(data.has("destination"))
			destination = new Vector2D(data.getChild("destination"));
		else
			destination = null;

		if(data.has("waypoint"))
			waypoint = new Vector2D(data.getChild("waypoint"));
		else
			waypoint = null;

		// With ships still empty this yields false. Ships rejoin later through addShip, which
		// refreshes the flag.
		fighterOnly = false;
		updateFighterOnly();
	}

	/** @brief Loads the target and task of an already created fleet.
	  *	@param fleetOwner Player whose game holds the fleet and its target
	  *	@param data JSON data object to load properties from
	  *	@attention Remember to catch InvalidValueException and JsonParseException when using this method.
	  *	@see \ref DataObject */
	public static void loadFleet(Player fleetOwner, DataObject data) throws JsonParseException, InvalidValueException, BadFormatException
	{
		// Second load pass, run after all entities are registered so IDs can be looked up. A
		// missing ID or a non-Fleet entity throws InvalidValueException.
		Entity entity = fleetOwner.game.findEntity(data.getInt("ID"));

		if(entity == null)
			throw new InvalidValueException(String.format(Locale.getDefault(), "Fleet %d not found", data.getInt("ID")));
		else if(!(entity instanceof Fleet))
			throw new InvalidValueException(String.format(Locale.getDefault(), "Entity %d not not a fleet", data.getInt("ID")));

		Fleet fleet = (Fleet)entity;

		// "preferredTarget" wins over "target", which is the key serialize writes.
		if(data.has("preferredTarget"))
		{
			entity = fleetOwner.game.findEntity(data.getInt("preferredTarget"));

			// Only Defensible entities become targets. Anything else, or an unknown ID, leaves the
			// fleet with no target.
			if(entity != null && entity instanceof Defensible)
				fleet.targetEntity = entity;
			else
				fleet.targetEntity = null;
		}
		else if(data.has("target"))
		{
			entity = fleetOwner.game.findEntity(data.getInt("target"));

			if(entity != null && entity instanceof Defensible)
				fleet.targetEntity = entity;
			else
				fleet.targetEntity = null;
		}
		else
			fleet.targetEntity = null;

		if(data.has("task"))
			fleet.task = data.getString("task");
	}

	/** @brief Saves fleet to JSON data object.
	  * @return JSON data object fleet was saved to
	  * @see \ref DataObject */
	@Override
	public DataObject serialize()
	{
		// Ship lists are not written here. The target entity is stored only as an ID, for
		// loadFleet to resolve.
		DataObject data = super.toProperties("Fleet");
		data.put("secondsSinceFire", secondsSinceFire);
		data.put("secondsSinceAttacked", secondsSinceAttacked);

		if(targetSystem != null)
		{
			data.put("targetSystem", targetSystem.name);
			// targetTime is saved only alongside a target system, so on load it stays at its
			// default otherwise.
			data.put("targetTime", targetTime);
		}

		data.put("tankLoss", tankLosses);
		data.put("fighterLoss", fighterLosses);
		if(task != null) // A fleet without a task saves no "task" key.
			data.put("task", task);

		if(destination != null)
			data.put("destination", destination.toJson());

		if(waypoint != null)
			data.put("waypoint", waypoint.toJson());

		data.put("secondsSinceWaypointUpdate", secondsSinceWaypointUpdate);
		
		if(targetEntity != null)
			data.put("target", targetEntity.getId());

		return data;
	}

	/**
	 * Reads the non-fighter count cached by updateNearbyFleets rather than counting now, so it can
	 * lag by up to one scan.
	 */
	public int getCachedShipCount()
	{
		return shipCount;
	}

	/** @brief Adds a ship to queue up to join the fleet.
	  *	@param ship Ship to add
	  *	@attention Ships in queue will be added to the fleet when they are close enough. */
	public void addQueuedShip(Ship ship)
	{
		// Killed ships are ignored. A live ship gets a Task pointing at this fleet and waits in
		// the queue until cleanupShips finds it within 15000 units.
		if(!ship.isKilled())
		{
			ship.assignTask(new Task(this));
			queuedShips.add(ship);
		}
	}

	/** @brief Adds a ship to the fleet.
	  *	@param ship Ship to add
	  *	@attention Ships will be automatically removed from the previous fleet they were assigned to if necessary. */
	public void addShip(Ship ship)
	{
		if(!ship.isKilled()) // Don't add killed ships
		{
			// Adding a tank of the local player's fleet advances the battle tutorial step.
			if(game.player == owner && owner.tutorialManager != null && ship.subType == SubType.TANK)
				owner.tutorialManager.advance(TutorialManager.TutorialStep.BATTLE_WAIT_FOR_SHIPS);

			Fleet previous = ship.getFleet();

			// Taking the ship from its old fleet first keeps it in only one fleet's lists at a
			// time.
			if(previous != null && previous != this) // Already assigned to a fleet
				previous.removeShip(ship);

			if(!ships.contains(ship)) // Don't double assign ship
				ships.add(ship);
			// Removing from the queue is how a queued ship becomes formed. For a ship that was
			// never queued it does nothing.
			queuedShips.remove(ship);

			ship.fleet = this;
			updateFighterOnly();
		}
	}

	/** @brief Removes a ship from the fleet.
	  *	@param ship Ship to remove */
	public void removeShip(Ship ship)
	{
		// Forces a formation rebuild on the next update, so the freed slot is refilled.
		formationTimer = 30.0f;
		ship.fleet = null;
		ship.setDestination(null);

		// Only remove target if it was set by this fleet
		if(ship.getFleet() == this)
			ship.assignTask(null);

		ships.remove(ship);
		queuedShips.remove(ship);

		// When the last formed ship leaves, the fleet marker jumps to the destination instead of
		// staying where the ships were.
		if(ships.size() == 0 && destination != null)
			location.copyFrom(destination); // Jump to destination when empty

		updateFighterOnly();
	}

	/**
	 * An empty fleet reports false, so fighterOnly means at least one ship and all of them
	 * fighters.
	 */
	private void updateFighterOnly()
	{
		if(ships.size() == 0)
			fighterOnly = false;
		else
		{
			boolean onlyFighters = true;
			synchronized(ships)
			{
				for(Ship ship : ships)
					onlyFighters = (ship.subType != SubType.FIGHTER ? false : onlyFighters);
			}
			fighterOnly = onlyFighters;
		}
	}

	public boolean isFighterOnly()
	{
		return fighterOnly;
	}

	/**
	 * Example: a constructed ship with no fleet is IN_TRANSIT. An unconstructed ship with zero
	 * build progress is QUEUED.
	 */
	public static ShipState shipState(Ship ship)
	{
		return (ship.isKilled() ? ShipState.KILLED : (ship.isConstructed() ? (ship.fleet == null ? ShipState.IN_TRANSIT : ShipState.ACTIVE) : (ship.getBuildProgress() > 0.0f ? ShipState.BUILDING : ShipState.QUEUED)));
	}

	/**
	 * A lower ShipState ordinal ranks better, so QUEUED beats ACTIVE. Ties compare build progress
	 * plus queue order, smaller first. Example: 0.5 + 2 = 2.5 beats 0 + 3 = 3.
	 */
	public static boolean isBetterShip(Ship ship1, Ship ship2)
	{
		ShipState state1 = shipState(ship1);
		ShipState state2 = shipState(ship2);

		if(state1.ordinal() < state2.ordinal())
			return true;
		else if(state1.ordinal() > state2.ordinal())
			return false;

		return (ship1.getBuildProgress() + ship1.getQueueOrder() < ship2.getBuildProgress() + ship2.getQueueOrder());
	}

	/**
	 * Selection sort over formed then queued ships, quadratic in fleet size. A later ship replaces
	 * the current pick only when strictly better, so ties keep list order.
	 */
	public LinkedList<Ship> getShipsByPriority()
	{
		LinkedList<Ship> unsorted = new LinkedList<Ship>(ships);
		unsorted.addAll(queuedShips);
		LinkedList<Ship> sorted = new LinkedList<Ship>();

		while(unsorted.size() > 0)
		{
			Ship next = null;
			for(Ship ship : unsorted)
				next = (next != null && !isBetterShip(ship, next) ? next : ship);
			unsorted.remove(next);
			sorted.add(next);
		}

		return sorted;
	}

	/**
	 * Returns a new list, so callers such as cleanupShips can remove ships from the fleet while
	 * looping over it.
	 */
	public LinkedList<Ship> getAllShips()
	{
		LinkedList<Ship> allShips = new LinkedList<Ship>(ships);
		allShips.addAll(queuedShips);
		return allShips;
	}

	public int getFleetSize()
	{
		return ships.size();
	}

	/**
	 * Counts formed ships only. Passing NONE returns the whole formed count without looping.
	 */
	public int countFormedOfType(SubType subType)
	{
		int count = 0;

		if(subType == SubType.NONE)
			count = ships.size();
		else
		{
			synchronized(ships)
			{
				for(Ship ship : ships)
					count = (ship.subType == subType ? count + 1 : count); // Count ships of matching sub type
			}
		}

		return count;
	}

	public int getTotalSize()
	{
		return ships.size() + queuedShips.size();
	}

	/** @brief Counts ships of a specific sub type in the fleet and queue.
	  * @return Count of ships of the specified sub type.
	  *	@param subType Type of ship to count. Pass SubType::NONE for all ships. */
	public int countAllOfType(SubType subType)
	{
		int count = 0;

		if(subType == SubType.NONE)
			count = ships.size() + queuedShips.size();
		else
		{
			synchronized(ships)
			{
				for(Ship ship : ships)
					count = (ship.subType == subType ? count + 1 : count); // Count ships of matching sub type
			}

			synchronized(queuedShips)
			{
				for(Ship ship : queuedShips)
					count = (ship.subType == subType ? count + 1 : count); // Count ships of matching sub type
			}
		}

		return count;
	}

	/**
	 * Arranges the formed tanks into a wedge: row k holds k ships and the tip points along the
	 * facing. Each slot, in order, takes the remaining tank closest to it.
	 */
	private void updateFormation()
	{
		// The timer is reset before any early return, so a fleet without tanks also waits a second
		// before trying again.
		formationTimer = 0.0f;
		// The leader is read before clear, because the cleared list cannot supply it.
		Ship leader = null;
		if(formation.size() > 0)
			leader = formation.getFirst().ship;
		formation.clear();
		LinkedList<Ship> unformedShips = new LinkedList<Ship>();

		synchronized(ships)
		{
			for(Ship ship : ships)
			{
				if(ship.subType == SubType.TANK) // Only consider tanks for formation movement
					unformedShips.add(ship);
			}
		}

		// Fighters never get slots. With no tanks the formation stays empty and cleanupShips
		// writes no offsets.
		if(unformedShips.size() == 0 || location == null)
			return; // No tanks to arrange

		// Count number of columns in formation
		int columnCount = 1, columnOffset = 1;
		// Counts wedge rows until the triangular capacity covers every tank. Example: 4 tanks:
		// index 1 gives 2 rows, index 3 gives 3 rows, index 6 stops, so 3 rows holding up to 6.
		for(int shipIndex = 1; shipIndex < unformedShips.size(); shipIndex += columnOffset)
		{
			columnCount++;
			columnOffset++;
		}

		// Calculate formation
		float shipSeparation = 1.0f * Ship.drawScaleOf(SubType.TANK, false);
		Vector2D facing = new Vector2D();
		if(waypoint != null)
			facing.copyFrom(waypoint);
		else
			facing.copyFrom((leader == null ? unformedShips.getFirst().location : leader.location));
		facing.subtract(location);
		// Facing shorter than 5 units has no reliable angle, so a fixed direction is used.
		if(facing.length() < 5.0f)
			facing.set(0.0f, 5.0f);

		Vector2D rowVector = new Vector2D(facing.angle() + (float)(Math.PI * 0.5));
		rowVector.normalize();
		rowVector.scale(shipSeparation);
		Vector2D columnVector = new Vector2D(facing.angle() + (float)(Math.PI * 0.5));
		columnVector.normalize();
		// Each new row starts half a spacing sideways and one spacing back from the previous row
		// start. Rows of growing length therefore stay centred behind the tip.
		columnVector.scale(-shipSeparation * 0.5f);
		Vector2D backLeft = new Vector2D(facing);
		backLeft.normalize();
		backLeft.scale(-shipSeparation);
		columnVector.add(backLeft);

		// Prepare for wedge formation
		Vector2D firstRow = new Vector2D(facing);
		firstRow.normalize();
		// The tip is pushed forward by half the wedge depth, so the shape straddles the fleet
		// location before the final centring.
		firstRow.scale((columnCount - 1) * shipSeparation * 0.5f);
		Vector2D currentFormationPoint = new Vector2D(firstRow);
		Vector2D formationCenter = new Vector2D(0.0f, 0.0f);

		// Fill each wedge slot with the closest remaining tank
		int column = 1, rowCount = 0;
		while(unformedShips.size() > 0)
		{
			Ship closestShip = null;
			float closestDistance = 0.0f;
			for(Ship ship : unformedShips)
			{
				Vector2D difference = new Vector2D(ship.location);
				difference.subtract(location);
				// Distances compare each tank's offset from the fleet location with the slot
				// offset, since slots are relative to the fleet.
				closestShip = (closestShip == null || closestDistance > difference.distance(currentFormationPoint) ? ship : closestShip);
				closestDistance = (closestShip == ship ? difference.distance(currentFormationPoint) : closestDistance);
			}
			unformedShips.remove(closestShip);
			formation.add(new Slot(closestShip, new Vector2D(currentFormationPoint)));
			formationCenter.add(currentFormationPoint);

			// When a row has as many ships as its number, the next ship starts a new row.
			// Otherwise it steps one spacing along the current row.
			if(rowCount == column - 1) // Next row
			{
				firstRow.add(columnVector);
				currentFormationPoint = new Vector2D(firstRow);
				column++;
				rowCount = 0;
			}
			else
			{
				currentFormationPoint.add(rowVector);
				rowCount++;
			}
		}

		// formation is non-empty here because at least one tank was placed. Subtracting the
		// average centres the offsets on the fleet location.
		formationCenter.divideBy(formation.size());
		for(Slot slot : formation)
			slot.offset.subtract(formationCenter);
	}

	@Override
	public boolean hasAlternateAnimation()
	{
		return false;
	}

	/**
	 * The owner sees formed/total counts per type. Other players see formed counts only if they
	 * can see the fleet, and otherwise just the name and owner.
	 */
	@Override
	public String getDescription()
	{
		String descriptionText = this.name;
		if(owner != game.player)
			descriptionText = joinLines(descriptionText, String.format(Locale.US, "@user_%d %s", owner.playerId, owner.getUserName()));

		if(task != null)
			descriptionText = joinLines(descriptionText, task);

		if(owner == game.player)
		{
			descriptionText = joinLines(descriptionText, String.format(Locale.getDefault(), "%d/%d @tank", countFormedOfType(SubType.TANK), countAllOfType(SubType.TANK)));
			descriptionText = joinLines(descriptionText, String.format(Locale.getDefault(), "%d/%d @fighter", countFormedOfType(SubType.FIGHTER), countAllOfType(SubType.FIGHTER)));
		}
		else if(game.player.canSeeFleet(this))
		{
			descriptionText = joinLines(descriptionText, String.format(Locale.getDefault(), "%d @tank", countFormedOfType(SubType.TANK)));
			descriptionText = joinLines(descriptionText, String.format(Locale.getDefault(), "%d @fighter", countFormedOfType(SubType.FIGHTER)));
		}

		return descriptionText;
	}

	/** @brief Combined attack of formed ships in fleet. */
	public float getFormedAttack()
	{
		float attack = 0.0f;

		synchronized(ships)
		{
			for(Ship ship : ships)
				attack += ship.getAttack();
		}

		return attack;
	}

	/** @brief Combined defense of formed ships in fleet. */
	public float getFormedDefense()
	{
		float defense = 0.0f;

		synchronized(ships)
		{
			for(Ship ship : ships)
				defense += ship.getDefense();
		}

		return defense;
	}

	/** @brief Combined attack of all ships in fleet, including queue. */
	public float getTotalAttack()
	{
		float attack = 0.0f;

		synchronized(ships)
		{
			for(Ship ship : ships)
				attack += ship.getAttack();
		}

		synchronized(queuedShips)
		{
			for(Ship ship : queuedShips)
				attack += ship.getAttack();
		}

		return attack;
	}

	/** @brief Combined defense of all ships in fleet, including queue. */
	public float getTotalDefense()
	{
		float defense = 0.0f;

		synchronized(ships)
		{
			for(Ship ship : ships)
				defense += ship.getDefense();
		}

		synchronized(queuedShips)
		{
			for(Ship ship : queuedShips)
				defense += ship.getDefense();
		}

		return defense;
	}

	public float getSecondsSinceFire()
	{
		return secondsSinceFire;
	}

	public float getSecondsSinceAttacked()
	{
		return secondsSinceAttacked;
	}

	/**
	 * The smaller of the two timers, so any shot fired or taken restarts the idle clock.
	 */
	public float getIdleTime()
	{
		return Math.min(getSecondsSinceFire(), getSecondsSinceAttacked());
	}

	/**
	 * Each target setter clears the other targets and the planned route, so only one kind of goal
	 * is active at a time.
	 */
	public void setTargetSystem(SolarSystem system)
	{
		if(system == null)
			Log.d(logTag, String.format("Clearing %s %s target", owner.getUserName(), name));
		else
			Log.d(logTag, String.format("Setting %s %s target to %s", owner.getUserName(), name, system.name));

		targetTime = 0.0f;
		targetSystem = system;
		targetEntity = null;
		destination = null;
		waypoint = null;
	}

	public void setTargetEntity(Entity target)
	{
		if(target == null)
			Log.d(logTag, String.format("Clearing %s %s target", owner.getUserName(), name));
		else
			Log.d(logTag, String.format("Setting %s %s target to %s", owner.getUserName(), name, target.name));

		targetTime = 0.0f;
		targetSystem = null;
		targetEntity = target;
		destination = null;
		waypoint = null;
	}

	/**
	 * The waypoint timer at 30 forces updateRoute on the next update. With no ships the fleet
	 * marker is placed at the point at once.
	 */
	public void setDestination(Vector2D point)
	{
		Log.d(logTag, String.format("Setting %s %s destination", owner.getUserName(), name));
		targetSystem = null;
		secondsSinceWaypointUpdate = 30.0f;
		waypoint = null;
		targetEntity = null;

		if(point == null)
			destination = null;
		else if(ships.size() > 0)
			destination = new Vector2D(point);
		else // No ships to move
		{
			location = new Vector2D(point);
			destination = new Vector2D(point);
		}
	}

	/**
	 * Places the fleet immediately. The passed vector itself becomes location, and later in-place
	 * updates of location write into it.
	 */
	public void moveTo(Vector2D point)
	{
		targetSystem = null;
		secondsSinceWaypointUpdate = 30.0f;
		waypoint = null;
		targetEntity = null;
		destination = null;
		location = point;
		localSystem = game.systemAt(point);
	}

	@Override
	public float getScaledSize(boolean zoomed)
	{
		return (zoomed ? size * 150.0f : size * 10.0f);
	}

	@Override
	public void drawOverlay(Renderer renderer, Player highlight, int titleSize)
	{
		if(highlight != null)
		{
			renderer.setBlendMode(BlendMode.TRANSLUCENT);
			renderer.setColor(highlight.color.withAlpha(0.5f));
			highlight.ownerIcon.drawForSize(renderer, titleSize);
			renderer.setBlendMode(BlendMode.SOLID);
		}
	}

	@Override
	public void renderAll(Renderer renderer, float scale, boolean highlight, boolean shadows)
	{
		drawFleetBody(renderer, scale, highlight);
		drawPath(renderer, scale);
	}

	/**
	 * Scaling by font size over view scale keeps the sprite the same on-screen size at every zoom.
	 */
	public void drawFleetBody(Renderer renderer, float scale, boolean small)
	{
		renderer.pushMatrix();

		renderer.setColor(Color.WHITE);
		renderer.translate(location);
		renderer.rotate(orientation);
		renderer.scale(game.assets.largeFont.getFontSize() / scale);

		drawOverlay(renderer, this.owner, (int)game.assets.largeFont.getFontSize());

		renderer.setColor(Color.WHITE);

		animation.render(renderer, (int)game.assets.largeFont.getFontSize());

		renderer.popMatrix();

		renderer.pushMatrix();
		renderer.translate(location);
		renderer.scale(game.assets.largeFont.getFontSize() * 2.0f);
		renderer.translate(-0.5f, 0.6f);
		renderer.scale(game.assets.largeFont.getFontSize() / (game.assets.largeFont.getFontSize() * scale * 2.0f));
		renderer.popMatrix();
	}

	@Override
	public void drawNameLabel(Renderer renderer, float scale, boolean zoomed)
	{
		super.drawNameLabel(renderer, scale, zoomed);
		drawPath(renderer, scale);
	}

	/**
	 * Priority: the owner's navigation target, then the target entity's position, then the
	 * destination.
	 */
	public Vector2D getPathTarget()
	{
		Vector2D target = owner.getNavigationTarget(this);
		if(target == null)
		{
			if(targetEntity != null)
				target = targetEntity.location;
			else
				target = destination;
		}

		return target;
	}

	/**
	 * The marker is shown only for the local player's selected fleet. It is reused and re-bounded
	 * to the current target each frame.
	 */
	public void drawPath(Renderer renderer, float scale)
	{
		if(owner == game.player && game.player.selected == this)
		{
			// Calculate path if needed
			Vector2D target = getPathTarget();

			if(target != null)
			{
				if(routeMarker == null)
					routeMarker = new SweepingTurret(game, owner.color, target, game.assets.smallFont.getFontSize(), game.assets.largeFont.getFontSize() * 2.0f);
				else
					routeMarker.setBounds(target, game.assets.smallFont.getFontSize(), game.assets.largeFont.getFontSize() * 2.0f);
				routeMarker.renderAll(renderer, scale, true, true);
			}
			else
				routeMarker = null;
		}
		else
			routeMarker = null;
	}

	/**
	 * Returns the first system or visible enemy fleet between the fleet and point, or null.
	 * Nothing is returned for short open-space hops or moves within the current system.
	 */
	private Entity findObstacle(Vector2D point)
	{
		SolarSystem foundSystem = owner.findSystemAt(point);
		if(foundSystem == null && location.distance(point) < 15000.0f)
			return null;
		else if(foundSystem != null && localSystem == foundSystem)
			return null;

		Vector2D testPoint = new Vector2D();
		// Example: a point 60000 away gives 5 steps, so samples fall every 6000 units from 6000 to
		// 54000. Long paths stop at 15 steps, 180000 units.
		float steps = location.distance(point) / 12000.0f;
		Vector2D difference = point.minus(location);
		Vector2D direction = difference.normalized();
		Vector2D stepVector = direction.scaled(12000.0f);

		if(steps > 15.0f)
			steps = 15.0f;

		for(float offset = 0.5f; offset < steps; offset += 0.5f)
		{
			testPoint.copyFrom(location);
			testPoint.add(stepVector.scaled(offset));

			// Once a sample is within twice sensorRange of the goal, anything beyond it is treated
			// as arrival rather than an obstacle.
			if(testPoint.distance(point) < sensorRange * 2.0f)
				return null;

			// Check for enemy fleets
			for(Player player : game.players)
			{
				if(player != owner)
				{
					synchronized(player.ownedFleets)
					{
						for(Fleet fleet : player.ownedFleets)
						{
							// An enemy fleet counts only if the owner can see it, it is near the
							// sample, and it is more than sensorRange from this fleet. A fleet
							// already engaged nearby is not routed around.
							if(owner.canSeeFleet(fleet) && fleet.location.distance(testPoint) < sensorRange && fleet.location.distance(location) > sensorRange)
								return fleet;
						}
					}
				}
			}

			SolarSystem passedSystem = owner.findSystemAt(testPoint);
			// The goal's own system is not an obstacle, but the first other system crossed is.
			if(passedSystem != null && passedSystem != localSystem)
				return (passedSystem == foundSystem ? null : passedSystem);
		}

		return null;
	}

	/**
	 * Detours around obstacles on one side, recursing on each new detour point. Called with
	 * iteration 1, it returns after at most four detours. With no obstacle it returns the same
	 * pathPoint object, and updateRoute relies on that identity.
	 */
	private Vector2D findSafePath(Vector2D pathPoint, Side defaultSide, int iteration)
	{
		if(iteration > 4) // Too many tries
			return pathPoint;

		Vector2D foundPoint = pathPoint;
		Entity colliderEntity = findObstacle(foundPoint);
		if(colliderEntity != null)
		{
			// Example: against a fleet with the default sensorRange the detour lies 150000 units
			// from it. Other obstacles get their zoomed size plus 60000.
			float padding = (colliderEntity instanceof Fleet ? sensorRange * 1.5f : colliderEntity.getScaledSize(true) + 60000.0f);
			Vector2D colliderVector = new Vector2D(colliderEntity.location);
			colliderVector.subtract(location);
			float colliderAngle = colliderVector.angle();
			Vector2D vectorAroundSystem;

			// Step around the collider on the chosen side
			switch(defaultSide)
			{
				case LEFT:
					// The detour is perpendicular to the line from this fleet to the obstacle, a
					// quarter turn to the chosen side.
					vectorAroundSystem = new Vector2D(colliderAngle - AngleUtil.TWO_PI * 0.25f);
					break;
				case RIGHT:
				default:
					vectorAroundSystem = new Vector2D(colliderAngle + AngleUtil.TWO_PI * 0.25f);
			}

			vectorAroundSystem.scale(padding);
			vectorAroundSystem.add(colliderEntity.location);

			// Avoid the entire colliding system
			foundPoint = findSafePath(vectorAroundSystem, defaultSide, iteration + 1);
		}

		return foundPoint;
	}

	/**
	 * Sets destination from the current goal, then sets waypoint to a detour if the straight line
	 * is blocked.
	 */
	private void updateRoute()
	{
		secondsSinceWaypointUpdate = 0.0f;

		if(targetSystem != null && targetSystem != localSystem) // Other system selected
		{
			Player.Squad node = owner.findNode(targetSystem);
			// At a friendly system only enemy ship strength matters. At any other system, stronger
			// structures or ships both count as being outnumbered.
			if(node.owner == owner) // Target system held by us
			{
				if(node.shipStrength > getFormedAttack()) // We're outnumbered
				{
					// When outnumbered, the fleet stages on the line from the system toward
					// itself, at system size plus sensorRange from the centre. isNear keeps an
					// existing nearby destination instead of replacing it every second.
					Vector2D offset = location.minus(targetSystem.location);
					offset.normalize();
					offset.scale(targetSystem.size + sensorRange);
					offset.add(targetSystem.location);
					if(!offset.isNear(destination))
					{
						waypoint = null;
						destination = offset;
					}
				}
				else if(!targetSystem.location.isNear(destination)) // We've got enough forces
				{
					waypoint = null;
					destination = new Vector2D(targetSystem.location);
				}
			}
			else if(node.structureStrength > getFormedDefense() || node.shipStrength > getFormedAttack()) // We're outnumbered
			{
				Vector2D offset = location.minus(targetSystem.location);
				offset.normalize();
				offset.scale(targetSystem.size + sensorRange);
				offset.add(targetSystem.location);
				if(!offset.isNear(destination))
				{
					waypoint = null;
					destination = offset;
				}
			}
			else if(!targetSystem.location.isNear(destination)) // We've got enough forces
			{
				waypoint = null;
				destination = new Vector2D(targetSystem.location);
			}

			// Any waypoint set above is dropped here and chosen again below.
			waypoint = null;
		}
		else if(targetEntity != null && targetEntity instanceof Fleet)
		{
			waypoint = null;
			// A fleet target is chased by refreshing the destination to its current position on
			// every route update.
			destination = new Vector2D(targetEntity.location);
		}

		SolarSystem foundSystem = owner.findSystemAt(destination);
		// No detour is needed with no destination, a destination in the current system, or open
		// space within a quarter of sensorRange.
		if(destination == null || (foundSystem != null && localSystem == foundSystem) || (foundSystem == null && destination.distance(location) < sensorRange * 0.25f))
			waypoint = null;
		else
		{
			Vector2D leftPoint = findSafePath(destination, Side.LEFT, 1);
			Vector2D rightPoint = findSafePath(destination, Side.RIGHT, 1);

			// An unchanged left result means no obstacle, so the fleet heads straight. Otherwise
			// the side whose end point lies nearer the destination wins.
			if(leftPoint == destination)
				waypoint = destination;
			else if(rightPoint.distance(destination) < leftPoint.distance(destination))
				waypoint = rightPoint;
			else
				waypoint = leftPoint;
		}
	}

	/**
	 * Re-centres the fleet on its non-fighter ships, picks its system, and, in open space, lists
	 * fleets in sensor range and sets contested.
	 */
	private void updateNearbyFleets()
	{
		boolean enemyNearby = false;
		shipCountTimer = 0.0f;

		// Center the fleet on its non-fighter ships
		if(ships.size() > 0)
		{
			Vector2D center = new Vector2D(0.0f, 0.0f);
			int count = 0;
			synchronized(ships)
			{
				for(Ship ship : ships)
				{
					if(ship.subType != SubType.FIGHTER)
					{
						count++;
						center.add(ship.location);
					}
				}
			}

			// A fighter-only fleet keeps its previous location, because fighters are left out of
			// the centre.
			if(count > 0)
			{
				center.divideBy(count);
				location.copyFrom(center);
				shipCount = count;
			}
		}

		// Determine the fleet's system
		SolarSystem foundSystem = null;

		synchronized(ships)
		{
			for(Ship ship : ships)
			{
				if(ship.subType != SubType.FIGHTER && ship.localSystem != null)
				{
					foundSystem = ship.localSystem;
					break;
				}
			}
		}

		// A fighter-only fleet takes the system at its location. Otherwise it uses the first
		// non-fighter ship's system, or null when none is inside one.
		if(isFighterOnly())
			localSystem = game.systemAt(location);
		else
			localSystem = foundSystem;

		if(localSystem == null) // Out of system
		{
			// Handle nearby fleets
			LinkedList<Fleet> newNearbyFleets = new LinkedList<Fleet>();

			synchronized(game.players)
			{
				for(Player player : game.players)
				{
					synchronized(player.ownedFleets)
					{
						for(Fleet fleet : player.ownedFleets)
						{
							if(fleet != this && fleet.location.distance(location) < sensorRange)
							{
								newNearbyFleets.add(fleet);
								if(player != owner)
									enemyNearby = true;
							}
						}
					}
				}
			}

			// The new list is built unlocked and swapped in under the lock, so readers never see a
			// half-filled list.
			synchronized(nearbyFleets)
			{
				nearbyFleets.clear();
				nearbyFleets.addAll(newNearbyFleets);
			}
			contested = enemyNearby;
		}
		else // In system
		{
			nearbyFleets.clear();
			contested = false;
		}
	}

	/**
	 * Drops killed ships, promotes queued ships within 15000 units, and sends strayed formed ships
	 * back to the queue. It then copies slot positions into each tank's formationOffset.
	 */
	private void cleanupShips()
	{
		cleanupTimer = 0.0f;

		for(Ship ship : getAllShips())
		{
			if(ship.isKilled()) // Remove dead ships
			{
				ships.remove(ship);
				queuedShips.remove(ship);
			}
		}

		// Solidify queue
		if(queuedShips.size() > 0)
		{
			LinkedList<Ship> arrivedShips = new LinkedList<Ship>();
			synchronized(queuedShips)
			{
				for(Ship ship : queuedShips)
				{
					if(ship.location.distance(location) < 15000.0f)
						arrivedShips.add(ship);
				}
			}

			// addShip changes queuedShips, so arrivals are collected first and added after the
			// loop.
			for(Ship ship : arrivedShips)
				addShip(ship);
		}

		// Solidify fleet
		if(ships.size() > 0)
		{
			LinkedList<Ship> errantShips = new LinkedList<Ship>();
			synchronized(ships)
			{
				for(Ship ship : ships)
				{
					float distance = location.distance(ship.location);
					// Fighters may range three times sensorRange, 300000 at the default. Other
					// ships are pulled back past 30000.
					if((ship.subType == SubType.FIGHTER && distance > sensorRange * 3.0f) || (ship.subType != SubType.FIGHTER && distance > 30000.0f))
						errantShips.add(ship);
					else
					{
						// Only ships still with the fleet lower the combat timers, so strayed
						// ships do not keep it looking engaged.
						secondsSinceFire = Math.min(secondsSinceFire, ship.getSecondsSinceFired());
						secondsSinceAttacked = Math.min(secondsSinceAttacked, ship.getSecondsSinceAttacked());
					}
				}
			}

			for(Ship ship : errantShips)
			{
				// removeShip also forces a formation rebuild. addQueuedShip then gives the ship a
				// fresh Task toward this fleet.
				removeShip(ship);
				addQueuedShip(ship);
			}

			// Move each formation slot along with the fleet
			synchronized(formation)
			{
				for(Slot slot : formation)
				{
					// The offset stored on the ship is an absolute point: the current fleet
					// location plus the slot offset.
					slot.ship.formationOffset = new Vector2D(location);
					slot.ship.formationOffset.add(slot.offset);
				}
			}
		}
	}

	public int getLossCount(SubType subType)
	{
		int count = 0;

		switch(subType)
		{
			case TANK:
				count = tankLosses;
				break;
			case FIGHTER:
				count = fighterLosses;
				break;
			default:
				count = 0;
		}

		return count;
	}

	/**
	 * Sub types other than tank and fighter are not tallied.
	 */
	public void addLoss(SubType subType)
	{
		switch(subType)
		{
			case TANK:
				tankLosses++;
				break;
			case FIGHTER:
				fighterLosses++;
				break;
			default:
				break;
		}
	}

	/**
	 * Drops stale targets, advances the timers, clears losses after 30 idle seconds, then runs the
	 * due tasks in this order. When they fall in the same update, cleanup uses the freshly
	 * re-centred location.
	 */
	@Override
	public boolean updateAnimation(float time)
	{
		if(routeMarker != null)
			routeMarker.updateAnimation(time);

		if(targetEntity != null)
		{
			// A Defensible target is dropped once killed or out of this fleet's system. A Fleet
			// target is dropped once empty or no longer visible to the owner.
			if(	(targetEntity instanceof Defensible && (((Defensible)targetEntity).isKilled() || (((Defensible)targetEntity).localSystem != localSystem)))
				|| (targetEntity instanceof Fleet && (((Fleet)targetEntity).getFleetSize() == 0 || !owner.canSeeFleet(targetEntity))))
				targetEntity = null;
		}

		secondsSinceAttacked += time;
		secondsSinceFire += time;
		secondsSinceWaypointUpdate += time;
		formationTimer += time;
		shipCountTimer += time;
		cleanupTimer += time;

		if(getIdleTime() > 30.0f)
		{
			tankLosses = 0;
			fighterLosses = 0;
		}

		// Check waypoints
		if(secondsSinceWaypointUpdate > 1.0f)
			updateRoute();
		
		// Update formation
		if(formationTimer > 1.0f)
			updateFormation();

		// Count ships
		if(shipCountTimer > 0.05f)
			updateNearbyFleets();

		// Clean up ships
		if(cleanupTimer > 0.2f)
			cleanupShips();

		return super.updateAnimation(time);
	}

	/**
	 * Draws a zoomed scene around the fleet. After scaling, the view shifts by the given location
	 * minus the fleet position. The owner and fleet name go in a right-aligned corner label.
	 */
	public void drawSelected(Renderer renderer, float scale, Vector2D location, int width, int height)
	{
		renderer.pushMatrix();

		renderer.scale(scale);
		Vector2D renderLocation = new Vector2D(this.location);
		renderLocation.subtract(location);
		renderLocation.scale(-1.0f);

		renderer.translate(renderLocation);
		SolarSystem drawingSystem = localSystem;

		if(drawingSystem != null)
		{
			drawingSystem.star.renderAll(renderer, scale, false, true);
			synchronized(drawingSystem.planets)
			{
				for(Planet planet : drawingSystem.planets)
					planet.renderAll(renderer, scale, false, true);
			}
			synchronized(drawingSystem.structures)
			{
				for(Structure structure : drawingSystem.structures)
					structure.renderAll(renderer, scale, false, true);
			}
			synchronized(drawingSystem.ships)
			{
				for(Ship ship : drawingSystem.ships)
				{
					// Ships whose fleet is in nearbyFleets are drawn in the fleet loop below
					// rather than here.
					if(ship.fleet == null || !nearbyFleets.contains(ship.fleet)) // Don't draw by system since we'll draw all fleet ships directly
						ship.renderAll(renderer, scale, false, true);
				}
			}
			game.player.draw(renderer, scale, drawingSystem);
		}

		// Draw effects
		synchronized(game.effects)
		{
			for(Effect effect : game.effects)
				effect.renderAll(renderer, scale, false, true);
		}

		// Draw ships
		synchronized(ships)
		{
			for(Ship ship : ships)
				ship.renderAll(renderer, scale, false, true);
		}

		synchronized(nearbyFleets)
		{
			for(Fleet fleet : nearbyFleets)
			{
				synchronized(fleet.ships)
				{
					for(Ship ship : fleet.ships)
						ship.renderAll(renderer, scale, false, true);
				}
			}
		}

		Entity selected = game.player.selected;

		if(selected != null)
		{
			// Only ship and fleet selections get a route or path drawn. Every selection gets its
			// name label.
			switch(selected.type)
			{
				case SHIP:
					((Ship)selected).drawRoute(renderer, scale);
					break;
				case FLEET:
					((Fleet)selected).drawPath(renderer, scale);
					break;
			}

			selected.drawNameLabel(renderer, scale, false);
		}

		renderer.popMatrix();

		// Draw status text
		renderer.pushMatrix();
		renderer.setColor(owner.color);
		// Offsets from the centre by half the width and height, inset by one large-font size.
		renderer.translate((width / 2.0f) - game.assets.largeFont.getFontSize(), -(height / 2.0f) + (game.assets.largeFont.getFontSize() * 1.0f));
		renderer.scale(game.assets.largeFont.getFontSize());

		game.assets.drawText(renderer, game.assets.largeFont, String.format(Locale.getDefault(), "@user_%d %s", owner.playerId, name), TextFont.Alignment.Right);

		renderer.setColor(Color.WHITE);
		renderer.popMatrix();
	}

	/**
	 * An empty fleet draws nothing. Otherwise the name line is drawn, and each of the tank,
	 * fighter and blank spacer lines only while linesDrawn < maxLines. Each line moves 1.2 units
	 * down, and losses appear in red.
	 */
	public int drawInfoLines(Renderer renderer, int maxLines)
	{
		int linesDrawn = 0;

		if(getFleetSize() != 0)
		{
			renderer.setColor(owner.color);
			game.assets.drawText(renderer, game.assets.smallFont, String.format(Locale.US, "@user_%d %s", owner.playerId, name));
			linesDrawn++;
			renderer.translate(0.0f, -1.2f);

			if(linesDrawn < maxLines)
			{
				if(getLossCount(SubType.TANK) > 0)
					game.assets.drawText(renderer, game.assets.smallFont, String.format(Locale.getDefault(), "  %d @tank %s (%d %s)", countFormedOfType(SubType.TANK), Color.RED.toHex(), getLossCount(SubType.TANK), game.assets.resources.getString(R.string.destroyed)));
				else
					game.assets.drawText(renderer, game.assets.smallFont, String.format(Locale.getDefault(), "  %d @tank", countFormedOfType(SubType.TANK)));
				linesDrawn++;
				renderer.translate(0.0f, -1.2f);

				if(linesDrawn < maxLines)
				{
					if(getLossCount(SubType.FIGHTER) > 0)
						game.assets.drawText(renderer, game.assets.smallFont, String.format(Locale.getDefault(), "  %d @fighter %s (%d %s)", countFormedOfType(SubType.FIGHTER), Color.RED.toHex(), getLossCount(SubType.FIGHTER), game.assets.resources.getString(R.string.destroyed)));
					else
						game.assets.drawText(renderer, game.assets.smallFont, String.format(Locale.getDefault(), "  %d @fighter", countFormedOfType(SubType.FIGHTER)));
					linesDrawn++;
					renderer.translate(0.0f, -1.2f);

					if(linesDrawn < maxLines)
					{
						renderer.translate(0.0f, -1.2f);
						linesDrawn++;
					}
				}
			}
		}

		return linesDrawn;
	}

	/**
	 * Order: this fleet, then other fleets in the same system, then nearby fleets from elsewhere,
	 * each given what is left of maxLines. Example: with 6 lines, this fleet uses 4 and the next
	 * gets 2, enough for its name and tanks.
	 */
	public int drawShipLines(Renderer renderer, int maxLines)
	{
		// Draw my fleets first
		int linesDrawn = 0;

		if(getFleetSize() > 0)
		{
			linesDrawn += drawInfoLines(renderer, maxLines - linesDrawn);

			if(linesDrawn >= maxLines)
				return linesDrawn;
		}

		if(localSystem != null)
		{
			// Draw other fleets in same system next
			for(Player player : game.players)
			{
				synchronized(player.ownedFleets)
				{
					for(Fleet fleet : player.ownedFleets)
					{
						if(fleet != this && fleet.localSystem == localSystem)
						{
							linesDrawn += fleet.drawInfoLines(renderer, maxLines - linesDrawn);
							if(linesDrawn >= maxLines)
								return linesDrawn;
						}
					}
				}
			}
		}

		// Draw nearby fleets in range
		synchronized(nearbyFleets)
		{
			for(Fleet fleet : nearbyFleets)
			{
				if(localSystem == null || fleet.localSystem != localSystem)
				{
					linesDrawn += fleet.drawInfoLines(renderer, maxLines - linesDrawn);
					if(linesDrawn >= maxLines)
						return linesDrawn;
				}
			}
		}

		return linesDrawn;
	}

	/**
	 * Picks the nearest entity within click range or its own unzoomed size, checking the local
	 * star, planets, structures, system ships, own ships, then nearby fleets' ships. A strictly
	 * greater distance is needed to replace a pick, so ties keep the earlier one.
	 */
	public Entity findClosestTarget(Vector2D point, float zoomFactor, boolean excludeFormingShips)
	{
		Entity target = null;
		float clickRange = game.assets.buttonSize / zoomFactor;

		SolarSystem system = localSystem;

		if(system != null)
		{
			float distance = system.star.location.distance(point);
			target = (distance < clickRange || distance < system.star.getScaledSize(false) ? system.star : null);

			synchronized(system.planets)
			{
				for(Planet planet : system.planets)
				{
					distance = planet.location.distance(point);
					target = ((distance < clickRange || distance < planet.getScaledSize(false)) && (target == null || target.location.distance(point) > distance) ? planet : target);
				}
			}

			synchronized(system.structures)
			{
				for(Structure structure : system.structures)
				{
					distance = structure.location.distance(point);
					target = ((distance < clickRange || distance < structure.getScaledSize(false)) && (target == null || target.location.distance(point) > distance) ? structure : target);
				}
			}

			synchronized(system.ships)
			{
				for(Ship ship : system.ships)
				{
					distance = ship.location.distance(point);
					// Colonizers are matched by click range alone and ignore excludeFormingShips.
					// Other ships with no fleet are skipped when it is set.
					if(ship.subType == SubType.COLONIZER)
						target = ((distance < clickRange && (target == null || target.location.distance(point) > distance)) ? ship : target);
					else
						target = ((ship.fleet != null || !excludeFormingShips) && (distance < clickRange || distance < ship.getScaledSize(false)) && (target == null || target.location.distance(point) > distance) ? ship : target);
				}
			}
		}

		synchronized(ships)
		{
			for(Ship ship : ships)
			{
				float distance = ship.location.distance(point);
				if(ship.subType == SubType.COLONIZER)
					target = ((distance < clickRange && (target == null || target.location.distance(point) > distance)) ? ship : target);
				else
					target = ((ship.fleet != null || !excludeFormingShips) && (distance < clickRange || distance < ship.getScaledSize(false)) && (target == null || target.location.distance(point) > distance) ? ship : target);
			}
		}

		synchronized(nearbyFleets)
		{
			for(Fleet fleet : nearbyFleets)
			{
				synchronized(fleet.ships)
				{
					for(Ship ship : fleet.ships)
					{
						float distance = ship.location.distance(point);
						if(ship.subType == SubType.COLONIZER)
							target = ((distance < clickRange && (target == null || target.location.distance(point) > distance)) ? ship : target);
						else
							target = ((ship.fleet != null || !excludeFormingShips) && (distance < clickRange || distance < ship.getScaledSize(false)) && (target == null || target.location.distance(point) > distance) ? ship : target);
					}
				}
			}
		}

		return target;
	}

	/**
	 * isBetterShip compares these ordinals, so reordering the constants changes ship priority.
	 */
	public strictfp enum ShipState
	{
		QUEUED,
		BUILDING,
		IN_TRANSIT,
		ACTIVE,
		KILLED
	}

	/**
	 * Sums the formed attack of other players' fleets in nearbyFleets. It is 0 inside a system,
	 * where that list is cleared.
	 */
	public float getContestedPower()
	{
		float attack = 0.0f;

		synchronized(nearbyFleets)
		{
			for(Fleet fleet : nearbyFleets)
			{
				if(fleet.owner != owner)
					attack += fleet.getFormedAttack();
			}
		}

		return attack;
	}
}
