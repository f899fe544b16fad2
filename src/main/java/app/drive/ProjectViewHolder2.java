package app.drive;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;

import app.audio.recorder.StringUtils;
import app.project.ProjectSummary;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import d.e.a.logging.Logger2;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * ProjectViewHolder2 is the base view holder for a single project item in the list of
 * Drive projects. It binds project data to the views held by a ProjectViewHolder
 * and shows the download and sync state.
 */
public abstract class ProjectViewHolder2 extends RecyclerView.ViewHolder implements Logger2 {

    public ProjectViewHolder views;

    public final Activity activity;

    public final ProjectViewHolder2.ProjectListener listener;

    public ProjectItem project = null;

    public Handler handler = new Handler(Looper.getMainLooper());

    public ProjectViewHolder2(Activity activity,
                              View itemView,
                              ProjectListener listener,
                              ProjectViewHolder views) {
        super(itemView);
        this.activity = activity;
        this.listener = listener;
        this.views = views;
        // findViews must run before setClickListeners, which reads views.itemView and views.thumbnail.
        views.findViews();
        setClickListeners();
        // onInit runs last. A subclass's field initializers have not run yet at this point,
        // because Java runs them after this constructor returns.
        onInit();
    }

    public void onInit() {
    }

    /**
     * Binds a ProjectSummary, which must be a ProjectItem, to this view holder
     * and refreshes the item views.
     *
     * @param summary The ProjectSummary object containing project details like ID, name, and file.
     */
    public void bindProject(ProjectSummary summary) {
        // Throws ClassCastException if summary is not a ProjectItem.
        project = (ProjectItem) summary;
        bindItem();
    }

