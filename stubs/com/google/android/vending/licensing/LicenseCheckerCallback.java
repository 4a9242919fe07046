/*
 * Stand-in for the licensing client library's callback (see LicenseChecker): the three answers
 * LicenseManager handles.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {

    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
