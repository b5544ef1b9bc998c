package meetings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import start.AppDriver;

/** What the host (Android) does between the app's screens that AppDriver leaves to its callers. */
public class Steps {

    /** The child screen has finished: Android hands its result to the parent, which is shown again. */
    public static Activity back(AppDriver app, Activity parent, Activity child) {
        app.waitFor(child.getClass().getSimpleName() + " to finish", 5000, child::isFinishing);
        ShadowActivity shadow = shadowOf(child);
        shadowOf(parent).receiveResult(child.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        app.current = parent;
        app.idle(300);
        return parent;
    }

    /** Lets that much of the device's time pass, so what the app posted for later runs. */
    public static void pass(AppDriver app, long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        app.idle(100);
    }

    /** Waits for the app's alert (its message among the shown texts) and gives it. */
    public static AlertDialog alert(AppDriver app) {
        return app.waitFor("an alert", 10000, () -> app.dialog() instanceof AlertDialog ? (AlertDialog) app.dialog() : null);
    }

    /** Starts the services the app started, as Android would. */
    public static void runStartedServices(AppDriver app) {
        Intent intent;
        int id = 1;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Robolectric.buildService(cls, intent).create().startCommand(0, id++);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            app.idle(200);
        }
    }

    /**
     * Taps the view as the device's touch would: on the main looper, which then goes on with what
     * the tap queued (a fragment shown, a dialog) while the app's worker threads run.
     */
    public static void click(AppDriver app, View view) {
        new Handler(Looper.getMainLooper()).post(view::performClick);
        app.idle(300);
    }

    /** The shown label (not a field being typed in) whose text is exactly that, or null. */
    public static View withText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && !(root instanceof EditText) && text.equals(((TextView) root).getText().toString().trim())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the shown view with that text on the current screen (the row holding it, when the text itself isn't clickable). */
    public static void tap(AppDriver app, String text) {
        View v = app.waitFor("\"" + text + "\"", 10000, () -> withText(app.current.getWindow().getDecorView(), text));
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        click(app, v);
    }
}
