// Stand-in for the YouTube Android Player API's YouTubeInitializationResult (the YouTube player
// service can't run here): the reason a player failed to initialize. The stand-in player always
// initializes, so no value is ever handed out.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
}
