// Stand-in for Play In-App Review's ReviewInfo (Google Play can't be reached here): the token
// handed from requestReviewFlow to launchReviewFlow; it carries nothing.
package com.google.android.play.core.review;

public final class ReviewInfo {
    ReviewInfo() {
    }
}
