/*
 * Holds static helpers with no shared state. angleDifference builds on normalizeAngle, and the
 * other helpers stand alone.
 */
package com.CyreLin.util;

public class AngleUtil
{
  public static final float TWO_PI = (float)(2.0 * Math.PI);

  private static final String[] numerals = { "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X" };

  // Wrap an angle in radians into [0, 2 pi)
  public static float normalizeAngle(float pAngle)
  {
    float result = pAngle % TWO_PI;
    if(result < 0.0f)
      result += TWO_PI;
    // For a tiny negative input such as -1e-9, float rounding makes result + TWO_PI equal TWO_PI
    // itself, so it is snapped to 0 to keep the range half-open.
    if(result >= TWO_PI)
      result = 0.0f;
    return result;
  }

  // Signed shortest turn from pCurrent to pTarget, in (-pi, pi]
  public static float angleDifference(float pTarget, float pCurrent)
  {
    float result = normalizeAngle(pTarget - pCurrent);
    // Target 0.1 and current 6.2 normalize to about 0.183, which is at most pi and so kept; target
    // 6.2 and current 0.1 give 6.1, which is above pi and becomes about -0.183.
    if(result > Math.PI)
      result -= TWO_PI;
    return result;
  }

  // Smallest multiple of pMultiple not below pValue
  public static int roundUp(int pValue, int pMultiple)
  {
    // pMultiple must not be zero, or % throws ArithmeticException; for 13 and 5 the remainder is
    // 3, giving 13 + 5 - 3 = 15.
    int remainder = pValue % pMultiple;
    if(remainder == 0)
      return pValue;
    return pValue + pMultiple - remainder;
  }

  // Roman numeral for a planet's place in its system, counted from 1
  public static String nameFor(int pIndex)
  {
    // Indexes 1 to 10 map to numerals; 0, negatives and 11 upward fall back to decimal digits.
    if(pIndex >= 1 && pIndex <= numerals.length)
      return numerals[pIndex - 1];
    return Integer.toString(pIndex);
  }
}
