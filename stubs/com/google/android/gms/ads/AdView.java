// Stand-in for Google Mobile Ads' AdView (the ads service can't run here): a banner that never
// gets an ad, so it takes no height and draws nothing; loadAd only logs the "no fill" result.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {
    private static final String TAG = "AdView";

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        Log.i(TAG, "banner load: no fill (ads are not served in this build)");
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // No ad: as wide as allowed, zero high.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), 0);
    }
}
