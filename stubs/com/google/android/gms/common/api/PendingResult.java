// Stand-in for the pending result of an asynchronous call to Google Play services, which can't be had here
// (the game only chains .a(callback) on it and never names the type). The call's work runs and its result
// is delivered on the main looper, after the call that set the callback has returned.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;

public class PendingResult<R>
{
  private final Callable<R> work;

  public PendingResult(Callable<R> work)
  {
    this.work = work;
  }

  public void a(final i<R> callback)
  {
    post(new Runnable()
    {
      @Override
      public void run()
      {
        R result;
        try
        {
          result = work.call();
        }
        catch(Exception e)
        {
          // An exception from the work crashes the main thread here, whereas Play services would
          // deliver a failed status instead.
          throw new IllegalStateException(e);
        }
        callback.a(result);
      }
    });
  }

  /** Runs the given code on the main looper, after the caller returns. Used by all the stand-ins. */
  public static void post(Runnable runnable)
  {
    new Handler(Looper.getMainLooper()).post(runnable);
  }
}
