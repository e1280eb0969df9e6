/*
 * Base for short-lived visual entities: each one registers itself with the game on creation, is
 * never saved because serialize returns null, and by default reports itself as ended.
 */
package com.CyreLin.FinalFlightColonies.buildings;

import com.CyreLin.FinalFlightColonies.Game;
import com.CyreLin.util.DataObject;

public strictfp class Effect extends Entity
{
  public Effect(Game game)
  {
    super(game, false);
    type = Entity.EntityType.EFFECT;
    
    // Add to game
    game.addEntity(this);
  }
  
  @Override
  public boolean hasAlternateAnimation()
  {
    return false;
  }
  
  @Override
  public DataObject serialize()
  {
    return null;
  }
  
  public boolean hasEnded()
  {
    return true;
  }
}
