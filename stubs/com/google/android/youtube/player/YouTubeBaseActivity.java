// Stand-in for the YouTube Android Player API's YouTubeBaseActivity (the YouTube player service
// can't run here): a plain Activity that YouTubePlayerViews can live in.
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
