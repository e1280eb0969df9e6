/*
 * Opens the upgrades shop from the menu with coins already stored and works through its rows. The
 * buy, toggle and refusal paths are each checked against the shown balance, the toast and the
 * stored state. A new Player built with an UpgradeManager on the same directory shows whether the
 * first upgrade applies to a fresh game.
 */
package com.CyreLin.FinalFlightColonies.Display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.CyreLin.FinalFlightColonies.Game;
import com.CyreLin.FinalFlightColonies.R;
import com.CyreLin.FinalFlightColonies.player.PersistentPlayer;
import com.CyreLin.FinalFlightColonies.player.Player;
import com.CyreLin.FinalFlightColonies.player.UpgradeManager;
import com.CyreLin.billing.GameManager;
import com.CyreLin.render.BitmapRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UpgradesActivityTest
{
  /**
   * Job 7: from the menu, the shop lists each upgrade with the balance; a row bought with enough
   * coins spends them and is active for the next game's player; clicked again it is switched off.
   */
  @Test
  public void buysAnUpgradeAndTogglesIt()
  {
    MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    File directory = GameManager.getInstance().getSyncDirectory();
    // The coins are written to the sync directory before the shop opens, so it reads 150,000 on
    // creation.
    new PersistentPlayer(directory).addCredits(150000);

    shadowOf(menu).clearNextStartedActivities();
    menu.openPurchaseUpgrades(null);
    Intent opened = shadowOf(menu).getNextStartedActivityForResult().intent;
    assertEquals(UpgradesActivity.class.getName(), opened.getComponent().getClassName());
    UpgradesActivity shop = Robolectric.buildActivity(UpgradesActivity.class, opened).setup().get();
    // The balance is shown with grouping separators, so 150000 reads "150,000".
    assertEquals("150,000", ((TextView) shop.findViewById(R.id.coins_available)).getText().toString());
    ViewGroup rows = (ViewGroup) shop.findViewById(R.id.purchaseUpgradeList);
    assertEquals(UpgradeManager.DEFAULT_UPGRADES.length, rows.getChildCount());

    rows.getChildAt(0).performClick();
    // 150000 - 50000 shows that the first row cost 100000 coins.
    assertEquals(50000, new PersistentPlayer(directory).getCredits());
    assertEquals("50,000", ((TextView) shop.findViewById(R.id.coins_available)).getText().toString());
    // The next game's player starts with the extra minerals, as Game.generateSinglePlayer makes it
    Game game = new Game(new BitmapRepository(shop.getResources(), shop.getPackageName()), null);
    // A new Player with the upgrade active starts with 1500 minerals, against 1000 once it is
    // switched off below, so the upgrade adds 500.
    assertEquals(1500.0f, new Player(game, 1, new UpgradeManager(directory)).economy.minerals.amount, 0.0f);

    rows.getChildAt(0).performClick();
    // Switching the upgrade off does not refund coins; only the starting minerals go back to 1000.
    assertEquals(1000.0f, new Player(game, 1, new UpgradeManager(directory)).economy.minerals.amount, 0.0f);
    assertEquals(shop.getString(R.string.upgrade_disabled), ShadowToast.getTextOfLatestToast());

    // Not enough coins for the second
    rows.getChildAt(1).performClick();
    assertEquals(shop.getString(R.string.not_enough_coins), ShadowToast.getTextOfLatestToast());
    assertFalse(new UpgradeManager(directory).isPurchased(UpgradeManager.DEFAULT_UPGRADES[1]));
    // The refusal leaves the second upgrade unbought and the balance unchanged.
    assertEquals(50000, new PersistentPlayer(directory).getCredits());
  }
}
