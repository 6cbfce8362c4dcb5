// Stand-in for the Axmol engine's GL surface view: a plain focusable View (no GL here).
package org.axmol.lib;

import android.content.Context;
import android.view.View;

public class AxmolGLSurfaceView extends View {
    private static AxmolGLSurfaceView sInstance;

    public AxmolGLSurfaceView(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
        sInstance = this;
    }

    // The last one made.
    public static AxmolGLSurfaceView getInstance() {
        return sInstance;
    }
}
