/*
 * A ListView that measures to the full height of all its rows instead of a scrolling window, so
 * its parent sees its whole content height.
 */
package custom_widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class WrapListView extends ListView
{

    public WrapListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WrapListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WrapListView(Context context) {
        super(context);
    }

    // Measure with the largest possible height so every item is laid out
    @Override
    public void onMeasure(int w, int h) {
        // The size is shifted right by two because a measure spec keeps its mode in the top two
        // bits; Integer.MAX_VALUE itself would spill into them.
        super.onMeasure(w, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }

}
