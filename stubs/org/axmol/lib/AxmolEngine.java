// Stand-in for the Axmol engine helper: there is no renderer here, so GL-thread work is posted to
// the main looper.
package org.axmol.lib;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AxmolEngine {
    private static final String TAG = "Axmol";

    public static void runOnGLThread(Runnable runnable) {
        Log.i(TAG, "runOnGLThread");
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
