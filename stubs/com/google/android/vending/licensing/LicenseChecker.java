/*
 * Stand-in for the Play licensing client library (com.google.android.vending.licensing), which no
 * registry here serves. It stands for the licence server and always refuses: checkAccess answers
 * dontAllow, whatever the key, the policy or the device.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {

    /** The reason the refusal carries, as the server's "not licensed" answer. */
    private static final int NOT_LICENSED = 0x0231;

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    /**
     * Answers at once here; the library asks the Play licensing service first.
     */
    public synchronized void checkAccess(LicenseCheckerCallback callback) {
        callback.dontAllow(NOT_LICENSED);
    }

    public synchronized void onDestroy() {
    }
}
