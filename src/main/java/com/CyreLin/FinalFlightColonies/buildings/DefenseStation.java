/*
 * Builds and runs a ring of eight defense pylons around a solar system, each pylon a Structure
 * carrying a plasma Weapon. placePylons creates the ring for a system's owner at equal angles on a
 * circle just outside the last planet, and linkPylons rebuilds the next/previous links after
 * loading by matching each pylon's index, or the trailing number in its name. Both close the links
 * into a cycle. Each frame, updateAnimation advances the weapon and beam. A pylon whose previous
 * neighbour has been dead for more than half a second destroys itself, so a kill travels around
 * the whole ring. drawDefense draws the body plus a beam stretched toward the next pylon.
 */
package com.CyreLin.FinalFlightColonies.buildings;

import com.CyreLin.FinalFlightColonies.R;
import com.CyreLin.FinalFlightColonies.player.Player;
import com.CyreLin.FinalFlightColonies.player.UpgradeManager;
import com.CyreLin.render.Color;
import com.CyreLin.render.FrameAnimation;
import com.CyreLin.render.Renderer;
import com.CyreLin.render.TextureSet;
import com.CyreLin.render.TiledSurface;
import com.CyreLin.util.AngleUtil;
import com.CyreLin.util.DataObject;
import com.CyreLin.util.Vector2D;

import java.util.Locale;

public class DefenseStation extends Structure
{
  //Settings
  private float beamHeight;
  
  //Game variables
  private float linkTimer; // Time since the previous pylon was destroyed
  /**
   * Ring neighbours, set only by placePylons or linkPylons; while they are null, the beam is not
   * drawn and the chain-destruction check is skipped.
   */
  private DefenseStation next;
  private DefenseStation previous;
  private FrameAnimation beamAnimation;
  
  //Game variables used for pylon building and loading
  public int index;
  
  // Variables for unit interaction
  private Weapon weapon;

  /**
   * Base stats before upgrades; the constructor applies the 1.25 upgrade multipliers to its own
   * copies of these values.
   */
  private static float baseHull() { return 1500.0f; }
  private static float baseShield() { return 1000.0f; }
  private static float weaponRange() { return 12500.0f; }
  private static float baseDamage() { return 50.0f; }
  public static float buildCost() { return 1000.0f; }
  public static float getEnergyUsage() { return 5.0f; }
  public static float getWaterUsage() { return 2.0f; }
  
  /**
   * Ring radius is the centre-to-planet distance of the last planet in the list plus that planet's
   * non-detailed scaled size, times 1.25; e.g. distance 8000 and size 400 give (400 + 8000) * 1.25
   * = 10500.
   */
  public static float pylonRadius(SolarSystem system)
  {
    float distance = system.planets.getLast().location.distance(system.location);
    return (system.planets.getLast().getScaledSize(false) + distance) * 1.25f;
  }
  
  /**
   * Draws the eight pylon sprites at the same positions placePylons uses, but creates no entities;
   * a system without an owner draws nothing.
   */
  public static void drawPylons(SolarSystem system, Renderer scene, float res)
  {
    if(system.owner != null)
    {
      float pylonRadius = pylonRadius(system);
      float pylonInfluenceAngle = 0.0f;
      TextureSet model = system.owner.game.assets.getTexture("defense_pylon");
      Vector2D pylonPosition;
      
      scene.setColor(Color.WHITE);
      for(int i = 1; i <= 8; i++)
      {
        pylonPosition = new Vector2D(pylonInfluenceAngle);
        pylonPosition.scale(pylonRadius);
        pylonPosition.add(system.location);
        scene.pushMatrix();
        scene.translate(pylonPosition);
        scene.scale(system.game.assets.buttonSize / res);
        // Adding 1.5707964 (a quarter turn) to the ring angle turns the sprite tangent to the
        // circle, the same orientation placePylons gives real pylons.
        scene.rotate(AngleUtil.normalizeAngle(pylonInfluenceAngle + 1.5707964f));
        model.drawForSize(scene, (int)system.owner.game.assets.buttonSize);
        scene.popMatrix();
        
        // Steps of a quarter-pi radian, so eight steps cover exactly one full circle.
        pylonInfluenceAngle += 0.7853981633974483;
      }
    }
  }
  
