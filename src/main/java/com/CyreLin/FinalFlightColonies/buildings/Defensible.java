/*
 * Gives a buildable, destroyable entity a hull and a shield. applyDamage drains the shield first,
 * then the hull, and calls destroy once the hull reaches zero. updateAnimation counts the time
 * since the last hit. After five quiet seconds it regrows the hull; once the hull fraction reaches
 * rebuildThreshold it marks construction complete and regrows the shield, and below that it keeps
 * the shield at zero. drawBody overlays 20-step hull and shield bar sprites chosen from the
 * current fractions. toProperties writes this state and the DataObject constructor reads it back
 * under matching keys; rebuildThreshold is neither set nor saved here.
 */
package com.CyreLin.FinalFlightColonies.buildings;

import com.CyreLin.FinalFlightColonies.player.Player;
import com.CyreLin.render.Color;
import com.CyreLin.render.Renderer;
import com.CyreLin.render.Renderer.BlendMode;
import com.CyreLin.render.TextureSet;
import com.CyreLin.util.DataObject;
import com.CyreLin.util.DataObject.BadFormatException;
import com.CyreLin.util.DataObject.InvalidValueException;
import com.CyreLin.util.DataObject.JsonParseException;
import com.CyreLin.util.Vector2D;

import java.util.Locale;

