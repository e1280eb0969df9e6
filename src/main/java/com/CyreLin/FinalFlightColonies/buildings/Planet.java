/*
 * Planet entity, created either at random for a solar system or from saved data, that tracks a
 * size category, a mineral stock and at most one colony Structure. The random constructor rolls
 * size category and size together and picks a subtype, from which the texture, the metal and water
 * yields and the mineral capacity follow. tryColonize builds the colony and sets ownership on the
 * planet and its system; updateAnimation advances the colony and, once it is killed, clears colony
 * and owner and has the system update its owner. serialize extends Entity.toProperties with
 * colony, size category and minerals, which the loading constructor reads back.
 */
package com.CyreLin.FinalFlightColonies.buildings;

import com.CyreLin.FinalFlightColonies.R;
import com.CyreLin.FinalFlightColonies.player.Player;
import com.CyreLin.render.FrameAnimation;
import com.CyreLin.render.Renderer;
import com.CyreLin.util.DataObject;
import com.CyreLin.util.DataObject.BadFormatException;
import com.CyreLin.util.DataObject.InvalidValueException;
import com.CyreLin.util.DataObject.JsonParseException;
import com.CyreLin.util.Vector2D;

import java.util.Locale;

public strictfp class Planet extends Entity
{
	/**
	 * Null while uncolonized; set by tryColonize or from the save, and cleared when the colony is
	 * killed.
	 */
	public Structure colony;
	private SizeCategory sizeCategory;
	/**
	 * Only decreased through mine, which clamps it at 0.
	 */
	private float mineralsRemaining;
	private float mineralCapacity;
	// A colonizer sees 70% of this (Ship.getViewRange); systems are visible from maxScale.
	public static final float VIEW_RANGE = SolarSystem.maxScale;

	/**
	 * super(system.game) assigns a new id and registers the planet before any field below is set.
	 */
	public Planet(SolarSystem system, String planetName, float baseSize)
	{
		super(system.game);

		type = EntityType.PLANET;
		// e.g. system "Sol" and planet "b" give name "Sol b" and shortName "b".
		name = system.name + " " + planetName;
		shortName = planetName;
		localSystem = system;
		// One roll sets both category and size, so they agree: size runs from 0.5 to 1.5 times
		// baseSize; e.g. roll 0.5 gives MEDIUM and size equal to baseSize. The argument
		// only scales size; the visibleRange field keeps its default.
		float roll = game.random.nextFloat();

		// Size category
		if(roll < 0.333f)
			sizeCategory = SizeCategory.SMALL;
		else if(roll < 0.666f)
			sizeCategory = SizeCategory.MEDIUM;
		else
			sizeCategory = SizeCategory.LARGE;

		size = (0.5f + roll) * baseSize;

		// nextInt(7) gives 0 to 6: gaseous, terrestrial and liquid each have two cases, hot
		// neptune one, and the default case is never reached.
		switch(game.random.nextInt(7))
		{
			case 0:
			case 4:
				subType = SubType.GASEOUS;
				break;
			case 1:
			case 5:
				subType = SubType.TERRESTRIAL;
				break;
			case 2:
			case 6:
				subType = SubType.LIQUID;
				break;
			case 3:
				subType = SubType.HOT_NEPTUNE;
				break;
			default:
				break;
		}

		// The texture follows the subtype, so it must be picked after the switch.
		animation = new FrameAnimation(game.assets.getTexture(getTextureName(subType)));
		colony = null;

		// getMetalYield(null) uses the 0.01 base bonus; e.g. terrestrial size 1 gives 0.005 times
		// 3000 = 15, then times 0.5 to 1.5 gives 7.5 to 22.5, and liquid planets get 0.
		mineralCapacity = getMetalYield(null) * 3000.0f;
		mineralCapacity *= game.random.nextFloat() + 0.5f;
		mineralsRemaining = mineralCapacity;
	}

	/**
	 * The colony is built with the owner and localSystem that the Entity constructor has just
	 * loaded; sizeType, mineralsRemaining and mineralCapacity are read without a has check.
	 */
	public Planet(SolarSystem system, DataObject data) throws JsonParseException, InvalidValueException, BadFormatException
	{
		super(system.game, system, data);

		animation = new FrameAnimation(game.assets.getTexture(getTextureName(subType)));

		if(data.has("colony"))
		{
			colony = new Structure(owner, localSystem, data.getChild("colony"));
			colony.parent = this;
		}
		else
			colony = null;

		sizeCategory = SizeCategory.values()[data.getInt("sizeType")];

		mineralsRemaining = data.getFloat("mineralsRemaining");
		mineralCapacity = data.getFloat("mineralCapacity");
	}

	@Override
	public boolean hasAlternateAnimation()
	{
		return false;
	}

	/**
	 * Uses the angle of the vector from the planet to its system's location, so localSystem must
	 * be set.
	 */
	public void updateOrientation()
	{
		orientation = localSystem.location.minus(location).angle();
		orientation -= 0.86393803f; // Fixed angular offset in radians
	}

	/**
	 * NONE and any non-planet subtype fall through to the terrestrial texture.
	 */
	public static String getTextureName(SubType planetSubType)
	{
		switch(planetSubType)
		{
			case TERRESTRIAL:
			default:
				return "planet_terrestrial";
			case HOT_NEPTUNE:
				return "planet_hot_neptune";
			case GASEOUS:
				return "planet_gaseous";
			case LIQUID:
				return "planet_liquid";
		}
	}

	@Override
	public DataObject serialize()
	{
		DataObject data;
		
		data = toProperties("Planet");
		
		if(colony != null)
			data.put("colony", colony.serialize());
		
		data.put("sizeType", sizeCategory.ordinal());
		data.put("mineralsRemaining", mineralsRemaining);
		data.put("mineralCapacity", mineralCapacity);
		
		return data;
	}
	
	public String getSizeName()
	{
		switch(sizeCategory)
		{
			case SMALL:
				return game.assets.resources.getString(R.string.small);
			case MEDIUM:
				return game.assets.resources.getString(R.string.medium);
			case LARGE:
			default:
				return game.assets.resources.getString(R.string.large);
		}
	}

	/**
	 * The size and type line is always added, while the mineral line needs the planet to be
	 * visible; "%,d" groups digits by the default locale, e.g. 12345 as "12,345" in English.
	 */
	@Override
	public String getDescription()
	{
		String text = super.getDescription();

		text = joinLines(text, String.format(Locale.getDefault(), "%s %s %s", getSizeName(), getSubTypeName(), game.assets.resources.getString(R.string.planet)));

        if(game.player.canSeeFleet(this))
        {
            if(getMineralsRemaining() > 0.0f)
                text = joinLines(text, String.format(Locale.getDefault(), "%,d %s", (int)getMineralsRemaining(), game.assets.resources.getString(R.string.minerals)));
            else
                text = joinLines(text, game.assets.resources.getString(R.string.minerals_depleted));
        }

		return text;
	}

	/**
	 * Planets draw 30 times their size, 60 when inspected; e.g. size 1 gives 30 or 60.
	 */
	@Override
	public float getScaledSize(boolean beingInspected)
	{
		if(beingInspected)
			return size * 60.0f;
		else
			return size * 30.0f;
	}

	/**
	 * renderBodyLabeled does not push, so it is wrapped here; the colony is drawn on hover only,
	 * after the planet's matrix is popped.
	 */
	@Override
	public void renderBody(Renderer renderer, float scale, boolean beingInspected, boolean mouseOver)
	{
        pushState(renderer);
        renderBodyLabeled(renderer, scale, beingInspected, mouseOver);
        popState(renderer);

		if(mouseOver && colony != null)
            colony.renderAll(renderer, scale, beingInspected, mouseOver);
	}

	public float getMineralsRemaining()
	{
		return mineralsRemaining;
	}

	/**
	 * e.g. 10 left and 15 desired leaves 0.
	 */
	public void mine(float desired)
	{
		mineralsRemaining -= desired;

		if(mineralsRemaining < 0.0f)
			mineralsRemaining = 0.0f;
	}

	/**
	 * A killed colony is dropped before the base animation update, and the system recomputes its
	 * owner after the planet's owner is cleared.
	 */
	@Override
	public boolean updateAnimation(float elapsedSeconds)
	{
		if(colony != null)
		{
			colony.updateAnimation(elapsedSeconds);

			// Check if colony has been killed
			if(colony.isKilled())
			{
				colony = null;
				owner = null;

				localSystem.updateOwner();
			}
		}

		return super.updateAnimation(elapsedSeconds);
	}

	/**
	 * e.g. size 2 with no player costs 2.5.
	 */
	public float getColonyCost(Player player)
	{
		if(player != null)
			return size * 1.25f * player.getPragmatBonus();
		else
			return size * 1.25f;
	}

	public float getEnergyUsage(Player player)
	{

		if(player != null)
			return size / 100.0f * player.getDamageMultiplier();
		else
			return size / 100.0f;
	}

    public float getWaterUsage(Player player)
    {
        return 0.0f;
    }

	public float getMineralCapacity()
	{
		return mineralCapacity;
	}

	/**
	 * Per subtype: hot neptune yields the full bonus times size, terrestrial half, gaseous and the
	 * default a quarter, liquid none; e.g. hot neptune size 2 with no player gives 0.02.
	 */
	public float getMetalYield(Player player)
	{
		float bonus = 0.01f;
		
		if(player != null)
			bonus = 0.01f * player.getFortoBonus();
		
		switch(subType)
		{
			case TERRESTRIAL:
				return bonus * size * 0.5f;
			case HOT_NEPTUNE:
				return bonus * size;
			case LIQUID:
				return 0.0f;
			case GASEOUS:
			default:
				return bonus * size * 0.25f;
		}
	}

	/**
	 * Mirrors getMetalYield with liquid and hot neptune swapped.
	 */
	public float getWaterProduction(Player player)
	{
		float bonus = 0.01f;
		
		if(player != null)
			bonus = 0.01f * player.getFortoMultiplier();
		
		switch(subType)
		{
			case TERRESTRIAL:
				return bonus * size * 0.5f;
			case HOT_NEPTUNE:
				return 0.0f;
			case LIQUID:
				return bonus * size;
			case GASEOUS:
			default:
				return bonus * size * 0.25f;
		}
	}

	/**
	 * Fails when a colony exists or the system belongs to another player; on success the colony's
	 * resources are set from this planet's yields and the cost is added to the colonizer's
	 * spending.
	 */
	public boolean tryColonize(Player colonizer)
	{
		if(colony == null && (localSystem.owner == null || localSystem.owner == colonizer))
		{
			owner = colonizer;
			localSystem.setOwner(colonizer);

			colony = new Structure(colonizer, this, SubType.COLONY, size / 3.0f * colonizer.getDoctrineMultiplier());

			colony.resources.energy.usage = getEnergyUsage(colonizer);
			colony.resources.water.production = getWaterProduction(colonizer);
			colony.resources.water.usage = getWaterUsage(colonizer);
			colony.resources.water.capacity = size / 2.0f * colonizer.getDoctrineMultiplier();
			colony.resources.minerals.production = getMetalYield(colonizer);
			colony.resources.minerals.capacity = size / 1.5f * colonizer.getDoctrineMultiplier();
			// The vector built from this constant is scaled to a fifth of the planet's normal
			// scaled size and moved to the planet's location.
			colony.location = new Vector2D(1.57079633f);
			colony.location.scale(getScaledSize(false) / 5.0f);
			colony.location.add(location);

			owner.colonyTally.built++;

			owner.mineralsSpentTotal += getColonyCost(colonizer);
			return true;
		}
		else
			return false;
	}
}
