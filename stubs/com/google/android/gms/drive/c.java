// Stand-in for com.google.android.gms.drive.c of Google Drive (obfuscated name as the game writes it), which
// can't be had here: a file's contents, opened for reading (b() reads what the file held when it was opened)
// or for writing (c() takes what is to be written). a(client, changes) commits what was written, with the
// metadata changes, to the file it was opened from; new contents are written by the folder's a(client,
// changes, contents) instead.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

public class c
{
  private final com.google.android.gms.common.api.e client;
  private final String title;
  private final byte[] original;
  private final ByteArrayOutputStream written = new ByteArrayOutputStream();

  /** Contents of the file with this title (null for new contents), holding the given bytes to read. */
  c(com.google.android.gms.common.api.e client, String title, byte[] original)
  {
    this.client = client;
    this.title = title;
    this.original = original == null ? new byte[0] : original;
  }

  public OutputStream c()
  {
    return written;
  }

  /**
   * Either stream works whatever the open mode, whereas Drive's contents throw
   * IllegalStateException for a stream the mode does not allow.
   */
  public InputStream b()
  {
    return new ByteArrayInputStream(original);
  }

  byte[] writtenBytes()
  {
    return written.toByteArray();
  }

  public PendingResult<Status> a(final com.google.android.gms.common.api.e client, final k changes)
  {
    return new PendingResult<>(new Callable<Status>()
    {
      @Override
      public Status call() throws Exception
      {
        if(title == null || AppFolder.metadata(client, title) == null)
          return new Status(g.STATUS_FAILED);
        AppFolder.write(client, title, writtenBytes(), changes);
        return new Status(0);
      }
    });
  }
}
