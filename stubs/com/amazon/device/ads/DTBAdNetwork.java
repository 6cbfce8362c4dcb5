// Stand-in for Amazon APS mediation networks.
package com.amazon.device.ads;

public enum DTBAdNetwork {
    MAX
}
