/*
 * Base class for every game object placed in a solar system: it holds identity, owner, position,
 * size and two frame animations, turns them into a DataObject and back, builds localized labels
 * and descriptions, and draws bodies, flags, name labels and highlight rings through the
 * Renderer's matrix stack. Each constructor first fills defaults through initDefaults, then sets
 * the id and finally registers the object with Game.addEntity, so creating an instance also adds
 * it to the game. Ids come from one static counter; the loading constructor takes the saved id and
 * leaves the counter untouched, so the counter changes only through the other constructors and
 * setNextId. Subclasses supply serialize, usually by extending toProperties, and
 * hasAlternateAnimation, which picks the animation that drawBody and updateAnimation use.
 */
package com.CyreLin.FinalFlightColonies.buildings;

import android.content.res.Resources;
import android.util.Log;

import com.CyreLin.FinalFlightColonies.Game;
import com.CyreLin.FinalFlightColonies.R;
import com.CyreLin.FinalFlightColonies.player.Player;
import com.CyreLin.render.Color;
import com.CyreLin.render.FrameAnimation;
import com.CyreLin.render.Renderer;
import com.CyreLin.util.DataObject;
import com.CyreLin.util.DataObject.BadFormatException;
import com.CyreLin.util.DataObject.InvalidValueException;
import com.CyreLin.util.DataObject.JsonParseException;
import com.CyreLin.util.DataObject.ValueType;
import com.CyreLin.util.Vector2D;

import java.util.Locale;

/**
 * strictfp makes float arithmetic give the same results on every JVM.
 */
