/*
 * Stand-in for the reader maker's native driver libfingerprint, which can't be had here: only
 * the four functions that Fingerprint calls.
 */
#include <jni.h>
#include <string.h>

/* Writes text into buffer and returns its length. */
static jint put(JNIEnv *env, jbyteArray buffer, const char *text) {
	jsize length = strlen(text);
	if (length > (*env)->GetArrayLength(env, buffer))
		length = (*env)->GetArrayLength(env, buffer);
	(*env)->SetByteArrayRegion(env, buffer, 0, length, (const jbyte *) text);
	return length;
}

JNIEXPORT jint JNICALL Java_com_ralvovan_fingerprint_FingerprintJni_LIVESCAN_1Init1(JNIEnv *env, jobject self) {
	return 1;
}

JNIEXPORT jint JNICALL Java_com_ralvovan_fingerprint_FingerprintJni_FP_1GetSn(JNIEnv *env, jobject self, jbyteArray buffer) {
	return put(env, buffer, "STANDIN-SN-0001");
}

JNIEXPORT jint JNICALL Java_com_ralvovan_fingerprint_FingerprintJni_FP_1GetVersion(JNIEnv *env, jobject self, jbyteArray buffer) {
	return put(env, buffer, "stand-in driver 1.0");
}

JNIEXPORT jint JNICALL Java_com_ralvovan_fingerprint_FingerprintJni_LIVESCAN_1Close(JNIEnv *env, jobject self) {
	return 1;
}
