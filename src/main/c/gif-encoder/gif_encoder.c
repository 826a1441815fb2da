/*
 * GifEncoder: writes an animated GIF89a file (looping extension, one LZW-compressed frame per
 * addFrame, each with its own 256-colour table), and converts ARGB pixels to NV21 (YUV 4:2:0).
 *
 * init(path, w, h, fps, quality, loopCount) opens the file; quality is the histogram sampling step
 * (1 looks at every pixel, higher is faster and coarser); loopCount 0 repeats forever. addFrame
 * takes w*h ARGB ints (alpha is ignored). init and addFrame return 0 on success. close writes the
 * trailer. Each GifEncoder object has its own file; the work tables are shared, so frames of
 * two encoders must not be added at the same time.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define HASH_SIZE 5003
#define BINS 32768

typedef struct Encoder {
    jobject owner;
    FILE *file;
    int width;
    int height;
    int delay;
    int step;
    unsigned char *indices;
    struct Encoder *next;
} Encoder;

static Encoder *encoders;

static Encoder *find(JNIEnv *env, jobject thiz) {
    for (Encoder *e = encoders; e; e = e->next) {
        if ((*env)->IsSameObject(env, e->owner, thiz)) {
            return e;
        }
    }
    return NULL;
}

static void put16(FILE *f, int value) {
    fputc(value & 0xFF, f);
    fputc((value >> 8) & 0xFF, f);
}

/* LZW codes packed little-endian into data sub-blocks of at most 255 bytes. */
typedef struct {
    FILE *file;
    unsigned char block[255];
    int length;
    unsigned long bits;
    int count;
} BitWriter;

static void flush_block(BitWriter *w) {
    if (w->length > 0) {
        fputc(w->length, w->file);
        fwrite(w->block, 1, w->length, w->file);
        w->length = 0;
    }
}

static void put_code(BitWriter *w, int code, int size) {
    w->bits |= (unsigned long) code << w->count;
    w->count += size;
    while (w->count >= 8) {
        w->block[w->length++] = (unsigned char) (w->bits & 0xFF);
        w->bits >>= 8;
        w->count -= 8;
        if (w->length == 255) {
            flush_block(w);
        }
    }
}

/* Minimum code size 8: clear code 256, end code 257, codes up to 12 bits. */
static void write_lzw(FILE *file, const unsigned char *indices, int n) {
    static int keys[HASH_SIZE];
    static short codes[HASH_SIZE];
    BitWriter w = {file, {0}, 0, 0, 0};
    int size = 9;
    int max_code = 257;
    int prefix = indices[0];

    fputc(8, file);
    memset(keys, -1, sizeof(keys));
    put_code(&w, 256, size);
    for (int i = 1; i < n; i++) {
        int c = indices[i];
        int key = (prefix << 8) | c;
        int h = ((c << 12) ^ prefix) % HASH_SIZE;
        while (keys[h] != -1 && keys[h] != key) {
            h = (h + 1) % HASH_SIZE;
        }
        if (keys[h] == key) {
            prefix = codes[h];
            continue;
        }
        put_code(&w, prefix, size);
        keys[h] = key;
        codes[h] = (short) ++max_code;
        if (max_code >= (1 << size)) {
            size++;
        }
        if (max_code == 4095) {
            /* The table is full: start again. */
            put_code(&w, 256, size);
            memset(keys, -1, sizeof(keys));
            size = 9;
            max_code = 257;
        }
        prefix = c;
    }
    put_code(&w, prefix, size);
    put_code(&w, 257, size);
    if (w.count > 0) {
        w.block[w.length++] = (unsigned char) (w.bits & 0xFF);
    }
    flush_block(&w);
    fputc(0, file);
}

static int bin_of(jint argb, const int *bits) {
    int r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
    return ((r >> (8 - bits[0])) << (bits[1] + bits[2])) | ((g >> (8 - bits[1])) << bits[2]) | (b >> (8 - bits[2]));
}

