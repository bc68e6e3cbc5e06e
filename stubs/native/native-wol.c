/*
 * Stand-in for the native engine libnative-wol (the SWF player behind gl2/BladeGL2JNILib).
 * The engine itself is not rebuilt here: each native method does the least that lets the Java
 * side run. It keeps the last SWF, label and variables it was handed, draws nothing, and holds
 * no keys (getConsumeKey/getConsumeSecret answer null). The engine's own calls into Java
 * (BladeGL2JNILib.postCommand) are made by whoever plays the engine's part.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define FN(name) Java_jp_co_evbelio_wol_gl2_BladeGL2JNILib_##name

static char current_swf[512];
static char current_label[256];
static char current_variables[1024];
static int paused;
static int next_se;

static void copy_string(JNIEnv *env, jstring value, char *to, size_t size) {
	const char *chars;
	to[0] = '\0';
	if (value == NULL) return;
	chars = (*env)->GetStringUTFChars(env, value, NULL);
	snprintf(to, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, value, chars);
}

JNIEXPORT void JNICALL FN(init)(JNIEnv *env, jclass c, jobject assets, jboolean useOpenSL, jint fontSize, jstring x) {
	current_swf[0] = current_label[0] = current_variables[0] = '\0';
	paused = 0;
}
JNIEXPORT void JNICALL FN(render)(JNIEnv *env, jclass c, jboolean rendering) {}
JNIEXPORT void JNICALL FN(pause)(JNIEnv *env, jclass c) { paused = 1; }
JNIEXPORT void JNICALL FN(resume)(JNIEnv *env, jclass c) { paused = 0; }
JNIEXPORT void JNICALL FN(stop)(JNIEnv *env, jclass c, jint number) { current_swf[0] = '\0'; }
JNIEXPORT void JNICALL FN(destroy)(JNIEnv *env, jclass c) { current_swf[0] = '\0'; }
JNIEXPORT void JNICALL FN(resize)(JNIEnv *env, jclass c, jint w, jint h) {}
JNIEXPORT void JNICALL FN(touchesBegan)(JNIEnv *env, jclass c, jfloat x, jfloat y) {}
JNIEXPORT void JNICALL FN(touchesMoved)(JNIEnv *env, jclass c, jfloat x, jfloat y) {}
JNIEXPORT void JNICALL FN(touchesEnded)(JNIEnv *env, jclass c) {}
JNIEXPORT void JNICALL FN(touchesCancelled)(JNIEnv *env, jclass c) {}

/* Takes the SWF to play; answers 0 when it has one, -1 for none. */
JNIEXPORT jint JNICALL FN(play)(JNIEnv *env, jclass c, jstring swf, jstring autoplay1, jstring autoplay2,
		jint bladecolor, jstring variables, jstring url) {
	copy_string(env, swf, current_swf, sizeof current_swf);
	copy_string(env, variables, current_variables, sizeof current_variables);
	current_label[0] = '\0';
	return current_swf[0] ? 0 : -1;
}
JNIEXPORT void JNICALL FN(replay)(JNIEnv *env, jclass c) { current_label[0] = '\0'; }
JNIEXPORT void JNICALL FN(backKeyDown)(JNIEnv *env, jclass c) {}
JNIEXPORT jstring JNICALL FN(getConsumeKey)(JNIEnv *env, jclass c, jint type) { return NULL; }
JNIEXPORT jstring JNICALL FN(getConsumeSecret)(JNIEnv *env, jclass c, jint type) { return NULL; }
/* Each sound effect handed over gets the next id. */
JNIEXPORT jint JNICALL FN(loadSE)(JNIEnv *env, jclass c, jobject fd, jint offset, jint size) { return ++next_se; }
JNIEXPORT void JNICALL FN(prepare)(JNIEnv *env, jclass c) {}
JNIEXPORT void JNICALL FN(label)(JNIEnv *env, jclass c, jstring label) {
	copy_string(env, label, current_label, sizeof current_label);
}
JNIEXPORT void JNICALL FN(variables)(JNIEnv *env, jclass c, jstring vars) {
	copy_string(env, vars, current_variables, sizeof current_variables);
}
