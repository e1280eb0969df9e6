// Stand-in for com.google.android.gms.common.api.e of Google Play services (obfuscated name as the game
// writes it), which can't be had here: the client through which every games and Drive call goes. Connecting
// signs in the one local player of the games service stand-in (see games.Players); it succeeds unless that
// player has signed out, and the connected (or failed) callback arrives on the main looper after b() returns.
//   e.a_2  builder: a(api), a(scope), a(view for pop-ups), b() builds
//   e.b    connection callbacks: a(Bundle) connected, a(int) suspended
//   e.c    connection failed listener: a(ConnectionResult)
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.games.Players;
import com.google.android.gms.games.d_2;

import java.util.ArrayList;
import java.util.List;

public class e
{
  public static class a_2
  {
    private final Context context;
    private final b connectionCallbacks;
    private final c failedListener;
    private final List<Object> apis = new ArrayList<>();
    private View popupView;

    public a_2(Context context, b connectionCallbacks, c failedListener)
    {
      this.context = context;
      this.connectionCallbacks = connectionCallbacks;
      this.failedListener = failedListener;
    }

    public a_2 a(com.google.android.gms.common.api.a_2 api)
    {
      apis.add(api);
      return this;
    }

    public a_2 a(Scope scope)
    {
      apis.add(scope);
      return this;
    }

    public a_2 a(View view)
    {
      popupView = view;
      return this;
    }

    /**
     * Builds without checking or using the APIs and scopes, whereas Play services' build() throws
     * when no API was added.
     */
    public e b()
    {
      return new e(context, connectionCallbacks, failedListener, popupView);
    }
  }

  public interface b
  {
    void a(Bundle connectionHint);

    void a(int cause);
  }

  public interface c
  {
    void a(com.google.android.gms.common.a_2 result);
  }

  private final Context context;
  private final b connectionCallbacks;
  private final c failedListener;
  private View popupView;
  private boolean connected;
  private boolean connecting;
  // Counts connect and disconnect calls, so a connection posted before a disconnect does not land.
  private int attempt;

  private e(Context context, b connectionCallbacks, c failedListener, View popupView)
  {
    this.context = context.getApplicationContext();
    this.connectionCallbacks = connectionCallbacks;
    this.failedListener = failedListener;
    this.popupView = popupView;
  }

  /** The application context the client was built with (for the stand-ins' own use). */
  public Context getContext()
  {
    return context;
  }

  /** Where the games service would show its pop-ups. */
  public void setPopupView(View view)
  {
    popupView = view;
  }

  public synchronized boolean d()
  {
    return connected;
  }

  public synchronized boolean e()
  {
    return connecting;
  }

  /**
   * Needs no network and no Play services app: the outcome rests only on the local player's
   * signed-in flag, read when the posted task runs.
   */
  public synchronized void b()
  {
    if(connected || connecting)
      return;

    connecting = true;
    final int thisAttempt = ++attempt;
    PendingResult.post(new Runnable()
    {
      @Override
      public void run()
      {
        boolean signedIn = d_2.l.isSignedIn();
        synchronized(e.this)
        {
          if(thisAttempt != attempt)
            return;
          connecting = false;
          connected = signedIn;
        }
        if(signedIn)
          connectionCallbacks.a((Bundle) null);
        else
          // Signed out: the sign-in screen, the failure's resolution, signs the player in again.
          failedListener.a(new com.google.android.gms.common.a_2(com.google.android.gms.common.a_2.SIGN_IN_REQUIRED,
            new Intent(Players.ACTION_SIGN_IN), new Runnable()
            {
              @Override
              public void run()
              {
                d_2.l.setSignedIn(true);
              }
            }));
      }
    });
  }

  public synchronized void c()
  {
    attempt++;
    connecting = false;
    connected = false;
  }
}
