/*
 * Combines several TiledSurface pieces, each placed at an offset, into one drawing whose bounds
 * cover every piece plus a margin. addPiece labels each node with the composite's name and a
 * running number, stores a Piece with its offset bounds, and recomputes the overall bounds. draw
 * scales the whole composite down by the size of those bounds, skips pieces outside the cull area
 * and draws the rest at their offsets. The piece list is locked while it is walked, and clear
 * restores the starting state.
 */
package com.CyreLin.render;

import android.util.Log;

import com.CyreLin.util.Rect2;
import com.CyreLin.util.SynchronizedLinkedList;
import com.CyreLin.util.Vector2D;

import java.util.Locale;

public class CompositeSurface
{
  /**
   * One placed node; bounds is a copy of the node's bounds moved by the offset, fixed when the
   * piece is built and used only for culling.
   */
  private class Piece
  {
    TiledSurface node;
    Vector2D offset;
    Rect2 bounds;

    Piece(TiledSurface pNode, Vector2D pOffset)
    {
      node = pNode;
      offset = pOffset;
      bounds = new Rect2(node.bounds);
      bounds.translate(offset);
    }
  }

  private final SynchronizedLinkedList<Piece> pieces;
  public final Rect2 bounds;
  public final String name;
  private int nextId;
  public float padding;

  public CompositeSurface(String pName)
  {
    name = pName;
    pieces = new SynchronizedLinkedList<>();
    bounds = new Rect2();
    nextId = 1;
    padding = 0.0f;
  }

  public void addPiece(TiledSurface pNode, Vector2D pOffset)
  {
    // Labels read name plus a counter starting at 1, e.g. a composite named "base" gives "base1",
    // "base2" in order of adding.
    pNode.setLabel(String.format(Locale.US, "%s%d", name, nextId++));
    pieces.add(new Piece(pNode, pOffset));
    updateBounds();
  }

  public void updateBounds()
  {
    // A positive padding starts the bounds as a box padding wide centred on the origin, so the
    // composite is never smaller than that even with no pieces.
    if(padding > 0.0f)
    {
      // Set to initial padding zone
      bounds.left = -0.5f * padding;
      bounds.right = 0.5f * padding;
      bounds.bottom = -0.5f * padding;
      bounds.top = 0.5f * padding;
    }
    else
      bounds.reset();
    
    synchronized(pieces)
    {
      for(Piece piece : pieces)
      {
        // Each piece adds half a unit of margin on every side. Example: offset x 2 and node bounds
        // right 0.5 push bounds.right to at least 3.0.
        if(bounds.right < piece.offset.x + piece.node.bounds.right + 0.5f)
          bounds.right = piece.offset.x + piece.node.bounds.right + 0.5f;
        if(bounds.left > piece.offset.x + piece.node.bounds.left - 0.5f)
          bounds.left = piece.offset.x + piece.node.bounds.left - 0.5f;
        if(bounds.top < piece.offset.y + piece.node.bounds.top + 0.5f)
          bounds.top = piece.offset.y + piece.node.bounds.top + 0.5f;
        if(bounds.bottom > piece.offset.y + piece.node.bounds.bottom - 0.5f)
          bounds.bottom = piece.offset.y + piece.node.bounds.bottom - 0.5f;
      }
    }
  }

  /**
   * The renderer is scaled by 1/actualScale, and pSize is divided by the same factor so each node
   * gets a matching detail size; with pSize 512 and a bounds size of 4, nodes draw at 128 and the
   * scale is 0.25.
   */
  public void draw(Renderer pRenderer, int pSize, Rect2 pCullArea)
  {
    float actualScale = bounds.getSize();
    int actualSize = (int)(pSize / actualScale);
    
    pRenderer.pushMatrix();
    pRenderer.scale(1.0f / actualScale);
    
    // Scaling the cull area by actualScale undoes the renderer's 1/actualScale so it can be
    // compared with piece bounds in composite units.
    Rect2 cullArea = pCullArea.scaled(actualScale);

    synchronized(pieces)
    {
      for(Piece piece : pieces)
      {
        if(piece.bounds.intersects(cullArea))
        {
          pRenderer.pushMatrix();
          pRenderer.translate(piece.offset);
          piece.node.draw(pRenderer, actualSize);
          pRenderer.popMatrix();
        }
      }
    }
    
    pRenderer.popMatrix();
  }
  
  /**
   * Returns false at the first piece whose node has no tile set; an empty composite counts as
   * ready.
   */
  public boolean isReady()
  {
    Log.d("CompositeSurface", "Rendering Composite " + name);
    synchronized(pieces)
    {
      for(Piece piece : pieces)
      {
        if(!piece.node.hasTileSet())
          return false;
      }
      return true;
    }
  }

  /**
   * Resets the counter too, so labels start again at 1 for pieces added afterwards.
   */
  public void clear()
  {
    pieces.clear();
    bounds.reset();
    nextId = 1;
    padding = 0.0f;
  }
}
