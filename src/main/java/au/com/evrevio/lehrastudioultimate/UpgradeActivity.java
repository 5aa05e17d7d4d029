/*
 * Sells and restores one in-app upgrade through the IapHandler that LehraApp holds. On creation it
 * fetches the product details and price. The buy button starts the purchase flow, or re-fetches
 * the details first if they have not arrived yet. Restore asks the handler for existing purchases,
 * acknowledges purchased ones that are not yet acknowledged, reports pending ones and refreshes
 * the screen. updateUi reads LehraApp.proUnlocked to show either a disabled "Purchased" state or
 * the price. A wait overlay covers billing work and is hidden on each completion or failure path,
 * and view changes go through runOnUiThread so billing callbacks can call these methods.
 */
package au.com.evrevio.lehrastudioultimate;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import au.com.evrevio.iap.IapHandler;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.List;

public class UpgradeActivity extends AppCompatActivity
        implements IapHandler.IapListener {
    /**
     * Only prices[0] is used, for the ultimate product's formatted price; the button reads "Buy -"
     * until fetchPrices answers.
     */
    String[] prices = {"-", "-"};

    /**
     * Stays null until a fetchPrices callback succeeds, which is why the buy button checks it
     * before purchasing.
     */
    ProductDetails ultimateProductDetail;
    ProductDetails studioProductDetail;
    private Button restoreBtn;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_upgrade, menu);
        return true;
    }

    public void onBackPressed(View v) {
        finish();
    }

    public void tapSink(View v){
    }

    public void onTCPressed(View v) {
        startActivity(new Intent(this, TermsActivity.class));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void startPurchase(){
        // Precondition: ultimateProductDetail is non-null, which both callers ensure.
        ProductDetails productDetails = ultimateProductDetail;
        startPurchaseProcess(productDetails);
        // Later hidden by failed() or onPurchaseUpdated when the billing flow reports back.
        setWaitScreen(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_upgrade);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Button buyProBtn = (Button)findViewById(R.id.buyProButton);
        buyProBtn.setOnClickListener(v -> {
            // A failed or unfinished initial fetch leaves this null, so the button re-queries with
            // startPurchase=true and the purchase begins once details arrive.
            if(ultimateProductDetail == null){
                queryProducts(true);
            }else {
                startPurchase();
            }
        });

        restoreBtn = (Button) findViewById(R.id.restoreProButton);
        restoreBtn.setOnClickListener(v -> {
            // Both restore callbacks hide the overlay again.
            setWaitScreen(true);
            getIapHandler().restorePurchase(new IapHandler.IapRestoreListener() {
                @Override
                public void failedToRestore() {
                    alert("There was an issue fetching data from server please try again later.");
                    setWaitScreen(false);
                }

                @Override
                public void onPurchasedProduct(List<? extends Purchase> available) {
                    boolean hasPendingPurchase = false;
                    for (Purchase purchase: available) {
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                            // Acknowledged purchases go straight to handlerPurchaseSuccess;
                            // unacknowledged ones are acknowledged first and handled in the
                            // acknowledgement callback.
                            if (purchase.isAcknowledged()) {
                                getIapHandler().handlerPurchaseSuccess(purchase, UpgradeActivity.this);
                            }else {
                                getIapHandler().acknowledgePurchase(purchase, purchase1 -> getIapHandler().handlerPurchaseSuccess(purchase1, UpgradeActivity.this));
                            }
                        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                            // Pending purchases are not handled, only flagged so the user is told.
                            hasPendingPurchase = true;
                        }
                    }
                    // An empty list means nothing to restore; otherwise updateUi shows whatever
                    // LehraApp.proUnlocked now holds.
                    if (available.size() > 0) {
                        if (hasPendingPurchase) {
                            alert("Your purchase is currently pending. Please try again later.");
                        }
                        updateUi();
                    } else {
                        alert("You don't have any purchase to restore.");
                    }
                    setWaitScreen(false);
                }
            });
        });

        // Fetches without purchasing, so the button label gets the real price.
        queryProducts(false);
    }

    private void queryProducts(boolean startPurchase) {
        getIapHandler().fetchPrices(new IapHandler.IapPriceListener() {

            @Override
            public void onPurchasedProduct(String price, ProductDetails productDetails) {
                // Details and price are stored before updateUi so the label updates, e.g. price
                // "4.99" gives "Buy 4.99".
                ultimateProductDetail = productDetails;
                prices[0] = price;
                updateUi();
                if(startPurchase) {
                    startPurchase();
                }
            }

            @Override
            public void failed() {
                // A failed fetch only hides the overlay; no alert, and the label keeps its last
                // price.
                setWaitScreen(false);
            }
        });
    }

    @Override
    public void failed() {
        // IapListener failure from the purchase flow started in startPurchaseProcess.
        setWaitScreen(false);
    }

    private void startPurchaseProcess(ProductDetails ultimateProductDetails) {
        // The activity serves both as the host of the billing flow and as the listener for
        // onPurchaseUpdated and failed.
        getIapHandler().startPurchase(this, ultimateProductDetails, this);
    }

    /**
     * Assumes we have the purchase.
     */
    private void handlePurchase() {
        runOnUiThread(() -> {
            Button btn = (Button)findViewById(R.id.buyProButton);
            btn.setText("Purchased");
            btn.setEnabled(false);
            setWaitScreen(false);
            restoreBtn.setEnabled(false);
        });
        // Called outside the runnable because updateUi posts its own view changes.
        updateUi();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private SharedPreferences getAppSharedPrefs(){
        // Assumes the application class is LehraApp.
        LehraApp theApplication = (LehraApp) getApplication();
        return theApplication.getAppSharedPref();
    }

    private IapHandler getIapHandler(){
        LehraApp theApplication = (LehraApp) getApplication();
        return theApplication.iapHandler;
    }

    public void updateUi(){
        LehraApp theApplication = (LehraApp) getApplication();
        Button buyButton = (Button)findViewById(R.id.buyProButton);
        // When unlocked, the "Upgraded" preference is written as "true" only if absent, so repeat
        // calls skip the write.
        if (theApplication.proUnlocked) {
            SharedPreferences pref = getAppSharedPrefs();
            String proUpgrade = pref.getString("Upgraded", null);
            if(proUpgrade == null) {
                SharedPreferences.Editor ed = pref.edit();
                ed.putString("Upgraded", "true");
                // commit writes synchronously; its boolean result is ignored.
                ed.commit();
            }
            runOnUiThread(() -> {
                buyButton.setText("Purchased");
                buyButton.setEnabled(false);
                restoreBtn.setVisibility(View.GONE);
                restoreBtn.setEnabled(false);
            });
        } else {
            runOnUiThread(() -> {
                buyButton.setVisibility(View.VISIBLE);
                // prices[0] is read when the runnable runs, not when it is posted.
                buyButton.setText("Buy " + prices[0]);
            });
        }
    }

    void setWaitScreen(boolean set) {
        runOnUiThread(() -> findViewById(R.id.screen_wait).setVisibility(set ? View.VISIBLE : View.GONE));
    }

    void alert(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder bld = new AlertDialog.Builder(UpgradeActivity.this);
                bld.setMessage(message);
                bld.setNeutralButton("OK", null);
                try {
                    // The dialog is skipped once the activity is finishing, and any exception from
                    // show is printed instead of thrown.
                    if (!UpgradeActivity.this.isFinishing()) {
                        bld.create().show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onPurchaseUpdated(Purchase purchase) {
        // handlePurchase marks the button and hides the overlay, then the handler records the
        // purchase, and updateUi runs last to match LehraApp.proUnlocked.
        handlePurchase();
        setWaitScreen(false);
        getIapHandler().handlerPurchaseSuccess(purchase, this);
        updateUi();
    }
}
