/*
 * Keeps two input modes in one bar, typing and voice recording, by switching which row is visible
 * and whether the send button or the mic button shows. The recording and locked flags are shared
 * by the mic touch listener, the send and cancel buttons and the RecordingListener methods. Every
 * way out of a recording goes through stopRecorder, which clears both flags and the timer before
 * the recorder is released. Height changes from the reply preview, the attachment menu or the
 * bar's own visibility go through checkHeight, which updates the attached list's bottom padding
 * after layout.
 */
package norbelio;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valtavel.hr.R;

import java.io.File;
import java.util.List;

/**
 * Chat input bar: a message box with send button, an attachment menu built from AttachmentOptions,
 * a reply preview (replyView and its parts, filled by the chat adapter) and a hold-to-record mic.
 * Holding the mic records a voice note; sliding left cancels it, sliding up locks it so it goes on
 * after release until Send or Cancel is tapped. The gestures drive the RecordingListener methods,
 * which run the MediaRecorder; a finished note reaches the host through Listener.
 * The bar is meant to float over the bottom of a list (see attachTo and checkHeight).
 */
public class ChatView extends LinearLayout implements RecordingListener {

    public interface Listener {
        void onSendMessage(String message);

        /**
         * seconds is the recording's length rounded to the nearest whole second, and it is at
         * least 1.
         */
        void onVoiceNoteRecorded(File file, int seconds);

        /**
         * Asked when the mic is pressed. Returns true when recording may start, or asks the user for
         * the microphone permission and returns false.
         */
        boolean onRecordPermissionCheck();
    }

    /**
     * Public, so the chat adapter can fill the reply preview directly. cancelBtn gets a default
     * close handler in init.
     */
    public CardView replyView;
    public TextView replySenderName, replyMsg;
    public ImageView replyImg;
    public ImageButton cancelBtn;

    EditText messageView;
    ImageButton attachBtn, sendBtn, micBtn;
    LinearLayout messageLayout, recordingLayout, attachmentOptionsLayout;
    TextView recordTime, slideToCancel, cancelRecordBtn;

    Listener listener;
    RecyclerView list;
    /**
     * Starts at -1, which no real height equals, so the first checkHeight with a list attached
     * always applies the padding.
     */
    int lastHeight = -1;

    MediaRecorder recorder;
    File recordFile;
    /**
     * Wall-clock time at which recording started. The timer and onRecordingCompleted both measure
     * from it.
     */
    long recordStart;
    boolean recording = false, locked = false;
    /**
     * Raw screen coordinates of the mic press. Slide distances are measured from here, so they
     * stay correct when the button moves.
     */
    float downX, downY;
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 500 ms until recording is false. Elapsed time is shown as
     * minutes:seconds; for example 75 s gives "● 01:15". Polling twice a second keeps the shown
     * value no more than half a second behind.
     */
    Runnable timer = new Runnable() {
        @Override
        public void run() {
            if (!recording) return;
            long secs = (System.currentTimeMillis() - recordStart) / 1000;
            recordTime.setText(String.format("\u25CF %02d:%02d", secs / 60, secs % 60));
            handler.postDelayed(this, 500);
        }
    };

    public ChatView(Context context) {
        super(context);
        init();
    }

