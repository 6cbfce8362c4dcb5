/*
 * Base activity for the game on the axmol engine, leaving store, ads, rating and notification
 * actions to subclasses. A main-thread handler exists only for the task-root instance and is
 * dropped in onDestroy; run and runDelayed, and so every helper built on them, do nothing without
 * it. trackEvent queues events by name until FirebaseManager exists, then sends each one to Adjust
 * through a name-to-token table and, 100 ms later, to Firebase with its JSON payload turned into a
 * Bundle. trackPendingEvents replays the queue, and smaller helpers show an alert, open a support
 * e-mail chooser and measure device memory.
 */
package games.spearmint.matchanimal;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import games.spearmint.ads.AdsManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.axmol.lib.AxmolActivity;
import org.axmol.lib.SharedLoader;
import org.json.JSONObject;

public abstract class BaseGameActivity extends AxmolActivity {
    static {
        SharedLoader.load();
    }

    protected Handler handler = null;
    /**
     * A HashMap, so replay in trackPendingEvents follows hash order rather than arrival order.
     */
    protected Map<String, String> pendingEventsList = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-root instance returns here with handler still null, so its posted work is dropped.
        if (!isTaskRoot())
            return;
        handler = new Handler(Looper.getMainLooper());
    }

    public void run(Runnable runnable) {
        if (handler != null && runnable != null)
            handler.post(runnable);
    }

    public void runDelayed(Runnable runnable, long delay) {
        if (handler != null && runnable != null)
            handler.postDelayed(runnable, delay);
    }

    @Override
    protected void onDestroy() {
        // Cleared before super.onDestroy so queued alerts, tracking tasks and support intents do
        // not run after destruction and later run calls are ignored.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }


        super.onDestroy();
    }

    public abstract void moreApps();
    public abstract void rateApp();
    public abstract void newRateApp();
    public abstract void restorePurchases();
    public abstract String getLocalizedPrice();
    public abstract void startPurchase(final String productId);
    public abstract void acknowledgePurchase(final String purchaseToken, final String skuId, final boolean isRestoringPurchase);
    public abstract void initAds(final int session, final boolean sound, final boolean topBanner);
    public abstract void requestNotificationPermission();

    public void alert(String text) {
        // Any exception while building or showing the dialog is caught and dropped.
        run(() -> {
            try {
                new AlertDialog.Builder(this).setMessage(text)
                        .setPositiveButton(android.R.string.ok, null).show();
            } catch (Exception e) {
            }
        });
    }

    public void trackEvent(String eventName, String data) {
        // Events are queued while the activity lives and no FirebaseManager exists yet. The map is
        // keyed by name, so a later event with the same name replaces the earlier data.
        if (!isDestroyed() && FirebaseManager.getInstance() == null) {
            pendingEventsList.put(eventName, data);
            return;
        }

        // Adjust is notified first through its own posted task; Firebase follows on a separate 100
        // ms delayed task.
        trackAdjustEvent(eventName, data);

        runDelayed(() -> {
            try {
                // Empty or null data sends the event with no parameters.
                if (TextUtils.isEmpty(data)) {
                    FirebaseManager.trackEvent(eventName, null);
                    return;
                }
                JSONObject jsonObject = new JSONObject(data);
                Iterator<String> keys = jsonObject.keys();
                Bundle bundle = new Bundle();
                while (keys.hasNext()) {
                    String k = keys.next();
                    // Only String, Integer, Double and Boolean values are copied. Keys that
                    // org.json returns as other types are skipped, such as Long for numbers beyond
                    // int, nested objects, arrays or JSONObject.NULL. For example,
                    // {"level":12,"mode":"hard","score":3.5} becomes an int, a string and a
                    // double.
                    Class clazz = jsonObject.get(k).getClass();
                    if (clazz == String.class) {
                        bundle.putString(k, jsonObject.getString(k));
                    } else if (clazz == Integer.class) {
                        bundle.putInt(k, jsonObject.getInt(k));
                    } else if (clazz == Double.class) {
                        bundle.putDouble(k, jsonObject.getDouble(k));
                    } else if (clazz == Boolean.class) {
                        bundle.putBoolean(k, jsonObject.getBoolean(k));
                    }
                }
                // Invalid JSON throws before this line, and the catch then drops the whole event.
                FirebaseManager.trackEvent(eventName, bundle);
            } catch (Exception e) {
            }
        }, 100);
    }

    /**
     * Picks at most one Adjust token per call: the first case-insensitive name match wins, and a
     * name with no match leaves the token empty so nothing is sent. Ad view events match only when
     * AdsManager's counter is a multiple of 5, such as 5 or 10.
     */
    public void trackAdjustEvent(String eventName, String data) {
        run(() -> {
            try {
                String token = "";
                if (eventName.equalsIgnoreCase("level_10_completed"))
                    token = "b8ollk";
                else if (eventName.equalsIgnoreCase("level_20_completed"))
                    token = "3t9tux";
                else if (eventName.equalsIgnoreCase("level_35_completed"))
                    token = "dqul33";
                else if (eventName.equalsIgnoreCase("level_50_completed"))
                    token = "wtus8i";
                else if (eventName.equalsIgnoreCase("level_100_completed"))
                    token = "nts2k6";
                else if (eventName.equalsIgnoreCase("iap_purchase"))
                    token = "pm1zqh";
                else if (eventName.equalsIgnoreCase("fs_ad_view_20"))
                    token = "aseu5p";
                else if (eventName.equalsIgnoreCase("fs_ad_view_35"))
                    token = "elwer9";
                else if (eventName.equalsIgnoreCase("fs_ad_view_50"))
                    token = "9a6hzs";
                else if (eventName.equalsIgnoreCase("level_completed") && !TextUtils.isEmpty(data)) {
                    // Sends only for every fifth level: level 15 matches and level 12 does not. A
                    // missing or non-numeric "level" throws and the catch sends nothing.
                    int levelIndex = new JSONObject(data).getInt("level");
                    if (levelIndex % 5 == 0)
                        token = "5e3qdb";
                }
                else if (eventName.equalsIgnoreCase("interstitial_ad_view")
                        && AdsManager.getInterCount() % 5 == 0)
                    token = "d4ir7q";
                else if (eventName.equalsIgnoreCase("rewarded_ad_view")
                        && AdsManager.getRvCount() % 5 == 0)
                    token = "x41fp9";

                // AdjustManager.trackEvent posts again to its own handler and ignores the call
                // when Adjust is not initialized.
                if (!TextUtils.isEmpty(token))
                    AdjustManager.trackEvent(token);
            } catch (Exception e) {
            }
        });
    }

    public void support() {
        run(() -> {
            String appVersion = "";
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                appVersion = packageInfo.versionName;
            } catch (Exception e) {
                e.printStackTrace();
            }

            Intent email = new Intent(Intent.ACTION_SEND);
            email.setType("message/rfc822");
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@studio.example"});
            // If the package lookup failed, the subject still goes out with an empty version after
            // "V".
            email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " Android(V" + appVersion + ")");
            startActivity(Intent.createChooser(email, ""));
        });
    }

    /**
     * Total device memory in GiB: totalMem bytes divided by 2^30, so 4294967296 bytes gives 4.0.
     * Returns 0 when the activity service is unavailable.
     */
    public double getDeviceRam() {
        double ram = 0;
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (activityManager != null) {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            ram = memoryInfo.totalMem / 1073741824.0;
        }
        return ram;
    }

    public boolean isLowRamDevice() {
        double ram = getDeviceRam();
        // 0 means unknown and is not treated as low; 2.0 GiB is low, 3.0 is not.
        if (ram > 0 && ram < 2.1)
            return true;
        return false;
    }

    /**
     * Each queued event goes back through trackEvent and the map is emptied afterwards.
     */
    protected void trackPendingEvents() {
        for (Map.Entry<String, String> entry : pendingEventsList.entrySet()) {
            trackEvent(entry.getKey(), entry.getValue());
        }
        pendingEventsList.clear();
    }
}
