// Stand-in for com.google.android.gms.drive.e of Google Drive (obfuscated name as the game writes it), which
// can't be had here: a folder, here always the app folder (see AppFolder). a(client) lists its files,
// a(client, changes, contents) makes a new file with the title and properties in the changes and the bytes
// written to the contents. Results arrive on the main looper.
//   e.a_2  new file result: b() status, a() the file
package com.google.android.gms.drive;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.concurrent.Callable;

public class e
{
  public static class a_2
  {
    private final Status status;
    private final d file;

    a_2(Status status, d file)
    {
      this.status = status;
      this.file = file;
    }

    public Status b()
    {
      return status;
    }

    public d a()
    {
      return file;
    }
  }

  e()
  {
  }

  public PendingResult<b.b_2> a(final com.google.android.gms.common.api.e client)
  {
    return new PendingResult<>(new Callable<b.b_2>()
    {
      @Override
      public b.b_2 call()
      {
        return new b.b_2(new Status(0), AppFolder.list(client));
      }
    });
  }

  public PendingResult<a_2> a(final com.google.android.gms.common.api.e client, final k changes, final c contents)
  {
    return new PendingResult<>(new Callable<a_2>()
    {
      @Override
      public a_2 call() throws Exception
      {
        if(changes.title == null)
          return new a_2(new Status(g.STATUS_FAILED), null);
        // A file that already has this title is written over, with its custom properties merged,
        // whereas Drive would add a second file under that title.
        return new a_2(new Status(0), new d(AppFolder.write(client, changes.title, contents.writtenBytes(), changes)));
      }
    });
  }
}
