/*
 * Stand-in for the licensing client library's AES obfuscator (see LicenseChecker). The stand-in
 * policy stores nothing, so there is nothing to obfuscate.
 */
package com.google.android.vending.licensing;

public class AESObfuscator implements Obfuscator {

    /**
     * Arguments are ignored here; the library derives its AES key from them.
     */
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
