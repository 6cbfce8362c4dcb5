// Stand-in for the Adjust SDK's attribution: plain public fields, filled in by whoever delivers it.
package com.adjust.sdk;

public class AdjustAttribution {
    public String network;
    public String campaign;
    public String trackerName;
    public String adgroup;
    public String creative;
}
