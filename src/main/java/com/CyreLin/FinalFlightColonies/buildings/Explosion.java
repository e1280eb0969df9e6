/*
 * Explosion effect created from a Defensible: it starts at that entity's position at three times
 * its non-detailed size, and drifts with a ship's velocity. It plays a sound when the game finds
 * the entity audible, shows a 19-frame sprite animation, and ends once its one-second timeLeft
 * runs out.
 */
package com.CyreLin.FinalFlightColonies.buildings;

import com.CyreLin.FinalFlightColonies.Game;
import com.CyreLin.FinalFlightColonies.R;
import com.CyreLin.render.Renderer;
import com.CyreLin.util.Vector2D;

import java.util.Locale;

public strictfp class Explosion extends Effect
{
  public float timeLeft;
  public Vector2D offset;
  
  public Explosion(Game game, Defensible entity)
  {
    super(game);
    
    localSystem = entity.localSystem;
    location = new Vector2D(entity.location);
    size = entity.getScaledSize(false) * 3.0f;
    timeLeft = 1.0f;
    offset = new Vector2D();
    // Only ships give drift; for any other entity the offset stays the zero vector, so the
    // explosion stays in place.
    if(entity instanceof Ship)
      offset.copyFrom(((Ship)entity).velocity);
    
    // Init alternate animation
    for(int i = 1; i <= 19; ++i)
      alternateAnimation.addSpriteFrame(game.assets.getTexture(String.format(Locale.US, "expl_%02d", i)), (1.0f / 16.0f));
    
    if(game.isAudible(entity))
      game.sounds.createHandle(R.raw.sound_explosion);
  }
  
  @Override
  public boolean updateAnimation(float time)
  {
    // The velocity is copied before scaling so offset itself is not changed; e.g. velocity (100,
    // 0) over 0.02 s moves the explosion by (2, 0).
    Vector2D movement = new Vector2D(offset);
    movement.scale(time);
    location.add(movement);
    timeLeft -= time;
    
    return super.updateAnimation(time);
  }
  
  @Override
  public boolean hasAlternateAnimation()
  {
    return true;
  }
  
  @Override
  public boolean hasEnded()
  {
    return timeLeft <= 0.0f;
  }
  
  @Override
  public float getScaledSize(boolean detailed)
  {
    return detailed ? size * 25.0f : size;
  }
  
  @Override
  public void renderAll(Renderer scene, float res, boolean detailed, boolean power)
  {
    super.renderAll(scene, res, detailed, power);
  }
  
  @Override
  public void drawBody(Renderer scene, float res, boolean detailed, boolean power, boolean simple, boolean full, boolean preview)
  {
    // Moves to the location and scales by the current size, drawing translucently, then sets
    // blending back to solid.
    scene.setBlendMode(Renderer.BlendMode.TRANSLUCENT);
    scene.translate(location);
    scene.scale(getScaledSize(detailed));
    
    alternateAnimation.render(scene, getPixelSize(detailed, res));
    scene.setBlendMode(Renderer.BlendMode.SOLID);
  }     
}
