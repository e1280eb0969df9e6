/*
 * Registers a service component for the in-app billing BIND action with Robolectric's package
 * manager, so that resolving the intent finds it. It then maps a bindService call for that intent
 * to a new IInAppBillingService.Stub. The stub is returned so that a test can seed purchases on
 * it.
 */
package com.CyreLin.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.android.vending.billing.IInAppBillingService;

import org.robolectric.shadows.ShadowPackageManager;

/**
 * Puts the billing service stand-in where the Play Store app would offer it: BillingHelper finds it
 * for the BIND intent and binds to it.
 */
public final class BillingServiceBinding
{
  private static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";

  private BillingServiceBinding()
  {
  }

  public static IInAppBillingService.Stub install(Application application)
  {
    // The package and class under which the component is registered. The bind intent below carries
    // the same package.
    ComponentName name = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
    ShadowPackageManager packageManager = shadowOf(application.getPackageManager());
    packageManager.addServiceIfNotPresent(name);
    // Without this filter, resolving the BIND intent would find no service.
    packageManager.addIntentFilterForService(name, new IntentFilter(BIND));

    IInAppBillingService.Stub service = new IInAppBillingService.Stub();
    // Only a bind intent that matches this one, both action and package, receives the returned
    // stub.
    shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
      new Intent(BIND).setPackage("com.android.vending"), name, service);
    return service;
  }
}
