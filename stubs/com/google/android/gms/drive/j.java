// Stand-in for com.google.android.gms.drive.j of Google Drive (obfuscated name as the game writes it), which
// can't be had here: the list of a folder's files (their metadata); a() releases it.
package com.google.android.gms.drive;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class j implements Iterable<i>
{
  private List<i> files;

  j(List<i> files)
  {
    this.files = files;
  }

  @Override
  public Iterator<i> iterator()
  {
    return files.iterator();
  }

  public void a()
  {
    files = new ArrayList<>();
  }
}
