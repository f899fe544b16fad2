/*
 * Keeps one shared TitleManager that owns a native path manager and turns a title string into a
 * TitlePath holding a native path handle and the path number the manager reports for that title.
 * The library is loaded and nativeInit called in the static initializer, before any constructor
 * runs.
 */
package com.torletro.cesar.title;

import jni.annotation.AccessedByNative;

public final class TitleManager {


    /**
     *
     * Holder class for singleton
     *
     */
    public static class InstanceHolder {
        /**
         * Built when InstanceHolder is first initialized, which happens on the first getInstance
         * call.
         */
        public static final TitleManager INSTANCE = new TitleManager();
        public static TitleManager get() {
            return INSTANCE;
        }
    }

    public static TitleManager getInstance() {
        return InstanceHolder.get();
    }

    static {
        System.loadLibrary("title_jni");
        nativeInit();
    }

    @AccessedByNative
    private long mPathManager;
    
    public TitleManager() {
        mPathManager = nativeCreatePathManager();
    }

    public TitlePath createPath(String title) {
        long pathHandle = nativeCreatePath(mPathManager, title);
        // Handle 0 means no path; returning null here avoids the exception the TitlePath
        // constructor throws for 0.
        if (pathHandle == 0)
            return null;
        int pathNumber = nativeGetPathNumber(mPathManager, title);
        TitlePath path = new TitlePath(pathHandle, pathNumber);
        // set title for record
        path.setTitle(title);
        
        return path;
    }
    
    public static native boolean nativeInit();
    public final native long nativeCreatePath(long pathManager, String title);
    public final native long nativeCreatePathManager();
    public final native int nativeGetPathNumber(long pathManager, String title);
}
