/*
 * Drives PlatformActivity and JniManager under Robolectric against the stub billing, ad, analytics
 * and Firestore classes, then checks what those classes logged. Each test starts with four
 * products in the store, starts the activity through the GameTestBase helpers and advances time
 * with runFor. Purchase updates are fed straight into onPurchasesUpdated. The checks cover the
 * handlePurchase calls logged by ShadowJniManager, the Billing calls, the alert dialogs shown and
 * the events that reach Adjust, Firebase and Firestore.
 */
package games.spearmint.matchanimal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import games.spearmint.ads.AdsManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Purchases, analytics events and saved data. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseEventsTest extends GameTestBase {

    /** The store sells the catalogue's products at their catalogue prices. */
    @Before
    public void stockStore() {
        // Prices are in micros: 990000 becomes 0.99 USD, which the stub formats as "$0.99", as
        // getLocalPrice later shows.
        BillingClient.addStoreProduct("coins_small", 990000, "USD");
        BillingClient.addStoreProduct("coins_large", 4990000, "USD");
        BillingClient.addStoreProduct("remove_ads", 2990000, "USD");
        BillingClient.addStoreProduct("vip_pass", 9990000, "USD");
    }

    /**
     * For example, purchase("coins_small", 0) gives
     * {"productId":"coins_small","purchaseToken":"tok-coins_small","purchaseState":0}. The tests
     * use state 0 for a completed purchase and 4 for a pending one, and the acknowledge calls
     * reuse the "tok-" token.
     */
    private static String purchase(String productId, int state) {
        return "{\"productId\":\"" + productId + "\",\"purchaseToken\":\"tok-" + productId
                + "\",\"purchaseState\":" + state + "}";
    }

    /** Play Billing reporting a purchase update to the activity. */
    private void storeUpdate(int responseCode, String... purchaseJsons) throws JSONException {
        List<Purchase> purchases = new ArrayList<>();
        for (String json : purchaseJsons) {
            purchases.add(new Purchase(json, "signature"));
        }
        // Calls the activity's listener directly, because the stub BillingClient only ever reports
        // USER_CANCELED.
        activity.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(responseCode).build(), purchases);
    }

    private static List<String> adjustEvents() {
        // Keeps only trackEvent lines, so initSdk and lifecycle entries under the same tag are
        // left out.
        return logs("Adjust").stream().filter(m -> m.startsWith("trackEvent ")).collect(Collectors.toList());
    }

    private static List<String> handledPurchases() {
        return logs("JniManager").stream().filter(m -> m.startsWith("handlePurchase ")).collect(Collectors.toList());
    }

    /** Asks for the banner as the game does; true when it is shown (auto refresh restarted). */
    private static boolean bannerShows() {
        // Comparing against the earlier count means refreshes started during startup don't count
        // as the banner showing.
        long before = count("MAX", "startAutoRefresh MAX_BANNER_AD_UNIT_ID");
        JniManager.showBannerAd();
        runFor(1);
        return count("MAX", "startAutoRefresh MAX_BANNER_AD_UNIT_ID") > before;
    }

    @Test
    public void purchaseIsLaunchedHandledAndSettled() throws JSONException {
        startWithAds();
        assertEquals("coins_small:$0.99&coins_large:$4.99&remove_ads:$2.99&vip_pass:$9.99",
                JniManager.getLocalPrice());

        JniManager.startPurchase("coins_small");
        runFor(1);
        assertTrue(logs("Billing").contains("launchBillingFlow coins_small"));
        List<String> order = new ArrayList<>();
        // Collects the two calls in log order to prove that the outside-click notice reaches the
        // game before the billing flow opens.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.startsWith("handleOutsideAppClick ") || item.msg.startsWith("launchBillingFlow ")) {
                order.add(item.msg.split(" ")[0]);
            }
        }
        assertEquals(Arrays.asList("handleOutsideAppClick", "launchBillingFlow"), order);
        // The stand-in store answers USER_CANCELED: nothing happens.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, handledPurchases().size());

        // The game hears of the purchase 1 s after the store's update.
        storeUpdate(BillingResponseCode.OK, purchase("coins_small", 0));
        // With no time advanced the purchase is still undelivered, which shows the delivery is
        // delayed, not immediate.
        runFor(0);
        assertEquals(0, handledPurchases().size());
        runFor(1);
        assertEquals(Arrays.asList("handlePurchase " + purchase("coins_small", 0) + " true"), handledPurchases());

        // A consumable bought outside a restore is consumed, not acknowledged. Its 990000 micros
        // are reported as 0.99 USD revenue to Adjust and to both Firebase events.
        JniManager.acknowledgePurchase("tok-coins_small", "coins_small", false);
        runFor(1);
        assertTrue(logs("Billing").contains("consumeAsync tok-coins_small"));
        assertFalse(logs("Billing").contains("acknowledgePurchase tok-coins_small"));
        assertEquals(Arrays.asList("trackEvent YOUR_ADJUST_REVENUE_EVENT_TOKEN revenue=0.99 USD"), adjustEvents());
        assertTrue(logs("FirebaseAnalytics").contains("logEvent gplay_purchase {currency=USD, value=0.99}"));
        assertTrue(logs("FirebaseAnalytics").contains("logEvent iap_proxy1 {currency=USD, value=0.99}"));
    }

    @Test
    public void restorePurchaseRedeliversOwnedPurchases() throws JSONException {
        // The store owns one completed and one pending purchase. Only the completed one is
        // expected back.
        BillingClient.addOwnedPurchase(new Purchase(purchase("remove_ads", 0), "signature"));
        BillingClient.addOwnedPurchase(new Purchase(purchase("coins_large", 4), "signature"));
        start();
        JniManager.restorePurchase();
        runFor(1);
        // A second restore within 5 s is ignored; the pending purchase is not delivered.
        JniManager.restorePurchase();
        runFor(1);
        // A restored purchase reaches handlePurchase with false, where a fresh purchase gets true.
        assertEquals(Arrays.asList("handlePurchase " + purchase("remove_ads", 0) + " false"), handledPurchases());
    }

    @Test
    public void alertsForMissingDetailsUnknownProductOwnedPendingAndFailure() throws JSONException {
        // The activity is only created here, so the purchase and restore below run before the
        // product details can have arrived.
        controller = Robolectric.buildActivity(PlatformActivity.class).create();
        activity = controller.get();
        // Before the store has answered with the product details.
        JniManager.startPurchase("coins_small");
        JniManager.restorePurchase();
        controller.start().postCreate(null).resume().visible();
        runFor(1);
        // The product is not in the catalogue, which gives the Err2 alert.
        JniManager.startPurchase("gems");
        runFor(1);
        storeUpdate(BillingResponseCode.ITEM_ALREADY_OWNED);
        storeUpdate(BillingResponseCode.OK, purchase("coins_small", 4));
        storeUpdate(BillingResponseCode.ERROR);
        // Two seconds let every delayed alert be shown.
        runFor(2);

        List<String> alerts = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            alerts.add(shadowOf((AlertDialog) dialog).getMessage().toString());
        }
        // The alerts appear in the order of the calls: missing details, failed restore, unknown
        // product, already owned, pending state, then the raw code 6 for ERROR.
        assertEquals(Arrays.asList(
                "Unable to complete your purchase! Err1",
                "Unable to restore your purchase!",
                "Unable to complete your purchase! Err2",
                "Already purchased! Please try restore purchase!",
                "Your purchase isn't completed successfully. Please try restore purchase after sometime.",
                "Unable to complete your purchase! BillingResponseCode:6"), alerts);
        // No case reaches the billing flow, and no purchase is handed to the game.
        assertFalse(logs("Billing").toString().contains("launchBillingFlow"));
        assertEquals(0, handledPurchases().size());
    }

    @Test
    public void nonConsumableIsAcknowledgedWithoutRevenueWhileRestoring() {
        startWithAds();
        // The native game passes (token, product, restoring) in JniManager's three slots.
        JniManager.acknowledgePurchase("tok-remove_ads", "remove_ads", true);
        runFor(1);
        assertTrue(logs("Billing").contains("acknowledgePurchase tok-remove_ads"));
        assertFalse(logs("Billing").contains("consumeAsync tok-remove_ads"));
        assertEquals(0, adjustEvents().size());
        assertFalse(logs("FirebaseAnalytics").toString().contains("gplay_purchase"));
    }

    @Test
    public void adsGoOffForNonConsumablesAndVipButNotForCoins() throws JSONException {
        startWithAds();
        // A coins purchase leaves the banner working.
        storeUpdate(BillingResponseCode.OK, purchase("coins_small", 0));
        runFor(1);
        assertTrue(bannerShows());

        long bannerStops = count("MAX", "stopAutoRefresh MAX_BANNER_AD_UNIT_ID");
        // Buying remove_ads stops the banner's auto refresh exactly once and keeps later requests
        // from showing it.
        storeUpdate(BillingResponseCode.OK, purchase("remove_ads", 0));
        runFor(1);
        assertEquals(bannerStops + 1, count("MAX", "stopAutoRefresh MAX_BANNER_AD_UNIT_ID"));
        assertFalse(bannerShows());
        // The availability check still reports true and rewarded video still plays, while
        // interstitials are suppressed.
        assertTrue(JniManager.isAdAvailable(1));
        JniManager.showInterstitialAd();
        runFor(1);
        assertFalse(logs("MAX").contains("showAd MAX_INTERSTITIAL_AD_UNIT_ID"));
        JniManager.showRewardedVideo("level_end", "coins");
        runFor(1);
        assertTrue(logs("MAX").contains("showAd MAX_REWARDED_AD_UNIT_ID level_end"));

        // Ads are switched back on, so the VIP purchase is shown to turn the banner off by itself.
        AdsManager.setAdsEnabled(true);
        storeUpdate(BillingResponseCode.OK, purchase("vip_pass", 0));
        runFor(1);
        assertFalse(bannerShows());
    }

    @Test
    public void removeAdsRestoredBeforeTheAdsStartKeepsTheBannerOff() throws JSONException {
        BillingClient.addOwnedPurchase(new Purchase(purchase("remove_ads", 0), "signature"));
        start();
        // The activity restores the owned purchase on its own 5 s after the product details arrive.
        runFor(6);
        assertEquals(Arrays.asList("handlePurchase " + purchase("remove_ads", 0) + " false"), handledPurchases());
        // Starting the ads after the restore must not bring the banner back.
        JniManager.loadAds(1, true, false);
        runFor(5);
        assertFalse(bannerShows());
    }

    @Test
    public void eventsAreQueuedUntilFirebaseStartsThenSentToAdjustAndFirebase() {
        start();
        // Only flat values reach Firebase, shown in key order. The nested stats object and the
        // stars array are dropped.
        JniManager.trackEvent("level_10_completed",
                "{\"level\":10,\"world\":\"forest\",\"score\":1.5,\"won\":true,\"stats\":{\"moves\":3},\"stars\":[1,2]}");
        runFor(1);
        // The event is held in a queue, so nothing reaches Adjust before loadAds starts Firebase.
        assertEquals(0, adjustEvents().size());
        JniManager.loadAds(1, true, false);
        runFor(5);
        assertTrue(logs("FirebaseAnalytics").contains(
                "logEvent level_10_completed {level=10, score=1.5, won=true, world=forest}"));

        JniManager.trackEvent("iap_purchase", "");
        JniManager.trackEvent("fs_ad_view_20", "");
        runFor(1);
        assertTrue(logs("FirebaseAnalytics").contains("logEvent iap_purchase {}"));
        // Three Adjust events arrive, all after the queue is released.
        assertEquals(Arrays.asList("trackEvent b8ollk", "trackEvent pm1zqh", "trackEvent aseu5p"), adjustEvents());
    }

    @Test
    public void everyFifthLevelAndInterstitialViewGoesToAdjust() {
        startWithAds();
        // Level 5 is a multiple of 5 and produces an Adjust event. Level 6 is not and produces
        // none.
        JniManager.trackEvent("level_completed", "{\"level\":5}");
        JniManager.trackEvent("level_completed", "{\"level\":6}");
        // No interstitial seen yet: a count of 0 is a multiple of 5.
        JniManager.trackEvent("interstitial_ad_view", "");
        runFor(1);
        JniManager.showInterstitialAd();
        runFor(1);
        // After one interstitial the count is 1, so the next interstitial_ad_view is not a
        // multiple of 5 and sends nothing.
        assertEquals(1, AdsManager.getInterCount());
        JniManager.trackEvent("interstitial_ad_view", "");
        runFor(1);
        assertEquals(Arrays.asList("trackEvent 5e3qdb", "trackEvent d4ir7q"), adjustEvents());
    }

    @Test
    public void addDataStoresFlatDocumentWithFirebaseIdAndTime() {
        startWithAds();
        // The Firebase id is read back from the user id set on Crashlytics.
        String firebaseId = logs("Crashlytics").get(0).substring("setUserId ".length());
        // Seconds taken before and after the call bracket the stored time_stamp.
        long before = System.currentTimeMillis() / 1000;
        // The nested boosters and path are dropped. firebase_id and time_stamp are added, and the
        // keys come out sorted.
        JniManager.addData("progress", "{\"level\":5,\"stars\":3,\"boosters\":{\"bomb\":1},\"path\":[1,2]}");
        runFor(1);
        long after = System.currentTimeMillis() / 1000;

        String document = logs("Firestore").get(0);
        String expected = "add progress {firebase_id=" + firebaseId + ", level=5, stars=3, time_stamp=";
        assertTrue(document, document.startsWith(expected));
        // Reads the number between the expected prefix and the closing brace.
        long time = Long.parseLong(document.substring(expected.length(), document.length() - 1));
        assertTrue(before <= time && time <= after);
    }
}
