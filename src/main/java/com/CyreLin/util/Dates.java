/*
 * A single SimpleDateFormat is shared and set to UTC once in the static block; SimpleDateFormat is
 * not thread-safe, so concurrent users must synchronise on it.
 */
package com.CyreLin.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class Dates
{
  // 15 characters in UTC, so the text sorts by time
  public static final DateFormat FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);

  static
  {
    FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
  }
}
