// Stand-in for com.google.android.gms.drive.b of Google Drive (obfuscated name as the game writes it), which
// can't be had here: the Drive API (a_2.e). b(client) is the app folder (see AppFolder), c(client) asks for
// the metadata to be brought up to date (it always is here), a(client) gives new, empty contents to write a
// new file with. Results arrive on the main looper.
//   b.a_2  contents result: b() status, c() the contents
//   b.b_2  file list result: b() status, c() the list
package com.google.android.gms.drive;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.concurrent.Callable;

public class b
{
  public static class a_2
  {
    private final Status status;
    private final c contents;

    a_2(Status status, c contents)
    {
      this.status = status;
      this.contents = contents;
    }

    public Status b()
    {
      return status;
    }

    public c c()
    {
      return contents;
    }
  }

  public static class b_2
  {
    private final Status status;
    private final j files;

    b_2(Status status, j files)
    {
      this.status = status;
      this.files = files;
    }

    public Status b()
    {
      return status;
    }

    public j c()
    {
      return files;
    }
  }

  b()
  {
  }

  public e b(com.google.android.gms.common.api.e client)
  {
    return new e();
  }

  public PendingResult<Status> c(com.google.android.gms.common.api.e client)
  {
    return new PendingResult<>(new Callable<Status>()
    {
      @Override
      public Status call()
      {
        // Always succeeds here, whereas Drive's requestSync can fail, for example when it is
        // called too often.
        return new Status(0);
      }
    });
  }

  public PendingResult<a_2> a(final com.google.android.gms.common.api.e client)
  {
    return new PendingResult<>(new Callable<a_2>()
    {
      @Override
      public a_2 call()
      {
        return new a_2(new Status(0), new c(client, null, null));
      }
    });
  }
}
