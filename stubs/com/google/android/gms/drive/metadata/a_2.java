// Stand-in for com.google.android.gms.drive.metadata.a_2 of Google Drive (obfuscated name as the game writes
// it), which can't be had here: the key of a custom file property, a name and a visibility (0 public,
// 1 private). Keys with the same name and visibility are equal.
package com.google.android.gms.drive.metadata;

public class a_2
{
  private final String key;
  private final int visibility;

  public a_2(String key, int visibility)
  {
    this.key = key;
    this.visibility = visibility;
  }

  public String getKey()
  {
    return key;
  }

  public int getVisibility()
  {
    return visibility;
  }

  @Override
  public boolean equals(Object other)
  {
    return other instanceof a_2 && ((a_2) other).key.equals(key) && ((a_2) other).visibility == visibility;
  }

  @Override
  public int hashCode()
  {
    return key.hashCode() * 31 + visibility;
  }
}
