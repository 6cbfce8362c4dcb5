// Stand-in for a Cloud Firestore collection: logs each document added.
package com.google.firebase.firestore;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;
import java.util.TreeMap;

public class CollectionReference {
    private static final String TAG = "Firestore";
    private final String path;

    CollectionReference(String path) {
        this.path = path;
    }

    // The Task is already complete; its listeners are posted to the main looper.
    public synchronized Task<DocumentReference> add(Map<String, Object> data) {
        Log.i(TAG, "add " + path + " " + new TreeMap<>(data));
        return Tasks.forResult(new DocumentReference());
    }
}
