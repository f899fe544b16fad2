/*
 * Loads the aes-jni native library once when the class is initialized, and offers two public
 * static methods that pass an integer index to native methods returning strings.
 */
package com.en.creative.video.editing.util.aes;

import androidx.annotation.Keep;

import app.image.LibraryLoader;

@Keep
public class AESInterface {

    static {
        new LibraryLoader().loadLibrary("aes-jni");
    }

    private static native String getKindle(int keyIndex);

    private static native String getImage(int keyIndex);

    public static String getKindles(int keyIndex) {
        return getKindle(keyIndex);
    }

    public static String getImages(int keyIndex) {
        return getImage(keyIndex);
    }
}
