/*
 * Shows a swipeable pager of three feature images with a page indicator, plus a button that opens
 * phone number validation. The adapter inflates one slide layout per drawable ID and loads the
 * image into it with Glide. A background thread wakes every three seconds and posts a page advance
 * to the UI thread, wrapping from the last page back to the first. The volatile autoScroll flag is
 * shared by both threads and ends the loop for good, either when a manual page change is detected
 * or when the activity is destroyed.
 */
package feature;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.valtavel.hr.R;
import com.zhpan.indicator.IndicatorView;
import com.zhpan.indicator.option.IndicatorOptions;

import java.util.ArrayList;
import java.util.Timer;

import solvovo.PhoneNoValidation_Activity;

public class FeatureActivity extends AppCompatActivity {
    ViewPagerAdapter adapter;
    IndicatorView indicatorView;
    ViewPager pager;
    ArrayList<Integer> images;
    Button loginAnSignUp;
    /**
     * Page the auto-scroller last moved to; -1 until its first move, so the first tick is never
     * mistaken for a manual swipe.
     */
    int prevIndex = -1;

    /**
     * Written on the UI thread and read by the worker loop, hence volatile.
     */
    volatile boolean autoScroll = true;
    Timer timer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feature);
        pager = findViewById(R.id.pager);
        loginAnSignUp = findViewById(R.id.login);

        // Add images from drawables
        images = new ArrayList<>();

        // Page order follows insertion order; the indicator size below is taken from this list's
        // size.
        images.add(R.drawable.feature_1);
        images.add(R.drawable.feature_2);
        images.add(R.drawable.feature_3);


        // Initial Adapter
        adapter = new ViewPagerAdapter(this, images);

        indicatorView = findViewById(R.id.indicator_view);
        pager.setAdapter(adapter);
        indicatorView.setupWithViewPager(pager);


        // Options are applied after setupWithViewPager, with the page count read from the adapter
        // (3 here).
        IndicatorOptions options = new IndicatorOptions();

        options.setSliderColor(this.getResources().getColor(R.color.white), this.getResources().getColor(R.color.colorAccent));
        options.setIndicatorStyle(0);
        options.setSliderGap(options.getSliderGap() * 2);
        options.setSlideMode(3);

        // Scales the normal slider width by 3/2.
        options.setSliderWidth(options.getNormalSliderWidth() / 2 * 3);

        options.setPageSize(pager.getAdapter().getCount());
        indicatorView.setIndicatorOptions(options);

        loginAnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(FeatureActivity.this, PhoneNoValidation_Activity.class);
                startActivity(i);
            }
        });


        // Forwards scroll and selection events so the indicator tracks the pager during manual and
        // automatic moves.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                indicatorView.onPageScrolled(position, positionOffset, positionOffsetPixels);

            }

            @Override
            public void onPageSelected(int position) {
                indicatorView.onPageSelected(position);

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        //auto slide images
        Thread iThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The flag is only checked after each 3 s sleep, so once cleared the thread may
                // wake one more time; the posted runnable rechecks it.
                while (autoScroll) {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!autoScroll) return;

                            // A current page different from the last automatic one means the user
                            // swiped: auto set page 1, user swipes to 2, next tick sees 2 != 1 and
                            // stops auto-scrolling permanently.
                            if (prevIndex != -1 && prevIndex != pager.getCurrentItem()) { // manual currentItem change check
                                autoScroll = false;
                            } else {
                                // Wraps with 3 pages: 0→1, 1→2, then at 2 the test 3 > 3 fails and
                                // it returns to 0.
                                if (pager.getAdapter().getCount() > pager.getCurrentItem() + 1) {
                                    pager.setCurrentItem(pager.getCurrentItem() + 1);

                                } else {
                                    pager.setCurrentItem(0);
                                }
                                prevIndex = pager.getCurrentItem();
                            }
                        }
                    });
                }
            }
        });
        iThread.start();
    }

    private int getItem(int i) {
        return pager.getCurrentItem() + i;
    }

    @Override
    protected void onDestroy() {
        // Stops the worker after its current sleep, so it can outlive the activity by up to 3 s.
        autoScroll = false;
        super.onDestroy();
    }


    /////------- View Pager-----------///////
    public class ViewPagerAdapter extends PagerAdapter {
        ArrayList<Integer> Images;
        Context context;

        ViewPagerAdapter(Context context, ArrayList<Integer> images) {
            this.Images = images;
            this.context = context;

        }


        @Override
        public int getCount() {
            return Images.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // The cast assumes the root of the slide layout is a ConstraintLayout.
            return view == (ConstraintLayout) object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without attaching so the adapter can add it to the container itself, as
            // PagerAdapter expects.
            View view = layoutInflater.inflate(R.layout.silder_layout, container, false);

            ImageView img = view.findViewById(R.id.featureImg);

            Glide.with(context).load(Images.get(position)).into(img);

            container.addView(view);


            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((ConstraintLayout) object);
        }
    }
}
