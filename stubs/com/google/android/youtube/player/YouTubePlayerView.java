// Stand-in for the YouTube Android Player API's YouTubePlayerView (the YouTube player service can't
// run here): a dark 16:9 box that shows the id of the video it was given instead of playing it.
package com.google.android.youtube.player;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Unlike the library's YouTubePlayerView, which is itself a YouTubePlayer.Provider with its own
 * initialize method, this view has no initialize. Its text changes only through show, which
 * TextPlayer calls once YouTubePlayerFragment has attached the view.
 */
public class YouTubePlayerView extends FrameLayout {
    private TextView label;

    public YouTubePlayerView(Context context) {
        super(context);
        init(context);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setBackgroundColor(Color.rgb(24, 24, 24));
        label = new TextView(context);
        label.setTextColor(Color.WHITE);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        label.setGravity(Gravity.CENTER);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                context.getResources().getDisplayMetrics());
        label.setPadding(pad, pad, pad, pad);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        show(null, false);
    }

    void show(String videoId, boolean playing) {
        if (videoId == null || videoId.isEmpty()) {
            label.setText("YouTube player\n(no video)");
        } else {
            label.setText((playing ? "\u25B6 " : "") + "YouTube video\n" + videoId);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            // Height follows the width at 16:9, as a video frame would.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = width * 9 / 16;
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
