package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The device's parts the app uses, as a test stands in for them under Robolectric (which has no
 * camera and no GPS): GPS fixes through Robolectric's shadow LocationManager, a plain picture as
 * the camera's capture, the result a finished screen hands back to the one that started it, and the
 * services the app started, run as Android would run them.
 */
public class Devices {

    /** GPS on, and a fresh fix at lat,lng (delivered to whoever asks for one, now or next). */
    public static void gpsFix(Context context, double lat, double lng) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(fix);
    }

    /** The GPS provider switched off. */
    public static void gpsOff(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    }

    /** What a camera would have saved: a plain 640x480 JPEG (a face-coloured oval on grey) at file. */
    public static File cameraCapture(File file) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.GRAY);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(224, 172, 105));
        canvas.drawOval(220, 100, 420, 380, paint);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** Hands the result the finished screen set back to the screen that started it, as Android does. */
    public static void returnResult(Activity finished, Activity caller) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /**
     * The QR scanner (QrScanActivity) that caller started for a result opens, and its camera sees a
     * QR code of text (CameraStandIn); the scanner's result goes back to caller. Returns the
     * scanner's intent (to check its caption).
     */
    public static Intent scannerReads(AppDriver app, Activity caller, String text) {
        ShadowActivity.IntentForResult scan = app.waitFor("the scanner", 5000, () -> {
            ShadowActivity.IntentForResult next = shadowOf(caller).getNextStartedActivityForResult();
            return next == null || next.intent.getComponent() != null
                    && "custom_widgets.QrScanActivity".equals(next.intent.getComponent().getClassName()) ? next : null;
        });
        CameraStandIn.analyzer = null;   // the scanner's own, once its camera is bound
        Activity scanner = app.start(scan.intent);
        app.waitFor("the scanner's camera", 5000, () -> CameraStandIn.analyzer != null);
        long[] shown = {0};
        app.waitFor("the scanner to read the code", 10000, () -> {
            if (System.currentTimeMillis() - shown[0] > 1000) {   // the camera's frames keep coming until one is read
                CameraStandIn.show(text);
                shown[0] = System.currentTimeMillis();
            }
            return scanner.isFinishing();
        });
        returnResult(scanner, caller);
        app.current = caller;
        app.idle(100);
        return scan.intent;
    }

    /** Lets the screen draw its next frames (layout passes wait for them): runs the main looper's next ms of time. */
    public static void frames(long ms) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    /** Runs the services the app started since the last call, as Android would start them; returns them. */
    public static List<Service> runStartedServices() {
        List<Service> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                started.add(Robolectric.buildService(cls, intent).create().startCommand(0, started.size() + 1).get());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return started;
    }
}
