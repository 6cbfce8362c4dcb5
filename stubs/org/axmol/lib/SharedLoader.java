// Stand-in for the Axmol engine's native library loader: there is no native library here.
package org.axmol.lib;

import android.util.Log;

public class SharedLoader {
    private static final String TAG = "Axmol";

    public static void load() {
        Log.i(TAG, "load no native library");
    }
}
