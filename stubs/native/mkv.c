/*
 * Stand-in for the device's libmkv.so, which App loads at start. The code declares no
 * native method that is bound to it, so the stand-in only has to load.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
