/*
 * Stand-in for the native game (libmain.so, built with -DLIB_main) and SDL (libSDL3.so, built with
 * -DLIB_SDL3). Each input entry point writes what it received as one line to logcat under the tag
 * Underground2Native, and does nothing more.
 */
#include <jni.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *line)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i",
            "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info,
            (*env)->NewStringUTF(env, "Underground2Native"), (*env)->NewStringUTF(env, line));
}

#ifdef LIB_SDL3
JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_onNativeMouse(JNIEnv *env, jclass type,
        jint button, jint action, jfloat x, jfloat y, jboolean relative)
{
    char line[96];
    snprintf(line, sizeof line, "mouse %d %d %g %g %s", button, action, x, y,
            relative ? "relative" : "absolute");
    say(env, line);
}
#endif

#ifdef LIB_main
JNIEXPORT void JNICALL Java_com_alridex_underground2_Underground2Activity_nativeLooseKey(
        JNIEnv *env, jclass type, jint key, jboolean down)
{
    char line[32];
    snprintf(line, sizeof line, "key %d %s", key, down ? "down" : "up");
    say(env, line);
}

JNIEXPORT void JNICALL Java_com_alridex_underground2_Underground2Activity_nativeLooseAxes(
        JNIEnv *env, jclass type, jfloat leftX, jfloat leftY, jfloat rightX, jfloat rightY,
        jfloat leftTrigger, jfloat rightTrigger, jfloat hatX, jfloat hatY)
{
    char line[160];
    snprintf(line, sizeof line, "axes %g %g %g %g %g %g %g %g", leftX, leftY, rightX, rightY,
            leftTrigger, rightTrigger, hatX, hatY);
    say(env, line);
}

JNIEXPORT void JNICALL Java_com_alridex_underground2_Underground2Activity_nativeLooseRelease(
        JNIEnv *env, jclass type)
{
    say(env, "release");
}
#endif
