// Stand-in for Firebase Remote Config: answers the defaults overlaid by the values activated from
// the server (the serverValues setting).
package com.google.firebase.remoteconfig;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseRemoteConfig {
    private static final String TAG = "RemoteConfig";
    private static FirebaseRemoteConfig instance;

    // Setting (tests / launcher only): the values the Remote Config server holds; empty by default.
    public static Map<String, Object> serverValues = new HashMap<>();

    private final Map<String, Object> defaults = new HashMap<>();
    private final Map<String, Object> activated = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public synchronized Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings configSettings) {
        Log.i(TAG, "setConfigSettingsAsync minimumFetchIntervalInSeconds="
                + configSettings.getMinimumFetchIntervalInSeconds());
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> defaultsMap) {
        defaults.clear();
        defaults.putAll(defaultsMap);
        Log.i(TAG, "setDefaultsAsync " + new TreeMap<>(defaultsMap));
        return Tasks.forResult(null);
    }

    // Fetches serverValues and activates them; the result tells whether the active values changed.
    public synchronized Task<Boolean> fetchAndActivate() {
        Map<String, Object> fetched = new HashMap<>(serverValues);
        boolean changed = !fetched.equals(activated);
        activated.clear();
        activated.putAll(fetched);
        Log.i(TAG, "fetchAndActivate " + new TreeMap<>(fetched));
        return Tasks.forResult(changed);
    }

    private Object value(String key) {
        return activated.containsKey(key) ? activated.get(key) : defaults.get(key);
    }

    // Missing or unparsable values answer 0.
    public synchronized long getLong(String key) {
        Object v = value(key);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        try {
            return v == null ? 0L : Long.parseLong(v.toString().trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    // Missing values answer "".
    public synchronized String getString(String key) {
        Object v = value(key);
        return v == null ? "" : v.toString();
    }
}
