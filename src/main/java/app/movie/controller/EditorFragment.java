/*
 * Base fragment for editor panels that binds each panel to its hosting activity, typed as the
 * EditorController subtype named by getControllerClass. onAttach(Activity) casts the activity into
 * controller. onResume installs the panel's playback listener, panel controller and resize
 * listener on it, onPause clears them, and onDetach drops the reference. Layout changes of the
 * view are forwarded as preview sizes, the apply menu item posts applyChanges, and the TimeFormat,
 * Logger2 and ViewHost methods pass straight to static helpers. Subclasses supply the layout,
 * title and controller class, and may override the hooks that return defaults.
 */
package app.movie.controller;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.Fragment;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.mediapicker.AudioPickerFragment;
import com.en.creative.video.editing.widget.InAppPurchaseDialog;

import app.audio.recorder.Toaster;
import app.core.ScrollPosition;
import app.core.TimeFormat;
import app.core.TimeFormatter;
import app.dialog.BaseDialogFragment;
import app.image.ActivityUtils;
import app.image.Size;
import app.image.ViewHost;
import app.image.ViewUtils;
import d.e.a.logging.Logger2;
import d.e.a.logging.Logs;
import app.media.picker.MediaPickerFragment;
import app.timeline.MediaClip;
import app.timeline.Project;
import app.timeline.TimelineUnit;
import app.undo.Command;
import app.undo.CommandKeeper;
import app.zoom.ZoomTouchListener.ZoomCallback;
import ui.editor.playback.FadingLabel;
import ui.editor.playback.PlayerHost;

import java.util.Date;
import java.util.List;

public abstract class EditorFragment extends Fragment implements View.OnLayoutChangeListener, ViewHost, TimeFormat, Logger2 {

    public interface ModelHost {

        void setModel(ScrollPosition model, String tag);

        ScrollPosition getModel(String tag);

    }

    public interface PlaybackListener {

        void onProgress(long elapsedTimeMillis, long totalTimeMillis);

        void onFinish();

    }

    public interface ValueListener {

        void onIndexChanged(int selectedIndex);

    }

    public interface PanelHost {

        void onTabSelected(int position);

        View getPanelView();

    }

    public interface PickerHost extends
            MediaPickerFragment.BackPressListener,
            BaseDialogFragment.ResultListener,
            AudioPickerFragment.PlaybackListener,
            InAppPurchaseDialog.CallbackReceiver {
    }

    public interface TouchHost {

        void setSeekTouchListener(View.OnTouchListener listener);

        void setPaneTouchListener(View.OnTouchListener listener);

        void setTouchSeekPane(View pane);

    }

    /**
     * The contract the hosting activity must meet, through the subtype that getControllerClass
     * returns. It gathers playback state, player, view source, panel, touch, purchase, selection
     * and toast callbacks, so each panel reaches the rest of the editor only through the
     * controller field.
     */
    public interface EditorController extends
            EditorState,
            PlayerHost,
            ViewSource,
            PanelHost,
            TouchHost,
            InAppPurchaseDialog.CallbackReceiver,
            ValueListener,
            Toaster.Callback {

        void applyChanges();

        void showLoading();

        void setPreviewSize(Size previewSize);

        void bindPanel(EditorFragment panel);

        void hideToolbar();

        Project getVideoSize();

        void showPurchaseDialog(InAppPurchaseDialog.PurchaseCallback callback);

        void setOverlay(HelpScreen overlay);

        void setPlayback(MediaClip track);

        void setResizeListener(SeekListener resizeListener);

        int getSelectedIndex();
        void attachLayout(EditorFragment panel);
        Project getCanvasSize();

        void applyTrack(MediaClip track);
        void refresh();

        void onEffectChanged(Command command, CommandKeeper commandKeeper);

        void onSelectEffect(Command command);

        MediaClip getCurrentTrack();

        TimelineUnit getSelectedUnit(boolean before);

        MediaClip getCurrentTrackState();

        void resetEditor();

        void seekTrack(MediaClip clip, long time);

        void hideAll();

    }

    public interface PanelCallback {

        void onPanelAttached(PickerHost hostedPanel);

    }

    public interface ActionListener {

        void setZoomCallback(ZoomCallback callback);

    }

    public interface Marker {
    }

    /** Marks a panel that edits the selected clip in place. */
    public interface EditablePanel {
    }

