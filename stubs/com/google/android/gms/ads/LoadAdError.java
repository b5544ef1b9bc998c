// Stand-in for Google Mobile Ads' LoadAdError (the ads service can't run here): why a load gave no ad.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message) {
        super(code, message);
    }
}
