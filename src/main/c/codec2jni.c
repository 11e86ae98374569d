/* The native methods of Codec2Wrapper, over Debian's libcodec2. The handle is the codec's
 * struct CODEC2 pointer. */
#include <jni.h>
#include <stdint.h>
#include <string.h>
#include <codec2/codec2.h>

#define CODEC2_JNI(name) Java_systems_norvora_textvoice_client_Codec2Wrapper_##name
#define CODEC(handle) ((struct CODEC2 *) (intptr_t) (handle))

JNIEXPORT jlong JNICALL CODEC2_JNI(initCodec2)(JNIEnv *env, jobject self, jint mode) {
    return (jlong) (intptr_t) codec2_create(mode);
}

JNIEXPORT void JNICALL CODEC2_JNI(destroyCodec2)(JNIEnv *env, jobject self, jlong handle) {
    codec2_destroy(CODEC(handle));
}

/* A frame shorter than the codec's is padded with zeros. */
JNIEXPORT jbyteArray JNICALL CODEC2_JNI(encodeFrame)(JNIEnv *env, jobject self, jlong handle, jshortArray samples) {
    int count = codec2_samples_per_frame(CODEC(handle));
    int size = (codec2_bits_per_frame(CODEC(handle)) + 7) / 8;
    short speech[count];
    unsigned char bits[size];
    jsize length = (*env)->GetArrayLength(env, samples);
    memset(speech, 0, sizeof speech);
    (*env)->GetShortArrayRegion(env, samples, 0, length < count ? length : count, speech);
    codec2_encode(CODEC(handle), bits, speech);
    jbyteArray frame = (*env)->NewByteArray(env, size);
    (*env)->SetByteArrayRegion(env, frame, 0, size, (jbyte *) bits);
    return frame;
}

JNIEXPORT jshortArray JNICALL CODEC2_JNI(decodeFrame)(JNIEnv *env, jobject self, jlong handle, jbyteArray frame) {
    int count = codec2_samples_per_frame(CODEC(handle));
    int size = (codec2_bits_per_frame(CODEC(handle)) + 7) / 8;
    short speech[count];
    unsigned char bits[size];
    jsize length = (*env)->GetArrayLength(env, frame);
    memset(bits, 0, sizeof bits);
    (*env)->GetByteArrayRegion(env, frame, 0, length < size ? length : size, (jbyte *) bits);
    codec2_decode(CODEC(handle), speech, bits);
    jshortArray samples = (*env)->NewShortArray(env, count);
    (*env)->SetShortArrayRegion(env, samples, 0, count, speech);
    return samples;
}
