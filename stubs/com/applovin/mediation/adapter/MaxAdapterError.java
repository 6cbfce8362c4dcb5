// Stand-in for the AppLovin MAX adapter error: a MaxError with the adapter error constants used.
package com.applovin.mediation.adapter;

import com.applovin.mediation.MaxError;

public class MaxAdapterError extends MaxError {
    public static final MaxAdapterError NO_FILL = new MaxAdapterError(204, "No Fill");

    public MaxAdapterError(int code, String message) {
        super(code, message);
    }
}
