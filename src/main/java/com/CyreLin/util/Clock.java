/*
 * Turns System.nanoTime into whole milliseconds by integer division, for measuring intervals.
 */
package com.CyreLin.util;

public class Clock
{
  // Monotonic time in milliseconds
  public static long currentMillis()
  {
    return System.nanoTime() / 1000000;
  }
}
