/*
 * Shows a first-run help overlay on the launcher until the user has tapped through it once.
 * showIfNeeded opens the dialog only while a stored seen flag is false and the activity is usable.
 * The dialog sizes placeholder rows to match the launcher's layout and uses the shared HelpState
 * to highlight either the no-project or the has-project section. The first tap on the root moves
 * to a second page that dims that section and shows its arrow and text. The second tap stores the
 * seen flag and dismisses the dialog.
 */
package app.launcher;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.asynctask.DebugLog;
import app.audio.recorder.AppPreferences;
import app.image.ActivityUtils;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;

public class LauncherHelp {

    private static final String TAG = LauncherHelp.class.getName();

    /**
     * Preference key that stays false until the dialog's second tap writes true. From then on,
     * showIfNeeded always returns false.
     */
    private final String seenKey = "KEY_SEEN_LAUNCHER_HELP";
    private final int layoutRes = R.layout.help_launcher;
    private final int rootId = R.id.helpRoot;
    private HelpState state;
    private DebugLog logger = new DebugLog(TAG, false);
    private final AppPreferences prefs = new AppPreferences();

    public LauncherHelp(HelpState state) {
        this.state = state;
    }

    /**
     * Returns false if did not show, returns true if showed.
     * The listener is invoked when the dialog is shown
     * @param activity
     * @param listener on show listener
     */
    public boolean showIfNeeded(Activity activity, DialogInterface.OnShowListener listener) {
        // The listener is attached before show(), so it fires for this showing. The method returns
        // true only on this path.
        if (!prefs.getBoolean(seenKey, false)
            && !ActivityUtils.isActivityInvalid(activity)) {
            Dialog dialog = new HelpDialog(activity, layoutRes);
            dialog.setOnShowListener(listener);
            dialog.show();
            return true;
        }
        return false;
    }

    /**
     * Read both when the dialog is built and on each tap. noProjectMode picks the highlighted
     * section, and the three sample flags decide the second-page text.
     */
    public static class HelpState {
        public boolean sampleFlagC;
        public boolean hasSampleFlag;
        public boolean sampleFlagD;
        public boolean noProjectMode;
    }

    private class HelpDialog extends Dialog {

        private View noProjectView;
        private View noProjectAlpha;
        private View belowNoProjectSection;
        private View belowNoProjectAlpha;
        private View hasProjectView;
        private View hasProjectAlpha;
        private View belowHasProjectSection;
        private View belowHasProjectAlpha;

        private View lowerBanner;
        /**
         * Counts taps on the root view: 1 shows the second page and 2 dismisses.
         */
        private int page = 0;
        /**
         * Opacity given to the dimming layers and banners; a layer set to 0 leaves its section
         * fully visible.
         */
        private float alpha = 0.8f;

