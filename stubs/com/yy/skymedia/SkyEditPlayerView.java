// Stand-in for the SkyMedia video engine's preview player (com.yy.skymedia.SkyEditPlayerView): a
// plain black View that plays an attached timeline's clock - the position advances with the main
// looper's clock, loops as set, and reports play state, progress and completion. It draws no video.
// It has no Surface: it reports "surface" created/changed/destroyed (with a null holder) when it is
// attached, laid out and detached.
package com.yy.skymedia;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.View;

public class SkyEditPlayerView extends View {
    public enum PlayState { Pause, Playback }

    public interface OnPlayStateListener {
        void onPlayStateChanged(SkyEditPlayerView view, PlayState state);
    }

    public interface OnCompletionListener {
        void onCompletion(SkyEditPlayerView view);
    }

    public interface OnProgressListener {
        void onProgress(double current, double total);
    }

    public interface OnSurfaceHolderCallback {
        void surfaceCreated(SurfaceHolder holder);

        void surfaceChanged(SurfaceHolder holder, int format, int width, int height);

        void surfaceDestroyed(SurfaceHolder holder);
    }

    public OnPlayStateListener onPlayStateListener;
    public OnCompletionListener onCompletionListener;
    public OnProgressListener onProgressListener;
    public OnSurfaceHolderCallback onSurfaceHolderCallback;

    private static final long FRAME_MS = 40;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;
    private SkyTimeline timeline;
    private int numberOfLoops;
    private int loopsPlayed;
    private boolean playing;
    private long lastTickMs;

    public SkyEditPlayerView(Context context) { this(context, null); }

    public SkyEditPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
    }

    public void attachTimeline(SkyTimeline timeline) { this.timeline = timeline; }

    public void detachTimeline() {
        pause();
        timeline = null;
    }

    /** How many times playback starts over at the end; below 0 it loops for ever. */
    public void setNumberOfLoops(int numberOfLoops) { this.numberOfLoops = numberOfLoops; }

    public boolean isPlaying() { return playing; }

    public double getCurrentTime() { return timeline == null ? 0 : timeline.currentTime; }

    public void seek(double time) {
        if (timeline != null) timeline.currentTime = Math.max(0, Math.min(time, timeline.getDuration()));
    }

    public void play() {
        if (timeline == null || playing) return;
        if (timeline.currentTime >= timeline.getDuration()) timeline.currentTime = 0;
        playing = true;
        loopsPlayed = 0;
        lastTickMs = SystemClock.uptimeMillis();
        handler.postDelayed(tick, FRAME_MS);
        reportState(PlayState.Playback);
    }

    public void pause() {
        if (!playing) return;
        playing = false;
        handler.removeCallbacks(tick);
        reportState(PlayState.Pause);
    }

    private void tick() {
        if (!playing || timeline == null) return;
        long now = SystemClock.uptimeMillis();
        double total = timeline.getDuration();
        double time = timeline.currentTime + (now - lastTickMs) / 1000.0;
        lastTickMs = now;
        if (time >= total) {
            if (numberOfLoops < 0 || loopsPlayed < numberOfLoops) {
                loopsPlayed++;
                time = total > 0 ? time % total : 0;
            } else {
                timeline.currentTime = total;
                if (onProgressListener != null) onProgressListener.onProgress(total, total);
                pause();
                if (onCompletionListener != null) onCompletionListener.onCompletion(this);
                return;
            }
        }
        timeline.currentTime = time;
        if (onProgressListener != null) onProgressListener.onProgress(time, total);
        handler.postDelayed(tick, FRAME_MS);
    }

    private void reportState(PlayState state) {
        if (onPlayStateListener != null) onPlayStateListener.onPlayStateChanged(this, state);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (onSurfaceHolderCallback != null) onSurfaceHolderCallback.surfaceCreated(null);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (onSurfaceHolderCallback != null) onSurfaceHolderCallback.surfaceChanged(null, PixelFormat.RGBA_8888, w, h);
    }

    @Override
    protected void onDetachedFromWindow() {
        pause();
        if (onSurfaceHolderCallback != null) onSurfaceHolderCallback.surfaceDestroyed(null);
        super.onDetachedFromWindow();
    }
}
