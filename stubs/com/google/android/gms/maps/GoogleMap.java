// Stand-in for Google Maps' GoogleMap (play-services-maps is not served and its renderer needs Play
// services): a map drawn by the stand-in view of MapView / SupportMapFragment. It keeps the camera
// (target and zoom), the markers, polylines and circles (drawn by StandInMapScene), moves and
// animates the camera with callbacks, and reports camera-move-started, camera-idle, marker-click and
// info-window-click to the listeners. A tapped marker opens its info window (built by the
// InfoWindowAdapter, or its title and snippet) unless the click listener consumes the tap.
package com.google.android.gms.maps;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.StandInMapScene;

/**
 * Keeps a single camera, a target and a zoom clamped to 2..21, which app moves, gestures and taps
 * replace; app moves first pass through resolve, which takes a missing target or zoom from the
 * current camera or asks the scene to fit bounds. Animated moves run a 300 ms ValueAnimator that
 * interpolates latitude and zoom and goes the shorter way round in longitude. Only one animation
 * is live at a time, so a new move or gesture cancels the running one and calls its onCancel.
 * Camera-idle is posted to the main looper, and it is held back while an animation or a gesture is
 * running. Drawing and hit-testing each set the scene's viewport from the current camera before
 * they use it.
 */
public final class GoogleMap {

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        /**
         * @return true when the tap is handled; false lets the map centre on the marker and open
         * its info window
         */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        /**
         * The whole window, or null to use getInfoContents inside the default frame.
         */
        View getInfoWindow(Marker marker);

        /**
         * The contents of the default frame, or null for the title and snippet.
         */
        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;
    // Reasons for camera moves other than gestures: ones the map makes itself (marker tap, zoom
    // buttons) and ones the app asks for.
    private static final int REASON_MAP_ANIMATION = 2;
    private static final int REASON_APP_MOVE = 3;
    private static final long ANIMATION_MILLIS = 300;

    private final Context context;
    private final float density;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final StandInMapScene scene;
    private final UiSettings uiSettings;
    private final Runnable idleRunnable = this::notifyIdle;

    private volatile CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(MIN_ZOOM).build();
    private View surface;
    private int width;
    private int height;
    private boolean sized;
    private boolean myLocationEnabled;
    private boolean gestureActive;

    private ValueAnimator animator;
    private CancelableCallback animationCallback;

    private View infoWindow;
    private boolean infoWindowFramed;
    private final RectF infoWindowRect = new RectF();

    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    GoogleMap(Context context) {
        this.context = context;
        this.density = context.getResources().getDisplayMetrics().density;
        this.scene = new StandInMapScene(this::invalidate, density);
        this.uiSettings = new UiSettings(this::invalidate);
    }