public abstract strictfp class Defensible extends Entity
{
  float rebuildThreshold;
  private TextureSet[] hullSprites;
  private TextureSet[] shieldSprites;
  float maxHull;
  float maxShield;
  float hull;
  float shield;
  private boolean killed;
  private Player killedBy;
  float hullRebuildSpeed;
  float shieldRebuildSpeed;
  private float secondsSinceAttacked;
  private float elapsed;
  private boolean constructionComplete;
  
  public void loadSprites()
  {
    // Sprites hull_1 to hull_20 fill slots 0 to 19, the same range toSpriteIndex produces; the
    // shield loop below does the same.
    hullSprites = new TextureSet[20];
    for(int i = 1; i < 21; i++)
      hullSprites[i - 1] = game.assets.getTexture(String.format(Locale.US, "hull_%d", i));
    shieldSprites = new TextureSet[20];
    for(int i = 1; i < 21; i++)
      shieldSprites[i - 1] = game.assets.getTexture(String.format(Locale.US, "shield_%d", i));
  }
  
  Defensible(Player newOwner)
  {
    super(newOwner.game, newOwner);
    
    maxHull = 0.0f;
    maxShield = 0.0f;
    hull = 0.0f;
    shield = 0.0f;
    killed = false;
    killedBy = null;
    hullRebuildSpeed = 1.0f;
    shieldRebuildSpeed = 1.0f;
    // Starting far above the five-second quiet period lets regrowth begin on the first update.
    secondsSinceAttacked = 3600.0f;
    elapsed = 0.0f;
    constructionComplete = false;
    
    loadSprites();
  }
  
  Defensible(Player newOwner, DataObject properties) throws JsonParseException, InvalidValueException, BadFormatException
  {
    this(newOwner, null, properties);
  }

  Defensible(Player newOwner, SolarSystem system, DataObject properties) throws JsonParseException, InvalidValueException, BadFormatException
  {
    super(newOwner.game, system, properties);

    loadSprites();

    // Each key here must match one written by toProperties; killedBy is optional because it is
    // only saved when set.
    secondsSinceAttacked = properties.getFloat("secondsSinceAttacked");
    hull = properties.getFloat("hull");
    maxHull = properties.getFloat("maxHull");
    hullRebuildSpeed = properties.getFloat("hullRebuildSpeed");
    shield = properties.getFloat("shield");
    maxShield = properties.getFloat("maxShield");
    shieldRebuildSpeed = properties.getFloat("shieldRebuildSpeed");
    killed = properties.getBoolean("killed");
    constructionComplete = properties.getBoolean("constructionComplete");
    if(properties.has("killedBy"))
      killedBy = game.getPlayer(properties.getInt("killedBy"));
  }

  public boolean isConstructed()
  {
    return constructionComplete;
  }

  public boolean needsRepair()
  {
    // Unbuilt entities never report needing repair, however low their hull.
    return constructionComplete && getHullFraction() < rebuildThreshold;
  }

  public float getSecondsSinceAttacked()
  {
    return secondsSinceAttacked;
  }

  public float getSecondsSinceAttackedValue()
  {
    return secondsSinceAttacked;
  }
  
  @Override
  public DataObject toProperties(String className)
  {
    DataObject properties = super.toProperties(className);
    
    properties.put("secondsSinceAttacked", secondsSinceAttacked);
    properties.put("hull", hull);
    properties.put("maxHull", maxHull);
    properties.put("hullRebuildSpeed", hullRebuildSpeed);
    properties.put("shield", shield);
    properties.put("maxShield", maxShield);
    properties.put("shieldRebuildSpeed", shieldRebuildSpeed);
    properties.put("killed", killed);
    properties.put("constructionComplete", constructionComplete);
    // The killer is saved by playerId and resolved back through game.getPlayer on load.
    if(killedBy != null)
      properties.put("killedBy", killedBy.playerId);
    
    return properties;
  }
  
  private static int toSpriteIndex(float value)
  {
    // Maps a fraction to one of 20 sprites: 0.52 gives round(10.4) - 1 = 9, the hull_10 sprite;
    // 0.02 gives -1, which callers treat as draw nothing; values above 1 are clamped to 19.
    int index = Math.round(20.0f * value) - 1;
    if(index > 19)
      index = 19;
    return index;
  }
  
  public void drawBars(Renderer renderer, int pixelSize, float hullFraction, float shieldFraction, float rotation, boolean incomingAttack)
  {
    // Bars are skipped entirely when both are full.
    if(shieldFraction >= 1.0f && hullFraction >= 1.0f)
      return;
    
    renderer.pushMatrix();

    renderer.setBlendMode(BlendMode.TRANSLUCENT);
    renderer.setColor(Color.WHITE);
    renderer.scale(1.5f, 1.5f);
    renderer.rotate(-rotation);
    // Keeps the sprite size in step with the 1.5 scale; the compound assignment truncates the
    // result back to int.
    pixelSize *= 1.5f;

    int shieldIndex = toSpriteIndex(shieldFraction);
    if(shieldIndex >= 0)
      shieldSprites[shieldIndex].drawForSize(renderer, pixelSize);
    int hullIndex = toSpriteIndex(hullFraction);
    if(hullIndex >= 0)
      hullSprites[hullIndex].drawForSize(renderer, pixelSize);

    renderer.setBlendMode(BlendMode.SOLID);
    renderer.setColor(Color.WHITE);

    renderer.popMatrix();
  }

  @Override
  public void drawBody(Renderer renderer, float zoomLevel, boolean zoomedOut, boolean darkened, boolean simpleMode, boolean bafflePlayer, boolean scanPlayer)
  {
    super.drawBody(renderer, zoomLevel, zoomedOut, darkened, simpleMode, bafflePlayer, scanPlayer);
    if(!zoomedOut)
      drawBars(renderer, getPixelSize(zoomedOut, zoomLevel), getHullFraction(), getShieldFraction(), orientation, getSecondsSinceAttacked() < 5.0f);
  }
  
  public float getShieldFraction()
  {
    return shield / maxShield;
  }

  public float getHullFraction()
  {
    return hull / maxHull;
  }
  
  public void addShield(float shieldFraction)
  {
    // Adds a fraction of the maximum, not an absolute amount; nothing caps the result here, so it
    // can exceed maxShield until a regrowth step clamps it.
    shield += maxShield * shieldFraction;
  }
  
  public void addHull(float hullFraction)
  {
    hull += maxHull * hullFraction;
  }

  public Vector2D getTransform(float timePassed)
  {
    // Non-ships, and a zero time step, return the live location object; ships get a new vector
    // moved by velocity times timePassed, e.g. velocity (2, 0) over 0.5 s shifts x by 1.
    if(timePassed == 0.0f || type != EntityType.SHIP)
      return location;

    Vector2D transform = new Vector2D(location);
    transform.add(((Ship)this).velocity.scaled(timePassed));
    return transform;
  }

  public boolean destroy(Player killedBy, boolean buildDebris)
  {
    // A second call does nothing and returns false, so the explosion, kill credit and removal
    // happen once.
    if(killed)
      return false;
    killed = true;

    Explosion explosion = new Explosion(game, this);
    game.effects.add(explosion);

    this.killedBy = killedBy;

    // The killer is asked to queue the destruction only when there is one and the owner is still
    // in the game.
    if(!owner.defeated && killedBy != null)
      killedBy.queueDestroy(this, buildDebris);
    game.removeEntity(this);
    return true;
  }

  /**
   * Resets the quiet timer, then takes damage from the shield before the hull: shield 10, hull 40
   * and damage 25 leave shield 0 and hull 25. A hull already at zero is left alone.
   */
  void applyDamage(float damage, Entity attacker)
  {
    secondsSinceAttacked = 0.0f;
    if(shield > 0.0f)
    {
      if(shield > damage)
      {
        shield = shield - damage;
        return;
      }

      // Shield depleted
      damage = damage - shield;
      shield = 0.0f;
    }

    if(hull > 0.0f)
    {
      if(hull > damage)
      {
        hull = hull - damage;
        return;
      }

      // Hull destroyed
      hull = 0.0f;
      // The attacker must be non-null here because its owner is credited with the kill.
      destroy(attacker.owner, true);
    }
  }
  
  public boolean construct(boolean showMessages)
  {
    if(constructionComplete)
      return false;
    // Completion is queued only once, since later calls return early.
    constructionComplete = true;
    if(showMessages && owner != null)
      owner.queueCompletion(this);
    
    return true;
  }
  
  public void restoreHalfHull()
  {
    hull = maxHull * 0.5f;
    // Marks the entity built without any completion message.
    construct(false);
  }

  @Override
  public boolean updateAnimation(float timePassed)
  {
    super.updateAnimation(timePassed);

    // Killed entities stop ticking and report false.
    if(isKilled())
      return false;

    secondsSinceAttacked = secondsSinceAttacked + timePassed;
    elapsed = elapsed + timePassed;
    // Regrowth waits for five seconds without damage; with hullRebuildSpeed 5 and a 0.1 s step the
    // hull gains 0.5.
    if(secondsSinceAttacked > 5.0f)
    {
      hull = hull + hullRebuildSpeed * timePassed;
      if(hull > maxHull)
        hull = maxHull;
      // Reaching the threshold finishes construction and lets the shield regrow; below it the
      // shield is held at zero.
      if(hull / maxHull >= rebuildThreshold)
      {
        construct(true);
        shield = shield + shieldRebuildSpeed * timePassed;
        if(shield > maxShield)
          shield = maxShield;
      }
      else
        shield = 0.0f;
    }

    return true;
  }

  public boolean isKilled()
  {
    return killed;
  }
  
  public Player getKilledBy()
  {
    return killedBy;
  }
}
