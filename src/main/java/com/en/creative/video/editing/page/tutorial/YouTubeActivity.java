/*
 * Plays one YouTube video in an embedded player, taking its id from an intent extra or, without
 * one, parsing it from a URL extra. initPlayer starts player setup only when a key from remote
 * config is present; otherwise it hands the video to the YouTube app or a browser and finishes.
 * Back is ignored while setup is in progress. A recoverable setup error shows the library's error
 * dialog with request code 1, and that code's result starts setup again.
 */
package com.en.creative.video.editing.page.tutorial;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.en.creative.video.editing.R;
import com.google.android.youtube.player.YouTubePlayerView;

import app.remoteconfig.RemoteConfig;
import app.remoteconfig.RemoteConfigKey;
import app.tutorial.YoutubeUris;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YouTubeActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener
{
    public boolean playerLoading = false;

    /**
     * Read once when the class loads; an empty value sends every video outside this activity.
     */
    public static final String apiKey = RemoteConfig.getString(RemoteConfigKey.YOUTUBE_DATA_API_KEY);
    public String videoId;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube);

        videoId = getIntent().getStringExtra("YouTube_Video_ID");

        // The URL extra is used only when no id extra is given.
        if (TextUtils.isEmpty(videoId)) videoId = extractVideoId(getIntent().getStringExtra("YouTube_Video_URL"));

        initPlayer();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // 1 is the request code given to the error dialog in onInitializationFailure, so
            // returning from that dialog retries setup.
            case 1:
                initPlayer();
                break;
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back is ignored while setup is pending; both initialization callbacks clear the flag.
        if (playerLoading) return;

        super.onBackPressed();
    }

    //========== YouTubePlayer ==========

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored)
    {
        playerLoading = false;

        player.setShowFullscreenButton(false);

        // A restored player keeps its own state, so the video is loaded only on a fresh start.
        if (!wasRestored) player.loadVideo(videoId);
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorResult)
    {
        playerLoading = false;

        // A non-recoverable error only clears the flag and leaves the activity open.
        if (errorResult.isUserRecoverableError())
        {
            errorResult.getErrorDialog(this, 1).show();
        }
    }

    //========== 內部方法 ==========

    public final void initPlayer()
    {
        YouTubePlayerView playerView = findViewById(R.id.youtube_player_view);

        if (!TextUtils.isEmpty(apiKey))
        {
            playerLoading = true;

            playerView.initialize(apiKey, this);
        }
        else
        {
            openInBrowser(videoId);
            finish();
        }
    }

    public final void openInBrowser(String videoId)
    {
        Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(YoutubeUris.appUri(videoId)));
        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(YoutubeUris.webUri(videoId)));

        // The app URI is tried first, then the web URI. If neither resolves, the exception is
        // dropped and initPlayer still finishes the activity.
        try {
            startActivity(appIntent);
        } catch (ActivityNotFoundException e1) {
            try {
                startActivity(webIntent);
            } catch (ActivityNotFoundException e2) {
            }
        }
    }

    public final String extractVideoId(String url)
    {
        String path = stripUrlPrefix(url);
        String[] patterns =
        {
            "\\?vi?=([^&]*)",
            "watch\\?.*v=([^&]*)",
            "(?:embed|vi?)/([^/?]*)",
            "^([A-Za-z0-9_\\-]*)"
        };

        // Patterns are tried in order and the first match wins. The last one always matches at the
        // start, possibly with empty text, so any input falls back to its leading run of letters,
        // digits, underscores and hyphens. For example, "youtu.be/abc123" yields "abc123".
        for (int i = 0; i < patterns.length; i++)
        {
            Pattern compiledPattern = Pattern.compile(patterns[i]);
            Matcher matcher = compiledPattern.matcher(path);

            if (matcher.find()) return matcher.group(1);
        }

        return null;
    }

    public final String stripUrlPrefix(String url)
    {
        String pattern = "^(https?)?(://)?(www.)?(m.)?((youtube.com)|(youtu.be))/";

        Pattern compiledPattern = Pattern.compile(pattern);
        Matcher matcher = compiledPattern.matcher(url);

        // replace removes every occurrence of the matched text, not only the leading one.
        if (matcher.find()) return url.replace(matcher.group(), "");

        return url;
    }
}
