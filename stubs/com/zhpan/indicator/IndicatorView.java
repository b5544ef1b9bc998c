// Stand-in for zhpan's IndicatorView (not served by the registry): draws one dot (or bar) per page
// centred in the view, with the current page's slider in the checked colour, moving along as the
// pager scrolls.
package com.zhpan.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.zhpan.indicator.option.IndicatorOptions;

public class IndicatorView extends View {

    private IndicatorOptions options = new IndicatorOptions();
    private int currentPage;
    private float pageOffset;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public IndicatorView(Context context) {
        this(context, null);
    }

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIndicatorOptions(IndicatorOptions options) {
        this.options = options != null ? options : new IndicatorOptions();
        requestLayout();
        invalidate();
    }

    /** Follows the pager and takes its page count from the pager's adapter. */
    public void setupWithViewPager(ViewPager viewPager) {
        if (viewPager.getAdapter() != null) {
            options.setPageSize(viewPager.getAdapter().getCount());
        }
        currentPage = viewPager.getCurrentItem();
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                IndicatorView.this.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                IndicatorView.this.onPageSelected(position);
            }
        });
        invalidate();
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Any non-zero slide mode just slides the checked slider along here, unlike the library,
        // whose worm, colour and scale modes each animate differently.
        if (options.getSlideMode() != 0) {
            currentPage = position;
            pageOffset = positionOffset;
            invalidate();
        }
    }

    public void onPageSelected(int position) {
        if (options.getSlideMode() == 0 || pageOffset == 0f) {
            currentPage = position;
            pageOffset = 0f;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int pages = Math.max(options.getPageSize(), 0);
        float gap = options.getSliderGap();
        float w = pages == 0 ? 0 : (pages - 1) * (options.getNormalSliderWidth() + gap) + options.getCheckedSliderWidth();
        int desiredW = (int) Math.ceil(w) + getPaddingLeft() + getPaddingRight();
        int desiredH = (int) Math.ceil(options.getSliderHeight()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(desiredW, widthMeasureSpec), resolveSize(desiredH, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int pages = options.getPageSize();
        if (pages <= 0) {
            return;
        }
        float normalW = options.getNormalSliderWidth();
        float checkedW = options.getCheckedSliderWidth();
        float h = options.getSliderHeight();
        float gap = options.getSliderGap();
        float total = (pages - 1) * (normalW + gap) + checkedW;
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - total) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - h) / 2f;

        paint.setColor(options.getNormalSliderColor());
        for (int i = 0; i < pages; i++) {
            float x = left + i * (normalW + gap);
            drawSlider(canvas, x, top, normalW, h);
        }

        float position = Math.min(currentPage + pageOffset, pages - 1);
        float x = left + position * (normalW + gap) - (checkedW - normalW) / 2f;
        x = Math.max(left, Math.min(x, left + total - checkedW));
        paint.setColor(options.getCheckedSliderColor());
        drawSlider(canvas, x, top, checkedW, h);
    }

    private void drawSlider(Canvas canvas, float x, float y, float w, float h) {
        if (options.getIndicatorStyle() == 0 && w == h) {
            canvas.drawCircle(x + w / 2f, y + h / 2f, w / 2f, paint);
        } else {
            rect.set(x, y, x + w, y + h);
            float r = options.getIndicatorStyle() == 0 ? h / 2f : h / 4f;
            canvas.drawRoundRect(rect, r, r, paint);
        }
    }
}
