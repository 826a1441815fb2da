/*
 * Flood fill for FloodFillController.nativeFloodFill.
 *
 * Pixels are 4 bytes each, R, G, B, A in that order (as glReadPixels gives them). From the seed,
 * every 4-connected pixel whose colour channels lie in [seed - colorBelow, seed + colorAbove]
 * and whose alpha lies in [seed - alphaBelow, seed + alphaAbove] is filled. The result buffer is
 * the fill mask the shader reads: filled pixels get the fill colour's R, G, B (from the ARGB int)
 * and alpha 255, all others zero, so even a transparent fill colour marks its pixels. The return
 * value is the largest distance in pixels from the seed to a filled pixel, the radius the fill
 * animation spreads to.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

/* Square root by Newton's method, so the library needs no libm (gcc links none). */
static float root(float value) {
    float r = value > 1.0f ? value : 1.0f;
    for (int i = 0; i < 40; i++) r = 0.5f * (r + value / r);
    return value > 0.0f ? r : 0.0f;
}

static int within(int value, int seed, int below, int above) {
    return value >= seed - below && value <= seed + above;
}

JNIEXPORT jfloat JNICALL
Java_com_renlenex_draw_engine_floodfill_FloodFillController_nativeFloodFill(
        JNIEnv *env, jclass clazz, jobject sourceBuffer, jobject resultBuffer, jint w, jint h,
        jint x, jint y, jint color, jint colorBelow, jint colorAbove, jint alphaBelow,
        jint alphaAbove) {
    unsigned char *src = (*env)->GetDirectBufferAddress(env, sourceBuffer);
    unsigned char *dst = (*env)->GetDirectBufferAddress(env, resultBuffer);
    int count = w * h;
    unsigned char fill[4] = {
            (color >> 16) & 0xff, (color >> 8) & 0xff, color & 0xff, 0xff};
    unsigned char *seed = src + (y * w + x) * 4;
    unsigned char *visited = calloc(count, 1);
    int *stack = malloc(sizeof(int) * count);
    int top = 0;
    long maxDistance = 0;

    memset(dst, 0, (size_t) count * 4);
    stack[top++] = y * w + x;
    visited[y * w + x] = 1;
    while (top > 0) {
        int index = stack[--top];
        int px = index % w, py = index / w;
        unsigned char *p = src + index * 4;
        if (!within(p[0], seed[0], colorBelow, colorAbove)
                || !within(p[1], seed[1], colorBelow, colorAbove)
                || !within(p[2], seed[2], colorBelow, colorAbove)
                || !within(p[3], seed[3], alphaBelow, alphaAbove)) {
            continue;
        }
        memcpy(dst + index * 4, fill, 4);
        long distance = (long) (px - x) * (px - x) + (long) (py - y) * (py - y);
        if (distance > maxDistance) maxDistance = distance;
        int next[4][2] = {{px - 1, py}, {px + 1, py}, {px, py - 1}, {px, py + 1}};
        for (int i = 0; i < 4; i++) {
            int nx = next[i][0], ny = next[i][1];
            if (nx < 0 || ny < 0 || nx >= w || ny >= h || visited[ny * w + nx]) continue;
            visited[ny * w + nx] = 1;
            stack[top++] = ny * w + nx;
        }
    }
    free(stack);
    free(visited);
    return root((float) maxDistance);
}
