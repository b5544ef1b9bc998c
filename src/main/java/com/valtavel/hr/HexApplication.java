/*
 * An Application subclass whose memory callbacks only pass through to the platform defaults.
 */
package com.valtavel.hr;

import android.app.Application;

public class HexApplication extends Application {

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
