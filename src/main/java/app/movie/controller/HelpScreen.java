/*
 * Each constant pairs a help dialog layout with a preference key and, for some screens, a video
 * link that opens in a browser. showIfNeeded reads the key's boolean, which defaults to true, and
 * shows a full-screen HelpDialog when it is true; markSeen and markAllSeen store true. The dialog
 * closes when its main view is tapped and writes the checkbox state under the same key. It wires a
 * watch button only when the layout holds the watch view.
 */
package app.movie.controller;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;

import app.audio.recorder.AppPreferences;
import app.audio.recorder.Toaster;

/**
 * <p>
 * Help dialogs for editor screens, shown until the user turns them off.
 * </p>
 */
public enum HelpScreen {
    /**
     * Constants given a third argument get a watch button that opens their video.
     */
    TRIM(R.layout.help_trim, "ScreenHelpTrim", "https://youtu.be/WcK4qwQrMrM"),
    SPEED(R.layout.help_speed, "ScreenHelpSpeed", "https://youtu.be/NcoBuo-sTBc"),
    REPEAT(R.layout.help_repeat, "ScreenHelpRepeat", "https://youtu.be/VCX8znrrT4w"),
    REVERSE(R.layout.help_reverse, "ScreenHelpReverse", "https://youtu.be/AcvC2iyA270"),

    TITLE(R.layout.help_title, "ScreenHelpTitle", "https://youtu.be/q3vnPy4buVQ"),
    /**
     * These use the two-argument constructor, so they have no video and no watch button.
     */
    TRIM_PHOTO(R.layout.help_trim_photo, "ScreenHelpTrimPhoto"),

    PAN_AND_ZOOM(R.layout.help_ken_burns, "ScreenHelpPanAndZoom"),
    CROP_VIDEO(R.layout.help_crop_video, "ScreenHelpCropVideo");


    public final String screenName;
    public final int mainViewId;
    public final int tipViewId;
    public final int watchViewId;
    public final String videoUrl;
    public final int layoutRes;

    /**
     * @param layoutRes A layout with help dialog content
     * @param screenName Preference key for this screen's help
     * @param videoUrl A full URL to help video in YouTube
     */
    HelpScreen(final int layoutRes, final String screenName,
        final String videoUrl){
        // Supplies the shared help_main, help_show_tip and help_watch view ids, which each video
        // help layout has to contain.
        this(layoutRes, R.id.help_main, R.id.help_show_tip, R.id.help_watch,
            screenName, videoUrl);
    }

    /**
     * @param layoutRes A layout with help dialog content
     * @param screenName Preference key for this screen's help
     */
    HelpScreen(final int layoutRes, final String screenName){
        // The watch id is -1 and the URL is empty; findViewById returns null for -1, so no watch
        // handler is set.
        this(layoutRes, R.id.help_main, R.id.help_show_tip, -1, screenName, "");
    }

    HelpScreen(final int layoutRes, final int mainViewId, final int tipViewId,
        final int watchViewId, final String screenName,
        final String videoUrl){
        this.layoutRes = layoutRes;
        this.mainViewId = mainViewId;
        this.tipViewId = tipViewId;
        this.watchViewId = watchViewId;
        this.screenName = screenName;
        this.videoUrl = videoUrl;
    }


    /**
     * Show a help dialog for this screen, if enabled before.
     * @param context A dialog context
     */
    public void showIfNeeded(final Context context){
        // HelpPrefs is an inner class of the enum, so each call creates a fresh instance bound to
        // this constant.
        final HelpPrefs prefs = new HelpPrefs();
        // The default of true makes the dialog appear on the first visit, before any value is
        // stored.
        if (prefs.getBoolean3(screenName, true)){
            new HelpDialog(context, R.style.HelpDialogStyle, this).show();
        }
    }

    /**
     * Enable the help dialogs of all screens again.
     */
    public static void markAllSeen(){

        // Writes true for every constant, so each screen's dialog shows again on its next
        // showIfNeeded call.
        for(final HelpScreen screen : values()){
            screen.markSeen();
        }

    }

    /**
     * Enable the help dialog of this screen again.
     */
    public final void markSeen(){
        final HelpPrefs prefs = new HelpPrefs();
        prefs.putBoolean2(screenName, true);
    }


    /**
     * Being an inner class, the click handler's videoUrl is the enclosing constant's URL;
     * showIfNeeded passes that same constant as screen.
     */
    public class HelpDialog extends Dialog {
        public final HelpScreen screen;

        public HelpDialog(final Context context, final int themeResId, final HelpScreen screen){
            super(context, themeResId);
            this.screen = screen;
            // The layout is set here, before onCreate, so the findViewById calls in onCreate can
            // find the shared ids.
            setContentView(screen.layoutRes);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // getWindow can be null, so stretching the dialog to fill the screen is skipped in
            // that case.
            if (getWindow() != null){
                getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }

            findViewById(screen.mainViewId).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            // The layout must contain a CheckBox with this id, because the result is used without
            // a null check.
            final CheckBox dontShow = findViewById(screen.tipViewId);
            dontShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    final HelpPrefs prefs = new HelpPrefs();
                    // Stores the checkbox state directly under the screen's key, and showIfNeeded
                    // reads it on the next visit.
                    prefs.putBoolean2(screen.screenName, isChecked);
                }
            });

            final View watch = findViewById(screen.watchViewId);
            if (watch != null){
                watch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl));
                        // startActivity throws when no app can handle the view intent, for example
                        // when no browser is installed; the message then shows the URL instead.
                        try {
                            getContext().startActivity(browserIntent);
                        } catch (Exception e){
                            Toaster.showMessage(findViewById(screen.mainViewId),
                                String.format(App.getStringRes(R.string.cannot_open_link_check_browser), videoUrl));
                        }
                    }
                });
            }

        }
    }

    /**
     * An empty subclass; all reads and writes go through the AppPreferences methods.
     */
    public class HelpPrefs extends AppPreferences {}

}
