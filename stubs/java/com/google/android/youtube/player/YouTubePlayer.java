package com.google.android.youtube.player;

/**
 * Stand-in for the YouTube player (not on Maven Central); the player of YouTubePlayerView only
 * keeps the video it was asked to show.
 */
public interface YouTubePlayer {

    void loadVideo(String videoId);

    void setShowFullscreenButton(boolean show);

    /** What gave the player (the view). */
    interface Provider {
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult errorResult);
    }
}
