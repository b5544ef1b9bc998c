// Part of the stand-in for Google Maps (play-services-maps is not served; no such class exists in
// the real library): holds the markers, polylines and circles of one stand-in map and draws them on
// a Canvas with a web-mercator projection around the camera target (256 dp world tile at zoom 0),
// over a plain background with a latitude/longitude grid. GoogleMap and its view use it.
package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class StandInMapScene {

    private static final double EARTH_CIRCUMFERENCE_METRES = 40075016.686;
    private static final double MAX_MERCATOR_LATITUDE = 85.05112878;

    private final Runnable onChange;
    private final float density;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private long markerCount;
    private Marker infoMarker;

    // Viewport: camera target in world units (0..1 both ways), pixels per world unit, view size.
    private double centerX = 0.5;
    private double centerY = 0.5;
    private double centerLng = 0;
    private double scale = 256;
    private int width;
    private int height;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Path path = new Path();

    /**
     * @param onChange run whenever something drawn changes (to redraw the view)
     * @param density  screen density, pixels per dp
     */
    public StandInMapScene(Runnable onChange, float density) {
        this.onChange = onChange;
        this.density = density > 0 ? density : 1f;
        textPaint.setTextSize(12 * this.density);
    }

    void changed() {
        if (onChange != null) {
            onChange.run();
        }
    }

    public Marker addMarker(MarkerOptions options) {
        if (options.position == null) {
            throw new IllegalArgumentException("no position is set for this marker");
        }
        Marker marker;
        synchronized (this) {
            marker = new Marker(this, options, markerCount++);
            markers.add(marker);
        }
        changed();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline;
        synchronized (this) {
            polyline = new Polyline(this, options);
            polylines.add(polyline);
        }
        changed();
        return polyline;
    }

    public Circle addCircle(CircleOptions options) {
        if (options.center == null) {
            throw new IllegalArgumentException("no center is set for this circle");
        }
        Circle circle;
        synchronized (this) {
            circle = new Circle(this, options);
            circles.add(circle);
        }
        changed();
        return circle;
    }

    void remove(Object item) {
        synchronized (this) {
            markers.remove(item);
            polylines.remove(item);
            circles.remove(item);
            if (item == infoMarker) {
                infoMarker = null;
            }
        }
        changed();
    }

    public void clear() {
        synchronized (this) {
            markers.clear();
            polylines.clear();
            circles.clear();
            infoMarker = null;
        }
        changed();
    }

    /**
     * The marker whose info window is open, or null.
     */
    public synchronized Marker getInfoMarker() {
        return infoMarker;
    }

    public void setInfoMarker(Marker marker) {
        synchronized (this) {
            infoMarker = marker != null && markers.contains(marker) ? marker : null;
        }
        changed();
    }

    public String snippetOf(Marker marker) {
        return marker.snippet;
    }

    // ---- projection ----

    private static double worldX(double lng) {
        return (lng + 180.0) / 360.0;
    }

    private static double worldY(double lat) {
        double clamped = Math.max(-MAX_MERCATOR_LATITUDE, Math.min(MAX_MERCATOR_LATITUDE, lat));
        double sin = Math.sin(Math.toRadians(clamped));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static LatLng fromWorld(double x, double y) {
        double lat = Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y) * 2 * Math.PI)) - Math.PI / 2);
        return new LatLng(lat, x * 360.0 - 180.0);
    }

    private double worldScale(double zoom) {
        return 256.0 * density * Math.pow(2, zoom);
    }

    public synchronized void setViewport(LatLng center, float zoom, int width, int height) {
        this.centerX = worldX(center.longitude);
        this.centerY = worldY(center.latitude);
        this.centerLng = center.longitude;
        this.scale = worldScale(zoom);
        this.width = width;
        this.height = height;
    }

    public synchronized PointF toScreen(LatLng point) {
        double dx = worldX(point.longitude) - centerX;
        // The copy of the world nearest the camera.
        dx -= Math.floor(dx + 0.5);
        return new PointF((float) (width / 2.0 + dx * scale), (float) (height / 2.0 + (worldY(point.latitude) - centerY) * scale));
    }

    public synchronized LatLng fromScreen(float x, float y) {
        double wx = centerX + (x - width / 2.0) / scale;
        double wy = Math.max(0, Math.min(1, centerY + (y - height / 2.0) / scale));
        return fromWorld(wx, wy);
    }

    /**
     * The camera that shows bounds whole in a width x height view with padding pixels free on each
     * side: its centre, at the largest zoom that fits (not clamped to the map's zoom range).
     */
    public CameraPosition fit(LatLngBounds bounds, int width, int height, int padding) {
        double x1 = worldX(bounds.southwest.longitude);
        double x2 = worldX(bounds.northeast.longitude);
        if (x2 < x1) {
            x2 += 1;
        }
        double y1 = worldY(bounds.northeast.latitude);
        double y2 = worldY(bounds.southwest.latitude);
        double availableWidth = Math.max(1, width - 2 * padding);
        double availableHeight = Math.max(1, height - 2 * padding);
        double base = 256.0 * density;
        double zoom = 30;
        if (x2 - x1 > 0) {
            zoom = Math.min(zoom, Math.log(availableWidth / ((x2 - x1) * base)) / Math.log(2));
        }
        if (y2 - y1 > 0) {
            zoom = Math.min(zoom, Math.log(availableHeight / ((y2 - y1) * base)) / Math.log(2));
        }
        return new CameraPosition.Builder().target(fromWorld((x1 + x2) / 2, (y1 + y2) / 2)).zoom((float) zoom).build();
    }

    // ---- drawing ----

    public synchronized void draw(Canvas canvas) {
        canvas.drawColor(Color.rgb(236, 232, 222));
        drawGrid(canvas);

        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // All circles are painted before all polylines, whatever order they were added in; circles
        // here carry no z-index, whereas the library orders circles and polylines by theirs.
        for (Circle circle : circles) {
            PointF c = toScreen(circle.center);
            double metresPerPixel = EARTH_CIRCUMFERENCE_METRES * Math.cos(Math.toRadians(circle.center.latitude)) / scale;
            float r = (float) (circle.radius / Math.max(metresPerPixel, 1e-9));
            if (Color.alpha(circle.fillColor) != 0) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(circle.fillColor);
                canvas.drawCircle(c.x, c.y, r, paint);
            }
            if (circle.strokeWidth > 0 && Color.alpha(circle.strokeColor) != 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(circle.strokeWidth);
                paint.setColor(circle.strokeColor);
                canvas.drawCircle(c.x, c.y, r, paint);
            }
        }

        paint.setStyle(Paint.Style.STROKE);
        for (Polyline polyline : polylines) {
            if (polyline.points.size() < 2) {
                continue;
            }
            path.reset();
            boolean first = true;
            for (LatLng point : polyline.points) {
                PointF p = toScreen(point);
                if (first) {
                    path.moveTo(p.x, p.y);
                    first = false;
                } else {
                    path.lineTo(p.x, p.y);
                }
            }
            paint.setStrokeWidth(polyline.width);
            paint.setColor(polyline.color);
            canvas.drawPath(path, paint);
        }

        List<Marker> ordered = new ArrayList<>(markers);
        Collections.sort(ordered, (a, b) -> a.zIndex != b.zIndex ? Float.compare(a.zIndex, b.zIndex) : Long.compare(a.order, b.order));
        for (Marker marker : ordered) {
            drawMarker(canvas, marker);
        }

        textPaint.setColor(Color.argb(160, 60, 60, 60));
        LatLng center = fromWorld(centerX, centerY);
        canvas.drawText(String.format(Locale.US, "%.5f, %.5f  z%.1f", center.latitude, centerLng,
                Math.log(scale / (256.0 * density)) / Math.log(2)), 6 * density, height - 6 * density, textPaint);
    }

    private void drawGrid(Canvas canvas) {
        double degreesPerPixel = 360.0 / scale;
        double rawStep = degreesPerPixel * 120 * density;
        double step = Math.pow(10, Math.floor(Math.log10(rawStep)));
        if (rawStep / step >= 5) {
            step *= 5;
        } else if (rawStep / step >= 2) {
            step *= 2;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(Color.rgb(214, 208, 196));
        double left = centerLng - (width / 2.0) * degreesPerPixel;
        double right = centerLng + (width / 2.0) * degreesPerPixel;
        int lines = 0;
        for (double lng = Math.ceil(left / step) * step; lng <= right && lines < 200; lng += step, lines++) {
            float x = (float) (width / 2.0 + (lng - centerLng) / degreesPerPixel);
            canvas.drawLine(x, 0, x, height, paint);
        }
        double top = fromScreen(0, 0).latitude;
        double bottom = fromScreen(0, height).latitude;
        lines = 0;
        for (double lat = Math.ceil(bottom / step) * step; lat <= top && lines < 200; lat += step, lines++) {
            float y = (float) (height / 2.0 + (worldY(lat) - centerY) * scale);
            canvas.drawLine(0, y, width, y, paint);
        }
    }

    private float iconWidth(Marker marker) {
        return marker.icon.bitmap != null ? marker.icon.bitmap.getWidth() : 22 * density;
    }

    private float iconHeight(Marker marker) {
        return marker.icon.bitmap != null ? marker.icon.bitmap.getHeight() : 34 * density;
    }

    private void drawMarker(Canvas canvas, Marker marker) {
        PointF p = toScreen(marker.position);
        float w = iconWidth(marker);
        float h = iconHeight(marker);
        float left = p.x - marker.anchorU * w;
        float top = p.y - marker.anchorV * h;
        canvas.save();
        canvas.rotate(marker.rotation, p.x, p.y);
        if (marker.icon.bitmap != null) {
            canvas.drawBitmap(marker.icon.bitmap, left, top, bitmapPaint);
        } else {
            // Default pin: a coloured head with a point at the bottom, and its title beside it.
            float r = w / 2;
            float cx = left + r;
            path.reset();
            path.addCircle(cx, top + r, r, Path.Direction.CW);
            path.moveTo(cx - r * 0.8f, top + r * 1.6f);
            path.lineTo(cx + r * 0.8f, top + r * 1.6f);
            path.lineTo(cx, top + h);
            path.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.HSVToColor(new float[]{marker.icon.hue, 0.85f, 0.9f}));
            canvas.drawPath(path, paint);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(cx, top + r, r * 0.35f, paint);
            // The default pin's title is painted beside it on every draw, whereas a library map
            // shows a marker's title only in its info window.
            if (marker.title != null) {
                textPaint.setColor(Color.rgb(50, 50, 50));
                canvas.drawText(marker.title, left + w + 2 * density, top + r + textPaint.getTextSize() / 3, textPaint);
            }
        }
        canvas.restore();
    }

    /**
     * The screen rectangle of the marker's icon (before rotation), or null when it is not on the
     * map.
     */
    public synchronized RectF markerBounds(Marker marker) {
        if (!markers.contains(marker)) {
            return null;
        }
        PointF p = toScreen(marker.position);
        float w = iconWidth(marker);
        float h = iconHeight(marker);
        float left = p.x - marker.anchorU * w;
        float top = p.y - marker.anchorV * h;
        return new RectF(left, top, left + w, top + h);
    }

    /**
     * The topmost marker whose icon is under (x, y), with a few dp of slack; null when none.
     */
    public synchronized Marker markerAt(float x, float y) {
        float slack = 6 * density;
        Marker best = null;
        for (Marker marker : markers) {
            RectF r = markerBounds(marker);
            r.inset(-slack, -slack);
            if (r.contains(x, y) && (best == null || marker.zIndex > best.zIndex
                    || (marker.zIndex == best.zIndex && marker.order > best.order))) {
                best = marker;
            }
        }
        return best;
    }
}
