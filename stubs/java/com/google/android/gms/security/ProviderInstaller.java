package com.google.android.gms.security;

import android.content.Context;

/**
 * Stand-in for Google Play services' ProviderInstaller (play-services-basement, not on Maven
 * Central). There are no Play services here to patch the security provider from, so the
 * platform's own provider stays in use. Only the member the project calls.
 */
public class ProviderInstaller {

    public static void installIfNeeded(Context context) {
    }
}
