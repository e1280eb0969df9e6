/*
 * A star-system entity that owns one star and its planets and tracks the ships and structures
 * inside it. It is built either at random (a star, then 2 to 9 planets spaced outward) or from a
 * saved DataObject, and recalculateTotals then derives production totals and the system size from
 * those bodies. render() paints the star and planets once into a cached texture that drawOverlay
 * shows at far zoom, while draw() renders every child body at close zoom. updateAnimation pulls
 * the attack timer down to the freshest child timer, which feeds descriptions and labels.
 * Ownership flows from the bodies through updateOwner into setOwner's credit and tally
 * bookkeeping.
 */
package com.CyreLin.FinalFlightColonies.buildings;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;

import com.CyreLin.FinalFlightColonies.Game;
import com.CyreLin.FinalFlightColonies.R;
import com.CyreLin.FinalFlightColonies.player.Player;
import com.CyreLin.render.BitmapRepository;
import com.CyreLin.render.Color;
import com.CyreLin.render.Renderer;
import com.CyreLin.render.Texture;
import com.CyreLin.render.TextFont;
import com.CyreLin.render.TextureSet;
import com.CyreLin.util.AngleUtil;
import com.CyreLin.util.DataObject;
import com.CyreLin.util.SynchronizedLinkedList;
import com.CyreLin.util.Vector2D;

import java.util.LinkedList;
import java.util.Locale;

/**
 * Each loop over planets, ships or structures locks the list object itself, so that iteration does
 * not interleave with other code holding the same lock.
 */
