// Stand-in for an Amazon APS bid response: holds the size (slot) the bid is for.
package com.amazon.device.ads;

public class DTBAdResponse {
    private final DTBAdSize adSize;

    public DTBAdResponse(DTBAdSize adSize) {
        this.adSize = adSize;
    }

    @Override
    public String toString() {
        return "DTBAdResponse{" + adSize + "}";
    }
}
