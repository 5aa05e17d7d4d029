/*
 * Stand-in for Google Play Billing (com.android.billingclient), which no registry here serves:
 * only the members that IapHandler and UpgradeActivity call.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
