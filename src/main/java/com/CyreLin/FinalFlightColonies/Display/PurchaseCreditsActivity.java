/*
 * Sells credit packs through the billing helper and adds the bought credits to the player's stored
 * balance. Each onStart makes and sets up a fresh helper, and onStop disposes of it. When setup
 * succeeds, onSetupFinished queries the three known SKUs, builds one tagged button per item and
 * credits any item already reported as owned. A button click launches a purchase with request code
 * 113, whose result onActivityResult hands back to the helper; onPurchased then adds the credits
 * before the SKU is consumed. Result 112 is set whenever a known pack is credited, and a setup
 * failure or an empty query finishes with RESULT_CANCELED.
 */
package com.CyreLin.FinalFlightColonies.Display;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.CyreLin.FinalFlightColonies.R;
import com.CyreLin.FinalFlightColonies.player.PersistentPlayer;
import com.CyreLin.billing.BillingHelper;
import com.CyreLin.billing.BillingHelper.BillingListener;
import com.CyreLin.billing.BillingHelper.SkuDetails;
import com.CyreLin.billing.GameManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class PurchaseCreditsActivity extends Activity implements View.OnClickListener, BillingListener {
	private BillingHelper billingHelper;
	/**
	 * Balance loaded from the game manager's sync directory; read for the balance label and
	 * written through addCredits.
	 */
	private PersistentPlayer coinBalance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		coinBalance = new PersistentPlayer(GameManager.getInstance().getSyncDirectory());
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_purchase_credits);
	}

	/**
	 * Maps a SKU to its credit count, for example "credits_5" to 500,000; any other id gives 0,
	 * which callers treat as unknown.
	 */
	private int creditsForSku(String sku) {

		switch(sku) {
			case "credits_1":
				return 100000;
			case "credits_5":
				return 500000;
			case "credits_10":
				return 1000000;
			default:
				return 0;
		}
	}

	@Override
	protected void onStart() {
		
		// A helper disposed in onStop can't be set up again: each start makes a new one.
		billingHelper = new BillingHelper(getResources().getString(R.string.app_name), getPackageName(), "YOUR_BASE64_ENCODED_PUBLIC_KEY", this);
		// Setup finishes through onSetupFinished, which fills the list.
		billingHelper.setup(getApplicationContext());

		((TextView) findViewById(R.id.coins_available)).setText(String.format(Locale.getDefault(), "%,d", coinBalance.getCredits()));
		
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		
		// Releases the helper created in the matching onStart.
		billingHelper.dispose(getApplicationContext());
		super.onStop();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only code 113, the one onClick passes to launchPurchase, is forwarded; other results are
		// ignored.
		if(requestCode == 113)
			billingHelper.handleActivityResult(resultCode, data);
	}

	@Override
	public void onPurchased(SkuDetails sku) {

		Log.i("PurchaseCreditsActivity", "Purchased : " + sku.title + " (" + sku.productId + ")");
		int creditCount = creditsForSku(sku.productId);
		if(creditCount <= 0)
			Log.e("PurchaseCreditsActivity", "Unknown credit quantity for sku : " + sku.productId);
		else {
			Log.i("PurchaseCreditsActivity", String.format(Locale.getDefault(), "Purchased %,d coins", creditCount));
			// The SKU is consumed only when addCredits reports success, so a failed add leaves the
			// purchase unconsumed.
			if(coinBalance.addCredits(creditCount))
				billingHelper.consume(sku.productId);
			// Set for any known SKU, even when adding fails.
			setResult(112);
			// Posted to the UI thread so the label changes there, whatever thread delivered the
			// callback.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					((TextView) findViewById(R.id.coins_available)).setText(String.format(Locale.getDefault(), "%,d", coinBalance.getCredits()));
				}

			});
		}
	}

	@Override
	public void onSetupFinished(boolean success) {

		if(!success) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
		else {
			ArrayList<String> skus = new ArrayList<>();
			skus.add("credits_1");
			skus.add("credits_5");
			skus.add("credits_10");

			// A null result and an empty one both end the screen with RESULT_CANCELED.
			Vector<SkuDetails> skuDetails = billingHelper.querySkuDetails(skus);
			if(skuDetails == null) {
				Log.i("PurchaseCreditsActivity", "Unable to retrieve purchasable items");
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
			else if(skuDetails.size() == 0) {
				Log.i("PurchaseCreditsActivity", "No purchasable items found");
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
			else {
				ViewGroup layout = (LinearLayout) findViewById(R.id.list);
				// Listed anew after a return to the screen
				layout.removeAllViews();
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE); // Used to inflate buttons
				ImageView icon;
				ViewGroup button;
				TextView text;
				List<View> buttons = new LinkedList<>(); // Inflated buttons
				// One button per returned item, in the order the helper gives them.
				for(SkuDetails detail : skuDetails) {
					button = (ViewGroup) inflater.inflate(R.layout.credit_button, layout, false);
					text = (TextView) button.findViewById(R.id.text);
					// Reads as the buy text, the grouped credit count, the coins text and the
					// price; for "credits_10" the count shows as 1,000,000 in a locale with comma
					// grouping.
					text.setText(String.format(Locale.getDefault(), "%s %,d %s (%s)", getString(R.string.buy), creditsForSku(detail.productId), getString(R.string.coins), detail.price));

					icon = (ImageView) button.findViewById(R.id.image);
					// An id outside the three cases keeps the layout's default image.
					switch(detail.productId) {
						case "credits_1":
							icon.setImageResource(R.drawable.coin_pouch);
							break;
						case "credits_5":
							icon.setImageResource(R.drawable.coin_pot);
							break;
						case "credits_10":
							icon.setImageResource(R.drawable.coin_crate);
							break;
					}

					// The tag carries the SKU to onClick.
					button.setTag(detail.productId);
					button.setOnClickListener(this);
					layout.addView(button);
					buttons.add(button);

					// Add any currently owned purchases
					if(detail.owned) {
						// Owned items are credited and consumed here just as in onPurchased; an
						// unknown id skips only the crediting, because its button was already
						// added.
						int creditCount = creditsForSku(detail.productId);
						if(creditCount <= 0) {
							Log.e("PurchaseCreditsActivity", "Unknown credit quantity for sku : " + detail.productId);
							continue;
						}
						if(coinBalance.addCredits(creditCount))
							billingHelper.consume(detail.productId);
						setResult(112);
					}
				}

				// Set all button text the same width
				int width = 0;
				// Each button is measured unconstrained to get its text's natural width; for texts
				// of 180, 210 and 195 pixels, all three are then set to 210.
				for(View view : buttons) {
					view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
					if(view.findViewById(R.id.text).getMeasuredWidth() > width)
						width = view.findViewById(R.id.text).getMeasuredWidth();
				}

				for(View view : buttons) {
					text = (TextView) view.findViewById(R.id.text);
					text.setWidth(width);
				}

				// Refreshes the balance after any owned items were credited, and hides the
				// connecting text and progress once the list is ready.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						((TextView) findViewById(R.id.coins_available)).setText(String.format(Locale.getDefault(), "%,d", coinBalance.getCredits()));
						findViewById(R.id.connecting).setVisibility(View.GONE);
						findViewById(R.id.progress).setVisibility(View.GONE);
					}

				});
			}
		}
	}

	@Override
	public void onClick(View v) {

		// The SKU that was set as the tag when the button was built.
		String sku = (String) v.getTag();
		billingHelper.launchPurchase(this, 113, sku, null, true);
	}

}