/* Colours are put in bins of 5 bits a channel; while more than 256 bins are used, a bit is
 * dropped (blue first, green last), down to 3-3-2 at worst. Each used bin becomes one palette
 * colour, the average of its pixels. Pixels of bins the sampling missed take the nearest colour. */
static void quantize(const jint *pixels, int n, int step, unsigned char *palette, unsigned char *indices) {
    static int counts[BINS];
    static long sums[BINS][3];
    static short entry[BINS];
    int bits[3] = {5, 5, 5};
    int colors;

    for (;;) {
        int used = 0;
        memset(counts, 0, sizeof(counts));
        for (int i = 0; i < n; i += step) {
            if (counts[bin_of(pixels[i], bits)]++ == 0) {
                used++;
            }
        }
        if (used <= 256) {
            break;
        }
        if (bits[2] >= bits[0] && bits[2] > 2) {
            bits[2]--;
        } else if (bits[0] >= bits[1]) {
            bits[0]--;
        } else {
            bits[1]--;
        }
    }
    memset(sums, 0, sizeof(sums));
    for (int i = 0; i < n; i += step) {
        int k = bin_of(pixels[i], bits);
        sums[k][0] += (pixels[i] >> 16) & 0xFF;
        sums[k][1] += (pixels[i] >> 8) & 0xFF;
        sums[k][2] += pixels[i] & 0xFF;
    }
    memset(palette, 0, 768);
    colors = 0;
    for (int k = 0; k < BINS; k++) {
        entry[k] = -1;
        if (counts[k] > 0) {
            for (int c = 0; c < 3; c++) {
                palette[colors * 3 + c] = (unsigned char) (sums[k][c] / counts[k]);
            }
            entry[k] = (short) colors++;
        }
    }
    for (int i = 0; i < n; i++) {
        int k = bin_of(pixels[i], bits);
        if (entry[k] < 0) {
            int r = (pixels[i] >> 16) & 0xFF, g = (pixels[i] >> 8) & 0xFF, b = pixels[i] & 0xFF;
            int best = 0, best_distance = 1 << 30;
            for (int p = 0; p < colors; p++) {
                int dr = r - palette[p * 3], dg = g - palette[p * 3 + 1], db = b - palette[p * 3 + 2];
                int d = dr * dr + dg * dg + db * db;
                if (d < best_distance) {
                    best_distance = d;
                    best = p;
                }
            }
            entry[k] = (short) best;
        }
        indices[i] = (unsigned char) entry[k];
    }
}

