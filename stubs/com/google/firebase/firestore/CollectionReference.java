// Stand-in for a Cloud Firestore collection: keeps added documents in memory under new ids.
package com.google.firebase.firestore;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class CollectionReference {
    private static final String TAG = "Firestore";
    private final String path;
    private final Map<String, Map<String, Object>> documents = new LinkedHashMap<>();

    CollectionReference(String path) {
        this.path = path;
    }

    // The Task is already complete; its listeners are posted to the main looper.
    public synchronized Task<DocumentReference> add(Map<String, Object> data) {
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 20);
        documents.put(id, new HashMap<>(data));
        Log.i(TAG, "add " + path + " " + new TreeMap<>(data));
        return Tasks.forResult(new DocumentReference(id));
    }
}
