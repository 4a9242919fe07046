/*
 * Stand-in for the AdGeneration ad SDK's constants (package com.socdm.d.adgeneration). No package
 * registry here serves that SDK. It holds the error code ADG reports; nothing goes over the
 * network.
 */
package com.socdm.d.adgeneration;

public final class ADGConsts {

    private ADGConsts() {
    }

    public enum ADGErrorCode {
        /** start() was called without a non-empty location id. */
        MISSING_LOCATION_ID
    }
}
