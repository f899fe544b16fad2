package com.google.firebase.remoteconfig;

/**
 * Stand-in for one Remote Config value (not on Maven Central).
 */
public interface FirebaseRemoteConfigValue {
    String asString();
}