public abstract strictfp class Entity
{
	/**
	 * Tag for the Log.e messages written while loading bad type or subtype values.
	 */
	public static String logTag = "GameEntity";

    /**
     * Ordinals are saved as the "type" value and read back by index, so reordering or inserting
     * constants changes how saved games load.
     */
    public enum EntityType
    {
        NONE,
        SOLAR_SYSTEM,
        STAR,
        PLANET,
        SHIP,
        FLEET,
        STRUCTURE,
        WEAPON,
        EFFECT
    }

    /**
     * Saved and loaded by ordinal like EntityType, so the order of constants must stay fixed.
     */
    public enum SubType
    {
        NONE,
        // Stars
        CLASS_F,
        CLASS_O,
        CLASS_M,
        CLASS_K,
        // Planets
        TERRESTRIAL,
        HOT_NEPTUNE,
        LIQUID,
        GASEOUS,
        // Ships / Structures
        COLONIZER,
        FIGHTER,
        TANK,
        EXTRACTOR,
        COLONY,
        SHIP_YARD,
        DEFENSE_PYLON,
        // Weapons
        LASER,
        PLASMA
    }

    /**
     * Planet saves this by ordinal under "sizeType".
     */
    public enum SizeCategory
    {
        SMALL,
        MEDIUM,
        LARGE
    }

	public Game game;
    public Player owner;
	/**
	 * Assigned ids start at 1, so unless setNextId changes the counter they differ from the 0
	 * given when assignId is false.
	 */
	private static int nextId = 1;
    private int id;
    public EntityType type;
    public SubType subType;
    public String name;
    public String shortName;
    public SolarSystem localSystem;
    public Vector2D location;
    public float orientation;
    /**
     * Base size; getScaledSize turns it into world units, and subclasses such as Planet multiply
     * it differently.
     */
    public float size;
	/**
	 * Radius used by isWithinRange and isWithinRangeOf; with the default 0 nothing is in range,
	 * and 0 is left out on save.
	 */
	public float visibleRange;
    /**
     * Only applied to the white and gray colours in drawBody, not to the translucent animation
     * mode; the default 1 is left out on save.
     */
    public float alpha;
    public FrameAnimation animation;
    /**
     * Drawn and updated instead of animation only when hasAlternateAnimation is true and it has at
     * least one frame.
     */
    public FrameAnimation alternateAnimation;
    // The owner marker and highlight ring are loaded on first draw.
    private FrameAnimation ownerMarker;
    private FrameAnimation highlightRing;

	public static int getNextId()
	{
		return nextId;
	}

	public static void setNextId(int id)
	{
		nextId = id;
	}

    public String getClassName()
    {
        // split takes a regex, so the dot is escaped; e.g.
        // "com.CyreLin.FinalFlightColonies.buildings.Planet" gives "Planet".
        String[] tokens = getClass().getName().split("\\.");
        return tokens[tokens.length - 1];
    }

    /**
     * Shared by every constructor so all fields hold a value before the loading constructor
     * overwrites some of them; owner and id are left to the caller.
     */
    private void initDefaults(Game game)
    {
        this.game = game;
        type = EntityType.NONE;
        subType = SubType.NONE;
        name = null;
        shortName = null;
        localSystem = null;
        location = new Vector2D();
        animation = new FrameAnimation();
        alternateAnimation = new FrameAnimation();
        orientation = 0.0f;
        size = 1.0f;
        alpha = 1.0f;
        visibleRange = 0.0f;
    }

	/**
	 * The first entity made while the counter is untouched gets id 1, and the counter then moves
	 * to 2.
	 */
	public Entity(Game game)
	{
        initDefaults(game);
        owner = null;
        id = nextId++;
        game.addEntity(this);
    }

	/**
	 * With assignId false the id is 0 and the counter is not advanced.
	 */
	public Entity(Game game, boolean assignId)
	{
        initDefaults(game);
        owner = null;
        if(assignId)
            id = nextId++;
        else
            id = 0;
        game.addEntity(this);
	}

    public Entity(Game game, Player player)
    {
        initDefaults(game);
        owner = player;
        id = nextId++;
        game.addEntity(this);
    }

    /**
     * Passing a null system makes localSystem come from the saved data.
     */
    public Entity(Game game, DataObject data) throws JsonParseException, InvalidValueException, BadFormatException
    {
        this(game, null, data);
    }

    /**
     * Restores what toProperties writes: ID, type, name, location, orientation and size are read
     * without a has check, while subType, shortName, localSystem, visibleRange, alpha and owner
     * fall back to defaults when absent.
     */
    public Entity(Game game, SolarSystem system, DataObject data) throws JsonParseException, InvalidValueException, BadFormatException
    {
        initDefaults(game);

        id = data.getInt("ID");

        try
        {
            // An out-of-range ordinal is only logged, leaving type at NONE from initDefaults.
            type = EntityType.values()[data.getInt("type")];
        }
        catch(ArrayIndexOutOfBoundsException e)
        {
            Log.e(logTag, String.format(Locale.US, "Invalid Type value (%d) : %s", data.getInt("type"), e.toString()));
        }

        if(data.has("subType"))
        {
            try
            {
                // As with type, a bad ordinal is logged and subType stays NONE.
                subType = SubType.values()[data.getInt("subType")];
            }
            catch(ArrayIndexOutOfBoundsException e)
            {
                Log.e(logTag, String.format(Locale.US, "Invalid SubType value (%d) : %s", data.getInt("subType"), e.toString()));
            }
        }
        else
            subType = SubType.NONE;

        name = data.getString("name");

        if(data.has("shortName"))
            shortName = data.getString("shortName");
        else
            shortName = null;

        // An explicit system argument wins over the saved value; a saved integer is an entity id,
        // which needs that system already registered in the game, and anything else is looked up
        // as a system name.
        if(system != null)
            localSystem = system;
        else if(data.has("localSystem"))
        {
            if(data.getChild("localSystem").getType() == ValueType.INTEGER)
            {
                Entity entity;

                entity = game.findEntity(data.getInt("localSystem"));

                if(entity == null)
                    throw new InvalidValueException(String.format(Locale.US, "Entity not loaded : System %d not found", data.getInt("localSystem")));
                else
                {
                    if(!(entity instanceof SolarSystem))
                        throw new InvalidValueException(String.format(Locale.US, "Entity not loaded : System %d not a solar system", data.getInt("localSystem")));
                    else
                        localSystem = (SolarSystem)entity;
                }
            }
            else
                localSystem = game.findSystem(data.getString("localSystem"));
        }
        else
            localSystem = null;

        location = new Vector2D(data.getChild("location"));
        orientation = data.getFloat("orientation");
        size = data.getFloat("size");

        if(data.has("visibleRange"))
            visibleRange = data.getFloat("visibleRange");
        else
            visibleRange = 0.0f;

        if(data.has("alpha"))
            alpha = data.getFloat("alpha");
        else
            alpha = 1.0f;

        // Without an "owner" key owner keeps the field's default of null.
        if(data.has("owner"))
            owner = game.getPlayer(data.getInt("owner"));

        // Reached only when every read succeeded, so an entity whose data throws is never
        // registered.
        game.addEntity(this);
    }

	public abstract boolean hasAlternateAnimation();

	public int getId()
	{
		return id;
	}

    /**
     * Writes the common fields into a DataObject named by the caller; optional keys are left out
     * when they hold the value the loading constructor falls back to, and localSystem is stored as
     * its id so loading can find it with findEntity.
     */
    protected DataObject toProperties(String name)
    {
        DataObject data;

        data = new DataObject(name);
        data.put("ID", id);
        data.put("type", type.ordinal());

        if(subType != SubType.NONE)
            data.put("subType", subType.ordinal());

        data.put("name", this.name);

        if(shortName != null)
            data.put("shortName", shortName);

        if(localSystem != null)
            data.put("localSystem", localSystem.getId());

        data.put("location", location.toJson());
        data.put("orientation", orientation);
        data.put("size", size);

        if(visibleRange != 0)
            data.put("visibleRange", visibleRange);

        if(alpha != 1.0f)
            data.put("alpha", alpha);

        if(owner != null)
            data.put("owner", owner.playerId);

        return data;
    }

	public abstract DataObject serialize();

	/**
	 * Appends additionalLines, adding a newline only when currentLines is non-empty; e.g. ("Mars",
	 * "Small") gives "Mars\nSmall" and ("", "Small") gives "Small", while a null or empty
	 * additionalLines returns currentLines unchanged.
	 */
	public static String joinLines(String currentLines, String additionalLines)
	{
		if(additionalLines != null && additionalLines.length() != 0)
		{
			if(currentLines != null && currentLines.length() != 0)
				currentLines += "\n";

			currentLines += additionalLines;
		}

		return currentLines;
	}

	/**
	 * Starts from the name and adds at most one owner line: if the local player can see this
	 * entity, the real owner unless it is nobody or the local player; otherwise the owner of the
	 * local player's map node for localSystem, so a hidden entity shows only who holds its system.
	 */
	public String getDescription()
	{
		String description;

		description = getNameOrEmpty();

		if(game.player.canSeeFleet(this))
		{
			if(owner != null && owner != game.player)
                description =  joinLines(description, String.format(Locale.US, "%s @user_%d %s", game.assets.resources.getString(R.string.owned_by), owner.playerId, owner.getUserName()));
		}
		else // Find player who owns the entities position in his map graph
		{
			Player.Squad mapNode;

			mapNode = game.player.findNode(localSystem);

			if(mapNode != null && mapNode.owner != null && mapNode.owner != game.player)
                description =  joinLines(description, String.format(Locale.US, "%s @user_%d %s", game.assets.resources.getString(R.string.system_owned_by), mapNode.owner.playerId, mapNode.owner.getUserName()));
		}

		return description;
	}

    /**
     * Gives "" for a null name so joinLines has a string to build on.
     */
    public String getNameOrEmpty()
    {
        String description = "";

        if(name != null && name.length() > 0)
            description += name;

        return description;
    }

	/**
	 * NONE and any other unmatched value give the "none" string.
	 */
	public static String getTypeLabel(Resources resources, EntityType type)
	{
		String result;

		switch(type)
		{
			case SOLAR_SYSTEM:
				result = resources.getString(R.string.solar_system);
				break;
			case STAR:
				result = resources.getString(R.string.star);
				break;
			case PLANET:
				result = resources.getString(R.string.planet);
				break;
			case SHIP:
				result = resources.getString(R.string.ship);
				break;
			case FLEET:
				result = resources.getString(R.string.fleet);
				break;
			case STRUCTURE:
				result = resources.getString(R.string.structure);
				break;
			case WEAPON:
				result = resources.getString(R.string.weapon);
				break;
			case EFFECT:
				result = resources.getString(R.string.effect);
				break;
			default:
				result = resources.getString(R.string.none);
		}

		return result;

	}

	public static String getSubTypeLabel(Resources resources, SubType subType)
	{
		String result;

		switch(subType)
		{
			case CLASS_F:
				result = resources.getString(R.string.class_f);
				break;
			case CLASS_O:
				result = resources.getString(R.string.class_o);
				break;
			case CLASS_M:
				result = resources.getString(R.string.class_m);
				break;
			case CLASS_K:
				result = resources.getString(R.string.class_k);
				break;
			case TERRESTRIAL:
				result = resources.getString(R.string.terrestrial);
				break;
			case HOT_NEPTUNE:
				result = resources.getString(R.string.hot_neptune);
				break;
			case LIQUID:
				result = resources.getString(R.string.liquid);
				break;
			case GASEOUS:
				result = resources.getString(R.string.gaseous);
				break;
			case COLONIZER:
				result = resources.getString(R.string.colonizer);
				break;
			case FIGHTER:
				result = resources.getString(R.string.fighter);
				break;
			case TANK:
				result = resources.getString(R.string.tank);
				break;
			case EXTRACTOR:
				result = resources.getString(R.string.extractor);
				break;
			case COLONY:
				result = resources.getString(R.string.colony);
				break;
			case SHIP_YARD:
				result = resources.getString(R.string.ship_yard);
				break;
			case DEFENSE_PYLON:
				result = resources.getString(R.string.defense_pylon);
				break;
			case LASER:
				result = resources.getString(R.string.laser);
				break;
			case PLASMA:
				result = resources.getString(R.string.plasma);
				break;
			default:
				result = resources.getString(R.string.none);
		}

		return result;
	}

	/**
	 * With subType NONE the result is the type label alone; otherwise stars, planets and weapons
	 * give the subtype label, a space and the type label (CLASS_F with STAR gives the class_f
	 * string then the star string), ships and structures give the subtype label alone, and
	 * systems, fleets and effects ignore the subtype.
	 */
	public static String getFullLabel(Resources resources, EntityType type, SubType subType)
	{
		String result;

		if(subType == SubType.NONE)
			result = getTypeLabel(resources, type);
		else
		{
			switch(type)
			{
				case SOLAR_SYSTEM:
				case FLEET:
				case EFFECT:
					result = getTypeLabel(resources, type);
					break;
				case STAR:
				case PLANET:
				case WEAPON:
					result = getSubTypeLabel(resources, subType) + " " + getTypeLabel(resources, type);
					break;
				case SHIP:
				case STRUCTURE:
					result = getSubTypeLabel(resources, subType);
					break;
				default:
					result = resources.getString(R.string.none);
			}
		}

		return result;
	}

	public String getSubTypeName()
	{
		return getSubTypeLabel(game.assets.resources, subType);
	}

    public String getFullTypeName()
    {
        return getFullLabel(game.assets.resources, type, subType);
    }

	/**
	 * Follows the same visibility rule as getDescription but finds the system through
	 * game.systemOf, and the local player's own entities always report their owner even when not
	 * seen as a fleet.
	 */
	public Player getOwningPlayer()
	{
		Player result;
		Player.Squad mapNode;

		if(owner == game.player || game.player.canSeeFleet(this))
			result = owner;
		else
		{
			// Find player who owns the entities position in his map graph
			mapNode = game.player.findNode(game.systemOf(this));

			if(mapNode != null && mapNode.owner != null)
				result = mapNode.owner;
			else
				result = null;
		}

		return result;
	}

	/**
	 * Inspected entities grow tenfold; e.g. size 1.5 gives 15.
	 */
	public float getScaledSize(boolean beingInspected)
	{
		if(beingInspected)
			return size * 10.0f;
		else
			return size;
	}

    /**
     * The cast truncates toward zero, e.g. 2.9 gives 2.
     */
    public int getPixelSize(boolean beingInspected, float scale)
    {
        return (int)(getScaledSize(beingInspected) * scale);
    }

	public void drawWithFlag(Renderer renderer, float scale, boolean beingInspected, boolean canSeeDetails)
    {
        drawFlag(renderer, scale, beingInspected, canSeeDetails, owner);
    }

    /**
     * Places the flag at the left edge of the body (x minus half the scaled size) and 0.65 of the
     * scaled size along y; flagScale is the font size over scale, e.g. 16 at scale 2 gives 8, so
     * the text shrinks in world units as scale rises.
     */
    public void drawFlag(Renderer renderer, float scale, boolean beingInspected, boolean canSeeDetails, Player player)
    {
		float flagScale;

        flagScale = game.assets.smallFont.getFontSize() / scale;

        renderer.pushMatrix();
        renderer.translate(location.x - getScaledSize(beingInspected) / 2.0f, location.y + getScaledSize(beingInspected) * 0.65f);
        renderer.scale(flagScale);

        // With a known player and details allowed, draws the flag glyph in the player's colour,
        // followed by the short name if there is one; otherwise only the short name in white, or
        // nothing when it is null.
        if(player != null && canSeeDetails)
        {
            renderer.setColor(player.color);

            if(shortName != null)
                game.assets.drawText(renderer, game.assets.smallFont, "@#flag " + shortName);
            else
                game.assets.drawText(renderer, game.assets.smallFont, "@#flag");
        }
        else if(shortName != null)
        {
            renderer.setColor(Color.WHITE);
            game.assets.drawText(renderer, game.assets.smallFont, shortName);
        }

        renderer.popMatrix();
    }

    /**
     * drawBody changes the matrix without saving it, so it needs this and popState around it.
     */
    public void pushState(Renderer renderer)
    {
        renderer.pushMatrix();
    }

    /**
     * Hook for subclasses, called inside drawBody's transform after scaling; it draws nothing
     * here.
     */
    public void drawOverlay(Renderer renderer, Player player, int pixelSize)
    {

    }

    /**
     * renderAnimation true selects the translucent half-alpha white look, and no overlay is drawn.
     */
    public void drawMap(Renderer renderer, float scale)
	{
        pushState(renderer);
        drawBody(renderer, scale, false, true, false, true, false);
        popState(renderer);
	}

	/**
	 * Applies translate, rotate and scale to the current matrix, so callers must push and pop
	 * around it. pixelSize always comes from getPixelSize, even when a selected entity is scaled
	 * to the large font instead; renderAnimation switches to TRANSLUCENT at half alpha and back to
	 * SOLID at the end, otherwise white on mouse over and gray else, both with alpha.
	 */
	public void drawBody(Renderer renderer, float scale, boolean beingInspected, boolean mouseOver, boolean selected, boolean renderAnimation, boolean shouldOverlay)
	{
		int pixelSize = getPixelSize(beingInspected, scale);
		float animationScale;

		// Offset
		renderer.translate(location);

		// Rotate
		if(orientation != 0)
			renderer.rotate(orientation);

		// Scale
		if(selected)
		{
			// Selected entities take a zoom-dependent size from the font rather than their own;
			// e.g. font 24 at scale 2 gives 12.
			animationScale = game.assets.largeFont.getFontSize() / scale;
			renderer.scale(animationScale);

			if(shouldOverlay)
				drawOverlay(renderer, owner, (int)game.assets.largeFont.getFontSize());
		}
		else
		{
			animationScale = getScaledSize(beingInspected);
			renderer.scale(animationScale);

			if(shouldOverlay)
				drawOverlay(renderer, owner, getPixelSize(beingInspected, scale));
		}

		// Blend mode
		if(renderAnimation)
		{
			renderer.setBlendMode(Renderer.BlendMode.TRANSLUCENT);
			renderer.setColor(Color.WHITE.withAlpha(0.5f));
		}
		else if(mouseOver)
			renderer.setColor(Color.WHITE.withAlpha(alpha));
		else
			renderer.setColor(Color.GRAY.withAlpha(alpha));

		// Same choice as updateAnimation, so the animation drawn is the one being advanced.
		if((hasAlternateAnimation()) && alternateAnimation.frameCount() > 0)
			alternateAnimation.render(renderer, pixelSize);
		else
			animation.render(renderer, pixelSize);

		if(renderAnimation)
			renderer.setBlendMode(Renderer.BlendMode.SOLID);
	}

    /**
     * Unlike renderBody this does not push or pop, so the caller must; Planet.renderBody wraps it
     * that way.
     */
    public void renderBodyLabeled(Renderer renderer, float scale, boolean beingInspected, boolean mouseOver)
    {
        drawBody(renderer, scale, beingInspected, mouseOver, false, false, true);
    }

	public void renderBody(Renderer renderer, float scale, boolean beingInspected, boolean mouseOver)
	{
        pushState(renderer);
        drawBody(renderer, scale, beingInspected, mouseOver, false, false, true);
        popState(renderer);
	}

	public void renderBodyPlain(Renderer renderer, float scale, boolean beingInspected, boolean mouseOver)
	{
        pushState(renderer);
        drawBody(renderer, scale, beingInspected, mouseOver, false, false, false);
        popState(renderer);
	}

    /**
     * mouseOver doubles as canSeeDetails, so the owner flag glyph appears only on hover.
     */
    public void renderAll(Renderer renderer, float scale, boolean beingInspected, boolean mouseOver)
    {
        // Animations
        renderBody(renderer, scale, beingInspected, mouseOver);
        drawWithFlag(renderer, scale, beingInspected, mouseOver);
    }

    public void popState(Renderer renderer)
    {
        renderer.popMatrix();
    }

	/**
	 * Draws in two separate matrix scopes: an owner marker at the location, tinted by
	 * getOwningPlayer at half alpha, then getDescription's lines in a rounded box beside it; ships
	 * and fleets keep the marker unrotated and place the text lower.
	 */
	public void drawNameLabel(Renderer renderer, float scale, boolean drawHpBar)
	{
		String description;
		String[] descriptionLines;
		float fontScale;
		float boxScale, textScale;
		float maxWidth, textWidth;

		// Owner marker
		// Scale font
		renderer.pushMatrix();
		// fontScale is the marker's pixel size and boxScale its world size; e.g. large font 20 at
		// scale 4 gives 40 and 10.
		fontScale = game.assets.largeFont.getFontSize() * 2.0f;
		boxScale = fontScale / scale;

		// Offset
		renderer.translate(location);

		// Scale
		renderer.scale(boxScale);

		// Ships and fleets keep the unrotated marker
		if(type != EntityType.SHIP && type != EntityType.FLEET)
			renderer.rotate((float)Math.PI / 2.0f);

		// After scaling, this shifts the marker by half its size along each axis.
		renderer.translate(0.5f, -0.5f);

		// Draw the marker in the owner's color
		renderer.setBlendMode(Renderer.BlendMode.TEXT);
		Player player = getOwningPlayer();

		if(player == null)
			renderer.setColor(Color.GRAY.withAlpha(0.5f));
		else
			renderer.setColor(player.color.withAlpha(0.5f));
		// The texture is looked up once and the animation kept for later draws.
		if(ownerMarker == null)
			ownerMarker = new FrameAnimation(game.assets.getTexture("owner"));

		ownerMarker.render(renderer, (int) fontScale);

		renderer.popMatrix();

		// Description
		description = getDescription();
		if(description != null)
		{
			// Position description text
			renderer.pushMatrix();

			// Text starts to the right of the marker by boxScale plus half a small-font height in
			// world units.
			if(type != EntityType.SHIP && type != EntityType.FLEET)
				renderer.translate(location.x + boxScale + game.assets.smallFont.getFontSize() / scale * 0.5f, boxScale + location.y);
			else
				renderer.translate(location.x + boxScale + game.assets.smallFont.getFontSize() / scale * 0.5f, location.y - boxScale + game.assets.smallFont.getFontSize() / (2.0f * scale));

			renderer.scale(game.assets.smallFont.getFontSize() / scale);

			// The widest line sets the box width.
			descriptionLines = description.split("\n");
			maxWidth = 0;

			for(String line : descriptionLines)
			{
				textWidth = game.assets.measureWidth(game.assets.smallFont, line);

				if(textWidth > maxWidth)
					maxWidth = textWidth;
			}

			// Draw background box.
			renderer.pushMatrix();
			// In font units, with lines drawn down from y 0; e.g. 3 lines with max width 5
			// translate by (2, -1) and scale by (6, 4), leaving half a unit of margin on each
			// side.
			renderer.translate((maxWidth - 1.0f) * 0.5f, (descriptionLines.length - 1.0f) * -0.5f);
			renderer.scale(maxWidth + 1.0f, descriptionLines.length + 1.0f);
			textScale = maxWidth * scale;

			game.assets.roundedRectangle.draw(renderer, (int) (textScale * game.assets.smallFont.getFontSize()));
			renderer.popMatrix();

			renderer.setBlendMode(Renderer.BlendMode.SOLID);
			renderer.setColor(Color.WHITE);

			// Each line steps down one font unit, matching the box height above.
			for(String line : descriptionLines)
			{
				game.assets.drawText(renderer, game.assets.smallFont, line);
				renderer.translate(0, -1.0f);
			}

			renderer.popMatrix();
		}
	}

	public void drawSelectionRing(Renderer renderer, float scale, boolean beingInspected)
	{
		drawHighlight(renderer, scale, beingInspected, Color.WHITE);
	}

	/**
	 * Draws only while the local player's highlighted flag is set, and restores colour, blend mode
	 * and matrix afterwards; the ring sits left of the body by half its scaled size plus the
	 * ring's own world size.
	 */
	public void drawHighlight(Renderer renderer, float scale, boolean beingInspected, Color color)
	{
		if(game.player.highlighted)
		{
			Color originalColor;
			float highlightScale;
			float pixelSize;

			originalColor = renderer.getColor();
			renderer.pushMatrix();

			// Ring DOES NOT rotate to always be above.
			renderer.setBlendMode(Renderer.BlendMode.TRANSLUCENT);
			renderer.setColor(color);
			pixelSize = game.assets.mediumFont.getFontSize();
			highlightScale = pixelSize / scale;

			// Offset
			renderer.translate(location);
			renderer.translate(getScaledSize(beingInspected) * -0.5f - highlightScale, 0);

			// Scale
			renderer.scale(highlightScale);
			if(highlightRing == null)
				highlightRing = new FrameAnimation(game.assets.getTexture("selection"));
			highlightRing.render(renderer, (int)pixelSize);

			// Return to previous state
			renderer.setBlendMode(Renderer.BlendMode.SOLID);
			renderer.setColor(originalColor);
			renderer.popMatrix();
		}
	}

    /**
     * Always returns true; Planet calls this and returns its result.
     */
    public boolean updateAnimation(float elapsedSeconds)
    {
        if(alternateAnimation.frameCount() > 0 && hasAlternateAnimation())
            alternateAnimation.update(elapsedSeconds);
        else
            animation.update(elapsedSeconds);

        return true;
    }

	/**
	 * Strictly less than, so with visibleRange 0 nothing is in range.
	 */
	public boolean isWithinRange(Vector2D target)
	{
		return location.distance(target) < visibleRange;
	}

    /**
     * The target's unscaled-view size widens the range; e.g. range 100 and target scaled size 30
     * detect it within 130.
     */
    public boolean isWithinRangeOf(Entity target)
    {
        return location.distance(target.location) < visibleRange + target.getScaledSize(false);
    }
}
