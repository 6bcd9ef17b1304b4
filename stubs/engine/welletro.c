/*
 * Stand-in for libWelletroApp.so, the native game engine that jp.co.welletro hosts (not
 * available here). It implements every native method of jp.co.welletro and does no game work:
 * each call appends one line to the file named by WELLETRO_ENGINE_LOG (stdout when unset):
 * the method's name, then its arguments separated by spaces.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <unistd.h>

static pthread_mutex_t log_lock = PTHREAD_MUTEX_INITIALIZER;
static int first_frame_logged = 0;

static void logline(const char *fmt, ...)
{
	const char *path = getenv("WELLETRO_ENGINE_LOG");
	pthread_mutex_lock(&log_lock);
	FILE *out = path ? fopen(path, "a") : stdout;
	if (out) {
		va_list args;
		va_start(args, fmt);
		vfprintf(out, fmt, args);
		va_end(args);
		fputc('\n', out);
		if (out == stdout) fflush(out); else fclose(out);
	}
	pthread_mutex_unlock(&log_lock);
}

/* A line ending in a string or in the first size bytes of an array, as hex. */
static void logstring(const char *name, jint index, JNIEnv *env, jstring text)
{
	const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
	logline("%s %d %s", name, index, chars);
	(*env)->ReleaseStringUTFChars(env, text, chars);
}

static void logbytes(const char *name, jint index, JNIEnv *env, jbyteArray bytes, jint size)
{
	jbyte *data = (*env)->GetByteArrayElements(env, bytes, NULL);
	char *hex = malloc(size * 2 + 1);
	for (jint i = 0; i < size; i++) sprintf(hex + i * 2, "%02x", (unsigned char)data[i]);
	hex[size * 2] = 0;
	logline("%s %d %s", name, index, hex);
	free(hex);
	(*env)->ReleaseByteArrayElements(env, bytes, data, JNI_ABORT);
}

#define VIEW(name) JNIEXPORT void JNICALL Java_jp_co_welletro_ALSurfaceView_##name
#define HTTP(name) JNIEXPORT void JNICALL Java_jp_co_welletro_ALHttpThread_##name
#define SOCKET(name) JNIEXPORT void JNICALL Java_jp_co_welletro_ALWebSocketClient_##name

VIEW(ALInit)(JNIEnv *env, jobject self, jobject activity, jobject surface, jboolean landscape)
{ logline("ALInit activity surface %d", landscape); }

VIEW(ALProcess)(JNIEnv *env, jobject self, jobject activity, jboolean sleep)
{
	if (!first_frame_logged) {
		first_frame_logged = 1;
		logline("ALProcess activity %d", sleep);
	}
	usleep(16000);
}

VIEW(ALSetTouch)(JNIEnv *env, jobject self, jint id, jfloat x, jfloat y, jboolean down)
{ logline("ALSetTouch %d %g %g %d", id, x, y, down); }

VIEW(ALSetButton)(JNIEnv *env, jobject self, jint id, jboolean down)
{ logline("ALSetButton %d %d", id, down); }

VIEW(ALSetPad)(JNIEnv *env, jobject self, jint id, jboolean down)
{ logline("ALSetPad %d %d", id, down); }

VIEW(ALSetPadEnable)(JNIEnv *env, jobject self, jboolean enable)
{ logline("ALSetPadEnable %d", enable); }

VIEW(ALSetScreenSize)(JNIEnv *env, jobject self, jint width, jint height)
{ logline("ALSetScreenSize %d %d", width, height); }

VIEW(ALExit)(JNIEnv *env, jclass cls) { logline("ALExit"); }
VIEW(ALOnDestroy)(JNIEnv *env, jclass cls) { logline("ALOnDestroy"); }
VIEW(ALOnSoundPause)(JNIEnv *env, jclass cls) { logline("ALOnSoundPause"); }
VIEW(ALOnSoundResume)(JNIEnv *env, jclass cls) { logline("ALOnSoundResume"); }
VIEW(ALOnRestart)(JNIEnv *env, jclass cls, jobject surface) { logline("ALOnRestart surface"); }

HTTP(ALRaiseError)(JNIEnv *env, jobject self, jint index, jint code)
{ logline("ALRaiseError %d %d", index, code); }

HTTP(ALGetSize)(JNIEnv *env, jobject self, jint index, jint size)
{ logline("ALGetSize %d %d", index, size); }

HTTP(ALSetStatusCode)(JNIEnv *env, jobject self, jint index, jint code)
{ logline("ALSetStatusCode %d %d", index, code); }

HTTP(ALReadBody)(JNIEnv *env, jobject self, jint index, jbyteArray bytes, jint size)
{ logbytes("ALReadBody", index, env, bytes, size); }

SOCKET(ALWebSocketOnStringMessage)(JNIEnv *env, jobject self, jint index, jstring message)
{ logstring("ALWebSocketOnStringMessage", index, env, message); }

SOCKET(ALWebSocketOnByteMessage)(JNIEnv *env, jobject self, jint index, jbyteArray bytes)
{ logbytes("ALWebSocketOnByteMessage", index, env, bytes, (*env)->GetArrayLength(env, bytes)); }

SOCKET(ALWebSocketOnOpen)(JNIEnv *env, jobject self, jint index) { logline("ALWebSocketOnOpen %d", index); }
SOCKET(ALWebSocketOnClose)(JNIEnv *env, jobject self, jint index) { logline("ALWebSocketOnClose %d", index); }
SOCKET(ALWebSocketOnError)(JNIEnv *env, jobject self, jint index) { logline("ALWebSocketOnError %d", index); }

JNIEXPORT void JNICALL Java_jp_co_welletro_ALGoogleActivity_ALSetLoginState(JNIEnv *env, jobject self, jboolean state)
{ logline("ALSetLoginState %d", state); }
