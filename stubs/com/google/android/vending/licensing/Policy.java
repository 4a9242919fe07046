/*
 * Stand-in for the licensing client library's policy type (see LicenseChecker).
 */
package com.google.android.vending.licensing;

/**
 * Declares no methods, unlike the library's allowAccess and processServerResponse.
 */
public interface Policy {
}
