// Stand-in for Firebase Cloud Messaging's service: logs each message's data (keys sorted).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.TreeMap;

public class FirebaseMessagingService extends Service {
    private static final String TAG = "FirebaseMessaging";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i(TAG, "onMessageReceived " + new TreeMap<>(remoteMessage.getData()));
    }
}
