/*
 * Keeps one instance per directory in a static cache. The constructor loads the properties file
 * once, get reads from memory, and every put rewrites the whole file. Instances come only from
 * forDirectory, and release only empties the cache, so the next forDirectory call reads the file
 * again.
 */
package com.CyreLin.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Properties;

/**
 * String settings kept on this device, in a file of the given directory.
 */
public class LocalPreferences
{
  private static final String FILE_NAME = "local.preferences";
  /**
   * Keyed by File, whose equality compares path text, so two spellings of the same directory give
   * two instances; a null key gives the in-memory instance.
   */
  private static final HashMap<File, LocalPreferences> instances = new HashMap<>();

  private final File file;
  private final Properties values = new Properties();

  private LocalPreferences(File pDirectory)
  {
    // Without a directory the values are kept in memory only
    file = pDirectory == null ? null : new File(pDirectory, FILE_NAME);

    // A missing file leaves the values empty; a read failure is only logged, and any values loaded
    // before the error are kept.
    if(file != null && file.exists())
    {
      try
      {
        InputStream input = new FileInputStream(file);
        try
        {
          values.load(input);
        }
        finally
        {
          input.close();
        }
      }
      catch(IOException e)
      {
        Log.w("LocalPreferences", "Failed to read preferences : " + e.toString());
      }
    }
  }

  // The one instance for a directory
  public static LocalPreferences forDirectory(File pDirectory)
  {
    synchronized(instances)
    {
      LocalPreferences result = instances.get(pDirectory);
      if(result == null)
      {
        result = new LocalPreferences(pDirectory);
        instances.put(pDirectory, result);
      }
      return result;
    }
  }

  // Drop the cached instances; the values stay in their files
  public static void release()
  {
    synchronized(instances)
    {
      instances.clear();
    }
  }

  // The stored value, or "" if there is none
  public synchronized String get(String pKey)
  {
    return values.getProperty(pKey, "");
  }

  public synchronized void put(String pKey, String pValue)
  {
    // Memory is updated before the write, so a failed write still changes what get returns during
    // this run; Properties rejects a null key or value with NullPointerException.
    values.setProperty(pKey, pValue);

    if(file != null)
    {
      try
      {
        OutputStream output = new FileOutputStream(file);
        try
        {
          // store writes every value plus a timestamp comment line on each put.
          values.store(output, null);
        }
        finally
        {
          output.close();
        }
      }
      catch(IOException e)
      {
        Log.e("LocalPreferences", "Failed to write preferences : " + e.toString());
      }
    }
  }
}