        HelpDialog(@NonNull Context context, int layoutRes) {
            super(context, R.style.HelpDialogStyle);
            setContentView(layoutRes);
            logger.log("show dialog");
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            if (getWindow() != null) {
                // -1 is MATCH_PARENT, so the dialog window fills the screen in both directions.
                getWindow().setLayout(-1, -1);
            }

            int id = R.id.topBannerPlaceHolderUpper;
            findViewById(id).setAlpha(alpha);

            id = R.id.topBannerPlaceHolderLower;
            lowerBanner = findViewById(id);
            // INVISIBLE keeps the banner's space in the layout until the second page reveals it.
            lowerBanner.setVisibility(View.INVISIBLE);

            // Height of the project row: half of the usable width (with spacing) scaled by the placeholder ratio
            double oaRatio = 1.1734;
            // Each int cast truncates. For a 1080 px screen and a 60 px dimension, 1020 / 2.2 =
            // 463.6 becomes 463, and 463 * 1.1734 = 543.3 becomes 543 px.
            int width = (int) ((int) ((App.getContextSource().getScreenWidth()
                    - App.getAppResources().getDimension(
                    R.dimen.t20dp
            )) / 2.2) * oaRatio);

            id = R.id.projectRecyclerHolder;
            // The cast requires the holder's parent to be a ConstraintLayout; any other parent
            // throws ClassCastException here.
            ViewGroup.MarginLayoutParams params = (ConstraintLayout.LayoutParams) findViewById(id).getLayoutParams();
            int top = (int) App.getAppResources().getDimension(
                    R.dimen.t10dp
            );
            // setMargins replaces all four margins, so only the top margin remains.
            params.setMargins(0, top, 0, 0);
            params.height = width;

            // Two thirds of the usable width, a third of that as the height
            int oaWidth = (int) ((App.getContextSource().getScreenWidth()
                    - App.getAppResources().getDimension(
                    R.dimen.t16dp
            )) * (2f / 3));
            int height = (int) (oaWidth * (1f / 3));
            id = R.id.noProjectRecyclerViewHolder;
            findViewById(id).getLayoutParams().height = height;

            id = R.id.belowNoProjectSectionHolder;
            belowNoProjectSection = findViewById(id);
            id = R.id.belowNoProjectAlphaLayer;
            belowNoProjectAlpha = findViewById(id);

            id = R.id.belowHasProjectSectionHolder;
            belowHasProjectSection = findViewById(id);
            id = R.id.belowHasProjectAlphaLayer;
            belowHasProjectAlpha = findViewById(id);

            id = R.id.hasProjectSectionHolder;
            hasProjectView = findViewById(id);
            id = R.id.hasProjectAlphaLayer;
            hasProjectAlpha = findViewById(id);

            id = R.id.noProjectSectionHolder;
            noProjectView = findViewById(id);
            id = R.id.noProjectAlphaLayer;
            noProjectAlpha = findViewById(id);

            // A transparent alpha layer uncovers the chosen section, the section below it is
            // dimmed, and the other mode's views are removed with GONE.
            if (state.noProjectMode) {
                noProjectAlpha.setAlpha(0f);
                belowNoProjectAlpha.setAlpha(alpha);
                hasProjectView.setVisibility(View.GONE);
                belowHasProjectSection.setVisibility(View.GONE);
                logger.log("show no project section");
            } else {
                hasProjectAlpha.setAlpha(0f);
                belowHasProjectAlpha.setAlpha(alpha);
                noProjectView.setVisibility(View.GONE);
                belowNoProjectSection.setVisibility(View.GONE);
                logger.log("show has project seciton");
            }

            findViewById(rootId).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The first tap (page 1) builds the second page, and the second tap (page 2)
                    // records the seen flag and dismisses.
                    page++;
                    if (page == 2) {
                        logger.log("dismiss dialog");
                        prefs.putBoolean(seenKey, true);
                        dismiss();
                    }
                    logger.log("show second page");
                    // On the second page, the lower banner appears dimmed, the highlighted section
                    // is dimmed again, and its arrow and text are shown. The section below becomes
                    // INVISIBLE but keeps its space.
                    lowerBanner.setVisibility(View.VISIBLE);
                    lowerBanner.setAlpha(alpha);
                    TextView noProjectText = findViewById(R.id.noProjectTextUpper);
                    TextView hasProjectText = findViewById(R.id.hasProjectTextUpper);

                    TextView targetTextView;
                    if (state.noProjectMode) {
                        targetTextView = noProjectText;
                        findViewById(R.id.noProjectArrowUpper).setVisibility(View.VISIBLE);
                        belowNoProjectSection.setVisibility(View.INVISIBLE);
                        noProjectAlpha.setAlpha(alpha);
                        noProjectText.setVisibility(View.VISIBLE);
                        logger.log("show no project below");
                    } else {
                        targetTextView = hasProjectText;
                        findViewById(R.id.hasProjectArrowUpper).setVisibility(View.VISIBLE);
                        belowHasProjectSection.setVisibility(View.INVISIBLE);
                        hasProjectAlpha.setAlpha(alpha);
                        hasProjectText.setVisibility(View.VISIBLE);
                        logger.log("show has project below");
                    }
                    // Any one of the three flags sets the sample-project help text; if none is
                    // set, the text from the layout stays.
                    if (state.sampleFlagC) {
                        targetTextView.setText(R.string.launcher_sample_project_help);
                    } else if (state.hasSampleFlag) {
                        targetTextView.setText(R.string.launcher_sample_project_help);
                    } else if (state.sampleFlagD) {
                        targetTextView.setText(R.string.launcher_sample_project_help);
                    }
                }
            });
        }
    }
}
