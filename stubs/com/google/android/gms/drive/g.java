// Stand-in for com.google.android.gms.drive.g of Google Drive (obfuscated name as the game writes it), which
// can't be had here: a file or folder in Drive, known here by its title. b(client) reads its metadata,
// c(client) deletes it. Results arrive on the main looper.
//   g.a_2  metadata result: b() status, a() the metadata
package com.google.android.gms.drive;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.concurrent.Callable;

public class g
{
  // Any status code but 0 is a failure to the game.
  static final int STATUS_FAILED = 1;

  public static class a_2
  {
    private final Status status;
    private final i metadata;

    a_2(Status status, i metadata)
    {
      this.status = status;
      this.metadata = metadata;
    }

    public Status b()
    {
      return status;
    }

    public i a()
    {
      return metadata;
    }
  }

  /**
   * This is a title, not an id, so after a rename every call through this object fails, whereas a
   * Drive resource still finds its file.
   */
  final String title;

  g(String title)
  {
    this.title = title;
  }

  public PendingResult<a_2> b(final com.google.android.gms.common.api.e client)
  {
    return new PendingResult<>(new Callable<a_2>()
    {
      @Override
      public a_2 call()
      {
        i metadata = AppFolder.metadata(client, title);
        return new a_2(new Status(metadata == null ? STATUS_FAILED : 0), metadata);
      }
    });
  }

  public PendingResult<Status> c(final com.google.android.gms.common.api.e client)
  {
    return new PendingResult<>(new Callable<Status>()
    {
      @Override
      public Status call()
      {
        return new Status(AppFolder.delete(client, title) ? 0 : STATUS_FAILED);
      }
    });
  }
}
