/*
 * Stand-in for the native library ChronicleNUtils that G4J_LocalCheck loads. The real library's
 * checks are not here: it binds MainActivity's lifecycle natives as no-ops, so the Java side runs.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_calvotor_chainchronicle_MainActivity_init(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_com_calvotor_chainchronicle_MainActivity_start(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_com_calvotor_chainchronicle_MainActivity_resume(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_com_calvotor_chainchronicle_MainActivity_pause(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_com_calvotor_chainchronicle_MainActivity_stop(JNIEnv *env, jobject self) {}
JNIEXPORT void JNICALL Java_com_calvotor_chainchronicle_MainActivity_dest(JNIEnv *env, jobject self) {}