    public final void setClickListeners() {

        views.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks are ignored while this project downloads. project is read here, so
                // bindProject must have run first.
                if (listener.isDownloading(project.getTitle())) {
                    return;
                }
                // When another item is active, the click passes getAdapterPosition(). When this item is active, it
                // passes -1.
                if (isOtherSelected()) {
                    listener.onOpen(getAdapterPosition());
                } else {
                    listener.onOpen(-1);
                }
            }
        });

        // Applies the same rules as the item click.
        views.thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener.isDownloading(project.getTitle())) {
                    return;
                }
                if (isOtherSelected()) {
                    listener.onOpen(getAdapterPosition());
                } else {
                    listener.onOpen(-1);
                }
            }
        });
    }

    /**
     * Binds the project data to the UI elements such as title, thumbnail,
     * aspect ratio, and visibility of UI components based on sync status and other conditions.
     */
    public final void bindItem() {
        views.title.setText(buildTitle());
        updateAspectRatio();
        updateDuration();
        ((RequestBuilder) ((RequestBuilder) Glide.with(itemView.getContext().getApplicationContext())
                .load(project.getCover())
                .placeholder(R.drawable.thumbnail_video_default_n))
                .centerInside())
                .into(views.thumbnail);
        // A downloading item hides the mask and shows the Drive view. Its bar goes to
        // indexOfProject(project.getTitle()) with zero duration, so it does not visibly animate.
        boolean isSync = listener.isDownloading(project.getTitle());
        if (isSync) {
            setMaskVisible(false);
            setDriveViewVisible(true);
            postProgressAnimation(listener.indexOfProject(project.getTitle()), 0);
        } else {
            postCloudIcon();
            // The mask shows only on the active item and the badges on every other item, so the
            // two are never visible together.
            setMaskVisible(listener.getActiveIndex() == getAdapterPosition());
            boolean show = (listener.getActiveIndex() == getAdapterPosition() ? false : true);
            setBadgesVisible(show);
            setDriveViewVisible(false);
            setFinishVisible(false);
        }
    }

    /**
     * Builds the display title from the project name and the file name without the
     * ".acdproj" extension and without the part up to the first underscore.
     */
    public final String buildTitle() {
        views.title.setSelected(true); //长名称自动滚动
        String projName = project.getName();
        String fileName = project.getFile().replace(".acdproj", "");
        // idx > 0 keeps a leading underscore. "proj_clip.acdproj" gives "clip", while "_clip"
        // stays "_clip". replace removes every ".acdproj", not only a trailing one.
        int idx = fileName.indexOf("_");
        if (idx > 0) {
            fileName = fileName.substring(idx + 1);
        }
        return projName + "-" + fileName;
    }

    /**
     * Updates the aspect ratio icon based on the height and width of the project file.
     * Sets the appropriate icon based on common aspect ratios (9:16, 16:9, 4:5, 1:1).
     */
    public final void updateAspectRatio() {
        int h = project.getRatioHeight();
        int w = project.getRatioWidth();
        // Any ratio not listed leaves the icon as the previous binding set it. The h == w branch
        // matches any square.
        if (h == 16 && w == 9) {
            views.aspectRatioIcon.setImageResource(R.drawable.project_ratio_9_16);
        } else if (h == 9 && w == 16) {
            views.aspectRatioIcon.setImageResource(R.drawable.project_ratio_16_9);
        } else if (w == 4 && h == 5) {
            views.aspectRatioIcon.setImageResource(R.drawable.project_ratio_4_5);//4:5
        } else if (h == w) {
            views.aspectRatioIcon.setImageResource(R.drawable.project_ratio_1_1);
        }
    }

    /**
     * Updates the duration label with the formatted time.
     * Sets the duration text to the project's duration divided by 1000000 (to convert microseconds to seconds).
     */
    public final void updateDuration() {
        if (views.subtitle == null) {
            return;
        }
        views.subtitle.setText(StringUtils.formatDuration(project.getDuration() / 1000000));
    }

    /**
     * Checks whether the active item of the list is a different one than this item.
     *
     * @return true if the active index differs from this holder's position.
     */
    public final boolean isOtherSelected() {
        return listener.getActiveIndex() != getAdapterPosition();
    }

    /**
     * Schedules the finish animation for the project.
     * This method sets a timer to update the UI elements after a synchronization process is completed.
     */
    public void scheduleFinish() {
        // TimerTask runs on the Timer's own thread, which is why every view update it makes goes
        // through App.runOnUiThread. Each call creates a new Timer.
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                postCloudIcon();
                setDriveViewVisible(false);
                setFinishVisible(true);
                setBadgesVisible(true);
                playFinishAnimation();
                timer.cancel();
            }
        };
        timer.schedule(task, 300L);//延时
    }

    /**
     * Plays the finish animation on the UI.
     * This animation will fade out the "finish" status and update the item view accordingly.
     */
    public void playFinishAnimation() {
        Runnable runnable = new Runnable() {
            public void run() {
                Animation aT = AnimationUtils.loadAnimation(views.finishView.getContext(),
                        R.anim.drive_finish_fade_out);
                aT.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        setFinishVisible(false);
                        // Rebinding after the fade restores the idle look of the item.
                        bindItem();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                views.finishView.startAnimation(aT);
            }
        };
        // startAnimation is posted to the main looper. With scheduleFinish's 300 ms, the fade
        // starts about 1.3 s after the call.
        handler.postDelayed(runnable, 1000);
    }

    /**
     * Resets the UI element visibility for the project view.
     * This method shows the Drive view, hides the mask and badges and resets the progress to zero.
     */
    public void resetState() {
        setDriveViewVisible(true);
        setMaskVisible(false);
        setBadgesVisible(false);
        postProgressAnimation(0, 0);
    }

    /**
     * Applies the cloud icon based on the checked state of the project (whether it's synced).
     * It will show either a "cloud done" or "cloud download" icon.
     */
    private void applyCloudIcon() {
        if (project.getChecked()) {
            views.icon.setImageResource(R.drawable.icon_cloud_done);
        } else {
            views.icon.setImageResource(R.drawable.icon_cloud_download);
        }
    }

    /**
     * Posts the cloud icon update to the UI thread, ensuring that UI modifications
     * are performed on the main thread.
     */
    public void postCloudIcon() {
        // Safe to call from the Timer thread, because the view change is posted.
        App.runOnUiThread(() -> applyCloudIcon());
    }

    /**
     * Sets the visibility of the "Finish" UI element (the checkmark indicating the project has finished).
     * The visibility is adjusted on the UI thread.
     *
     * @param visible If true, the finish element will be shown; otherwise, it will be hidden.
     */
    public final void setFinishVisible(boolean visible) {
        final int visibility = visible ? View.VISIBLE : View.GONE;
        App.runOnUiThread(() -> applyFinishVisibility(visibility));
    }

    private void applyFinishVisibility(int visibility) {
        views.finishView.setVisibility(visibility);
    }

    /**
     * Posts a progress animation to the UI thread to update the progress bar and percentage text.
     *
     * @param value The progress value to animate to.
     * @param delay The duration of the animation.
     */
    public void postProgressAnimation(final int value, final long delay) {
        // The delay argument arrives in animateProgress as the animation duration.
        App.runOnUiThread(() -> animateProgress(value, delay));
    }

    /**
     * Animates the progress bar for download or synchronization.
     * This method animates the progress bar from its current value to the target value.
     * It also updates the percentage text (e.g., "50%").
     *
     * @param value The target progress value.
     * @param duration The duration for the animation.
     */
    private void animateProgress(int value, long duration) {
        // A target of 0 resets the bar first, so getProgress below reads 0. For example, a bar at
        // 70 animates 0 to 0 instead of 70 to 0.
        if (value == 0) {
            views.percentView.setText("0%");
            views.progress.setProgress(0);
        }
        // The animation starts from the bar's current progress. Starting it replaces any animation
        // already running on the bar.
        Animation progressAnimation = new ProgressAnimation(views.progress, views.percentView,
                views.progress.getProgress(), value);
        progressAnimation.setDuration(duration);
        views.progress.startAnimation(progressAnimation);
    }

    /**
     * Sets the visibility of the Drive view (contains download progress indicator).
     *
     * @param visible If true, the Drive view will be shown; otherwise, it will be hidden.
     */
    public void setDriveViewVisible(boolean visible) {
        final int visibility = visible ? View.VISIBLE : View.GONE;
        App.runOnUiThread(() -> setDriveViewVisibility(visibility));
    }

    private void setDriveViewVisibility(int visibility) {
        views.driveView.setVisibility(visibility);
    }

    /**
     * Sets the visibility of badges like aspect ratio, duration, etc.
     *
     * @param visible If true, the badges will be shown; otherwise, they will be hidden.
     */
    public final void setBadgesVisible(boolean visible) {
        final int visibility = visible ? View.VISIBLE : View.GONE;
        App.runOnUiThread(() -> setBadgesVisibility(visibility));
    }

    private void setBadgesVisibility(int visibility) {
        views.icon.setVisibility(visibility);
        views.aspectRatioIcon.setVisibility(visibility);
        views.subtitle.setVisibility(visibility);
    }

    /**
     * Sets the visibility of the mask and its download button.
     *
     * @param visible If true, the mask will be shown; otherwise, it will be hidden.
     */
    public final void setMaskVisible(boolean visible) {
        final int visibility = visible ? View.VISIBLE : View.GONE;
        App.runOnUiThread(() -> setMaskVisibility(visibility));
    }

    private void setMaskVisibility(int visibility) {
        views.overlay.setVisibility(visibility);
        views.downloadIcon.setVisibility(visibility);
    }

    /**
     * The ProjectListener interface defines the callback methods for project interactions.
     */
    public interface ProjectListener {

        int getActiveIndex();

        void onOpen(int index);

        boolean isDownloading(String id);

        int indexOfProject(String id);
    }
}
