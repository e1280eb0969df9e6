/*
 * Models a star. A new one gets a random size class, a size scaled from it, and a random spectral
 * subtype that picks its sprite and energy rate. Building an extractor makes the taker owner of
 * the star and its solar system and attaches a Structure placed beside the star. On each update
 * the extractor ticks first, and its death clears the star's owner and asks the system to
 * recompute its own. serialize nests the extractor's record and the size class ordinal, which the
 * DataObject constructor reads back.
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

public strictfp class Star extends Entity
{
  public Structure extractor;
  private SizeCategory sizeClass;

  public Star(SolarSystem newLocalSystem, String newName, float newSize)
  {
    super(newLocalSystem.game);
    
    type = EntityType.STAR;
    name = newName;
    localSystem = newLocalSystem;
    
    location.reset();
    // One random value sets both class and size: 0.5 gives MEDIUM and a size equal to newSize, and
    // sizes range from 0.5 to 1.5 times newSize.
    float value = game.random.nextFloat();
    if(value < 0.333f)
      sizeClass = SizeCategory.SMALL;
    else if(value < 0.666f)
      sizeClass = SizeCategory.MEDIUM;
    else
      sizeClass = SizeCategory.LARGE;
    size = (value + 0.5f) * newSize;
    
    // nextInt(4) only returns 0 to 3, so each class has equal odds.
    switch(game.random.nextInt(4))
    {
    default:
    case 0:
      subType = SubType.CLASS_F;
      break;
    case 1:
      subType = SubType.CLASS_O;
      break;
    case 2:
      subType = SubType.CLASS_M;
      break;
    case 3:
      subType = SubType.CLASS_K;
      break;
    }
    animation = new FrameAnimation(game.assets.getTexture(classSpriteName(subType)));
    extractor = null;
  }
  
  public static String classSpriteName(SubType starClass)
  {
    String spriteName;
    switch(starClass)
    {
    default:
    case CLASS_F:
      spriteName = "star_class_f";
      break;
    case CLASS_O:
      spriteName = "star_class_o";
      break;
    case CLASS_M:
      spriteName = "star_class_m";
      break;
    case CLASS_K:
      spriteName = "star_class_k";
      break;
    }
    return spriteName;
  }

  public Star(SolarSystem system, DataObject properties) throws JsonParseException, InvalidValueException, BadFormatException
  {
    super(system.game, system, properties);
    
    // The sprite is rebuilt from the loaded subType.
    animation = new FrameAnimation(game.assets.getTexture(classSpriteName(subType)));
    
    if(properties.has("extractor"))
    {
      extractor = new Structure(owner, localSystem, properties.getChild("extractor"));
      // The parent is set directly to this star.
      extractor.parent = this;
    }
    else
      extractor = null;

    // The class is stored as an enum ordinal, so reordering SizeCategory changes how saved stars
    // load.
    sizeClass = SizeCategory.values()[properties.getInt("sizeType")];
  }

  @Override
  public DataObject serialize()
  {
    DataObject properties = super.toProperties("Star");
    if(extractor != null)
      properties.put("extractor", extractor.serialize());
    properties.put("sizeType", sizeClass.ordinal());
    return properties;
  }
  
  public String sizeName()
  {
    String sizeText;
    switch(sizeClass)
    {
    case SMALL:
      sizeText = game.assets.resources.getString(R.string.small);
      break;
    case MEDIUM:
      sizeText = game.assets.resources.getString(R.string.medium);
      break;
    default:
    case LARGE:
      sizeText = game.assets.resources.getString(R.string.large);
      break;
    }
    return sizeText;
  }
  
  @Override
  public String getDescription()
  {
    return joinLines(super.getDescription(), String.format(Locale.getDefault(), "%s %s %s", sizeName(), getSubTypeName(), game.assets.resources.getString(R.string.star)));
  }

  @Override
  public float getScaledSize(boolean zoomedOut)
  {
    // Zoomed out, stars draw at twice the zoomed-in scale.
    if(zoomedOut)
      return size * 30.0f;
    return size * 15.0f;
  }

  @Override
  public boolean hasAlternateAnimation()
  {
    return false;
  }

  @Override
  public void renderBody(Renderer renderer, float zoomLevel, boolean zoomedOut, boolean simpleMode)
  {
    pushState(renderer);
    renderBodyLabeled(renderer, zoomLevel, zoomedOut, simpleMode);
    popState(renderer);
    
    // In simple mode the extractor is drawn here, after the star's render state is restored.
    if(simpleMode && extractor != null)
      extractor.renderAll(renderer, zoomLevel, zoomedOut, simpleMode);
  }

  @Override
  public boolean updateAnimation(float timePassed)
  {
    if(extractor != null)
    {
      extractor.updateAnimation(timePassed);
      if(extractor.isKilled())
      {
        // Losing the extractor also drops ownership of the star and lets the system settle its
        // owner.
        extractor = null;
        owner = null;
        localSystem.updateOwner();
      }
    }

    return super.updateAnimation(timePassed);
  }
  
  public float getExtractorCost(Player player)
  {
    // A size 40 star costs 40 × 0.75 = 30 times the player's bonus, or 30 with no player.
    return size * 0.75f * (player != null ? player.getPragmatBonus() : 1.0f);
  }
  
  public float getEnergyProduction(Player player)
  {
    float yield = 1.0f * (player != null ? player.getHealthMultiplier() : 1.0f);
    // Smaller divisors yield more: a size 40 star gives 2.0 as class O and about 1.14 as class M,
    // before the player multiplier.
    switch(subType)
    {
    default:
    case CLASS_F:
      return yield * (size / 25.0f);
    case CLASS_O:
      return yield * (size / 20.0f);
    case CLASS_M:
      return yield * (size / 35.0f);
    case CLASS_K:
      return yield * (size / 30.0f);
    }
  }
  
  public float getWaterUsage(Player player)
  {
    return (size / 500.0f) * (player != null ? player.getUnitSpeedMultiplier() : 1.0f);
  }
  
  public boolean buildExtractor(Player taker)
  {
    // Refuses a second extractor or a system held by another player; the taker must be non-null,
    // since its multiplier is read below.
    if(extractor != null || (localSystem.owner != null && localSystem.owner != taker))
      return false;
    
    owner = taker;
    localSystem.setOwner(taker);
    
    extractor = new Structure(owner, this, SubType.EXTRACTOR, size * 0.66f * taker.getDoctrineMultiplier());
    extractor.location = new Vector2D(1.5707964f);
    // For a size 40 star the extractor, sized 26.4 at multiplier 1, sits (600 + 528) / 2 = 564
    // units out from the star.
    extractor.location.scale((getScaledSize(false) + extractor.getScaledSize(false)) / 2.0f); // Move farther out from star based on size
    extractor.location.add(location);
    extractor.resources.energy.production = getEnergyProduction(taker);
    extractor.resources.water.usage = getWaterUsage(taker);
    // Counts the build and the extractor cost in the owner's totals.
    owner.extractorTally.built++;
    owner.mineralsSpentTotal += getExtractorCost(taker);
    
    return true;
  }
}
