// Stand-in for Google Mobile Ads' InitializationStatus (the ads service can't run here): the
// result handed to OnInitializationCompleteListener; it carries nothing.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
