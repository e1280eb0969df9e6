/*
 * Checks that setLength scales (3, 4), whose length is 5, to (6, 8) for length 10, and that it
 * gives even a zero vector length 10.
 */
package com.CyreLin.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Vector2DTest
{
  @Test
  public void setLengthGivesEvenAZeroVectorThatLength()
  {
    Vector2D vector = new Vector2D(3.0f, 4.0f);
    Vector2D zero = new Vector2D();
    vector.setLength(10.0f);
    zero.setLength(10.0f);

    assertEquals(6.0f, vector.x, 0.0001f);
    assertEquals(8.0f, vector.y, 0.0001f);
    assertEquals(10.0f, zero.length(), 0.0001f);
  }
}
