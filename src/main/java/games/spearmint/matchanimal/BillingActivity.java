/*
 * Connects to Google Play Billing when the activity is created; once setup succeeds it queries
 * details for every catalogue product in mIProducts, builds a price string and schedules a restore
 * five seconds later. startPurchase finds the matching ProductDetails and launches the billing
 * flow, and its result arrives in onPurchasesUpdated. onPurchasesUpdated and restorePurchases pass
 * each purchased product to handlePurchase, which sends the purchase JSON to the native engine and
 * may turn ads off. acknowledgePurchase consumes or acknowledges a purchase token and, for a new
 * purchase, logs its price to analytics. mProductDetails stays null until the query succeeds, and
 * purchase and restore requests alert until then.
 */
package games.spearmint.matchanimal;

import android.os.Bundle;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.firebase.analytics.FirebaseAnalytics;

import games.spearmint.ads.AdsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.axmol.lib.AxmolEngine;

public abstract class BillingActivity extends GameActivity implements PurchasesUpdatedListener {

    /**
     * Built in onCreate, which must run before any other method here uses it.
     */
    private BillingClient mBillingClient = null;
    /**
     * Null until the first successful product query; startPurchase and restorePurchases treat null
     * as "not ready" and alert the user.
     */
    private List<ProductDetails> mProductDetails = null;
    /**
     * Product id and formatted price pairs joined by '&', for example
     * "coins_a:$1.99&coins_b:$4.99". It is empty until the query succeeds and is returned by
     * getLocalizedPrice.
     */
    private String mLocalizedPrice = "";
    /**
     * Re-entry guard for restorePurchases. It is set on entry and cleared 5 seconds later, so
     * further calls within that window return at once.
     */
    boolean mRestoringPurchase = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setListener(this) sends purchase results to onPurchasesUpdated, and enabling pending
        // one-time purchases lets PENDING states reach that method, where they raise an alert.
        mBillingClient = BillingClient.newBuilder(this).setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // The product query starts only on an OK setup. Any other result leaves
                // mProductDetails null, so startPurchase alerts Err1.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryItems();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    private void queryItems() {
        // Every catalogue sku is queried as an in-app product, and skus the store does not know
        // are simply absent from the returned list.
        List<QueryProductDetailsParams.Product> queryList = new ArrayList<>();
        for (IProduct iProduct : mIProducts) {
            QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(iProduct.sku).setProductType(BillingClient.ProductType.INAPP).build();
            queryList.add(product);
        }
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder().setProductList(queryList).build();
        mBillingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsList) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // Each successful query replaces the stored details and rebuilds the price string
                // from an empty start.
                mProductDetails = productDetailsList;
                mLocalizedPrice = "";
                for (ProductDetails productDetails : productDetailsList) {
                    // requireNonNull throws a NullPointerException for a product that has no
                    // one-time offer details.
                    mLocalizedPrice += productDetails.getProductId() + ":" +
                            Objects.requireNonNull(productDetails.getOneTimePurchaseOfferDetails()).
                                    getFormattedPrice() + "&";
                }
                // Drop the trailing separator
                if (mLocalizedPrice.length() > 10) {
                    // Removes the final '&', so "coins_a:$1.99&" becomes "coins_a:$1.99".
                    mLocalizedPrice = mLocalizedPrice.substring(0, mLocalizedPrice.length() - 1);
                }
                // The restore runs 5 seconds after the details arrive. It is skipped if the
                // activity has been destroyed or the details have been cleared by then.
                runDelayed(() -> {
                    if (!isDestroyed() && mProductDetails != null) {
                        restorePurchases();
                    }
                }, 5000L);
            }
        });
    }

    @Override
    public String getLocalizedPrice() {
        return mLocalizedPrice;
    }

    @Override
    public void startPurchase(String skuId) {
        // Passes the current Unix time in seconds to the engine on its GL thread before any
        // purchase checks run.
        AxmolEngine.runOnGLThread(() ->
                JniManager.handleOutsideAppClick(System.currentTimeMillis() / 1000L));
        run(() -> {
            // Err1 means the product details are not loaded yet; Err2 below means the sku is not
            // among the loaded details. Skus are matched without regard to case.
            if (mProductDetails == null) {
                alert("Unable to complete your purchase! Err1");
                return;
            }
            ProductDetails productDetails = null;
            for (ProductDetails pd : mProductDetails) {
                if (pd.getProductId().equalsIgnoreCase(skuId)) {
                    productDetails = pd;
                    break;
                }
            }
            if (productDetails == null) {
                alert("Unable to complete your purchase! Err2");
                return;
            }
            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                    Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .build()
                    );
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList).build();
            // The outcome is not returned here; it arrives later in onPurchasesUpdated.
            mBillingClient.launchBillingFlow(this, billingFlowParams);
        });
    }

    @Override
    public void restorePurchases() {
        run(() -> {
            if (mRestoringPurchase) {
                return;
            }
            mRestoringPurchase = true;
            // The flag clears after 5 seconds whether or not the purchase query has answered, and
            // it also stays set when the null-details check below returns early.
            runDelayed(() -> mRestoringPurchase = false, 5000L);
            if (mProductDetails == null) {
                alert("Unable to restore your purchase!");
                return;
            }
            mBillingClient.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build(),
                    (billingResult, purchases) -> {
                        // Only PURCHASED entries are handled. A purchase that covers several
                        // products calls handlePurchase once per product id, each time with the
                        // same original JSON and with the consumable flag taken from the
                        // catalogue.
                        for (Purchase purchase : purchases) {
                            if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                List<String> products = purchase.getProducts();
                                for (String productId : products) {
                                    IProduct iProduct = getIProduct(productId);
                                    handlePurchase(productId, purchase.getOriginalJson(), iProduct.consumable);
                                }
                            }
                        }
                    });
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // A cancel ends silently, and an already-owned item points the user to restore instead of
        // retrying.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            return;
        }
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            alert("Already purchased! Please try restore purchase!");
            return;
        }
        if (purchases != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // i is incremented only for PURCHASED entries, so pending ones take no delay slot. For
            // [PENDING, PURCHASED, PURCHASED] the handling is delayed by 1000 ms and 2000 ms.
            int i = 0;
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    alert("Your purchase isn't completed successfully. Please try restore purchase after sometime.");
                    continue;
                }
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    continue;
                }
                // Stagger handling of multiple purchases one second apart
                runDelayed(() -> {
                    List<String> products = purchase.getProducts();
                    for (String productId : products) {
                        IProduct iProduct = getIProduct(productId);
                        handlePurchase(productId, purchase.getOriginalJson(), iProduct.consumable);
                    }
                }, ++i * 1000L);
            }
            return;
        }
        // Reached for any other response code, or for OK with a null purchase list, and shows the
        // numeric code.
        alert("Unable to complete your purchase! BillingResponseCode:" + billingResult.getResponseCode());
    }

    /**
     * Consumes consumable products, which lets them be bought again, and acknowledges the rest;
     * both result callbacks are empty. When isRestoringPurchase is true it stops after that step,
     * so price analytics are logged only for new purchases. The sku lookup here is case-sensitive,
     * unlike the one in startPurchase.
     */
    @Override
    public void acknowledgePurchase(String purchaseToken, String skuId, boolean isRestoringPurchase) {
        run(() -> {
            IProduct iProduct = getIProduct(skuId);
            if (iProduct.consumable) {
                ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
                mBillingClient.consumeAsync(consumeParams, (consumeResult, consumeToken) -> {
                });
            } else {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build();
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, result -> {
                });
            }
            if (isRestoringPurchase) {
                return;
            }
            ProductDetails productDetails = null;
            for (ProductDetails pd : mProductDetails) {
                if (pd.getProductId().equals(skuId)) {
                    productDetails = pd;
                    break;
                }
            }
            if (productDetails == null) {
                return;
            }
            String currencyCode = Objects.requireNonNull(productDetails.getOneTimePurchaseOfferDetails())
                    .getPriceCurrencyCode();
            long price = productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
            // Prices are stored in micros, so 1990000 becomes 1.99.
            double priceD = price / 1000000.0;
            AdjustManager.trackRevenueEvent("YOUR_ADJUST_REVENUE_EVENT_TOKEN", priceD, currencyCode);
            Bundle purchaseBundle = new Bundle();
            purchaseBundle.putDouble(FirebaseAnalytics.Param.VALUE, priceD);
            purchaseBundle.putString(FirebaseAnalytics.Param.CURRENCY, currencyCode);
            FirebaseManager.trackEvent("gplay_purchase", purchaseBundle);
            // The same bundle of value and currency is logged under two event names.
            FirebaseManager.trackEvent("iap_proxy1", purchaseBundle);
        });
    }

    /**
     * Does nothing once the activity is destroyed. Otherwise it sends the JSON and consumable flag
     * to the engine on the GL thread, then turns ads off for any non-consumable product, or for a
     * "Remove Ads" or "VIP" type product (case ignored) even if it is consumable.
     */
    private void handlePurchase(String productId, String originalJson, boolean consumable) {
        if (isDestroyed()) {
            return;
        }
        IProduct iProduct = getIProduct(productId);
        AxmolEngine.runOnGLThread(() -> JniManager.handlePurchase(originalJson, consumable));
        if (!consumable || iProduct.type.equalsIgnoreCase("Remove Ads") || iProduct.type.equalsIgnoreCase("VIP")) {
            AdsManager.setAdsEnabled(false);
        }
    }
}
