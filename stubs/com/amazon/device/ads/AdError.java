// Stand-in for an Amazon APS error: code and message.
package com.amazon.device.ads;

public class AdError {
    public enum ErrorCode {
        NO_FILL
    }

    private final ErrorCode code;
    private final String message;

    public AdError(ErrorCode code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "AdError{code=" + code + ", message=" + message + "}";
    }
}
