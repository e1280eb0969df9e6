/*
 * Runs the coin shop against a billing binding installed on the test application and primed with
 * one owned purchase and its signature. A menu and the upgrades shop are set up first. The credits
 * screen is then built from the intent the shop started for result. Its list is counted after an
 * idle and again after a stop-restart-resume. Then the first pack is clicked, and the saved
 * balance and result code are checked.
 */
package com.CyreLin.FinalFlightColonies.Display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.CyreLin.FinalFlightColonies.R;
import com.CyreLin.FinalFlightColonies.player.PersistentPlayer;
import com.CyreLin.billing.BillingServiceBinding;
import com.CyreLin.billing.GameManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PurchaseCreditsActivityTest
{
  /**
   * Job 7: Buy coins from the shop lists one button per coin pack, again after a return to it;
   * neither a tap (the store answers unpaid) nor an owned purchase whose signature does not verify
   * credits any coins.
   */
  @Test
  public void listsTheCoinPacksAndCreditsNothing()
  {
    BillingServiceBinding.install(RuntimeEnvironment.getApplication())
      .setPurchase("{\"productId\":\"credits_10\",\"purchaseToken\":\"t\"}", "c2lnbmF0dXJl");
    // Only the menu's setup is needed here; its controller is not kept.
    Robolectric.buildActivity(MenuActivity.class).setup();
    UpgradesActivity shop = Robolectric.buildActivity(UpgradesActivity.class).setup().get();
    // Clearing the recorded intents makes the next started-for-result intent the credits screen's.
    shadowOf(shop).clearNextStartedActivities();
    shop.openPurchaseCredits(null);
    Intent opened = shadowOf(shop).getNextStartedActivityForResult().intent;
    assertEquals(PurchaseCreditsActivity.class.getName(), opened.getComponent().getClassName());

    ActivityController<PurchaseCreditsActivity> controller = Robolectric.buildActivity(PurchaseCreditsActivity.class, opened).setup();
    // The idle runs the posted billing work that fills the pack list.
    shadowOf(Looper.getMainLooper()).idle();
    PurchaseCreditsActivity credits = controller.get();
    ViewGroup list = (ViewGroup) credits.findViewById(R.id.list);
    assertEquals(3, list.getChildCount());

    // The user leaves the screen and comes back: billing is set up again and the packs listed anew.
    controller.pause().stop().restart().resume();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(credits.isFinishing());
    assertEquals(3, list.getChildCount());

    list.getChildAt(0).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // A fresh PersistentPlayer reads the balance from the sync directory, so no credits reached
    // storage.
    assertEquals(0, new PersistentPlayer(GameManager.getInstance().getSyncDirectory()).getCredits());
    // With nothing bought, the screen's result stays RESULT_CANCELED.
    assertEquals(Activity.RESULT_CANCELED, shadowOf(credits).getResultCode());
    controller.pause().stop().destroy();
  }
}
