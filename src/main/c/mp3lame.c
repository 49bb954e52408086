/* JNI glue for uni.fs.io.bwaudio.cloud.util.LameUtil over LAME (libmp3lame): one shared encoder. */
#include <jni.h>
#include <lame/lame.h>

static lame_global_flags *lame = NULL;

JNIEXPORT void JNICALL Java_uni_fs_io_bwaudio_cloud_util_LameUtil_init(JNIEnv *env, jclass cls,
        jint inSamplerate, jint outChannel, jint outSamplerate, jint outBitrate, jint quality) {
    lame = lame_init();
    lame_set_in_samplerate(lame, inSamplerate);
    lame_set_num_channels(lame, outChannel);
    lame_set_out_samplerate(lame, outSamplerate);
    lame_set_brate(lame, outBitrate);
    lame_set_quality(lame, quality);
    lame_init_params(lame);
}

JNIEXPORT jint JNICALL Java_uni_fs_io_bwaudio_cloud_util_LameUtil_encode(JNIEnv *env, jclass cls,
        jshortArray buffer_l, jshortArray buffer_r, jint samples, jbyteArray mp3buf) {
    jshort *left = (*env)->GetShortArrayElements(env, buffer_l, NULL);
    jshort *right = (*env)->GetShortArrayElements(env, buffer_r, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, mp3buf, NULL);
    int result = lame_encode_buffer(lame, left, right, samples, (unsigned char *) out,
            (*env)->GetArrayLength(env, mp3buf));
    (*env)->ReleaseByteArrayElements(env, mp3buf, out, 0);
    (*env)->ReleaseShortArrayElements(env, buffer_r, right, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, buffer_l, left, JNI_ABORT);
    return result;
}

JNIEXPORT jint JNICALL Java_uni_fs_io_bwaudio_cloud_util_LameUtil_flush(JNIEnv *env, jclass cls, jbyteArray mp3buf) {
    jbyte *out = (*env)->GetByteArrayElements(env, mp3buf, NULL);
    int result = lame_encode_flush(lame, (unsigned char *) out, (*env)->GetArrayLength(env, mp3buf));
    (*env)->ReleaseByteArrayElements(env, mp3buf, out, 0);
    return result;
}

JNIEXPORT void JNICALL Java_uni_fs_io_bwaudio_cloud_util_LameUtil_close(JNIEnv *env, jclass cls) {
    lame_close(lame);
    lame = NULL;
}
