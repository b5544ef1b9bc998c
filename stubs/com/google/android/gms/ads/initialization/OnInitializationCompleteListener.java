// Stand-in for Google Mobile Ads' OnInitializationCompleteListener (the ads service can't run here).
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
