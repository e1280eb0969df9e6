/*
 * Plays a looping sequence of timed frames, each wrapping a TiledSurface built from a texture, a
 * tinted texture or a ready-made node. Every add method appends to the shared frame list and makes
 * the first frame current if none is set yet. update accumulates elapsed time and steps index and
 * current together, wrapping from the last frame to the first. render draws the current frame and,
 * when it cannot draw at the requested size, falls back to the nearest earlier frame that can.
 */
package com.CyreLin.render;

import com.CyreLin.util.SynchronizedLinkedList;
import com.CyreLin.util.Vector2D;

import java.util.Locale;

public class FrameAnimation
{
  private class Frame
  {
    TiledSurface widget;
    float duration;
    
    Frame(TextureSet pImage, float pDuration)
    {
      widget = new TiledSurface(pImage);
      duration = pDuration;
    }
    
    Frame(TiledSurface pWidget, float pDuration)
    {
      widget = pWidget;
      duration = pDuration;
    }
  }
  
  /**
   * current always points at frames.get(index) once set; it is null only while there are no frames
   * or after reset.
   */
  private Frame current;
  private int index;
  private float elapsed;
  private final SynchronizedLinkedList<Frame> frames;
  private boolean paused;
  
  public FrameAnimation()
  {
    current = null;
    index = 0;
    elapsed = 0.0f;
    frames = new SynchronizedLinkedList<>();
    paused = false;
  }
  
  public FrameAnimation(TextureSet image)
  {
    this();
    addSpriteFrame(image, 1.0f);
  }
  
  public FrameAnimation(TiledSurface frame)
  {
    this();
    addFrame(frame, 1.0f);
  }
  
  public void reset()
  {
    elapsed = 0.0f;
    index = 0;
    current = null;
    frames.clear();
    paused = false;
  }
  
  public int frameCount()
  {
    return frames.size();
  }
  
  /**
   * Returns false and adds nothing when the repository has no texture by that name.
   */
  public boolean addSprite(BitmapRepository bitmapRepository, String imageName, float duration)
  {
    TextureSet image = bitmapRepository.getTexture(imageName);
    
    if(image == null)
      return false;
    frames.add(new Frame(image, duration));
    if(current == null)
      current = frames.getFirst();
    return true;
  }
  
  public void addFrame(TiledSurface frame, float duration)
  {
    frames.add(new Frame(frame, duration));
    if(current == null)
      current = frames.getFirst();
  }
  
  public void addSpriteFrame(TextureSet image, float duration)
  {
    frames.add(new Frame(image, duration));
    if(current == null)
      current = frames.getFirst();
  }
  
  public void addTintedSpriteFrame(TextureSet image, Color tint, float duration)
  {
    frames.add(new Frame(new TiledSurface(image, tint), duration));
    if(current == null)
      current = frames.getFirst();
  }
  
  public boolean addSpriteSet(BitmapRepository bitmapRepository, String imageNameBase, float duration)
  {
    return addTintedSpriteSet(bitmapRepository, imageNameBase, null, duration);
  }
  
  /**
   * Looks for name_01, name_02 and so on, stopping at the first missing number, so a gap ends the
   * set. Only when name_01 is missing does it try top/bottom pairs; i is still 1 then, so that
   * search also starts at 01. It returns true even when neither form is found.
   */
  public boolean addTintedSpriteSet(BitmapRepository bitmapRepository, String imageNameBase, Color tint, float duration)
  {
    // Single image frames
    int i = 1;
    String numberText;
    do
    {
      numberText = String.format(Locale.US, "%02d", i);
      if(!bitmapRepository.hasTexture(imageNameBase + '_' + numberText))
        break;
      addTintedSpriteFrame(bitmapRepository.getTexture(imageNameBase + '_' + numberText), tint, duration);
      i++;
    } while(true);
    
    if(i != 1)
      return true;
    
    // Composite frames, each made of a top and a bottom image
    do
    {
      numberText = String.format(Locale.US, "%02d", i);
      if(!bitmapRepository.hasTexture(imageNameBase + "_top_" + numberText))
        break;
      TiledSurface frame = new TiledSurface(bitmapRepository.getTexture(imageNameBase + "_top_" + numberText), tint);
      // A top image without its matching bottom ends the search, and that top-only frame is not
      // added.
      if(!bitmapRepository.hasTexture(imageNameBase + "_bottom_" + numberText))
        break;
      // The bottom image sits one unit below the top one inside the same node.
      frame.addTile(bitmapRepository.getTexture(imageNameBase + "_bottom_" + numberText), new Vector2D(0, -1.0f));
      addFrame(frame, duration);
      i++;
    } while(true);
    
    return true;
  }
  
  /**
   * Every frame's widget gets the same Color reference, so later changes to that object show on
   * all frames.
   */
  public void setColor(Color tint)
  {
    synchronized(frames)
    {
      for(Frame frame : frames)
        frame.widget.tintColor = tint;
    }
  }

  /**
   * Always returns true. Paused or single-frame animations gain no time. At most one frame
   * advances per call and the leftover time carries over: with durations of 0.5, elapsed 0.4 plus
   * 0.3 gives 0.7, which steps one frame and keeps 0.2.
   */
  public boolean update(float elapsedTime)
  {
    if(current == null)
    {
      index = 0;
      if(frames.size() > 0)
        current = frames.getFirst();
      else
        return true;  // No frames to run
    }
    
    if(paused || frames.size() <= 1)
      return true;
    
    elapsed += elapsedTime;
    if(elapsed > current.duration)
    {
      elapsed -= current.duration;
      if(index == frames.size() - 1)
        index = 0;
      else
        index++;
      
      current = frames.get(index);
    }
    
    return true;
  }
  
  /**
   * Needs at least one frame, since current stays null while the list is empty.
   */
  public TiledSurface currentNode()
  {
    return current.widget;
  }
  
  /**
   * Unlike reset, keeps the frames and only rewinds to the first one.
   */
  public void restart()
  {
    elapsed = 0.0f;
    index = 0;
    if(frames.size() > 0)
      current = frames.getFirst();
    else
      current = null;
  }
  
  public void render(Renderer renderer, int imageSize)
  {
    if(current == null)
      return;
    
    current.widget.draw(renderer, imageSize);
    
    if(current.widget.canDraw(imageSize))
      return;
    
    // Fall back to the nearest earlier frame that can be drawn at this size
    synchronized(frames)
    {
      // Walks back from the current index towards frame 0 and draws only the first frame that can
      // draw at this size.
      for(int i = index; i >= 0; i--)
      {
        if(frames.get(i).widget.canDraw(imageSize))
        {
          frames.get(i).widget.draw(renderer, imageSize);
          break;
        }
      }
    }
  }
}
