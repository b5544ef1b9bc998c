// Stand-in for Fotoapparat's RectanglesView (not served by the registry): draws the given
// rectangles (fractions of the frame) as outlines scaled to the view.
package io.fotoapparat.facedetector.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import io.fotoapparat.facedetector.Rectangle;

import java.util.ArrayList;
import java.util.List;

public class RectanglesView extends View {

    private final List<Rectangle> rectangles = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RectanglesView(Context context) {
        this(context, null);
    }

    public RectanglesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.YELLOW);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    public void setRectangles(List<Rectangle> rectangles) {
        this.rectangles.clear();
        if (rectangles != null) {
            this.rectangles.addAll(rectangles);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        for (Rectangle r : rectangles) {
            float left = r.getX() * w;
            float top = r.getY() * h;
            canvas.drawRect(left, top, left + r.getWidth() * w, top + r.getHeight() * h, paint);
        }
    }
}
