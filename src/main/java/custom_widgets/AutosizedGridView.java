package custom_widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

public class AutosizedGridView extends GridView {
    public AutosizedGridView(Context context) {
        super(context);
    }

    public AutosizedGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutosizedGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if (getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {

            // Calculate entire height by providing a very large height hint.
            // But do not use the highest 2 bits of this integer; those are
            // reserved for the MeasureSpec mode.
            int expandSpec = MeasureSpec.makeMeasureSpec(
                    Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);
        } else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

}
