// Stand-in for Play In-App Review's ReviewManagerFactory (Google Play can't be reached here): the
// manager's request completes with a ReviewInfo, and launching the flow completes at once without
// showing anything (as Play does when it decides not to prompt).
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ReviewManagerFactory {
    private static final String TAG = "ReviewManager";

    private ReviewManagerFactory() {
    }

    public static ReviewManager create(Context context) {
        return new ReviewManager() {
            @Override
            public Task<ReviewInfo> requestReviewFlow() {
                return Tasks.forResult(new ReviewInfo());
            }

            @Override
            public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
                Log.i(TAG, "in-app review requested: nothing shown (no Play Store in this build)");
                return Tasks.forResult(null);
            }
        };
    }
}
