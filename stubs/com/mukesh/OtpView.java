// Stand-in for mukesh's OtpView (not served by the registry): an EditText for a 6-digit code that
// draws each digit over its own underline and calls the OnOtpCompletionListener when the last digit
// is entered (typed, pasted or set in code).
package com.mukesh;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Always draws six slots with plain underlines and reads none of the library's own XML attributes
 * from attrs (such as app:itemCount or app:lineColor), unlike OtpView, where those attributes set
 * the slot count and the colours.
 */
public class OtpView extends AppCompatEditText {

    private static final int ITEM_COUNT = 6;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint digitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private OnOtpCompletionListener completionListener;

    public OtpView(Context context) {
        this(context, null);
    }

    public OtpView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public OtpView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = context.getResources().getDisplayMetrics().density;
        setInputType(InputType.TYPE_CLASS_NUMBER);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(ITEM_COUNT)});
        setCursorVisible(false);
        setGravity(Gravity.CENTER);
        setBackground(null);
        setMinHeight(Math.round(48 * density));
        linePaint.setStrokeWidth(2 * density);
        linePaint.setColor(getCurrentTextColor());
        digitPaint.setTextAlign(Paint.Align.CENTER);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == ITEM_COUNT && completionListener != null) {
                    completionListener.onOtpCompleted(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public void setOtpCompletionListener(OnOtpCompletionListener listener) {
        this.completionListener = listener;
    }

    /** Colour of the underlines beneath the digit slots. */
    public void setLineColor(int color) {
        linePaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // the digits are drawn slot by slot instead of as one line of text
        float left = getPaddingLeft();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float gap = 8 * density;
        float slot = (width - gap * (ITEM_COUNT - 1)) / ITEM_COUNT;
        float bottom = getHeight() - getPaddingBottom() - linePaint.getStrokeWidth();
        CharSequence text = getText();
        int length = text == null ? 0 : text.length();

        digitPaint.setTextSize(getTextSize());
        digitPaint.setTypeface(getTypeface());
        float baseline = (getPaddingTop() + bottom) / 2f - (digitPaint.descent() + digitPaint.ascent()) / 2f;
        for (int i = 0; i < ITEM_COUNT; i++) {
            float x = left + i * (slot + gap);
            canvas.drawLine(x, bottom, x + slot, bottom, linePaint);
            if (i < length) {
                digitPaint.setColor(getCurrentTextColor());
                canvas.drawText(String.valueOf(text.charAt(i)), x + slot / 2f, baseline, digitPaint);
            }
        }
        if (length == 0 && getHint() != null) {
            digitPaint.setColor(getCurrentHintTextColor());
            canvas.drawText(getHint().toString(), left + width / 2f, baseline - 4 * density, digitPaint);
        }
    }
}
