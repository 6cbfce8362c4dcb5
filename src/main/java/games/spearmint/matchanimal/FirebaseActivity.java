/*
 * Sets up Firebase when the activity is created: Firestore, and Remote Config with a 300-second
 * minimum fetch interval and built-in defaults. It also requests the installation ID, which then
 * tags Crashlytics reports and every Firestore record. fetchRemoteConfig fetches and activates the
 * config and packs five values into a JSON string for the native engine on its GL thread. It then
 * passes the app-update parameter to checkForAppUpdate, which asks Play Core for an update and may
 * start an immediate update flow. A token kept in preferences stops the same token from being
 * acted on twice. addData flattens a JSON string into a new Firestore document.
 */
package games.spearmint.matchanimal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.axmol.lib.AxmolEngine;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract public class FirebaseActivity extends GameActivity {
    /**
     * Remote Config keys; each gets a default in onCreate and is read back through the same
     * constant, so a rename must match the parameter name on the Remote Config side.
     */
    public static final String PARAM_IAP_PREMIUM = "iap_premium";

    public static final String PARAM_SKIP_LEVEL = "skip_level";
    public static final String PARAM_RESTORE_PROGRESS = "restore_progress";
    public static final String PARAM_DATA_COLLECT = "lvl_complete_collect_v13";
    public static final String PARAM_RATE_APP_POS = "rate_app_pos";
    public static final String PARAM_APP_UPDATE = "gplay_app_update";
    private FirebaseFirestore mFirebaseFirestore;

    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    /**
     * Starts empty, so records written by addData before the installation-ID task completes carry
     * an empty firebase_id.
     */
    private String mFirebaseInstanceID = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Firebase must be initialized before the getInstance calls below.
        FirebaseApp.initializeApp(this);

        // A failure here is printed and creation continues, so the VPN check and the
        // installation-ID request still run.
        try {
            mFirebaseFirestore = FirebaseFirestore.getInstance();

            mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(300)
                    .build();
            // The settings and defaults calls are asynchronous and not awaited. Until a fetch
            // supplies a value, getters return these defaults; for example, rate_app_pos reads 6.
            mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);

            Map<String, Object> remoteConfigDefaults = new HashMap<>();
            remoteConfigDefaults.put(PARAM_IAP_PREMIUM, 0);
            remoteConfigDefaults.put(PARAM_SKIP_LEVEL, 1);
            remoteConfigDefaults.put(PARAM_RESTORE_PROGRESS, "{}");
            remoteConfigDefaults.put(PARAM_DATA_COLLECT, "");
            remoteConfigDefaults.put(PARAM_RATE_APP_POS, 6);
            remoteConfigDefaults.put(PARAM_APP_UPDATE, "");
            mFirebaseRemoteConfig.setDefaultsAsync(remoteConfigDefaults);
        }
        // in case firebase crash
        catch (Exception e) {
            e.printStackTrace();
        }

        // check vpn state
        if (isVPN()) {
            trackEvent("vpn_on", "{\"country\":\"" + getCountry() + "\"}");
        }

        // get firebase installation id
        FirebaseInstallations.getInstance().getId().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                return;
            }
            mFirebaseInstanceID = task.getResult();
            // set firebase crashlytics userId
            FirebaseCrashlytics.getInstance().setUserId(mFirebaseInstanceID);
        });
    }

    @Override
    public void fetchRemoteConfig() {
        // The listener is tied to this activity. The isDestroyed check keeps a late result from
        // reaching the engine or starting an update flow after teardown.
        mHandler.post(() -> mFirebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(this, task -> {
                    if (task.isSuccessful() && !isDestroyed()) {
                        try {
                            JSONObject params = new JSONObject();
                            // Integer keys are read with getLong and string keys with getString.
                            // gplay_app_update is left out of the JSON because it is handled here
                            // in Java.
                            params.put(PARAM_IAP_PREMIUM, mFirebaseRemoteConfig.getLong(PARAM_IAP_PREMIUM));

                            params.put(PARAM_SKIP_LEVEL, mFirebaseRemoteConfig.getLong(PARAM_SKIP_LEVEL));

                            params.put(PARAM_RESTORE_PROGRESS, mFirebaseRemoteConfig.getString(PARAM_RESTORE_PROGRESS));

                            params.put(PARAM_DATA_COLLECT, mFirebaseRemoteConfig.getString(PARAM_DATA_COLLECT));

                            params.put(PARAM_RATE_APP_POS, mFirebaseRemoteConfig.getLong(PARAM_RATE_APP_POS));

                            // The payload goes to the native side on the engine's GL thread.
                            AxmolEngine.runOnGLThread(() -> JNIHelper.handleRemoteConfig(params.toString()));

                            // Parse errors thrown by checkForAppUpdate land in the catch below.
                            checkForAppUpdate(mFirebaseRemoteConfig.getString(PARAM_APP_UPDATE));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }));
    }

    @Override
    public void addData(String collection, String params) {
        run(() -> {
            try {
                JSONObject data = new JSONObject(params);
                // Milliseconds are cut to whole seconds; for example, 12345 ms becomes 12.
                Long timeStamp = System.currentTimeMillis() / 1000;

                // Nested arrays and objects are dropped first. The two added fields then overwrite
                // any input keys of the same name.
                Map<String, Object> dataMap = jsonToMap(data);
                dataMap.put("firebase_id", mFirebaseInstanceID);
                dataMap.put("time_stamp", timeStamp);
                // Both listeners are empty, so the outcome of the write is not reported anywhere.
                mFirebaseFirestore.collection(collection)
                        .add(dataMap)
                        .addOnSuccessListener(documentReference -> {
                        })
                        .addOnFailureListener(e -> {
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Keeps only top-level scalar values. For example, {"a":1,"b":[2],"c":{"d":3}} gives {a=1}.
     * JSONObject.NULL is not an array or object, so it is kept.
     */
    private Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        Map<String, Object> retMap = new HashMap<>();
        Iterator<String> keysItr = json.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = json.get(key);
            if ((value instanceof JSONArray) || (value instanceof JSONObject)) {
                // ignore
            } else {
                retMap.put(key, value);
            }
        }
        return retMap;
    }

    /**
     * Expects "minVersion,maxVersion,token" as three comma-separated integers. A non-number or
     * fewer than three parts throws to the caller.
     */
    public void checkForAppUpdate(String configParam) {
        if (TextUtils.isEmpty(configParam)) return;

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        String params[] = configParam.split(",");
        int minVersion = Integer.parseInt(params[0]);
        int maxVersion = Integer.parseInt(params[1]);
        int token = Integer.parseInt(params[2]);

        // A token already stored means this setting was handled before. A token of 0 always
        // returns here, because 0 is the default when nothing is stored.
        if (preferences.getInt("app_update_token", 0) == token) return;

        run(() -> {
            AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(FirebaseActivity.this);
            Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
            appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
                // Starting the update flow needs this activity, so the decision runs on the UI
                // thread.
                runOnUiThread(() -> {
                    if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                            && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                        try {
                            // The flow is skipped when minVersion is below the constant or the
                            // offered version code exceeds maxVersion. For example, with
                            // maxVersion 200 and offered version 201, nothing is shown.
                            if (minVersion < 103007 || maxVersion < appUpdateInfo.availableVersionCode()) {

                            } else {
                                appUpdateManager.startUpdateFlowForResult(
                                        appUpdateInfo,
                                        AppUpdateType.IMMEDIATE,
                                        FirebaseActivity.this,
                                        500);
                                trackEvent("gplay_app_update_shown", "");
                            }

                            // The token is saved whether the flow was shown or skipped. When no
                            // immediate update is available, nothing is saved, so the check
                            // repeats on the next fetch.
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putInt("app_update_token", token);
                            editor.apply();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            });
        });
    }
}
