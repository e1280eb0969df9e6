// Stand-in for the id of a file in Google Drive, which can't be had here (the game reads it as c() of a
// file's metadata, and never names the type). In the app folder stand-in a file is known by its title.
// a() gives the file.
package com.google.android.gms.drive;

public class DriveId
{
  final String title;

  DriveId(String title)
  {
    this.title = title;
  }

  public d a()
  {
    return new d(title);
  }

  @Override
  public boolean equals(Object other)
  {
    // Ids are compared by title, so a rename changes the id, whereas a Drive id survives a rename.
    return other instanceof DriveId && ((DriveId) other).title.equals(title);
  }

  @Override
  public int hashCode()
  {
    return title.hashCode();
  }
}
