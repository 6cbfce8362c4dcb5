// Stand-in for the Facebook SDK's AppEventsConstants: the event and parameter names the project uses.
package com.facebook.appevents;

public final class AppEventsConstants {
    public static final String EVENT_PARAM_CURRENCY = "fb_currency";
    public static final String EVENT_NAME_ADDED_TO_CART = "fb_mobile_add_to_cart";

    private AppEventsConstants() {
    }
}
