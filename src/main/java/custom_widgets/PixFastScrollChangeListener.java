/*
 * Callbacks for the start and end of a fast scroll on CustomPix.
 */
package custom_widgets;

import androidx.annotation.NonNull;

public interface PixFastScrollChangeListener {
    void onFastScrollStart(@NonNull CustomPix fastScroller);

    void onFastScrollStop(@NonNull CustomPix fastScroller);
}
