package start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;
import com.valtavel.hr.SplashScreen;
import com.valtavel.hr.UserInformation;

import hrserver.HrServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app as its host would: the HR API stand-in in this process, the app's settings pointed
 * at it, activities started one after another as the app starts them, the main looper run while
 * the app's worker threads talk to the server.
 */
public class AppDriver {
    public final HrServer server;
    public final Context context;
    public Activity current;
    final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

    /** The phone's Google account: the one the HR server's GetCalendarDetails names for the sample user. */
    public static final String GOOGLE_ACCOUNT = "asha.verma@gmail.com";

    public AppDriver() throws IOException {
        server = HrServer.start(0);
        context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device");
        // the user allows what the app asks for
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        shadowOf(AccountManager.get(context)).addAccount(new Account(GOOGLE_ACCOUNT, "com.google"));
        UserInformation.setApiPath(context, server.getBaseUrl());
        UserInformation.FAILSAFE_API_PATH = server.getBaseUrl();
    }

    public void stop() {
        for (ActivityController<? extends Activity> c : controllers) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished
            }
        }
        server.stop();
    }

    /** The server's log lines that hold text, in the order of the calls. */
    public List<String> calls(String text) {
        return server.getLog().stream().filter(l -> l.contains(text)).collect(java.util.stream.Collectors.toList());
    }

    /** The launcher's start: SplashScreen with MAIN/LAUNCHER. */
    public Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(context, SplashScreen.class);
        return start(intent);
    }

    public Activity start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            controllers.add(controller);
            current = controller.get();
            idle(300);
            return current;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper for about ms milliseconds, letting worker threads post to it. */
    public void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));   // the clock runs, so delayed posts come due
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the value is there (not null, not false). */
    public <T> T waitFor(String what, long ms, Supplier<T> value) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(30));
            T v = value.get();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            if (System.currentTimeMillis() > end) {
                // where the app's and the server's threads stand, for a wait that was in vain
                Thread.getAllStackTraces().forEach((thread, stack) -> {
                    if (java.util.Arrays.stream(stack).anyMatch(f -> f.getClassName().matches("(pelrevia|hrserver|okhttp3)\\..*")))
                        System.err.println(thread + " " + java.util.Arrays.toString(stack));
                });
                // and what the main thread has still to run (a sync barrier left in it holds back every post)
                Looper.getMainLooper().dump(new android.util.PrintStreamPrinter(System.err), "main looper: ");
                // whether the screen waits for a layout pass that was never scheduled
                View decor = current.getWindow().getDecorView();
                try {
                    java.lang.reflect.Field scheduled = decor.getViewRootImpl().getClass().getDeclaredField("mTraversalScheduled");
                    scheduled.setAccessible(true);
                    System.err.println("screen: layout requested " + decor.isLayoutRequested() + ", traversal scheduled " + scheduled.get(decor.getViewRootImpl()));
                } catch (ReflectiveOperationException | RuntimeException e) {
                    System.err.println("screen: " + e);
                }
                // and the app's last log lines (the query service logs each answer it receives)
                List<org.robolectric.shadows.ShadowLog.LogItem> log = org.robolectric.shadows.ShadowLog.getLogs();
                log.subList(Math.max(0, log.size() - 40), log.size()).forEach(item -> System.err.println("app log: " + item.tag + " "
                        + (item.msg.length() > 160 ? item.msg.substring(0, 160) : item.msg)));
                throw new AssertionError("waited in vain for " + what + "; screen: " + texts());
            }
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Starts the activity the current one started last, as Android would; null when none. */
    public Activity followStarted() {
        Intent next = shadowOf(current).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return next == null ? null : start(next);
    }

    /** Waits until the current activity (or the application) starts an activity, and starts it. */
    public Activity awaitNext(long ms) {
        Activity from = current;
        Intent next = waitFor("the next screen after " + from.getClass().getSimpleName(), ms, () -> {
            Intent i = shadowOf(from).peekNextStartedActivity();
            return i != null ? i : shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        });
        if (shadowOf(from).peekNextStartedActivity() == next) shadowOf(from).getNextStartedActivity();
        else shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return start(next);
    }

    /** A new user's way in: launcher, feature screen, phone number, confirmation; ends on the OTP screen. */
    public void enterNumber(String number) {
        confirmNumber(number);
        waitFor("the OTP field", 15000, () -> current.findViewById(R.id.otp));
    }

    /** The way in up to the confirmation of the phone number, which asks the server for the OTP. */
    public void confirmNumber(String number) {
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("in");
        launch();
        awaitNext(10000);
        current.findViewById(R.id.login).performClick();
        awaitNext(10000);
        EditText phNo = waitFor("the number field", 5000, () -> current.findViewById(R.id.phNo));
        idle(700);
        phNo.setText(number);
        current.findViewById(R.id.nextBtn).performClick();
        idle(200);
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** The user leaves the app with Home: the screen on top pauses and stops, and its state is saved. */
    public void leave() {
        controller(current).pause().saveInstanceState(new android.os.Bundle()).stop();
    }

    /** The user comes back to the app: the screen on top starts and resumes again. */
    public void comeBack() {
        controller(current).start().resume();
        idle(300);
    }

    /** Pulls the list down: the swipe ends in the layout's refresh listener. */
    public void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        idle(200);
    }

    /** The user turns the device: the screen on top is made anew from the state it saved. */
    public Activity turn() {
        ActivityController<? extends Activity> c = controller(current);
        c.recreate();
        current = c.get();
        idle(300);
        return current;
    }

    ActivityController<? extends Activity> controller(Activity activity) {
        return controllers.stream().filter(c -> c.get() == activity).findFirst().orElseThrow();
    }

    /** Signs in through the app's own screens with the number and the OTP the server sent; ends on MainActivity. */
    public MainActivity signIn(String number) {
        enterNumber(number);
        ((TextView) current.findViewById(R.id.otp)).setText(server.getLastOtp());
        awaitNext(15000);
        Activity main = awaitNext(20000);
        idle(1000);
        return (MainActivity) main;
    }

    /**
     * A finger's tap on the drawn screen at the middle of view, once the user has scrolled it into
     * sight: the touch goes to the window that holds view and lands on whatever that window shows
     * there, as a user's touch does.
     */
    public void tap(View view) {
        View window = view.getRootView();
        int[] at = new int[2];
        // the lists that hold it scrolled until its middle is in the middle of each, as a user scrolls to it
        // (again if a list laid itself out anew meanwhile, as one that loads its next page does)
        for (int pass = 0; pass < 3; pass++) {
            for (View inner = view; inner.getParent() instanceof View; inner = (View) inner.getParent()) {
                View list = (View) inner.getParent();
                if (!list.canScrollVertically(1) && !list.canScrollVertically(-1)) continue;
                int[] its = new int[2];
                view.getLocationInWindow(at);
                list.getLocationInWindow(its);
                int dy = at[1] + view.getHeight() / 2 - its[1] - list.getHeight() / 2;
                if (list instanceof android.widget.AbsListView) ((android.widget.AbsListView) list).scrollListBy(dy);
                else list.scrollBy(0, dy);
                shadowOf(Looper.getMainLooper()).idle();
            }
            view.getLocationInWindow(at);
            if (at[1] + view.getHeight() / 2 < window.getHeight()) break;
        }
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent touch = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
            window.dispatchTouchEvent(touch);
            touch.recycle();
        }
        idle(100);
    }

    /** The dialog showing last, if it is still showing. */
    public Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** The shown texts of the current screen and of the dialog on top, one per line. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        if (current != null) collect(current.getWindow().getDecorView(), out);
        Dialog d = dialog();
        if (d != null && d.getWindow() != null) collect(d.getWindow().getDecorView(), out);
        return out;
    }

    static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) out.add(text.toString().trim());
            else if (((TextView) view).getHint() != null) out.add("[" + ((TextView) view).getHint() + "]");
        } else if (view.getContentDescription() != null && !(view instanceof ViewGroup)) {
            out.add("(" + view.getContentDescription() + ")");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /**
     * Shows views where their animations end (lists slide their rows in): a picture is drawn outside the
     * device's frames, whose clock those animations run on.
     */
    static void settleAnimations(View view) {
        view.clearAnimation();
        if (view instanceof ViewGroup) {
            ((ViewGroup) view).setLayoutAnimation(null);
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) settleAnimations(((ViewGroup) view).getChildAt(i));
        }
    }

    /** A picture of the current screen, as the device would show it. */
    public void savePng(File file) throws IOException {
        View root = current.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        settleAnimations(root);
        root.draw(new Canvas(bitmap));
        Dialog d = dialog();
        if (d != null && d.getWindow() != null) {
            View top = d.getWindow().getDecorView();
            settleAnimations(top);
            Canvas canvas = new Canvas(bitmap);
            canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
