/*
 * Drives MenuActivity under Robolectric through a first start, sign-in, sign-out and a restart,
 * and through a start that carries a failure reason. The tests build each follow-on activity from
 * the intent the menu recorded as started. They run posted work by idling the main looper and read
 * the screen through helpers that find views by id. GameManager is a process-wide singleton, so
 * its sign-in state and sync directory carry over between steps and between tests.
 */
package com.CyreLin.FinalFlightColonies.Display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.CyreLin.FinalFlightColonies.R;
import com.CyreLin.billing.GameManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest
{
  /**
   * Job 1-2, as a new user: the instructions open above the first menu only; the menu shows the version and
   * the sign-in state; signing in shows the player and opens the service's screens; signing out and in again
   * goes through the service's sign-in screen; the next start signs in by itself and shows the saved game.
   */
  @Test
  public void aNewUserSignsInAndOut() throws Exception
  {
    // Another test's screen may still be signed in: it stops first, as it would on a device.
    if(GameManager.getInstance().getActivity() != null)
      GameManager.getInstance().onActivityStopped(GameManager.getInstance().getActivity());
    // setup() runs create, start and resume, so the menu has already recorded its request for the
    // instructions screen by the next line.
    ActivityController<MenuActivity> first = Robolectric.buildActivity(MenuActivity.class).setup();
    MenuActivity menu = first.get();
    Intent instructions = shadowOf(menu).getNextStartedActivity();
    assertEquals(InstructionsActivity.class.getName(), instructions.getComponent().getClassName());
    // The instructions screen is built from the exact intent the menu sent and then closed, so the
    // flow goes on as a dismissal would.
    Robolectric.buildActivity(InstructionsActivity.class, instructions).setup().get().close(null);
    assertEquals("1.1.6", text(menu, R.id.versionText));
    assertEquals(menu.getString(R.string.not_logged_in), text(menu, R.id.userName));
    // Alpha 0.3 is the signed-out look of the achievements button; assertSignedIn expects 1.0 once
    // signed in.
    assertEquals(0.3f, menu.findViewById(R.id.buttonAchievements).getAlpha(), 0);
    menu.openAchievements(null);
    assertEquals("Not connected to Google Play", ShadowToast.getTextOfLatestToast());

    toggleSignIn(menu);
    // The connecting indicator is checked before idle(), while the queued sign-in work has not yet
    // run.
    assertEquals(View.VISIBLE, menu.findViewById(R.id.connecting).getVisibility());
    idle();
    assertSignedIn(menu);
    menu.openAchievements(null);
    // Achievements and leaderboards are both expected to start for result with code 141;
    // nextForResult fails on any other code.
    assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", nextForResult(menu, 141).getAction());
    menu.openLeaderBoards(null);
    assertEquals("com.google.android.gms.games.SHOW_LEADERBOARDS", nextForResult(menu, 141).getAction());
    menu.openPlayStore(null);
    assertEquals("market://details?id=" + menu.getPackageName(), shadowOf(menu).getNextStartedActivity().getDataString());

    toggleSignIn(menu);
    idle();
    assertFalse(GameManager.getInstance().isSignedIn());
    assertEquals(menu.getString(R.string.login), text(menu, R.id.textLogin));
    assertEquals(menu.getString(R.string.not_logged_in), text(menu, R.id.userName));
    // Signed out, the service asks the player to sign in again.
    toggleSignIn(menu);
    idle();
    // The sign-in screen, started with code 140, is answered with RESULT_OK, and the next idle
    // lets the menu finish signing in.
    shadowOf(menu).receiveResult(nextForResult(menu, 140), Activity.RESULT_OK, null);
    idle();
    assertSignedIn(menu);
    // An empty file named 1.galaxy in the sync directory is what the second menu finds; the last
    // assertions expect the saved-games button to be enabled by it.
    new File(GameManager.getInstance().getSyncDirectory(), "1.galaxy").createNewFile();
    first.pause().stop().destroy();
    // Leftover started intents are cleared so that the null check on the second menu sees only
    // what that start itself requests.
    shadowOf(menu).clearNextStartedActivities();

    MenuActivity next = Robolectric.buildActivity(MenuActivity.class).setup().get();
    idle();
    // A null here means the second start does not open the instructions again.
    assertNull(shadowOf(next).getNextStartedActivity());
    assertSignedIn(next);
    assertEquals(next.getString(R.string.saved_games), text(next, R.id.buttonSavedGamesText));
    assertEquals(1.0f, next.findViewById(R.id.buttonSavedGames).getAlpha(), 0);
  }

  /** A start with a FailReason shows it; a message with no title or text closes at once. */
  @Test
  public void showsTheFailReason()
  {
    // The FailReason extra makes the menu start MessageActivity, which is then built from that
    // recorded intent.
    MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, new Intent().putExtra("FailReason", "No room")).setup().get();
    MessageActivity message = Robolectric.buildActivity(MessageActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
    assertEquals(menu.getString(R.string.failed_to_start_game), text(message, R.id.title));
    assertEquals("No room", text(message, R.id.message));
    assertFalse(message.isFinishing());
    // A MessageActivity built with no extras must already be finishing after setup.
    assertTrue(Robolectric.buildActivity(MessageActivity.class).setup().get().isFinishing());
  }

  /**
   * Checks the whole signed-in layout: controls and avatar visible, "Local Player" as the name,
   * the logout label and a fully opaque achievements button.
   */
  private static void assertSignedIn(MenuActivity menu)
  {
    assertEquals(View.VISIBLE, menu.findViewById(R.id.controls).getVisibility());
    assertEquals("Local Player", text(menu, R.id.userName));
    assertEquals(View.VISIBLE, menu.findViewById(R.id.userIcon).getVisibility());
    assertEquals(menu.getString(R.string.logout), text(menu, R.id.textLogin));
    assertEquals(1.0f, menu.findViewById(R.id.buttonAchievements).getAlpha(), 0);
  }

  /**
   * The click goes to the parent view of the login label, which carries the toggle for both
   * signing in and signing out.
   */
  private static void toggleSignIn(MenuActivity menu)
  {
    ((View) menu.findViewById(R.id.textLogin).getParent()).performClick();
  }

  private static Intent nextForResult(MenuActivity menu, int requestCode)
  {
    // getNextStartedActivityForResult returns null when nothing was started, so reading
    // requestCode then fails with a NullPointerException.
    ShadowActivity.IntentForResult started = shadowOf(menu).getNextStartedActivityForResult();
    assertEquals(requestCode, started.requestCode);
    return started.intent;
  }

  private static String text(Activity activity, int id)
  {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  private static void idle()
  {
    // Runs everything queued on the main looper, so posted sign-in callbacks complete before the
    // next assertion.
    shadowOf(Looper.getMainLooper()).idle();
  }
}
