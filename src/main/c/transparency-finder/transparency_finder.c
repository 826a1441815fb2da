/*
 * TransparencyFinder.nativeTransparencyFinder: the alpha (0 = fully transparent, 255 = opaque)
 * of the bitmap's pixel at (x, y), read through Bitmap.getPixel.
 */
#include <jni.h>

JNIEXPORT jint JNICALL
Java_com_renlenex_draw_util_TransparencyFinder_nativeTransparencyFinder(
        JNIEnv *env, jclass clazz, jobject bitmap, jint x, jint y) {
    jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
    jmethodID getPixel = (*env)->GetMethodID(env, bitmapClass, "getPixel", "(II)I");
    jint pixel = (*env)->CallIntMethod(env, bitmap, getPixel, x, y);
    return (jint) (((unsigned int) pixel) >> 24);
}
