// Stand-in for the YouTube Android Player API's YouTubePlayerFragment (the YouTube player service
// can't run here): a framework Fragment holding a YouTubePlayerView; initialize always succeeds
// with a player that shows the loaded video's id on that view instead of playing it.
package com.google.android.youtube.player;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {
    private final TextPlayer player = new TextPlayer();

    public YouTubePlayerFragment() {
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(
                () -> listener.onInitializationSuccess(YouTubePlayerFragment.this, player, false));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        YouTubePlayerView view = new YouTubePlayerView(inflater.getContext());
        player.attach(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        player.attach(null);
        super.onDestroyView();
    }
}