    public ChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChatView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Every constructor calls this, so the layout is inflated into this view and the child
     * references are set up whichever way the view is built.
     */
    void init() {
        setOrientation(VERTICAL);
        inflate(getContext(), R.layout.chat_view, this);

        attachmentOptionsLayout = findViewById(R.id.attachmentOptions);
        replyView = findViewById(R.id.replyView);
        replySenderName = findViewById(R.id.replySenderName);
        replyMsg = findViewById(R.id.replyMsg);
        replyImg = findViewById(R.id.replyImg);
        cancelBtn = findViewById(R.id.cancelBtn);
        messageLayout = findViewById(R.id.messageLayout);
        attachBtn = findViewById(R.id.attachBtn);
        messageView = findViewById(R.id.messageView);
        recordingLayout = findViewById(R.id.recordingLayout);
        recordTime = findViewById(R.id.recordTime);
        slideToCancel = findViewById(R.id.slideToCancel);
        cancelRecordBtn = findViewById(R.id.cancelRecordBtn);
        micBtn = findViewById(R.id.micBtn);
        sendBtn = findViewById(R.id.sendBtn);

        // The reply bar can be closed even before the host sets its own listener.
        cancelBtn.setOnClickListener(v -> {
            replyView.setVisibility(GONE);
            checkHeight();
        });

        messageView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // While recording, the recording methods decide whether send or mic shows, so text
                // changes do not swap the buttons.
                if (!recording) showSendButton(s.toString().trim().length() > 0);
            }
        });

        // The send button also finishes a locked recording, because onRecordingLocked shows it in
        // place of the mic.
        sendBtn.setOnClickListener(v -> {
            if (recording) {
                onRecordingCompleted();
                return;
            }
            String text = messageView.getText().toString().trim();
            if (text.length() == 0) return;
            // The box is cleared before the listener is called. With no listener set, the text is
            // dropped.
            messageView.setText("");
            if (listener != null) listener.onSendMessage(text);
        });

        attachBtn.setOnClickListener(v -> {
            // Toggles the menu. checkHeight then passes the bar's new height to the list.
            attachmentOptionsLayout.setVisibility(attachmentOptionsLayout.getVisibility() == VISIBLE ? GONE : VISIBLE);
            checkHeight();
        });

        cancelRecordBtn.setOnClickListener(v -> onRecordingCanceled());

        // Used to turn the dp thresholds below into pixels.
        final float density = getResources().getDisplayMetrics().density;
        micBtn.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A false permission answer consumes the press without recording, so the later
                    // move and up events find recording false and do nothing. With no listener
                    // set, recording starts without any check.
                    if (listener != null && !listener.onRecordPermissionCheck()) return true;
                    downX = event.getRawX();
                    downY = event.getRawY();
                    onRecordingStarted();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (!recording || locked) return true;
                    // At density 2.0, sliding more than 240 px left cancels and more than 180 px
                    // up locks. Cancel is tested first, so a diagonal drag past both cancels.
                    // Otherwise the hint follows the finger, but only leftward.
                    float dx = event.getRawX() - downX, dy = event.getRawY() - downY;
                    if (dx < -120 * density) onRecordingCanceled();
                    else if (dy < -90 * density) onRecordingLocked();
                    else slideToCancel.setTranslationX(Math.min(0, dx));
                    return true;
                case MotionEvent.ACTION_UP:
                    // Lifting the finger from a locked recording leaves it running until Send or
                    // Cancel is tapped.
                    if (recording && !locked) onRecordingCompleted();
                    return true;
                // ACTION_CANCEL arrives when the gesture is taken away, for example by a parent
                // view. An unlocked recording is then discarded rather than sent.
                case MotionEvent.ACTION_CANCEL:
                    if (recording && !locked) onRecordingCanceled();
                    return true;
            }
            return false;
        });

        // Only height changes matter here, since only the height moves the list's padding.
        addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            if (b - t != ob - ot) checkHeight();
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Fills the attachment menu, one icon with its title per option. Tapping one closes the menu
     * and hands the option to optionsListener.
     */
    public void setAttachmentOptions(List<AttachmentOption> options, AttachmentOptionsListener optionsListener) {
        // Clearing first means that calling this again replaces the menu rather than adding to it.
        attachmentOptionsLayout.removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        for (AttachmentOption option : options) {
            LinearLayout tile = new LinearLayout(getContext());
            tile.setOrientation(VERTICAL);
            tile.setGravity(Gravity.CENTER_HORIZONTAL);
            tile.setPadding((int) (12 * density), (int) (4 * density), (int) (12 * density), (int) (4 * density));
            ImageView icon = new ImageView(getContext());
            icon.setImageResource(option.getResourceImage());
            tile.addView(icon, new LayoutParams((int) (44 * density), (int) (44 * density)));
            TextView title = new TextView(getContext());
            title.setText(option.getTitle());
            title.setGravity(Gravity.CENTER);
            tile.addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            tile.setOnClickListener(v -> {
                hideAttachmentOptions();
                if (optionsListener != null) optionsListener.onClick(option);
            });
            // Zero width with weight 1 gives every tile an equal share of the row; for example,
            // four options take a quarter each.
            attachmentOptionsLayout.addView(tile, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
    }

    /**
     * checkHeight runs only when the menu actually closes.
     */
    public void hideAttachmentOptions() {
        if (attachmentOptionsLayout.getVisibility() != GONE) {
            attachmentOptionsLayout.setVisibility(GONE);
            checkHeight();
        }
    }

    /**
     * The list this bar floats over. Its bottom padding follows the bar's height (see checkHeight),
     * so the newest message is never hidden behind the bar.
     */
    public void attachTo(RecyclerView list) {
        this.list = list;
        // With clipToPadding off, items scroll into the padded area and stay visible behind the
        // floating bar.
        list.setClipToPadding(false);
        checkHeight();
    }

    /**
     * Re-reads the bar's height after the layout pass (e.g. after the reply preview or attachment
     * menu was shown or hidden) and moves the list's bottom padding with it. When the newest message
     * was in view it stays in view.
     */
    public void checkHeight() {
        // Posted, so it runs after the pending layout pass, when getHeight already holds the new
        // height.
        post(() -> {
            // A bar that is not VISIBLE counts as 0 high, so the list loses its bottom padding.
            int height = getVisibility() == VISIBLE ? getHeight() : 0;
            if (list == null || height == lastHeight) return;
            lastHeight = height;
            // Position 0 is treated as the newest message. A first visible position of 0, or -1
            // for an empty list, counts as being at the newest.
            boolean atNewest = list.getLayoutManager() instanceof LinearLayoutManager
                    && ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition() <= 0;
            list.setPadding(list.getPaddingLeft(), list.getPaddingTop(), list.getPaddingRight(), height);
            if (atNewest) list.scrollToPosition(0);
        });
    }

    @Override
    public void setVisibility(int visibility) {
        // Keeps the list's padding in step when the host shows or hides the bar.
        super.setVisibility(visibility);
        checkHeight();
    }

    public String getMessage() {
        return messageView.getText().toString();
    }

    /**
     * Puts the cursor after the inserted text.
     */
    public void setMessage(String message) {
        messageView.setText(message);
        messageView.setSelection(messageView.getText().length());
    }

    void showSendButton(boolean send) {
        sendBtn.setVisibility(send ? VISIBLE : GONE);
        micBtn.setVisibility(send ? GONE : VISIBLE);
    }

    /**
     * messageLayout is made INVISIBLE rather than GONE so that it keeps its space. The recording
     * row then takes its place without changing the bar's height. Each call resets the hint, the
     * cancel button and the timer text. On hide, the send or mic button follows the current text.
     */
    void showRecordingUi(boolean show) {
        recordingLayout.setVisibility(show ? VISIBLE : GONE);
        messageLayout.setVisibility(show ? INVISIBLE : VISIBLE);
        slideToCancel.setTranslationX(0);
        slideToCancel.setText("\u25C0 Slide to cancel   \u25B2 Lock");
        cancelRecordBtn.setVisibility(GONE);
        recordTime.setText("\u25CF 00:00");
        if (!show) showSendButton(messageView.getText().toString().trim().length() > 0);
    }

    @Override
    public void onRecordingStarted() {
        // A second start while recording does nothing, so the running recorder and file are kept.
        if (recording) return;
        hideAttachmentOptions();
        // Each note gets its own file in the cache directory, named by the current time in
        // milliseconds.
        recordFile = new File(getContext().getCacheDir(), "VoiceNote_" + System.currentTimeMillis() + ".m4a");
        try {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // Records AAC audio at 44.1 kHz and 64 kbit/s in an MPEG-4 container, matching the
            // .m4a name.
            recorder.setAudioSamplingRate(44100);
            recorder.setAudioEncodingBitRate(64000);
            recorder.setOutputFile(recordFile.getPath());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            releaseRecorder();
            recordFile.delete();
            Toast.makeText(getContext(), "Unable to record audio", Toast.LENGTH_SHORT).show();
            return;
        }
        // The flags are set only after start succeeded, so every other method sees recording true
        // only while the recorder runs.
        recording = true;
        locked = false;
        recordStart = System.currentTimeMillis();
        showRecordingUi(true);
        handler.post(timer);
    }

    @Override
    public void onRecordingLocked() {
        if (!recording) return;
        locked = true;
        slideToCancel.setTranslationX(0);
        slideToCancel.setText("Recording...");
        cancelRecordBtn.setVisibility(VISIBLE);
        sendBtn.setVisibility(VISIBLE);
        micBtn.setVisibility(GONE);
    }

    @Override
    public void onRecordingCompleted() {
        if (!recording) return;
        // Adding 500 ms rounds to the nearest second: 1499 ms gives 1, while 400 ms gives 0 and is
        // discarded below with a hint.
        int seconds = (int) ((System.currentTimeMillis() - recordStart + 500) / 1000);
        boolean saved = stopRecorder();
        showRecordingUi(false);
        // A failed stop or a note under one second deletes the file, and the listener is not
        // called.
        if (!saved || seconds < 1) {
            recordFile.delete();
            Toast.makeText(getContext(), "Hold the mic to record, release to send", Toast.LENGTH_SHORT).show();
            return;
        }
        if (listener != null) listener.onVoiceNoteRecorded(recordFile, seconds);
    }

    /**
     * The file is deleted even when the stop succeeded.
     */
    @Override
    public void onRecordingCanceled() {
        if (!recording) return;
        stopRecorder();
        recordFile.delete();
        showRecordingUi(false);
    }

    /**
     * Stops a running recording and throws it away; for when the screen goes to the background.
     */
    public void cancelRecording() {
        onRecordingCanceled();
    }

    /**
     * Returns false when nothing usable was recorded (MediaRecorder.stop throws right after start).
     */
    boolean stopRecorder() {
        // Both flags and the timer are cleared before the recorder is stopped, so touch events and
        // the timer treat the recording as over even if stop throws.
        recording = false;
        locked = false;
        handler.removeCallbacks(timer);
        boolean saved = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            saved = false;
        }
        releaseRecorder();
        return saved;
    }

    /**
     * Setting recorder to null lets this be called again, or when no recorder exists, with no
     * effect.
     */
    void releaseRecorder() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }
}
