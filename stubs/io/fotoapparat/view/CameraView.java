// Stand-in for Fotoapparat's CameraView (not served by the registry): the surface the camera
// preview is shown on (black until a camera draws on it).
package io.fotoapparat.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.TextureView;
import android.widget.FrameLayout;

public class CameraView extends FrameLayout {

    private final TextureView textureView;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        textureView = new TextureView(context);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** The surface Fotoapparat draws the preview on. */
    public TextureView getTextureView() {
        return textureView;
    }
}