public strictfp class SolarSystem extends Entity {
    private static String TAG = "SolarSystem";

    /**
     * Assigned to visibleRange by recalculateTotals for every system.
     */
    public static float maxScale = 300000f;
    public final SynchronizedLinkedList<Planet> planets;
    public final SynchronizedLinkedList<Ship> ships;
    public final SynchronizedLinkedList<Structure> structures;
    public Star star;
    /**
     * These three totals are only written by recalculateTotals: energy comes from the star, water
     * and minerals are summed over the planets.
     */
    public float energyProduction;
    public float waterProduction;
    public float mineralProduction;
    private TextFont.TextString infoLabel;
    /**
     * Null until render() succeeds; drawOverlay skips the image while it is null or lacks a tile
     * for the needed size.
     */
    private TextureSet cachedImage;
    /**
     * Grows with elapsed time in updateAnimation and is clamped there to the smallest timer among
     * the system's children.
     */
    private float secondsSinceAttacked;

    /**
     * Shared by both constructors; it runs before the lists exist, so it must not touch them.
     */
    private void initFields() {
        type = EntityType.SOLAR_SYSTEM;
        energyProduction = 0f;
        waterProduction = 0f;
        mineralProduction = 0f;
        cachedImage = null;
    }

    /**
     * Random generation: the star gets maxSize / 2 and each planet maxSize / 10, and each planet
     * sits farther out than the one before it.
     */
    public SolarSystem(Game game, float maxSize) {
        super(game);
        initFields();
        planets = new SynchronizedLinkedList<>();
        ships = new SynchronizedLinkedList<>();
        structures = new SynchronizedLinkedList<>();

        name = game.nextName();
        shortName = name;
        infoLabel = game.assets.smallFont.getDefaultString(shortName);

        star = new Star(this, name, maxSize / 2);

        float lastEdge = star.getScaledSize(false);

        // The first orbit starts 2 to 3 times the star's scaled size from the centre, since
        // nextFloat() is in [0, 1).
        lastEdge *= game.random.nextFloat() + 2f;
        float lastAngle = AngleUtil.TWO_PI * game.random.nextFloat();
        float newAngle;
        float planetSize;
        Planet planet;
        // nextInt(8) + 2 yields 2 to 9 planets, so the list is never empty when recalculateTotals
        // calls getLast().
        int planetCount = game.random.nextInt(8) + 2;
        for(int count=0;count<planetCount;count++) {
            planet = new Planet(this, AngleUtil.nameFor(count + 1), maxSize / 10);
            // planetSize is the planet's scaled size times a factor in [0.5, 1); it acts as the
            // spacing half-width used below.
            planetSize = planet.getScaledSize(false) * (game.random.nextFloat() * 0.5f + 0.5f);
            // Points the planet's location along lastAngle and scales it out to lastEdge +
            // planetSize, so the body sits one planetSize beyond the current edge.
            planet.location.setAngle(lastAngle);
            planet.location.scale(lastEdge + planetSize);
            planet.updateOrientation();
            planets.add(planet);
            // Advancing the edge by planetSize twice moves it past the far side of this planet.
            // Example: lastEdge 2500, planetSize 300 gives radius 2800 and a new edge of 3100.
            lastEdge += planetSize;
            lastEdge += planetSize;

            // Each step turns by 0.2 to 0.8 of a full circle, so neighbouring planets never share
            // the same bearing.
            lastAngle += ((0.2f * AngleUtil.TWO_PI) + (0.6f * AngleUtil.TWO_PI * game.random.nextFloat()));
        }

        // Starts well above the attack thresholds used in getDescription and drawLabel, so a new
        // system does not show as attacked.
        secondsSinceAttacked = 3600.f; // 1 hour
        // Needs the star and planets in place, since it reads them to set the totals and size.
        recalculateTotals();
    }

    /**
     * Loading path: the star comes from the "Star" child and the planets from the "planets" child
     * list, and each is registered with the game; the timer is restored from the saved value.
     */
    public SolarSystem(Game game, DataObject properties) throws DataObject.JsonParseException,
      DataObject.InvalidValueException, DataObject.BadFormatException {
        super(game, properties);
        initFields();
        infoLabel = game.assets.smallFont.getDefaultString(shortName);
        planets = new SynchronizedLinkedList<>();
        ships = new SynchronizedLinkedList<>();
        structures = new SynchronizedLinkedList<>();

        star = new Star(this, properties.getChild("Star"));
        game.addEntity(star);

        Planet planet;
        for(DataObject planetProperties : properties.getChild("planets")) {
            planet = new Planet(this, planetProperties);
            planets.add(planet);
            game.addEntity(planet);
        }

        secondsSinceAttacked = properties.getFloat("secondsSinceAttacked");

        recalculateTotals();
    }

    /**
     * Paints the star and planets into a pooled HIGH-size bitmap named after the system and turns
     * it into cachedImage. Each early failure unlocks the pooled bitmap and returns false, leaving
     * the previous cachedImage in place.
     */
    public boolean render() {
        infoLabel.run();

        BitmapRepository.PooledBitmap holder = game.assets.obtainBitmap(BitmapRepository.sizes[BitmapRepository.SizeBucket.HIGH.ordinal()],
          BitmapRepository.sizes[BitmapRepository.SizeBucket.HIGH.ordinal()], name);

        if(holder == null) {
            Log.e(TAG, "Could not get a bitmap");
            return false;
        }

        Canvas canvas = new Canvas(holder.bitmap);

        // Maps world units to pixels. Example: if the HIGH size were 512 and size were 80000, one
        // pixel would cover 156.25 world units.
        float targetScale = BitmapRepository.sizes[BitmapRepository.SizeBucket.HIGH.ordinal()] / size;
        int resourceID;
        // The LOW tile's getIndex() serves as a resource id; 0 is treated as missing.
        Texture starTexture = game.assets.getTexture(Star.classSpriteName(star.subType)).getTile(BitmapRepository.SizeBucket.LOW);
        if(starTexture == null) {
            holder.unlock();
            Log.e(TAG, "Could not find star texture to render");
            return false;
        }

        resourceID = starTexture.getIndex();
        if(resourceID == 0) {
            holder.unlock();
            Log.e(TAG, "Could not find star resource to render");
            return false;
        }

        // Temporary bitmaps are released right after being drawn so the next body can load its
        // own.
        Bitmap bitmap = game.assets.loadTempBitmap(resourceID, name + " star");
        if(bitmap == null) {
            holder.unlock();
            Log.e(TAG, "Could not load temp star resource to render");
            return false;
        }

        // The body's offset from the system centre, scaled to pixels; below, y is subtracted from
        // the centre because the result is turned upside down for canvas rows.
        Vector2D remap = star.location.minus(location);
        remap.scale(targetScale);
        int targetSize = (BitmapRepository.sizes[BitmapRepository.SizeBucket.HIGH.ordinal()] / 2);
        // From here this local int shadows the size field; targetScale already read the field. It
        // serves as the half-width of the destination rectangle.
        int size = (int)(star.getScaledSize(true) * targetScale);
        // Worked example: remap (100, 50), centre 256 and half-width 10 give Rect(346, 196, 366,
        // 216).
        Rect target = new Rect((int)remap.x + targetSize - size, targetSize - (int)remap.y - size,
          (int)remap.x + targetSize + size, targetSize - (int)remap.y + size);
        canvas.drawBitmap(bitmap, null, target, null);

        game.assets.releaseTempBitmap(bitmap);

        for(Planet planet : planets) {
            starTexture = game.assets.getTexture(Planet.getTextureName(planet.subType)).getTile(BitmapRepository.SizeBucket.LOW);
            if(starTexture == null) {
                holder.unlock();
                Log.e(TAG, "Could not find planet texture to render");
                return false;
            }

            resourceID = starTexture.getIndex();
            if(resourceID == 0) {
                holder.unlock();
                Log.e(TAG, "Could not find planet resource to render");
                return false;
            }

            bitmap = game.assets.loadTempBitmap(resourceID, planet.name);
            if(bitmap == null) {
                holder.unlock();
                Log.e(TAG, "Could not load temp planet resource to render");
                return false;
            }

            remap = planet.location.minus(location);
            remap.scale(targetScale);
            size = (int)(planet.getScaledSize(true) * targetScale);
            target = new Rect((int)remap.x + targetSize - size, targetSize - (int)remap.y - size,
              (int)remap.x + targetSize + size, targetSize - (int)remap.y + size);
            // save/restore keeps each planet's rotation from building up on the next planet. The
            // angle is negated and turned into degrees, and the pivot is the planet's pixel
            // centre.
            canvas.save();
            canvas.rotate((float) Math.toDegrees(-planet.orientation), targetSize + (int)remap.x, targetSize - (int)remap.y);
            canvas.drawBitmap(bitmap, null, target, null);
            game.assets.releaseTempBitmap(bitmap);
            canvas.restore();
        }

        // The pooled bitmap becomes the system's cached texture under its name.
        cachedImage = game.assets.loadTexture(name, holder.bitmap);

        return true;
    }

    /**
     * Builds a compact report; ship_yards and defense_pylons are left out when their count is
     * zero.
     */
    public DataObject getSummary() {
        DataObject result = new DataObject("SolarSystem");
        result.put("location", location.toJson());
        if(owner != null)
            result.put("owner", owner.playerId);
        result.put("value", getValue());
        result.put("energyProduction", energyProduction);
        result.put("waterProduction", waterProduction);
        result.put("mineralProduction", mineralProduction);

        float remainingMinerals = 0f;
        synchronized(planets) {
            for(Planet planet : planets) {
                remainingMinerals += planet.getMineralsRemaining();
            }
        }

        result.put("remainingMinerals", remainingMinerals);

        int shipYards = 0;
        int defensePylons = 0;
        synchronized(structures) {
            for (Structure structure : structures) {
                if(structure instanceof ShipYard)
                    shipYards++;
                else if(structure instanceof DefenseStation && ((DefenseStation)structure).index == 1)
                    defensePylons++;
            }
        }

        if(shipYards > 0)
            result.put("ship_yards", shipYards);
        if(defensePylons > 0)
            result.put("defense_pylons", defensePylons);
        return result;
    }

    /**
     * Writes the keys that the loading constructor reads back: the star, the "planets" list and
     * "secondsSinceAttacked".
     */
    @Override
    public DataObject serialize() {
        DataObject result = super.toProperties("SolarSystem");

        result.add(star.serialize());

        DataObject planetProperties = new DataObject();
        synchronized(planets) {
            for(Planet planet : planets) {
                planetProperties.add(planet.serialize());
            }
        }
        result.put("planets", planetProperties);
        result.put("secondsSinceAttacked", secondsSinceAttacked);

        return result;
    }

    /**
     * The yield getters are called with null here. The size is taken from the last planet, which
     * is the outermost one in the random layout because radii only grow.
     */
    private void recalculateTotals() {
        energyProduction = star.getEnergyProduction(null);

        waterProduction = 0f;
        mineralProduction = 0f;
        synchronized(planets) {
            for(Planet planet : planets) {
                waterProduction += planet.getWaterProduction(null);
                mineralProduction += planet.getMetalYield(null);
            }
        }

        // Set the size by accounting for the overall distance and the size of the farthest planet
        float edge = location.distance(planets.getLast().location);
        // Example: last planet at 20000 with scaled size 2000 gives 22000 * 2.5 = 55000, which
        // rises to the 80000 floor; at 40000 plus 4000 the size is 110000.
        size = Math.max(80000f, (edge + planets.getLast().getScaledSize(false)) * 2.5f);

        visibleRange = maxScale;
    }

    /**
     * The same sum that getSummary reports, taken under the planets lock.
     */
    public float getRemainingMinerals() {
        synchronized(planets) {
            float result = 0.f;
            for(Planet planet : planets)
                result += planet.getMineralsRemaining();
            return result;
        }
    }

    public float getSecondsSinceAttacked() { return secondsSinceAttacked; }

    @Override
    public boolean hasAlternateAnimation() { return false; }

    /**
     * Builds the lines star type, planet count, optionally the colonizer when it is another
     * player, and then an attack status. Under 10 seconds the system reads as under attack, and
     * below the cooldown it reads as recently attacked with a countdown.
     */
    @Override
    public String getDescription() {
        String result = star.sizeName() + " " + star.getSubTypeName() + " " + game.assets.resources.getString(R.string.star);
        result = joinLines(result, String.format(Locale.getDefault(), "%d %s", planets.size(),
          game.assets.resources.getString(R.string.planets)));
        Player owner = getOwningPlayer();
        if(owner != null && owner != game.player) {
            result = joinLines(result, String.format(Locale.US, "%s @user_%d %s",
              game.assets.resources.getString(R.string.colonized_by), owner.playerId, owner.getUserName()));
        }

        if(getSecondsSinceAttacked() < 10.f)  {
            result = joinLines(result, game.assets.resources.getString(R.string.under_attack));
        } else if(getSecondsSinceAttacked() < Player.attackCooldownSeconds) {
            result = joinLines(result, String.format(Locale.getDefault(), "%s %ds",
              game.assets.resources.getString(R.string.recently_attacked), 30 - (int)getSecondsSinceAttacked()));
        }
        return result;
    }

    /**
     * Moves the whole system so the star lands on the given point; each planet keeps its offset
     * from the star. Example: star (10, 0), planet (30, 0), target (100, 100) puts the planet at
     * (120, 100).
     */
    public void applyTransform(Vector2D location) {
        synchronized(planets) {
            for (Entity planet : planets) {
                planet.location.copyFrom(planet.location.minus(star.location).plus(location));
            }
        }

        star.location.copyFrom(location);
        this.location.copyFrom(location);
    }

    /**
     * Close-zoom rendering in world space under a pushed scale and offset, covering the glow,
     * star, training hints, children, the routes of the selected unit and the player's overlay.
     * The label is drawn after popMatrix, in screen space.
     */
    public void draw(Renderer renderer, float worldScale, Vector2D offset, int minX, int minY, boolean isSelected, boolean drawChildren) {
        renderer.pushMatrix();
        renderer.scale(worldScale);
        renderer.translate(offset);

        // Used here only to gate the training-mode hints.
        boolean owned = game.player.isInSight(this);

        { // The glow is always drawn.
            // Blend mode and colour are restored to solid white afterwards so later bodies do not
            // draw at 10% alpha.
            float glowSize = 2f * (DefenseStation.pylonRadius(this) - ShipYard.rangeFor(false));
            renderer.pushMatrix();
            renderer.setBlendMode(Renderer.BlendMode.TRANSLUCENT);
            renderer.translate(location);
            renderer.scale(glowSize);
            renderer.setColor(Color.WHITE.withAlpha(0.1f));
            game.assets.getTexture("visible_circle").drawForSize(renderer, (int)(glowSize * worldScale));
            renderer.setColor(Color.WHITE);
            renderer.setBlendMode(Renderer.BlendMode.SOLID);
            renderer.popMatrix();
        }

        star.renderAll(renderer, worldScale, isSelected, drawChildren);

        // Training hint: ring the star when it is not class M or K, the player sees the system,
        // energy efficiency is below 0.2, and the star has neither a player building nor an
        // extractor.
        if(game.difficulty == Game.Difficulty.TRAINING && star.subType != Entity.SubType.CLASS_M &&
          star.subType != Entity.SubType.CLASS_K && owned && game.player.projectedResources.energy.efficiency() < 0.2f &&
          !game.player.hasBuildingOn(star) && star.extractor == null)
            star.drawSelectionRing(renderer, worldScale, isSelected);

        synchronized(planets) {
            for (Planet planet : planets) {
                planet.renderAll(renderer, worldScale, isSelected, drawChildren);

                // Training hints for free planets: a hot neptune gets a ring when water is
                // positive and minerals are under 10; a liquid planet gets one when water is at
                // most zero or minerals exceed 10. A terrestrial planet is always highlighted,
                // fully white when water is at most zero with minerals under 10, or when minerals
                // are between 10 and 20, and otherwise at half alpha. Other subtypes get no hint.
                if(game.difficulty == Game.Difficulty.TRAINING && owned && !game.player.hasBuildingOn(planet) &&
                  planet.colony == null) {
                    switch (planet.subType) {
                        case HOT_NEPTUNE:
                            if (game.player.projectedResources.water.netRate() > 0.f && game.player.projectedResources.minerals.netRate() < 10.f) {
                                planet.drawSelectionRing(renderer, worldScale, isSelected);
                            }
                            break;
                        case LIQUID:
                            if (game.player.projectedResources.water.netRate() <= 0f || game.player.projectedResources.minerals.netRate() > 10.f) {
                                planet.drawSelectionRing(renderer, worldScale, isSelected);
                            }
                            break;
                        case TERRESTRIAL:
                            if((game.player.projectedResources.water.netRate() <= 0f && game.player.projectedResources.minerals.netRate() < 10.f) ||
                               (game.player.projectedResources.minerals.netRate() > 10.f && game.player.projectedResources.minerals.netRate() < 20.f)) {
                                planet.drawHighlight(renderer, worldScale, isSelected, Color.WHITE);
                            } else
                                planet.drawHighlight(renderer, worldScale, isSelected, Color.WHITE.withAlpha(0.5f));
                            break;
                    }
                }
            }
        }

        if(drawChildren) {
            synchronized (structures) {
                for (Structure structure : structures)
                    structure.renderAll(renderer, worldScale, isSelected, true);
            }

            synchronized(ships) {
                for(Ship ship : ships)
                    ship.renderAll(renderer, worldScale, isSelected, true);
            }

            // All game effects are drawn here, not only those belonging to this system.
            synchronized(game.effects) {
                for(Effect effect : game.effects) {
                    effect.renderAll(renderer, worldScale, isSelected, true);
                }
            }
        }

        // A selected ship or fleet in another system has its route drawn only when its destination
        // falls within this system's radius.
        Entity selected = game.player.selected;
        if(selected != null) {
            switch (selected.type) {
                case SHIP:
                    if(selected.localSystem != this &&
                      isInRadius(((Ship)selected).getCurrentDestination()))
                        ((Ship)selected).drawRoute(renderer, worldScale);
                    break;
                case FLEET:
                    if(selected.localSystem != this && isInRadius(((Fleet)selected).getPathTarget()))
                        ((Fleet)selected).drawPath(renderer, worldScale);
                    break;
            }

            if(selected.localSystem == this)
                selected.drawNameLabel(renderer, worldScale, false);
        }

        game.player.draw(renderer, worldScale, this);

        renderer.popMatrix();

        // drawChildren is passed on as the isOwned flag of drawLabel.
        drawLabel(renderer, drawChildren);
    }

    /**
     * Label colour goes to the squad owner's colour first, otherwise white when owned and gray
     * when not. The name sits one font size in from the right edge, and an attack warning may
     * follow one line further along.
     */
    public void drawLabel(Renderer renderer, boolean isOwned) {
        Player.Squad squad = game.player.findNode(this);

        if(squad != null && squad.owner != null)
            renderer.setColor(squad.owner.color);
        else if(isOwned)
            renderer.setColor(Color.WHITE);
        else
            renderer.setColor(Color.GRAY);

        renderer.pushMatrix();
        renderer.translate(renderer.getWidth() / 2.f - game.assets.largeFont.getFontSize(),
          -(renderer.getHeight() / 2.f) + game.assets.largeFont.getFontSize() * 1.f);
        renderer.scale(game.assets.largeFont.getFontSize());
        if(squad != null && squad.owner != null) {
            game.assets.drawText(renderer, game.assets.largeFont, String.format(Locale.US,
              "@user_%d %s", squad.owner.playerId, name), TextFont.Alignment.Right);
        } else {
            game.assets.drawText(renderer, game.assets.largeFont, name, TextFont.Alignment.Right);
        }
        renderer.popMatrix();

        renderer.pushMatrix();
        renderer.translate(renderer.getWidth() / 2.f - game.assets.largeFont.getFontSize(),
          -(renderer.getHeight() / 2.f) + game.assets.largeFont.getFontSize() * 2.f);
        renderer.scale(game.assets.smallFont.getFontSize());
        // Below underAttackSeconds the label warns of an attack; otherwise it shows the seconds
        // left in the cooldown, truncated to an int.
        if(isOwned && getSecondsSinceAttacked() < Player.attackCooldownSeconds) {
            renderer.setColor(Color.RED);
            if(getSecondsSinceAttacked() < Player.underAttackSeconds) {
                game.assets.drawText(renderer, game.assets.smallFont,
                  String.format(Locale.getDefault(), "@warning %s!", game.assets.resources.getString(R.string.under_attack)),
                  TextFont.Alignment.Right);
            } else {
                game.assets.drawText(renderer, game.assets.smallFont,
                        String.format(Locale.getDefault(), "@warning %s %d", game.assets.resources.getString(R.string.recently_attacked),
                          (int)(Player.attackCooldownSeconds - getSecondsSinceAttacked())),
                          TextFont.Alignment.Right);
                }
            renderer.translate(0f, 1.f);
        }
        renderer.popMatrix();
    }

    /**
     * Stacks the info lines of fleets in this system, the local player's first and then every
     * other player's, and returns the height used. It stops once that height reaches startY.
     * Example: startY 100 with 40-unit blocks returns 120 after the third fleet.
     */
    public int drawFleets(Renderer renderer, int startY) {
        int result = 0;

        // Draw own fleets first
        synchronized(game.player.ownedFleets) {
            for (Fleet fleet : game.player.ownedFleets) {
                if (fleet.localSystem == this) {
                    result += fleet.drawInfoLines(renderer, startY - result);
                    if(result >= startY)
                        return result;
                }
            }
        }

        for(Player player : game.players) {
            if(player != game.player) {
                synchronized(player.ownedFleets) {
                    for (Fleet fleet : player.ownedFleets) {
                        if (fleet.localSystem == this) {
                            result += fleet.drawInfoLines(renderer, startY - result);
                            if(result >= startY)
                                return result;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Ignores actual; returns the size set by recalculateTotals.
     */
    @Override
    public float getScaledSize(boolean actual) { return size; }

    public void drawBody(Renderer renderer, float worldScale, boolean isSelected) {
        drawOverlay(renderer, worldScale, isSelected, owner);
    }

    /**
     * Far-zoom drawing: the cached image is used only when it has a tile for the current pixel
     * bucket. Structures are drawn only when selected, and the flag always follows.
     */
    public void drawOverlay(Renderer renderer, float worldScale, boolean isSelected, Player player) {
        int pixelSize;

        if(isSelected)
            renderer.setColor(com.CyreLin.render.Color.WHITE);
        else
            renderer.setColor(com.CyreLin.render.Color.GRAY);

        pixelSize = getPixelSize(true, worldScale);
        if(cachedImage != null && cachedImage.hasTile(BitmapRepository.sizeBucketFor(pixelSize))) {
            renderer.pushMatrix();
            renderer.translate(location);
            renderer.scale(getScaledSize(true));
            cachedImage.drawForSize(renderer, pixelSize);
            renderer.popMatrix();
        }

        if(isSelected) {
            synchronized (structures) {
                for (Structure structure : structures)
                    structure.renderAll(renderer, worldScale, true, true);
            }
        }

        drawFlag(renderer, worldScale, true, isSelected, player);
    }

    /**
     * Dividing the font size by worldScale keeps the label the same size on screen at any zoom.
     * The label starts left of centre by half the size and above by 0.65 of it.
     */
    @Override
    public void drawFlag(Renderer renderer, float worldScale, boolean isOwned, boolean isSelected, Player player) {
        String text;
        float labelSize = (game.assets.smallFont.getFontSize() / worldScale);

        renderer.pushMatrix();
        renderer.translate(location.x - getScaledSize(isOwned) / 2.f,
          location.y + getScaledSize(isOwned) * 0.65f);
        renderer.scale(labelSize);

        if(player != null)
            renderer.setColor(player.color);
        else
            renderer.setColor(com.CyreLin.render.Color.WHITE);

        text = "";

        if(isSelected && getSecondsSinceAttacked() < Player.attackCooldownSeconds)
            text += "@warning ";

        if(player != null)
            text += "@#flag ";

        // Prefix tokens are drawn first and infoLabel is shifted right by their measured width so
        // the two do not overlap.
        if(text.length() > 0) {
            game.assets.drawText(renderer, game.assets.smallFont, text);
            renderer.translate(game.assets.measureWidth(game.assets.smallFont, text), 0f);
        }
        infoLabel.draw(renderer);

        renderer.popMatrix();
    }

    /**
     * Adds elapsed time, then takes the minimum with the extractor, every colony and every
     * structure, but with ships only when a ship was hit under 5 seconds ago. Example: 100 plus 1
     * gives 101, which drops to 3 if a colony reports 3.
     */
    @Override
    public boolean updateAnimation(float timePassed) {
        secondsSinceAttacked += timePassed;
        star.updateAnimation(timePassed);
        if(star.extractor != null) {
            secondsSinceAttacked = Math.min(secondsSinceAttacked, star.extractor.getSecondsSinceAttacked());
        }
        synchronized(planets) {
            for(Planet planet : planets) {
                planet.updateAnimation(timePassed);
                if(planet.colony != null) {
                    secondsSinceAttacked = Math.min(secondsSinceAttacked, planet.colony.getSecondsSinceAttacked());
                }
            }
        }
        synchronized(structures) {
            for(Structure structure : structures) {
                secondsSinceAttacked = Math.min(secondsSinceAttacked, structure.getSecondsSinceAttacked());
            }
        }
        synchronized(ships) {
            for(Ship ship : ships) {
                if(ship.getSecondsSinceAttacked() < 5.f)
                    secondsSinceAttacked = Math.min(secondsSinceAttacked, ship.getSecondsSinceAttacked());
            }
        }
        return super.updateAnimation(timePassed);
    }

    /**
     * Example: energy 2, minerals 1, water 3 gives (10 + 4) * 3.3 = 46.2.
     */
    public float getValue() { return (energyProduction * 5f + (mineralProduction + waterProduction)) * 3.3f; }

    /**
     * Setting the same owner does nothing, so tallies are not counted twice. A previous owner
     * loses credits and counts a loss, each distinct non-defeated other player with a ship here
     * counts a kill, and a new owner gains credits and counts a build.
     */
    public void setOwner(Player player) {
        if(owner == player)
            return;

        if(owner != null) {
            owner.removeCredits(this);
            owner.systemTally.lost++;

            // Create list of other players who have ships on this system
            LinkedList<Player> otherPlayers = new LinkedList<>();
            synchronized(ships) {
                for (Ship ship : ships) {
                    if (ship.owner != owner && !otherPlayers.contains(ship.owner))
                        otherPlayers.add(ship.owner);
                }
            }

            // Increment contested count for each of these players
            for(Player otherPlayer : otherPlayers) {
                if(!otherPlayer.defeated)
                    otherPlayer.systemTally.killed++;
            }
        }

        if(player != null) {
            player.addCredits(this);
            player.systemTally.built++;
        }

        owner = player;
    }

    /**
     * The last non-null owner found wins, checked in order star, planets, structures, so a
     * structure's owner overrides a planet's. If none is found the owner becomes null.
     */
    public void updateOwner() {
        Player lastOwner = null;
        if(star.owner != null) {
            lastOwner = star.owner;
        }
        for(Planet planet : planets) {
            if(planet.owner != null) {
                lastOwner = planet.owner;
            }
        }
        synchronized(structures) {
            for (Structure structure : structures) {
                if(structure.owner != null) {
                    lastOwner = structure.owner;
                }
            }
        }

        setOwner(lastOwner);
    }

    public void removeShip(Ship ship) { ships.remove(ship); }

    /**
     * Null is never in radius. The test compares the distance against size itself, and size is the
     * full 2.5-times extent from recalculateTotals.
     */
    public boolean isInRadius(Vector2D location) {
        if(location == null)
            return false;
        if(this.location.distance(location) < size)
            return true;
        return false;
    }

    /**
     * Two bodies overlap when their distance is under the mean of their diameters. Example: a star
     * of scaled size 1000 and a new size of 200 overlap within 600.
     */
    public boolean isOverlapping(Vector2D location, float size) {
        if(!isInRadius(location))
            return false;

        if(star.location.distance(location) < ((star.getScaledSize(false) + size) / 2.f))
            return true;

        synchronized(structures) {
            for (Structure structure : structures) {
                if (structure.location.distance(location) < ((structure.getScaledSize(false) + size) / 2.f))
                    return true;
            }
        }

        synchronized(planets) {
            for (Planet planet : planets) {
                if (planet.location.distance(location) < ((planet.getScaledSize(false) + size) / 2.f))
                    return true;
            }
        }

        return false;
    }

    /**
     * A body is a hit when within minRange, the button size in world units, or within its own
     * scaled size. Among hits the closest wins, and the star is checked first. Colonizers qualify
     * only by minRange; other ships count only when they are in a fleet or labels are not being
     * drawn.
     */
    public Entity findClosestTarget(Vector2D location, float worldScale, boolean drawLabels) {
        Entity result = null;
        float targetDistance;
        float minRange = game.assets.buttonSize / worldScale;

        targetDistance = star.location.distance(location);
        if(targetDistance < minRange || targetDistance < star.getScaledSize(false))
            result = star;

        synchronized(planets) {
            for (Planet planet : planets) {
                targetDistance = planet.location.distance(location);
                if ((targetDistance < minRange || targetDistance < planet.getScaledSize(false)) &&
                  (result == null || result.location.distance(location) > targetDistance))
                    result = planet;
            }
        }

        synchronized(structures) {
            for (Structure structure : structures) {
                targetDistance = structure.location.distance(location);
                if ((targetDistance < minRange || targetDistance < structure.getScaledSize(false)) &&
                  (result == null || result.location.distance(location) > targetDistance))
                    result = structure;
            }
        }

        synchronized(ships) {
            for (Ship ship : ships) {
                targetDistance = ship.location.distance(location);
                if (ship.subType == SubType.COLONIZER
                  ? targetDistance < minRange && (result == null || result.location.distance(location) > targetDistance)
                  : (ship.fleet != null || !drawLabels) &&
                    (targetDistance < minRange || targetDistance < ship.getScaledSize(false)) &&
                    (result == null || result.location.distance(location) > targetDistance))
                    result = ship;
            }
        }

        return result;
    }
}
