/*
 * STAND-IN for the game's native library (libapp.so), which is not part of this project.
 *
 * It implements every native method that GLRenderer declares and does no game logic: each call
 * is appended, with its arguments, to a call log; a first-in first-out callback queue of
 * (code, payload) items plays the game's own buttons; the IAP products are kept in the order
 * they are added. NativeGame (stubs/java) is the Java side of these controls.
 */

#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

// ================================================================
//
// CALL LOG
//
// ================================================================

static char *callLog = NULL;
static size_t callLogLength = 0;
static size_t callLogCapacity = 0;

static void logCall(const char *format, ...)
{
	char line[512];
	va_list args;
	va_start(args, format);
	int n = vsnprintf(line, sizeof(line) - 1, format, args);
	va_end(args);
	if (n < 0)
		return;
	if (n > (int) sizeof(line) - 2)
		n = sizeof(line) - 2;
	line[n++] = '\n';

	if (callLogLength + n + 1 > callLogCapacity) {
		size_t capacity = callLogCapacity ? callLogCapacity * 2 : 4096;
		while (capacity < callLogLength + n + 1)
			capacity *= 2;
		callLog = realloc(callLog, capacity);
		callLogCapacity = capacity;
	}
	memcpy(callLog + callLogLength, line, n);
	callLogLength += n;
	callLog[callLogLength] = '\0';
}

