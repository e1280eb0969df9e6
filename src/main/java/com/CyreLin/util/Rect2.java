/*
 * Holds a mutable axis-aligned rectangle as four float edges, with y growing upward. It offers
 * size, centre, point and overlap tests, in-place translation and a scaled copy.
 */
package com.CyreLin.util;

/**
 * Axis-aligned rectangle; top is the larger y.
 */
public class Rect2
{
  public float left;
  public float bottom;
  public float right;
  public float top;

  // Create with every edge at 0
  public Rect2()
  {
  }

  // Create from another rectangle
  public Rect2(Rect2 pOther)
  {
    left = pOther.left;
    bottom = pOther.bottom;
    right = pOther.right;
    top = pOther.top;
  }

  // Create from two opposite corners, in either order
  public Rect2(float pX1, float pY1, float pX2, float pY2)
  {
    // Sorting the corners keeps left <= right and bottom <= top, so width and height are never
    // negative; e.g. (5, 2) and (1, 8) give left 1, right 5, bottom 2, top 8.
    left = Math.min(pX1, pX2);
    right = Math.max(pX1, pX2);
    bottom = Math.min(pY1, pY2);
    top = Math.max(pY1, pY2);
  }

  public void reset()
  {
    left = 0.0f;
    bottom = 0.0f;
    right = 0.0f;
    top = 0.0f;
  }

  public float width()
  {
    return right - left;
  }

  public float height()
  {
    return top - bottom;
  }

  // The larger dimension
  public float getSize()
  {
    return Math.max(width(), height());
  }

  public Vector2D getCenter()
  {
    return new Vector2D((left + right) * 0.5f, (bottom + top) * 0.5f);
  }

  public boolean contains(Vector2D pPoint)
  {
    return pPoint.x >= left && pPoint.x <= right && pPoint.y >= bottom && pPoint.y <= top;
  }

  public boolean intersects(Rect2 pOther)
  {
    // Edges count as inside, so two rectangles that only share an edge or a corner still
    // intersect.
    return left <= pOther.right && pOther.left <= right && bottom <= pOther.top && pOther.bottom <= top;
  }

  public void translate(Vector2D pOffset)
  {
    left += pOffset.x;
    right += pOffset.x;
    bottom += pOffset.y;
    top += pOffset.y;
  }

  // Return the rectangle with every edge scaled from the origin
  public Rect2 scaled(float pScale)
  {
    // The corner constructor re-sorts the edges, so a negative scale still gives ordered edges;
    // e.g. left 1, right 3 scaled by -1 gives left -3, right -1.
    return new Rect2(left * pScale, bottom * pScale, right * pScale, top * pScale);
  }
}
