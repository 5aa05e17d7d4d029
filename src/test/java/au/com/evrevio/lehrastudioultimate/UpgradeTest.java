/*
 * Drives UpgradeActivity under Robolectric against the billing stub, whose static fields act as
 * the store. A test fills purchases, products, flowPurchase or purchasesResponseCode, opens the
 * screen, clicks a button and checks the result. The stub posts every answer to the main looper,
 * so open and click both idle the looper before any assertion; otherwise no callback would have
 * run yet. Unlocking is checked in the app field, both preference stores and the buy button.
 */
package au.com.evrevio.lehrastudioultimate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    LehraApp app = (LehraApp) RuntimeEnvironment.getApplication();

    /**
     * Static store state survives between tests in the same JVM, so without this reset a purchase
     * from one test would unlock Pro in the next.
     */
    @After
    public void emptyTheStore() {
        BillingClient.purchases.clear();
        BillingClient.products.clear();
        BillingClient.flowPurchase = null;
        BillingClient.purchasesResponseCode = BillingClient.BillingResponseCode.OK;
    }

    /**
     * setup takes the activity through to resumed; the idle then runs the connection and query
     * answers that the stub posted meanwhile.
     */
    UpgradeActivity open() {
        UpgradeActivity upgrade = Robolectric.buildActivity(UpgradeActivity.class).setup().get();
        idle();
        return upgrade;
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void click(UpgradeActivity upgrade, int id) {
        upgrade.findViewById(id).performClick();
        idle();
    }

    String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Every purchase built here shares the token "token", so the stub's acknowledgePurchase marks
     * every held purchase with that token at once.
     */
    Purchase pro(int state, boolean acknowledged) {
        return new Purchase(app.iapHandler.getProId(), state, acknowledged, "token");
    }

    void assertUnlocked(UpgradeActivity upgrade) {
        assertTrue(app.proUnlocked);
        assertTrue(app.getSharedPreferences("settings.xml", 0).getBoolean("ProUnlocked", false));
        assertEquals("true", app.getAppSharedPref().getString("Upgraded", null));
        Button buy = upgrade.findViewById(R.id.buyProButton);
        assertEquals("Purchased", buy.getText().toString());
        assertFalse(buy.isEnabled());
    }

    @Test
    public void anUnpaidStoreSellsAndRestoresNothing() {
        UpgradeActivity upgrade = open();
        click(upgrade, R.id.buyProButton);
        assertFalse(app.proUnlocked);
        assertEquals(View.GONE, upgrade.findViewById(R.id.screen_wait).getVisibility());

        click(upgrade, R.id.restoreProButton);
        assertEquals("You don't have any purchase to restore.", alert());
        assertFalse(app.proUnlocked);
    }

    @Test
    public void aPurchaseUnlocksProAndIsSaved() {
        // The product is listed before open so the details query finds it; its price gives the
        // button text "Buy $4.99".
        BillingClient.products.add(new ProductDetails(app.iapHandler.getProId(), "$4.99"));
        Purchase bought = pro(Purchase.PurchaseState.PURCHASED, false);
        // launchBillingFlow takes this purchase once, adds it to the held purchases and reports it
        // as OK, so the acknowledgement can find it by token.
        BillingClient.flowPurchase = bought;
        UpgradeActivity upgrade = open();
        assertEquals("Buy $4.99", ((Button) upgrade.findViewById(R.id.buyProButton)).getText().toString());

        click(upgrade, R.id.buyProButton);
        assertTrue(bought.isAcknowledged());
        assertUnlocked(upgrade);
        assertEquals(View.GONE, upgrade.findViewById(R.id.screen_wait).getVisibility());
    }

    @Test
    public void aFailedOrPendingRestoreUnlocksNothing() {
        UpgradeActivity upgrade = open();
        // Set after open has drained its answers, so only the restore's query is answered with
        // ERROR.
        BillingClient.purchasesResponseCode = BillingClient.BillingResponseCode.ERROR;
        click(upgrade, R.id.restoreProButton);
        assertEquals("There was an issue fetching data from server please try again later.", alert());

        BillingClient.purchasesResponseCode = BillingClient.BillingResponseCode.OK;
        BillingClient.purchases.add(pro(Purchase.PurchaseState.PENDING, false));
        click(upgrade, R.id.restoreProButton);
        assertEquals("Your purchase is currently pending. Please try again later.", alert());
        assertFalse(app.proUnlocked);
    }

    @Test
    public void restoringAnAcknowledgedPurchaseUnlocksPro() {
        // Added before the query, which copies the held list at the moment it is called.
        BillingClient.purchases.add(pro(Purchase.PurchaseState.PURCHASED, true));
        UpgradeActivity upgrade = open();
        click(upgrade, R.id.restoreProButton);
        assertUnlocked(upgrade);
    }

    @Test
    public void restoringAnUnacknowledgedPurchaseAcknowledgesItAndUnlocksPro() {
        Purchase held = pro(Purchase.PurchaseState.PURCHASED, false);
        BillingClient.purchases.add(held);
        UpgradeActivity upgrade = open();
        click(upgrade, R.id.restoreProButton);
        assertTrue(held.isAcknowledged());
        assertTrue(app.proUnlocked);
        assertTrue(app.getSharedPreferences("settings.xml", 0).getBoolean("ProUnlocked", false));
    }

    @Test
    public void theTermsScreenOpensFromTheUpgradeScreen() {
        UpgradeActivity upgrade = open();
        upgrade.onTCPressed(null);
        assertEquals(TermsActivity.class.getName(), shadowOf(upgrade).getNextStartedActivity().getComponent().getClassName());
    }
}
