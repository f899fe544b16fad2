/*
 * Stand-in for the device's libtitle_jni.so, which com.torletro.cesar.title.TitleManager loads.
 * It keeps the title paths that TitleManager and TitlePath declare: a path manager, and per path
 * the character places that MediaTitle hands in (TitlePath.setCharInfo) and the title rect.
 *
 * Only the still path that the code names, "PATH_NOEFFECT", is known; createPath answers 0 for
 * any other name, and MediaTitle then falls back to the still path. The still path puts every
 * character at its own place (left edge, baseline), unscaled, unrotated and opaque, whatever the
 * animation percent.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define CHAR_INFO_SIZE 6   /* x, y, width, height, baselineX, baselineY */
#define PATH_INFO_SIZE 6   /* x, y, scaleX, scaleY, degree, alpha */

typedef struct {
    int charCount;
    float *charInfos;      /* charCount * CHAR_INFO_SIZE */
    float rect[4];         /* left, top, width, height */
    float rotation;
    int viewWidth;
    int viewHeight;
} TitlePathData;

static const char *STILL_PATH = "PATH_NOEFFECT";

static int isKnownPath(JNIEnv *env, jstring title) {
    if (title == NULL) return 0;
    const char *name = (*env)->GetStringUTFChars(env, title, NULL);
    if (name == NULL) return 0;
    int known = strcmp(name, STILL_PATH) == 0;
    (*env)->ReleaseStringUTFChars(env, title, name);
    return known;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}

/* TitleManager */

JNIEXPORT jboolean JNICALL Java_com_torletro_cesar_title_TitleManager_nativeInit(JNIEnv *env, jclass cls) {
    return JNI_TRUE;
}

JNIEXPORT jlong JNICALL Java_com_torletro_cesar_title_TitleManager_nativeCreatePathManager(JNIEnv *env, jobject self) {
    /* The manager holds no state of its own; a non-zero handle marks it as created. */
    return (jlong) 1;
}

JNIEXPORT jlong JNICALL Java_com_torletro_cesar_title_TitleManager_nativeCreatePath(JNIEnv *env, jobject self,
        jlong manager, jstring title) {
    if (manager == 0 || !isKnownPath(env, title)) return 0;
    TitlePathData *path = calloc(1, sizeof(TitlePathData));
    return (jlong) (intptr_t) path;
}

JNIEXPORT jint JNICALL Java_com_torletro_cesar_title_TitleManager_nativeGetPathNumber(JNIEnv *env, jobject self,
        jlong manager, jstring title) {
    /* The still path is a single path. */
    return isKnownPath(env, title) ? 1 : 0;
}

/* TitlePath */

static TitlePathData *toPath(jlong handle) {
    return (TitlePathData *) (intptr_t) handle;
}

JNIEXPORT jboolean JNICALL Java_com_torletro_cesar_title_TitlePath_nativeSetCharNum(JNIEnv *env, jobject self,
        jlong handle, jint charNumber) {
    TitlePathData *path = toPath(handle);
    if (path == NULL || charNumber < 0) return JNI_FALSE;
    float *infos = calloc(charNumber > 0 ? charNumber * CHAR_INFO_SIZE : 1, sizeof(float));
    if (infos == NULL) return JNI_FALSE;
    free(path->charInfos);
    path->charInfos = infos;
    path->charCount = charNumber;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_torletro_cesar_title_TitlePath_nativeSetCharInfo(JNIEnv *env, jobject self,
        jlong handle, jint charIndex, jfloatArray charInfo) {
    TitlePathData *path = toPath(handle);
    if (path == NULL || charInfo == NULL || charIndex < 0 || charIndex >= path->charCount) return JNI_FALSE;
    if ((*env)->GetArrayLength(env, charInfo) < CHAR_INFO_SIZE) return JNI_FALSE;
    (*env)->GetFloatArrayRegion(env, charInfo, 0, CHAR_INFO_SIZE, path->charInfos + charIndex * CHAR_INFO_SIZE);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_torletro_cesar_title_TitlePath_nativeSetTitleRect(JNIEnv *env, jobject self,
        jlong handle, jfloatArray rect, jfloat rotation) {
    TitlePathData *path = toPath(handle);
    if (path == NULL || rect == NULL || (*env)->GetArrayLength(env, rect) < 4) return JNI_FALSE;
    (*env)->GetFloatArrayRegion(env, rect, 0, 4, path->rect);
    path->rotation = rotation;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_torletro_cesar_title_TitlePath_nativeInitialize(JNIEnv *env, jobject self,
        jlong handle, jint viewWidth, jint viewHeight) {
    TitlePathData *path = toPath(handle);
    if (path == NULL) return JNI_FALSE;
    path->viewWidth = viewWidth;
    path->viewHeight = viewHeight;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_torletro_cesar_title_TitlePath_nativeIsCharacterAnimation(JNIEnv *env, jobject self,
        jlong handle) {
    /* The still path moves the whole line at once. */
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_torletro_cesar_title_TitlePath_nativeGetCharPathInfo(JNIEnv *env, jobject self,
        jlong handle, jint pathIndex, jint charIndex, jfloat percent, jfloatArray out) {
    /* MediaTitle passes the path first and the character second. */
    TitlePathData *path = toPath(handle);
    if (path == NULL || out == NULL || (*env)->GetArrayLength(env, out) < PATH_INFO_SIZE) return JNI_FALSE;
    if (charIndex < 0 || charIndex >= path->charCount) return JNI_FALSE;
    const float *info = path->charInfos + charIndex * CHAR_INFO_SIZE;
    /* Left edge and baseline of the character, at full size, unrotated and opaque. */
    float result[PATH_INFO_SIZE] = {info[0], info[1], 1.0f, 1.0f, 0.0f, 255.0f};
    (*env)->SetFloatArrayRegion(env, out, 0, PATH_INFO_SIZE, result);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_torletro_cesar_title_TitlePath_nativeRelease(JNIEnv *env, jobject self, jlong handle) {
    TitlePathData *path = toPath(handle);
    if (path == NULL) return;
    free(path->charInfos);
    free(path);
}
