/*
 * A layout view that inflates the banner layout into itself and, when UserInformation allows ads,
 * requests a banner ad and makes itself visible; otherwise it hides itself. The hosting screen is
 * expected to pass its pause, resume and destroy events to the matching methods, which forward
 * them to the ad view.
 */
package ad_mob;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

public class BannerAd extends ConstraintLayout {
    AdView bannerAd;
    Context context;
    View view;
    public BannerAd(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        initView(attrs);

    }
    private void initView(AttributeSet attr) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Because attachToRoot is true, the returned view is this layout itself, so the visibility
        // changes below apply to the whole banner.
        view = inflater.inflate(R.layout.banner_ad,this, true);
        bannerAd=view.findViewById(R.id.ad_view);

        if(UserInformation.getShowAds(getContext())) {
            AdRequest adRequest = new AdRequest.Builder().build();
            bannerAd.loadAd(adRequest);
            view.bringToFront();
            view.setVisibility(View.VISIBLE);
        }else{
            // GONE rather than INVISIBLE, so the banner takes no space when ads are off.
            view.setVisibility(View.GONE);
        }
    }
    /**
     * These forward lifecycle events to the ad view; the null check covers a layout that has no
     * ad_view.
     */
    public void onPause(){
        if(bannerAd!=null)
            bannerAd.pause();
    }
    public void onResume(){
        if(bannerAd!=null)
            bannerAd.resume();
    }
    public void onDestroy(){
        if(bannerAd!=null)
            bannerAd.destroy();
    }
}
