package kpi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.os.Looper;
import android.widget.TextView;

import custom_widgets.HRTextView;

import java.time.Duration;
import java.util.function.Supplier;

import start.AppDriver;

/** What a user does on a screen, for the tests of KPIs, activities, flags, to-do list and reminders. */
public final class Ui {
    private Ui() {
    }

    /**
     * Lets about ms pass, on the app's clock too (its delayed posts and animations run), while its
     * worker threads talk to the server.
     */
    public static void idle(AppDriver app, long ms) {
        for (long t = 0; t < ms; t += 25) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Lets time pass until the value is there (not null, not false). */
    public static <T> T waitFor(AppDriver app, String what, long ms, Supplier<T> value) {
        for (long t = 0; ; t += 50) {
            T v = value.get();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            if (t > ms) throw new AssertionError("waited in vain for " + what + "; screen: " + app.texts());
            idle(app, 50);
        }
    }

    /** The shown view (dialog on top first) whose text or description is the given one, or null. */
    public static View find(AppDriver app, String text) {
        Dialog d = app.dialog();
        View v = d != null && d.getWindow() != null ? find(d.getWindow().getDecorView(), text) : null;
        return v != null ? v : find(app.current.getWindow().getDecorView(), text);
    }

    static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()).trim())) return view;
        if (!(view instanceof ViewGroup) && text.equals(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the shown text (or the row or card holding it), then lets the app work for ms. */
    public static void tap(AppDriver app, String text, long ms) {
        app.tap(waitFor(app, "\"" + text + "\"", 5000, () -> find(app, text)));
        idle(app, ms);
    }

    /** The value of a labelled field (a selector field opens its chooser when tapped). */
    public static View field(Activity screen, int id) {
        return ((HRTextView) screen.findViewById(id)).valuetxt;
    }

    /** Types into a labelled field. */
    public static void type(Activity screen, int id, String text) {
        ((HRTextView) screen.findViewById(id)).setText(text);
    }

    /** Waits until the shown texts hold the given one. */
    public static void await(AppDriver app, String text) {
        waitFor(app, "\"" + text + "\"", 8000, () -> app.texts().contains(text));
    }

    /** The current screen finished: its result goes back to the screen that started it, which is current again. */
    public static void back(AppDriver app, Activity caller, Intent started) {
        Activity done = app.current;
        shadowOf(caller).receiveResult(started, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        app.current = caller;
        idle(app, 300);
    }

    /** Starts the screen the current one asked for; returns the intent it was started with. */
    public static Intent next(AppDriver app) {
        Activity from = app.current;
        Intent started = waitFor(app, "the next screen", 5000, () -> shadowOf(from).peekNextStartedActivity());
        shadowOf(from).getNextStartedActivity();
        app.start(started);
        idle(app, 300);
        return started;
    }

    /** The log lines of the calls to that procedure. */
    public static java.util.List<String> calls(AppDriver app, String procedure) {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (String line : app.server.getLog()) if (line.contains(procedure + " ") || line.contains(procedure + "]")) out.add(line);
        return out;
    }
}
