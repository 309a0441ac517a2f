// Stands in for the transvod player SDK's VodPlayer (a native video player that cannot run here): it keeps
// the source, state and position, shows an empty view, and reports the first frame when playback starts.
package com.yy.transvod.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class VodPlayer {
    public interface OnPlayerEventListener {
        void onFirstFrameShow(long width, long height);

        void onBufferEnd();

        void onLoopPlay(long duration, long position, long loopCount);
    }

    private final View playerView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnPlayerEventListener listener;
    private String url;
    private long position;
    private boolean playing;

    /**
     * The options are ignored here, so loop and hardware decoding take no effect.
     */
    public VodPlayer(Context context, PlayerOptions options) {
        playerView = new View(context);
    }

    public View getPlayerView() {
        return playerView;
    }

    public void setOnPlayerEventListener(OnPlayerEventListener listener) {
        this.listener = listener;
    }

    public void setDataSource(String url) {
        this.url = url;
        position = 0;
    }

    public String getDataSource() {
        return url;
    }

    public void start() {
        if (url == null) return;
        playing = true;
        handler.post(() -> {
            if (playing && listener != null) listener.onFirstFrameShow(0, 0);
        });
    }

    public void pause() {
        playing = false;
    }

    public void resume() {
        if (url != null) playing = true;
    }

    public void seekTo(long ms) {
        position = ms;
    }

    /**
     * The position changes only through seekTo and setDataSource; unlike a real player's, it never
     * advances during playback.
     */
    public long getCurrentPosition() {
        return position;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void release() {
        playing = false;
        url = null;
        listener = null;
        handler.removeCallbacksAndMessages(null);
    }
}
