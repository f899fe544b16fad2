/*
 * Stand-in for the device's libaes-jni.so, which
 * com.en.creative.video.editing.util.aes.AESInterface loads. AesUtil builds the AES key and IV of a
 * downloaded sound (or font) from what getKindle and getImage answer for the item's key index: 32
 * hex digits, which AesUtil.unshuffle puts in order and reads as 16 bytes.
 *
 * The key material here is of this stand-in's own making, by one fixed rule that the local server
 * (stubs/server/LocalServer.java, keyMaterial) shares to encrypt its sound files:
 *     key byte i = (keyIndex * 7  + i * 13 + 0x21) & 0xFF
 *     IV  byte i = (keyIndex * 11 + i * 5  + 0x3C) & 0xFF      (i = 0..15)
 * Each answer is those bytes' hex in the order that AesUtil.unshuffle turns back into them.
 */
#include <jni.h>
#include <stdio.h>

/* The hex of the rule's 16 bytes, each digit at the place unshuffle takes it from. */
static jstring material(JNIEnv *env, jint keyIndex, unsigned mul, unsigned step, unsigned add) {
    char hex[33], shuffled[33];
    int len = 32;
    for (unsigned i = 0; i < 16; i++) {
        snprintf(hex + 2 * i, 3, "%02x", ((unsigned) keyIndex * mul + i * step + add) & 0xFFu);
    }
    for (int i = 0; i < len; i++) {
        /* unshuffle moves digit i to idx: odd keys 2i + 1, then the even places; even keys 2i, then the odd ones */
        int idx;
        if (keyIndex % 2 != 0) {
            idx = i * 2 + 1;
            if (idx >= len) idx = (i * 2) % len;
        } else {
            idx = i * 2;
            if (idx >= len) idx = idx - (len - 1);
        }
        shuffled[i] = hex[idx];
    }
    shuffled[len] = '\0';
    return (*env)->NewStringUTF(env, shuffled);
}

JNIEXPORT jstring JNICALL
Java_com_en_creative_video_editing_util_aes_AESInterface_getKindle(JNIEnv *env, jclass cls, jint keyIndex) {
    return material(env, keyIndex, 7, 13, 0x21);
}

JNIEXPORT jstring JNICALL
Java_com_en_creative_video_editing_util_aes_AESInterface_getImage(JNIEnv *env, jclass cls, jint keyIndex) {
    return material(env, keyIndex, 11, 5, 0x3C);
}
