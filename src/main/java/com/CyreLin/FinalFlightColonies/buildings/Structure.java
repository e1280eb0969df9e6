/*
 * Represents a building attached to a parent entity, such as an extractor on a star or a colony,
 * with hull and shield from Defensible. A newly placed structure starts at 10% hull and registers
 * itself with the game; Defensible's regrowth then completes it, and this class adds sounds,
 * messages and achievements on completion and on destruction. Each update switches the structure
 * on or off by hull fraction. While it is on and not deactivated it feeds its ColonyResources into
 * the owner's energy, mineral and water economies, drawing minerals from a parent Planet. Its
 * flags and resources are saved with the Defensible state and restored by the DataObject
 * constructor.
 */
package com.CyreLin.FinalFlightColonies.buildings;

import com.CyreLin.FinalFlightColonies.R;
import com.CyreLin.FinalFlightColonies.player.ColonyResources;
import com.CyreLin.FinalFlightColonies.player.Player;
import com.CyreLin.FinalFlightColonies.player.UpgradeManager;
import com.CyreLin.render.Color;
import com.CyreLin.render.Renderer;
import com.CyreLin.render.Renderer.BlendMode;
import com.CyreLin.util.DataObject;
import com.CyreLin.util.DataObject.BadFormatException;
import com.CyreLin.util.DataObject.InvalidValueException;
import com.CyreLin.util.DataObject.JsonParseException;

