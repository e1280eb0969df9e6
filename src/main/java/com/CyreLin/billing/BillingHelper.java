/*
 * Wraps the Play Store in-app billing service, which is reached through an Android service
 * connection. setup binds the service and reports the outcome through
 * BillingListener.onSetupFinished. After that, launchPurchase, consume, querySkuDetails and
 * isPurchased call the remote IInAppBillingService. A purchase result comes back as an activity
 * Intent, and handleActivityResult parses it, checks it with verifySignature against the stored
 * RSA key, records it and reports it via onPurchased. Owned purchases are loaded once, page by
 * page, into the purchases cache, which later lookups and updatePurchase reuse. dispose ends the
 * helper permanently.
 */
package com.CyreLin.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.CyreLin.util.Base64;
import com.CyreLin.util.SynchronizedHashtable;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingHelper
{
  /**
   * Callbacks into the app. onSetupFinished fires from setup's guard branches and from the service
   * connection. onPurchased receives the store details of an item that was bought or is already
   * owned.
   */
  public interface BillingListener
  {
    void onSetupFinished(boolean pSuccess);
    void onPurchased(SkuDetails pSkuDetails);
  }

  private BillingListener listener;

  /**
   * Set as soon as setup gets past its guards, so a repeat setup call reports success without
   * binding again. Only dispose clears it.
   */
  private boolean started;
  /**
   * True only after the connected service has confirmed billing support. Most public calls check
   * this flag.
   */
  private boolean setupDone;
  /**
   * Once dispose sets it, nothing clears it, so setup, launchPurchase and consume refuse to run
   * afterwards.
   */
  private boolean disposed;
  /**
   * Marks the purchases list as loaded. queryPurchases returns early while it is set, and
   * updatePurchase only edits the list while it is set.
   */
  private boolean inventoryQueried;
  /**
   * Null until onServiceConnected, and null again after a disconnect or dispose. isReady checks
   * it, but launchPurchase, consume and querySkuDetails check only setupDone.
   */
  private IInAppBillingService service;
  /**
   * Base64 RSA key used by verifySignature. dispose nulls it, after which every verification
   * returns Missing license.
   */
  private String base64PublicKey;
  private String appName;
  private String packageName;
  private ServiceConnection serviceConnection;
  /**
   * Owned purchases that passed the signature check or are test products. queryPurchases fills it.
   */
  private LinkedList<Purchase> purchases;

  public static class SkuDetails
  {
    public String productId;
    public String price;
    public String title;
    public String description;
    public boolean owned;

    /**
     * Missing JSON fields become empty strings via optString. A title ending in the app name in
     * parentheses loses that suffix. For example, appName Game and title Gems (Game) keep 11 - 4 -
     * 2 = 5 characters, which is Gems with its trailing space.
     */
    public SkuDetails(String pJson, String pAppName) throws JSONException
    {
      JSONObject skuDetailJson = new JSONObject(pJson);
      productId = skuDetailJson.optString("productId");
      price = skuDetailJson.optString("price");
      title = skuDetailJson.optString("title");
      if(title.endsWith("(" + pAppName + ")"))
        title = title.substring(0, title.length() - pAppName.length() - 2);
      description = skuDetailJson.optString("description");
      owned = false; // Set when the details are queried
    }
  }

  private static class Purchase
  {
    public String orderId;
    public String productId;
    public String developerPayload;
    public String token;
    public long purchaseTime;
    public int purchaseState;

    public Purchase(String pPurchaseJson) throws JSONException
    {
      JSONObject purchaseDataJson = new JSONObject(pPurchaseJson);
      orderId = purchaseDataJson.optString("orderId");
      productId = purchaseDataJson.optString("productId");
      purchaseTime = purchaseDataJson.optLong("purchaseTime");
      purchaseState = purchaseDataJson.optInt("purchaseState");
      developerPayload = purchaseDataJson.optString("developerPayload");
      // Uses the token key when it is present, otherwise purchaseToken, otherwise an empty string.
      token = purchaseDataJson.optString("token", purchaseDataJson.optString("purchaseToken"));
    }
  }

  public BillingHelper(String pAppName, String pPackageName, String pBase64PublicKey, BillingListener pListener)
  {
    base64PublicKey = pBase64PublicKey;
    appName = pAppName;
    packageName = pPackageName;
    listener = pListener;
    started = false;
    setupDone = false;
    service = null;
    serviceConnection = null;
    purchases = new LinkedList<Purchase>();
    inventoryQueried = false;
    disposed = false;
  }

  /**
   * Needs both confirmed setup and a live binding. It therefore turns false after
   * onServiceDisconnected, even though setupDone stays true.
   */
  public boolean isReady()
  {
    return setupDone && service != null;
  }

  /**
   * The result always arrives through listener.onSetupFinished. It comes at once from a guard or
   * the availability check, or later from onServiceConnected when the bind completes.
   */
  public void setup(Context pContext)
  {
    if(disposed)
    {
      Log.e("Billing", "Billing already destroyed");
      listener.onSetupFinished(false);
      return;
    }

    // Checked before setupDone, so a call made while the bind is still pending reports true before
    // billing support is confirmed.
    if(started)
    {
      Log.e("Billing", "Billing already started");
      listener.onSetupFinished(true);
      return;
    }

    if(setupDone)
    {
      Log.e("Billing", "Billing already setup");
      listener.onSetupFinished(true);
      return;
    }

    // Starts a fresh, unloaded purchase cache, so the next lookup reloads it from the service.
    purchases = new LinkedList<>();
    inventoryQueried = false;

    // Set before the availability check, so even when no billing service is found, a repeat call
    // takes the already-started branch.
    started = true;
    serviceConnection = new ServiceConnection()
    {
      @Override
      public void onServiceDisconnected(ComponentName pName)
      {
        // Only the binder is dropped. setupDone stays true, so isReady turns false while calls
        // that check only setupDone still proceed.
        service = null;
      }

      @Override
      public void onServiceConnected(ComponentName pName, IBinder pService)
      {
        // After dispose this does nothing, so a connection that arrives late reports nothing.
        if(!disposed)
        {
          service = IInAppBillingService.Stub.asInterface(pService);
          try
          {
            // Any non-zero code leaves setupDone false and reports failure.
            if(service.isBillingSupported(3, packageName, "inapp") != 0)
            {
              Log.e("Billing", "Billing error checking for billing support");
              listener.onSetupFinished(false);
              return;
            }

            setupDone = true;
          }
          catch(RemoteException pException)
          {
            Log.e("Billing", "Billing remote exception while setting up in-app billing : " + pException.toString());
            listener.onSetupFinished(false);
            return;
          }

          Log.i("Billing", "Billing Setup");
          listener.onSetupFinished(true);
        }
      }
    };

    // Targets the Play Store package explicitly. queryIntentServices first checks that such a
    // service exists on the device.
    Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
    serviceIntent.setPackage("com.android.vending");
    List<ResolveInfo> serviceInfo = pContext.getPackageManager().queryIntentServices(serviceIntent, 0);
    if (serviceInfo == null || serviceInfo.isEmpty())
    {
      // In-app billing service unavailable.
      Log.e("Billing", "Billing service unavailable on device.");
      listener.onSetupFinished(false);
    }
    else
    {
      // Nothing is reported here; the listener hears from onServiceConnected.
      pContext.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
  }

  /**
   * A missing RESPONSE_CODE counts as success. An Integer or Long succeeds only when it equals 0,
   * and any other type counts as failure. A Long is cast to int first, which keeps its low 32
   * bits.
   */
  private boolean isResponseOk(Bundle pResponse)
  {
    boolean result = true;
    Object responseCodeValue = pResponse.get("RESPONSE_CODE");
    if (responseCodeValue != null)
    {
      if (responseCodeValue instanceof Integer)
        result = ((Integer)responseCodeValue).intValue() == 0;
      else if (responseCodeValue instanceof Long)
        result = (int)((Long)responseCodeValue).longValue() == 0;
      else
        result = false;
    }
    return result;
  }

  /**
   * Same lookup as isResponseOk, but a missing or unrecognised value yields 0. Every caller uses
   * it only for log text, after isResponseOk has already judged the bundle.
   */
  private int getResponseCode(Bundle pResponse)
  {
    Object responseCodeValue = pResponse.get("RESPONSE_CODE");
    if (responseCodeValue != null)
    {
      if (responseCodeValue instanceof Integer)
        return ((Integer)responseCodeValue).intValue();
      else if (responseCodeValue instanceof Long)
        return (int)((Long)responseCodeValue).longValue();
    }
    return 0;
  }

  // Text for a Google Play billing response code
  private String describeResponse(int pResponseCode)
  {
    // Codes without a case, including 0, fall through to Unknown.
    switch(pResponseCode)
    {
    case 1:
      return "User Cancelled";
    case 3:
      return "Billing unavailable";
    case 4:
      return "Item unavailable";
    case 5:
      return "Developer error";
    case 6:
      return "Result error";
    case 7:
      return "Item already owned";
    case 8:
      return "Item not owned";
    default:
      return "Unknown";
    }
  }

  /**
   * Asks the service for a buy intent and starts it for a result on pActivity under pRequestCode.
   * The activity receives the outcome, and that data Intent is what handleActivityResult reads.
   * Failures are only logged and never reach the listener.
   */
  public void launchPurchase(Activity pActivity, int pRequestCode, String pSku, String pDeveloperPayload, boolean pOfferAlreadyOwned)
  {
    if(disposed)
    {
      Log.e("Billing", "Billing already destroyed");
      return;
    }

    if(!setupDone)
    {
      Log.e("Billing", "Billing not setup");
      return;
    }

    try
    {
      Bundle buyIntentBundle = service.getBuyIntent(3, packageName, pSku, "inapp", pDeveloperPayload);
      if (!isResponseOk(buyIntentBundle))
      {
        // Code 7 is Item already owned. When pOfferAlreadyOwned is set, a fresh details query runs
        // and the item is reported through onPurchased as if just bought, without showing a
        // purchase screen.
        if(pOfferAlreadyOwned && getResponseCode(buyIntentBundle) == 7)
        {
          SkuDetails skuDetails = getSkuDetails(pSku);
          if(skuDetails != null)
          {
            Log.i("Billing", "Item already owned");
            listener.onPurchased(skuDetails);
          }
          else
            Log.e("Billing", "Unknown sku : " + pSku);
        }
        else
          Log.e("Billing", "Purchase failed : " + describeResponse(getResponseCode(buyIntentBundle)));
      }
      else
      {
        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
        if (pendingIntent == null)
          Log.e("Billing", "Failed to create pending buy intent");
        else
          pActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), pRequestCode, new Intent(), 0, 0, 0);
      }
    }
    catch (IntentSender.SendIntentException pSendException)
    {
      Log.e("Billing", "Send intent purchase exception : " + pSendException.toString());
    }
    catch(RemoteException pRemoteException)
    {
      Log.e("Billing", "Remote purchase exception : " + pRemoteException.toString());
    }
  }

  /**
   * Loads the purchase cache on first use and returns the token of the first entry whose productId
   * matches exactly. Returns null when the helper is not ready or nothing matches.
   */
  private String findPurchaseToken(String pSku)
  {
    if(!isReady())
      return null;

    queryPurchases();
    for(Purchase purchase : purchases)
      if(purchase.productId.equals(pSku))
        return purchase.token;
    return null;
  }

  public void consume(String pSku)
  {
    if(disposed)
    {
      Log.e("Billing", "Billing already destroyed");
      return;
    }

    if(!setupDone)
    {
      Log.e("Billing", "Billing not setup");
      return;
    }

    try
    {
      // findPurchaseToken may query the service first. A sku with no cached purchase passes a null
      // token. A non-zero response is only logged.
      int response = service.consumePurchase(3, packageName, findPurchaseToken(pSku));
      if(response != 0)
        Log.e("Billing", "Consume failed : " + describeResponse(response));
    }
    catch(RemoteException pException)
    {
      Log.e("Billing", "Consume remote exception : " + pException.toString());
    }
  }

  /**
   * Returns null when pSignature is a valid SHA1withRSA signature of pSignedData under the stored
   * key, otherwise a short error text. Callers treat any non-null result as a rejection.
   */
  public String verifySignature(String pSignedData, String pSignature)
  {
    String error = null;
    if(pSignedData == null || TextUtils.isEmpty(pSignedData))
      return "Missing signed data";

    if(base64PublicKey == null || TextUtils.isEmpty(base64PublicKey))
      return "Missing license";

    if(pSignature == null || TextUtils.isEmpty(pSignature))
      return "Missing signature";

    // Preset so that a NoSuchAlgorithmException, whose catch block is empty, returns this text.
    error = "No such algorithm";
    try
    {
      // The key is Base64 of an X.509 encoded RSA public key, and the signature is Base64 as well.
      // The data is verified as the string's bytes in the platform default charset.
      byte[] decodedKey = Base64.decode(base64PublicKey);
      KeyFactory keyFactory = KeyFactory.getInstance("RSA");
      PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));

      Signature sig = Signature.getInstance("SHA1withRSA");
      sig.initVerify(publicKey);
      sig.update(pSignedData.getBytes());
      if (!sig.verify(Base64.decode(pSignature)))
        return "Failed to verify signature";

      return null;
    }
    catch (NoSuchAlgorithmException pException)
    {
    }
    catch (InvalidKeyException pException)
    {
      error = "Invalid key";
    }
    catch (SignatureException pException)
    {
      error = "Signature exception";
    }
    catch (Base64.Base64DecoderException pException)
    {
      error = "Base 64 decode exception";
    }
    catch (InvalidKeySpecException pException)
    {
      error = "Invalid key specification";
    }

    return error;
  }

  /**
   * Changes the list only once it holds a full inventory. Before the first load, the purchase is
   * left for that later full query to pick up.
   */
  private void updatePurchase(Purchase pPurchase)
  {
    if(!inventoryQueried)
      return;

    // Removes at most one entry whose productId matches ignoring case, then appends the new entry.
    // The break right after remove stops the for-each before its iterator advances, which would
    // throw ConcurrentModificationException.
    for(Purchase existingPurchase : purchases)
    {
      if(existingPurchase.productId.equalsIgnoreCase(pPurchase.productId))
      {
        purchases.remove(existingPurchase);
        break;
      }
    }

    purchases.add(pPurchase);
  }

  /**
   * Works only after setup and before dispose. It reports through onPurchased only when both the
   * result code and RESPONSE_CODE are OK and the data, signature and parse checks pass. Every
   * other path only logs.
   */
  public void handleActivityResult(int pResultCode, Intent pData)
  {
    if(!setupDone || disposed)
      return;

    if(pData == null)
    {
      Log.e("Billing", "Null purchase response");
      return;
    }

    String purchaseData = pData.getStringExtra("INAPP_PURCHASE_DATA");
    String signature = pData.getStringExtra("INAPP_DATA_SIGNATURE");
    boolean parseError = false;

    String sku = null;
    // Parsed early to learn the sku and whether the JSON is valid. That is used below only when
    // the response was OK.
    if(purchaseData != null)
    {
      try
      {
        Purchase purchase = new Purchase(purchaseData);
        sku = purchase.productId;
      }
      catch(JSONException pException)
      {
        Log.e("Billing", "Parse purchase error : " + pException.toString());
        parseError = true;
      }
    }

    if(pResultCode == Activity.RESULT_OK && isResponseOk(pData.getExtras()))
    {
      if(purchaseData == null)
      {
        Log.e("Billing", "Null purchase data");
      }
      else if(signature == null)
      {
        Log.e("Billing", "Null purchase data signature");
      }
      else if(parseError)
      {
        Log.e("Billing", "Failed to parse purchase data");
      }
      else
      {
        // Test products are not signed
        if((sku == null || !sku.startsWith("android.test.")))
        {
          // A verification failure returns without calling the listener, so the purchase is not
          // reported.
          String signatureError = verifySignature(purchaseData, signature);
          if(signatureError != null)
          {
            Log.e("Billing", "Purchase verification failed : " + signatureError);
            return;
          }

          // Update local state
          try
          {
            // Test products skip this step too, so this path never adds them to the cached list.
            updatePurchase(new Purchase(purchaseData));
          }
          catch(JSONException pException)
          {
            Log.e("Billing", "Parse purchase error : " + pException.toString());
          }
        }

        // Details come from a new service query. If the store returns none, or more than one
        // entry, the purchase is only logged.
        SkuDetails skuDetails = getSkuDetails(sku);
        if(skuDetails != null)
        {
          Log.i("Billing", "Purchase completed : " + sku);
          listener.onPurchased(skuDetails);
        }
        else
          Log.e("Billing", "Purchase completed on unknown item : " + sku);
      }
    }
    else if(pResultCode == Activity.RESULT_OK)
      Log.i("Billing", "Purchase response : " + describeResponse(getResponseCode(pData.getExtras())));
    else
      Log.e("Billing", "Purchase failed : " + describeResponse(getResponseCode(pData.getExtras())));
  }

  /**
   * Wraps querySkuDetails for a single sku and returns null unless exactly one detail comes back.
   */
  public SkuDetails getSkuDetails(String pSku)
  {
    ArrayList<String> skuList = new ArrayList<>();
    skuList.add(pSku);
    Vector<SkuDetails> detailsList = querySkuDetails(skuList);
    if(detailsList == null || detailsList.size() != 1)
      return null;

    return detailsList.firstElement();
  }

  /**
   * Returns details in the order of pSkuList and leaves out ids the store did not describe or
   * whose JSON failed to parse. Returns null when setup is not done, or when the reply is missing,
   * lacks DETAILS_LIST or has a non-OK code.
   */
  public Vector<SkuDetails> querySkuDetails(ArrayList<String> pSkuList)
  {
    if(!setupDone)
    {
      Log.e("Billing", "Billing not setup");
      return null;
    }

    Bundle moreSkusBundle = new Bundle();
    moreSkusBundle.putStringArrayList("ITEM_ID_LIST", pSkuList);

    Bundle skuDetails;
    try
    {
      skuDetails = service.getSkuDetails(3, packageName, "inapp", moreSkusBundle);
    }
    catch (RemoteException pException)
    {
      Log.e("Billing", "Get SKU details remote exception : " + pException.toString());
      skuDetails = null;
    }

    if(skuDetails == null)
    {
      Log.e("Billing", "Get SKU details returned null");
      return null;
    }

    if(!skuDetails.containsKey("DETAILS_LIST"))
    {
      Log.e("Billing", "SKU details does not include DETAILS LIST");
      return null;
    }

    if(!isResponseOk(skuDetails))
    {
      Log.e("Billing", "Get SKU details bundle not successful");
      return null;
    }

    ArrayList<String> detailJsons = skuDetails.getStringArrayList("DETAILS_LIST");
    // Keyed by productId so that results can be put back into request order. A sku repeated in
    // pSkuList yields the same object twice.
    SynchronizedHashtable<String, SkuDetails> detailMap = new SynchronizedHashtable<>();
    SkuDetails details;
    for (String detailJson : detailJsons)
    {
      details = null;
      try
      {
        details = new SkuDetails(detailJson, appName);
      }
      catch(JSONException pException)
      {
        Log.e("Billing", "Get SKU details invalid detail bundle : " + pException.toString());
      }

      if(details != null)
      {
        // isPurchased may start the first full purchase load, so the first details request can
        // make extra service calls.
        if(isPurchased(details.productId))
          details.owned = true;
        detailMap.put(details.productId, details);
      }
    }

    Vector<SkuDetails> result = new Vector<>();
    for(String sku : pSkuList)
      if(detailMap.containsKey(sku))
        result.add(detailMap.get(sku));
    return result;
  }

  /**
   * Loads every owned in-app purchase, page by page, into purchases and returns whether all pages
   * succeeded. Any failure empties the list. Entries that fail the signature check are dropped
   * silently, while test products are kept without a check.
   */
  private boolean queryPurchases()
  {
    if(inventoryQueried)
      return true;

    // Set before loading, so every later call returns true at once, including after a failed load
    // that left the list empty.
    inventoryQueried = true;

    // The start sentinel gets the loop running once and is replaced by a null token on the first
    // request. After that the loop continues while the service returns a non-empty continuation
    // token. For example, start, then t1, then null ends after two pages.
    String continueToken = "start";
    purchases.clear();

    while (continueToken != null && !TextUtils.isEmpty(continueToken))
    {
      boolean firstRequest = continueToken.equals("start");

      try
      {
        if(firstRequest)
          continueToken = null;

        Bundle ownedItems = service.getPurchases(3, packageName, "inapp", continueToken);

        if (!isResponseOk(ownedItems) || !ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST")
          || !ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST") || !ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST"))
        {
          Log.e("Billing", "Unsuccessful get purchases bundle");
          purchases.clear();
          return false;
        }
        else
        {
          // Extract purchase data and signatures from owned items bundle
          ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
          ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
          String signatureError;

          // Keep purchases that are test products or have a valid signature
          for (int i = 0; i < purchaseDataList.size(); ++i)
          {
            try
            {
              Purchase purchase = new Purchase(purchaseDataList.get(i));
              signatureError = null;
              // Ids with the android.test. prefix skip verification and are kept whenever they
              // parse.
              if(purchase.productId == null || !purchase.productId.startsWith("android.test."))
                signatureError = verifySignature(purchaseDataList.get(i), signatureList.get(i));

              if(signatureError == null)
                purchases.add(purchase);
            }
            catch(JSONException pException)
            {
              Log.e("Billing", "Purchase parse exception : " + pException.toString());
            }
          }
          continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
        }
      }
      catch(RemoteException pException)
      {
        Log.e("Billing", "Get purchases remote exception : " + pException.toString());
        purchases.clear();
        return false;
      }
    }

    return true;
  }

  /**
   * Matches productId exactly against the cache, loading it on first use. Returns false when the
   * helper is not ready, and also after a failed load.
   */
  public boolean isPurchased(String pSKU)
  {
    if(!isReady())
      return false;

    queryPurchases();
    for(Purchase purchase : purchases)
      if(purchase.productId.equals(pSKU))
        return true;

    return false;
  }

  /**
   * Dispose the helper.
   */
  public void dispose(Context pContext)
  {
    // Unbinds if a connection was made, then resets state. disposed stays set, so this instance
    // can never be set up again.
    Log.i("Billing", "Billing stopped");

    if (serviceConnection != null)
      pContext.unbindService(serviceConnection);

    // Clearing the key makes verifySignature return Missing license from now on.
    base64PublicKey = null;
    started = false;
    setupDone = false;
    service = null;
    serviceConnection = null;
    disposed = true;
  }
}