  /**
   * Returns false without side effects unless the system exists and belongs to owner; otherwise it
   * adds eight linked pylons to the game and charges one build cost for the whole ring.
   */
  public static boolean placePylons(Player owner, SolarSystem system)
  {
    if(system == null || system.owner != owner)
      return false;

    float pylonRadius = pylonRadius(system);
    float pylonInfluenceAngle = 0.0f;
    DefenseStation pylon = null, first = null, last = null;
    float linkDist = 0.0f;
    
    for(int i = 1; i <= 8; i++)
    {
      Vector2D pylonPosition = new Vector2D(pylonInfluenceAngle);
      pylonPosition.scale(pylonRadius);
      pylonPosition.add(system.location);
      // Indices run 1 to 8. They are saved and later used by linkPylons to restore ring order.
      pylon = new DefenseStation(owner, system, pylonPosition, i);
      owner.game.addEntity(pylon);
      pylon.orientation = AngleUtil.normalizeAngle(pylonInfluenceAngle + 1.5707964f);
      
      if(first == null)
        first = pylon;
      if(last != null)
      {
        pylon.previous = last;
        last.next = pylon;
        // Only the first gap is measured, since equal angles make every gap the same chord,
        // 2r·sin(π/8) ≈ 0.765r; for r = 10500 that is about 8036.
        if(linkDist == 0.0f)
          linkDist = pylon.location.distance(last.location);
      }
      
      pylonInfluenceAngle += 0.7853981633974483;
      last = pylon;
    }
    
    // Round back together
    pylon.next = first;
    // Closes the cycle so the do-while below, the beam drawing and the chain destruction all wrap
    // from pylon 8 to pylon 1.
    first.previous = pylon;
    
    // Set range of weapons
    linkDist *= 1.25f;
    pylon = first;
    do
    {
      pylon.weapon.setRange(linkDist);
      pylon = pylon.next;
    }
    while(pylon != first);

    // Charged once per ring rather than per pylon; the built tally likewise counts rings.
    owner.mineralsSpentTotal += buildCost();
    ++owner.defensePylonTally.built;
    return true;
  }
  
  /**
   * For each index 1 to 8 it searches the system's structures for that pylon. A pylon with index 0
   * is matched by the last word of its name and then given that index. If any index is missing it
   * returns early, keeping the links made so far and leaving the ring open.
   */
  public static void linkPylons(SolarSystem system)
  {
    DefenseStation pylon = null;
    DefenseStation first = null, last = null;
    
    for(int i = 1; i <= 8; i++)
    {
      // The lock is taken separately for each index, so the list may change between searches.
      synchronized(system.structures)
      {
        pylon = null;
        for(Structure structure : system.structures)
        {
          if(!(structure instanceof DefenseStation))
            continue;
          
          if(((DefenseStation)structure).index == i)
          {
            pylon = (DefenseStation)structure;
            break;
          }
          else if(((DefenseStation)structure).index == 0) // Try to determine by name
          {
            // Get last word and compare to i
            String[] words = structure.name.split(" ");
            // The constructor formats names as "<label> <index>", so the last space-separated word
            // is the number.
            if(words[words.length - 1].equals(Integer.toString(i)))
            {
              pylon = (DefenseStation)structure;
              break;
            }
          }
        }
      }
      
      if(pylon == null)
        return;
      
      // Correct index if it was found by name
      if(pylon.index == 0)
        pylon.index = i;
      
      first = first == null ? pylon : first;
      if(last != null)
      {
        pylon.previous = last;
        last.next = pylon;
      }
      
      last = pylon;
    }
    
    // Link ends
    pylon.next = first;
    first.previous = pylon;
  }
  