public strictfp class Structure extends Defensible
{
  protected Entity parent;
  private boolean active;
  private boolean deactivated;
  private boolean powered;
  public ColonyResources resources;

  /**
   * Defaults shared by every constructor: a structure starts inactive, powered and without a
   * parent, and completes at half hull.
   */
  private void initFields()
  {
    type = EntityType.STRUCTURE;
    rebuildThreshold = 0.5f;
    parent = null;
    resources = new ColonyResources();
    active = false;
    deactivated = false;
    powered = true;
  }
  
  protected Structure(Player owner)
  {
    super(owner);
    initFields();
  }
  
  public Structure(Player newOwner, Entity newParent, SubType type, float newSize)
  {
    super(newOwner);
    initFields();
    
    subType = type;
    size = newSize;
    parent = newParent;
    // The parent must be non-null; a solar system parent is its own local system, and anything
    // else lends its system.
    if(parent.type == EntityType.SOLAR_SYSTEM)
      localSystem = (SolarSystem)parent;
    else
      localSystem = parent.localSystem;
    
    active = false;
    deactivated = false;
    powered = true;
    rebuildThreshold = 0.5f;
    resources = new ColonyResources();

    // For size 10: hull limit 40 starting at 4, shield limit 20 starting empty. A colony
    // multiplies these after the upgrades, e.g. 40 × 1.25 × 6 = 300 hull, and doubles its size
    // only after the limits were taken from newSize.
    maxHull = newSize * 4.0f;
    hull = maxHull * 0.1f;
    maxShield = newSize * 2.0f;
    shield = 0.0f;
    hullRebuildSpeed = 5.0f;
    shieldRebuildSpeed = 4.0f;
    if(owner.playerUpgrades.isActive(UpgradeManager.Upgrade.FORTIFY_SHIELDS))
      maxShield = maxShield * 1.25f;
    if(owner.playerUpgrades.isActive(UpgradeManager.Upgrade.FORTIFY_HULLS))
      maxHull = maxHull * 1.25f;

    switch(subType)
    {
    case EXTRACTOR:
      alternateAnimation.addSpriteSet(game.assets, "extractor", 0.2f);
      animation.addSprite(game.assets, "extractor_inactive", 1.0f);
      name = game.assets.resources.getString(R.string.extractor);
      break;
    case COLONY:
      animation.addSprite(game.assets, "colony", 1.0f);
      maxHull = maxHull * 6.0f;
      maxShield = maxShield * 3.0f;
      size = size * 2.0f;
      name = game.assets.resources.getString(R.string.colony);
      break;
    default:
      break;
    }

    // Only this constructor adds the structure to the game; the loading constructors do not.
    game.addEntity(this);
  }

  public Structure(Player newOwner, DataObject properties) throws JsonParseException, InvalidValueException, BadFormatException
  {
    this(newOwner, null, properties);
  }

  public Structure(Player newOwner, SolarSystem system, DataObject properties) throws JsonParseException, InvalidValueException, BadFormatException
  {
    super(newOwner, system, properties);
    // Runs after the saved Defensible state is read, so it resets type, threshold, parent and
    // resources before the saved values below refill them.
    initFields();
    
    active = properties.getBoolean("active");
    deactivated = properties.getBoolean("deactivated");
    powered = properties.getBoolean("powered");
    resources.loadFromRecord(properties.getChild("Resources"));

    switch(subType)
    {
    case EXTRACTOR:
      alternateAnimation.addSpriteSet(game.assets, "extractor", 0.2f);
      animation.addSprite(game.assets, "extractor_inactive", 1.0f);
      break;
    case COLONY:
      animation.addSprite(game.assets, "colony", 1.0f);
      break;
    default:
      break;
    }

    // The parent is looked up by saved id and stays null when no id was saved.
    if(properties.has("parent"))
      parent = game.findEntity(properties.getInt("parent"));
  }

  @Override
  public boolean hasAlternateAnimation()
  {
    // The animated sprite set, such as the extractor's, plays only while the structure is active,
    // not deactivated and powered.
    return !deactivated && powered && active;
  }
  
  public boolean isPowered()
  {
    return powered;
  }
  
  public void disablePower()
  {
    powered = false;
  }
  
  public void enablePower()
  {
    powered = true;
  }
  
  public boolean isDeactivated()
  {
    return deactivated;
  }

  
  public void toggleDeactivated()
  {
    if(deactivated)
      deactivated = false;
    else
    {
      // Deactivating also sets the power flag back on.
      powered = true;
      deactivated = true;
    }
  }
  
  /**
   * The type name is embedded after @ in player messages.
   */
  public String getTypeName()
  {
    String typeName;
    
    switch(subType)
    {
    case EXTRACTOR:
      typeName = "extractor";
      break;
    case COLONY:
      typeName = "colony";
      break;
    case SHIP_YARD:
      typeName = "ship_yard";
      break;
    case DEFENSE_PYLON:
      typeName = "defense_pylon";
      break;
    default:
      typeName = "";
      break;
    }
    
    return typeName;
  }
  
  /**
   * Returns true only when the state actually changes, as deactivate does.
   */
  public boolean activate()
  {
    if(active)
      return false;
    active = true;
    return true;
  }
  
  public boolean deactivate()
  {
    if(!active)
      return false;

    active = false;
    // The sound plays only when the structure is visible, and the message goes only to the local
    // player; parent must be set because its name is used.
    if(game.isVisible(this))
      game.sounds.createHandle(R.raw.sound_deactivate_structure);
    if(game.player == owner)
    {
      switch(subType)
      {
      case EXTRACTOR:
      case COLONY:
        owner.addMessage(String.format("%s @%s %s %s", game.assets.resources.getString(R.string.deactivated), getTypeName(), game.assets.resources.getString(R.string.on), parent.name));
        break;
      case SHIP_YARD:
      case DEFENSE_PYLON:
        owner.addMessage(String.format("%s @%s %s %s", game.assets.resources.getString(R.string.deactivated), getTypeName(), game.assets.resources.getString(R.string.in), parent.name));
        break;
      default:
        break;
      }
    }

    return true;
  }

  @Override
  public DataObject serialize()
  {
    return toProperties("Structure");
  }
    
  @Override
  public DataObject toProperties(String className)
  {
    DataObject properties = super.toProperties(className);
    
    // The parent is saved by id and resolved through findEntity on load.
    if(parent != null)
      properties.put("parent", parent.getId());
    properties.put("active", active);
    properties.put("deactivated", deactivated);
    properties.put("powered", powered);
    properties.put(resources.toUsageRecord());
    
    return properties;
  }
  
  @Override
  public String getDescription()
  {
    // Appends each flagged state in parentheses after the name.
    String text = name;
    if(!powered)
      text = text + " (" + game.assets.resources.getString(R.string.not_powered) + ")";
    if(deactivated)
      text = text + " (" + game.assets.resources.getString(R.string.deactivated) + ")";
    return text;
  }

  @Override
  public float getScaledSize(boolean zoomedOut)
  {
    // Extractors draw a third larger than other structures at each zoom.
    if(subType == SubType.EXTRACTOR)
    {
      if(zoomedOut)
        return size * 40.0f;
      return size * 20.0f;
    }
    
    if(zoomedOut)
      return size * 30.0f;
    return size * 15.0f;
  }
  
  @Override
  public void drawBody(Renderer renderer, float zoomLevel, boolean zoomedOut, boolean darkened, boolean simpleMode, boolean bafflePlayer, boolean scanPlayer)
  {
    super.drawBody(renderer, zoomLevel, zoomedOut, darkened, simpleMode, bafflePlayer, scanPlayer);
    
    // Status icons appear only for a highlighted owner.
    if(!owner.highlighted)
      return;

    // Scaling by canvas height over on-screen size keeps the icon size independent of the
    // structure's size: height 1000, scaled size 150 and zoom 2 give about 3.33.
    float scaleFactor = game.renderer.getCanvas().getHeight() / (getScaledSize(zoomedOut) * zoomLevel);
    // At most one icon is shown, in this order: building or repair, deactivated, then no power.
    // Each transform is undone in reverse order after drawing.
    if(!isConstructed() || needsRepair())
    {
      renderer.setBlendMode(BlendMode.TRANSLUCENT);
      if(orientation != 0.0f)
        renderer.rotate(-orientation);
      renderer.scale(scaleFactor);
      renderer.setColor(Color.WHITE.withAlpha(0.75f));
      game.assets.getTexture("icon_build").drawForSize(renderer, getPixelSize(zoomedOut, zoomLevel));
      renderer.setColor(Color.WHITE);
      renderer.scale(1.0f / scaleFactor);
      if(orientation != 0.0f)
        renderer.rotate(orientation);
      renderer.setBlendMode(BlendMode.SOLID);
    }
    else if(deactivated)
    {
      renderer.setBlendMode(BlendMode.TRANSLUCENT);
      if(orientation != 0.0f)
        renderer.rotate(-orientation);
      renderer.scale(scaleFactor);
      game.assets.getTexture("icon_deactivated").drawForSize(renderer, getPixelSize(zoomedOut, zoomLevel));
      renderer.scale(1.0f / scaleFactor);
      if(orientation != 0.0f)
        renderer.rotate(orientation);
      renderer.setBlendMode(BlendMode.SOLID);
    }
    else if(!powered)
    {
      renderer.setBlendMode(BlendMode.TRANSLUCENT);
      if(orientation != 0.0f)
        renderer.rotate(-orientation);
      renderer.scale(scaleFactor);
      game.assets.getTexture("resource_energy").drawForSize(renderer, getPixelSize(zoomedOut, zoomLevel));
      renderer.scale(1.0f / scaleFactor);
      if(orientation != 0.0f)
        renderer.rotate(orientation);
      renderer.setBlendMode(BlendMode.SOLID);
    }
  }
  
  @Override
  public void renderAll(Renderer renderer, float zoomLevel, boolean zoomedOut, boolean simpleMode)
  {
    renderBody(renderer, zoomLevel, zoomedOut, simpleMode);
    // Extractors, colonies and defense pylons skip the flag.
    if(subType == SubType.EXTRACTOR || subType == SubType.COLONY || subType == SubType.DEFENSE_PYLON)
      return;
    drawWithFlag(renderer, zoomLevel, zoomedOut, simpleMode);
  }

  @Override
  public boolean destroy(Player killedBy, boolean buildDebris)
  {
    // Visibility is checked before the base destroy removes the structure from the game.
    boolean isVisible = game.player.canSeeFleet(this);
    if(!super.destroy(killedBy, buildDebris))
      return false;

    if(subType != SubType.COLONY && isVisible)
      game.refresh();
    
    // Losses are counted only while the owner is still in the game.
    if(!owner.defeated)
    {
      switch(subType)
      {
      case EXTRACTOR:
        owner.extractorTally.lost++;
        break;
      case COLONY:
        owner.colonizerStats.lost++;
        break;
      default:
        break;
      }
    }
    
    // The killer is credited only for kills that leave debris, which applyDamage requests.
    if(!owner.defeated && buildDebris && killedBy != null)
    {
      switch(subType)
      {
      case EXTRACTOR:
        killedBy.advanceAchievement(R.string.achievement_destroy_extractor);
        killedBy.advanceAchievement(R.string.achievement_destroy_extractors);
        killedBy.extractorTally.killed++;
        break;
      case COLONY:
        killedBy.advanceAchievement(R.string.achievement_destroy_5_colonies);
        killedBy.advanceAchievement(R.string.achievement_destroy_colonies);
        killedBy.colonizerStats.killed++;
        break;
      default:
        break;
      }
    }
    
    return true;
  }
  
  @Override
  public boolean construct(boolean showMessages)
  {
    // The base returns false when already complete, so sounds, achievements and messages happen
    // once.
    if(!super.construct(showMessages))
      return false;
    
    if(showMessages)
    {
      switch(subType)
      {
      case EXTRACTOR:
        if(game.isVisible(this))
          game.sounds.createHandle(R.raw.sound_activate_extractor);
        owner.grantAchievement(R.string.achievement_build_extractor);
        owner.advanceAchievement(R.string.achievement_build_a_bunch_of_extractors);
        owner.addMessage(String.format("%s @%s %s %s", game.assets.resources.getString(R.string.completed), getTypeName(), game.assets.resources.getString(R.string.on), parent.name));
        break;
      case COLONY:
        if(game.isVisible(this))
          game.sounds.createHandle(R.raw.sound_build_colony);
        owner.advanceAchievement(R.string.achievement_build_a_few_colonies);
        owner.advanceAchievement(R.string.achievement_build_a_bunch_of_colonies);
        owner.addMessage(String.format("%s @%s %s %s", game.assets.resources.getString(R.string.completed), getTypeName(), game.assets.resources.getString(R.string.on), parent.name));
        break;
      default:
        break;
      }
    }

    return true;
  }

  @Override
  public boolean updateAnimation(float timePassed)
  {
    // Defensible's update runs first, so this step's hull change decides whether the structure is
    // active.
    super.updateAnimation(timePassed);
    if(getHullFraction() < 0.5f)
      deactivate();
    else
      activate();
    
    if(!deactivated && active)
    {
      // Energy ticks whenever the structure is on, even without power; minerals and water also
      // need power.
      owner.economy.energy.tick(timePassed, resources.energy);
      
      if(powered)
      {
        // Worse energy efficiency lowers the mineral rate: -0.3 falls in the band below -0.25 and
        // gives 0.5.
        float mineralSpendRatio = 1.0f;
        if(owner.economy.energy.efficiency() < -0.5f)
          mineralSpendRatio = 0.25f;
        else if(owner.economy.energy.efficiency() < -0.25f)
          mineralSpendRatio = 0.5f;
        else if(owner.economy.energy.efficiency() < 0.0f)
          mineralSpendRatio = 0.75f;
        if(parent instanceof Planet)
        {
          // On a planet the transfer is limited by the minerals left, and the amount the economy
          // transfer returns is mined from the planet and counted as collected.
          owner.spendableResources.minerals.transfer(timePassed, resources.minerals, ((Planet)parent).getMineralsRemaining(), mineralSpendRatio);
          float mineMineralsRate = owner.economy.minerals.transfer(timePassed, resources.minerals, ((Planet)parent).getMineralsRemaining(), mineralSpendRatio);
          ((Planet)parent).mine(mineMineralsRate);
          owner.mineralsCollectedTotal += mineMineralsRate;
        }
        else
        {
          // Without a planet parent, -1 is passed in place of a remaining amount.
          owner.economy.minerals.transfer(timePassed, resources.minerals, -1.0f, mineralSpendRatio);
          owner.spendableResources.minerals.transfer(timePassed, resources.minerals, -1.0f, mineralSpendRatio);
        }
        owner.economy.water.tick(timePassed, resources.water);
      }
    }
    // Shields are held at zero while deactivated or unpowered.
    if(deactivated || !powered)
      shield = 0.0f;

    return true;
  }
}
