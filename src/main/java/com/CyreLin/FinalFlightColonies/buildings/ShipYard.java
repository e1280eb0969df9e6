/*
 * Models a ship yard structure that owns three construction bays around its location and builds
 * one ship at a time. Bays are created in the new-structure constructor or restored from saved
 * data, and serialize writes them back in the same order. updateAnimation advances only the active
 * bay, and when that bay finishes or none is active it picks the first bay that holds a ship.
 * buildShip, the description and the bay queries visit bays starting at the active one. Bay counts
 * and ship progress feed the owner's economy counters.
 */
package com.CyreLin.FinalFlightColonies.buildings;

import com.CyreLin.FinalFlightColonies.R;
import com.CyreLin.FinalFlightColonies.player.Player;
import com.CyreLin.FinalFlightColonies.player.TutorialManager;
import com.CyreLin.FinalFlightColonies.player.UpgradeManager;
import com.CyreLin.render.Color;
import com.CyreLin.render.Renderer;
import com.CyreLin.render.TextureSet;
import com.CyreLin.util.DataObject;
import com.CyreLin.util.SynchronizedLinkedList;
import com.CyreLin.util.Vector2D;

import java.util.Locale;
import java.util.Vector;

/**
 * Each Bay holds at most one ship under construction, and activeBay indexes into the bays list, so
 * both must keep the same order through save and load.
 */