JNIEXPORT jint JNICALL
Java_com_renlenex_draw_engine_gifencoder_GifEncoder_init(JNIEnv *env, jobject thiz, jstring path, jint w, jint h,
                                                         jint fps, jint quality, jint loopCount) {
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *file = fopen(name, "wb");
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (!file || w <= 0 || h <= 0) {
        if (file) {
            fclose(file);
        }
        return -1;
    }
    Encoder *e = calloc(1, sizeof(Encoder));
    e->owner = (*env)->NewGlobalRef(env, thiz);
    e->file = file;
    e->width = w;
    e->height = h;
    /* The frame delay is in hundredths of a second. */
    e->delay = fps > 0 ? 100 / fps : 10;
    e->step = quality > 0 ? quality : 1;
    e->indices = malloc((size_t) w * h);
    e->next = encoders;
    encoders = e;

    fwrite("GIF89a", 1, 6, file);
    put16(file, w);
    put16(file, h);
    /* No global colour table; every frame brings its own. */
    fputc(0x70, file);
    fputc(0, file);
    fputc(0, file);
    /* Netscape application extension: the loop count. */
    fputc(0x21, file);
    fputc(0xFF, file);
    fputc(11, file);
    fwrite("NETSCAPE2.0", 1, 11, file);
    fputc(3, file);
    fputc(1, file);
    put16(file, loopCount);
    fputc(0, file);
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_renlenex_draw_engine_gifencoder_GifEncoder_addFrame(JNIEnv *env, jobject thiz, jintArray pixels) {
    Encoder *e = find(env, thiz);
    int n;
    if (!e || (*env)->GetArrayLength(env, pixels) < e->width * e->height) {
        return -1;
    }
    n = e->width * e->height;
    unsigned char palette[768];
    jint *argb = (*env)->GetIntArrayElements(env, pixels, NULL);
    quantize(argb, n, e->step, palette, e->indices);
    (*env)->ReleaseIntArrayElements(env, pixels, argb, JNI_ABORT);

    /* Graphic control extension: keep the frame (disposal 1) for the delay. */
    fputc(0x21, e->file);
    fputc(0xF9, e->file);
    fputc(4, e->file);
    fputc(0x04, e->file);
    put16(e->file, e->delay);
    fputc(0, e->file);
    fputc(0, e->file);
    /* Image descriptor with a local colour table of 256 entries. */
    fputc(0x2C, e->file);
    put16(e->file, 0);
    put16(e->file, 0);
    put16(e->file, e->width);
    put16(e->file, e->height);
    fputc(0x87, e->file);
    fwrite(palette, 1, 768, e->file);
    write_lzw(e->file, e->indices, n);
    return ferror(e->file) ? -1 : 0;
}

JNIEXPORT void JNICALL
Java_com_renlenex_draw_engine_gifencoder_GifEncoder_close(JNIEnv *env, jobject thiz) {
    Encoder *e = find(env, thiz);
    if (!e) {
        return;
    }
    fputc(0x3B, e->file);
    fclose(e->file);
    for (Encoder **link = &encoders; *link; link = &(*link)->next) {
        if (*link == e) {
            *link = e->next;
            break;
        }
    }
    (*env)->DeleteGlobalRef(env, e->owner);
    free(e->indices);
    free(e);
}

static unsigned char clamp(int value) {
    return (unsigned char) (value < 0 ? 0 : value > 255 ? 255 : value);
}

/* NV21: the Y plane, then V and U interleaved for every 2x2 block (taken from its top-left). */
static void to_nv21(const jint *pixels, unsigned char *data, int width, int height) {
    int uv = width * height;
    int size = width * height * 3 / 2;
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            jint p = pixels[y * width + x];
            int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
            data[y * width + x] = clamp(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
            if ((y & 1) == 0 && (x & 1) == 0 && uv + 1 < size) {
                data[uv++] = clamp(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                data[uv++] = clamp(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
            }
        }
    }
}

JNIEXPORT void JNICALL
Java_com_renlenex_draw_engine_gifencoder_GifEncoder_convertToYUV21(JNIEnv *env, jclass clazz, jintArray pixels,
                                                                   jbyteArray data, jint width, jint height) {
    jint *argb = (*env)->GetIntArrayElements(env, pixels, NULL);
    jbyte *yuv = (*env)->GetByteArrayElements(env, data, NULL);
    to_nv21(argb, (unsigned char *) yuv, width, height);
    (*env)->ReleaseByteArrayElements(env, data, yuv, 0);
    (*env)->ReleaseIntArrayElements(env, pixels, argb, JNI_ABORT);
}

/* The bitmap's pixels (read through Bitmap.getPixels) as NV21 in a new direct ByteBuffer. */
JNIEXPORT jobject JNICALL
Java_com_renlenex_draw_engine_gifencoder_GifEncoder_getBitmapInYUV(JNIEnv *env, jclass clazz, jobject bitmap) {
    jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
    jint width = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I"));
    jint height = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I"));
    jintArray pixels = (*env)->NewIntArray(env, width * height);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V"),
                           pixels, 0, width, 0, 0, width, height);
    jclass bufferClass = (*env)->FindClass(env, "java/nio/ByteBuffer");
    jobject buffer = (*env)->CallStaticObjectMethod(env, bufferClass,
            (*env)->GetStaticMethodID(env, bufferClass, "allocateDirect", "(I)Ljava/nio/ByteBuffer;"),
            width * height * 3 / 2);
    jint *argb = (*env)->GetIntArrayElements(env, pixels, NULL);
    to_nv21(argb, (*env)->GetDirectBufferAddress(env, buffer), width, height);
    (*env)->ReleaseIntArrayElements(env, pixels, argb, JNI_ABORT);
    return buffer;
}
