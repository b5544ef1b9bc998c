/*
 * Loads and shows a full-screen interstitial ad for an Activity, but only while UserInformation
 * reports that ads should be shown. The constructor starts one load. showAd works on a background
 * thread: if no ad is held it starts a load on the UI thread, then polls until either the ad field
 * is filled or the failure flag is set, and finally shows the ad on the UI thread. The load
 * callback stores the ad and clears it again when the user dismisses it. The two volatile fields
 * are written by the callbacks and read by the polling thread.
 */
package ad_mob;

import android.app.Activity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.valtavel.hr.UserInformation;

import helper_classes.HexLog;

public class AdMob{

    static String AD_UNIT_ID="ca-app-pub-0000000000000000/0000000000";
    /**
     * Holds the ad from a successful load until it is dismissed; null means no ad is ready, and a
     * null value keeps showAd waiting.
     */
    public volatile InterstitialAd mInterstitialAd;
    Activity activity;
    /**
     * Set when a load fails and reset at the start of each loadAd; it is the only way the polling
     * loop in showAd can give up.
     */
    volatile boolean loadError=false;
    String TAG="ad_mob";
    public AdMob(Activity activity){
        this.activity=activity;
        if(UserInformation.getShowAds(activity)) {
            loadAd();
        }
    }

    public void showAd() {
        // A separate thread, so the half-second sleeps below never block the caller.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(activity==null)
                    return;

                if(!UserInformation.getShowAds(activity))
                    return;

                // A load starts only when no ad is held; an already loaded ad is shown at once
                // without reloading.
                if(mInterstitialAd==null){
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadAd();
                        }
                    });
                }
                // Wait until the ad is loaded or loading fails
                while (mInterstitialAd == null) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if(loadError)
                        break;

                }
                // The loop can also end through the break, and in that case nothing is shown.
                if(loadError){
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mInterstitialAd.show(activity);
                    }
                });


            }
        }).start();

    }

    public void loadAd(){
        // Cleared first, so a failure left over from an earlier load does not end the wait for
        // this one.
        loadError=false;
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(activity, AD_UNIT_ID, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                HexLog.i(TAG,"onAdLoaded");
                mInterstitialAd=interstitialAd;
                mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Clearing the ad here makes the next showAd start a fresh load instead of
                        // reusing the dismissed ad.
                        mInterstitialAd=null;
                        // Called when fullscreen content is dismissed.
                        HexLog.d("TAG", "The ad was dismissed.");
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // Called when fullscreen content failed to show.
                        HexLog.d("TAG", "The ad failed to show.");
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Called when fullscreen content is shown.
                        HexLog.d("TAG", "The ad was shown.");
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                HexLog.i(TAG,loadAdError.getMessage());
                // This makes the waiting thread in showAd return without showing anything.
                loadError=true;
            }
        });
    }
}
