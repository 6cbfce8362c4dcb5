/*
 * Wraps Firebase analytics, Firestore, Remote Config, installations and messaging in one instance
 * per activity, reached through static methods. The constructor creates a main-looper handler on
 * the UI thread and then posts init. All later work goes through run, which drops tasks while that
 * handler is null. init sets up the services, gathers the installation id and push token, and
 * fetches remote config. The fetched values go to the GameEventsCallback as a JSON "remote_config"
 * event and also feed the in-app update check. Static trackEvent and addData pass work to the
 * current instance and do nothing when there is none.
 */
package games.spearmint.matchanimal;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseManager {

    public static final String PARAM_IAP_PREMIUM = "iap_premium";
    public static final String PARAM_RESTORE_PROGRESS = "restore_progress";
    public static final String PARAM_DATA_COLLECT = "lvl_complete_collect_v6";
    public static final String PARAM_APP_UPDATE_VERSION = "gplay_app_update_ver";
    /**
     * Cleared by _destroy, and by getInstance once the bound activity is gone, so callers must
     * handle null.
     */
    protected static FirebaseManager s_FirebaseManager;
    /**
     * Weak so the manager does not keep the activity alive; getActivity treats a destroyed
     * activity the same as a collected one.
     */
    private final WeakReference<Activity> activityRef;
    private final GameEventsCallback gameEventsCallback;
    private FirebaseAnalytics firebaseAnalytics;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    /**
     * Null until the constructor's UI-thread task runs, and again after destroy; run drops work
     * while it is null.
     */
    private Handler handler = null;
    private FirebaseFirestore mFirebaseFirestore;
    /**
     * Empty until the installation id task succeeds, so records written by addData before then
     * store "" as firebase_id.
     */
    private String mFirebaseInstanceID = "";
    private String pushToken = "";

    public FirebaseManager(Activity activity, GameEventsCallback gameEventsCallback) {
        activityRef = new WeakReference<>(activity);
        this.gameEventsCallback = gameEventsCallback;
        // The handler is created on the UI thread, and init is posted through it, so init runs
        // only after the handler exists.
        activity.runOnUiThread(() -> {
            handler = new Handler(Looper.getMainLooper());
            run(this::init);
        });
    }

    public static FirebaseManager getInstance() {
        if (s_FirebaseManager != null && s_FirebaseManager.isActivityDestroyed()) {
            s_FirebaseManager = null;
        }
        return s_FirebaseManager;
    }

    public static void init(Activity activity, GameEventsCallback gameEventsCallback) {
        // Later calls are ignored while an instance exists, even if they pass a different
        // activity.
        if (s_FirebaseManager == null) {
            s_FirebaseManager = new FirebaseManager(activity, gameEventsCallback);
        }
    }

    private Activity getActivity() {
        Activity activity = activityRef.get();
        if (activity != null && activity.isDestroyed()) {
            activity = null;
        }
        if (activity == null) {
            activityRef.clear();
        }
        return activity;
    }

    public boolean isActivityDestroyed() {
        return getActivity() == null;
    }

    private void run(Runnable runnable) {
        if (handler != null) {
            handler.post(runnable);
        }
    }

    public static void destroy() {
        if (s_FirebaseManager != null) {
            s_FirebaseManager._destroy();
        }
    }

    private void _destroy() {
        if (handler != null) {
            // Removes every pending posted task, including queued events and tracking calls.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (activityRef != null) {
            activityRef.clear();
        }
        s_FirebaseManager = null;
    }

    private void init() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        FirebaseApp.initializeApp(activity);
        firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        firebaseAnalytics.setAnalyticsCollectionEnabled(true);
        // Failures here are only printed, and init goes on to fetch the id and push token.
        try {
            mFirebaseFirestore = FirebaseFirestore.getInstance();
            mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(300L).build();
            mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
            Map<String, Object> remoteConfigDefaults = new HashMap<>();
            // These defaults apply until a fetch activates; they give 0 for the numeric keys, "{}"
            // for restore progress and "" for the collect parameter.
            remoteConfigDefaults.put(PARAM_IAP_PREMIUM, 0);
            remoteConfigDefaults.put(PARAM_RESTORE_PROGRESS, "{}");
            remoteConfigDefaults.put(PARAM_DATA_COLLECT, "");
            remoteConfigDefaults.put(PARAM_APP_UPDATE_VERSION, 0);
            mFirebaseRemoteConfig.setDefaultsAsync(remoteConfigDefaults);
        } catch (Exception e) {
            e.printStackTrace();
        }
        FirebaseInstallations.getInstance().getId().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                mFirebaseInstanceID = task.getResult();
                FirebaseCrashlytics.getInstance().setUserId(mFirebaseInstanceID);
            }
        });
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                return;
            }
            pushToken = task.getResult();
            // Only a non-empty push token is sent to the game.
            if (TextUtils.isEmpty(pushToken)) {
                return;
            }
            sendEvent("push_token_available", pushToken);
        });
        fetchRemoteConfig(activity);
    }

    private void fetchRemoteConfig(Activity activity) {
        // Binding the listener to the activity ties it to that activity's lifecycle; a failed
        // fetch or a destroyed activity sends nothing.
        mFirebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(activity, task -> {
            if (!task.isSuccessful() || isActivityDestroyed()) {
                return;
            }
            try {
                JSONObject paramJSONObject = new JSONObject();
                // With the defaults the payload is
                // {"iap_premium":0,"restore_progress":"{}","lvl_complete_collect_v6":""}.
                paramJSONObject.put(PARAM_IAP_PREMIUM, mFirebaseRemoteConfig.getLong(PARAM_IAP_PREMIUM));
                paramJSONObject.put(PARAM_RESTORE_PROGRESS, mFirebaseRemoteConfig.getString(PARAM_RESTORE_PROGRESS));
                paramJSONObject.put(PARAM_DATA_COLLECT, mFirebaseRemoteConfig.getString(PARAM_DATA_COLLECT));
                sendEvent("remote_config", paramJSONObject.toString());
                final long appUpdateVersion = mFirebaseRemoteConfig.getLong(PARAM_APP_UPDATE_VERSION);
                run(() -> checkForAppUpdate(appUpdateVersion));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public static void trackEvent(String name, Bundle params) {
        if (s_FirebaseManager == null) {
            return;
        }
        // The task is posted, so it runs on the main looper and is dropped if the handler is not
        // ready yet.
        s_FirebaseManager.run(() -> s_FirebaseManager._trackEvent(name, params));
    }

    private void _trackEvent(String name, Bundle params) {
        firebaseAnalytics.logEvent(name, params);
    }

    public static void addData(String collection, String data) {
        if (s_FirebaseManager == null) {
            return;
        }
        s_FirebaseManager.run(() -> s_FirebaseManager._addData(collection, data));
    }

    private void _addData(String collection, String data) {
        try {
            // data must be JSON object text; a parse error is printed and nothing is written.
            // firebase_id and time_stamp (seconds) are added after parsing, so they replace any
            // keys of the same name in data. Firestore success and failure callbacks are empty.
            JSONObject jsonObject = new JSONObject(data);
            Map<String, Object> map = jsonToMap(jsonObject);
            map.put("firebase_id", mFirebaseInstanceID);
            map.put("time_stamp", System.currentTimeMillis() / 1000);
            mFirebaseFirestore.collection(collection).add(map)
                    .addOnSuccessListener(documentReference -> {
                    })
                    .addOnFailureListener(e -> {
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Keeps only top-level primitive values; nested arrays and objects are skipped
    private Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        Map<String, Object> retMap = new HashMap<>();
        Iterator<String> keysItr = json.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = json.get(key);
            // JSONObject.NULL values are not filtered out and reach the map as that object.
            if ((value instanceof JSONArray) || (value instanceof JSONObject)) {
                continue;
            }
            retMap.put(key, value);
        }
        return retMap;
    }

    public void checkForAppUpdate(long appUpdateVersion) {
        // The prompt needs a positive remote version that is newer than the installed
        // VERSION_CODE. With the installed version 200010, a remote value of 200011 goes on and
        // 200010 returns here.
        if (appUpdateVersion <= 0) {
            return;
        }
        if (appUpdateVersion <= BuildConfig.VERSION_CODE) {
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
        // Show the update prompt only once per remote version
        if (preferences.getLong("app_update_version_token", 0) == appUpdateVersion) {
            return;
        }
        final AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(activity);
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            // Only an available update that allows the IMMEDIATE type starts a flow.
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                    appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                run(() -> {
                    try {
                        Activity activityIm = getActivity();
                        if (activityIm == null) {
                            return;
                        }
                        appUpdateManager.startUpdateFlow(appUpdateInfo,
                                activityIm,
                                AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE));
                        // The version is stored only after startUpdateFlow returns normally; any
                        // exception is swallowed, so the prompt can show again for the same
                        // version.
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putLong("app_update_version_token", appUpdateVersion);
                        editor.apply();
                        sendEvent("app_update_shown", "");
                    } catch (Exception e) {
                    }
                });
            }
        });
    }

    public void sendEvent(String event, Bundle data) {
        // Both overloads drop the event before the handler exists or after destroy, and otherwise
        // deliver it later on the main looper.
        if (gameEventsCallback == null || handler == null) {
            return;
        }
        run(() -> gameEventsCallback.onNewGameEvent(event, data));
    }

    public void sendEvent(String event, String data) {
        if (gameEventsCallback == null || handler == null) {
            return;
        }
        run(() -> gameEventsCallback.onNewGameEvent(event, data));
    }
}