  /**
   * Needs game and owner already set by the superclass constructor, because the beam frames are
   * tinted with the owner's opaque colour; each frame lasts 0.2 s.
   */
  private void initComponents()
  {
    animation.addSprite(game.assets, "defense_pylon", 1.0f);
    
    beamHeight = 4000.0f;
    beamAnimation = new FrameAnimation();
    beamAnimation.addFrame(new TiledSurface(game.assets.getTexture("weapon_plasma_1"), owner.color.opaque()), 0.2f);
    beamAnimation.addFrame(new TiledSurface(game.assets.getTexture("weapon_plasma_2"), owner.color.opaque()), 0.2f);
  }
  
  public DefenseStation(Player owner, SolarSystem system, Vector2D position, int index)
  {
    super(owner);
    initComponents();
    subType = Entity.SubType.DEFENSE_PYLON;
    
    // Static settings
    size = 500.0f;
    
    this.index = index;
    name = String.format(Locale.getDefault(), "%s %d", game.assets.resources.getString(R.string.defense_pylon), index);
    parent = system;
    localSystem = system;
    location = new Vector2D(position);
    
    // Instance value settings
    maxHull = baseHull();
    // Hull starts at 10% (150) and rebuilds at hullRebuildSpeed; it is set before FORTIFY_HULLS,
    // so it stays 150 even when maxHull rises to 1875. Shields start empty.
    hull = maxHull * 0.1f;
    hullRebuildSpeed = 4.0f;
    maxShield = baseShield();
    shield = 0.0f;
    // The per-system totals are split across the eight pylons: 5/8 = 0.625 energy and 2/8 = 0.25
    // water.
    resources.energy.usage = getEnergyUsage() / 8.0f;
    resources.water.usage = getWaterUsage() / 8.0f;

    // Set improvements
    if(this.owner.playerUpgrades.isActive(UpgradeManager.Upgrade.FORTIFY_SHIELDS))
      maxShield *= 1.25f;
    if(this.owner.playerUpgrades.isActive(UpgradeManager.Upgrade.FORTIFY_HULLS))
      maxHull *= 1.25f;

    // Weapons
    float value = baseDamage();
    // Base damage 50 becomes 62.5 with the upgrade.
    if(this.owner.playerUpgrades.isActive(UpgradeManager.Upgrade.UPGRADE_DEFENSE_PYLON_WEAPONS))
      value *= 1.25f;
    
    // Add weapon
    weapon = new Weapon(this, Entity.SubType.PLASMA, weaponRange(), value, 0.0f, 0.0f);
  }
  
  /**
   * The pylon index is restored only if saved; otherwise it stays 0 for linkPylons to recover from
   * the name. localSystem falls back to the system at the pylon's location, and parent follows it.
   */
  public DefenseStation(Player owner, DataObject saveData) throws DataObject.JsonParseException, DataObject.InvalidValueException, DataObject.BadFormatException
  {
    super(owner, saveData);
    initComponents();
    
    if(saveData.has("Weapon"))
      weapon = new Weapon(this, saveData.getChild("Weapon"));
    
    // Load pylon index if it's set
    if(saveData.has("index"))
      index = saveData.getInt("index");
    
    if(localSystem == null)
      localSystem = game.systemAt(location);
    parent = localSystem;
  }
  
  @Override
  public DataObject serialize()
  {
    // The index is written only when positive, matching the loader, which leaves it at 0 when the
    // key is absent.
    DataObject saveData = super.toProperties("DefenseStation");
    saveData.put(weapon.serialize());
    
    // Write pylon index
    if(index > 0)
      saveData.put("index", index);
    
    return saveData;
  }
  
  @Override
  public float getScaledSize(boolean detailed)
  {
    // With size 500 this gives 12500 detailed and 4000 otherwise.
    return detailed ? size * 25.0f : size * 8.0f;
  }
  
  @Override
  public void renderBody(Renderer scene, float res, boolean detailed, boolean power)
  {
    drawDefense(scene, res, detailed, power, false);
  }
  