    /**
     * Set by attachController while the fragment attaches and set back to null in onDetach.
     * Methods that use it without a null check, such as onResume, onPause, onLayoutChange and
     * attachPanel, need the fragment to be attached.
     */
    public EditorController controller;
    /**
     * Bound to the main looper, so posted apply and hide work runs on the UI thread whichever
     * thread posts it.
     */
    public Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The hide runnable most recently scheduled by showHint, kept so that the next call can cancel
     * it.
     */
    private Runnable pendingHide;
    public boolean ready = false;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the fragment holds no reference to the activity after detach; showHint checks
        // for this null.
        this.controller = null;
    }

    public static int getScreenWidth() {
        return App.getContextSource().getScreenWidth();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the apply item acts here. Every item still reaches the superclass, and its result
        // is returned. Saving and closing the panel is posted, so that a panel's own apply
        // handling, which runs after this call returns, still finds the panel attached.
        if (item.getItemId() == R.id.editorMenuApply) {
            handler.post(controller::applyChanges);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes exactly what onResume installs. Keep the two methods in step when adding a listener.
        controller.setPlaybackListener(null);
        controller.setPanelController(null);
        controller.setResizeListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each getter returns null unless a subclass overrides it, so a panel passes null for
        // every slot it does not fill.
        controller.setPlaybackListener(getPlaybackListener());
        controller.setPanelController(getPanelController());
        controller.setResizeListener(getResizeListener());
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registers this fragment for layout changes of its own root view, which onLayoutChange
        // turns into preview sizes.
        view.addOnLayoutChangeListener(this);
    }

    public final void attachController(Context context) {
        Class<? extends EditorController> c = getControllerClass();
        try {
            // Class.cast rejects a context that is not an instance of the required controller
            // type, and the exception is rethrown unchecked with a message naming that interface.
            // A null context casts to null without error.
            this.controller = c.cast(context);
        } catch (ClassCastException e) {
            throw new RuntimeException(context.toString() + " must implement listener: " + c.getSimpleName());
        }
    }

    public View getContentView() {
        Activity activity = getActivity();
        // Returns null unless getActivity() gives an activity that has a window.
        if (activity == null) return null;
        Window window = activity.getWindow();
        if (window == null) return null;
        return window.getDecorView().findViewById(android.R.id.content);
    }

    public final EditorController getController() {
        return controller;
    }

    /**
     * Returns the application context, falling back to the app's context
     * when the fragment has no activity.
     */
    @Override
    public final Context getContext() {
        // Subclasses that call getContext() therefore get an application context, never the
        // activity itself.
        if (getActivity() == null) return App.getAppContext();
        return getActivity().getApplicationContext();
    }

    public final boolean isNetworkAvailable() {
        return ActivityUtils.isNetworkAvailable(getActivity());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This is where the controller gets bound. It runs because androidx
        // Fragment.onAttach(Context) calls onAttach(Activity) when the host has an activity.
        attachController(activity);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public final void onAttach(Context context) {
        // Final, so subclasses cannot override it and skip the super call that leads to
        // onAttach(Activity) and attachController.
        super.onAttach(context);
    }

    /**
     * Reported to an IndexListener activity from onCreateView; subclasses override it to give
     * their own index.
     */
    public int getPanelIndex() {
        return 0;
    }

    public void showHint(String text) {
        PlayerHost h = getController();
        // A detached fragment has no controller, so the hint is dropped.
        if (h == null) return;
        FadingLabel titleLabel = h.getTitleLabel();
        titleLabel.show(text);
        // Hides after 1000 ms on the main looper. An earlier call's pending hide is removed
        // first, so it cannot hide a later hint.
        if (pendingHide != null) handler.removeCallbacks(pendingHide);
        pendingHide = titleLabel::hide;
        handler.postDelayed(pendingHide, 1_000);
    }

    @Override
    public void onLayoutChange(View v,
                               int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        Size newSize = new Size(right - left, bottom - top);
        Size oldSize = new Size(oldRight - oldLeft, oldBottom - oldTop);
        // Width and height come from the edges, and the controller is told only when Size.equals
        // finds the new size different from the old one.
        if (newSize.equals(oldSize)) return;
        controller.setPreviewSize(newSize);
    }

    public final void attachPanel(EditorFragment panel) {
        // Passes the panel to the controller's bindPanel, so the fragment must be attached.
        controller.bindPanel(panel);
    }

    public boolean shouldShowToolbar() {
        return true;
    }

    public abstract Class<? extends EditorController> getControllerClass();

    public abstract int getTitleRes();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, Android never calls onCreateOptionsMenu or onOptionsItemSelected for this
        // fragment, and the apply item would neither appear nor act. The method is final, so every
        // panel gets it.
        setHasOptionsMenu(true);
    }

    public boolean isEditingEnabled() {
        return false;
    }

    public int getMenuId() {
        // The menu that onCreateOptionsMenu inflates; return 0 or less to inflate none.
        return R.menu.editor_base_panel;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        int menuId = getMenuId();
        if (menuId > 0) {
            inflater.inflate(menuId, menu);
        }
    }

    public abstract int getLayoutId();

    public PanelController getPanelController() {
        return null;
    }

    public PlaybackCallback getPlaybackListener() {
        return null;
    }

    public SeekListener getResizeListener() {
        return null;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reports the panel index to the activity before inflating, when the activity implements
        // IndexListener. The view is inflated with attachToRoot false because the fragment manager
        // adds it to the container itself.
        if (getActivity() instanceof IndexListener) {
            ((IndexListener)getActivity()).onPanelIndex(getPanelIndex());
        }
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * This and the remaining overrides hold no logic of their own: each passes this fragment and
     * its arguments to the matching static method of TimeFormatter, Logs or ViewUtils. The
     * exception is format2, which calls Logs.format3.
     */
    @Override
    public String formatMinSecTenth(long time) {
        return TimeFormatter.formatMinSecTenth(this, time);
    }

    @Override
    public String formatMinSec(long time) {
        return TimeFormatter.formatMinSec(this, time);
    }

    @Override
    public String formatTime(String format, long time) {
        return Logs.formatTime(this, format, time);
    }

    @Override
    public void logInfo(String message) {
        Logs.logInfo(this, message);
    }

    @Override
    public void showChild(ViewGroup parent, View child) {
        ViewUtils.showChild(this, parent, child);
    }

    @Override
    public void logErrorFormatted(String format, Object... args) {
        Logs.logErrorFormatted(this, format, args);
    }

    @Override
    public void logError(String message) {
        Logs.logError(this, message);
    }

    @Override
    public void logVerbose(String message) {
        Logs.logVerbose(this, message);
    }

    @Override
    public void logWarnThrowable(String message, Throwable e) {
        Logs.logWarnThrowable(this, message, e);
    }

    @Override
    public void logInfoFormatted(String format, Object... args) {
        Logs.logInfoFormatted(this, format, args);
    }

    @Override
    public void selectExclusive(View view, List<View> list) {
        ViewUtils.selectExclusive(this, view, list);
    }

    @Override
    public String format2(String format, Object... args) {
        return Logs.format3(this, format, args);
    }

    @Override
    public void logVerboseFormatted(String format, Object... args) {
        Logs.logVerboseFormatted(this, format, args);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T findViewById2(int id) {
        // The cast is unchecked, so a wrong T shows up as a ClassCastException where the caller
        // stores the result.
        return (T) ViewUtils.findHostView(this, id);
    }

    @Override
    public void logWarn(String message) {
        Logs.logWarn(this, message);
    }

    @Override
    public int toSeconds(long time) {
        return TimeFormatter.toSeconds(this, time);
    }

    @Override
    public void logWarnFormatted(String format, Object... args) {
        Logs.logWarnFormatted(this, format, args);
    }

    @Override
    public void logErrorThrowable(String message, Throwable e) {
        Logs.logErrorThrowable(this, message, e);
    }

    @Override
    public void selectChild(ViewGroup parent, View child) {
        ViewUtils.selectChild(this, parent, child);
    }

    @Override
    public String formatHms(long time) {
        return TimeFormatter.formatHms(this, time);
    }

    @Override
    public String formatMillis(long time) {
        return TimeFormatter.formatMillis(this, time);
    }

    /**
     * The panels' position and duration labels: minutes and seconds.
     */
    public String formatTime(long time) {
        // Gives the same result as formatMinSec(time); it overloads formatTime(String, long)
        // rather than overriding it.
        return TimeFormatter.formatMinSec(this, time);
    }

    @Override
    public String formatDate(String format, Date date) {
        return Logs.formatDate(this, format, date);
    }

}
