/*
 * Stand-in for the licensing client library's server-managed policy (see LicenseChecker). It holds
 * nothing: the stand-in checker refuses whatever the policy.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {

    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
    }
}
