/*
 * Shows a paged walkthrough with Back/Next buttons and a page indicator. onCreate fills steps with
 * three fixed steps through inflateRegisterFindQRCode. ViewPagerAdapter then turns each step into
 * a TutorialFragment page, and the IndicatorView is sized from the adapter's count. On every
 * scroll and selection callback the indicator is moved and updateButton rewires both buttons for
 * the current position. steps must be filled before the adapter or indicator read its size.
 */
package tutorial;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.valtavel.hr.R;
import com.zhpan.indicator.IndicatorView;
import com.zhpan.indicator.option.IndicatorOptions;

import java.util.ArrayList;

public class TutorialViewer extends AppCompatActivity {

    ViewPager2 pager;
    IndicatorView indicatorView;
    ArrayList<TutorialViewer.Step> steps;
    Button back, next;
    TextView title, header;

    /**
     * Starts the viewer with enter_from_bottom and fadeout as the custom transition animations.
     */
    public static void openFindRegisterQRCode(Activity activity) {
        activity.startActivity(new Intent(activity, TutorialViewer.class),
                ActivityOptions.makeCustomAnimation(activity, com.valtavel.hr.R.anim.enter_from_bottom,
                        com.valtavel.hr.R.anim.fadeout).toBundle());
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_viewer);
        // The top back button behaves like the system back action.
        findViewById(com.valtavel.hr.R.id.backbtn).setOnClickListener(clk -> {
            onBackPressed();
        });

        pager = findViewById(R.id.pager);
        indicatorView = findViewById(R.id.indicator_view);
        back = findViewById(R.id.back);
        next = findViewById(R.id.next);
        title = findViewById(com.valtavel.hr.R.id.title);
        header = findViewById(com.valtavel.hr.R.id.header);
        steps = new ArrayList<>();

        //set tutoral title and steps
        inflateRegisterFindQRCode();

        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager(),
                getLifecycle());
        pager.setAdapter(adapter);

        IndicatorOptions options = new IndicatorOptions();
        options.setSliderColor(getResources().getColor(R.color.gray),
                getResources().getColor(R.color.colorPrimary));
        options.setIndicatorStyle(0);
        options.setSlideMode(3);
        // The page count comes from the adapter, i.e. steps.size(), which is 3 with the steps
        // added here.
        options.setPageSize(pager.getAdapter().getItemCount());
        indicatorView.setIndicatorOptions(options);

        // Sets the buttons for page 0 before any page callback has fired.
        updateButton(0);

        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                super.onPageScrolled(position, offset, offsetPixels);
                // The buttons are also updated while dragging, using the position reported by
                // onPageScrolled, and not only when a page settles.
                indicatorView.onPageScrolled(position, offset, offsetPixels);
                updateButton(position);
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                indicatorView.onPageSelected(position);
                updateButton(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }
        });
    }

    /**
     * Labels are reset on every call, because the last-page branch changes Next to Finish. Each
     * listener captures the position at the time it is set, so a click moves relative to that
     * page. With 3 steps: at 0, Back is hidden and Next goes to 1. At 1, Back goes to 0 and Next
     * goes to 2. At 2, Back goes to 1 and Finish closes the activity.
     */
    public void updateButton(int position) {
        next.setText("Next");
        back.setText("Back");
        if (position == 0) {
            back.setVisibility(View.GONE);
            // The first branch is checked before the last-page test, so page 0 always takes it.
            if (steps.size()>=1){
                next.setVisibility(View.VISIBLE);
                next.setOnClickListener(clk -> {
                    pager.setCurrentItem(position + 1, true);
                });
            }
        } else if (position == steps.size() - 1) {
            back.setVisibility(View.VISIBLE);
            back.setOnClickListener(clk -> {
                pager.setCurrentItem(position - 1, true);
            });
            next.setText("Finish");
            next.setOnClickListener(clk -> {
                finish();
            });
        } else {
            back.setVisibility(View.VISIBLE);
            next.setVisibility(View.VISIBLE);
            back.setOnClickListener(clk -> {
                pager.setCurrentItem(position - 1, true);
            });
            next.setOnClickListener(clk -> {
                pager.setCurrentItem(position + 1, true);
            });
        }

    }

    /**
     * Sets the screen's title and header and adds the three steps in display order. Each step has
     * a heading, a summary and a drawable resource.
     */
    public void inflateRegisterFindQRCode() {
        title.setText("How to Join");
        header.setText("Ask your manager to follow the steps below");
        steps.add(new Step("Step 1", "Open the drawer by clicking the three bars", R.drawable.register_1));
        steps.add(new Step("Step 2", "Tap QRCode icon", R.drawable.register_2));
        steps.add(new Step("Step 3", "Click finish and Scan this Qrocde to register yourself under your manager",
                R.drawable.register_3));
    }

    /**
     * Plain data holder whose fields TutorialFragment reads directly through package access. As an
     * inner class, it is created from inside a TutorialViewer instance.
     */
    class Step {
        String heading, summary;
        int image;

        public Step(String heading, String summary, int image) {
            this.heading = heading;
            this.summary = summary;
            this.image = image;
        }
    }

    public class ViewPagerAdapter extends FragmentStateAdapter {
        public ViewPagerAdapter(@NonNull FragmentManager fragmentManager, @NonNull Lifecycle lifecycle) {
            super(fragmentManager, lifecycle);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // A new fragment is built for each requested position and bound to steps.get(position)
            // through setStep before it is returned.
            TutorialFragment fragment = new TutorialFragment();
            fragment.setStep(steps.get(position));
            return fragment;
        }

        @Override
        public int getItemCount() {
            // The page count follows steps, so adding a step in inflateRegisterFindQRCode adds a
            // page and an indicator dot.
            return steps.size();
        }
    }
}
