// Stand-in for the MBridge SDK's ClickHandler: a click listener that passes each click to handleClick.
package com.mbridge.msdk.widget;

import android.view.View;

public abstract class ClickHandler implements View.OnClickListener {
    @Override
    public void onClick(View view) {
        handleClick(view);
    }

    protected abstract void handleClick(View view);
}
