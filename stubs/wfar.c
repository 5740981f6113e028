/*
 * Stand-in for the native game library libwfar (engine, renderer and game are not rebuilt here).
 * Each native method that the Java side declares logs its name and arguments with
 * android.util.Log.i("wfar", ...) and does nothing else.
 */
#include <jni.h>
#include <stdio.h>

static void logLine(JNIEnv *env, const char *line) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "wfar"), (*env)->NewStringUTF(env, line));
}

static const char *flag(jboolean value) {
    return value ? "true" : "false";
}

JNIEXPORT void JNICALL Java_com_zalvotia_wfar_FastarNativeActivity_nativeCacheErrorResponse(JNIEnv *env, jclass cls, jboolean tryAgain) {
    char line[64];
    snprintf(line, sizeof line, "nativeCacheErrorResponse(%s)", flag(tryAgain));
    logLine(env, line);
}

JNIEXPORT void JNICALL Java_com_zalvotia_wfar_FastarNativeActivity_nativeOnActivityResult(JNIEnv *env, jclass cls, jobject act, jint requestCode, jint resultCode, jobject data) {
    char line[96];
    snprintf(line, sizeof line, "nativeOnActivityResult(%s, %d, %d, %s)", act ? "activity" : "null", requestCode, resultCode, data ? "intent" : "null");
    logLine(env, line);
}

JNIEXPORT void JNICALL Java_com_zalvotia_wfar_FastarNativeActivity_nativeOnPurchaseVerifiedResult(JNIEnv *env, jclass cls, jboolean purchased, jboolean newlyPurchased) {
    char line[64];
    snprintf(line, sizeof line, "nativeOnPurchaseVerifiedResult(%s, %s)", flag(purchased), flag(newlyPurchased));
    logLine(env, line);
}

JNIEXPORT void JNICALL Java_com_zalvotia_wfar_FastarNativeActivity_nativeSetRotation(JNIEnv *env, jclass cls, jint rotation) {
    char line[64];
    snprintf(line, sizeof line, "nativeSetRotation(%d)", rotation);
    logLine(env, line);
}

JNIEXPORT void JNICALL Java_com_zalvotia_wfar_FastarNativeActivity_nativeSetShouldTryManualPlayGamesSignIn(JNIEnv *env, jclass cls, jboolean shouldTry) {
    char line[64];
    snprintf(line, sizeof line, "nativeSetShouldTryManualPlayGamesSignIn(%s)", flag(shouldTry));
    logLine(env, line);
}

JNIEXPORT void JNICALL Java_com_zalvotia_wfar_NDKHelper_RunOnUiThreadHandler(JNIEnv *env, jobject helper, jlong handler) {
    char line[64];
    snprintf(line, sizeof line, "RunOnUiThreadHandler(%lld)", (long long) handler);
    logLine(env, line);
}
