// Part of the Google Drive stand-in (the game never sees this class): the app folder, kept in a local
// directory, app_drive_app_folder in the app's data. files/ holds each file under its title, properties/
// holds its MIME type and custom properties. A file's time of last change is its own.
package com.google.android.gms.drive;

import android.content.Context;

import com.google.android.gms.common.api.e;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

final class AppFolder
{
  private static final String CUSTOM = "custom.";

  private AppFolder()
  {
  }

  private static File directory(e client, String part)
  {
    File directory = new File(client.getContext().getDir("drive_app_folder", Context.MODE_PRIVATE), part);
    directory.mkdirs();
    return directory;
  }

  static synchronized j list(e client)
  {
    List<i> files = new ArrayList<>();
    // Titles are file names here, so no two files share a title, which Drive allows.
    String[] titles = directory(client, "files").list();
    if(titles != null)
      for(String title : titles)
        files.add(metadata(client, title));
    return new j(files);
  }

  /** The file's metadata, or null if there is no such file. */
  static synchronized i metadata(e client, String title)
  {
    File file = new File(directory(client, "files"), title);
    if(!file.isFile())
      return null;

    Map<com.google.android.gms.drive.metadata.a_2, String> custom = new HashMap<>();
    Properties properties = properties(client, title);
    for(String name : properties.stringPropertyNames())
    {
      if(name.startsWith(CUSTOM))
      {
        // custom.<visibility>.<key>
        int dot = name.indexOf('.', CUSTOM.length());
        custom.put(new com.google.android.gms.drive.metadata.a_2(name.substring(dot + 1),
          Integer.parseInt(name.substring(CUSTOM.length(), dot))), properties.getProperty(name));
      }
    }
    return new i(title, new Date(file.lastModified()), custom);
  }

  /** The file's contents, or null if there is no such file. */
  static synchronized byte[] read(e client, String title) throws IOException
  {
    File file = new File(directory(client, "files"), title);
    return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
  }

  /**
   * Writes the file's contents (unless data is null) and applies the changes to its metadata,
   * renaming it if the changes carry another title. Returns the file's title.
   */
  static synchronized String write(e client, String title, byte[] data, k changes) throws IOException
  {
    Properties properties = properties(client, title);
    if(changes.title != null && !changes.title.equals(title))
    {
      File file = new File(directory(client, "files"), title);
      if(file.isFile() && !file.renameTo(new File(directory(client, "files"), changes.title)))
        throw new IOException("Failed to rename " + title);
      new File(directory(client, "properties"), title).delete();
      title = changes.title;
    }

    if(data != null)
    {
      FileOutputStream output = new FileOutputStream(new File(directory(client, "files"), title));
      try
      {
        output.write(data);
      }
      finally
      {
        output.close();
      }
    }

    if(changes.mimeType != null)
      properties.setProperty("mimeType", changes.mimeType);
    for(Map.Entry<com.google.android.gms.drive.metadata.a_2, String> property : changes.customProperties.entrySet())
      properties.setProperty(CUSTOM + property.getKey().getVisibility() + "." + property.getKey().getKey(),
        property.getValue());
    FileOutputStream output = new FileOutputStream(new File(directory(client, "properties"), title));
    try
    {
      properties.store(output, null);
    }
    finally
    {
      output.close();
    }
    return title;
  }

  static synchronized boolean delete(e client, String title)
  {
    new File(directory(client, "properties"), title).delete();
    return new File(directory(client, "files"), title).delete();
  }

  private static Properties properties(e client, String title)
  {
    Properties properties = new Properties();
    File file = new File(directory(client, "properties"), title);
    if(file.isFile())
    {
      try
      {
        FileInputStream input = new FileInputStream(file);
        try
        {
          properties.load(input);
        }
        finally
        {
          input.close();
        }
      }
      catch(IOException exception)
      {
        // Unreadable properties count as none
      }
    }
    return properties;
  }
}
