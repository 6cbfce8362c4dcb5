// Stand-in for the Adjust SDK's attribution listener interface.
package com.adjust.sdk;

public interface OnAttributionChangedListener {
    void onAttributionChanged(AdjustAttribution attribution);
}
