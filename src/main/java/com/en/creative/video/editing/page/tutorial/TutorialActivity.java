/*
 * Shows tutorial videos as a grid and opens the chosen one in the YouTube app, or through the web
 * link when the app URI cannot be handled. A notification can name a video by id in the intent.
 * checkNotificationIntent turns that id into a list position, and onResume then taps that grid
 * item once its view exists. Back opens the launcher screen when the app was not started through
 * the splash screen.
 */
package com.en.creative.video.editing.page.tutorial;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.launcher.LauncherActivity;
import com.en.creative.video.editing.page.splash.SplashActivity;

import app.tutorial.TutorialItem;
import app.tutorial.YoutubeUris;
import app.tutorial.TutorialAdapter;
import app.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TutorialActivity extends BaseActivity
{
    public RecyclerView recyclerView;
    /**
     * Grid position to tap for a notification, or -1 when none is pending.
     */
    public int pendingIndex = -1;

    /**
     * Shared, ordered list behind the grid; its positions are the indexes that pendingIndex refers
     * to.
     */
    public static final List<TutorialItem> tutorialItems =
            new ArrayList<>(Arrays.asList(
                    new TutorialItem(TutorialVideo.TRANSITION.videoId, R.string.tutorial_item_transition, R.drawable.tutorial_transition),
                    new TutorialItem(TutorialVideo.TRIM.videoId, R.string.tutorial_item_trim, R.drawable.tutorial_trim),
                    new TutorialItem(TutorialVideo.SPEED.videoId, R.string.tutorial_item_ax_speed, R.drawable.tutorial_ax_speed),
                    new TutorialItem(TutorialVideo.REPEAT.videoId, R.string.tutorial_item_ax_repeat, R.drawable.tutorial_ax_repeat),
                    new TutorialItem(TutorialVideo.REVERSE.videoId, R.string.tutorial_item_ax_reverse, R.drawable.tutorial_ax_reverse),
                    new TutorialItem(TutorialVideo.TITLE.videoId, R.string.tutorial_item_title, R.drawable.tutorial_title),
                    new TutorialItem(TutorialVideo.AUDIO.videoId, R.string.tutorial_item_audio, R.drawable.tutorial_audio),
                    new TutorialItem(TutorialVideo.SOUND.videoId, R.string.tutorial_item_sound_fx, R.drawable.tutorial_sound_fx),
                    new TutorialItem(TutorialVideo.COLOR.videoId, R.string.tutorial_item_color, R.drawable.tutorial_color),
                    new TutorialItem(TutorialVideo.VIDEO_EFFECT.videoId, R.string.tutorial_item_video_effect, R.drawable.tutorial_video_effect)
            ));

    public TutorialAdapter.OnItemClickListener itemClickListener = new TutorialAdapter.OnItemClickListener()
    {
        @Override
        public void onItemClick(View view, String videoId)
        {
            openVideo(TutorialActivity.this, videoId);
        }
    };

    /**
     * One column per 160 dp, truncated: 411 dp gives 2 columns.
     */
    public static int columnCount()
    {
        int appSetting = BaseActivity.getScreenWidth();
        double screenWidthDp = App.getContextSource().pxToDp(appSetting);

        return (int)(screenWidthDp / 160);
    }

    public static List<TutorialItem> getTutorialItems()
    {
        return tutorialItems;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Runs before the layout is set, since it only records pendingIndex.
        checkNotificationIntent(getIntent());
        setContentView(R.layout.activity_tutorial);

        setupToolbar(R.string.launcher_tutorial);
        setupRecyclerView();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (pendingIndex >= 0 && pendingIndex < tutorialItems.size())
        {
            // Posting delays the tap until queued layout work has run, so the item's view holder
            // can exist.
            recyclerView.post(() -> performPendingClick());
        }
    }

    public static void openVideo(Context context, String videoId)
    {
        Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(YoutubeUris.appUri(videoId)));
        Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(YoutubeUris.webUri(videoId)));

        // The app URI is tried first; if no activity handles it the web URI is tried, and if that
        // also fails nothing happens.
        try
        {
            context.startActivity(appIntent);
        }
        catch (ActivityNotFoundException e1)
        {
            try
            {
                context.startActivity(webIntent);
            }
            catch (ActivityNotFoundException e2)
            {
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // When SplashActivity's static flag is false, the launcher is started and this activity
        // finished, so back does not just leave this screen.
        if (SplashActivity.wasLaunched)
        {
            super.onBackPressed();
        }
        else
        {
            startActivity(new Intent(this, LauncherActivity.class));
            finish();
        }
    }

    public final void checkNotificationIntent(Intent intent)
    {
        if (intent != null)
        {
            // A missing extra gives null, which matches no id because equals(null) is false, so
            // pendingIndex stays -1. The first matching entry wins.
            String ytlinkid = intent.getStringExtra("EXTRA_NOTIFICATION_TUTORIAL_CLICK_YTLINKID");

            for (int i = 0; i < tutorialItems.size(); i++)
            {
                if (tutorialItems.get(i).videoId.equals(ytlinkid))
                {
                    pendingIndex = i;
                    break;
                }
            }
        }
    }

    private void performPendingClick()
    {
        // Null when the item is not laid out, for example when it is scrolled off screen;
        // pendingIndex is then kept and tried again on the next resume.
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(pendingIndex);
        View itemView = holder != null ? holder.itemView : null;

        if (itemView != null)
        {
            itemView.performClick();
            // Reset so the notification's tap happens only once.
            pendingIndex = -1;
        }
    }

    public final void setupRecyclerView()
    {
        recyclerView = findViewById(R.id.tutorialRecyclerView);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getApplicationContext(), columnCount());
        TutorialAdapter adapter = new TutorialAdapter(getApplicationContext(), tutorialItems, itemClickListener);

        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(adapter);
    }

    //========== 內部介面/類別 ==========

    public enum TutorialVideo
    {
        /**
         * These are the ids tutorialItems uses, and checkNotificationIntent matches the
         * notification extra against the same strings.
         */
        TRANSITION("0J89IJCm_FQ"),
        TRIM("WcK4qwQrMrM"),
        SPEED("NcoBuo-sTBc"),
        REPEAT("VCX8znrrT4w"),
        REVERSE("AcvC2iyA270"),
        TITLE("q3vnPy4buVQ"),
        AUDIO("AkUogdb850Q"),
        SOUND("63VEK9y4snk"),
        COLOR("1-rERolNocA"),
        VIDEO_EFFECT("NkbGGdBgzvQ");

        public String videoId;

        TutorialVideo(String videoId)
        {
            this.videoId = videoId;
        }
    }
}