  public void drawDefense(Renderer scene, float res, boolean detailed, boolean power, boolean simple)
  {
    pushState(scene);
    drawBody(scene, res, detailed, power, false, false, true);
    popState(scene);
    
    // Draw the beam towards the next pylon
    if(power && !simple && hasAlternateAnimation() && next != null)
    {
      // beamVector holds the vector to the next pylon and is then
      // turned into the midpoint where the beam is centred.
      Vector2D beamVector = this.next.location.minus(location);
      // The beam is shortened by one scaled pylon size so it stops short of both bodies; e.g. a
      // spacing of 8036 with non-detailed size 4000 leaves 4036. The vector is then halved and
      // offset to the midpoint, where the scaled beam is centred.
      float angle = beamVector.angle(), length = beamVector.length() - getScaledSize(detailed) * 1.0f;
      beamVector.scale(0.5f);
      beamVector.add(location);
      scene.pushMatrix();
      scene.setBlendMode(Renderer.BlendMode.TRANSLUCENT);
      scene.translate(beamVector);
      scene.rotate(angle);

      if(detailed)
        scene.scale(length, beamHeight * 3.0f);
      else
        scene.scale(length, beamHeight);
      beamAnimation.render(scene, getPixelSize(true, res));

      scene.setBlendMode(Renderer.BlendMode.SOLID);
      scene.popMatrix();
    }
    
    // Weapon effects use detailed rendering when either detailed or simple is requested.
    weapon.renderAll(scene, res, detailed || simple, power);
  }
  
  /**
   * Loss and kill statistics and achievements are counted only for pylon 1, so a ring that dies
   * pylon by pylon counts once; nothing is counted after the owner is defeated.
   */
  @Override
  public boolean destroy(Player killedBy, boolean buildDebris)
  {
    if(!super.destroy(killedBy, buildDebris))
      return false;

    if(!owner.defeated && index == 1)
      ++owner.defensePylonTally.lost;
    
    if(!owner.defeated && killedBy != null && index == 1)
    {
      killedBy.grantAchievement(R.string.achievement_destroy_defense_pylon);
      killedBy.advanceAchievement(R.string.achievement_destroy_defense_pylons);
      ++killedBy.defensePylonTally.killed;
    }
    
    return true;
  }
  
  @Override
  public boolean construct(boolean showMessages)
  {
    if(!super.construct(showMessages))
      return false;
    
    // Show alert and info for the first pylon
    if(showMessages && index == 1)
    {
      owner.grantAchievement(R.string.achievement_build_defense_pylon);
      owner.advanceAchievement(R.string.achievement_build_a_bunch_of_defense_pylons);
      owner.addMessage(String.format("%s @%s %s %s", game.assets.resources.getString(R.string.completed), getTypeName(), game.assets.resources.getString(R.string.in), parent.name));
    }
    
    return true;
  }
  
  @Override
  public boolean updateAnimation(float time)
  {
    super.updateAnimation(time);
    
    // Update weapons
    weapon.update(time, hasAlternateAnimation());
    
    // Animate
    if(hasAlternateAnimation())
      beamAnimation.update(time);
    
    // Check if linked entity is dead
    if(!isKilled() && previous != null && previous.isKilled())
    {
      // Time accumulates while the predecessor is dead; past 0.5 s this pylon dies too, credited
      // to the same killer and leaving no debris, so destruction moves along the next links about
      // one pylon per half second.
      linkTimer += time;
      if(linkTimer > 0.5f)
        destroy(previous.getKilledBy(), false);
    }
    
    return true;
  }
  
  public float getDamageRating()
  {
    // Per-pylon share of the ring rating: ((maxHull + maxShield) * 0.025 + ship DPS) * 1.5 / 8. At
    // base stats the hull and shield term is 2500 * 0.025 = 62.5, so eight pylons sum to 1.5 times
    // (62.5 + DPS).
    return (((maxHull + maxShield) * 0.025f) + (weapon.getShipDps()))
      * 1.5f / 8.0f;
  }
  
  public float getCappedSecondsSinceFire()
  {
    // Capped at 3600 seconds so a long-idle weapon yields a bounded value.
    return Math.min(3600.0f, weapon.getSecondsSinceFire());
  }

  @Override
  public float getSecondsSinceAttackedValue()
  {
    // Firing counts as recent combat: the result is whichever is more recent, being attacked or
    // the weapon's last shot.
    return Math.min(getCappedSecondsSinceFire(), getSecondsSinceAttacked());
  }
}
