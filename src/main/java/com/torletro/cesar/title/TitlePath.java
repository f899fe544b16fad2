/*
 * Wraps one native title path handle: callers push per-character info, the title rectangle and the
 * character count into it, then query per-character placement for an animation progress value.
 * Every method passes pathHandle, which the constructor requires to be non-zero and release sets
 * to 0.
 */
package com.torletro.cesar.title;

import android.graphics.RectF;

import app.title.CharInfo;

import app.title.CharPathInfo;

import jni.annotation.AccessedByNative;

public class TitlePath {
    public long pathHandle;
    public int pathNumber;
    public String title = null;

    /**
     * Marked as read by native code; setCharNumber keeps it equal to the count last sent.
     */
    @AccessedByNative
    private int mCharNumber;

    public TitlePath(long pathHandle, int pathNumber) {
        if (pathHandle == 0)
            throw new IllegalArgumentException();
        this.pathHandle = pathHandle;
        this.pathNumber = pathNumber;
    }

    public boolean setCharInfo(int charIndex, CharInfo charInfo) {
        // charInfo must be non-null; its array form is what the native side receives.
        return nativeSetCharInfo(pathHandle, charIndex, charInfo.toArray());
    }

    public CharPathInfo getCharPathInfo(int charIndex, int pathIndex, float animationPercent) {
        // default path info values, filled in by the native side
        float[] charPathInfo = {0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 255.0f};

        // The native call writes into the six-element array; on success it is wrapped as a
        // CharPathInfo, otherwise null is returned.
        if (nativeGetCharPathInfo(pathHandle, charIndex, pathIndex, animationPercent, charPathInfo)) {
            return new CharPathInfo(charPathInfo);
        }
        return null;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle () {
        return title;
    }


    public int getPathNumber() {
        return pathNumber;
    }
    
    public boolean setTitleRect(RectF rect, float fontScale) {
        float [] rectValues = new float[4];
        // The native side receives left, top, width and height, not right and bottom: RectF(10,
        // 20, 110, 70) is sent as {10, 20, 100, 50}.
        rectValues[0] = rect.left;
        rectValues[1] = rect.top;
        rectValues[2] = rect.width();
        rectValues[3] = rect.height();
        return nativeSetTitleRect(pathHandle, rectValues, fontScale);
    }
    
    public void setCharNumber(int charNumber) {
        mCharNumber = charNumber;
        nativeSetCharNum(pathHandle, mCharNumber);
    }
    
    public void initialize(int charNumber, int pathNumber) {
        nativeInitialize(pathHandle, charNumber, pathNumber);
    }

    // check if the path is character by character animation
    public boolean isCharacterAnimation() {
        return nativeIsCharacterAnimation(pathHandle);
    }
    
    public void release() {
        // Guarded and zeroed so a second release does nothing.
        if (pathHandle != 0) {
            nativeRelease(pathHandle);
            pathHandle = 0;
        }
    }

    public final native boolean nativeGetCharPathInfo(long pathHandle, int charIndex, int pathIndex, float animationPercent, float[] charPathInfo);
    public final native boolean nativeSetCharInfo(long pathHandle, int charIndex, float[] charInfo);
    public final native boolean nativeSetTitleRect(long pathHandle,float[] rect, float fontScale);
    public final native boolean nativeSetCharNum(long pathHandle, int charNumber);
    public final native boolean nativeInitialize(long pathHandle, int charNumber, int pathNumber);
    public final native boolean nativeIsCharacterAnimation(long pathHandle);
    public final native void nativeRelease(long pathHandle);
}