public strictfp class ShipYard extends Structure
{
  private TextureSet sphereModel;
  private final SynchronizedLinkedList<Bay> bays;
  private int activeBay; // Index of the active bay, or -1 if none

  /**
   * The range is 15000 when placement anywhere is allowed and 5000 otherwise.
   */
  public static float rangeFor(boolean anywhere)
  {
    if(anywhere)
      return 15000;
    else
      return 5000;
  }

  public static float getWaterUsage()
  {
    return 2.0f;
  }

  public static float getCost()
  {
    return 1000.0f;
  }

  public static float getEnergyUsage()
  {
    return 2.5f;
  }

  /**
   * Building succeeds only when the location lies in a solar system that the owner already
   * controls. On success it adds the cost to mineralsSpentTotal and counts the yard in
   * colonizerStats.
   */
  public static boolean tryBuild(Player owner, Vector2D location)
  {
    boolean success = false;
    SolarSystem system = owner.game.systemAt(location);

    if(system != null && system.owner == owner)
    {
      owner.game.addEntity(new ShipYard(owner, system, location));
      owner.mineralsSpentTotal += getCost();
      owner.colonizerStats.built++;
      success = true;
    }
    return success;
  }

  private void loadAssets()
  {
    animation.addSprite(game.assets, "ship_yard", 1.0f);
    sphereModel = game.assets.getTexture("sphere");
  }

  /**
   * size must be set before createBays, because the bay offsets come from getScaledSize. With size
   * 500 the yard starts at 100 hull out of 1000, with a maximum shield of 250. The upgrades raise
   * only the maximums, to 1250 and 312.5, so the starting hull stays at 100.
   */
  public ShipYard(Player player, SolarSystem system, Vector2D position)
  {
    super(player);
    loadAssets();
    subType = SubType.SHIP_YARD;
    size = 500.0f;
    maxHull = size * 2.0f;
    hull = maxHull * 0.1f;
    hullRebuildSpeed = 4.0f;
    maxShield = size * 0.5f;
    shield = 0.0f;
    bays = new SynchronizedLinkedList<>();
    name = player.nextShipYardName();
    location = new Vector2D(position);
    parent = system;
    localSystem = system;
    resources.energy.usage = getEnergyUsage();
    resources.water.usage = getWaterUsage();

    if(owner.playerUpgrades.isActive(UpgradeManager.Upgrade.FORTIFY_SHIELDS))
      maxShield *= 1.25f;
    if(owner.playerUpgrades.isActive(UpgradeManager.Upgrade.FORTIFY_HULLS))
      maxHull *= 1.25f;
    createBays();
  }

  /**
   * Restores the bays in their saved order so that the saved activeBay index still points at the
   * same bay. parent is taken from localSystem, which the superclass restored.
   */
  public ShipYard(Player player, DataObject properties) throws DataObject.JsonParseException, DataObject.InvalidValueException, DataObject.BadFormatException
  {
    super(player, properties);
    loadAssets();
    bays = new SynchronizedLinkedList<>();
    for(DataObject object : properties.getChild("bays"))
      bays.add(new Bay(object));
    activeBay = properties.getInt("activeBay");
    parent = localSystem;
  }

  /**
   * Places three bays 120 degrees apart on a circle whose radius is getScaledSize(false). With
   * size 500 the radius is 5000, so the bays sit 5000 units from the yard at angles 0, 2π/3 and
   * 4π/3. The active bay is reset to -1 because none of the new bays holds a ship.
   */
  private void createBays()
  {
    bays.clear();
    activeBay = -1;
    Vector2D offset;
    float angle = 0.0f;

    for(int i=0;i<3;i++)
    {
      offset = new Vector2D(angle);
      offset.scale(getScaledSize(false));
      offset.add(location);
      bays.add(new Bay(offset));
      angle += Math.PI * 2.0f / 3.0f;
    }
  }

  @Override
  public DataObject serialize()
  {
    DataObject properties = super.toProperties("ShipYard");
    DataObject bayList = new DataObject();

    for(Bay bay : bays)
      bayList.add(bay.toData());
    properties.put("bays", bayList);
    properties.put("activeBay", activeBay);
    return properties;
  }

  /**
   * Only the owning local player sees bay task lines. Lines from the active bay onward come first,
   * then the earlier bays. For example, with activeBay 1 the order is bay 1, bay 2, bay 0. With no
   * active bay, every bay is listed in order.
   */
  @Override
  public String getDescription()
  {
    int index = 0;
    String description = super.getDescription();
    String line;

    if(owner == game.player)
    {
      // Add bays from the active bay onward first
      if(activeBay >= 0)
      {
        int bayIndex = 0;
        for(Bay bay : bays)
        {
          if(bayIndex >= activeBay)
          {
            line = bay.getDescription();
            if(line != null && line.length() > 0)
              description = joinLines(description, line);
          }
          bayIndex++;
        }
      }

      for(Bay bay : bays)
      {
        if(index < activeBay || activeBay < 0)
        {
          line = bay.getDescription();
          if(line != null && line.length() > 0)
            description = joinLines(description, line);
        }
        index++;
      }
    }
    return description;
  }

  /**
   * The selected size is three times the normal size, for example 15000 against 5000 when size is
   * 500.
   */
  @Override
  public float getScaledSize(boolean selected)
  {
    if(selected)
      return size * 30.0f;
    else
      return size * 10.0f;
  }

  @Override
  public void drawBody(Renderer renderer, float viewScale, boolean touched, boolean selected, boolean available, boolean minimap, boolean alternate)
  {
    super.drawBody(renderer, viewScale, touched, selected, available, minimap, alternate);

    // The translucent sphere in the owner's colour is drawn only while the yard is touched. The
    // scale turns the scaled size at the current view scale into the asset button size.
    if(touched && super.hasAlternateAnimation())
    {
      renderer.setBlendMode(Renderer.BlendMode.TRANSLUCENT);
      renderer.setColor(owner.color.withAlpha(0.5f));
      renderer.pushMatrix();
      float scale = game.assets.buttonSize / ((getScaledSize(touched) * viewScale));
      renderer.scale(scale);
      sphereModel.drawForSize(renderer, getPixelSize(true, scale) * 2);
      renderer.popMatrix();
      renderer.setColor(Color.WHITE);
      renderer.setBlendMode(Renderer.BlendMode.SOLID);
    }
  }

  @Override
  public void renderAll(Renderer renderer, float viewScale, boolean touched, boolean available)
  {
    // Bays and their ships are drawn only when the yard is available and not touched. Otherwise
    // only the body and flag are drawn.
    if(!touched && available)
    {
      pushState(renderer);
      renderBodyLabeled(renderer, viewScale, touched, available);
      popState(renderer);
      for(Bay bay : bays)
        bay.render(renderer, viewScale);
      drawWithFlag(renderer, viewScale, touched, available);
    }
    else
    {
      pushState(renderer);
      renderBodyLabeled(renderer, viewScale, touched, available);
      popState(renderer);
      drawWithFlag(renderer, viewScale, touched, available);
    }
  }

  @Override
  public boolean destroy(Player killer, boolean buildDebris)
  {
    // Stats and achievements are recorded only if the superclass destroy succeeds and the owner is
    // not already defeated. Every bay then drops its ship, which may refund minerals.
    if(super.destroy(killer, buildDebris))
    {
      if(!owner.defeated)
        owner.colonizerStats.lost++;
      if(!owner.defeated && killer != null)
      {
        killer.grantAchievement(R.string.achievement_destroy_ship_yard);
        killer.advanceAchievement(R.string.achievement_destroy_ship_yards);
        killer.colonizerStats.killed++;
      }

      for(Bay bay : bays)
        bay.destroyShip();
      return true;
    }
    else
      return false;
  }

  @Override
  public boolean construct(boolean dueToHullChange)
  {
    if(super.construct(dueToHullChange))
    {
      owner.shipYardBuilt = true;

      // The tutorial step, achievements and completion message fire only when construction
      // completes through a hull change.
      if(dueToHullChange)
      {
        if(game.player == owner && game.player.tutorialManager != null)
          game.player.tutorialManager.advance(TutorialManager.TutorialStep.BATTLE_SHIP_YARD_READY);
        owner.grantAchievement(R.string.achievement_build_ship_yard);
        owner.advanceAchievement(R.string.achievement_build_a_bunch_of_ship_yards);
        owner.addMessage(String.format("%s @%s %s %s", game.assets.resources.getString(R.string.completed), getTypeName(), game.assets.resources.getString(R.string.in), parent.name));
      }
      return true;
    }
    else
      return false;
  }

  /**
   * Reports the furthest-along bay, not an average, and 0 when no bay holds a ship.
   */
  public float getProgress()
  {
    float progress = 0;

    for(Bay bay : bays)
      progress = Math.max(progress, bay.getBuildProgress());
    return progress;
  }

  @Override
  public boolean updateAnimation(float elapsedSeconds)
  {
    super.updateAnimation(elapsedSeconds);

    // Work advances only while super.hasAlternateAnimation() is true and the yard has not been
    // attacked within Player.underAttackSeconds. Only the active bay's ship progresses, so ships
    // are built one after another.
    if(super.hasAlternateAnimation() && getSecondsSinceAttacked() > Player.underAttackSeconds)
    {
      // A finished or empty active bay clears activeBay, and the scan below then chooses the first
      // bay that still holds a ship.
      if(activeBay >= 0 && bays.get(activeBay).update(elapsedSeconds))
        activeBay = -1;

      if(activeBay == -1)
      {
        int index = 0;
        for(Bay bay : bays)
        {
          if(bay.ship != null)
          {
            activeBay = index;
            break;
          }
          index++;
        }
        return true;
      }
    }
    else if(isDeactivated() || (getSecondsSinceAttacked() < Player.underAttackSeconds && needsRepair()))
    {
      // Remove any construction ships while not operational
      for(Bay bay : bays)
        bay.destroyShip();
    }
    return true;
  }

  // Return true if the shipyard has no active project running
  public boolean isIdle()
  {
    if(!super.hasAlternateAnimation())
      return false;

    if(activeBay == -1)
    {
      for(Bay bay : bays)
        if(bay.ship != null)  // A ship is under construction
          return false;
      return true;
    }
    else
      return false;
  }

  // Returns true if at least one bay is free
  public boolean hasFreeBay()
  {
    if(!super.hasAlternateAnimation())
      return false;

    for(Bay bay : bays)
      if(bay.ship == null)
        return true;
    return false;
  }

  /**
   * Returns 0 when super.hasAlternateAnimation() is false.
   */
  public int countEmptyBays()
  {
    int count = 0;

    if(super.hasAlternateAnimation())
      for(Bay bay : bays)
        if(bay.ship == null)
          count++;
    return count;
  }

  public int getBayCount()
  {
    if(!super.hasAlternateAnimation())
      return 0;
    return bays.size();
  }

  /**
   * SubType.NONE matches any type, and a null fleet matches any fleet.
   */
  public int countShips(SubType type, Fleet fleet)
  {
    int count = 0;
    for(Bay bay : bays)
      if(bay.ship != null && (type == SubType.NONE || bay.ship.subType == type) && (fleet == null || bay.ship.getFleet() == fleet))
        count++;
    return count;
  }

  public Vector<Ship> getShips(SubType type)
  {
    Vector<Ship> result = new Vector<>();
    for(Bay bay : bays)
      if(bay.ship != null && (type == SubType.NONE || bay.ship.subType == type))
        result.add(bay.ship);
    return result;
  }

  /**
   * Bays from the active one onward are tried first, then the bays before it, and the second loop
   * skips bays the first loop already tried. The first bay that accepts the order ends the search
   * with true. The method returns false when no bay is free or super.hasAlternateAnimation() is
   * false.
   */
  public boolean buildShip(SubType type, Fleet fleet)
  {
    boolean success = false;

    if(super.hasAlternateAnimation())
    {
      // Try the bays from the active bay onward first
      if(activeBay >= 0)
      {
        int index = 0;
        for(Bay bay : bays)
        {
          if(index >= activeBay)
            if(bay.build(type, fleet))
              return true;
          index++;
        }
      }
      // Then the remaining bays
      int index = 0;
      for(Bay bay : bays)
      {
        if(!(index >= activeBay && activeBay >= 0) && bay.build(type, fleet))
          return true;
        index++;
      }
    }
    return success;
  }

  private strictfp class Bay
  {
    public Ship ship;
    public Vector2D location;
    /**
     * Time multiplier applied to the ship's construction: 1.0 normally, or 1.25 with the build
     * speed upgrade.
     */
    private float buildSpeedFactor;

    public Bay(Vector2D bayLocation)
    {
      location = bayLocation;
      ship = null;
      buildSpeedFactor = 1.0f;
      if(owner.playerUpgrades.isActive(UpgradeManager.Upgrade.INCREASE_SHIP_BUILD_SPEED))
        buildSpeedFactor += 0.25f;
    }

    public DataObject toData()
    {
      DataObject data = new DataObject();

      if(ship != null)
        data.put("ship", ship.serialize());

      data.put("location", location.toJson());
      data.put("buildSpeedFactor", buildSpeedFactor);

      return data;
    }
    
    /**
     * Rebuilds the ship under construction from the saved "ship" child. When "buildSpeedFactor" is
     * absent, the field is not assigned here.
     */
    public Bay(DataObject object) throws DataObject.JsonParseException, DataObject.InvalidValueException, DataObject.BadFormatException
    {
      if(object.has("ship"))
      {
        ship = new Ship(owner, object.getChild("ship"));
        Ship.loadShip(owner, object.getChild("ship"));
      }

      location = new Vector2D(object.getChild("location"));
      if(object.has("buildSpeedFactor"))
        buildSpeedFactor = object.getFloat("buildSpeedFactor");
    }

    public String getDescription()
    {
      // The ship is read once into a local, so a concurrent destroyShip clearing the field cannot
      // cause a null access partway through.
      Ship current = ship;
      if(current != null && current.task != null)
        return String.format(Locale.getDefault(), "@%s %s", current.getTypeName(), current.task.describe());
      else
        return null;
    }

    public synchronized float getBuildProgress()
    {
      if(ship != null)
        return ship.getBuildProgress();
      else
        return 0.0f;
    }

    /**
     * Synchronized so that two build orders cannot claim the same bay. The ship starts at 0 hull
     * at a copy of the bay location. Its mineral cost is taken from the owner's stock here, and
     * shipYardBaysUsed rises by one. update or destroyShip lowers that counter again when the bay
     * empties.
     */
    public synchronized boolean build(SubType type, Fleet fleet)
    {
      if(ship != null)
        return false;

      ship = new Ship(owner, type);
      ship.hull = 0.0f;
      ship.location = new Vector2D(location);
      ship.localSystem = localSystem;
      owner.economy.minerals.amount -= Ship.getMineralCost(type, owner);

      owner.economy.shipYardBaysUsed++;
      owner.mineralsSpentTotal += Ship.getMineralCost(type, owner);

      switch(type)
      {
        case COLONIZER:
          owner.colonizerTally.built++;
          break;
        case TANK:
          owner.tankTally.built++;
          break;
        case FIGHTER:
          owner.fighterStats.built++;
          break;
        default:
      }

      // The colonizer tutorial step advances only for the local player.
      if(type == SubType.COLONIZER && game.player == owner && owner.tutorialManager != null)
        owner.tutorialManager.advance(TutorialManager.TutorialStep.BUILD_COLONIZER);
      if(fleet != null)
        fleet.addShip(ship);
      return true;
    }

    public void destroyShip()
    {
      Ship current = ship;
      if(current != null)
      {
        // The refund applies only when the yard was attacked less than Player.underAttackSeconds seconds ago;
        // otherwise the minerals taken in build are not returned.
        if(getSecondsSinceAttacked() < Player.underAttackSeconds) // Recently attacked: refund the ship under construction
          owner.economy.minerals.amount += Ship.getMineralCost(current.subType, owner); // Return the mineral cost of the ship being built
        // Every ship leaving a bay lowers shipYardBaysUsed, which keeps it matched with the
        // increment in build. The ship also leaves its fleet before the bay is cleared.
        owner.economy.shipYardBaysUsed--;
        current.leaveFleet();
        synchronized(this)
        {
          ship = null;
        }
      }
    }

    public void render(Renderer renderer, float viewScale)
    {
      Ship current = ship;
      if(current != null)
        current.renderAll(renderer, viewScale, false, true);
    }

    // Returns true if the bay is empty or its ship has been completed
    public boolean update(float elapsedSeconds)
    {
      Ship current = ship;
      if(current != null)
      {
        current.updateAnimation(elapsedSeconds * buildSpeedFactor);
        if(current.isConstructed())
        {
          ship = null;
          owner.economy.shipYardBaysUsed--;
          return true;
        }
        else
          return false;
      }
      return true;
    }
  }
}
