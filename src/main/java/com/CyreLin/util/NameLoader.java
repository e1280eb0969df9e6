/*
 * Reads a raw resource as UTF-8 text and appends each line, trimmed, to the given list, skipping
 * blank lines. A read failure is logged and ends the load, and any names already added stay in the
 * list.
 */
package com.CyreLin.util;

import android.content.res.Resources;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class NameLoader
{
  // Append each name of a raw resource, one name a line
  public static void load(SynchronizedLinkedList<String> pNames, Resources pResources, int pRawId)
  {
    try
    {
      BufferedReader reader = new BufferedReader(new InputStreamReader(pResources.openRawResource(pRawId), StandardCharsets.UTF_8));
      try
      {
        String line;
        while((line = reader.readLine()) != null)
        {
          line = line.trim();
          if(line.length() > 0)
            pNames.add(line);
        }
      }
      finally
      {
        // Closing in finally releases the resource stream even when readLine throws partway
        // through.
        reader.close();
      }
    }
    catch(IOException e)
    {
      Log.e("NameLoader", "Failed to read names : " + e.toString());
    }
  }
}