// The string's UTF-8 bytes, copied into out.
static const char *text(JNIEnv *env, jstring s, char *out, size_t size)
{
	if (s == NULL) {
		snprintf(out, size, "null");
		return out;
	}
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(out, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return out;
}

// ================================================================
//
// CALLBACK QUEUE AND IAP PRODUCTS
//
// ================================================================

typedef struct {
	int code;
	int payload;
} CallBack;

static CallBack *queue = NULL;
static int queueHead = 0;
static int queueTail = 0;
static int queueCapacity = 0;
static int currentPayload = 0;

static char **products = NULL;
static int productCount = 0;

static void clearProducts(void)
{
	for (int i = 0; i < productCount; i++)
		free(products[i]);
	free(products);
	products = NULL;
	productCount = 0;
}

// ================================================================
//
// GAME
//
// ================================================================

#define GAME(name) Java_com_dralaria_android_spaceagency_GLRenderer_##name

JNIEXPORT jint JNICALL GAME(AppAndroidInit)(JNIEnv *env, jclass c, jstring documentsPath,
		jint screenSizeX, jint screenSizeY, jint deviceType, jint deviceDensity, jint deviceSpeed)
{
	char path[400];
	logCall("AppAndroidInit(%s, %d, %d, %d, %d, %d)", text(env, documentsPath, path, sizeof(path)),
			screenSizeX, screenSizeY, deviceType, deviceDensity, deviceSpeed);
	return 0;
}

JNIEXPORT void JNICALL GAME(AppAndroidFree)(JNIEnv *env, jclass c)
{
	logCall("AppAndroidFree()");
}

JNIEXPORT void JNICALL GAME(AppAndroidStart)(JNIEnv *env, jclass c)
{
	logCall("AppAndroidStart()");
}

JNIEXPORT void JNICALL GAME(AppAndroidStop)(JNIEnv *env, jclass c)
{
	logCall("AppAndroidStop()");
}

JNIEXPORT void JNICALL GAME(AppAndroidStartWithFile)(JNIEnv *env, jclass c, jstring fileName)
{
	char name[400];
	logCall("AppAndroidStartWithFile(%s)", text(env, fileName, name, sizeof(name)));
}

JNIEXPORT void JNICALL GAME(AppAndroidResize)(JNIEnv *env, jclass c, jint width, jint height)
{
	logCall("AppAndroidResize(%d, %d)", width, height);
}

JNIEXPORT jint JNICALL GAME(AppAndroidProcess)(JNIEnv *env, jclass c)
{
	logCall("AppAndroidProcess()");
	return 0;
}

JNIEXPORT jint JNICALL GAME(AppAndroidDraw)(JNIEnv *env, jclass c)
{
	logCall("AppAndroidDraw()");
	return 0;
}

JNIEXPORT jint JNICALL GAME(AppAndroidLoadTexture)(JNIEnv *env, jclass c, jbyteArray data, jint texID)
{
	logCall("AppAndroidLoadTexture(texID=%d, bytes=%d)", texID,
			data ? (*env)->GetArrayLength(env, data) : -1);
	return 0;
}

JNIEXPORT jint JNICALL GAME(AppAndroidLoadSound)(JNIEnv *env, jclass c, jbyteArray data, jint soundID)
{
	logCall("AppAndroidLoadSound(soundID=%d, bytes=%d)", soundID,
			data ? (*env)->GetArrayLength(env, data) : -1);
	return 0;
}

JNIEXPORT jint JNICALL GAME(AppAndroidDrawScreenShotFrame)(JNIEnv *env, jclass c)
{
	logCall("AppAndroidDrawScreenShotFrame()");
	return 0;
}

JNIEXPORT jint JNICALL GAME(AppAndroidDebugMode)(JNIEnv *env, jclass c)
{
	logCall("AppAndroidDebugMode() -> 1");
	return 1;
}

JNIEXPORT void JNICALL GAME(AppAndroidTouchStart)(JNIEnv *env, jclass c,
		jfloat x1, jfloat y1, jfloat x2, jfloat y2)
{
	logCall("AppAndroidTouchStart(%g, %g, %g, %g)", x1, y1, x2, y2);
}

JNIEXPORT void JNICALL GAME(AppAndroidTouchMove)(JNIEnv *env, jclass c,
		jfloat x1, jfloat y1, jfloat x2, jfloat y2)
{
	logCall("AppAndroidTouchMove(%g, %g, %g, %g)", x1, y1, x2, y2);
}

JNIEXPORT void JNICALL GAME(AppAndroidTouchEnd)(JNIEnv *env, jclass c,
		jfloat x1, jfloat y1, jfloat x2, jfloat y2)
{
	logCall("AppAndroidTouchEnd(%g, %g, %g, %g)", x1, y1, x2, y2);
}

// The stand-in has no in-game screen to go back from.
JNIEXPORT jboolean JNICALL GAME(AppAndroidTouchBackButton)(JNIEnv *env, jclass c)
{
	logCall("AppAndroidTouchBackButton() -> false");
	return JNI_FALSE;
}

JNIEXPORT jint JNICALL GAME(AppAndroidCallBackQueueGet)(JNIEnv *env, jclass c)
{
	if (queueHead == queueTail) {
		logCall("AppAndroidCallBackQueueGet() -> -1");
		return -1;
	}
	CallBack item = queue[queueHead++];
	if (queueHead == queueTail)
		queueHead = queueTail = 0;
	currentPayload = item.payload;
	logCall("AppAndroidCallBackQueueGet() -> %d", item.code);
	return item.code;
}

JNIEXPORT jint JNICALL GAME(AppAndroidCallBackQueueGetPayload)(JNIEnv *env, jclass c)
{
	logCall("AppAndroidCallBackQueueGetPayload() -> %d", currentPayload);
	return currentPayload;
}

JNIEXPORT void JNICALL GAME(AppKeyboardReceiveCharacter)(JNIEnv *env, jclass c, jchar key)
{
	logCall("AppKeyboardReceiveCharacter(%u)", (unsigned) key);
}

JNIEXPORT void JNICALL GAME(AppKeyboardReceiveBackspace)(JNIEnv *env, jclass c)
{
	logCall("AppKeyboardReceiveBackspace()");
}

// ================================================================
//
// IAP
//
// ================================================================

JNIEXPORT void JNICALL GAME(AppAndroidIapStart)(JNIEnv *env, jclass c)
{
	logCall("AppAndroidIapStart()");
	clearProducts();
}

JNIEXPORT void JNICALL GAME(AppAndroidIapStop)(JNIEnv *env, jclass c)
{
	logCall("AppAndroidIapStop()");
}

JNIEXPORT void JNICALL GAME(AppAndroidIapProductAdd)(JNIEnv *env, jclass c, jstring productID,
		jint productType, jint missionID)
{
	char id[200];
	text(env, productID, id, sizeof(id));
	logCall("AppAndroidIapProductAdd(%s, %d, %d)", id, productType, missionID);
	products = realloc(products, (productCount + 1) * sizeof(char *));
	products[productCount++] = strdup(id);
}

// No key is made: the billing stand-in needs none.
JNIEXPORT jstring JNICALL GAME(AppAndroidIapGtKy)(JNIEnv *env, jclass c)
{
	logCall("AppAndroidIapGtKy()");
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL GAME(AppAndroidIapEnableIap)(JNIEnv *env, jclass c)
{
	logCall("AppAndroidIapEnableIap()");
}

JNIEXPORT void JNICALL GAME(AppAndroidIapSetPrice)(JNIEnv *env, jclass c, jstring productID, jfloat price)
{
	char id[200];
	logCall("AppAndroidIapSetPrice(%s, %g)", text(env, productID, id, sizeof(id)), price);
}

// The n-th product added, counted from 0; an empty string past the end.
JNIEXPORT jstring JNICALL GAME(AppAndroidIapGetProductName)(JNIEnv *env, jclass c, jint selectionID)
{
	const char *name = (selectionID >= 0 && selectionID < productCount) ? products[selectionID] : "";
	logCall("AppAndroidIapGetProductName(%d) -> %s", selectionID, name);
	return (*env)->NewStringUTF(env, name);
}

JNIEXPORT void JNICALL GAME(AppIapProductPurchase)(JNIEnv *env, jclass c, jstring productID, jint productType)
{
	char id[200];
	logCall("AppIapProductPurchase(%s, %d)", text(env, productID, id, sizeof(id)), productType);
}

// ================================================================
//
// CONTROLS (NativeGame in stubs/java)
//
// ================================================================

#define CONTROL(name) Java_com_dralaria_android_spaceagency_NativeGame_##name

JNIEXPORT void JNICALL CONTROL(queueCallback)(JNIEnv *env, jclass c, jint code, jint payload)
{
	if (queueTail == queueCapacity) {
		queueCapacity = queueCapacity ? queueCapacity * 2 : 64;
		queue = realloc(queue, queueCapacity * sizeof(CallBack));
	}
	queue[queueTail].code = code;
	queue[queueTail].payload = payload;
	queueTail++;
}

JNIEXPORT jstring JNICALL CONTROL(callLog)(JNIEnv *env, jclass c)
{
	return (*env)->NewStringUTF(env, callLog ? callLog : "");
}

JNIEXPORT void JNICALL CONTROL(reset)(JNIEnv *env, jclass c)
{
	callLogLength = 0;
	if (callLog)
		callLog[0] = '\0';
	queueHead = queueTail = 0;
	currentPayload = 0;
	clearProducts();
}
