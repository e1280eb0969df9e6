/*
 * Shows the player's coin balance and a row for each default upgrade, letting the player buy an
 * upgrade with coins or switch a bought one between enabled and disabled. The wallet and upgrade
 * state are loaded from the sync directory in onCreate, and onStart rebuilds the rows from that
 * state each time the activity becomes visible. Two maps link each row view and its upgrade in
 * both directions, so a click can be resolved to an upgrade and a purchase can update the right
 * row. A separate credits screen can be opened; on a successful result the wallet is reloaded and
 * the balance redrawn.
 */
package com.CyreLin.FinalFlightColonies.Display;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.CyreLin.FinalFlightColonies.R;
import com.CyreLin.FinalFlightColonies.player.PersistentPlayer;
import com.CyreLin.FinalFlightColonies.player.UpgradeManager;
import com.CyreLin.billing.GameManager;

import java.util.HashMap;
import java.util.Locale;

public class UpgradesActivity extends Activity implements View.OnClickListener
{
    /**
     * Upgrade to row view, used to update a row after a toggle or purchase.
     */
    private HashMap<UpgradeManager.Upgrade,View> upgradeViews;
    /**
     * Row view to upgrade, used by onClick to tell which upgrade was tapped; any view not in it is
     * ignored.
     */
    private HashMap<View,UpgradeManager.Upgrade> viewUpgrades;
    /**
     * Coin balance; replaced by a fresh load after credits are bought.
     */
    private PersistentPlayer wallet;
    private UpgradeManager upgrades;
    /**
     * Opacity for rows of purchased upgrades, whether enabled or disabled; unpurchased rows are
     * fully opaque.
     */
    private static float purchasedAlpha = 0.7f;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        upgradeViews = new HashMap<>();
        viewUpgrades = new HashMap<>();
        wallet = new PersistentPlayer(GameManager.getInstance().getSyncDirectory());
        upgrades = new UpgradeManager(GameManager.getInstance().getSyncDirectory());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_upgrades);
    }

    @Override
    protected void onStart()
    {
        ((TextView) findViewById(R.id.coins_available)).setText(String.format(Locale.getDefault(), "%,d", wallet.getCredits()));

        // Rows are rebuilt on every start, after the balance is shown, so returning from another
        // screen shows the current state.
        LinearLayout parent = (LinearLayout) findViewById(R.id.purchaseUpgradeList);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout;
        parent.removeAllViews();

        // Each upgrade's icon, title and description come from the switch; an upgrade not listed
        // there keeps the layout's defaults.
        for(UpgradeManager.Upgrade upgrade : UpgradeManager.DEFAULT_UPGRADES)
        {
            layout = (LinearLayout) inflater.inflate(R.layout.upgrade_item, parent, false);

            upgradeViews.put(upgrade, layout);
            viewUpgrades.put(layout, upgrade);

            switch(upgrade)
            {
            case INITIAL_MINERALS:
                ((ImageView) layout.findViewById(R.id.icon)).setImageResource(R.drawable.resource_minerals_128px);
                ((TextView) layout.findViewById(R.id.title)).setText((R.string.initial_minerals));
                ((TextView) layout.findViewById(R.id.text)).setText(R.string.initial_minerals_description);
                break;
            case INITIAL_COLONIZER:
                ((ImageView) layout.findViewById(R.id.icon)).setImageResource(R.drawable.icon_colonizer);
                ((TextView) layout.findViewById(R.id.title)).setText((R.string.initial_colonizer));
                ((TextView) layout.findViewById(R.id.text)).setText(R.string.initial_colonizer_description);
                break;
            case FORTIFY_HULLS:
                ((ImageView) layout.findViewById(R.id.icon)).setImageResource(R.drawable.icon_hull);
                ((TextView) layout.findViewById(R.id.title)).setText((R.string.fortify_hulls));
                ((TextView) layout.findViewById(R.id.text)).setText(R.string.fortify_hulls_description);
                break;
            case FORTIFY_SHIELDS:
                ((ImageView) layout.findViewById(R.id.icon)).setImageResource(R.drawable.icon_shield);
                ((TextView) layout.findViewById(R.id.title)).setText((R.string.fortify_shields));
                ((TextView) layout.findViewById(R.id.text)).setText(R.string.fortify_shields_description);
                break;
            case INCREASE_SHIP_BUILD_SPEED:
                ((ImageView) layout.findViewById(R.id.icon)).setImageResource(R.drawable.icon_ship_yard);
                ((TextView) layout.findViewById(R.id.title)).setText((R.string.increase_ship_build_speed));
                ((TextView) layout.findViewById(R.id.text)).setText(R.string.increase_ship_build_speed_description);
                break;
            case UPGRADE_DEFENSE_PYLON_WEAPONS:
                ((ImageView) layout.findViewById(R.id.icon)).setImageResource(R.drawable.icon_defense_pylon);
                ((TextView) layout.findViewById(R.id.title)).setText((R.string.upgrade_defense_pylon_weapons));
                ((TextView) layout.findViewById(R.id.text)).setText(R.string.upgrade_defense_pylon_weapons_description);
                break;
            }

            // Purchased rows are faded, labelled purchased or disabled by whether the upgrade is
            // active, and their coin view is hidden; unpurchased rows show the cost with grouping
            // separators and a tap-to-buy hint.
            if(upgrades.isPurchased(upgrade))
            {
                layout.setAlpha(purchasedAlpha);
                if(upgrades.isActive(upgrade))
                    ((TextView) layout.findViewById(R.id.buy)).setText(R.string.purchased);
                else
                    ((TextView) layout.findViewById(R.id.buy)).setText(R.string.disabled);
                layout.findViewById(R.id.coins).setVisibility(View.GONE);
            }
            else
            {
                layout.setAlpha(1.0f);
                ((TextView) layout.findViewById(R.id.buy)).setText(String.format(Locale.getDefault(), "%,d %s : %s", UpgradeManager.getUpgradeCost(upgrade), getString(R.string.coins), getString(R.string.click_to_buy)));
            }

            layout.setOnClickListener(this);

            parent.addView(layout);
        }

        // The list is measured without constraints and its width capped at the dialog_width
        // dimension; the outer container then takes that same width, capped or not.
        parent.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int parentWidth = parent.getMeasuredWidth();
        if(parentWidth > getResources().getDimensionPixelSize(R.dimen.dialog_width))
        {
            parentWidth = getResources().getDimensionPixelSize(R.dimen.dialog_width);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) parent.getLayoutParams();
            layoutParams.width = parentWidth;
            parent.setLayoutParams(layoutParams);
        }

        parent = (LinearLayout) findViewById(R.id.main);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) parent.getLayoutParams();
        layoutParams.width = parentWidth;
        parent.setLayoutParams(layoutParams);

        super.onStart();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
        case 111: // Purchase credit result
            if(resultCode == 112) // Success
            {
                // Credits are reloaded from the sync directory because they changed on the other
                // screen; result 103 is then set for whoever started this activity.
                wallet = new PersistentPlayer(GameManager.getInstance().getSyncDirectory());
                ((TextView) findViewById(R.id.coins_available)).setText(String.format(Locale.getDefault(), "%,d", wallet.getCredits()));
                setResult(103);
            }
            break;
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Clicks on anything other than an upgrade row are ignored.
     */
    @Override
    public void onClick(View view)
    {
        if(viewUpgrades.containsKey(view))
            purchaseUpgrade(viewUpgrades.get(view));
    }

    /**
     * Three cases: a purchased upgrade is toggled between enabled and disabled with no coins
     * involved; an unpurchased one is bought if the balance covers its cost; otherwise a
     * not-enough-coins toast is shown. For a purchase the upgrade is recorded first and the coins
     * spent second, and the row, balance and toast are updated only when both calls return true.
     */
    private void purchaseUpgrade(UpgradeManager.Upgrade upgrade)
    {
        if(upgrades.isPurchased(upgrade))
        {
            // The row's alpha stays as is because enabled and disabled purchased upgrades share
            // the faded look.
            upgrades.toggleDisabled(upgrade);
            if(upgrades.isActive(upgrade))
            {
                ((TextView) upgradeViews.get(upgrade).findViewById(R.id.buy)).setText(R.string.purchased);
                Toast.makeText(this, getString(R.string.upgrade_enabled), Toast.LENGTH_SHORT).show();
            }
            else
            {
                ((TextView) upgradeViews.get(upgrade).findViewById(R.id.buy)).setText(R.string.disabled);
                Toast.makeText(this, getString(R.string.upgrade_disabled), Toast.LENGTH_SHORT).show();
            }
        }
        else if(wallet.getCredits() >= UpgradeManager.getUpgradeCost(upgrade))
        {
            Log.i("UpgradesActivity", "Purchasing upgrade : " + upgrade.toString());
            if(upgrades.purchase(upgrade))
            {
                if(wallet.spendCredits(UpgradeManager.getUpgradeCost(upgrade)))
                {
                    // Log initial upgrade purchases
                    switch(upgrade)
                    {
                    // Only the two initial upgrades get their own purchase counters; every
                    // purchase also adds its cost to the credits-spent counter.
                    case INITIAL_MINERALS:
                        GameManager.getInstance().incrementEvent(getResources().getString(R.string.event_initial_minerals_purchased));
                        break;
                    case INITIAL_COLONIZER:
                        GameManager.getInstance().incrementEvent(getResources().getString(R.string.event_initial_colonizer_purchased));
                        break;
                    }

                    // Keep track of total credits spent
                    GameManager.getInstance().incrementEvent(getResources().getString(R.string.event_credits_spent), UpgradeManager.getUpgradeCost(upgrade));

                    upgradeViews.get(upgrade).setAlpha(purchasedAlpha);
                    ((TextView) upgradeViews.get(upgrade).findViewById(R.id.buy)).setText(R.string.purchased);
                    Toast.makeText(this, getString(R.string.upgrade_purchased), Toast.LENGTH_SHORT).show();
                    ((TextView) findViewById(R.id.coins_available)).setText(String.format(Locale.getDefault(), "%,d", wallet.getCredits()));
                }

            }
        }
        else
            Toast.makeText(this, getString(R.string.not_enough_coins), Toast.LENGTH_SHORT).show();
    }

    /**
     * Takes a view it does not use and starts the credits purchase screen with request code 111,
     * so a success result reloads the balance in onActivityResult.
     */
    public void openPurchaseCredits(View view)
    {
        Intent intent = new Intent(getApplicationContext(), PurchaseCreditsActivity.class);
        startActivityForResult(intent, 111);
    }
}
