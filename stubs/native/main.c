/*
 * Stand-in for the game's native engine (libmain), which this project does not hold. It keeps what
 * GameActivity and TouchControls tell it and reports each call that sets something as one line on
 * the Android log under the tag "engine" (android.util.Log through JNI). It renders nothing: the fps
 * it reports is the frame limit it was last set to, and the active renderer is the one it was set
 * to, auto counting as Vulkan.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

enum { RENDERER_AUTO, RENDERER_VULKAN, RENDERER_GLES };

static int renderer = RENDERER_AUTO;
static int frame_limit;

static void report(JNIEnv *env, const char *format, ...) {
	char line[512];
	va_list args;

	va_start(args, format);
	vsnprintf(line, sizeof line, format, args);
	va_end(args);

	jclass log = (*env)->FindClass(env, "android/util/Log");
	if (log == NULL)
		return;

	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, "engine");
	jstring text = (*env)->NewStringUTF(env, line);

	(*env)->CallStaticIntMethod(env, log, info, tag, text);
	(*env)->DeleteLocalRef(env, text);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, log);
}

JNIEXPORT void JNICALL Java_io_github_velraria_GameActivity_nativeSetResolution(JNIEnv *env, jclass cls, jint percent) {
	report(env, "resolution %d", percent);
}

JNIEXPORT void JNICALL Java_io_github_velraria_GameActivity_nativeSetDisplayMode(JNIEnv *env, jclass cls, jint mode) {
	report(env, "display_mode %d", mode);
}

JNIEXPORT void JNICALL Java_io_github_velraria_GameActivity_nativeSetFrameLimit(JNIEnv *env, jclass cls, jint limit) {
	frame_limit = limit;
	report(env, "frame_limit %d", limit);
}

JNIEXPORT jfloat JNICALL Java_io_github_velraria_GameActivity_nativeGetFps(JNIEnv *env, jclass cls) {
	return (jfloat) frame_limit;
}

JNIEXPORT void JNICALL Java_io_github_velraria_GameActivity_nativeSetRenderer(JNIEnv *env, jclass cls, jint value, jstring marker) {
	const char *path = marker == NULL ? NULL : (*env)->GetStringUTFChars(env, marker, NULL);

	renderer = value;
	report(env, "renderer %d %s", value, path == NULL ? "" : path);

	if (path != NULL)
		(*env)->ReleaseStringUTFChars(env, marker, path);
}

JNIEXPORT jint JNICALL Java_io_github_velraria_GameActivity_nativeGetActiveRenderer(JNIEnv *env, jclass cls) {
	return renderer == RENDERER_AUTO ? RENDERER_VULKAN : renderer;
}

JNIEXPORT void JNICALL Java_io_github_velraria_GameActivity_nativeSetBackground(JNIEnv *env, jclass cls, jboolean background) {
	report(env, "background %s", background ? "true" : "false");
}

JNIEXPORT void JNICALL Java_io_github_velraria_TouchControls_nativeSetPad(JNIEnv *env, jclass cls, jint buttons,
		jint a, jint b, jint x, jint y, jint black, jint white, jint left_trigger, jint right_trigger,
		jint move_x, jint move_y, jint camera_x, jint camera_y) {
	report(env, "pad %d %d %d %d %d %d %d %d %d %d %d %d %d", buttons, a, b, x, y, black, white,
		left_trigger, right_trigger, move_x, move_y, camera_x, camera_y);
}
