// Stand-in for an Amazon APS ad size: width, height and slot id; DTBVideo is a video slot.
package com.amazon.device.ads;

public class DTBAdSize {
    private final int width;
    private final int height;
    private final String slotUUID;

    public DTBAdSize(int width, int height, String slotUUID) {
        this.width = width;
        this.height = height;
        this.slotUUID = slotUUID;
    }

    String getSlotUUID() {
        return slotUUID;
    }

    // "<slotId> <width>x<height>"
    @Override
    public String toString() {
        return slotUUID + " " + width + "x" + height;
    }

    public static class DTBVideo extends DTBAdSize {
        public DTBVideo(int width, int height, String slotUUID) {
            super(width, height, slotUUID);
        }

        @Override
        public String toString() {
            return super.toString() + " video";
        }
    }
}
