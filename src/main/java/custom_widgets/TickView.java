package custom_widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.valtavel.hr.R;

/**
 * The delivery mark of a sent chat message, drawn for its mode (see
 * TicketChatListAdapterV4.getModeV2): 0 pending (a clock), 1 sent (one grey tick), 2 received by
 * every member (two grey ticks), 3 seen by every member (two blue ticks), -2 deleted (a crossed
 * circle). Any other mode draws nothing.
 */
public class TickView extends View {
    public static final int MODE_DELETED = -2, MODE_PENDING = 0, MODE_SENT = 1, MODE_RECEIVED = 2, MODE_SEEN = 3;

    Context context;
    Paint paint;
    Path path = new Path();
    int mode = MODE_SENT;

    public TickView(Context context) {
        this(context, null);
    }

    public TickView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TickView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setMode(int mode) {
        if (this.mode != mode) {
            this.mode = mode;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 18dp by 12dp when the parent leaves the size open.
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (18 * density), widthMeasureSpec),
                resolveSize((int) (12 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft(), top = getPaddingTop();
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (w <= 0 || h <= 0) {
            return;
        }
        float stroke = Math.max(1f, h / 8f);
        paint.setStrokeWidth(stroke);
        paint.setColor(getResources().getColor(mode == MODE_SEEN ? R.color.Blue : R.color.gray));
        switch (mode) {
            case MODE_PENDING: {
                // Clock: a circle with hands at twelve and three.
                float r = Math.min(w, h) / 2f - stroke;
                float cx = left + w / 2f, cy = top + h / 2f;
                canvas.drawCircle(cx, cy, r, paint);
                canvas.drawLine(cx, cy, cx, cy - r * 0.6f, paint);
                canvas.drawLine(cx, cy, cx + r * 0.5f, cy, paint);
                break;
            }
            case MODE_SENT:
                drawTick(canvas, left + w * 0.2f, top, w * 0.6f, h, stroke);
                break;
            case MODE_RECEIVED:
            case MODE_SEEN:
                drawTick(canvas, left, top, w * 0.65f, h, stroke);
                drawTick(canvas, left + w * 0.35f, top, w * 0.65f, h, stroke);
                break;
            case MODE_DELETED: {
                // A circle crossed from top left to bottom right.
                float r = Math.min(w, h) / 2f - stroke;
                float cx = left + w / 2f, cy = top + h / 2f;
                canvas.drawCircle(cx, cy, r, paint);
                float d = r * 0.7071f;
                canvas.drawLine(cx - d, cy - d, cx + d, cy + d, paint);
                break;
            }
            default:
                break;
        }
    }

    // One check mark inside the box at (x, y) of size w by h.
    private void drawTick(Canvas canvas, float x, float y, float w, float h, float stroke) {
        path.reset();
        path.moveTo(x + stroke, y + h * 0.55f);
        path.lineTo(x + w * 0.38f, y + h - stroke);
        path.lineTo(x + w - stroke, y + stroke);
        canvas.drawPath(path, paint);
    }
}
