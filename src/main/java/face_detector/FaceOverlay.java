package face_detector;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Camera overlay for FaceDetector: dims the preview except for an oval in the middle where the
 * face must fit, and outlines that oval (white, green after success()). The oval's bounds in view
 * pixels are published in omnx/omny (left/top) and omx/omy (right/bottom); topvalue is its top,
 * -1 until the view has been laid out.
 */
public class FaceOverlay extends View {

    /**
     * Oval width as a share of the view width; the height is OVAL_ASPECT times the width.
     */
    static final float OVAL_WIDTH_RATIO = 0.75f;
    static final float OVAL_ASPECT = 1.3f;

    public volatile float omnx = -1, omny = -1, omx = -1, omy = -1;
    public volatile float topvalue = -1;

    Paint dimPaint;
    Paint outlinePaint;
    RectF oval = new RectF();
    Path dimPath = new Path();

    public FaceOverlay(Context context) {
        super(context);
        init();
    }

    public FaceOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FaceOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    void init() {
        dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dimPaint.setStyle(Paint.Style.FILL);
        dimPaint.setColor(Color.parseColor("#99000000"));

        outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(Color.WHITE);
        outlinePaint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float ovalWidth = w * OVAL_WIDTH_RATIO;
        float ovalHeight = Math.min(ovalWidth * OVAL_ASPECT, h * 0.8f);
        float left = (w - ovalWidth) / 2f;
        float top = (h - ovalHeight) / 2f;
        oval.set(left, top, left + ovalWidth, top + ovalHeight);

        dimPath.reset();
        dimPath.setFillType(Path.FillType.EVEN_ODD);
        dimPath.addRect(0, 0, w, h, Path.Direction.CW);
        dimPath.addOval(oval, Path.Direction.CW);

        omnx = oval.left;
        omny = oval.top;
        omx = oval.right;
        omy = oval.bottom;
        topvalue = oval.top;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(dimPath, dimPaint);
        canvas.drawOval(oval, outlinePaint);
    }

    /**
     * Marks the face as captured: the outline turns green. Call on the UI thread.
     */
    public void success() {
        outlinePaint.setColor(Color.parseColor("#4CAF50"));
        invalidate();
    }
}
