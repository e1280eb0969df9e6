// Stand-in for com.google.android.gms.drive.i of Google Drive (obfuscated name as the game writes it), which
// can't be had here: a file's metadata as it was when read. e() is the title, d() the time of the last
// change, b() the custom properties, c() the file's id.
package com.google.android.gms.drive;

import java.util.Date;
import java.util.Map;

/**
 * Holds only these four values; a stored MIME type is never read back here.
 */
public class i
{
  private final String title;
  private final Date modified;
  private final Map<com.google.android.gms.drive.metadata.a_2, String> customProperties;

  i(String title, Date modified, Map<com.google.android.gms.drive.metadata.a_2, String> customProperties)
  {
    this.title = title;
    this.modified = modified;
    this.customProperties = customProperties;
  }

  public String e()
  {
    return title;
  }

  public Date d()
  {
    return modified;
  }

  public Map<com.google.android.gms.drive.metadata.a_2, String> b()
  {
    return customProperties;
  }

  public DriveId c()
  {
    return new DriveId(title);
  }
}
