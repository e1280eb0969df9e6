/*
 * Robolectric tests of BillingHelper against the billing service that BillingServiceBinding
 * registers before each test. The @Before method binds the service and builds the helper with a
 * listener that records the setup outcome and each purchased product id. Each test then calls
 * setUp, which starts setup and runs the main looper so that setup can finish. Tests that need the
 * service to hold a purchase seed it before calling setUp.
 */
package com.CyreLin.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class BillingHelperTest
{
  // The key PurchaseCreditsActivity gives BillingHelper
  private static final String KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
  /**
   * One purchase record in the JSON form the helper parses: order id, product id and purchase
   * token.
   */
  private static final String PURCHASE = "{\"orderId\":\"1\",\"productId\":\"credits_5\",\"purchaseToken\":\"token\"}";

  /**
   * Kept so that a test can seed a purchase with setPurchase before setup.
   */
  private IInAppBillingService.Stub service;
  private final ArrayList<String> purchased = new ArrayList<>();
  /**
   * Stays null until onSetupFinished runs, so setUp's check fails both when setup reports failure
   * and when it never finishes.
   */
  private Boolean setupResult;
  private BillingHelper billing;

  @Before
  public void bindService()
  {
    Application application = RuntimeEnvironment.getApplication();
    service = BillingServiceBinding.install(application);
    billing = new BillingHelper("Final Flight Colonies", application.getPackageName(), KEY, new BillingHelper.BillingListener()
    {
      @Override
      public void onSetupFinished(boolean success)
      {
        setupResult = success;
      }

      @Override
      public void onPurchased(BillingHelper.SkuDetails skuDetails)
      {
        purchased.add(skuDetails.productId);
      }
    });
  }

  /**
   * Setup finishes on the main looper, so idle must run before the listener's result is checked.
   */
  private void setUp()
  {
    billing.setup(RuntimeEnvironment.getApplication());
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Boolean.TRUE, setupResult);
  }

  @Test
  public void listsTheCoinPacksAndCreditsNoPurchase()
  {
    setUp();

    // The details come back in the order of the requested ids, so index 2 is credits_10. None of
    // them is owned because no purchase was seeded.
    Vector<BillingHelper.SkuDetails> details = billing.querySkuDetails(new ArrayList<>(Arrays.asList("credits_1", "credits_5", "credits_10")));
    assertEquals(3, details.size());
    assertEquals("credits_10", details.get(2).productId);
    assertFalse(details.get(0).owned);

    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // The last two arguments are null and true. With these, the helper starts no purchase screen
    // for the result and reports nothing to onPurchased.
    billing.launchPurchase(activity, 113, "credits_1", null, true);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(purchased.isEmpty());
    assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
  }

  @Test
  public void refusesAPurchaseWhoseSignatureDoesNotVerify()
  {
    // Seeded before setUp, so the service already holds this purchase and its signature when setup
    // runs.
    service.setPurchase(PURCHASE, "c2lnbmF0dXJl");
    setUp();

    // Neither as an owned item nor as the answer of the purchase screen
    assertFalse(billing.isPurchased("credits_5"));
    // The same extras the purchase screen would return with its result. The signature still fails
    // against KEY, so onPurchased is never called.
    Intent result = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", PURCHASE)
      .putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
    billing.handleActivityResult(Activity.RESULT_OK, result);
    assertTrue(purchased.isEmpty());
    assertNotNull(billing.verifySignature(PURCHASE, "c2lnbmF0dXJl"));
  }
}
