package com.google.android.youtube.player;

import android.app.Activity;

/**
 * Stand-in for the YouTube Android Player API's YouTubeBaseActivity (YouTubeAndroidPlayerApi.jar,
 * not on Maven Central): a plain Activity that may hold a YouTubePlayerView.
 */
public class YouTubeBaseActivity extends Activity {
}
