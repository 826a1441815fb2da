package myobfuscated.video;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

import myobfuscated.actions.Action;
import myobfuscated.compose.ReplayCanvas;
import myobfuscated.drawing.DrawingState;
import myobfuscated.gl.EglCore;
import myobfuscated.replay.ActionPlayer;
import myobfuscated.replay.ActionRecorder;

/**
 * Replays the history, one action a frame, at the video size and frame rate into an H.264 MP4
 * through the device's encoder (MediaCodec with an input surface, MediaMuxer). run() makes its
 * own EGL context current on the calling thread.
 */
public class VideoGenerator implements Runnable {

    public interface Callback {
        void onProgress(int progress);

        void onFailed(int progress);

        /**
         * duration is in milliseconds.
         */
        void onFinished(File videoFile, int duration);
    }

    private static final String MIME_TYPE = "video/avc";
    private static final long TIMEOUT_US = 10000;

    private final Context context;
    private final int canvasWidth;
    private final int canvasHeight;
    private final int width;
    private final int height;
    private final int frameRate;
    private final File outputDir;
    private final ActionRecorder history;
    private final Callback callback;
    private volatile boolean cancelled;
    private MediaCodec encoder;
    private MediaMuxer muxer;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private int track = -1;
    private int progress;

    public VideoGenerator(Context context, int canvasWidth, int canvasHeight, int width, int height, int frameRate,
                          File outputDir, ActionRecorder history, Callback callback) {
        this.context = context;
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.outputDir = outputDir;
        this.history = history;
        this.callback = callback;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * Ends with onFinished, or with onFailed when the encoder fails or the export is cancelled;
     * then the file is deleted.
     */
    @Override
    public void run() {
        final File output = new File(outputDir, "video.mp4");
        EglCore eglCore = null;
        EGLSurface eglSurface = null;
        DrawingState state = null;
        ReplayCanvas canvas = null;
        int frames = 0;
        boolean failed = false;
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            encoder = MediaCodec.createEncoderByType(MIME_TYPE);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            Surface input = encoder.createInputSurface();
            encoder.start();
            muxer = new MediaMuxer(output.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            eglCore = new EglCore(null, EglCore.FLAG_RECORDABLE | EglCore.FLAG_TRY_GLES3);
            eglSurface = eglCore.createWindowSurface(input);
            eglCore.makeCurrent(eglSurface);
            state = DrawingState.create(canvasWidth, canvasHeight);
            canvas = new ReplayCanvas(context, canvasWidth, canvasHeight, width, height);
            final List<Action> actions = history.getActions(context, 0, null);
            final EglCore core = eglCore;
            final EGLSurface surface = eglSurface;
            final ReplayCanvas source = canvas;
            final int[] frameCount = new int[1];
            ActionPlayer.play(context, actions, canvasWidth, canvasHeight, canvas, state, true, new ActionPlayer.Callback() {
                @Override
                public void onStart() {
                }

                @Override
                public boolean onAction(int index, boolean hasClear) {
                    if (cancelled) {
                        return false;
                    }
                    // The replayed picture is copied onto the encoder's surface; both keep the
                    // bottom row first.
                    source.getTexture().bindFramebuffer();
                    GLES30.glBindFramebuffer(GLES30.GL_DRAW_FRAMEBUFFER, 0);
                    GLES30.glBlitFramebuffer(0, 0, width, height, 0, 0, width, height, GLES20.GL_COLOR_BUFFER_BIT, GLES20.GL_NEAREST);
                    core.setPresentationTime(surface, frameCount[0]++ * 1000000000L / frameRate);
                    core.swapBuffers(surface);
                    drain(false);
                    progress = (index + 1) * 100 / actions.size();
                    callback.onProgress(progress);
                    return true;
                }

                @Override
                public void onFinish(int actionCount) {
                }
            });
            frames = frameCount[0];
            if (!cancelled) {
                encoder.signalEndOfInputStream();
                failed = !drain(true);
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            failed = true;
        } finally {
            if (canvas != null) {
                canvas.release();
            }
            if (state != null) {
                state.release();
            }
            if (eglCore != null) {
                if (eglSurface != null) {
                    eglCore.releaseSurface(eglSurface);
                }
                eglCore.release();
            }
            failed |= !releaseEncoder();
        }
        if (failed || cancelled) {
            output.delete();
            callback.onFailed(progress);
        } else {
            callback.onFinished(output, frames * 1000 / frameRate);
        }
    }

    /**
     * Moves encoded frames to the muxer. Before the end it takes only what is ready; at the end it
     * waits for the end of the stream, and gives up (false) after a second without output.
     */
    private boolean drain(boolean end) {
        int idle = 0;
        while (true) {
            int index = encoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!end || ++idle == 100) {
                    return !end;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                track = muxer.addTrack(encoder.getOutputFormat());
                muxer.start();
            } else if (index >= 0) {
                ByteBuffer data = encoder.getOutputBuffer(index);
                // Codec config data went to the muxer with the format.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && bufferInfo.size > 0 && track >= 0) {
                    muxer.writeSampleData(track, data, bufferInfo);
                }
                encoder.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return true;
                }
            }
        }
    }

    /**
     * False when the muxer got no frames or could not finish the file.
     */
    private boolean releaseEncoder() {
        boolean finished = track >= 0;
        if (encoder != null) {
            encoder.release();
        }
        if (muxer != null) {
            try {
                if (track >= 0) {
                    muxer.stop();
                }
                muxer.release();
            } catch (RuntimeException e) {
                finished = false;
            }
        }
        return finished;
    }
}
