// Stand-in for Google Play Billing's client: a store whose catalogue and owned purchases are the
// static settings below. No purchase is ever completed: launchBillingFlow answers USER_CANCELED.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A store kept in static lists that answers each call later on the main looper. Unlike Play
 * Billing, it contacts no store, never completes a purchase and ignores the context. Prices are
 * formatted with the JVM's default locale.
 */
public class BillingClient {
    private static final String TAG = "Billing";
    private static final Map<String, ProductDetails> catalogue = new LinkedHashMap<>();
    private static final List<Purchase> owned = new ArrayList<>();

    private final PurchasesUpdatedListener purchasesListener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
    }

    private BillingClient(Builder builder) {
        this.purchasesListener = builder.listener;
    }

    // Setting (tests / launcher only): puts a one-time product in the store's catalogue.
    public static synchronized void addStoreProduct(String productId, long priceMicros, String currencyCode) {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(Currency.getInstance(currencyCode));
        String formatted = format.format(priceMicros / 1_000_000.0);
        catalogue.put(productId, new ProductDetails(productId, formatted, currencyCode, priceMicros));
    }

    // Setting (tests / launcher only): makes the store report this purchase as owned.
    public static synchronized void addOwnedPurchase(Purchase purchase) {
        owned.add(purchase);
    }

    // Setting (tests / launcher only): empties the catalogue and the owned purchases.
    public static synchronized void reset() {
        catalogue.clear();
        owned.clear();
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    public void startConnection(BillingClientStateListener listener) {
        Log.i(TAG, "startConnection");
        // Setup reports OK every time, whereas Play Billing can fail or disconnect.
        handler.post(() -> listener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<String> ids = new ArrayList<>();
        List<ProductDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (QueryProductDetailsParams.Product product : params.productList) {
                ids.add(product.productId);
                ProductDetails details = catalogue.get(product.productId);
                if (details != null) {
                    found.add(details);
                }
            }
        }
        Log.i(TAG, ("queryProductDetailsAsync " + String.join(" ", ids)).trim());
        handler.post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK), found));
    }

    // The store completes no purchase: the purchases listener hears USER_CANCELED.
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        List<String> ids = new ArrayList<>();
        for (BillingFlowParams.ProductDetailsParams p : params.productDetailsParamsList) {
            ids.add(p.productDetails.getProductId());
        }
        Log.i(TAG, "launchBillingFlow " + String.join(" ", ids));
        if (purchasesListener != null) {
            handler.post(() -> purchasesListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        }
        return result(BillingResponseCode.OK);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> purchases;
        synchronized (BillingClient.class) {
            purchases = new ArrayList<>(owned);
        }
        Log.i(TAG, "queryPurchasesAsync " + params.productType);
        handler.post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), purchases));
    }

    // A consumed purchase is no longer owned.
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        String token = params.purchaseToken;
        synchronized (BillingClient.class) {
            owned.removeIf(p -> token != null && token.equals(p.getPurchaseToken()));
        }
        Log.i(TAG, "consumeAsync " + token);
        handler.post(() -> listener.onConsumeResponse(result(BillingResponseCode.OK), token));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Log.i(TAG, "acknowledgePurchase " + params.purchaseToken);
        // The purchase is only logged, not marked as acknowledged, so later queries return it
        // unchanged.
        handler.post(() -> listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK)));
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            // Ignores its argument; this stub neither enables nor reports pending purchases
            // itself.
            return this;
        }

        public BillingClient build() {
            return new BillingClient(this);
        }
    }
}
