/*
 * Stand-in for the native AR engine (a renderer), which is not rebuilt here.
 * It defines the JNI functions of CallbackHandler's native methods: createNative and destroyNative
 * keep a small handle in the field nativePtr; every report to the engine only prints its name to stderr.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <stdint.h>

static jfieldID nativePtrField( JNIEnv *env, jobject self ) {
	return ( *env )->GetFieldID( env, ( *env )->GetObjectClass( env, self ), "nativePtr", "J" );
}

JNIEXPORT void JNICALL Java_com_evvivo_architect_CallbackHandler_createNative( JNIEnv *env, jobject self ) {
	( *env )->SetLongField( env, self, nativePtrField( env, self ), (jlong) (intptr_t) malloc( 16 ) );
}

JNIEXPORT void JNICALL Java_com_evvivo_architect_CallbackHandler_destroyNative( JNIEnv *env, jobject self ) {
	free( (void *) (intptr_t) ( *env )->GetLongField( env, self, nativePtrField( env, self ) ) );
	( *env )->SetLongField( env, self, nativePtrField( env, self ), 0 );
}

#define REPORT( name, ... ) \
	JNIEXPORT void JNICALL Java_com_evvivo_architect_CallbackHandler_##name( JNIEnv *env, jobject self, __VA_ARGS__ ) { \
		fprintf( stderr, "engine: " #name "\n" ); \
	}

REPORT( setNativeArchitectView, jlong nativeArchitectView )
REPORT( videoError, jlong videoIndex, jstring expandedVideoUrl )
REPORT( videoLoaded, jlong videoIndex )
REPORT( videoFinishedPlaying, jlong videoIndex )
REPORT( videoPlaybackStarted, jlong videoIndex )
REPORT( updateVideoTextureId, jlong id, jint videoTextureId, jfloat aspectRatio, jfloatArray fillScaleFactor )
REPORT( onSoundFinishedLoading, jstring url )
REPORT( onSoundFinishedPlaying, jstring url, jint soundId, jint plays )
REPORT( onSoundError, jstring url, jint errorId, jstring errorMessage )
