/*
 * Mutable 2D float vector with paired operations. The in-place ones, such as scale, add, subtract,
 * normalize and divideBy, change this object. scaled, plus, minus, dividedBy and normalized work
 * on a copy and return it. Null arguments are tolerated and treated as no change, or as zero
 * distance. The class is strictfp, so float results match on every JVM, and it round-trips through
 * DataObject under the keys x and y.
 */
package com.CyreLin.util;

/**
 * 2-Dimensional Vector representing x and y.
 */
public strictfp class Vector2D
{
  public float x;
  public float y;

  // Create with x = 0 and y = 0
  public Vector2D()
  {
    x = 0.0f;
    y = 0.0f;
  }

  // Create with specified angle (radians)
  public Vector2D(float pAngle)
  {
    // cos and sin already give unit length, so normalize only trims rounding error. For example,
    // angle 0 gives (1, 0).
    x = (float)Math.cos(pAngle);
    y = (float)Math.sin(pAngle);
    normalize();
  }

  // Create with specified x and y values
  public Vector2D(float pX, float pY)
  {
    x = pX;
    y = pY;
  }

  // Create from another vector
  public Vector2D(Vector2D pOther)
  {
    if(pOther == null)
    {
      x = 0.0f;
      y = 0.0f;
    }
    else
    {
      x = pOther.x;
      y = pOther.y;
    }
  }

  // Create from a data object
  public Vector2D(DataObject pInfo) throws DataObject.JsonParseException, DataObject.BadFormatException
  {
    // Reads the same x and y keys that toJson writes.
    x = pInfo.getFloat("x");
    y = pInfo.getFloat("y");
  }

  public DataObject toJson()
  {
    DataObject result = new DataObject();
    result.put("x", x);
    result.put("y", y);
    return result;
  }

  // Determine if vector is near another vector
  public boolean isNear(Vector2D pOther)
  {
    if(pOther == null)
      return false;

    if(this == pOther)
      return true;

    // Each axis has its own 0.001 tolerance, so the test is a square, not a circle. For example,
    // (1, 2) and (1.0009, 2.0009) count as near, though they are about 0.0013 apart.
    return Math.abs(x - pOther.x) < 0.001f && Math.abs(y - pOther.y) < 0.001f;
  }

  // Copy from another vector
  public void copyFrom(Vector2D pOther)
  {
    if(pOther == null)
      return;

    x = pOther.x;
    y = pOther.y;
  }

  // Set to specific x and y
  public void set(float pX, float pY)
  {
    x = pX;
    y = pY;
  }

  // Scale by a constant value
  public void scale(float pScale)
  {
    x *= pScale;
    y *= pScale;
  }

  // Return vector scaled by a constant value
  public Vector2D scaled(float pScale)
  {
    Vector2D result = new Vector2D(this);
    result.scale(pScale);
    return result;
  }

  // Divide by a constant value
  public void divideBy(float pDenominator)
  {
    // Dividing by zero leaves the vector unchanged instead of producing infinities.
    if(pDenominator != 0.0)
    {
      x /= pDenominator;
      y /= pDenominator;
    }
  }

  // Return vector divided by a constant value
  public Vector2D dividedBy(float pDenominator)
  {
    Vector2D result = new Vector2D(this);
    result.divideBy(pDenominator);
    return result;
  }

  // Add another vector
  public void add(Vector2D pOther)
  {
    if(pOther == null)
      return;

    x += pOther.x;
    y += pOther.y;
  }

  // Translate by x and y offsets
  public void translate(float pX, float pY)
  {
    x += pX;
    y += pY;
  }

  // Add to another vector
  public Vector2D plus(Vector2D pOther)
  {
    if(pOther == null)
      return new Vector2D(this);

    return new Vector2D(x + pOther.x, y + pOther.y);
  }

  // Subtract another vector
  public void subtract(Vector2D pOther)
  {
    if(pOther == null)
      return;

    x -= pOther.x;
    y -= pOther.y;
  }

  // Return difference with another vector
  public Vector2D minus(Vector2D pOther)
  {
    if(pOther == null)
      return new Vector2D(this);

    return new Vector2D(x - pOther.x, y - pOther.y);
  }

  // Length of the vector
  public float length()
  {
    // Math.hypot avoids overflow and underflow in the intermediate squares.
    return (float)Math.hypot(x, y);
  }

  // Scale the vector to unit length
  public void normalize()
  {
    float length = length();

    if(length == 0.0f)
    {
      // A zero vector has no direction, so use a diagonal one to avoid dividing by zero
      x = 1.0f;
      y = 1.0f;
      length = length();
    }

    // In the zero case this gives about (0.7071, 0.7071), a unit vector at 45 degrees.
    x /= length;
    y /= length;
  }

  // Return the normalized vector
  public Vector2D normalized()
  {
    Vector2D result = new Vector2D(this);
    result.normalize();
    return result;
  }

  public boolean isZero()
  {
    // Exact comparison, unlike isNear. A tiny vector such as (1e-9, 0) is not zero.
    return x == 0.0f && y == 0.0f;
  }

  public void reset()
  {
    x = 0.0f;
    y = 0.0f;
  }

  // Distance to another vector
  public float distance(Vector2D pOther)
  {
    if(pOther == null)
      return 0.0f;

    return (float)Math.hypot(x - pOther.x, y - pOther.y);
  }

  // Calculate the angle the vector is pointing
  public float angle()
  {
    // atan2 returns radians from -pi to pi before AngleUtil.normalizeAngle is applied.
    return AngleUtil.normalizeAngle((float)Math.atan2(y, x));
  }

  public void setAngle(float pAngle)
  {
    // Keeps the current length. For example, (3, 4) with angle 0 becomes (5, 0). A vector of
    // length 0.001 or less comes out as a unit vector instead.
    float length = length();

    x = (float)Math.cos(pAngle);
    y = (float)Math.sin(pAngle);
    normalize();
    if(length > 0.001f)
      scale(length);
  }

  // Reduce vector down to max length
  public void truncate(float pMax)
  {
    // For example, (6, 8) with pMax 5 has length 10 and is scaled by 0.5 to (3, 4). Vectors no
    // longer than pMax are left alone.
    float length = length();

    if(length > pMax)
      scaleToRatio(pMax, length);
  }

  // Scale vector down by ratio of max / current length
  public void scaleToRatio(float pMax, float pLength)
  {
    // Multiplies both axes by pMax / pLength, so passing the current length as pLength makes the
    // new length pMax.
    float scaleFactor = pMax / pLength;
    x *= scaleFactor;
    y *= scaleFactor;
  }

  // Set the total length
  public void setLength(float pLength)
  {
    // Normalizing first means a zero vector still gets the requested length along the diagonal.
    // For example, setLength(2) on (0, 0) gives about (1.414, 1.414). A negative length reverses
    // the direction.
    normalize();
    scaleToRatio(pLength, length());
  }
}
