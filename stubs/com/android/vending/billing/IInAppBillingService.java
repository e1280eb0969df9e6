// Stand-in for com.android.vending.billing.IInAppBillingService, the in-app billing service of the Play Store
// app, which can't be had here. Stub is the service itself, held in this process: it lists the products
// asked for and answers unpaid, always. It takes no payment, makes no purchase and signs nothing; the only
// owned purchases it reports are those a test hands it through setPurchase, with whatever signature the test
// gives. A test binds it to the BIND intent itself (see the billing tests).
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface
{
  int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

  Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

  Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
    throws RemoteException;

  Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
    throws RemoteException;

  int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

  class Stub extends Binder implements IInAppBillingService
  {
    // Billing response codes: 0 OK, 3 billing unavailable, 8 item not owned.
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final ArrayList<String> purchaseData = new ArrayList<>();
    private final ArrayList<String> signatures = new ArrayList<>();

    public static IInAppBillingService asInterface(IBinder binder)
    {
      // A binder from another process gives null here, where the generated AIDL Stub wraps it in a
      // proxy; only an in-process Stub is recognized.
      return binder instanceof IInAppBillingService ? (IInAppBillingService) binder : null;
    }

    @Override
    public IBinder asBinder()
    {
      return this;
    }

    /**
     * For tests only: from now on getPurchases reports this purchase (JSON with productId and
     * purchaseToken) as owned, with the given signature, until it is consumed.
     */
    public synchronized void setPurchase(String purchaseJson, String signature)
    {
      purchaseData.add(purchaseJson);
      signatures.add(signature);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type)
    {
      // Ignores packageName and answers unavailable for "subs", which the real service supports.
      return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    /**
     * Every product asked for is listed, titled with its id. There is no store here, so there is
     * no price to show.
     */
    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
    {
      ArrayList<String> details = new ArrayList<>();
      ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
      if(skus != null)
      {
        for(String sku : skus)
        {
          try
          {
            // Lists every id asked for, even ids no store knows, and leaves out
            // price_amount_micros and price_currency_code, which real details carry.
            details.add(new JSONObject().put("productId", sku).put("type", type).put("price", "n/a")
              .put("title", sku).put("description", "").toString());
          }
          catch(JSONException e)
          {
            throw new IllegalStateException(e);
          }
        }
      }

      Bundle result = new Bundle();
      result.putInt("RESPONSE_CODE", RESULT_OK);
      result.putStringArrayList("DETAILS_LIST", details);
      return result;
    }

    /** Nothing can be paid for here. */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
    {
      Bundle result = new Bundle();
      result.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
      return result;
    }

    /**
     * Ignores type and continuationToken and never sets INAPP_CONTINUATION_TOKEN, so all owned
     * purchases come back in one page.
     */
    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
    {
      ArrayList<String> items = new ArrayList<>();
      for(String data : purchaseData)
        items.add(readField(data, "productId"));

      Bundle result = new Bundle();
      result.putInt("RESPONSE_CODE", RESULT_OK);
      result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
      result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(purchaseData));
      result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(signatures));
      return result;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken)
    {
      for(int i = 0; i < purchaseData.size(); i++)
      {
        if(purchaseToken != null && purchaseToken.equals(readField(purchaseData.get(i), "purchaseToken")))
        {
          purchaseData.remove(i);
          signatures.remove(i);
          return RESULT_OK;
        }
      }
      return RESULT_ITEM_NOT_OWNED;
    }

    private static String readField(String json, String name)
    {
      try
      {
        return new JSONObject(json).optString(name);
      }
      catch(JSONException e)
      {
        return "";
      }
    }
  }
}
