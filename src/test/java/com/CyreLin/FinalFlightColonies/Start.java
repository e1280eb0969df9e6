/*
 * Launches MenuActivity, runs the main looper's pending work, and walks the window's view tree
 * with print, writing what the menu shows to standard output; it asserts nothing.
 */
package com.CyreLin.FinalFlightColonies;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.CyreLin.FinalFlightColonies.Display.MenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): launches MenuActivity under Robolectric as Android does (create, start,
 * resume, shown) and prints what the menu shows: its texts and the buttons that are there, with
 * "dimmed" for those shown at reduced alpha. Not a test (no *Test name); run it with
 * mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
  @Test
  public void start()
  {
    Activity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
    // Work posted during start-up runs before the views are read.
    shadowOf(Looper.getMainLooper()).idle();

    StringBuilder shown = new StringBuilder("Menu (" + menu.getClass().getSimpleName() + "):\n");
    print(menu.getWindow().getDecorView(), shown);
    // The instructions open above the menu until they have been viewed once.
    Intent opened = shadowOf(menu).peekNextStartedActivity();
    // peekNextStartedActivity leaves the intent in place and returns null when nothing was
    // started.
    if(opened != null)
      shown.append("Opened above it: ").append(opened.getComponent().getShortClassName()).append('\n');
    System.out.print(shown);
  }

  private static void print(View view, StringBuilder shown)
  {
    // A view that is not VISIBLE is skipped along with all of its children.
    if(view.getVisibility() != View.VISIBLE)
      return;

    // An alpha below 1 marks the entry as dimmed.
    String dimmed = view.getAlpha() < 1.0f ? " (dimmed)" : "";
    if(view instanceof Button)
      shown.append("  [button] ").append(((Button)view).getText()).append(dimmed).append('\n');
    else if(view.hasOnClickListeners() && view instanceof ViewGroup)
    {
      // A clickable row whose label is a TextView inside it
      StringBuilder label = new StringBuilder();
      // Only direct TextView children make up the row's label, and the return below keeps its
      // children from being printed a second time.
      for(int index = 0; index < ((ViewGroup)view).getChildCount(); index++)
        if(((ViewGroup)view).getChildAt(index) instanceof TextView)
          label.append(((TextView)((ViewGroup)view).getChildAt(index)).getText());
      shown.append("  [button] ").append(label).append(dimmed).append('\n');
      return;
    }
    else if(view instanceof TextView && ((TextView)view).getText().length() > 0)
      shown.append("  ").append(((TextView)view).getText()).append(dimmed).append('\n');

    // Children are printed depth-first, in view order.
    if(view instanceof ViewGroup)
      for(int index = 0; index < ((ViewGroup)view).getChildCount(); index++)
        print(((ViewGroup)view).getChildAt(index), shown);
  }
}
