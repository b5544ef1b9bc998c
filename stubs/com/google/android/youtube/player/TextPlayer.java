// Part of the stand-in for the YouTube Android Player API (the YouTube player service can't run
// here): a player that plays nothing; it remembers the video id and shows it on its view.
package com.google.android.youtube.player;

import android.os.Looper;
import android.util.Log;

class TextPlayer implements YouTubePlayer {
    private static final String TAG = "YouTubePlayer";

    private String videoId;
    private boolean playing;
    private YouTubePlayerView view;

    void attach(YouTubePlayerView view) {
        this.view = view;
        refresh();
    }

    @Override
    public void loadVideo(String videoId) {
        this.videoId = videoId;
        this.playing = true;
        Log.i(TAG, "loadVideo " + videoId + " (shown as text, not played)");
        refresh();
    }

    @Override
    public void play() {
        playing = true;
        refresh();
    }

    private void refresh() {
        final YouTubePlayerView v = view;
        if (v == null) {
            return;
        }
        final String id = videoId;
        final boolean p = playing;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            v.show(id, p);
        } else {
            v.post(() -> v.show(id, p));
        }
    }
}
