package com.valtavel.hr;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.View;
import android.widget.ScrollView;
import android.widget.Toast;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;

import java.util.List;

public class TapTargetWithScrolling {
    private Context context;
    private List<View> targets;
    private List<String> titles;
    TapTargetSequenceListener listener;
    private List<String> descriptions;
    private ScrollView scrollingView = null;

    TapTargetWithScrolling(Context context, List<View> targets, List<String> titles, List<String> descriptions) {
        this.context = context;
        this.listener = (TapTargetSequenceListener) context;
        this.targets = targets;
        this.titles = titles;
        this.descriptions = descriptions;
        showTapTargetWithScrolling(targets, titles, descriptions, 0);
    }

    TapTargetWithScrolling(Context context, List<View> targets, List<String> titles, List<String> descriptions, ScrollView scrollingView) {
        this.context = context;
        this.targets = targets;
        this.listener = (TapTargetSequenceListener) context;
        this.titles = titles;
        this.descriptions = descriptions;
        this.scrollingView = scrollingView;
        showTapTargetWithScrolling(targets, titles, descriptions, 0);
    }

    private void showTapTargetWithScrolling(final List<View> targets, final List<String> titles, final List<String> descriptions, final int index) {
        if (index >= targets.size()) {
            if (listener != null) {
                listener.onSequenceFinish();
            }
            return;
        }

        final View targetView = targets.get(index);
        if (scrollingView == null) {

            TapTarget target = TapTarget.forView(targetView, titles.get(index), descriptions.get(index))
                    .outerCircleColor(R.color.Blue)
                    .outerCircleAlpha(0.96f) // Specify the alpha amount for the outer circle
                    .targetCircleColor(R.color.white) // Specify a color for the target circle
                    .titleTextSize(20) // Specify the size (in sp) of the title text
                    .titleTextColor(R.color.white)
                    .descriptionTextSize(10) // Specify the size (in sp) of the description text
                    .descriptionTextColor(R.color.white) // Specify the color of the description text
                    .textColor(R.color.white)
                    .textTypeface(Typeface.DEFAULT)
                    .dimColor(R.color.black) // Color to draw behind the tap target
                    .drawShadow(true) // Whether to draw a drop shadow or not
                    .cancelable(false) // Whether tapping on the outer circle dismisses the view
                    .tintTarget(false)
                    .transparentTarget(false)
                    .targetRadius(60);

            TapTargetView.showFor((Activity) context, target, new TapTargetView.Listener() {
                @Override
                public void onTargetClick(TapTargetView view) {
                    super.onTargetClick(view);
                    listener.onItemClicked(index);
                    showTapTargetWithScrolling(targets, titles, descriptions, index + 1);
                }

                @Override
                public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
                    super.onTargetDismissed(view, userInitiated);
                }

                @Override
                public void onTargetCancel(TapTargetView view) {
                    super.onTargetCancel(view);
                }
            });
        } else {
            scrollToView(targetView, new Runnable() {
                @Override
                public void run() {
                    TapTarget target = TapTarget.forView(targetView, titles.get(index), descriptions.get(index))
                            .outerCircleColor(R.color.Blue)
                            .outerCircleAlpha(0.96f) // Specify the alpha amount for the outer circle
                            .targetCircleColor(R.color.white) // Specify a color for the target circle
                            .titleTextSize(20) // Specify the size (in sp) of the title text
                            .titleTextColor(R.color.white)
                            .descriptionTextSize(10) // Specify the size (in sp) of the description text
                            .descriptionTextColor(R.color.white) // Specify the color of the description text
                            .textColor(R.color.white)
                            .textTypeface(Typeface.DEFAULT)
                            .dimColor(R.color.black) // Color to draw behind the tap target
                            .drawShadow(true) // Whether to draw a drop shadow or not
                            .cancelable(false) // Whether tapping on the outer circle dismisses the view
                            .tintTarget(false)
                            .transparentTarget(false)
                            .targetRadius(60);
                    TapTargetView.showFor((Activity) context, target, new TapTargetView.Listener() {
                        @Override
                        public void onTargetClick(TapTargetView view) {
                            super.onTargetClick(view);
                            listener.onItemClicked(index);
                            showTapTargetWithScrolling(targets, titles, descriptions, index + 1);
                        }

                        @Override
                        public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
                            super.onTargetDismissed(view, userInitiated);
                        }

                        @Override
                        public void onTargetCancel(TapTargetView view) {
                            super.onTargetCancel(view);
                        }
                    });
                }
            });
        }
    }


    private void scrollToView(final View targetView, final Runnable callback) {
        if (targetView != null && scrollingView != null) {
            scrollingView.post(new Runnable() {
                @Override
                public void run() {
                    // Smooth scroll to the target view's position
                    scrollingView.smoothScrollTo(0, targetView.getTop());
                    // Execute the callback after a short delay
                    new Handler().postDelayed(callback, 500);
                }
            });
        } else {
            Toast.makeText(context, "Target view not found", Toast.LENGTH_SHORT).show();
        }
    }
}