    // ---- public API ----

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Shows the device's last known location as a blue dot.
     *
     * @throws SecurityException when neither location permission is granted
     */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && !hasLocationPermission()) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
        invalidate();
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Marker addMarker(MarkerOptions options) {
        return scene.addMarker(options);
    }

    public Polyline addPolyline(PolylineOptions options) {
        return scene.addPolyline(options);
    }

    public Circle addCircle(CircleOptions options) {
        return scene.addCircle(options);
    }

    /**
     * Removes every marker, polyline and circle.
     */
    public void clear() {
        infoWindow = null;
        scene.clear();
    }

    /**
     * Moves the camera at once; camera-idle follows on the main thread.
     */
    public void moveCamera(CameraUpdate update) {
        // A call from another thread is posted to the main looper here and takes effect later,
        // whereas the real GoogleMap throws IllegalStateException when it is used off the main
        // thread.
        if (!onMainThread()) {
            mainHandler.post(() -> moveCamera(update));
            return;
        }
        CameraPosition target = resolve(update);
        cancelAnimation();
        fireMoveStarted(REASON_APP_MOVE);
        camera = target;
        invalidate();
        scheduleIdle();
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    /**
     * Moves the camera smoothly; callback.onFinish when it arrives, onCancel when another camera
     * move or a gesture stops it first.
     */
    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        animate(resolve(update), callback, REASON_APP_MOVE);
    }

    // ---- camera ----

    private static boolean onMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    private static CameraPosition position(LatLng target, float zoom) {
        return new CameraPosition.Builder().target(target).zoom(clampZoom(zoom)).build();
    }

    private CameraPosition resolve(CameraUpdate update) {
        CameraPosition current = camera;
        if (update.bounds != null) {
            CameraPosition fit = scene.fit(update.bounds, update.width, update.height, update.padding);
            return position(fit.target, fit.zoom);
        }
        LatLng target = update.target != null ? update.target : current.target;
        float zoom = Float.isNaN(update.zoom) ? current.zoom : update.zoom;
        return position(target, zoom);
    }

    private void animate(CameraPosition target, CancelableCallback callback, int reason) {
        if (!onMainThread()) {
            mainHandler.post(() -> animate(target, callback, reason));
            return;
        }
        cancelAnimation();
        fireMoveStarted(reason);
        final CameraPosition from = camera;
        double dLng = target.target.longitude - from.target.longitude;
        if (dLng > 180) {
            dLng -= 360;
        } else if (dLng < -180) {
            dLng += 360;
        }
        final double lngStep = dLng;
        final ValueAnimator a = ValueAnimator.ofFloat(0f, 1f);
        a.setDuration(ANIMATION_MILLIS);
        a.addUpdateListener(anim -> {
            if (animator != anim) {
                return;
            }
            float f = (Float) anim.getAnimatedValue();
            camera = position(new LatLng(
                            from.target.latitude + (target.target.latitude - from.target.latitude) * f,
                            from.target.longitude + lngStep * f),
                    from.zoom + (target.zoom - from.zoom) * f);
            invalidate();
        });
        a.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator anim) {
                if (animator != a) {
                    return;
                }
                CancelableCallback done = animationCallback;
                animator = null;
                animationCallback = null;
                camera = target;
                invalidate();
                if (done != null) {
                    done.onFinish();
                }
                scheduleIdle();
            }
        });
        animator = a;
        animationCallback = callback;
        a.start();
    }

    private void cancelAnimation() {
        ValueAnimator a = animator;
        CancelableCallback callback = animationCallback;
        animator = null;
        animationCallback = null;
        if (a != null) {
            a.cancel();
            if (callback != null) {
                callback.onCancel();
            }
        }
    }

    private void fireMoveStarted(int reason) {
        mainHandler.removeCallbacks(idleRunnable);
        if (cameraMoveStartedListener != null) {
            cameraMoveStartedListener.onCameraMoveStarted(reason);
        }
    }

    private void scheduleIdle() {
        mainHandler.removeCallbacks(idleRunnable);
        mainHandler.post(idleRunnable);
    }

    private void notifyIdle() {
        if (animator == null && !gestureActive && cameraIdleListener != null) {
            cameraIdleListener.onCameraIdle();
        }
    }

    // ---- the stand-in view (MapSurface) calls these on the main thread ----

    void attach(View view) {
        surface = view;
        invalidate();
    }

    void detach() {
        cancelAnimation();
        mainHandler.removeCallbacks(idleRunnable);
    }

    void onSizeChanged(int w, int h) {
        width = w;
        height = h;
        if (!sized && w > 0 && h > 0) {
            // The first layout counts as the map settling.
            sized = true;
            scheduleIdle();
        }
    }

    private void invalidate() {
        View view = surface;
        if (view != null) {
            view.postInvalidate();
        }
    }

    private void startGesture() {
        if (!gestureActive) {
            gestureActive = true;
            cancelAnimation();
            fireMoveStarted(OnCameraMoveStartedListener.REASON_GESTURE);
        }
    }

    void onGestureEnded() {
        if (gestureActive) {
            gestureActive = false;
            scheduleIdle();
        }
    }

    /**
     * A drag by (dx, dy) pixels (GestureDetector's scroll distances).
     */
    void onPan(float dx, float dy) {
        if (!uiSettings.scrollGesturesEnabled) {
            return;
        }
        startGesture();
        CameraPosition current = camera;
        scene.setViewport(current.target, current.zoom, width, height);
        camera = position(scene.fromScreen(width / 2f + dx, height / 2f + dy), current.zoom);
        invalidate();
    }

    /**
     * A pinch by factor around (focusX, focusY): the point under the fingers stays put.
     */
    void onScale(float factor, float focusX, float focusY) {
        if (!uiSettings.zoomGesturesEnabled || factor <= 0) {
            return;
        }
        startGesture();
        CameraPosition current = camera;
        scene.setViewport(current.target, current.zoom, width, height);
        LatLng focus = scene.fromScreen(focusX, focusY);
        float zoom = clampZoom(current.zoom + (float) (Math.log(factor) / Math.log(2)));
        scene.setViewport(current.target, zoom, width, height);
        PointF moved = scene.toScreen(focus);
        camera = position(scene.fromScreen(width / 2f + (moved.x - focusX), height / 2f + (moved.y - focusY)), zoom);
        invalidate();
    }

    void onTap(float x, float y) {
        if (uiSettings.zoomControlsEnabled) {
            if (zoomButton(true).contains(x, y)) {
                animate(position(camera.target, camera.zoom + 1), null, REASON_MAP_ANIMATION);
                return;
            }
            if (zoomButton(false).contains(x, y)) {
                animate(position(camera.target, camera.zoom - 1), null, REASON_MAP_ANIMATION);
                return;
            }
        }
        CameraPosition current = camera;
        scene.setViewport(current.target, current.zoom, width, height);
        Marker open = scene.getInfoMarker();
        if (open != null && infoWindow != null && infoWindowRect.contains(x, y)) {
            if (infoWindowClickListener != null) {
                infoWindowClickListener.onInfoWindowClick(open);
            }
            return;
        }
        Marker marker = scene.markerAt(x, y);
        if (marker != null) {
            boolean handled = markerClickListener != null && markerClickListener.onMarkerClick(marker);
            if (!handled) {
                showInfoWindow(marker);
                animate(position(marker.getPosition(), camera.zoom), null, REASON_MAP_ANIMATION);
            }
            return;
        }
        infoWindow = null;
        scene.setInfoMarker(null);
    }

    private void showInfoWindow(Marker marker) {
        View view = null;
        boolean framed = false;
        if (infoWindowAdapter != null) {
            view = infoWindowAdapter.getInfoWindow(marker);
            if (view == null) {
                view = infoWindowAdapter.getInfoContents(marker);
                framed = true;
            }
        }
        if (view == null) {
            framed = true;
            view = defaultInfoContents(marker);
        }
        if (view == null) {
            infoWindow = null;
            scene.setInfoMarker(null);
            return;
        }
        int maxWidth = width > 0 ? (int) (width * 0.9f - 16 * density) : (int) (300 * density);
        view.measure(View.MeasureSpec.makeMeasureSpec(Math.max(1, maxWidth), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        infoWindow = view;
        infoWindowFramed = framed;
        scene.setInfoMarker(marker);
    }

    private View defaultInfoContents(Marker marker) {
        if (marker.getTitle() == null) {
            return null;
        }
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(context);
        title.setText(marker.getTitle());
        title.setTextColor(Color.rgb(33, 33, 33));
        title.setTypeface(Typeface.DEFAULT_BOLD);
        box.addView(title);
        String snippet = scene.snippetOf(marker);
        if (snippet != null && !snippet.isEmpty()) {
            TextView text = new TextView(context);
            text.setText(snippet);
            text.setTextColor(Color.rgb(97, 97, 97));
            box.addView(text);
        }
        return box;
    }

    private RectF zoomButton(boolean plus) {
        float size = 40 * density;
        float margin = 12 * density;
        float right = width - margin;
        float bottom = height - margin - (plus ? size : 0);
        return new RectF(right - size, bottom - size, right, bottom);
    }

    // ---- drawing ----

    void draw(Canvas canvas) {
        CameraPosition current = camera;
        scene.setViewport(current.target, current.zoom, width, height);
        scene.draw(canvas);
        if (myLocationEnabled) {
            drawMyLocation(canvas);
        }
        drawInfoWindow(canvas);
        if (uiSettings.zoomControlsEnabled) {
            drawZoomButton(canvas, true);
            drawZoomButton(canvas, false);
        }
    }

    private boolean hasLocationPermission() {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The dot is placed from the newest last known GPS or network fix each time the map redraws,
     * with no location updates requested and no accuracy circle drawn, unlike the real my-location
     * layer, which follows live location updates.
     */
    private void drawMyLocation(Canvas canvas) {
        Location best = null;
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (Exception e) {
            return;
        }
        if (best == null) {
            return;
        }
        PointF p = scene.toScreen(new LatLng(best.getLatitude(), best.getLongitude()));
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(p.x, p.y, 8 * density, paint);
        paint.setColor(Color.rgb(66, 133, 244));
        canvas.drawCircle(p.x, p.y, 6 * density, paint);
    }

    private void drawInfoWindow(Canvas canvas) {
        Marker marker = scene.getInfoMarker();
        if (marker == null || infoWindow == null) {
            infoWindowRect.setEmpty();
            return;
        }
        RectF icon = scene.markerBounds(marker);
        if (icon == null) {
            infoWindowRect.setEmpty();
            return;
        }
        float pad = infoWindowFramed ? 8 * density : 0;
        float tail = infoWindowFramed ? 8 * density : 0;
        float w = infoWindow.getMeasuredWidth() + 2 * pad;
        float h = infoWindow.getMeasuredHeight() + 2 * pad;
        float left = icon.centerX() - w / 2;
        float top = icon.top - h - tail;
        infoWindowRect.set(left, top, left + w, top + h + tail);
        if (infoWindowFramed) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawRoundRect(left, top, left + w, top + h, 4 * density, 4 * density, paint);
            path.reset();
            path.moveTo(icon.centerX() - tail, top + h);
            path.lineTo(icon.centerX() + tail, top + h);
            path.lineTo(icon.centerX(), top + h + tail);
            path.close();
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            paint.setColor(Color.rgb(189, 189, 189));
            canvas.drawRoundRect(left, top, left + w, top + h, 4 * density, 4 * density, paint);
        }
        canvas.save();
        canvas.translate(left + pad, top + pad);
        infoWindow.draw(canvas);
        canvas.restore();
    }

    private void drawZoomButton(Canvas canvas, boolean plus) {
        RectF r = zoomButton(plus);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(230, 255, 255, 255));
        canvas.drawRect(r, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(Color.rgb(189, 189, 189));
        canvas.drawRect(r, paint);
        paint.setStrokeWidth(2 * density);
        paint.setColor(Color.rgb(97, 97, 97));
        float arm = r.width() / 4;
        canvas.drawLine(r.centerX() - arm, r.centerY(), r.centerX() + arm, r.centerY(), paint);
        if (plus) {
            canvas.drawLine(r.centerX(), r.centerY() - arm, r.centerX(), r.centerY() + arm, paint);
        }
    }
}
