/*
 * Wraps two native functions from the sydevel-jni library, which is loaded when the class
 * initializes. Its public methods serialize calls on the class monitor and return the native
 * results unchanged.
 */
package com.en.creative.video.editing.sydevel;

import androidx.annotation.Keep;

@Keep
public class SydeVelJNI {
    private static native String getEntropy(String str);

    private static native String getMass(String str);

    static {
        System.loadLibrary("sydevel-jni");
    }

    public static synchronized String getEnergy(String cellularProvider) {
        String entropy;
        synchronized (SydeVelJNI.class) {
            entropy = getEntropy(cellularProvider);
        }
        return entropy;
    }

    public static synchronized String getMomentum(String wlanMacAddress) {
        String mass;
        synchronized (SydeVelJNI.class) {
            mass = getMass(wlanMacAddress);
        }
        return mass;
    }
}
