/*
 * Plays chat voice messages through one shared MediaPlayer. It tracks which list position is
 * playing and which seek bar, play button and duration label are bound to it. VC is called for
 * each row as it is bound: it rebinds recycled views, wires the play button and seek bar, and
 * shows current progress when the row is the one playing. playVoice loads and starts a file and
 * starts a UI-thread loop that repaints progress, time and button icon every 10 ms and rewinds
 * near the end. The host calls onPause and onDestroy from its own lifecycle; after onDestroy the
 * player is released.
 */
package tickets;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valtavel.hr.R;

import java.io.File;

public class ChatMediaPlayer {

    Context context;
    MediaPlayer mp;
    Handler mHandler;
    SeekBar currPlayingAudioView;
    ImageButton currPlayBtn;
    TextView currDurationTextview;
    /**
     * -1 means nothing is selected; no real position equals it, so the first click always takes
     * the new-file branch.
     */
    int currPlayingPos = -1;
    AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int i) {

        }
    };

    public ChatMediaPlayer(Context context) {
        this.context = context;
        mp = new MediaPlayer();



    }

    /**
     * Binds one chat row; views may be recycled between positions, so the method first clears
     * state held for a view that now shows another position, then re-adopts views for the playing
     * position.
     */
    public void VC(final int pos, final Uri voiceUri, SeekBar audioWaveView, final ImageButton playBtn, final TextView durationTextview) {

        audioWaveView.setEnabled(true);

        // A recycled seek bar that was tracking the playing item now shows a different message, so
        // the references are dropped to stop the playback loop painting into it, and its visuals
        // are reset.
        if (audioWaveView.equals(currPlayingAudioView) && currPlayingPos != pos) {
            currPlayingAudioView = null;
            currDurationTextview = null;
            currPlayBtn = null;
            audioWaveView.setProgress(0);
            playBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.play_icon));
            durationTextview.setText("");
        }

            // The playing message has been bound to this row's views, possibly new ones after
            // scrolling, so the loop is pointed at them.
            if (pos == currPlayingPos) {
                currPlayingAudioView = audioWaveView;
                currDurationTextview = durationTextview;
                currPlayBtn = playBtn;

            }

        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking a different message resets the previous row's views, takes over this
                // row, then reloads the player with the new file.
                if (currPlayingPos != pos) {
                    //new voice file selected...
                    //check if any previous voice is playing...
                    if (currPlayingAudioView != null) {
                        currPlayingAudioView.setProgress(0);
                        currPlayBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.play_icon));
                        currDurationTextview.setText("");
                    }

                    currPlayingPos = pos;
                    currPlayingAudioView = audioWaveView;

                    currDurationTextview = durationTextview;
                    currPlayBtn = playBtn;
                    pauseVoice();


                    playVoice(voiceUri);
                    currPlayBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.pause_icon));
                } else {


                    //same voice file clicked

                    //just play/pause

                    if (mp.isPlaying()) {
                        currPlayBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.play_icon));
                        pauseVoice();
                    } else {
                        mp.start();
                        currPlayBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.pause_icon));
                    }

                }
            }
        });


        // Restores the bar position when the playing row is rebound.
        if (currPlayingPos == pos) {
            audioWaveView.setProgress(getCurrProgress());
        }

        audioWaveView.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags act here; the loop's own setProgress calls also fire this
                // listener and must not seek.
                if(fromUser){
                    if (currPlayingPos == pos) {
                        setProgress(progress);
                        currPlayBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.pause_icon));

                    } else {
                        // Dragging the bar of another message first starts that message through
                        // the click handler, then seeks to the dragged percentage; prepare is
                        // synchronous, so the seek happens after loading.
                        pauseVoice();
                        playBtn.callOnClick();
                        setProgress(progress);
                    }

                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

    }

    /**
     * Percent of the track played, 0 to 100: 4500 ms of 9000 ms gives 0.5 * 100 = 50. The float
     * cast avoids integer division, which would give 0 until the very end.
     */
    public int getCurrProgress() {
        return ((int) (((float) mp.getCurrentPosition() / mp.getDuration()) * 100));
    }

    /**
     * Takes a percentage, seeks to that share of the duration and resumes playback: 25 on an 8000
     * ms track seeks to 2000 ms. Any exception, such as from an unprepared player, is discarded.
     */
    public void setProgress(float progressPos) {

        try {
            int seekTo = (int) (mp.getDuration() * progressPos / 100);
            mp.seekTo(seekTo);
            mp.start();
        } catch (Exception ex) {

        }
    }


    /**
     * Requests audio focus, then calls reset, setDataSource, prepare and start in that order.
     * MediaPlayer needs reset before a new source and prepare before start. prepare blocks the
     * calling thread while loading.
     */
    public void playVoice(Uri voiceFile) {
        final AudioManager audioManager = (AudioManager) context.getSystemService(context.AUDIO_SERVICE);
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        try {
            mp.reset();
            mp.setDataSource(context, voiceFile);
            mp.prepare();
            mp.start();
            // Removes the previous file's loop so only one repaint loop runs at a time.
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
            }
            // A Handler created this way binds to the calling thread's Looper; here the call comes
            // from the play button's click handler on the UI thread.
            mHandler = new Handler();

            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (mp != null) {

                        if (currPlayingAudioView != null)
                            currPlayingAudioView.setProgress(getCurrProgress());

                        if (currDurationTextview != null) {

                            if (mp.isPlaying()) {
                                // Despite the name, the value is whole seconds: 75300 ms becomes
                                // 75 s, shown as 01:15.
                                long milliseconds = mp.getCurrentPosition() / 1000;
                                int minutes = (int) (milliseconds / 60);
                                int seconds = (int) (milliseconds % 60);
                                currDurationTextview.setText(String.format("%02d:%02d", minutes, seconds));
                            }
                        }


                        if (currPlayBtn != null) {
                            if (mp.isPlaying()) {
                                currPlayBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.pause_icon));
                            } else
                                currPlayBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.play_icon));
                        }

                        // Playback counts as finished at 98 percent and is rewound to the start,
                        // with the row reset to its idle look; the loop itself keeps running.
                        if (getCurrProgress() >= 98) {
                            pauseVoice();
                            mp.seekTo(0);

                            if (currPlayBtn != null) {
                                currPlayBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.play_icon));
                                currDurationTextview.setText("");
                            }
                        }
                    }
                    // Reposted outside the null check, so the loop only stops when
                    // removeCallbacksAndMessages is called on this handler.
                    mHandler.postDelayed(this, 10);
                }
            });

        } catch (Exception ex) {
            // A failed load clears the selection, so the next click on any row, this one included,
            // tries loading again.
            currPlayingPos = -1;
            ex.printStackTrace();
        }


    }

    /**
     * Abandons audio focus and releases the MediaPlayer; it is not recreated, so this instance
     * cannot play again afterwards.
     */
    public void stopVoice() {
        try {
            ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(focusListener);
            mp.stop();
            mp.reset();
            mp.release();
            mHandler.removeCallbacksAndMessages(null);
            currPlayingAudioView = null;
            currDurationTextview = null;
            currPlayBtn = null;
            currPlayingPos = -1;
        } catch (Exception e) {

        }
    }

    public void pauseVoice() {
        try {
            mp.pause();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the duration in milliseconds from the file's metadata; the retriever is released in
     * finally even when parsing fails, and the exception still propagates to the caller.
     */
    public static long getDuration(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            return Long.parseLong(retriever.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION));
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Pauses without releasing, so the same item can be resumed later.
     */
    public void onPause() {
        try{
            pauseVoice();
        }catch(Exception ex){
            ex.printStackTrace();
        }

    }

    public void onDestroy(){
        try{
            stopVoice();
        }catch(Exception ex){

        }

    }

}
