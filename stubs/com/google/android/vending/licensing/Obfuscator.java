/*
 * Stand-in for the licensing client library's obfuscator type (see LicenseChecker).
 */
package com.google.android.vending.licensing;

public interface Obfuscator {
}
