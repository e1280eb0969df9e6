// Stand-in for com.google.android.gms.drive.d of Google Drive (obfuscated name as the game writes it), which
// can't be had here: a file. a(client, mode, listener) opens its contents, for reading (mode 268435456) or
// writing (536870912); the result (a b.a_2) arrives on the main looper, and the listener hears the progress
// of the download, which here is the whole file at once.
//   d.a_2  download progress listener: a(bytes so far, total bytes)
package com.google.android.gms.drive;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.concurrent.Callable;

public class d extends g
{
  private static final int MODE_READ_ONLY = 268435456;

  public interface a_2
  {
    void a(long bytesDownloaded, long bytesExpected);
  }

  d(String title)
  {
    super(title);
  }

  public PendingResult<b.a_2> a(final com.google.android.gms.common.api.e client, final int mode, final a_2 listener)
  {
    return new PendingResult<>(new Callable<b.a_2>()
    {
      @Override
      public b.a_2 call() throws Exception
      {
        byte[] data = AppFolder.read(client, title);
        if(data == null)
          return new b.a_2(new Status(STATUS_FAILED), null);
        if(mode == MODE_READ_ONLY && listener != null)
          listener.a(data.length, data.length);
        // Any mode but read-only, read-write included, gives empty contents, whereas Drive's
        // read-write mode starts from the file's bytes.
        return new b.a_2(new Status(0), new c(client, title, mode == MODE_READ_ONLY ? data : null));
      }
    });
  }
}
